/*
 * Draws every logger node of a JTree with this one reused check box, labelled with the node's
 * name, ticked when the node is active, and given the tree's background.
 */
package net.calvevan.lumberjack4logs.logger;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class LoggerTreeCellRenderer 
	extends JCheckBox 
	implements TreeCellRenderer {

    private static final long serialVersionUID = -6584329446722421698L;

	public LoggerTreeCellRenderer() {
		super();
	}

	public Component getTreeCellRendererComponent(JTree tree,
												Object value,
												boolean selected,
												boolean expanded,
												boolean leaf,
												int row,
												boolean hasFocus) {
		LoggerNode node = (LoggerNode)value;
		setBackground(tree.getBackground());
		setText(node.getName());
		setSelected(node.isActive());
		return this;
	}
}

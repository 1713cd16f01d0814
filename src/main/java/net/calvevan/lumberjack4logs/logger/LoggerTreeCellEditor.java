package net.calvevan.lumberjack4logs.logger;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;

/*
TreeCellEditor, which is a specialized version of CellEditor, adds on a 
getTreeCellEditorComponent() method. This method is called by JTree to 
retrieve a Component, which renders the value of the node being edited.
*/
public class LoggerTreeCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = -4594159808671231422L;

	LoggerNode node;

	/**
	 * One click toggles the checkbox instead of the default two.
	 */
	public LoggerTreeCellEditor() {
		super(new JCheckBox());
		setClickCountToStart(1);
	}

	/*
	The first parameter tree is a reference to the JTree to which this cell editor is being used. 
	The second parameter value is the cell contents (i.e., the data element at this node). 
	The third parameter isSelected tells us if the cell is selected. 
	The fourth parameter expanded tells whether the node is expanded. 
	The fifth parameter leaf tells whether this node is a leaf node. The last parameter row
	specifies which row of the JTree we are working with.
	*/
	public Component getTreeCellEditorComponent(
		JTree tree, 
		Object value,
		boolean isSelected, 
		boolean expanded, 
		boolean leaf, 
		int row) {

		JCheckBox checkbox = (JCheckBox)getComponent();
		node = (LoggerNode)value;

		checkbox.setBackground(tree.getBackground());
		checkbox.setSelected(node.isActive());
		checkbox.setText(node.getName());
		return checkbox;
	}

	/**
	 * Writes the checkbox state back into the node being edited, so the node changes as editing
	 * stops.
	 */
	public Object getCellEditorValue() {
		JCheckBox checkbox = (JCheckBox)getComponent();
		node.setActive(checkbox.isSelected());
		return node;
	}
}

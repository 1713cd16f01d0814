/*
 * Popup-menu action for the logger tree that switches whole subtrees of loggers on or off.
 * setLocation must be called first, with the click point, to choose the tree path that
 * actionPerformed then works on. The action command picks activation or deactivation. setLocation
 * also labels the popup and the tooltip with the dotted logger name of that path.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import net.calvevan.lumberjack4logs.logger.LoggerNode;
import net.calvevan.lumberjack4logs.logger.LoggerTreeModel;

/**
 * actions to activate or deactivate subtrees within the logger tree.
 * 
 */
public class ActivateLoggersAction extends AbstractAction {

    /** 
     * serial version UID.
     */
    private static final long serialVersionUID = 3441303217549977385L;

    public static final String ACTIVATE_CMD = "activate";
    public static final String DEACTIVATE_CMD = "deactivate";
    
    private final JPopupMenu popup;
    private final JTree tree;
    private final LoggerTreeModel model;
    /**
     * Stays null until setLocation runs; while it is null, actionPerformed returns without doing
     * anything.
     */
    private TreePath path;

    public ActivateLoggersAction(final JTree tree, final LoggerTreeModel model,
            final JPopupMenu popup) {
        super("Activate Subtree");
        this.tree = tree;
        this.model = model;
        this.popup = popup;
    }

    public void actionPerformed(ActionEvent e) {
        if (path == null) {
            return;
        }
        LoggerNode node = (LoggerNode) path.getLastPathComponent();
        // Activating also turns on every node along the path, root included, so the chosen node
        // shows up in view. The change is then reported from the root.
        if (e.getActionCommand().equals(ACTIVATE_CMD)) {
            model.activateRecursive(node, true);
            // activate all parents in order to get the selected node into view
            // (model does not do it automatically)
            for (int i = 0; i < path.getPathCount(); i++) {
                ((LoggerNode) path.getPathComponent(i)).setActive(true);
            }
            model.nodeChanged((LoggerNode) path.getPathComponent(0));
        } else if (e.getActionCommand().equals(DEACTIVATE_CMD)) {
            // Deactivating changes only the chosen node's subtree; its parents keep their state.
            model.activateRecursive(node, false);
            model.nodeChanged(node);
        } else {
            // should never happen
            throw new Error("Unsuported command: " + e.getActionCommand());
        }
    }

    public void setLocation(int x, int y) {
        path = tree.getClosestPathForLocation(x, y);

        // The name starts at index 1, which skips the root, and joins the rest with dots. For
        // example, root > a > b gives "a.b", and the root alone gives an empty label.
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i < path.getPathCount(); i++) {
            Object o = path.getPathComponent(i);
            buf.append(o.toString() + ".");
        }
        if (buf.length() > 0) {
            // delete last "."
            buf.deleteCharAt(buf.length() - 1);
        }
        popup.setLabel(buf.toString());
        putValue(
               Action.SHORT_DESCRIPTION, 
                "Activate Subtree: " + buf.toString());
    }

}

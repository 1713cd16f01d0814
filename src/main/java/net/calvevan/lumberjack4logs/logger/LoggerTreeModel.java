/*
 * Builds a tree of logger names split at dots, fed by the LoggingStore singleton with its current
 * loggers and, through a store listener, with later ones. Each new name is recorded once, then its
 * components are matched or created level by level. New siblings go in via insertNodeInto in
 * sorted order, so tree listeners are notified. The activation methods set the active flag on
 * nodes and report the root as changed, and reset empties both the tree and the recorded names.
 */
package net.calvevan.lumberjack4logs.logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStoreListener;

public class LoggerTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = -4236145117279918755L;
	/**
	 * Names already added; addLogger checks it first so a repeated name does no tree work.
	 */
	List<String> allLoggers = new ArrayList<String>();
	
	public LoggerTreeModel() {
		// The root's empty name is never compared, because path walks start at its children.
		super(new LoggerNode(""));
		init();
	}
	
	private void init() {
		// Names delivered both here and by the initial loop below are dropped as duplicates in
		// addLogger.
		LoggingStore.getInstance().addLoggingStoreListener(new LoggingStoreListener() {

			public void loggingEventsAdded(Collection<LoggingEntry> loggingEntries) {
			}

			public void loggersAdded(Collection<String> loggers) {
				for (String logger : loggers) {
					addLogger(logger);
				}
			}

			public void loggingStoreReset() {
			}
		});
		for (String logger : LoggingStore.getInstance().getLoggers()) {
			addLogger(logger);
		}
	}

	public void addLogger(String pathForLogger) {
		if(allLoggers.contains(pathForLogger)) {
			return;
		}
		allLoggers.add(pathForLogger);
		addLoggerRecursive((LoggerNode)getRoot(), pathForLogger);
	}

	/**
	 * For "a.b" under an empty root it creates "a", recurses with "b", creates "b", then stops on
	 * the null trailing path.
	 */
	private void addLoggerRecursive(LoggerNode node, String pathForLogger) {
		if(pathForLogger == null) {
			return;
		}
		String pathComponentFromFront = getPathComponentFromFront(pathForLogger);
		String trailingPath = getTrailingPath(pathForLogger);
		for (int loop=0; loop< node.getChildCount(); ++loop) {
			LoggerNode aChild = (LoggerNode)node.getChildAt(loop);
			if(aChild.toString().equals(pathComponentFromFront)) {
				addLoggerRecursive(aChild, trailingPath);
				return;
			}
		}
		LoggerNode newNode = new LoggerNode(pathComponentFromFront);
		insertNodeOnParent(newNode, node);
		addLoggerRecursive(newNode, trailingPath);
	}

	/**
	 * The node is inserted on the parent node in alphabetical order. 
	 * @param newNode
	 * @param parent
	 */
	private void insertNodeOnParent(LoggerNode newNode, LoggerNode parent) {
		for (int loop=0; loop< parent.getChildCount(); ++loop) {
			LoggerNode aChild = (LoggerNode)parent.getChildAt(loop);
			// Plain case-sensitive string order; with children "a","c", inserting "b" stops at
			// index 1, and an equal name goes after existing ones.
			int compare = aChild.toString().compareTo(newNode.toString());
			if(compare > 0) {
				insertNodeInto(newNode, parent, loop);
				return;
			}
		}
		insertNodeInto(newNode, parent, parent.getChildCount());
	}

	private String getTrailingPath(String path) {
		String trailingPath = null;
		int index = path.indexOf('.');
		if(index>0) {
			trailingPath = path.substring(index+1);					
		}
		return trailingPath;
	}

	private String getPathComponentFromFront(String path) {
		String pathComponentFromFront = path;
		int index = path.indexOf('.');
		if(index>0) {
			pathComponentFromFront = path.substring(0, index);					
		}
		return pathComponentFromFront;
	}

	/**
	 * Changes no flags; the root change alone makes LoggerFilter fire a filter update.
	 */
	public void activate() {
		nodeChanged((TreeNode)getRoot());
	}

	public void activateAll() {
		activateRecursive((LoggerNode)getRoot(), true);
		nodeChanged((TreeNode)getRoot());
	}

	public void deactivateAll() {
		activateRecursive((LoggerNode)getRoot(), false);
		nodeChanged((TreeNode)getRoot());
	}

	/**
	 * Sets flags without events, so callers report the change afterwards.
	 */
	public void activateRecursive(LoggerNode node, boolean activate) {
		node.setActive(activate);
		for (int loop=0; loop< node.getChildCount(); ++loop) {
			activateRecursive((LoggerNode)node.getChildAt(loop), activate);
		}
	}

	public void reset() {
		LoggerNode root = (LoggerNode)getRoot();
		resetRecursive(root);
		nodeStructureChanged(root);
		// Cleared so that names seen again are added back into the now empty tree.
		allLoggers.clear();
	}
	
	private void resetRecursive(LoggerNode node) {
		for (int loop=0; loop< node.getChildCount(); ++loop) {
			resetRecursive((LoggerNode)node.getChildAt(loop));
		}
		node.removeAllChildren();
	}
}

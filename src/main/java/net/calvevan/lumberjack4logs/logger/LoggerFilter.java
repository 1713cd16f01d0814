/*
 * Decides whether a log entry passes by walking a LoggerTreeModel from its root along the
 * dot-separated logger name, failing only when a node on that path is inactive. It registers as a
 * listener on the model, so node changes and removals fire a filter-changed event, and consumers
 * then re-evaluate their entries.
 */
package net.calvevan.lumberjack4logs.logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.AbstractFilter;

public class LoggerFilter extends AbstractFilter implements TreeModelListener {

	LoggerTreeModel model;
	
	public LoggerFilter(LoggerTreeModel model) {
		this.model = model;
		model.addTreeModelListener(this);
	}
	
	@Override
	public boolean matches(LoggingEntry logEvent) {
		// Fixed entries pass even if their logger is switched off.
		if (logEvent.isFixed()) {
			return true;
		}
		return checkPathActive((LoggerNode) model.getRoot(), logEvent.getLoggerName());
	}

	private boolean checkPathActive(LoggerNode node, String pathForLogger) {
		if (node.isActive() == false) {
			return false;
		}
		if(pathForLogger == null) {
			return true;
		}
		String pathComponentFromFront = getPathComponentFromFront(pathForLogger);
		String trailingPath = getTrailingPath(pathForLogger);
		// Descends one name component per level; for "a.b" it checks root, then child "a", then
		// its child "b". If no child matches, the entry passes, so loggers missing from the tree
		// are shown.
		for (int loop=0; loop< node.getChildCount(); ++loop) {
			LoggerNode aChild = (LoggerNode)node.getChildAt(loop);
			if(aChild.toString().equals(pathComponentFromFront)) {
				return checkPathActive(aChild, trailingPath);
			}
		}
		return true;
	}

	private String getTrailingPath(String path) {
		String trailingPath = null;
		int index = path.indexOf('.');
		// Requiring index>0 treats a leading-dot name such as ".a" as one component with no
		// trailing path, which ends the recursion.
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

	private boolean isUpdating() {
		return false;
	}

	public void treeNodesChanged(TreeModelEvent arg0) {
		fireFilterChanged(this, isUpdating());
	}

	public void treeNodesInserted(TreeModelEvent arg0) {
	}

	public void treeNodesRemoved(TreeModelEvent arg0) {
		fireFilterChanged(this, isUpdating());
	}

	public void treeStructureChanged(TreeModelEvent arg0) {
	}
}

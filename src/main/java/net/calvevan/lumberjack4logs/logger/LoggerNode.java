package net.calvevan.lumberjack4logs.logger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the logger tree: one dotted component of a logger name, switched on or off by its
 * check box. A new node is active.
 */
public class LoggerNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private final String name;
	private boolean active = true;

	public LoggerNode(String name) {
		super(name);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The tree's editor hands back the node itself; it must not become its own user object.
	 */
	@Override
	public void setUserObject(Object userObject) {
		if (userObject != this) {
			super.setUserObject(userObject);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}

package net.calvevan.lumberjack4logs;

import java.io.File;

/**
 * A callback to load dropped files.
 */
public interface LoaderCallback {

	/**
	 * Start loading files after successful drop-action.
	 * @param receiver the file that received the data
	 * @param files an array of files
	 */
	void loadFiles(File receiver, File[] files);

}

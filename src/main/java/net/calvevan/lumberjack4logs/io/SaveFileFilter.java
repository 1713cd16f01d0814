package net.calvevan.lumberjack4logs.io;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one extension: lists directories and files with that extension.
 */
public class SaveFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public SaveFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || hasExtension(file);
	}

	@Override
	public String getDescription() {
		return description + " (*." + extension + ")";
	}

	private boolean hasExtension(File file) {
		return file.getName().toLowerCase(Locale.ENGLISH).endsWith("." + extension.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * @return the file with the extension added when it lacks it; null for null
	 */
	public File adjustExtension(File file) {
		if (file == null || hasExtension(file)) {
			return file;
		}
		return new File(file.getPath() + "." + extension);
	}
}

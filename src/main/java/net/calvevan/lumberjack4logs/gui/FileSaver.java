/*
 * Runs a save loop around a file chooser. The chooser opens at the configured save path and offers
 * bin, html, xml and txt filters, with bin preselected. After each showing, the directory the user
 * ended in is written back to the configuration. An approved, acceptable destination is handed to
 * a LogFileWriter, which is then started. Subclasses supply the parent frame, the title prefix,
 * and whether the logging filter applies. The loop ends only on cancel or after a save is started.
 */
package net.calvevan.lumberjack4logs.gui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.io.LogFileWriter;
import net.calvevan.lumberjack4logs.io.SaveFileFilter;
import net.calvevan.lumberjack4logs.io.UriHelper;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

/**
 * Contains methods to save log files.
 */
public abstract class FileSaver {

    /**
     * Show a file chooser dialog to save a log file.
     */
    public void showSaveDialog() {

        // Stays false after a rejected choice, so the chooser is rebuilt and shown again.
        boolean cancelled = false;

        while (!cancelled) {

            String currentPath = getSavePath();
            JFileChooser fileChooser = new JFileChooser(currentPath);
            fileChooser.setDialogTitle(getTitle() + " - Select log file to save");
            fileChooser.setMultiSelectionEnabled(false);
            // Only SaveFileFilters are added and the accept-all filter is removed, so the cast of
            // the selected filter below cannot fail.
            fileChooser.setAcceptAllFileFilterUsed(false);

            SaveFileFilter binFilter = new SaveFileFilter("bin", "Binary log with serialized log events");
            fileChooser.addChoosableFileFilter(binFilter);
            fileChooser.addChoosableFileFilter(new SaveFileFilter("html", "HTML log"));
            fileChooser.addChoosableFileFilter(new SaveFileFilter("xml", "XML log"));
            fileChooser.addChoosableFileFilter(new SaveFileFilter("txt", "Text log formatted in various formats"));

            fileChooser.setFileFilter(binFilter);

            // show save dialog

            int returnVal = fileChooser.showSaveDialog(getParent());

            // adjust save path

            File newPath = fileChooser.getCurrentDirectory();
            // The directory becomes the next start location even when the dialog was cancelled.
            if (newPath != null) {
                ConfigHelper.updateSavePath(newPath.toURI());
            }

            // save log file

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                File destFile = fileChooser.getSelectedFile();

                // The chosen filter adjusts the file's extension; a null result skips saving and
                // the loop reopens the chooser.
                destFile = ((SaveFileFilter) fileChooser.getFileFilter()).adjustExtension(destFile);

                if (destFile != null) {

                    // Existing files are never overwritten; the error is shown and the loop
                    // reopens the chooser.
                    if (destFile.exists()) {

                        JOptionPane.showMessageDialog(null, "File \"" + destFile.getPath() + "\" exists." //$NON-NLS-1$ //$NON-NLS-2$
                                        , "Error Writing File", JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$

                    } else if (destFile.getName().endsWith(".req") || destFile.getName().endsWith(".trace")) { //$NON-NLS-1$ //$NON-NLS-2$

                        JOptionPane.showMessageDialog(null, "File \"" + destFile.getPath() + "\" has illegal extension." //$NON-NLS-1$ //$NON-NLS-2$
                                        , "Error Writing File", JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$

                    } else {

                        cancelled = true;
                        // The logging filter is passed only when isFiltered() is true, otherwise
                        // null.
                        LogFileWriter saver = new LogFileWriter(destFile, isFiltered() ? getLoggingFilter() : null);
                        saver.start();

                    }

                }

            } else {

                cancelled = true;

            }

        }

    }

    public abstract JFrame getParent();

    public abstract String getTitle();

    public abstract boolean isFiltered();

    public abstract LoggingFilter getLoggingFilter();

    /**
     * Returns the configured save location as a local path, or null if it is not a parseable URI
     * with a local file scheme; JFileChooser treats a null path as the user's default directory.
     */
    private String getSavePath() {

        String currentPath = null;
        String path = ConfigHelper.getSavePath();

        try {
            URI uri = new URI(path);
            if (UriHelper.isLocalFileScheme(uri)) {
                currentPath = uri.getPath();
            }
        } catch (URISyntaxException e) {
            // ignore
        }

        return currentPath;
    }

}

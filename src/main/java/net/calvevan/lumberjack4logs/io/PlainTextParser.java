/*
 * Declares a line-by-line log parser: descriptive getters, a reset per input file, a check of the
 * first line, addLine to feed text, and getEntry to collect the resulting LoggingEntry objects.
 */
package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

public interface PlainTextParser {

    public String getTitle();


    public String getAuthor();


    public String getVersion();


    public String getDescription();


    public String getReleaseNotes();


    public String getFileExtension();


    public void reset(final String inputFilename);


    public boolean isFirstLineAppropriate(final String line);


    public boolean addLine(final String line);


    public LoggingEntry getEntry();

}

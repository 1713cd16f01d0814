/*
 * Wraps the regex parser for one log4j layout. The constructor turns the layout into a
 * Log4jRegexConfig and hands it to the inherited initialize. The remaining methods report fixed
 * text or the values given to the constructor.
 */
package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs.util.StringHelper;

public class Log4jTextParser extends RegexTextParser {

  private final String title;
  private final String layoutPattern;
  private final String fileExtension;

  public Log4jTextParser(String title, String layoutPattern) {
    // Without an extension the parser reports an empty string.
    this(title, layoutPattern, "");
  }

  public Log4jTextParser(String title, String layoutPattern, String fileExtension) {
    this.title = title;
    this.layoutPattern = layoutPattern;
    this.fileExtension = fileExtension;
    initialize(new Log4jRegexConfig(layoutPattern));
  }

  @Override
  public String getTitle() {
    // A null or blank title falls back to a default name.
    return StringHelper.isNotBlank(title) ? title : "Log4j-Text-Parser";
  }

  @Override
  public String getAuthor() {
    return "Alex Example";
  }

  @Override
  public String getVersion() {
    return "v1.1.0";
  }

  @Override
  public String getDescription() {
    return "Log4j based reader for parsing textual trace files with layout pattern: " + layoutPattern;
  }

  @Override
  public String getReleaseNotes() {
    return "v1.0.0 - initial version\n" +
           "v1.0.1 - added title\n" +
           "v1.1.0 - refactored";
  }

  public String getLayoutPattern() {
    return layoutPattern;
  }

  @Override
  public String getFileExtension() {
    return fileExtension;
  }

}

/*
 * Translates a log4j layout pattern such as "%d [%t] %-5p %c - %m%n" into two regular expressions:
 * an anchored one that matches a whole event, and a prefix one that spots where an event starts.
 * It also serves each event field from the matching capture group. The constructor runs the nested
 * builder once. The builder walks every %-conversion in order, escapes the literal text between
 * conversions, numbers a capture group for each conversion other than %n, and stores that number
 * in the field for its kind. The getters read those groups through the inherited getGroup.
 */
package net.calvevan.lumberjack4logs.io;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvevan.lumberjack4logs.util.StringHelper;

import org.apache.log4j.Logger;

public class Log4jRegexConfig extends RegexTextParser.Configuration {
  
  private static final Logger LOGGER = Logger.getLogger(Log4jRegexConfig.class);
  private static final String SIMPLE_DATE_FORMAT_ISO8601 = "yyyy-MM-dd HH:mm:ss,SSS";

  /**
   * Holds the regex up to, but not including, the first %n and the literal text right before it.
   * It has no trailing '$' and stays null when the layout has no %n.
   */
  private String findBeginOfNewEventRegex;
  private String matchCompleteEventRegex;
  /**
   * Each group number below is the capture group index given by the builder. A value of -1 means
   * the layout has no such conversion, and the getter then returns null.
   */
  private int dateTimeGroupNumber = -1;
  /**
   * Set by %r, whose group holds a count of milliseconds rather than a formatted date.
   */
  private boolean inMilliseconds = false;
  private String simpleDateFormat;
  private String language;
  private int levelNameGroupNumber = -1;
  private int loggerNameGroupNumber = -1;
  /**
   * These are arrays because the layout may repeat %t, %x/%X or %m. Each occurrence appends its
   * group number, and the getters join the groups in layout order.
   */
  private int[] threadNameGroupNumbers = new int[0];
  private int[] contextGroupNumbers = new int[0];
  private int[] messageGroupNumbers = new int[0];
  private int fileNameGroupNumber = -1;
  private int classNameGroupNumber = -1;
  private int methodNameGroupNumber = -1;
  private int lineNumberGroupNumber = -1;

  public Log4jRegexConfig(String layoutPattern) {
    this(layoutPattern, null);
  }

  public Log4jRegexConfig(String layoutPattern, String language) {
    this.language = language;
    // The builder fills every regex and group field of this instance, so it must finish before any
    // getter is used.
    new ConfigBuilder().build(this, layoutPattern);
  }

  @Override
  public String getFindBeginOfNewEventRegex() {
    return findBeginOfNewEventRegex;
  }

  @Override
  public String getMatchCompleteEventRegex() {
    return matchCompleteEventRegex;
  }

  @Override
  public String getSimpleDateFormat() {
    return simpleDateFormat;
  }

  @Override
  public String getLanguage() {
    return language;
  }

  @Override
  public String getDateTimeString() {
    if (dateTimeGroupNumber < 0) {
      return null;
    } else if (inMilliseconds) {
      // For %r the captured count is read as epoch milliseconds and formatted as ISO8601 text in
      // the default time zone, so "1500" becomes a time 1.5 seconds after the epoch. A non-numeric
      // group makes parseLong throw NumberFormatException.
      return new SimpleDateFormat(SIMPLE_DATE_FORMAT_ISO8601)
          .format(new Date(Long.parseLong(getGroup(dateTimeGroupNumber))));
    } else {
      return getGroup(dateTimeGroupNumber);
    }
  }

  @Override
  public String getLevelName() {
    return levelNameGroupNumber < 0 ? null : getGroup(levelNameGroupNumber);
  }

  @Override
  public String getLoggerName() {
    return loggerNameGroupNumber < 0 ? null : getGroup(loggerNameGroupNumber);
  }

  @Override
  public String getThreadName() {
    if (threadNameGroupNumbers.length == 0) {
      return null;
    } else if (threadNameGroupNumbers.length == 1) {
      return getGroup(threadNameGroupNumbers[0]);
    } else {
      // Several %t groups are joined with '.', so the groups "main" and "worker" give
      // "main.worker".
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < threadNameGroupNumbers.length; i++) {
        if (i > 0) {
          buffer.append('.');
        }
        buffer.append(getGroup(threadNameGroupNumbers[i]));
      }
      return buffer.toString();
    }
  }

  @Override
  public String getContext() {
    if (contextGroupNumbers.length == 0) {
      return null;
    } else if (contextGroupNumbers.length == 1) {
      return getGroup(contextGroupNumbers[0]);
    } else {
      // Several context groups are joined with line breaks, one line per group.
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < contextGroupNumbers.length; i++) {
        if (i > 0) {
          buffer.append('\n');
        }
        buffer.append(getGroup(contextGroupNumbers[i]));
      }
      return buffer.toString();
    }
  }

  @Override
  public String getMessage() {
    if (messageGroupNumbers.length == 0) {
      return null;
    } else if (messageGroupNumbers.length == 1) {
      return getGroup(messageGroupNumbers[0]);
    } else {
      // As with the context, several message groups are joined with line breaks.
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < messageGroupNumbers.length; i++) {
        if (i > 0) {
          buffer.append('\n');
        }
        buffer.append(getGroup(messageGroupNumbers[i]));
      }
      return buffer.toString();
    }
  }

  @Override
  public String getFileName() {
    return fileNameGroupNumber < 0 ? null : getGroup(fileNameGroupNumber);
  }

  @Override
  public String getClassName() {
    return classNameGroupNumber < 0 ? null : getGroup(classNameGroupNumber);
  }

  @Override
  public String getMethodName() {
    return methodNameGroupNumber < 0 ? null : getGroup(methodNameGroupNumber);
  }

  @Override
  public String getLineNumberString() {
    return lineNumberGroupNumber < 0 ? null : getGroup(lineNumberGroupNumber);
  }

  @Override
  public boolean isResetTrigger() {
    return false;
  }

  /**
   * Builds the regexes in one pass over the layout and writes the results straight into the
   * private fields of the given configuration.
   */
  private static class ConfigBuilder {

    private static final String META_CHAR_PATTERN = "%{1}";
    private static final String MIN_WIDTH_PATTERN = "(?:(-?)(\\d+))?";
    private static final String MAX_WIDTH_PATTERN = "(?:\\.(\\d+))?";
    private static final String CONVERSION_PATTERN = "([a-zA-Z]+\\+?)";
    private static final String FORMAT_OR_PRECISION_PATTERN = "(?:\\{(.*?)\\})?";
    /**
     * The groups of one layout conversion are: 1 the '-' of left justification, 2 the minimum
     * width, 3 the precision after '.', 4 the conversion letters with an optional '+', and 5 the
     * text in braces. For "%-5p" they are "-", "5", null, "p", null; for "%d{ABSOLUTE}" group 4 is
     * "d" and group 5 is "ABSOLUTE".
     */
    private static final String LAYOUT_PATTERN = META_CHAR_PATTERN + MIN_WIDTH_PATTERN + MAX_WIDTH_PATTERN + CONVERSION_PATTERN + FORMAT_OR_PRECISION_PATTERN;
    private static final String SIMPLE_DATE_FORMAT_ABSOLUTE = "HH:mm:ss,SSS";
    private static final String SIMPLE_DATE_FORMAT_DATE = "dd MMM yyyy HH:mm:ss,SSS";

    /**
     * Emits '^', then for each conversion the escaped text before it and its field pattern, then
     * any trailing text and '$'. For example, "%p - %m%n" yields ^([A-Z]+)\Q - \E(.*)?\s*$ with
     * the level in group 1 and the message in group 2, and its begin-of-event regex is ^([A-Z]+)\Q
     * - \E(.*)?.
     */
    private void build(Log4jRegexConfig configuration, String layoutPattern) {
      StringBuffer regEx = new StringBuffer(200);
      regEx.append('^');
      int layoutCurrentPos = 0;
      // The counter stays equal to the regex's own group index because plain text is quoted and
      // every inner group that the field patterns add is non-capturing.
      int groupNumber = 0;
      Pattern layoutPatternPattern = Pattern.compile(LAYOUT_PATTERN);
      Matcher matcher = layoutPatternPattern.matcher(layoutPattern);
      while (matcher.find()) {
        int layoutBegin = matcher.start();
        int layoutEnd = matcher.end();
        boolean minus = StringHelper.isNotBlank(matcher.group(1));
        int minWidth = StringHelper.isNotBlank(matcher.group(2)) ? Integer.parseInt(matcher.group(2)) : 0;
        int maxWidth = StringHelper.isNotBlank(matcher.group(3)) ? Integer.parseInt(matcher.group(3)) : 0;
        String conversion = matcher.group(4);
        String formatOrPrecision = matcher.group(5);
        // Taken before the text preceding %n is appended, so the begin-of-event regex covers only
        // the fields up to the first %n. Any later %n leaves it unchanged.
        if ("n".equals(conversion) && configuration.findBeginOfNewEventRegex == null) {
          configuration.findBeginOfNewEventRegex = regEx.toString();
        }
        if (layoutCurrentPos < layoutBegin) {
          appendEscapedPlainText(regEx, layoutPattern.substring(layoutCurrentPos, layoutBegin));
        }
        // %n gets no group and matches any whitespace, including the line break itself.
        if ("n".equals(conversion)) {
          regEx.append("\\s*");
        } else {
          groupNumber++;
          appendPatternField(regEx, groupNumber, conversion, minWidth, maxWidth, minus, formatOrPrecision, configuration);
        }
        // Literal text resumes right after this conversion.
        layoutCurrentPos = layoutEnd;
      }
      if (layoutCurrentPos < layoutPattern.length()) {
        appendEscapedPlainText(regEx, layoutPattern.substring(layoutCurrentPos));
      }
      regEx.append('$');
      configuration.matchCompleteEventRegex = regEx.toString();
      LOGGER.debug(layoutPattern + "  ==>  " + configuration.matchCompleteEventRegex);
    }

    private void appendEscapedPlainText(StringBuffer regEx, String plainText) {
      regEx.append("\\Q");
      regEx.append(plainText);
      regEx.append("\\E");
    }

    private void appendPatternField(StringBuffer regEx, int groupNumber, String conversion, int minWidth, int maxWidth, boolean leftJustify, String formatOrPrecision,
        Log4jRegexConfig configuration) {
      // A trailing '+' on the conversion, as in "%c+", lets the field contain spaces. The '+' is
      // stripped before the letters are compared.
      boolean followedByAnything = conversion.endsWith("+");
      String conv = followedByAnything ? conversion.substring(0, conversion.length() - 1) : conversion;
      boolean isLoggerName = "c".equals(conv) || "lo".equals(conv) || "logger".equals(conv);
      boolean isClassName = "C".equals(conv) || "class".equals(conv);
      boolean isDateTime = "d".equals(conv) || "date".equals(conv);
      boolean isFileName = "F".equals(conv) || "file".equals(conv);
      boolean isCaller = "l".equals(conv) || "caller".equals(conv);
      boolean isLineNumber = "L".equals(conv) || "line".equals(conv);
      boolean isMessage = "m".equals(conv) || "msg".equals(conv) || "message".equals(conv);
      boolean isMethodName = "M".equals(conv) || "method".equals(conv);
      boolean isLevelName = "p".equals(conv) || "le".equals(conv) || "level".equals(conv);
      boolean isRelative = "r".equals(conv) || "relative".equals(conv);
      boolean isThreadName = "t".equals(conv) || "thread".equals(conv);
      boolean isContext = "x".equals(conv) || "ndc".equals(conv) || "X".equals(conv) || "mdc".equals(conv) || "ctx".equals(conv) || "context".equals(conv);
      // A right-justified padded field may start with spaces, so " *" goes before the group. The
      // check skips it when the regex already ends in " *", so two adjacent space runs never
      // compete for the same spaces.
      if (minWidth > 0 && !leftJustify && regEx.lastIndexOf(" *") != regEx.length() - 2) {
        regEx.append(" *");
      }
      regEx.append('(');
      if (isLoggerName) {
        configuration.loggerNameGroupNumber = groupNumber;
        appendTextualPattern(regEx, followedByAnything);
      } else if (isClassName) {
        configuration.classNameGroupNumber = groupNumber;
        appendFullyQualifiedClassNamePattern(regEx);
      } else if (isDateTime) {
        configuration.dateTimeGroupNumber = groupNumber;
        configuration.simpleDateFormat = appendDateTimePattern(regEx, formatOrPrecision);
      } else if (isFileName) {
        configuration.fileNameGroupNumber = groupNumber;
        appendFileNamePattern(regEx);
      } else if (isCaller) {
        // %l and any unrecognised conversion still use up a group number and match lazy text, but
        // no getter reads that group.
        appendTextualPattern(regEx, true);
      } else if (isLineNumber) {
        configuration.lineNumberGroupNumber = groupNumber;
        appendLineNumberPattern(regEx);
      } else if (isMessage) {
        // Grows the array by one and records this occurrence, which keeps the groups in layout
        // order.
        int n = configuration.messageGroupNumbers.length;
        configuration.messageGroupNumbers = Arrays.copyOf(configuration.messageGroupNumbers, n + 1);
        configuration.messageGroupNumbers[n] = groupNumber;
        appendMessagePattern(regEx);
      } else if (isMethodName) {
        configuration.methodNameGroupNumber = groupNumber;
        appendMethodNamePattern(regEx);
      } else if (isLevelName) {
        configuration.levelNameGroupNumber = groupNumber;
        appendLevelPattern(regEx);
      } else if (isRelative) {
        // %r shares the date group and is reported through getDateTimeString in ISO8601 form.
        configuration.dateTimeGroupNumber = groupNumber;
        configuration.inMilliseconds = true;
        configuration.simpleDateFormat = SIMPLE_DATE_FORMAT_ISO8601;
        appendMillisecsSinceApplicationStartPattern(regEx);
      } else if (isThreadName) {
        int n = configuration.threadNameGroupNumbers.length;
        configuration.threadNameGroupNumbers = Arrays.copyOf(configuration.threadNameGroupNumbers, n + 1);
        configuration.threadNameGroupNumbers[n] = groupNumber;
        appendTextualPattern(regEx, true);
      } else if (isContext) {
        int n = configuration.contextGroupNumbers.length;
        configuration.contextGroupNumbers = Arrays.copyOf(configuration.contextGroupNumbers, n + 1);
        configuration.contextGroupNumbers[n] = groupNumber;
        appendTextualPattern(regEx, true);
      } else {
        appendTextualPattern(regEx, true);
      }
      regEx.append(')');
      // A message or context may be absent from a line, so the whole group is optional and may
      // then be unset.
      if (isMessage || isContext) {
        regEx.append('?');
      }
      // A left-justified field is padded after its text, so " *" follows the group.
      if (minWidth > 0 && leftJustify && regEx.lastIndexOf(" *") != regEx.length() - 2) {
        regEx.append(" *");
      }
    }

    private void appendTextualPattern(StringBuffer regEx, boolean followedByAnything) {
      // With '+' the value may begin with spaces and hold any characters, matched lazily.
      // Otherwise it is the shortest run of non-space characters that lets the rest of the regex
      // match.
      regEx.append(followedByAnything ? "\\s*\\S.*?" : "\\S+?");
    }

    private void appendFullyQualifiedClassNamePattern(StringBuffer regEx) {
      // Allows dots and '$' so package names and nested class names match.
      regEx.append("[\\w.$]+");
    }

    private String appendDateTimePattern(StringBuffer regEx, String formatOrPrecision) {
      String simpleDateFormat = formatOrPrecision;
      // Maps the log4j names ISO8601 (also used when no format is given), ABSOLUTE and DATE to
      // SimpleDateFormat patterns. Any other text is taken as a SimpleDateFormat pattern itself.
      if (StringHelper.isBlank(formatOrPrecision) || formatOrPrecision.equals("ISO8601")) {
        simpleDateFormat = SIMPLE_DATE_FORMAT_ISO8601;
      } else if (formatOrPrecision.equals("ABSOLUTE")) {
        simpleDateFormat = SIMPLE_DATE_FORMAT_ABSOLUTE;
      } else if (formatOrPrecision.equals("DATE")) {
        simpleDateFormat = SIMPLE_DATE_FORMAT_DATE;
      } else {
        simpleDateFormat = formatOrPrecision;
        // Fractions longer than three digits are collapsed to SSS; "SSSSSS" shrinks to "SSSSS",
        // then "SSSS", then "SSS".
        while (simpleDateFormat.indexOf("SSSS") != -1) {
          simpleDateFormat = simpleDateFormat.replaceAll("SSSS", "SSS");
        }
      }
      // Scans the format once. Runs of one pattern letter are counted in n and turned into a regex
      // when the run ends, while quoted text and other characters are appended as they stand.
      boolean inQuotes = false;
      int begin = -1;
      boolean inPattern = false;
      char currentPatternChar = ' ';
      int n = 0;
      int len = simpleDateFormat.length();
      // The loop runs one step past the end with a blank character so that the final letter run is
      // flushed.
      for (int end = 0; end <= len; end++) {
        char currentChar = ' ';
        if (end < len) {
          currentChar = simpleDateFormat.charAt(end);
        }
        // A different character ends the current run; in "HH:mm" the ':' flushes "HH" with n=2.
        if (inPattern && currentChar != currentPatternChar) {
          switch (currentPatternChar) {
            case ('H'):
            case ('K'):
            case ('d'):
            case ('h'):
            case ('k'):
            case ('s'):
            case ('m'):
            case ('w'):
              appendDateTimePatternNumber(regEx, n, 2);
              break;
            case ('D'):
              appendDateTimePatternNumber(regEx, n, 3);
              break;
            case ('F'):
            case ('W'):
              appendDateTimePatternNumber(regEx, n, 1);
              break;
            case ('G'):
            case ('a'):
            case ('E'):
              regEx.append("[a-zA-Z]+");
              break;
            case ('M'):
              // One or two M's mean a numeric month; three or more mean a month name.
              if (n <= 2) {
                appendDateTimePatternNumber(regEx, n, 2);
              } else {
                regEx.append("[a-zA-Z]+");
              }
              break;
            case ('S'):
              // Milliseconds allow up to 12 digits, so "SSS" gives \d{3,12}.
              appendDateTimePatternNumber(regEx, n, 12);
              break;
            // "yy" gives \d{2}, "yyy" gives \d{3,4} and "yyyy" gives \d{4}.
            case ('y'):
              if (n <= 2) {
                appendDateTimePatternNumber(regEx, n, 2);
              } else {
                appendDateTimePatternNumber(regEx, n, 4);
              }
              break;
            case ('Z'):
              regEx.append("[-+]\\d{4}");
              break;
            case ('z'):
              regEx.append("(?:");
              regEx.append("[a-zA-Z]+(?: +[a-zA-Z]+)*");
              regEx.append('|');
              regEx.append("GMT[+-]\\d{1,2}:\\d{2}");
              regEx.append(')');
              break;
            default:
              regEx.append('@');
              break;
          }
          inPattern = false;
          currentPatternChar = ' ';
          n = 0;
        }
        if (end < len) {
          if (inQuotes) {
            if (currentChar == '\'') {
              // Records where the closing quote was, so that a quote right after it is taken as an
              // escaped literal quote.
              inQuotes = false;
              begin = end;
            } else {
              regEx.append(currentChar);
            }
          } else {
            if (currentChar == '\'') {
              inQuotes = true;
              // Two quotes in a row stand for one literal quote, which is the SimpleDateFormat
              // rule; a quote at the start of the format only opens a literal text.
              if (end > 0 && begin + 1 == end) {
                regEx.append(currentChar);
              }
              begin = end;
            } else {
              // ASCII letters are pattern letters. A repeated letter extends the run, and a new
              // letter starts a run with n=1 after the flush above.
              if ((currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z')) {
                inPattern = true;
                currentPatternChar = currentChar;
                n++;
              } else {
                regEx.append(currentChar);
              }
            }
          }
        }
      }
      return simpleDateFormat;
    }

    /**
     * Builds a digit pattern for a run of n letters allowing up to max digits. "H" (n=1, max=2)
     * gives \d{1,2} and "HH" gives \d{2}. A run longer than max, such as "HHH", gives 0+\d{2} to
     * absorb extra leading zeros. When max is 1 the range form is used even for n>=max, so "F"
     * gives \d{1,1}.
     */
    private void appendDateTimePatternNumber(StringBuffer regEx, int n, int max) {
      if (n > max) {
        regEx.append("0+");
      }
      regEx.append("\\d");
      if (n >= max && max > 1) {
        regEx.append("{");
        regEx.append(max);
        regEx.append("}");
      } else {
        regEx.append("{");
        regEx.append(n);
        regEx.append(",");
        regEx.append(max);
        regEx.append("}");
      }
    }

    private void appendFileNamePattern(StringBuffer regEx) {
      regEx.append("[\\w.]+");
    }

    private void appendLineNumberPattern(StringBuffer regEx) {
      // Allows a leading minus and word characters or dots, not only digits.
      regEx.append("-?[\\w.]+");
    }

    private void appendMessagePattern(StringBuffer regEx) {
      regEx.append(".*");
    }

    private void appendMethodNamePattern(StringBuffer regEx) {
      // Angle brackets let names such as <init> match.
      regEx.append("[\\w<>.]+");
    }

    private void appendLevelPattern(StringBuffer regEx) {
      // Only upper-case level names match.
      regEx.append("[A-Z]+");
    }

    private void appendMillisecsSinceApplicationStartPattern(StringBuffer regEx) {
      regEx.append("\\d+");
    }
  }
}

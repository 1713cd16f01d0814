package net.calvevan.lumberjack4logs.level;

import org.apache.log4j.Level;

public class Log4jLevel extends Level {
  private static final long serialVersionUID = -5587136582442935604L;

  public static final String FATAL_STR = "FATAL";
  public static final String ERROR_STR = "ERROR";
  public static final String WARN_STR = "WARN";
  public static final String INFO_STR = "INFO";
  public static final String DEBUG_STR = "DEBUG";
  public static final String TRACE_STR = "TRACE";

  protected Log4jLevel(int level, String levelStr, int syslogEquivalent) {
    super(level, levelStr, syslogEquivalent);
  }

  /**
   * Convert the string passed as argument to a level. If the conversion fails, then this
   * method returns {@link #TRACE}.
   */
  public static Level toLevel(String sArg) {
    return toLevel(sArg, TRACE);
  }

  /**
   * Convert the string passed as argument to a level. If the conversion fails, then this
   * method returns the value of <code>defaultLevel</code>.
   */
  public static Level toLevel(String sArg, Level defaultLevel) {
    String maybePredefinedLevelName = (sArg != null) ? sArg.toUpperCase() : null;

    if ("FINEST".equals(maybePredefinedLevelName) || "VERBOSE".equals(maybePredefinedLevelName)) {
      return TRACE;
    } else if ("FINER".equals(maybePredefinedLevelName) || "FINE".equals(maybePredefinedLevelName)) {
      return DEBUG;
    } else if ("DETAIL".equals(maybePredefinedLevelName) || "CONFIG".equals(maybePredefinedLevelName)
        || "AUDIT".equals(maybePredefinedLevelName)) {
      return INFO;
    } else if ("WARNING".equals(maybePredefinedLevelName)) {
      return WARN;
    } else if ("SEVERE".equals(maybePredefinedLevelName)) {
      return ERROR;
    } else if ("ASSERT".equals(maybePredefinedLevelName)) {
      return FATAL;
    }

    return Level.toLevel(maybePredefinedLevelName, defaultLevel);
  }

  /**
   * Convert an integer passed as argument to a level. If the conversion fails, then this
   * method returns {@link #TRACE}.
   */
  public static Level toLevel(int i) {
    return toLevel(i, TRACE);
  }

  /**
   * Convert an integer passed as argument to a level. If the conversion fails, then this
   * method returns the value of <code>defaultLevel</code>.
   */
  public static Level toLevel(int i, Level defaultLevel) {
    if (i == TRACE_INT) {
      return TRACE;
    } else if (i == Jdk14Level.FINER_INT) {
      return DEBUG;
    } else if (i == ExtendedJdk14Level.DETAIL_INT || i == Jdk14Level.CONFIG_INT
        || i == ExtendedJdk14Level.AUDIT_INT) {
      return INFO;
    }

    return Level.toLevel(i, defaultLevel);
  }
}

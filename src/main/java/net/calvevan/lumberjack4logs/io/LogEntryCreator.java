/*
 * Static factory that builds LoggingEntry objects from raw strings or from a log4j LoggingEvent.
 * The string overloads convert the level text, look up the logger by name and wrap the optional
 * throwable and location arrays. The event overload extracts those strings from the event and
 * passes them to the full overload.
 */
package net.calvevan.lumberjack4logs.io;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LogEntryCreator {

  private static final String FQCN = LogEntryCreator.class.getName();

  private LogEntryCreator() {
  }

  public static LoggingEntry createLogEntry(String message) {
    // Supplies TRACE level and "unknown" logger and thread names, with no context and no
    // throwable.
    return createLogEntry(new TimeStamp(), "TRACE", "unknown", "unknown", null, message, null);
  }

  public static LoggingEntry createLogEntry(TimeStamp timeStamp, String levelAsString, String loggerName, String threadName, String nDC,
      String renderedMessage, String[] throwableInfo, String[] locationInfo) {
    Level level = LogLevelHelper.string2Level(levelAsString);
    // A missing logger name is looked up as the name "null".
    Logger logger = Logger.getLogger(loggerName != null ? loggerName : "null");
    ThrowableInformation throwableInformation = null;
    // An empty throwable array is treated like null, so no ThrowableInformation is made.
    if (throwableInfo != null && throwableInfo.length > 0) {
      throwableInformation = new ThrowableInformation(throwableInfo);
    }
    LocationInfo locationInformation = null;
    // Location strings are read by position as file name, class name, method name and line number,
    // the same order createLogEntry(LoggingEvent) uses. Missing trailing entries become null.
    if (locationInfo != null && locationInfo.length > 0) {
      int len = locationInfo.length;
      locationInformation = new LocationInfo(len > 0 ? locationInfo[0] : null, len > 1 ? locationInfo[1] : null, len > 2 ? locationInfo[2] : null, len > 3 ? locationInfo[3] : null);
    }
    return new LoggingEntry(FQCN, logger, timeStamp, level, renderedMessage, threadName, throwableInformation, nDC, locationInformation, null);
  }

  public static LoggingEntry createLogEntry(TimeStamp timeStamp, String levelAsString, String loggerName, String threadName, String nDC, String renderedMessage,
      String[] throwableInfo) {
    return createLogEntry(timeStamp, levelAsString, loggerName, threadName, nDC, renderedMessage, throwableInfo, null);
  }

  public static LoggingEntry createLogEntry(LoggingEntry entry) {
    // Returns the given entry itself, not a copy.
    return entry;
  }

  public static LoggingEntry createLogEntry(LoggingEvent entry) {
    LoggingEntry loggingEntry = null;
    // A null event gives a null entry.
    if (entry != null) {
      LocationInfo locationInfo = entry.getLocationInformation();
      String[] locationInformation = new String[] { locationInfo.getFileName(), locationInfo.getClassName(), locationInfo.getMethodName(), locationInfo.getLineNumber() };
      loggingEntry = LogEntryCreator.createLogEntry(new TimeStamp(entry.getTimeStamp()), entry.getLevel().toString(), entry.getLoggerName(), entry.getThreadName(), entry.getNDC(),
          entry.getRenderedMessage(), entry.getThrowableStrRep(), locationInformation);
    }
    return loggingEntry;
  }
}

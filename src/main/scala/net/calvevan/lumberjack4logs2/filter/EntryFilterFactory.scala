package net.calvevan.lumberjack4logs2.filter

import java.util.regex.Pattern

import net.calvevan.lumberjack4logs.entry.LoggingEntry
import net.calvevan.lumberjack4logs2.time.TimeStamp
import org.apache.log4j.Level

/**
 * Builds the entry filters of a filter set. A null argument of and/or stands for a filter that is
 * switched off, so the other part decides alone; both off gives null again.
 */
object EntryFilterFactory {

  private def filter(test: LoggingEntry => Boolean): EntryFilter = new EntryFilter {
    def apply(entry: LoggingEntry): Boolean = test(entry)
  }

  def alwaysTrue(): EntryFilter = filter(_ => true)

  def alwaysFalse(): EntryFilter = filter(_ => false)

  def and(a: EntryFilter, b: EntryFilter): EntryFilter =
    if (a == null) b else if (b == null) a else filter(e => a(e) && b(e))

  def or(a: EntryFilter, b: EntryFilter): EntryFilter =
    if (a == null) b else if (b == null) a else filter(e => a(e) || b(e))

  private def inverted(inverse: Boolean)(test: LoggingEntry => Boolean): EntryFilter =
    filter(e => test(e) != inverse)

  /** Single: just that level; otherwise that level and above. */
  def level(level: Level, single: Boolean, inverse: Boolean): EntryFilter =
    inverted(inverse) { e =>
      val l = e.getLevel
      l != null && (if (single) l.toInt == level.toInt else l.isGreaterOrEqual(level))
    }

  /**
   * A text test as the filter panel highlights it: a regular expression found anywhere
   * (case-insensitive unless caseSense, dot matching line ends), or plain text contained with
   * white space ignored on both sides. Text of white space only matches nothing.
   */
  private def textTest(text: String, regExpr: Boolean, caseSense: Boolean): String => Boolean =
    if (regExpr) {
      val pattern = Pattern.compile(text, (if (caseSense) 0 else Pattern.CASE_INSENSITIVE) | Pattern.DOTALL)
      s => s != null && pattern.matcher(s).find()
    } else {
      def squeeze(s: String) = {
        val noSpace = s.filterNot(Character.isWhitespace(_))
        if (caseSense) noSpace else noSpace.toLowerCase
      }
      val wanted = squeeze(text)
      s => s != null && !wanted.isEmpty && squeeze(s).contains(wanted)
    }

  private def textFilter(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean)
                        (part: LoggingEntry => String): EntryFilter = {
    val test = textTest(text, regExpr, caseSense)
    inverted(inverse)(e => test(part(e)))
  }

  def thread(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean): EntryFilter =
    textFilter(text, regExpr, caseSense, inverse)(_.getThreadName)

  def logger(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean): EntryFilter =
    textFilter(text, regExpr, caseSense, inverse)(_.getLoggerName)

  def context(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean): EntryFilter =
    textFilter(text, regExpr, caseSense, inverse)(_.getNDC)

  def location(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean): EntryFilter =
    textFilter(text, regExpr, caseSense, inverse) { e =>
      val info = e.getLocationInformation
      if (info == null) null else info.fullInfo
    }

  private def stacktrace(e: LoggingEntry): String = {
    val lines = e.getThrowableStrRep
    if (lines == null) null else lines.mkString("\n")
  }

  /** Tests the rendered message and, with traceMsg, the stack trace text as well. */
  def messageWithStacktraceText(text: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean,
                                traceMsg: Boolean): EntryFilter = {
    val test = textTest(text, regExpr, caseSense)
    inverted(inverse)(e => test(e.getRenderedMessage) || (traceMsg && test(stacktrace(e))))
  }

  /** From the stamp on; exclusive leaves out the stamp itself. */
  def timeFrom(from: TimeStamp, exclusive: Boolean, inverse: Boolean): EntryFilter =
    inverted(inverse) { e =>
      val c = e.getExtendedTimeStamp.compare(from)
      if (exclusive) c > 0 else c >= 0
    }

  /** Up to the stamp; exclusive leaves out the stamp itself. */
  def timeTo(to: TimeStamp, exclusive: Boolean, inverse: Boolean): EntryFilter =
    inverted(inverse) { e =>
      val c = e.getExtendedTimeStamp.compare(to)
      if (exclusive) c < 0 else c <= 0
    }

  /** Entries with a stack trace; inverse: those without. */
  def stacktraceYes(inverse: Boolean): EntryFilter =
    inverted(inverse)(e => stacktrace(e) != null)

  /** Entries read from the file with that URI string: a regular expression matching all of it, or equal text. */
  def inFile(uriString: String, regExpr: Boolean, caseSense: Boolean, inverse: Boolean): EntryFilter = {
    val pattern = if (regExpr) Pattern.compile(uriString, if (caseSense) 0 else Pattern.CASE_INSENSITIVE) else null
    inverted(inverse) { e =>
      val name = e.getInputFilename
      name != null && (
        if (regExpr) pattern.matcher(name).matches()
        else if (caseSense) name == uriString
        else name.equalsIgnoreCase(uriString))
    }
  }
}

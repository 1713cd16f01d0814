package net.calvevan.lumberjack4logs2.filter

import net.calvevan.lumberjack4logs.entry.LoggingEntry

/**
 * A test on a single logging entry; built by EntryFilterFactory.
 */
trait EntryFilter {
  def apply(entry: LoggingEntry): Boolean
}

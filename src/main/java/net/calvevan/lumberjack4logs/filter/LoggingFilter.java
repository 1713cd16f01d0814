/*
 * Contract for deciding whether a LoggingEntry passes, and for registering listeners told when
 * that decision may change.
 */
package net.calvevan.lumberjack4logs.filter;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

public interface LoggingFilter
{
    public boolean matches(LoggingEntry aEntry);

    public void addLoggingFilterListener(LoggingFilterListener aListener);

    public void removeLoggingFilterListener(LoggingFilterListener aListener);
}

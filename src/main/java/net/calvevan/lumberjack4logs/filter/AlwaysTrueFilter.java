package net.calvevan.lumberjack4logs.filter;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

/**
 * A {@link AlwaysTrueFilter} is a {@link LoggingFilter} that every {@link LoggingEntry} matches.
 */
public class AlwaysTrueFilter implements LoggingFilter
{
    /**
     * Stateless and never changes, so it has no listeners to keep and never fires.
     */
    @Override
    public boolean matches(LoggingEntry entry)
    {
        return true;
    }

    /**
     * NoOp
     */
    @Override
    public void addLoggingFilterListener(LoggingFilterListener listener)
    {
        return;
    }

    /**
     * NoOp
     */
    @Override
    public void removeLoggingFilterListener(LoggingFilterListener listener)
    {
        return;
    }

}

package net.calvevan.lumberjack4logs.filter;

import javax.swing.event.ChangeEvent;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

/**
 * This class combines two {@link LoggingFilter} to one; an entry matches only if it matches both.
 */
public class CompoundFilter extends AbstractFilter
{
    private final LoggingFilter filter_1;
    private final LoggingFilter filter_2;


    public CompoundFilter(LoggingFilter filter_1, LoggingFilter filter_2)
    {
        this.filter_1 = filter_1;
        // Each part's change is passed on as a change of this compound filter, keeping the reparse
        // flag it received.
        attachListener(filter_1);
        this.filter_2 = filter_2;
        attachListener(filter_2);
    }

    private void attachListener(LoggingFilter filter)
    {
        filter.addLoggingFilterListener(new LoggingFilterListener()
        {
            @Override
            public void filterChanged(ChangeEvent aEvent, boolean forceReparse)
            {
                // The compound filter is the event source.
                fireFilterChanged(CompoundFilter.this, forceReparse);
            }
        });
    }

    @Override
    public boolean matches(LoggingEntry entry)
    {
        // Short circuits: filter_2 is asked only when filter_1 matches.
        return filter_1.matches(entry) && filter_2.matches(entry);
    }
}

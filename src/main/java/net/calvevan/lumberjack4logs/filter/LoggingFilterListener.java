package net.calvevan.lumberjack4logs.filter;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * The listener interface for determining if some filtering conditions are changed.
 */
public interface LoggingFilterListener extends EventListener
{
    /**
     * This method is called when the filtering conditions are changed.
     *
     * @see {@link ChangeEvent} documentation for details
     *
     * @param aEvent
     *            the event
     * @param forceReparse
     *            only {@code true} if the log-file has to be reparsed again
     */
    public void filterChanged(ChangeEvent aEvent, boolean forceReparse);
}

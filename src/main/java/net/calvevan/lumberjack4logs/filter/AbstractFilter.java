/*
 * Keeps a lazily created Swing listener list for LoggingFilterListener and broadcasts filter
 * changes to it; subclasses supply matches and call fireFilterChanged when their conditions
 * change, and listeners are told last-added first.
 */
package net.calvevan.lumberjack4logs.filter;

import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

public abstract class AbstractFilter implements LoggingFilter
{
    private EventListenerList listenerList;


    /**
     * {@inheritDoc}
     */
    @Override
    public void addLoggingFilterListener(LoggingFilterListener listener)
    {
        getListenerList().add(LoggingFilterListener.class, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeLoggingFilterListener(LoggingFilterListener listener)
    {
        getListenerList().remove(LoggingFilterListener.class, listener);
    }

    /**
     * Builds one ChangeEvent around sourceFilter and hands it to every listener; the list stores
     * class and listener pairs, so the loop steps by two and checks the class slot.
     */
    public void fireFilterChanged(Object sourceFilter, boolean forceReparse)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = getListenerList().getListenerList();

        ChangeEvent changeEvent = new ChangeEvent(sourceFilter);

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == LoggingFilterListener.class)
            {
                ((LoggingFilterListener) listeners[i + 1]).filterChanged(changeEvent, forceReparse);
            }
        }
    }

    /**
     * Created on first use, so a filter that never gets listeners holds no list.
     */
    private EventListenerList getListenerList()
    {
        if (listenerList == null)
        {
            listenerList = new EventListenerList();
        }

        return listenerList;
    }
}

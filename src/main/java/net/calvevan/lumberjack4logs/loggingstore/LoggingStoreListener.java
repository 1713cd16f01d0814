package net.calvevan.lumberjack4logs.loggingstore;

import java.util.Collection;
import java.util.EventListener;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

/**
 * Listener for changes of the logging store.
 */
public interface LoggingStoreListener extends EventListener
{
    /**
     * Indicates that logging entries have been added to the logging store.
     * 
     * @param pAddedEntries collections of logging entries which have been read.
     */
    void loggingEventsAdded(Collection<LoggingEntry> pAddedEntries);

    /**
     * Indicates that new loggers have been found.
     * 
     * @param pAdditionalLoggers the new logger names
     */
    void loggersAdded(Collection<String> pAdditionalLoggers);

    /**
     * Indicates that the logging store has been reset.
     */
    void loggingStoreReset();
}

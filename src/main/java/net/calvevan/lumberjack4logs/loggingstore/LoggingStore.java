package net.calvevan.lumberjack4logs.loggingstore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;

/**
 * Store for the logging events.
 * The store is a singleton; new entries and loggers are buffered under a lock and moved into
 * the main lists only when the timer fires.
 */
public class LoggingStore implements ActionListener, Serializable {

	// Singleton.
	private static LoggingStore instance;

	private static final long serialVersionUID = -7349558809647248007L;

	// store of all logging entries. This is the original, unfiltered store.
	private final List<LoggingEntry> loggingEvents = new LinkedList<LoggingEntry>();
	// all loggers. 
	private final List<String> loggers = new ArrayList<String>();

	// new logging events, added and used by actionPerformed
	private final List<LoggingEntry> newLoggingEntries = new ArrayList<LoggingEntry>();
	// new loggers, added and used by actionPerformed
	private final List<String> newLoggers = new ArrayList<String>();

	private boolean doReset;

	private final Timer timer;
	
	private final Object lock = new Object();
	
	/**
	 * Inserts into the main event list; its iterator must be reset after anything else changes
	 * that list.
	 */
	private final SmartInserterForLists smartInserter = new SmartInserterForLists(
		loggingEvents
	);
	
	private EventListenerList listenerList;

	private boolean doRemoveSome;

	private int numOfRemovedEntries;
	
	private LoggingStore() {
		// Every 250 ms the timer flushes the pending entries; coalescing drops queued ticks that
		// have piled up.
		timer = new Timer(250, this);
		timer.setRepeats(true);
		timer.setCoalesce(true);
		timer.start();
	}
	
	/**
	 * Synchronized so that two threads cannot each create a store.
	 */
	public static synchronized LoggingStore getInstance() {
		if(instance == null) {
			instance = new LoggingStore();
		}
		return instance;
	}

	/**
	 * Returns an unmodifiable view of all stored logging entries.
	 */
	public Collection<LoggingEntry> getLoggingEntries() {
			return Collections.unmodifiableList(loggingEvents);
	}

	/**
	 * Returns the current size of the logging events.
	 */
	public int getLoggingEntriesSize() {
		return loggingEvents.size();
	}

	/**
	 * Returns an unmodifiable list of all loggers. This is used for the 
	 * LoggerTreeModel.
	 */
	public List<String> getLoggers() {
		return Collections.unmodifiableList(loggers);
	}

	/**
	 * Returns the number of entries removed since the latest reset.
	 */
	public int getNumOfRemovedEntries() {
		return numOfRemovedEntries;
	}

	/**
	 * Appends a logging events to the end of the events stored in this class.
	 * This event is not firing events unless the next timer hits. 
	 */
	public void appendLoggingEntry(LoggingEntry entry) {
		// Producers may call this from any thread; the entry stays invisible to listeners until
		// the next timer tick.
		synchronized(lock) {
			newLoggingEntries.add(entry);
			appendLogger(entry.getLoggerName());
		}
	}

	/**
	 * Appends a logger if this logger is not already part of the loggers.
	 * This method is only called from appendLoggingEntry, which itself uses a synchronized
	 * block. 
	 */
	private void appendLogger(String loggername) {
		// A name is skipped if it is already stored or is already waiting to be stored.
		if (loggers.contains(loggername) == true || newLoggers.contains(loggername) == true) {
			return;
		}
		newLoggers.add(loggername);
	}

	/**
	 * Sets the reset flag so the reset can be performed during action Performed.
	 */
	public void reset() {
		synchronized(lock) {
			doReset = true;
		}
	}

	/**
	 * Sets the remove some flag so some can be removed during action Performed.
	 */
	public void removeSome() {
		synchronized(lock) {
			doRemoveSome = true;
		}
	}

	/**
	 * The central timer event comes in this method. If the flag doReset was set,
	 * a reset is performed. 
	 */
	public void actionPerformed(ActionEvent e) {
		processNewLoggingEntries();
	}

	private void processNewLoggingEntries() {
		synchronized (lock) {
			// Reset runs before pending entries are added, so entries buffered before the reset
			// are discarded with it.
			if (doReset == true) {
				performReset();
			}
			if (doRemoveSome == true) {
				performRemoveSome();
			}
			// Add all logging entries to the current list of stored logging entries.
			// This is only added after the reset!!!
			if (newLoggingEntries.size() > 0) {
				for (int loop = 0; loop < newLoggingEntries.size(); ++loop) {
					smartInserter.insertIntoList(newLoggingEntries.get(loop)); 
				}
				// Listeners get a copy, since the pending list is cleared right after.
				fireLoggingEntriesAdded(new ArrayList<LoggingEntry>(newLoggingEntries));
				newLoggingEntries.clear();
			}
			// also add all new loggers here.
			if (newLoggers.size() > 0) {
				loggers.addAll(newLoggers);
				fireLoggersAdded(new ArrayList<String>(newLoggers));
				newLoggers.clear();
			}
		}
	}

	

	// performs the reset requested by the doReset flag.
	private void performReset() {
		// set reset back to false.
		doReset = false;
		// A reset also cancels any pending partial removal.
		doRemoveSome = false;

		// perform the reset ...
		numOfRemovedEntries = 0;
		loggingEvents.clear();
		loggers.clear();
		newLoggingEntries.clear();
		newLoggers.clear();
		smartInserter.resetIterator();
		fireLoggingStoreReset();

		// Starts a thread that only sleeps and does not block this timer tick.
		new SleepThread(2000).start();
	}

	// removes about an eighth of the unfixed entries, requested by the doRemoveSome flag.
	private void performRemoveSome() {
		// set doRemoveSome back to false.
		doRemoveSome = false;

		// Aims to remove one eighth of all entries, counting only unfixed ones from the front;
		// e.g. 800 entries removes up to 100, skipping fixed ones.
		long deleteNum = loggingEvents.size() / 8;
		Iterator<LoggingEntry> it = loggingEvents.iterator();
		int count = 0;
		while(count< deleteNum && it.hasNext()) {
			LoggingEntry entry = (LoggingEntry)it.next();
			if(entry.isFixed()) {
				// do nothing
			} else {
				it.remove();
				count++;
				numOfRemovedEntries++;
			}
		}
		// Removal changes the list under the inserter, so its iterator is reset before listeners
		// rebuild.
		smartInserter.resetIterator();
		fireLoggingStoreReset();

		new SleepThread(2000).start();
	}

	/**
	 * Sleeps for given number of milliseconds.
	 */
	private static class SleepThread extends Thread {
		private long mDuration = 1;
		public SleepThread(long duration) {
			mDuration = duration;
		}
		public void run() {
			try {
				sleep(mDuration);
			} catch (InterruptedException e) {
			}
		}			
	}

	/**
	 * Informs the listeners about the addition of a new logging entry.
	 */
	protected void fireLoggingEntriesAdded(Collection<LoggingEntry> newEntries) {
		if(newEntries == null) {
			return;
		}
		// Guaranteed to return a non-null array
		Object[] listeners = getListenerList().getListenerList();
		// Process the listeners last to first, notifying those that are
		// interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LoggingStoreListener.class) {
				((LoggingStoreListener) listeners[i + 1]).loggingEventsAdded(newEntries);
			}
		}
	}

	/**
	 * Informs the listeners about the addition of new loggers.
	 */
	protected void fireLoggersAdded(Collection<String> newLoggers) {
		if(newLoggers == null) {
			return;
		}
		// Guaranteed to return a non-null array
		Object[] listeners = getListenerList().getListenerList();
		// Process the listeners last to first, notifying those that are
		// interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LoggingStoreListener.class) {
				((LoggingStoreListener) listeners[i + 1]).loggersAdded(newLoggers);
			}
		}
	}

	/**
	 * Informs the listeners about a reset of the store.
	 */
	protected void fireLoggingStoreReset() {
		// Guaranteed to return a non-null array
		Object[] listeners = getListenerList().getListenerList();
		// Process the listeners last to first, notifying those that are
		// interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LoggingStoreListener.class) {
				((LoggingStoreListener) listeners[i + 1]).loggingStoreReset();
			}
		}
	}

	/**
	 * Adds a listener to this store.
	 * @param listener the new listener 
	 */
	public void addLoggingStoreListener(LoggingStoreListener listener) {
		getListenerList().add(LoggingStoreListener.class, listener);
	}

	/**
	 * Remove a listener from this store.
	 * @param listener the listener to remove
	 */
	public void removeLoggingStoreListener(LoggingStoreListener listener) {
		getListenerList().remove(LoggingStoreListener.class, listener);
	}

	/**
	 * Gets the listener list
	 */
	private EventListenerList getListenerList() {
		if (listenerList == null) {
			listenerList = new EventListenerList();
		}
		return listenerList;
	}

	/**
	 * Removes all entries from the store that do not match the
	 * given filter.
	 */
	public void removeEventsFilteredOut(LoggingFilter filter) {
		synchronized(lock) {
			for (Iterator<LoggingEntry> it = loggingEvents.iterator(); it.hasNext();) {
				LoggingEntry entry = it.next();
				if(filter.matches(entry) == false) {
					it.remove();
				}
			}
			smartInserter.resetIterator();
			// Clears the count of entries removed since the latest reset.
			numOfRemovedEntries = 0;
		}
		// Listeners are notified outside the lock.
		fireLoggingStoreReset();
	}

	/**
	 * Removes all entries from the store that match the
	 * given filter.
	 */
	public void removeEventsInFilter(LoggingFilter filter) {
		synchronized(lock) {
			for (Iterator<LoggingEntry> it = loggingEvents.iterator(); it.hasNext();) {
				LoggingEntry entry = it.next();
				if(filter.matches(entry) == true) {
					it.remove();
				}
			}
			smartInserter.resetIterator();
			numOfRemovedEntries = 0;
		}
		fireLoggingStoreReset();
	}
}

/*
 * Table model listing the LoggingStore entries that pass a LoggingFilter, kept in time-stamp
 * order. The whole list is rebuilt when the filter is set, when the filter reports a change, and
 * when the store resets. Entries added to the store are sorted into place one by one instead. Bulk
 * operations wrap their work in optional UpdateObserver beforeUpdate and afterUpdate calls, so a
 * view can keep state such as its selection across the change. Only the Fix column is editable,
 * and unfixing an entry the filter rejects drops its row.
 */
package net.calvevan.lumberjack4logs.loggingstore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.filter.LoggingFilterListener;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;

public class FilteredLoggingStore extends AbstractTableModel implements LoggingStoreListener {

	/**
	 * beforeUpdate receives the row count as it was before the change.
	 */
	public static interface UpdateObserver {
		/** Observer is informed that the master model is about to be updated. */
		public void beforeUpdate(int min);
		/** Observer is informed that the master model has just been updated. */
		public void afterUpdate();
		/**
		 * Observer can request that the selection of rows is corrected.
		 */
		public void refreshRowSelection();
	}

	/** indicates a change in the fixed flag.*/
	public static final int COLUMN_FIXED = 0;
	/** indicates a change in the time.*/
	public static final int COLUMN_TIME = COLUMN_FIXED + 1;
	/** indicates a change in the thread.*/
	public static final int COLUMN_THREAD = COLUMN_TIME + 1;
	/** indicates a change in the level.*/
	public static final int COLUMN_LEVEL = COLUMN_THREAD + 1;
	/** indicates a change in the logger.*/
	public static final int COLUMN_LOGGER = COLUMN_LEVEL + 1;
	/** indicates a change in the message.*/
	public static final int COLUMN_MESSAGE = COLUMN_LOGGER + 1;
	/** indicates a change in the NDC.*/
	public static final int COLUMN_CONTEXT = COLUMN_MESSAGE + 1;
	/** indicates a change in the stack trace.*/
	public static final int COLUMN_TRACE = COLUMN_CONTEXT + 1;
	
	/**
	 * Order must follow the COLUMN_* indices, since getColumnName and getColumnCount read this
	 * array.
	 */
	private static final String[] colNames = {"Fix", "Time", "Thread", "Level", "Logger", "Message", "Context", "Stack"};
	private static final String SPACE=" ";

	private static final long serialVersionUID = 8495013235703823129L;

	// the date formatter
	private final DisplayedTimeStampFormat dateFormatter = new DisplayedTimeStampFormat();
	
	// all filtered logging entries
	private final List<LoggingEntry> filteredList = new ArrayList<LoggingEntry>();
	// the actual filter
	private transient LoggingFilter filter;
	// the actual updateObserver
	private transient UpdateObserver updateObserver;
	// the logging store.
	private final LoggingStore store;
	
	public FilteredLoggingStore(LoggingFilter filter) {
		this.store = LoggingStore.getInstance(); 
		this.store.addLoggingStoreListener(this);
		setLoggingFilter(filter);
	}

	public void setUpdateObserver(UpdateObserver updateObserver) {
		this.updateObserver = updateObserver;
	}

	private void notifyUpdateObserverBefore(int number) {
		if(updateObserver!=null) {
			updateObserver.beforeUpdate(number);
		}
	}

	private void notifyUpdateObserverAfter() {
		if(updateObserver!=null) {
			updateObserver.afterUpdate();
		}
	}

	/**
	 * Text columns get a space of padding on each side. The trace column shows a check mark only
	 * when a throwable is attached, and an unknown column yields null.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = null;
		if (columnIndex == COLUMN_FIXED) {
			value = getLoggingEntry(rowIndex).isFixed() ? Boolean.TRUE : Boolean.FALSE;
		} else if (columnIndex == COLUMN_TIME) {
			value = SPACE + dateFormatter.format(getLoggingEntry(rowIndex).getExtendedTimeStamp())+ SPACE;
		} else if (columnIndex == COLUMN_THREAD) {
			value = SPACE + getLoggingEntry(rowIndex).getThreadName()+ SPACE;
		} else if (columnIndex == COLUMN_LEVEL) {
			value = getLoggingEntry(rowIndex).getLevel();
		} else if (columnIndex == COLUMN_TRACE) {
			value = getLoggingEntry(rowIndex).getThrowableInformation()==null?"":"\u2713";
		} else if (columnIndex == COLUMN_LOGGER) {
			value = SPACE + getLoggingEntry(rowIndex).getLoggerName() + SPACE;
		} else if (columnIndex == COLUMN_CONTEXT) {
			value = SPACE + getLoggingEntry(rowIndex).getNDC()+ SPACE;
		} else if (columnIndex == COLUMN_MESSAGE) {
			value = SPACE + getLoggingEntry(rowIndex).getMessage() + SPACE;
		}
		return value;
	}

	public boolean isCellEditable(int row, int col) {
		return col == COLUMN_FIXED;
	}

	public void setValueAt(Object value, int row, int col) {
		if (col == COLUMN_FIXED) {
			LoggingEntry entry = getLoggingEntry(row);
			boolean oldvalue = entry.isFixed();
			
			// A null or non-Boolean value counts as false.
			boolean newvalue = false;
			if(value != null) {
				if(value instanceof Boolean) {
					newvalue = ((Boolean)value).booleanValue();
				}
			}
			
			if(newvalue != oldvalue) {
				entry.setFixed(newvalue);
				// setFixed runs first, so the filter judges the entry as unfixed; if it then
				// fails, the row is removed, otherwise only the cell repaints.
				if(newvalue == false && filter.matches(entry) == false) {
					filteredList.remove(row);
					fireTableRowsDeleted(row, row);
				} else {
					fireTableCellUpdated(row, col);
				}
			}
		}
	}

	public int getRowCount() {
		return filteredList.size();
	}

	public int getColumnCount() {
		return colNames.length;
	}

	public String getColumnName(int index) {
		return colNames[index];
	}

	/**
	 * The message column has no case and falls through to Object.class.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case COLUMN_FIXED          : return Boolean.class;	
			case COLUMN_TIME           : return String.class;
			case COLUMN_THREAD         : return String.class;
			case COLUMN_LEVEL          : return Level.class;
			case COLUMN_LOGGER         : return String.class;
			case COLUMN_CONTEXT        : return String.class;
			case COLUMN_TRACE          : return String.class;
		}
		return Object.class;
	}

	/**
	 * Returns the logging entry at the given row.
	 */	
	public LoggingEntry getLoggingEntry(int row) {
		synchronized (filteredList) {
			return (LoggingEntry)filteredList.get(row);
		}
	}

	public int getIndexOfLoggingEntry(LoggingEntry entry) {
		return filteredList.indexOf(entry);
	}
	
	/**
	 * Returns the currently set filter.
	 */	
	public LoggingFilter getLoggingFilter() {
		return filter;
	}
	
	public void setLoggingFilter(LoggingFilter newfilter) {
		filter = newfilter;
		// A change reported with isUpdating true causes no rebuild.
		filter.addLoggingFilterListener(new LoggingFilterListener(){
			public void filterChanged(ChangeEvent e, boolean isUpdating) {
				if(!isUpdating) {
					processFilterUpdate();
				}
			}});
		// Fills the list for the new filter right away.
		processFilterUpdate();
	}

	public void loggingEventsAdded(Collection<LoggingEntry> eventList) {

		final int oldRows = filteredList.size();
		int addedRows = 0;
				
		// Starting at oldRows makes rstart the lowest row index touched by an insertion.
		int rstart = oldRows;
		for (LoggingEntry entry: eventList) {
			if(filter.matches(entry)) {
				int pos = sortIntoList(entry);
				rstart = Math.min(rstart, pos);
				++addedRows;
			}
		}

		// The new rows are the last addedRows rows, from oldRows on.
		if (addedRows > 0) {
			// With 10 old rows and matches landing at 3 and 11, rows 3 to 10 are reported as
			// shifted and rows 10 to 11 as inserted.
			fireTableRowsUpdated(rstart, oldRows);
			fireTableRowsInserted(oldRows, oldRows + addedRows - 1);
		}
	}

	public void loggersAdded(Collection<String> loggers) {
		// nothing to do
	}

	public void loggingStoreReset() {
		processFilterUpdate();
	}

	/**
	 * The observer is given the old size before the list is cleared, then every store entry is
	 * tested and sorted back in.
	 */
	protected void processFilterUpdate() {
		notifyUpdateObserverBefore(filteredList.size());
		filteredList.clear();
		for (LoggingEntry entry : store.getLoggingEntries()) {
			if (filter.matches(entry)) {
				sortIntoList(entry);
			}
		}
		fireTableDataChanged();
		notifyUpdateObserverAfter();
	}
	
	
	
	/**
	 * sort event into the sorted list.
	 */
	protected int sortIntoList(LoggingEntry entry) {
		if(filteredList.isEmpty()) {
			filteredList.add(entry);
			return 0;
		}
		TimeStamp ts = ((LoggingEntry)entry).getExtendedTimeStamp();
		int size = filteredList.size();
		if(ts.compare(filteredList.get(size-1).getExtendedTimeStamp()) >= 0) {
			filteredList.add(entry);
			return size;
		} else if(ts.compare(filteredList.get(0).getExtendedTimeStamp()) < 0) {
			filteredList.add(0, entry);
			return 0;
		} else {
			int starti = 0;
			int endi = size-1;
			int diff = endi-starti;
			while(diff > 1) {
				int i = starti + diff/2;
				TimeStamp iVal = filteredList.get(i).getExtendedTimeStamp();
				if(ts.compare(iVal) >= 0) {
					starti = i;
				} else {
					endi = i;
				}
				diff = endi-starti;
			}
			filteredList.add(starti+1, entry);
			return starti+1;
		}
	}

	public int getNumberOfMatches() {
		return filteredList.size();
	}

	public int getNumberOfMessages() {
		// Counts every stored entry, matched or not, while getNumberOfMatches counts only listed
		// ones.
		return store.getLoggingEntriesSize();
	}

	public void removeEventsFilteredOut() {
		removeEventsFilteredOut(filter);
	}

	public void removeEventsFilteredOut(LoggingFilter filter) {
		notifyUpdateObserverBefore(filteredList.size());
		// The store fires loggingStoreReset, which rebuilds this list through processFilterUpdate
		// inside this observer bracket.
		store.removeEventsFilteredOut(filter);
		fireTableDataChanged();
		notifyUpdateObserverAfter();
	}

	public void removeEventsInFilter() {
		removeEventsInFilter(filter);
	}

	public void removeEventsInFilter(LoggingFilter filter) {
		notifyUpdateObserverBefore(filteredList.size());
		store.removeEventsInFilter(filter);
		fireTableDataChanged();
		notifyUpdateObserverAfter();
	}

	public void fixEventsInFilter() {
		notifyUpdateObserverBefore(filteredList.size());
		for (LoggingEntry e: filteredList) {
			e.setFixed(true);
		}
		fireTableDataChanged();
		notifyUpdateObserverAfter();
	}

	/**
	 * Rows stay listed even if the filter would now reject them, until the next rebuild.
	 */
	public void releaseEventsInFilter() {
		notifyUpdateObserverBefore(filteredList.size());
		for (LoggingEntry e: filteredList) {
			e.setFixed(false);
		}
		fireTableDataChanged();
		notifyUpdateObserverAfter();
	}
}

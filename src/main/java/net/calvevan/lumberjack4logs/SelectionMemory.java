package net.calvevan.lumberjack4logs;

import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilterListener;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;

import org.apache.log4j.Logger;

/**
 * Model of selection memory.
 * 
 */
public class SelectionMemory implements ListSelectionListener,
        LoggingFilterListener, Serializable {

    private static final Logger LOGGER = Logger.getLogger(SelectionMemory.class);

    /** 
     * serial version UID.
     */
    private static final long serialVersionUID = 7014272193824018147L;

    /**
     * Entries are looked up by position here and positions shift when the filter changes, so the
     * entry itself is remembered rather than a row index.
     */
    private FilteredLoggingStore logStore;
    private JTable table;
    private LoggingEntry lastSelectedEvent;
    /**
     * Non-null only while a reselection is queued on the EDT, so at most one is pending; Reseter
     * clears it when it runs.
     */
    private transient Runnable reseter;

    public SelectionMemory() {
        // bean constructor for de-serialization
    }

    public SelectionMemory(FilteredLoggingStore store, JTable table) {
        setLogStore(store);
        setJTable(table);
    }

    /**
     * @param logStore
     *            The logStore to set.
     */
    public void setLogStore(FilteredLoggingStore logStore) {
        this.logStore = logStore;
        // Registers for filter changes so the remembered entry can be reselected after
        // refiltering.
        logStore.getLoggingFilter().addLoggingFilterListener(this);
    }

    public void setJTable(JTable table) {
        this.table = table;
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * listener method for capturing (some) selection changes.
     * 
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
        if (logStore == null) {
            LOGGER.warn("SelectionMemory not properly inialized!");
        }
        // Only the final event of a drag or multi-step change is recorded.
        if (e.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            // ignore empty selections
            return;
        }
        // With several rows selected, only the lowest selected row is remembered.
        int row = lsm.getMinSelectionIndex();

        this.lastSelectedEvent = logStore.getLoggingEntry(row);
    }

    /**
     * listener method for changes of the internal filtering state.
     * 
     * @see net.calvevan.lumberjack4logs.filter.LoggingFilterListener#filterChanged(javax.swing.event.ChangeEvent,
     *      boolean)
     */
    public void filterChanged(ChangeEvent event, boolean isFiltering) {
        // Nothing is scheduled while filtering is still running; only a finished refilter triggers
        // reselection.
        if (lastSelectedEvent != null && !isFiltering) {
            // We want to reselect the last selected event.
            // We schedule in async on the EDT because the gui must update itself before
            // the reselection works.
            if (this.reseter == null) {
                // The entry is captured now, so a selection change before the runnable runs does
                // not change what gets reselected.
                this.reseter = new Reseter(lastSelectedEvent);
                SwingUtilities.invokeLater(this.reseter);
            }
        }
    }

    /**
     * Runnable implementation to reselect the last selected event. Must be run
     * asynchronously on the EDT. Selects the row and scroll it into view.
     * 
     */
    private class Reseter implements Runnable {

        LoggingEntry entry;

        public Reseter(LoggingEntry entry) {
            this.entry = entry;
        }

        public void run() {
            // scroll to selected element
            int index = logStore.getIndexOfLoggingEntry(entry);
            table.getSelectionModel().setSelectionInterval(index, index);
            Rectangle r = table.getCellRect(index, 0, true);
            table.scrollRectToVisible(r);
            // Clearing here lets the next filter change schedule a new reselection.
            reseter = null;
        }
    }

    public void clear() {
        // Until something is selected again, filter changes trigger no reselection.
        lastSelectedEvent = null;
    }

}

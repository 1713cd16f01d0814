package net.calvevan.lumberjack4logs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;

/**
 * swing panel display a status bar with infos about the current
 * state of the app, e.g. amount of events, consumed memory or 
 * if the app is busy. The panel updates itself
 * every 500 ms using a timer. 
 * 
 */
public class StatusPanel extends JPanel {

    private static final long serialVersionUID = -1442715004876481034L;

    // busy symbols for display
    private static final String[] busySymbol = { "busy", "" };

    // gui
    private JLabel memoryLabel;
    private JProgressBar membar;
    private JSeparator jSeparator1;
    private JLabel messagesLabel;
    private JSeparator jSeparator2;
    private JLabel busyLabel;
    private JSeparator jSeparator3;
    private JLabel clearedLabel;

    // timer to update the status values
    private final Timer timer;

    // state
    private final LoggingStore store = LoggingStore.getInstance();
    /**
     * Cycles through 0 to busySymbol.length - 1, so while busy the label alternates between "" and
     * "busy" on each tick.
     */
    private int busyIndex;
    private int busyCount;
    private int idleCount;
    private boolean isBusy;
    private long lastUsedMem;
    /**
     * Entry count from the previous tick; a drop means entries were removed.
     */
    private int lastNumOfLoggingEntries;

    /**
     * Creates new form StatusPanel
     */
    public StatusPanel() {
        initComponents();
        // javax.swing.Timer fires on the EDT, so updatePanel may touch the labels directly.
        this.timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                updatePanel();
            }
        });
        this.timer.setRepeats(true);
        this.timer.start();
    }

    /**
     * updates the contents of the status bar with values of the memory
     * framework. Especially sets a busy symbol if we consume a lot of
     * memory for a short a while.
     * Also a quite painful thing is done here: if the current memory level
     * is above 80% usage (hard coded!), we remove some log entries to make
     * room for the upcoming logs. We run the gc first if the memory usage
     * is above 75% so that only really used memory is taken into account.
     */
    public void updatePanel() {
        int numOfLoggingEntries = store.getLoggingEntriesSize();

        // run gc after log entries were removed
        if (numOfLoggingEntries < lastNumOfLoggingEntries) {
            Runtime.getRuntime().gc();
            // Syncing the count here makes the check below false, so a tick that follows a removal
            // never removes again.
            lastNumOfLoggingEntries = numOfLoggingEntries;
        }

        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();

        long used = total - free;
        // Relative to the current heap size, truncated toward zero: 300 MB used of 400 MB total
        // gives 75.
        int perctUsed = (int) ((float) used / (float) total * 100.0);

        // Removal is considered only if the entry count changed since the last tick and usage is
        // above 75%.
        if (numOfLoggingEntries != lastNumOfLoggingEntries && perctUsed > 75) {

            // free unused memory before deciding to remove entries
            Runtime.getRuntime().gc();

            free = Runtime.getRuntime().freeMemory();
            total = Runtime.getRuntime().totalMemory();

            used = total - free;
            perctUsed = (int) ((float) used / (float) total * 100.0);

            // Re-measured after the gc, so only memory that is still reachable counts toward the
            // 80% limit.
            if (perctUsed > 80) {
                store.removeSome();
            }
        }
        lastNumOfLoggingEntries = numOfLoggingEntries;

        messagesLabel.setText("Messages: " + numOfLoggingEntries);
        membar.setValue(perctUsed);
        // Decimal megabytes: 52,400,000 bytes shows as "52 Mb".
        membar.setString(used / 1000000 + " Mb");

        // Compares in 100,000-byte steps: 1,250,000 and 1,299,999 both fall in step 12 and count
        // as unchanged.
        boolean isMemChanged = used / 100000 != lastUsedMem / 100000;
        lastUsedMem = used;
        busyCount = isMemChanged ? busyCount + 1 : 0;
        idleCount = isMemChanged ? 0 : idleCount + 1;
        // Busy after three changed ticks in a row and idle after three unchanged ones (about 1.5 s
        // at 500 ms); otherwise the previous state is kept.
        isBusy = busyCount > 2 ? true : isBusy;
        isBusy = idleCount > 2 ? false : isBusy;
        // loop through busy symbols
        if (isBusy) {
            busyIndex++;
            busyIndex = busyIndex < busySymbol.length ? busyIndex : 0;
            busyLabel.setText(busySymbol[busyIndex]);
        } else {
            busyLabel.setText("idle");
        }

        // warn the user if events removed
        int numOfRemovedEntries = store.getNumOfRemovedEntries();
        // The removal notice takes precedence over the low-memory warning.
        if (numOfRemovedEntries > 0) {
            clearedLabel
                    .setText("Memory was exhausted, removed the " + numOfRemovedEntries + " oldest events!");
        } else if (perctUsed > 77) {
            clearedLabel.setText("Memory is running short!");
        } else {
            clearedLabel.setText("");
        }
    }

    /**
     * generated gui 
     */
    private void initComponents() {
        memoryLabel = new JLabel();
        membar = new JProgressBar();
        jSeparator1 = new JSeparator();
        messagesLabel = new JLabel();
        jSeparator2 = new JSeparator();
        clearedLabel = new JLabel();
        jSeparator3 = new JSeparator();
        busyLabel = new JLabel();

        setLayout(new FlowLayout(FlowLayout.LEFT));

        memoryLabel.setText("Memory usage:");
        memoryLabel.setBorder(new EmptyBorder(new Insets(1, 1, 1, 2)));
        add(memoryLabel);

        membar.setStringPainted(true);
        add(membar);

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        jSeparator1.setPreferredSize(new Dimension(2, 25));
        // One border instance is shared by all three separators.
        EmptyBorder eb = new EmptyBorder(new Insets(1, 12, 1, 12));
        jSeparator1.setBorder(eb);
        add(jSeparator1);

        messagesLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messagesLabel.setPreferredSize(new Dimension(160, 25));
        messagesLabel.setText("Messages:");
        add(messagesLabel);

        jSeparator2.setOrientation(SwingConstants.VERTICAL);
        jSeparator2.setPreferredSize(new Dimension(2, 25));
        jSeparator2.setBorder(eb);
        add(jSeparator2);

        busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        busyLabel.setPreferredSize(new Dimension(60, 25));
        busyLabel.setText("idle");
        add(busyLabel);

        jSeparator3.setOrientation(SwingConstants.VERTICAL);
        jSeparator3.setPreferredSize(new Dimension(2, 25));
        jSeparator3.setBorder(eb);
        add(jSeparator3);

        add(clearedLabel);
    }

}

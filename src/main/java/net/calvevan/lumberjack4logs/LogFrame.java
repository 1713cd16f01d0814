/*
 * Builds one internal frame that shows log entries from a filtered store in a table with a details
 * pane below it, and a filter panel plus a logger tree on the left. The constructor creates the
 * store from a compound of the frame's editable simple filter and a logger filter over the tree
 * model, and the store then serves as the table's model. The frame listens to the store's row
 * changes so that auto-scroll can follow new rows. All frames share one static column model, so
 * the column order and widths that the first frame restores from the configuration, and later
 * saves back, apply to every frame. Popup menus on the table copy an entry or push one of its
 * fields into the simple filter, buttons hand fix, release and remove operations to the store, and
 * level cells are colored by blending fixed colors between the standard log4j level values.
 */
package net.calvevan.lumberjack4logs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.actions.ActivateLoggersAction;
import net.calvevan.lumberjack4logs.filter.CompoundFilter;
import net.calvevan.lumberjack4logs.filter.SimpleFilter;
import net.calvevan.lumberjack4logs.logger.LoggerFilter;
import net.calvevan.lumberjack4logs.logger.LoggerTreeCellEditor;
import net.calvevan.lumberjack4logs.logger.LoggerTreeCellRenderer;
import net.calvevan.lumberjack4logs.logger.LoggerTreeModel;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * main view
 *  displays log data together with its filters and the logger tree
 */
public final class LogFrame extends JInternalFrame implements TableModelListener, ListSelectionListener {

    private static final long serialVersionUID = 1270924476743512810L;

    /**
     * Created and configured by the first frame only; each later frame's table adopts it, so
     * moving or resizing a column in one frame changes all frames and the layout is saved once for
     * all of them.
     */
    private static TableColumnModel sharedColumnModel;
    /**
     * Header text of the model's sixth column, captured when the shared model is set up; it
     * locates the message column after columns have been moved, and marks the column whose width
     * is saved as 0.
     */
    private static String messageColumnName;

    /**
     * Base colors for the standard levels; ColoredLevelCellRenderer blends between neighbouring
     * ones for level values that lie in between.
     */
    private static final Color COLOR_FATAL = new Color(255, 80, 255);
    private static final Color COLOR_ERROR = new Color(255, 80, 80);
    private static final Color COLOR_WARN = new Color(255, 255, 80);
    private static final Color COLOR_INFO = new Color(210, 210, 255);
    private static final Color COLOR_DEBUG = new Color(210, 255, 210);
    private static final Color COLOR_TRACE = new Color(245, 245, 245);

    /**
     * Turns an entry's time stamp into the text handed to the time-from and time-to filters by the
     * popup menu.
     */
    private final DisplayedTimeStampFormat dateFormatter = new DisplayedTimeStampFormat();

    // bound data model
    //----------------------------------------------------------------------
    private final LoggerTreeModel loggerModel;
    /**
     * The editable filter; popup items and the fix switch write into it, and it is one half of the
     * compound filter the store applies.
     */
    private final SimpleFilter logFilter;
    /**
     * Holds and filters the entries; it is also the table model of logTable, and it reports long
     * updates through its update observer.
     */
    private final FilteredLoggingStore store;
    /**
     * Bound to both the store and the table in initComponents; cleared when auto-scroll is
     * switched on.
     */
    private SelectionMemory selectionMemory;
    //----------------------------------------------------------------------

    // main view components
    // ----------------------------------------------------------------------
    private JTable logTable;
    /**
     * Set only by the frame that creates the shared column model; it saves the layout whenever a
     * column is moved or its margin changes.
     */
    private TableColumnModelListener columnModelListener;
    private DetailsPanel detailsPanel;
    private JCheckBox fixOnSwitch;
    private JCheckBox wordWrapSwitch;
    private JCheckBox autoScrollSwitch;
    /**
     * Pixel y of the bottom edge of the last cell scrolled to by auto-scroll, set in
     * scrollToVisible and compared in wasScrolledByHand.
     */
    private int lastAutoScrollPos;
    private JSplitPane verticalSplitpane;
    private JScrollPane tableScrollPane;
    private FilterPanel filterPanel;
    //----------------------------------------------------------------------

    /**
     * the entry the popup menu was opened on - used by the popup menu actions
     */
    private LoggingEntry mouseOverEntry;


    /**
     * access to bound log data
     * @return the store with the filtered entries
     */
    public FilteredLoggingStore getLoggingStore() {
        return store;
    }

    /**
     * @return the current log table (displayed component)
     */
    public JTable getLogTable() {
        return logTable;
    }

    /**
     * @param loggerModel the logger tree model bound to this frame
     */
    public LogFrame(LoggerTreeModel loggerModel) {
        super("Title");

        this.loggerModel = loggerModel;
        // The store filters through a compound made of the editable simple filter and a logger
        // filter built on the tree model. The filter and the store are created before
        // initComponents because the filter panel, the details panel and the table all bind to
        // them.
        logFilter = new SimpleFilter();
        LoggerFilter loggerFilter = new LoggerFilter(this.loggerModel);
        CompoundFilter filter = new CompoundFilter(logFilter, loggerFilter);
        store = new FilteredLoggingStore(filter);
        // Registered so that tableChanged can keep auto-scroll on the newest row after every
        // change to the store's rows.
        store.addTableModelListener(this);

        // Runs before createPopupMenus, which attaches its menus and key binding to the logTable
        // created here.
        initComponents(logFilter);
        createPopupMenus();
    }

    private void initComponents(SimpleFilter filter) {

        selectionMemory = new SelectionMemory();
        selectionMemory.setLogStore(store);
        logTable = new JTable();
        selectionMemory.setJTable(logTable);

        setMaximizable(true);
        setTitle("LogFrame");
        setIconifiable(true);
        setResizable(true);
        setClosable(true);

        // the main split pane: filters and logger tree on the left, log view on the right
        JSplitPane splitPane = new JSplitPane();
        // The left part starts 300 pixels wide; the one-touch arrows let either side be collapsed
        // fully.
        splitPane.setPreferredSize(new Dimension(840, 540));
        splitPane.setDividerLocation(300);
        splitPane.setOneTouchExpandable(true);

        // the filter-panel (to set the current filter) and the logger tree
        JPanel filterAndTreePanel = new JPanel();
        filterAndTreePanel.setLayout(new BorderLayout());
        // 1) fixed part (top) - essentially the filter panel
        filterPanel = new FilterPanel(filter, store);
        filterAndTreePanel.add(filterPanel, BorderLayout.NORTH);
        // 2) the central part (scrollable) - the logger tree
        JTree tree = new JTree();
        // The tree is editable so that LoggerTreeCellEditor is used on its nodes; mouse presses go
        // to loggerTreeMousePressed for the activate/deactivate popup.
        tree.setShowsRootHandles(true);
        tree.setCellEditor(new LoggerTreeCellEditor());
        tree.setEditable(true);
        tree.setModel(loggerModel);
        tree.setCellRenderer(new LoggerTreeCellRenderer());
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                loggerTreeMousePressed(evt);
            }
        });
        JScrollPane treeScrollPane = new JScrollPane();
        treeScrollPane.setViewportView(tree);
        filterAndTreePanel.add(treeScrollPane, BorderLayout.CENTER);

        // 3) bottom option panel (option-buttons)
        JButton activateAllButton = new JButton();
        activateAllButton.setText("Activate All");
        activateAllButton.setMargin(new Insets(0, 0, 0, 0));
        activateAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                activateAllActionPerformed(evt);
            }
        });

        JButton deactivateAllButton = new JButton();
        deactivateAllButton.setText("Deactivate All");
        deactivateAllButton.setMargin(new Insets(0, 0, 0, 0));
        deactivateAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deactivateAllActionPerformed(evt);
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(activateAllButton);
        buttonPanel.add(deactivateAllButton);
        filterAndTreePanel.add(buttonPanel, BorderLayout.SOUTH);

        // The right border keeps a 15 pixel gap to the divider; the preferred size of 250 by 700
        // is what the outer scroll pane scrolls over, and its horizontal bar is switched off.
        filterAndTreePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
        filterAndTreePanel.setPreferredSize(new Dimension(250, 700));

        JScrollPane filterScrollPane = new JScrollPane(filterAndTreePanel);
        filterScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        splitPane.setLeftComponent(filterScrollPane);

        // the main view, split again in event-log and detail view
        //
        // has this structure ...
        // 1) a log table
        // 2) a details-pane

        // 1) log table
        verticalSplitpane = new JSplitPane();
        // The divider position between the table and the details is read from the configuration
        // here and written back by the dividerLocation listener below on every move.
        verticalSplitpane.setDividerLocation(ConfigHelper.getTableHeight());
        verticalSplitpane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        verticalSplitpane.setOneTouchExpandable(true);

        // 2) details pane (bottom)
        detailsPanel = new DetailsPanel(store, filter);
        verticalSplitpane.setRightComponent(detailsPanel);

        // Single selection, so the ctrl C copy always works on one selected row. Auto-resize is
        // off so that column widths stay as set; resizeTableLayout instead stretches the message
        // column to fill the view.
        logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        logTable.setModel(store);
        logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Both this frame and the details panel listen to the selection; this frame switches
        // auto-scroll off once a row is selected.
        logTable.getSelectionModel().addListSelectionListener(this);
        logTable.getSelectionModel().addListSelectionListener(detailsPanel);

        // Only the first frame configures the columns and restores the saved layout. Later frames
        // reuse the shared model as it stands, so the widths, the renderers, the checkbox editor
        // of column 0 and the saved order carry over. The columns are set up by index before
        // loadTableLayout can reorder them.
        if (sharedColumnModel == null) {
            sharedColumnModel = logTable.getColumnModel();
            TableColumn tableColumn = sharedColumnModel.getColumn(0);
            tableColumn.setMinWidth(20);
            tableColumn.setPreferredWidth(20);
            // Column 0 is edited with a checkbox; the renderers for columns 1, 2 and 4 cut text
            // from the left so that the end of a long value stays visible.
            tableColumn.setCellEditor(new DefaultCellEditor(new JCheckBox()));
            tableColumn = sharedColumnModel.getColumn(1);
            tableColumn.setMinWidth(45);
            tableColumn.setPreferredWidth(45);
            tableColumn.setCellRenderer(new LeftEllipsisRenderer());
            tableColumn = sharedColumnModel.getColumn(2);
            tableColumn.setMinWidth(45);
            tableColumn.setPreferredWidth(45);
            tableColumn.setCellRenderer(new LeftEllipsisRenderer());
            tableColumn = sharedColumnModel.getColumn(3);
            tableColumn.setMinWidth(50);
            tableColumn.setPreferredWidth(50);
            tableColumn = sharedColumnModel.getColumn(4);
            tableColumn.setMinWidth(45);
            tableColumn.setPreferredWidth(45);
            tableColumn.setCellRenderer(new LeftEllipsisRenderer());
            tableColumn = sharedColumnModel.getColumn(5);
            tableColumn.setMinWidth(55);
            tableColumn.setPreferredWidth(55);
            // The sixth column's header becomes the message column name; from here on that column
            // is found by its header text, because loadTableLayout and the user may move it.
            messageColumnName = (String) tableColumn.getHeaderValue();
            tableColumn = sharedColumnModel.getColumn(6);
            tableColumn.setMinWidth(55);
            tableColumn.setPreferredWidth(55);
            tableColumn = sharedColumnModel.getColumn(7);
            tableColumn.setMinWidth(45);
            tableColumn.setPreferredWidth(45);
            // The saved layout is applied before the listener is added, so restoring it does not
            // write the layout straight back.
            loadTableLayout();
            // Any move or width change of a shared column saves the whole layout; adding, removing
            // and selecting columns are ignored.
            columnModelListener = new TableColumnModelListener() {
                public void columnAdded(TableColumnModelEvent e) {
                }
                public void columnRemoved(TableColumnModelEvent e) {
                }
                public void columnSelectionChanged(ListSelectionEvent e) {
                }
                public void columnMoved(TableColumnModelEvent e) {
                    saveTableLayout();
                }
                public void columnMarginChanged(ChangeEvent e) {
                    saveTableLayout();
                }
            };
            sharedColumnModel.addColumnModelListener(columnModelListener);
        } else {
            logTable.setColumnModel(sharedColumnModel);
        }
        // The level renderer is registered for the class of column 3, so it applies to every
        // column of the table whose class matches.
        logTable.setDefaultRenderer(store.getColumnClass(3),
                new ColoredLevelCellRenderer());

        // bind ui to store for long-running updates
        store.setUpdateObserver(new FilteredLoggingStore.UpdateObserver() {
            @Override
            public void beforeUpdate(int rowCount) {
                Component glassPane = LogFrame.this.getGlassPane();
                glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                glassPane.setVisible(true);
            }
            @Override
            public void afterUpdate() {
                Component glassPane = LogFrame.this.getGlassPane();
                glassPane.setCursor(Cursor.getDefaultCursor());
                glassPane.setVisible(false);
            }
            @Override
            public void refreshRowSelection() {
                loggerModel.activate();
            }
        });

        // Every size change of the scroll pane refits the message column through
        // resizeTableLayout.
        tableScrollPane = new JScrollPane();
        tableScrollPane.setViewportView(logTable);
        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent evt) {
                resizeTableLayout();
            }
            public void componentMoved(ComponentEvent evt) {
            }
            public void componentShown(ComponentEvent evt) {
            }
            public void componentHidden(ComponentEvent evt) {
            }
        });
        verticalSplitpane.setLeftComponent(tableScrollPane);
        // Saves each new divider location, whether it comes from dragging, from the one-touch
        // arrows or from setDividerLocation.
        verticalSplitpane.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ConfigHelper.updateTableHeight(verticalSplitpane.getDividerLocation());
            }
        });

        // Red text sets apart the two buttons that remove events from the store; each of the four
        // button handlers calls the matching store operation and then activate on the logger
        // model.
        JButton removeFilteredOutButton = new JButton();
        removeFilteredOutButton.setForeground(Color.RED);
        removeFilteredOutButton.setText("Remove Events filtered out");
        removeFilteredOutButton.setMargin(new Insets(0, 0, 0, 0));
        removeFilteredOutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeEventsFilteredOutPerformed(evt);
            }
        });

        JButton removeInFilterButton = new JButton();
        removeInFilterButton.setForeground(Color.RED);
        removeInFilterButton.setText("Remove Events in Filter");
        removeInFilterButton.setMargin(new Insets(0, 0, 0, 0));
        removeInFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeEventsInFilterPerformed(evt);
            }
        });

        JButton fixInFilterButton = new JButton();
        fixInFilterButton.setText("Fix Events in Filter");
        fixInFilterButton.setMargin(new Insets(0, 0, 0, 0));
        fixInFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fixEventsInFilterPerformed(evt);
            }
        });

        JButton releaseFixedButton = new JButton();
        releaseFixedButton.setText("Release fixed Events");
        releaseFixedButton.setMargin(new Insets(0, 0, 0, 0));
        releaseFixedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                releaseEventsInFilterPerformed(evt);
            }
        });

        // Starts selected; each toggle passes the new state to setFixEnabled of the simple filter.
        fixOnSwitch = new JCheckBox("Fix on");
        fixOnSwitch.setSelected(true);
        fixOnSwitch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fixOnSwitchActionPerformed(evt);
            }
        });

        // The initial state comes from the configuration; toggling writes the state back and
        // switches word-wrap in the details panel.
        wordWrapSwitch = new JCheckBox("Word-wrap");
        wordWrapSwitch.setSelected(ConfigHelper.isWordwrap());
        wordWrapSwitch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wordWrapSwitchActionPerformed(evt);
            }
        });

        // Starts off; when it is switched on, autoScrollSwitchActionPerformed clears the selection
        // and jumps to the last row.
        autoScrollSwitch = new JCheckBox("auto-scroll");
        autoScrollSwitch.setSelected(false);
        autoScrollSwitch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoScrollSwitchActionPerformed(evt);
            }
        });

        // The top row holds the fix and release buttons and the fix and auto-scroll switches; the
        // bottom row holds the two remove buttons and word-wrap; 5 pixel struts separate the
        // items.
        Box topBox = Box.createHorizontalBox();
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(fixInFilterButton);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(releaseFixedButton);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(fixOnSwitch);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(autoScrollSwitch);
        topBox.add(Box.createHorizontalStrut(5));

        Box bottomBox = Box.createHorizontalBox();
        bottomBox.add(Box.createHorizontalStrut(5));
        bottomBox.add(removeFilteredOutButton);
        bottomBox.add(Box.createHorizontalStrut(5));
        bottomBox.add(removeInFilterButton);
        bottomBox.add(Box.createHorizontalStrut(5));
        JPanel wordWrapPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        wordWrapPanel.add(wordWrapSwitch);
        bottomBox.add(wordWrapPanel);
        bottomBox.add(Box.createHorizontalStrut(5));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        rightPanel.add(topBox, BorderLayout.NORTH);
        rightPanel.add(verticalSplitpane, BorderLayout.CENTER);
        rightPanel.add(bottomBox, BorderLayout.SOUTH);

        // put the right panel in place to complete the main view
        splitPane.setRightComponent(rightPanel);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        // Sizes the frame to the preferred sizes set above, mainly the 840 by 540 of the main
        // split pane.
        pack();

    }


    /**
     * Renderer for columns where the end of the text matters most: when the text is wider than the
     * column, it shows "..." followed by as many trailing characters as fit, right-aligned.
     */
    private static final class LeftEllipsisRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 7337219506290298660L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The default renderer first sets the text, colors and border for this cell;
            // renderCellText then shortens the text it set.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            renderCellText(table, column);
            return this;
        }

        private void renderCellText(JTable table, int column) {

            // The usable width is the column width minus the intercell spacing and the left and
            // right border insets.
            final Insets insets = getBorder().getBorderInsets(this);
            final int cellWidth = table.getColumnModel().getColumn(column).getWidth()
                    - (int) table.getIntercellSpacing().getWidth()
                    - (insets.left + insets.right);

            final String text = getText();

            FontMetrics fm = getFontMetrics(getFont());
            // Text that fits is left-aligned and unchanged; cut text is right-aligned so that its
            // kept end lines up with the cell's right edge.
            boolean ellipsis = fm.stringWidth(text) > cellWidth;
            setHorizontalAlignment(ellipsis ? RIGHT : LEFT);

            // Walks back from the last character, adding each character's width to the width of
            // "..." until the sum exceeds the cell. For example, with 7 pixel characters, a 21
            // pixel ellipsis, an 11 character text and a 50 pixel cell, the sum passes 50 at index
            // 6 (21 + 5 * 7 = 56). Characters 7 to 10 are kept, and "..." plus those 4 characters
            // take 49 pixels.
            if (ellipsis) {
                final int ellipsisWidth = fm.stringWidth("...");
                int truncateIdx = text.length() - 1;
                int width = ellipsisWidth;
                while (truncateIdx > 0) {
                    width += fm.charWidth(text.charAt(truncateIdx));
                    if (width > cellWidth) {
                        break;
                    }
                    truncateIdx--;
                }
                setText("..." + text.substring(truncateIdx + 1));
            }
        }
    }

    /**
     * Only the log table gets a popup menu and key binding.
     */
    private void createPopupMenus() {
        createPopupMenu(logTable);
    }

    /**
     * Builds the entry popup for the table, with a customised copy, items that put one field of
     * the entry into the matching field of the simple filter, and a Quit item. It also rebinds
     * ctrl C on the table to the customised copy of the selected row.
     */
    private void createPopupMenu(final JTable table) {
        JPopupMenu popupMenu = new JPopupMenu();

        // 0) Copy
        JMenuItem copyItem = new JMenuItem("Copy (customized)");
        // The accelerator is shown in the menu; the table's own ctrl C binding is replaced further
        // down.
        copyItem.setAccelerator(KeyStroke.getKeyStroke("ctrl C"));
        copyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // The layout pattern is read from the configuration on each use, so a changed copy
                // pattern applies at once; the entry copied is the one the popup was opened on,
                // not the selected row.
                Layout layoutCopy = new PatternLayout(ConfigHelper.getCustomCopyLayout());
                // The StringSelection serves as both the clipboard contents and their owner.
                StringSelection ss = new StringSelection(layoutCopy.format(mouseOverEntry));
                getToolkit().getSystemClipboard().setContents(ss, ss);
            }
        });
        popupMenu.add(copyItem);
        popupMenu.add(new JSeparator());

        // 1) Level filter
        JMenuItem levelItem = new JMenuItem("Level \u2192 filter");
        levelItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Each filter item passes its value with every flag set to false.
                logFilter.setLevelWithFlags(mouseOverEntry.getLevel(), false, false);
            }

        });
        popupMenu.add(levelItem);
        popupMenu.add(new JSeparator());

        // 2) Thread filter
        JMenuItem threadItem = new JMenuItem("Thread \u2192 filter");
        threadItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logFilter.setThreadWithFlags(mouseOverEntry.getThreadName(), false, false, false);
            }
        });
        popupMenu.add(threadItem);
        popupMenu.add(new JSeparator());

        // 3) Logger filter
        JMenuItem loggerItem = new JMenuItem("Logger \u2192 filter");
        loggerItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logFilter.setLoggerWithFlags(mouseOverEntry.getLoggerName(), false, false, false);
            }
        });
        popupMenu.add(loggerItem);
        popupMenu.add(new JSeparator());

        // 4) Context filter
        JMenuItem contextItem = new JMenuItem("Context \u2192 filter");
        contextItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // getNDC gives the entry's nested diagnostic context, which goes into the context
                // filter.
                logFilter.setContextWithFlags(mouseOverEntry.getNDC(), false, false, false);
            }
        });
        popupMenu.add(contextItem);
        popupMenu.add(new JSeparator());

        // 5a) Message filter
        JMenuItem message1Item = new JMenuItem("Message \u2192 1st filter");
        message1Item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The three message items fill the first, second or third message filter with the
                // entry's rendered message.
                logFilter.setMessage1WithFlags(mouseOverEntry.getRenderedMessage(), false, false, false, false);
            }
        });
        popupMenu.add(message1Item);
        // 5b) 2nd Message filter
        JMenuItem message2Item = new JMenuItem("Message \u2192 2nd filter");
        message2Item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logFilter.setMessage2WithFlags(mouseOverEntry.getRenderedMessage(), false, false, false, false);
            }
        });
        popupMenu.add(message2Item);
        // 5c) 3rd Message filter
        JMenuItem message3Item = new JMenuItem("Message \u2192 3rd filter");
        message3Item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logFilter.setMessage3WithFlags(mouseOverEntry.getRenderedMessage(), false, false, false, false);
            }
        });
        popupMenu.add(message3Item);

        popupMenu.add(new JSeparator());

        // 6a) Time from
        JMenuItem timeFromItem = new JMenuItem("Time \u2192 from filter");
        timeFromItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The entry's extended time stamp is formatted with DisplayedTimeStampFormat
                // before it goes into the from filter; the to item does the same.
                logFilter.setTimeFromWithFlags(dateFormatter.format(mouseOverEntry.getExtendedTimeStamp()),
                        false, false);
            }
        });
        popupMenu.add(timeFromItem);
        // 6b) Time to
        JMenuItem timeToItem = new JMenuItem("Time \u2192 to filter");
        timeToItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logFilter.setTimeToWithFlags(dateFormatter.format(mouseOverEntry.getExtendedTimeStamp()),
                        false, false);
            }
        });
        popupMenu.add(timeToItem);

        popupMenu.add(new JSeparator());

        // 7) Location filter
        JMenuItem locationItem = new JMenuItem("Location \u2192 filter");
        locationItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // fullInfo is the complete location text of log4j's LocationInfo.
                logFilter.setLocationWithFlags(mouseOverEntry.getLocationInformation().fullInfo, false, false, false);
            }
        });
        popupMenu.add(locationItem);

        popupMenu.add(new JSeparator());
        // 8) noop
        popupMenu.add(new JMenuItem("Quit"));
        //---------------------------------------------------------------------------------
        // attach keystroke-action to the table (ctrl+c copies the selected entry)

        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Looks up the action key that the table already has for ctrl C when it or a child has
        // focus, and puts a new action under that key, so the table's built-in copy is replaced by
        // the customised one.
        final Object actionKey = inputMap.get(KeyStroke.getKeyStroke("ctrl C"));
        ActionMap actionMap = table.getActionMap();
        actionMap.put(actionKey, new AbstractAction() {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                // Unlike the popup's copy item, this copies the selected row; with no selection,
                // getSelectedRow gives -1 and nothing is copied.
                int r = table.getSelectedRow();
                if (r < 0) return;
                Layout layoutCopy = new PatternLayout(ConfigHelper.getCustomCopyLayout());
                LoggingEntry loggingEntry = store.getLoggingEntry(r);
                if (loggingEntry != null) {
                    StringSelection ss = new StringSelection(layoutCopy.format(loggingEntry));
                    getToolkit().getSystemClipboard().setContents(ss, ss);
                }
            }
        });
        // The popup trigger is checked on both press and release because platforms report it on
        // different events.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The row under the pointer, not the selected row, becomes mouseOverEntry; a
                    // click outside any row (rowAtPoint -1), or on a row for which the store
                    // returns no entry, shows no menu.
                    final int r = table.rowAtPoint(e.getPoint());
                    if (r < 0 || r >= table.getRowCount()) return;
                    mouseOverEntry = store.getLoggingEntry(r);
                    if (mouseOverEntry != null)
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Applies the saved column order and widths to the shared model. For each saved entry in turn,
     * it finds the column with that header, sets the width if it differs, and moves the column to
     * the next position, newIndex. Columns already placed stay in front, so a saved order of names
     * A then B puts A at 0 and then B at 1. A saved name with no matching column leaves
     * currentIndex at newIndex, so nothing moves but that position is still used up.
     */
    private synchronized void loadTableLayout() {
        List<ConfigHelper.ColumnLayout> tableLayout = ConfigHelper.getTableLayout();
        int newIndex = 0;
        for (ConfigHelper.ColumnLayout layout : tableLayout) {
            String name = layout.name();
            int width = layout.width();
            int currentIndex = newIndex;
            for (int i = 0; i < sharedColumnModel.getColumnCount(); i++) {
                TableColumn tableColumn = sharedColumnModel.getColumn(i);

                if (name.equals(tableColumn.getHeaderValue())) {
                    if (width != tableColumn.getPreferredWidth()) {
                        // Both the preferred and the current width are set, because with
                        // auto-resize off the current width is the one the table shows.
                        tableColumn.setPreferredWidth(width);
                        tableColumn.setWidth(width);
                    }
                    currentIndex = i;
                    break;
                }
            }
            if (newIndex != currentIndex) {
                sharedColumnModel.moveColumn(currentIndex, newIndex);
            }
            newIndex++;
        }
    }

    /**
     * Writes every column's header and width, in the current order, to the configuration.
     */
    private synchronized void saveTableLayout() {
        // Margin events also fire while no table is displayed yet; saving then would store
        // layout values from before the first real layout. Every frame's table shares the column
        // model, and this frame may be closed while another one shows it.
        boolean showing = false;
        // JTable registers itself as a listener of its column model, so scanning the listeners
        // finds every table that uses the shared model and tells whether any of them is on screen.
        for (TableColumnModelListener listener : ((DefaultTableColumnModel) sharedColumnModel).getColumnModelListeners()) {
            showing |= listener instanceof JTable && ((JTable) listener).isShowing();
        }
        if (showing) {
            List<Object> tableLayout = new ArrayList<Object>();
            for (int i = 0; i < sharedColumnModel.getColumnCount(); i++) {
                TableColumn tableColumn = sharedColumnModel.getColumn(i);
                String name = (String) tableColumn.getHeaderValue();
                // The message column is saved with width 0 because its width is not kept:
                // resizeTableLayout derives it from the view width whenever the table is resized.
                int width = messageColumnName.equals(name) ? 0 : tableColumn.getWidth();
                tableLayout.add(new ConfigHelper.ColumnLayout(name, width));
            }
            ConfigHelper.updateTableLayout(tableLayout);
        }
    }

    /**
     * Widens or narrows the message column so that all columns together fill the scroll pane, less
     * an assumed 18 pixel scroll bar. For example, columns totalling 600 pixels in an 800 pixel
     * pane give a target of 782, so the message column grows by 182. The width never drops below
     * the column's minimum.
     */
    private synchronized void resizeTableLayout() {
        if (logTable.isShowing()) {
            // The layout listener is removed during the adjustment so that the width change does
            // not trigger saveTableLayout; it is added back afterwards.
            sharedColumnModel.removeColumnModelListener(columnModelListener);
            int totalWidth = sharedColumnModel.getTotalColumnWidth();
            int tableWidth = tableScrollPane.getWidth();
            int scrollBarWidth = 18;
            tableWidth -= scrollBarWidth;
            if (tableWidth != totalWidth) {
                TableColumn messageColumn = getMessageColumn();
                int width = messageColumn.getWidth() + tableWidth - totalWidth;
                width = Math.max(messageColumn.getMinWidth(), width);
                messageColumn.setPreferredWidth(width);
                messageColumn.setWidth(width);
            }
            sharedColumnModel.addColumnModelListener(columnModelListener);
        }
    }

    /**
     * Finds the message column by its header text, wherever it has been moved; returns null when
     * no header matches.
     */
    private TableColumn getMessageColumn() {
        for (int i = 0; i < sharedColumnModel.getColumnCount(); i++) {
            TableColumn tableColumn = sharedColumnModel.getColumn(i);
            if (messageColumnName.equals(tableColumn.getHeaderValue())) {
                return tableColumn;
            }
        }
        return null;
    }


    // event-listener & related - for the gui components
    // ----------------------------------------------------------------------
    private void loggerTreeMousePressed(MouseEvent evt) {
        // Builds a fresh two-item popup on each trigger press. Both items share one
        // ActivateLoggersAction, which is handed the click position; the items are told apart by
        // their action command.
        if (evt.isPopupTrigger()) {
            JTree tree = (JTree) evt.getSource();
            JPopupMenu popup = new JPopupMenu();
            ActivateLoggersAction action = new ActivateLoggersAction(tree, loggerModel, popup);
            action.setLocation(evt.getX(), evt.getY());
            JMenuItem activateItem = new JMenuItem(action);
            activateItem.setActionCommand(ActivateLoggersAction.ACTIVATE_CMD);
            popup.add(activateItem);
            JMenuItem deactivateItem = new JMenuItem(action);
            deactivateItem.setText("Deactivate Subtree");
            deactivateItem.setActionCommand(ActivateLoggersAction.DEACTIVATE_CMD);
            popup.add(deactivateItem);
            popup.show(tree, evt.getX(), evt.getY());
        }
    }

    private void deactivateAllActionPerformed(ActionEvent evt) {
        loggerModel.deactivateAll();
    }

    private void activateAllActionPerformed(ActionEvent evt) {
        loggerModel.activateAll();
    }

    /**
     * Each of the four store operations below is followed by activate on the logger model, as the
     * store's refreshRowSelection callback also does.
     */
    private void removeEventsFilteredOutPerformed(ActionEvent evt) {
        store.removeEventsFilteredOut();
        loggerModel.activate();
    }

    private void removeEventsInFilterPerformed(ActionEvent evt) {
        store.removeEventsInFilter();
        loggerModel.activate();
    }

    private void fixEventsInFilterPerformed(ActionEvent evt) {
        store.fixEventsInFilter();
        loggerModel.activate();
    }

    private void releaseEventsInFilterPerformed(ActionEvent evt) {
        store.releaseEventsInFilter();
        loggerModel.activate();
    }

    private void fixOnSwitchActionPerformed(ActionEvent evt) {
        logFilter.setFixEnabled(fixOnSwitch.isSelected());
    }

    private void wordWrapSwitchActionPerformed(ActionEvent evt) {
        ConfigHelper.updateWordwrap(wordWrapSwitch.isSelected());
        detailsPanel.setWordWrapEnabled(wordWrapSwitch.isSelected());
    }

    /**
     * Shows the time stamps of the table and of the details again, after the displayed time
     * resolution has changed.
     */
    public void showTimeResolution() {
        // The repaint renders the table's time stamp cells again, and the details panel renders
        // its current entry again.
        logTable.repaint();
        detailsPanel.renderEntry();
    }

    // bridge/delegates to FilterPanel

    public void addNewFilterSet() {
        // These delegates do nothing when no filter panel exists; the boolean queries then answer
        // true, as if the filters and combos were empty.
        if (filterPanel != null) filterPanel.addNewFilterSet();
    }

    public void loadFiltersAndCombos(File file, boolean loadFilter, boolean loadCombos) {
        if (filterPanel != null) filterPanel.loadFiltersAndCombos(file, loadFilter, loadCombos);
    }

    public void saveCurrentFilterAndCombos(File file, boolean withFilter, boolean withCombos) {
        if (filterPanel != null) filterPanel.saveCurrentFilterAndCombos(file, withFilter, withCombos);
    }

    public void saveAllFiltersAndCombos(File file, boolean withFilter, boolean withCombos) {
        if (filterPanel != null) filterPanel.saveAllFiltersAndCombos(file, withFilter, withCombos);
    }

    public boolean isCurrentFilterSetEmpty() {
        return filterPanel == null || filterPanel.isCurrentFilterSetEmpty();
    }

    public boolean areAllFilterSetsEmpty() {
        return filterPanel == null || filterPanel.areAllFilterSetsEmpty();
    }

    public boolean areAllComboModelsEmpty() {
        return filterPanel == null || filterPanel.areAllComboModelsEmpty();
    }

    public void resetCurrentFilterSet() {
        if (filterPanel != null) filterPanel.resetCurrentFilterSet();
    }

    public void resetAllFilterSets() {
        if (filterPanel != null) filterPanel.resetAllFilterSets();
    }

    public void cleanUpFilterSets() {
        if (filterPanel != null) filterPanel.cleanUpFilterSets();
    }

    public void removeCurrentFilterSet() {
        if (filterPanel != null) filterPanel.removeCurrentFilterSet();
    }

    public void removeAllFilterSets() {
        if (filterPanel != null) filterPanel.removeAllFilterSets();
    }

    public void resetAllComboBoxes() {
        if (filterPanel != null) filterPanel.resetAllComboBoxes();
    }

    public void addCurrentFilterSetToOrGroup() {
        if (filterPanel != null) filterPanel.addCurrentFilterSetToOrGroup();
    }

    public void removeCurrentFilterSetFromOrGroup() {
        if (filterPanel != null) filterPanel.removeCurrentFilterSetFromOrGroup();
    }

    // just color the rendered level cells, mixing colors between the known levels

    private static class ColoredLevelCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 7384186389263126799L;

        /**
         * Cache from level value to its blended color, so each distinct level is computed only
         * once per renderer.
         */
        private Map<Integer, Color> colorMap = new HashMap<Integer, Color>();

        public ColoredLevelCellRenderer() {
        }

        @Override
        public void setValue(Object value) {
            // Only Level values get a background from the level color.
            if (value instanceof Level) {
                Color color;
                final int level = ((Level) value).toInt();
                final Integer key = level;
                if (colorMap.containsKey(key)) {
                    color = colorMap.get(key);
                } else {
                    color = evaluateColor(level);
                    colorMap.put(key, color);
                }
                setBackground(color);
            }
            super.setValue(value);
        }

        /**
         * Picks the band the level falls in and blends the band's two bounding colors. Above FATAL
         * it fades toward white over the next 10000; between two standard levels it runs from the
         * lower level's color to the higher one's; from above 5000 up to DEBUG it runs from the
         * trace color to the debug color; and at 5000 or below it runs from white at 0 to the
         * trace color. A standard level lands on the upper bound of the band below it, so WARN
         * (30000) gets exactly the warn color.
         */
        private Color evaluateColor(int level) {
            if (level > Level.FATAL_INT)
                return mixColor(COLOR_FATAL, Color.WHITE, Level.FATAL_INT, Level.FATAL_INT + 10000, level);
            if (level > Level.ERROR_INT)
                return mixColor(COLOR_ERROR, COLOR_FATAL, Level.ERROR_INT, Level.FATAL_INT, level);
            if (level > Level.WARN_INT)
                return mixColor(COLOR_WARN, COLOR_ERROR, Level.WARN_INT, Level.ERROR_INT, level);
            if (level > Level.INFO_INT)
                return mixColor(COLOR_INFO, COLOR_WARN, Level.INFO_INT, Level.WARN_INT, level);
            if (level > Level.DEBUG_INT)
                return mixColor(COLOR_DEBUG, COLOR_INFO, Level.DEBUG_INT, Level.INFO_INT, level);
            if (level > 5000)
                return mixColor(COLOR_TRACE, COLOR_DEBUG, 5000, Level.DEBUG_INT, level);
            return mixColor(Color.WHITE, COLOR_TRACE, 0, 5000, level);
        }

        /**
         * Linear blend by the level's position between level and nextLevel, where v1 is the share
         * of c1; the exact bounds return c1 or c2 unchanged. For example, 35000 between WARN
         * (30000) and ERROR (40000) gives v1 = 5000 / 10000 = 0.5, so yellow (255, 255, 80) and
         * red (255, 80, 80) give about (255, 168, 80).
         */
        private Color mixColor(Color c1, Color c2, int level, int nextLevel, int myLevel) {
            if (myLevel == level) return c1;
            if (myLevel == nextLevel) return c2;
            float[] rgb1 = c1.getRGBColorComponents(null);
            float[] rgb2 = c2.getRGBColorComponents(null);
            float v1 = (float) (nextLevel - myLevel) / (float) (nextLevel - level);
            float v2 = 1 - v1;
            float r = rgb1[0] * v1 + rgb2[0] * v2;
            float g = rgb1[1] * v1 + rgb2[1] * v2;
            float b = rgb1[2] * v1 + rgb2[2] * v2;
            return new Color(r, g, b);
        }
    }

    /**
     * Switching auto-scroll on clears both the selection memory and the table selection, so no row
     * stays selected while the view follows new rows. Resetting lastAutoScrollPos to 0 makes
     * wasScrolledByHand false until the scroll below records a new position. Switching auto-scroll
     * off does nothing more.
     */
    private void autoScrollSwitchActionPerformed(ActionEvent event) {
        if (autoScrollSwitch.isSelected()) {
            selectionMemory.clear();
            logTable.clearSelection();
            lastAutoScrollPos = 0;
            scrollToBottom();
        }
    }

    /**
     * Implements TableModelListener.
     *
     * @param e the event
     */
    public void tableChanged(TableModelEvent e) {
        // While auto-scroll is on, each row change either moves the view to the last row or, if
        // the view has been moved up by hand since the last automatic scroll, switches auto-scroll
        // off instead.
        if (autoScrollSwitch.isSelected()) {
            if (wasScrolledByHand()) {
                autoScrollSwitch.setSelected(false);
            } else {
                scrollToBottom();
            }
        }
    }

    @Override
    public void valueChanged(final ListSelectionEvent lse) {
        // Any non-empty selection, whether made by mouse, keyboard or code, switches auto-scroll
        // off; clearing the selection leaves auto-scroll as it is.
        final ListSelectionModel lsm = (ListSelectionModel)lse.getSource();
        if (!lsm.isSelectionEmpty()) {
            autoScrollSwitch.setSelected(false);
        }
    }

    /**
     * True when the bottom of the visible area lies above the bottom of the last cell that
     * auto-scroll showed. For example, with lastAutoScrollPos at 2000 and a view at y 1500 with
     * height 400, 1900 < 2000 means the view was scrolled up.
     */
    private boolean wasScrolledByHand() {
        Rectangle viewRect = logTable.getVisibleRect();
        return viewRect.y + viewRect.height < lastAutoScrollPos;
    }

    /**
     * Targets the store's last row, in column 0.
     */
    private void scrollToBottom() {
        scrollToVisible(logTable, store.getRowCount() - 1, 0);
    }

    private void scrollToVisible(final JTable table,
                                 final int rowIndex,
                                 final int vColIndex) {
        // The scroll is deferred to a later turn of the event queue, so the table has taken in the
        // row change before the cell rectangle is measured; the rectangle's bottom is then stored
        // for wasScrolledByHand.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Rectangle rectangle = table.getCellRect(rowIndex, vColIndex, false);
                table.scrollRectToVisible(rectangle);
                lastAutoScrollPos = rectangle.y + rectangle.height;
            }
        });
    }
}

/*
 * Swing side panel that edits the current set of a SimpleFilter over logging events and shows how
 * many events in a FilteredLoggingStore match. User edits travel from each widget's action handler
 * into the filter, and for most rows also onto the selected history item. filterChanged carries
 * the filter's state back into the widgets, and tableChanged refreshes the match count. A set
 * selector combo lists numbered filter sets followed by a "+" entry, and adjustFilterAndCombo
 * keeps it in step with the filter. Batch operations wrap their filter changes between
 * setUpdating(true) and setUpdating(false), and the constructor must build the history models,
 * widgets, popup menus and or-shading in that order.
 */
package net.calvevan.lumberjack4logs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.calvevan.lumberjack4logs.filter.LoggingFilterListener;
import net.calvevan.lumberjack4logs.filter.SimpleFilter;
import net.calvevan.lumberjack4logs.level.LevelWrapper;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;
import net.calvevan.lumberjack4logs2.config.FilterConfigHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements LoggingFilterListener so the filter can push its state back through filterChanged,
 * and TableModelListener so store changes refresh the match counter. Each filter row pairs a value
 * combo with flag check boxes (inv, reg, aA, or, exc, sgl, yes, msg) and a small clear button. The
 * widgets are fields declared at the end of the class, because handlers, processForm and
 * filterChanged all reach them by name.
 */
public class FilterPanel extends javax.swing.JPanel implements LoggingFilterListener, TableModelListener {

    /**
     * Fixed serial version for JPanel serialization; the filter field below is transient and is
     * not written with the panel.
     */
    private static final long      serialVersionUID = 5717772939694987157L;

    private static final Logger    LOGGER           = Logger.getLogger(FilterPanel.class);

    /**
     * The filter being edited; every handler reads and writes its current set through it. Being
     * transient, Java serialization skips it.
     */
    private transient SimpleFilter filter           = null;

    /**
     * Source of the match and message totals shown in matchesLabel, read once while the form is
     * built and again on every table change.
     */
    private FilteredLoggingStore   store            = null;

    /** Creates new form Filter */
    public FilterPanel(SimpleFilter filter, FilteredLoggingStore store) {
        super();

        this.filter = filter;
        this.store = store;

        // Registering with both sources lets filter changes reach filterChanged and store changes
        // reach tableChanged.
        filter.addLoggingFilterListener(this);
        store.addTableModelListener(this);

        // The map must exist before initComponents, which puts each editable combo's history model
        // into it under the model's name. LinkedHashMap keeps insertion order, so iterating over
        // the models follows the form's top-to-bottom order.
        this.comboModels = new LinkedHashMap<>();

        initComponents();

        // Popup menus attach to the combos' editor components, so they can only be created after
        // initComponents has built the combos.
        createPopupMenus();

        // Applies the or-shading to the freshly built, still unchecked boxes, which leaves every
        // shaded background cleared.
        setOrCombinatorColors();
    }

    private void initComponents() {
        // Builds a single-column GridBagLayout form where formY is the running row index,
        // post-incremented once per row. That gives 23 rows: the match counter, the set selector,
        // a header row plus a combo row for each of level, thread, logger, context, three
        // messages, from-time, to-time and location, and a lone header row for the stack-trace
        // flags.
        int formY = 0;

        setLayout(new java.awt.GridBagLayout());

        // The empty border pads the panel by 6 pixels at top, left and right and 12 at the bottom.
        // The minimum size keeps the panel at least 200 by 230 pixels wherever the parent layout
        // honours minimum sizes.
        setBorder(new javax.swing.border.EmptyBorder(new Insets(6, 6, 12, 6)));
        setMinimumSize(new java.awt.Dimension(200, 230));

        GridBagConstraints gridBagConstraints;

        // Matches
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        matchesLabel = new javax.swing.JLabel();
        // Shows the store's counts as matches over total, for example "Matches: 12 / 340";
        // tableChanged rewrites the same text whenever the store changes.
        matchesLabel.setText("Matches: " + store.getNumberOfMatches() + " / " + store.getNumberOfMessages());
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(matchesLabel, gridBagConstraints);

        // Filter Set
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;

        // The Reset button resets only the current filter set; its tight margin keeps it small
        // enough to share the row with the set selector.
        resetButton = new JButton();
        resetButton.setText("Reset");
        resetButton.setMargin(new Insets(0, 1, 0, 2));
        resetButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resetCurrentFiltersActionPerformed(evt);
            }
        });

        filterSetCombo = new JComboBox();
        filterSetCombo.setEditable(false);
        // The selector starts with one numbered set and the "+" entry. adjustFilterAndCombo relies
        // on "+" being the last item and on item i holding the number i + 1.
        filterSetCombo.insertItemAt(new Integer(1), 0);
        filterSetCombo.insertItemAt("+", 1);
        filterSetCombo.setSelectedIndex(0);
        filterSetCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterSetComboActionPerformed(evt);
            }
        });
        // Width is fixed at 45 pixels, while the height is copied from the reset button's
        // preferred size so both sit flush in the flow row. The minimum equal to the preferred
        // size stops layouts from shrinking it.
        java.awt.Dimension filterSetComboSize = new Dimension(45, resetButton.getPreferredSize().height);
        filterSetCombo.setMinimumSize(filterSetComboSize);
        filterSetCombo.setPreferredSize(filterSetComboSize);

        // The "or" box marks the current set as part of the or-group; partOfOrGroupActionPerformed
        // hands its state to the filter.
        partOfOrGroup = new javax.swing.JCheckBox();
        partOfOrGroup.setText("or");
        partOfOrGroup.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                partOfOrGroupActionPerformed(evt);
            }
        });

        // Starts blank; adjustOrGroupLabel later fills it with the numbers of the other sets in
        // the or-group.
        orGroupLabel = new JLabel();
        orGroupLabel.setText("");

        // Zero gaps in the FlowLayout pack the reset button, set label, selector, or box and group
        // label tightly onto one leading-aligned row.
        JPanel setsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        setsPanel.add(resetButton);
        setsPanel.add(new JLabel("  Set: "));
        setsPanel.add(filterSetCombo);
        setsPanel.add(partOfOrGroup);
        setsPanel.add(orGroupLabel);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(setsPanel, gridBagConstraints);

        // Level
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel levelLabel = new JLabel();
        levelLabel.setText("Level");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The header label and the flag panel added below share the same grid cell and differ only
        // in anchor, WEST for the label and EAST for the flags, so they sit at opposite ends of
        // the row. Reusing the constraints object after add is fine because GridBagLayout copies
        // constraints when a component is added.
        add(levelLabel, gridBagConstraints);

        this.levelInverse = new JCheckBox();
        levelInverse.setText("inv");
        levelInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                levelInverseActionPerformed(evt);
            }
        });

        // The level row has a single-level flag in place of regex and case flags, and it has no
        // history item, so its handlers write only to the filter.
        this.levelSingle = new JCheckBox();
        levelSingle.setText("sgl");
        levelSingle.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                levelSingleActionPerformed(evt);
            }
        });

        // Every clear button comes from createClearButton and shares clearActionPerformed, which
        // tells them apart by identity with these fields.
        this.levelClear = createClearButton();

        // TRAILING alignment with zero gaps right-aligns the flag boxes and the clear button in
        // the header row.
        JPanel levelPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        levelPanel.add(levelSingle);
        levelPanel.add(levelInverse);
        levelPanel.add(levelClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(levelPanel, gridBagConstraints);

        // Level combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        // Items come from LevelWrapper.getPossibleLevels() and the initial selection from
        // getIndexOfLowestLevel(). levelComboActionPerformed and processForm cast the selection to
        // a log4j Level, so these items must be Level instances.
        levelCombo = new javax.swing.JComboBox(LevelWrapper.getPossibleLevels());
        levelCombo.setSelectedIndex(LevelWrapper.getIndexOfLowestLevel());
        levelCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                levelComboActionPerformed(evt);
            }
        });
        // REMAINDER width, horizontal fill and a nonzero weightx let the combo stretch across the
        // panel, while the header rows keep their natural size.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(levelCombo, gridBagConstraints);

        // Thread
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel threadLabel = new JLabel();
        threadLabel.setText("Thread");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(threadLabel, gridBagConstraints);

        this.threadInverse = new JCheckBox();
        threadInverse.setText("inv");
        threadInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                threadInverseActionPerformed(evt);
            }
        });

        // The reg and aA boxes hold the regular-expression and case flags of the thread value; the
        // same trio appears on the logger, context, message and location rows.
        this.threadRegExpr = new JCheckBox();
        threadRegExpr.setText("reg");
        threadRegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                threadRegExprActionPerformed(evt);
            }
        });

        this.threadCase = new JCheckBox();
        threadCase.setText("aA");
        threadCase.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                threadCaseActionPerformed(evt);
            }
        });

        this.threadClear = createClearButton();

        JPanel threadPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        threadPanel.add(threadCase);
        threadPanel.add(threadRegExpr);
        threadPanel.add(threadInverse);
        threadPanel.add(threadClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(threadPanel, gridBagConstraints);

        // Thread combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        threadCombo = new JComboBox();
        // Each editable combo gets a HistoryComboBoxModel stored in comboModels under its name.
        // Loading, saving, emptiness checks and history resets reach the combos only through that
        // map.
        HistoryComboBoxModel threadComboModel = new HistoryComboBoxModel("Thread");
        this.comboModels.put(threadComboModel.getName(), threadComboModel);
        threadCombo.setModel(threadComboModel);
        // Editable so values can be typed. The handlers read the selection as a
        // HistoryComboBoxItem, and the popup menu hooks onto this combo's editor component.
        threadCombo.setEditable(true);
        threadCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                threadComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(threadCombo, gridBagConstraints);

        // Logger
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel loggerLabel = new JLabel();
        loggerLabel.setText("Logger");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(loggerLabel, gridBagConstraints);

        this.loggerInverse = new JCheckBox();
        loggerInverse.setText("inv");
        loggerInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loggerInverseActionPerformed(evt);
            }
        });

        this.loggerRegExpr = new JCheckBox();
        loggerRegExpr.setText("reg");
        loggerRegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loggerRegExprActionPerformed(evt);
            }
        });

        this.loggerCase = new JCheckBox();
        loggerCase.setText("aA");
        loggerCase.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loggerCaseActionPerformed(evt);
            }
        });

        this.loggerClear = createClearButton();

        JPanel loggerPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        loggerPanel.add(loggerCase);
        loggerPanel.add(loggerRegExpr);
        loggerPanel.add(loggerInverse);
        loggerPanel.add(loggerClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(loggerPanel, gridBagConstraints);

        // Logger combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        loggerCombo = new JComboBox();
        HistoryComboBoxModel loggerComboModel = new HistoryComboBoxModel("Logger");
        this.comboModels.put(loggerComboModel.getName(), loggerComboModel);
        loggerCombo.setModel(loggerComboModel);
        loggerCombo.setEditable(true);
        loggerCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loggerComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(loggerCombo, gridBagConstraints);

        // Context
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel contextLabel = new JLabel();
        contextLabel.setText("Context");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(contextLabel, gridBagConstraints);

        this.contextInverse = new JCheckBox();
        contextInverse.setText("inv");
        contextInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                contextInverseActionPerformed(evt);
            }
        });

        this.contextRegExpr = new JCheckBox();
        contextRegExpr.setText("reg");
        contextRegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                contextRegExprActionPerformed(evt);
            }
        });

        this.contextCase = new JCheckBox();
        contextCase.setText("aA");
        contextCase.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                contextCaseActionPerformed(evt);
            }
        });

        this.contextClear = createClearButton();

        JPanel contextPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        contextPanel.add(contextCase);
        contextPanel.add(contextRegExpr);
        contextPanel.add(contextInverse);
        contextPanel.add(contextClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(contextPanel, gridBagConstraints);

        // Context combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        contextCombo = new JComboBox();
        HistoryComboBoxModel contextComboModel = new HistoryComboBoxModel("Context");
        this.comboModels.put(contextComboModel.getName(), contextComboModel);
        contextCombo.setModel(contextComboModel);
        contextCombo.setEditable(true);
        contextCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                contextComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(contextCombo, gridBagConstraints);

        // Message 1
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel message1Label = new JLabel();
        message1Label.setText("Message");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(message1Label, gridBagConstraints);

        this.message1Inverse = new JCheckBox();
        message1Inverse.setText("inv");
        message1Inverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message1InverseActionPerformed(evt);
            }
        });

        this.message1RegExpr = new JCheckBox();
        message1RegExpr.setText("reg");
        message1RegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message1RegExprActionPerformed(evt);
            }
        });

        this.message1Case = new JCheckBox();
        message1Case.setText("aA");
        message1Case.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message1CaseActionPerformed(evt);
            }
        });

        // Only the three message rows have an or box. setOrCombinatorColors shades these boxes
        // according to which of them are checked, and the message handlers store the flag on
        // history items like the other flags.
        this.message1Or = new JCheckBox();
        message1Or.setText("or");
        message1Or.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message1OrActionPerformed(evt);
            }
        });

        this.message1Clear = createClearButton();

        JPanel message1Panel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        message1Panel.add(message1Or);
        message1Panel.add(message1Case);
        message1Panel.add(message1RegExpr);
        message1Panel.add(message1Inverse);
        message1Panel.add(message1Clear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(message1Panel, gridBagConstraints);

        // Message 1 combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        message1Combo = new JComboBox();
        HistoryComboBoxModel message1ComboModel = new HistoryComboBoxModel("Message1");
        this.comboModels.put(message1ComboModel.getName(), message1ComboModel);
        message1Combo.setModel(message1ComboModel);
        message1Combo.setEditable(true);
        message1Combo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message1ComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(message1Combo, gridBagConstraints);

        // Message 2
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel message2Label = new JLabel();
        message2Label.setText("Message");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(message2Label, gridBagConstraints);

        this.message2Inverse = new JCheckBox();
        message2Inverse.setText("inv");
        message2Inverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message2InverseActionPerformed(evt);
            }
        });

        this.message2RegExpr = new JCheckBox();
        message2RegExpr.setText("reg");
        message2RegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message2RegExprActionPerformed(evt);
            }
        });

        this.message2Case = new JCheckBox();
        message2Case.setText("aA");
        message2Case.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message2CaseActionPerformed(evt);
            }
        });

        this.message2Or = new JCheckBox();
        message2Or.setText("or");
        message2Or.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message2OrActionPerformed(evt);
            }
        });

        this.message2Clear = createClearButton();

        JPanel message2Panel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        message2Panel.add(message2Or);
        message2Panel.add(message2Case);
        message2Panel.add(message2RegExpr);
        message2Panel.add(message2Inverse);
        message2Panel.add(message2Clear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(message2Panel, gridBagConstraints);

        // Message 2 combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        message2Combo = new JComboBox();
        HistoryComboBoxModel message2ComboModel = new HistoryComboBoxModel("Message2");
        this.comboModels.put(message2ComboModel.getName(), message2ComboModel);
        message2Combo.setModel(message2ComboModel);
        message2Combo.setEditable(true);
        message2Combo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message2ComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(message2Combo, gridBagConstraints);

        // Message 3
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel message3Label = new JLabel();
        message3Label.setText("Message");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(message3Label, gridBagConstraints);

        this.message3Inverse = new JCheckBox();
        message3Inverse.setText("inv");
        message3Inverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message3InverseActionPerformed(evt);
            }
        });

        this.message3RegExpr = new JCheckBox();
        message3RegExpr.setText("reg");
        message3RegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message3RegExprActionPerformed(evt);
            }
        });

        this.message3Case = new JCheckBox();
        message3Case.setText("aA");
        message3Case.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message3CaseActionPerformed(evt);
            }
        });

        this.message3Or = new JCheckBox();
        message3Or.setText("or");
        message3Or.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message3OrActionPerformed(evt);
            }
        });

        this.message3Clear = createClearButton();

        JPanel message3Panel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        message3Panel.add(message3Or);
        message3Panel.add(message3Case);
        message3Panel.add(message3RegExpr);
        message3Panel.add(message3Inverse);
        message3Panel.add(message3Clear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(message3Panel, gridBagConstraints);

        // Message 3 combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        message3Combo = new JComboBox();
        HistoryComboBoxModel message3ComboModel = new HistoryComboBoxModel("Message3");
        this.comboModels.put(message3ComboModel.getName(), message3ComboModel);
        message3Combo.setModel(message3ComboModel);
        message3Combo.setEditable(true);
        message3Combo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                message3ComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(message3Combo, gridBagConstraints);

        // Time from
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel timeFromLabel = new JLabel();
        timeFromLabel.setText("FromTime");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(timeFromLabel, gridBagConstraints);

        this.timeFromInverse = new JCheckBox();
        timeFromInverse.setText("inv");
        timeFromInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeFromInverseActionPerformed(evt);
            }
        });

        // The time rows carry an exclusive flag instead of regex and case flags, and the popup
        // menu offers current-time entries for their two combos instead of the regex item.
        this.timeFromExclusive = new JCheckBox();
        timeFromExclusive.setText("exc");
        timeFromExclusive.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeFromExclusiveActionPerformed(evt);
            }
        });

        this.timeFromClear = createClearButton();

        JPanel timeFromPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        timeFromPanel.add(timeFromExclusive);
        timeFromPanel.add(timeFromInverse);
        timeFromPanel.add(timeFromClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(timeFromPanel, gridBagConstraints);

        // time from combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        timeFromCombo = new JComboBox();
        HistoryComboBoxModel timeFromComboModel = new HistoryComboBoxModel("TimeFrom");
        this.comboModels.put(timeFromComboModel.getName(), timeFromComboModel);
        timeFromCombo.setModel(timeFromComboModel);
        timeFromCombo.setEditable(true);
        timeFromCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeFromComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(timeFromCombo, gridBagConstraints);

        // Time to
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel timeToLabel = new JLabel();
        timeToLabel.setText("ToTime");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(timeToLabel, gridBagConstraints);

        this.timeToInverse = new JCheckBox();
        timeToInverse.setText("inv");
        timeToInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeToInverseActionPerformed(evt);
            }
        });

        this.timeToExclusive = new JCheckBox();
        timeToExclusive.setText("exc");
        timeToExclusive.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeToExclusiveActionPerformed(evt);
            }
        });

        this.timeToClear = createClearButton();

        JPanel timeToPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        timeToPanel.add(timeToExclusive);
        timeToPanel.add(timeToInverse);
        timeToPanel.add(timeToClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(timeToPanel, gridBagConstraints);

        // time to combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        timeToCombo = new JComboBox();
        HistoryComboBoxModel timeToComboModel = new HistoryComboBoxModel("TimeTo");
        this.comboModels.put(timeToComboModel.getName(), timeToComboModel);
        timeToCombo.setModel(timeToComboModel);
        timeToCombo.setEditable(true);
        timeToCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeToComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(timeToCombo, gridBagConstraints);

        // Location
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel locationLabel = new JLabel();
        locationLabel.setText("Location");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(locationLabel, gridBagConstraints);

        this.locationInverse = new JCheckBox();
        locationInverse.setText("inv");
        locationInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locationInverseActionPerformed(evt);
            }
        });

        this.locationRegExpr = new JCheckBox();
        locationRegExpr.setText("reg");
        locationRegExpr.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locationRegExprActionPerformed(evt);
            }
        });

        this.locationCase = new JCheckBox();
        locationCase.setText("aA");
        locationCase.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locationCaseActionPerformed(evt);
            }
        });

        this.locationClear = createClearButton();

        JPanel locationPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        locationPanel.add(locationCase);
        locationPanel.add(locationRegExpr);
        locationPanel.add(locationInverse);
        locationPanel.add(locationClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(locationPanel, gridBagConstraints);

        // Location combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        locationCombo = new JComboBox();
        HistoryComboBoxModel locationComboModel = new HistoryComboBoxModel("Location");
        this.comboModels.put(locationComboModel.getName(), locationComboModel);
        locationCombo.setModel(locationComboModel);
        locationCombo.setEditable(true);
        locationCombo.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locationComboActionPerformed(evt);
            }
        });
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.5;
        add(locationCombo, gridBagConstraints);

        // Trace
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = formY++;
        JLabel traceLabel = new JLabel();
        traceLabel.setText("Stack");
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(traceLabel, gridBagConstraints);

        this.traceInverse = new JCheckBox();
        traceInverse.setText("inv");
        traceInverse.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                traceInverseActionPerformed(evt);
            }
        });

        // The stack-trace row has flags but no value combo, so it gets no history model and no
        // popup menu, and its handlers write straight to the filter.
        this.traceYes = new JCheckBox();
        traceYes.setText("yes");
        traceYes.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                traceYesActionPerformed(evt);
            }
        });

        this.traceMsg = new JCheckBox();
        traceMsg.setText("msg");
        traceMsg.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                traceMsgActionPerformed(evt);
            }
        });

        this.traceClear = createClearButton();

        JPanel tracePanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        tracePanel.add(traceMsg);
        tracePanel.add(traceYes);
        tracePanel.add(traceInverse);
        tracePanel.add(traceClear);

        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(tracePanel, gridBagConstraints);

    }

    /**
     * Attaches the shared popup to each of the nine editable combos; the level combo is not
     * editable and gets none.
     */
    private void createPopupMenus() {
        createPopupMenu(threadCombo);
        createPopupMenu(loggerCombo);
        createPopupMenu(contextCombo);
        createPopupMenu(message1Combo);
        createPopupMenu(message2Combo);
        createPopupMenu(message3Combo);
        createPopupMenu(timeFromCombo);
        createPopupMenu(timeToCombo);
        createPopupMenu(locationCombo);
    }

    private void createPopupMenu(JComboBox combo) {
        // The menu and its items are built once, on the first call, and shared by every combo;
        // later calls only add the mouse listener.
        if (this.popupMenu == null) {
            this.popupMenu = new JPopupMenu();

            // Copy and Paste act on popupComponent, the editor that last opened the menu, which
            // maybeShowPopup stores before showing it.
            this.popupMenuCopyItem = new JMenuItem("Copy");
            this.popupMenuCopyItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ((JTextField) popupComponent).copy();
                }
            });
            this.popupMenu.add(this.popupMenuCopyItem);

            this.popupMenuPasteItem = new JMenuItem("Paste");
            this.popupMenuPasteItem.addActionListener(new ActionListener() {

                // Focus is requested after pasting so the user can keep typing in the same editor.
                public void actionPerformed(ActionEvent e) {
                    ((JTextField) popupComponent).paste();
                    ((JTextField) popupComponent).requestFocusInWindow();
                }
            });
            this.popupMenu.add(this.popupMenuPasteItem);

            this.popupMenuTxt2RegItem = new JMenuItem("Text → regular expression");
            this.popupMenuTxt2RegItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Pattern.quote wraps the text in \Q and \E so it matches literally as a
                    // regular expression. For example a.b becomes \Qa.b\E, in which the dot no
                    // longer matches any character.
                    String text = ((JTextField) popupComponent).getText();
                    ((JTextField) popupComponent).setText(Pattern.quote(text));
                }
            });
            this.popupMenu.add(this.popupMenuTxt2RegItem);

            this.popupMenuNowLocalItem = new JMenuItem("Time → now in local time");
            this.popupMenuNowLocalItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The pattern gives year-month-day, then hours, minutes, seconds and
                    // milliseconds in the JVM's default time zone. A fresh formatter is built on
                    // each click.
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    ((JTextField) popupComponent).setText(fmt.format(new Date()));
                }
            });
            this.popupMenu.add(this.popupMenuNowLocalItem);

            this.popupMenuNowUtcItem = new JMenuItem("Time → now in UTC");
            this.popupMenuNowUtcItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    // Same pattern as the local-time item, but the formatter is switched to UTC so
                    // the text shows the current instant in UTC.
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ((JTextField) popupComponent).setText(fmt.format(new Date()));
                }
            });
            this.popupMenu.add(this.popupMenuNowUtcItem);

            this.popupMenu.add(new JSeparator());

            JMenuItem quitItem = new JMenuItem("Quit");
            this.popupMenu.add(quitItem);
        }

        // Each combo's editor component gets its own listener. The combo parameter is captured so
        // maybeShowPopup can tell the two time combos from the text combos.
        combo.getEditor().getEditorComponent().addMouseListener(new MouseAdapter() {

            // Both press and release are checked because platforms differ in which of them is the
            // popup trigger.
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {

                    // Storing the source here tells the shared menu items which editor to act on.
                    // Copy is enabled only when some text is selected, and Paste only when the
                    // clipboard holds non-empty text.
                    popupComponent = e.getComponent();
                    String selected = ((JTextField) popupComponent).getSelectedText();
                    popupMenuCopyItem.setEnabled(selected != null && !selected.isEmpty());

                    String editor = getClipboardData();
                    popupMenuPasteItem.setEnabled(editor != null && !editor.isEmpty());

                    // An identity comparison picks the menu layout: text combos see the regex
                    // item, and the two time combos see the two current-time items. The regex item
                    // is disabled for empty text and for text that already starts with \Q or ends
                    // with \E, so a quoted value is not quoted twice.
                    if (timeFromCombo != combo && timeToCombo != combo) {
                        popupMenuTxt2RegItem.setVisible(true);
                        String editorText = ((JTextField) popupComponent).getText();
                        popupMenuTxt2RegItem.setEnabled(editorText != null && !editorText.isEmpty()
                                && !editorText.startsWith("\\Q") && !editorText.endsWith("\\E"));
                        popupMenuNowLocalItem.setVisible(false);
                        popupMenuNowUtcItem.setVisible(false);
                    } else {
                        popupMenuTxt2RegItem.setVisible(false);
                        popupMenuNowLocalItem.setVisible(true);
                        popupMenuNowUtcItem.setVisible(true);
                    }
                    popupMenu.show(popupComponent, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Returns the system clipboard's string content, or null when it cannot be read as a string.
     * Any exception, such as an unsupported flavor or an unavailable clipboard, is caught, so
     * clipboard problems only disable Paste.
     */
    private String getClipboardData() {
        try {
            return (String) this.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Handler of the Reset button: it resets only the current set and refreshes the or-shading
     * inside one updating bracket.
     */
    private void resetCurrentFiltersActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setUpdating(true);

        this.filter.resetCurrent();

        setOrCombinatorColors();

        this.filter.setUpdating(false);
    }

    /**
     * Runs when the user picks a set number or "+". adjustFilterAndCombo switches the filter's
     * current set, resizes the selector and reports whether the switch counts as increased. That
     * flag goes to setUpdating(false, increased).
     */
    private void filterSetComboActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setUpdating(true);

        boolean increasedCount = adjustFilterAndCombo();
        // The group label lists other sets relative to the newly selected one, so it must be
        // rebuilt after the switch.
        adjustOrGroupLabel();

        setOrCombinatorColors();

        this.filter.setUpdating(false, increasedCount);
        // When the flag is false, for example when moving between two sets that are both in the
        // or-group, filterChanged is called here directly so the widgets show the newly selected
        // set's values.
        if (!increasedCount) {
            filterChanged(null, false);
        }
    }

    /**
     * Programmatic equivalent of choosing "+": selects the last selector item, which is "+", and
     * lets adjustFilterAndCombo act on that index. With sets 1 and 2 the items are [1, 2, +], so
     * index 2 is selected and passed to selectCurrentSet.
     */
    public void addNewFilterSet() {
        this.filter.setUpdating(true);

        this.filterSetCombo.setSelectedIndex(this.filterSetCombo.getItemCount() - 1);
        adjustFilterAndCombo();

        setOrCombinatorColors();

        this.filter.setUpdating(false);
    }

    public void loadFiltersAndCombos(File fileWithFilterAndCombos, boolean filters, boolean combos) {
        this.filter.setUpdating(true);

        try {
            // These values are taken before loading. If the user was sitting on an empty trailing
            // set and sets are loaded, that set is removed after the load so the loaded sets are
            // not followed by a blank one.
            int lastIndex = this.filter.getNumOfFilterSets() - 1;
            boolean wasEmpty = this.filter.getCurrentIndex() == lastIndex
                    && this.filter.getFilterSet(lastIndex).isEmpty();

            // The combo histories and the filter are passed only when requested, with null for the
            // part left out.
            FilterConfigHelper.loadConfig(fileWithFilterAndCombos, combos ? this.comboModels : null, filters ? this.filter
                    : null);

            if (wasEmpty && filters) {
                this.filter.removeFilterSet(lastIndex);
            }
        } finally {
            // The finally block runs even if loading throws, so the selector is resized to the
            // filter's set count and the updating bracket is closed in every case.
            adjustFilterAndCombo();

            setOrCombinatorColors();

            this.filter.setUpdating(false);
        }
    }

    /**
     * Saves only the current set, whereas saveAllFiltersAndCombos passes the whole filter; in both
     * methods a part is replaced by null when its flag is false.
     */
    public void saveCurrentFilterAndCombos(File fileForFilterAndCombos, boolean filters, boolean combos) {
        FilterConfigHelper.saveConfig(fileForFilterAndCombos, combos ? this.comboModels : null, filters ? this.filter
                .getCurrentFilterSet() : null);
    }

    public void saveAllFiltersAndCombos(File fileForFilterAndCombos, boolean filters, boolean combos) {
        FilterConfigHelper.saveConfig(fileForFilterAndCombos, combos ? this.comboModels : null, filters ? this.filter
                : null);
    }

    public boolean isCurrentFilterSetEmpty() {
        return this.filter.getCurrentFilterSet().isEmpty();
    }

    public boolean areAllFilterSetsEmpty() {
        return this.filter.isEmpty();
    }

    /**
     * Returns false at the first model that is not empty, and true otherwise, including when the
     * map holds no models.
     */
    public boolean areAllComboModelsEmpty() {
        for (String comboModelName : this.comboModels.keySet()) {
            if (!this.comboModels.get(comboModelName).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * try/finally makes the shading refresh and setUpdating(false) run even when resetCurrent
     * throws; the other batch methods below follow the same shape.
     */
    public void resetCurrentFilterSet() {
        this.filter.setUpdating(true);

        try {
            this.filter.resetCurrent();
        } finally {
            setOrCombinatorColors();
            this.filter.setUpdating(false);
        }
    }

    public void resetAllFilterSets() {
        this.filter.setUpdating(true);

        try {
            this.filter.resetAll();
        } finally {
            setOrCombinatorColors();
            this.filter.setUpdating(false);
        }
    }

    /**
     * Removes every empty set; because allSets is true, the index argument -1 is never compared.
     */
    public void cleanUpFilterSets() {
        this.filter.setUpdating(true);

        try {
            cleanUpFilter(true, -1);
        } finally {
            setOrCombinatorColors();
            this.filter.setUpdating(false);
        }
    }

    /**
     * The current set is reset first so that it is empty when cleanUpFilter checks it. Because
     * allSets is false, only this one index is considered for removal.
     */
    public void removeCurrentFilterSet() {
        this.filter.setUpdating(true);

        try {
            this.filter.resetCurrent();
            cleanUpFilter(false, this.filter.getCurrentIndex());
        } finally {
            setOrCombinatorColors();
            this.filter.setUpdating(false);
        }
    }

    /**
     * Resets every set, then removes all the empty ones, leaving the selector sized to whatever
     * the filter still holds.
     */
    public void removeAllFilterSets() {
        this.filter.setUpdating(true);

        try {
            this.filter.resetAll();
            cleanUpFilter(true, -1);
        } finally {
            setOrCombinatorColors();
            this.filter.setUpdating(false);
        }
    }

    /**
     * Clears the history of every combo model; filter sets are left untouched.
     */
    public void resetAllComboBoxes() {
        for (String comboModelName : this.comboModels.keySet()) {
            this.comboModels.get(comboModelName).reset();
        }
    }

    public void addCurrentFilterSetToOrGroup() {
        setPartOfOrGroup(true);
    }

    public void removeCurrentFilterSetFromOrGroup() {
        setPartOfOrGroup(false);
    }

    /**
     * Walks indices from last to first, so removing a set never shifts an index still to be
     * visited. If the removed set is selected, the selection falls back to the first set; if it
     * lies below the selection, the selection moves down by one so it keeps pointing at the same
     * set. Example: three sets, index 2 selected, index 1 empty and allSets true: index 1 is
     * removed and the selection becomes 1.
     */
    private void cleanUpFilter(boolean allSets, int current) {
        for (int index = this.filter.getNumOfFilterSets() - 1; index >= 0; index--) {
            if ((allSets || index == current) && this.filter.getFilterSet(index).isEmpty()) {
                this.filter.removeFilterSet(index);
                if (this.filterSetCombo.getSelectedIndex() == index) {
                    this.filterSetCombo.setSelectedIndex(0);
                } else if (this.filterSetCombo.getSelectedIndex() > index) {
                    this.filterSetCombo.setSelectedIndex(this.filterSetCombo.getSelectedIndex() - 1);
                }
            }
        }

        // The selector still holds its old items here; adjustFilterAndCombo rebuilds them to match
        // the reduced set count.
        adjustFilterAndCombo();
    }

    /**
     * Makes the filter's current set follow the selector, then rebuilds the items as 1..n followed
     * by "+", where n is the filter's set count. A selector index of -1 (nothing selected) falls
     * back to the filter's current index. The return value is true when the current set changed
     * and either the old or the new set is outside the or-group.
     */
    private boolean adjustFilterAndCombo() {
        int lastFilterSetIndex;
        boolean increased = false;

        lastFilterSetIndex = this.filterSetCombo.getSelectedIndex() >= 0 ? this.filterSetCombo.getSelectedIndex()
                : this.filter.getCurrentIndex();

        if (this.filter.getCurrentIndex() != lastFilterSetIndex) {
            boolean wasPartOfOrGroup = this.filter.isPartOfOrGroup();

            this.filter.selectCurrentSet(lastFilterSetIndex);

            // Example: leaving a set in the or-group for one outside it gives !true || !false =
            // true; if both sets are in the group the result is false, and without any switch it
            // stays false.
            increased = !wasPartOfOrGroup || !this.filter.isPartOfOrGroup();
        }
        int neededCount = this.filter.getNumOfFilterSets();
        // Rebuild example: items [1, 2, +] with "+" chosen; if the filter then reports three sets,
        // 3 items differ from the needed 4, so "+" is removed, 3 is appended and "+" goes back at
        // index 3. When sets shrink, the first loop trims surplus numbers instead, so [1, 2, 3, +]
        // for two sets becomes [1, 2, +].
        if (this.filterSetCombo.getItemCount() != neededCount + 1) {
            this.filterSetCombo.removeItemAt(this.filterSetCombo.getItemCount() - 1);
            while (this.filterSetCombo.getItemCount() > neededCount) {
                this.filterSetCombo.removeItemAt(this.filterSetCombo.getItemCount() - 1);
            }
            while (this.filterSetCombo.getItemCount() < neededCount) {
                // Each appended number is one more than its index, which keeps item i showing i +
                // 1.
                this.filterSetCombo.insertItemAt((new Integer(this.filterSetCombo.getItemCount() + 1)),
                        this.filterSetCombo.getItemCount());
            }
            this.filterSetCombo.insertItemAt("+", neededCount);
            // Reselects the index captured before the rebuild, because removing and inserting
            // items can move the combo's selection.
            this.filterSetCombo.setSelectedIndex(lastFilterSetIndex);
        }

        return increased;
    }

    /**
     * When the current set is in the or-group, lists the 1-based numbers of every other set in it,
     * comma-separated; otherwise clears the label. Example: four sets, current index 1, sets at
     * indices 0 and 3 in the group, so the label reads "1,4".
     */
    private void adjustOrGroupLabel() {
        if (this.filter.isPartOfOrGroup()) {
            StringBuilder group = new StringBuilder();
            boolean first = true;

            int setsCount = this.filter.getNumOfFilterSets();
            int selected = this.filter.getCurrentIndex();

            for (int i = 0; i < setsCount; i++) {
                if (i != selected && this.filter.getFilterSet(i).isPartOfOrGroup()) {
                    group.append(first ? "" : ",").append(i + 1);
                    first = false;
                }
            }

            this.orGroupLabel.setText(group.toString());
        } else {
            this.orGroupLabel.setText("");
        }
    }

    private void partOfOrGroupActionPerformed(java.awt.event.ActionEvent evt) {
        setPartOfOrGroup(this.partOfOrGroup.isSelected());
    }

    /**
     * Keeps the filter, the check box and the label in step. The public add/remove-from-group
     * methods use it too, so the box gets ticked or cleared to match.
     */
    private void setPartOfOrGroup(boolean partOf) {
        this.filter.setPartOfOrGroup(partOf);
        this.partOfOrGroup.setSelected(partOf);
        adjustOrGroupLabel();
    }

    /**
     * The selection is cast to log4j Level; the inverse and single flags have their own handlers.
     */
    private void levelComboActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setLevel((Level) this.levelCombo.getSelectedItem());
    }

    private void levelInverseActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setLevelInverse(this.levelInverse.isSelected());
    }

    private void levelSingleActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setLevelSingle(this.levelSingle.isSelected());
    }

    /**
     * A newly entered value has no stored flags yet, so it takes over the filter's current thread
     * flags, while a value picked from history keeps the flags stored with it. Either way the
     * value and its flags go to the filter in one call. The logger, context, message, time and
     * location combos follow the same pattern.
     */
    private void threadComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.threadCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isThreadInverse());
            item.setRegExpr(this.filter.isThreadRegExpr());
            item.setCase(this.filter.isThreadCase());
        }

        this.filter.setThreadWithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase());
    }

    /**
     * The flag is stored on the selected history item, so picking that value again restores it,
     * and also on the filter. The other flag boxes of history-backed rows do the same.
     */
    private void threadInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.threadCombo.getSelectedItem()).setInverse(this.threadInverse.isSelected());
        this.filter.setThreadInverse(this.threadInverse.isSelected());
    }

    private void threadRegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.threadCombo.getSelectedItem()).setRegExpr(this.threadRegExpr.isSelected());
        this.filter.setThreadRegExpr(this.threadRegExpr.isSelected());
    }

    private void threadCaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.threadCombo.getSelectedItem()).setCase(this.threadCase.isSelected());
        this.filter.setThreadCase(this.threadCase.isSelected());
    }

    private void loggerComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.loggerCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isLoggerInverse());
            item.setRegExpr(this.filter.isLoggerRegExpr());
            item.setCase(this.filter.isLoggerCase());
        }

        // Sets the logger value and all three of its flags together, so the filter never holds the
        // new value with stale flags.
        this.filter.setLoggerWithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase());
    }

    private void loggerInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.loggerCombo.getSelectedItem()).setInverse(this.loggerInverse.isSelected());
        this.filter.setLoggerInverse(this.loggerInverse.isSelected());
    }

    private void loggerRegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.loggerCombo.getSelectedItem()).setRegExpr(this.loggerRegExpr.isSelected());
        this.filter.setLoggerRegExpr(this.loggerRegExpr.isSelected());
    }

    private void loggerCaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.loggerCombo.getSelectedItem()).setCase(this.loggerCase.isSelected());
        this.filter.setLoggerCase(this.loggerCase.isSelected());
    }

    private void contextComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.contextCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isContextInverse());
            item.setRegExpr(this.filter.isContextRegExpr());
            item.setCase(this.filter.isContextCase());
        }

        // Same take-over rule as the thread combo, applied to the context value and its flags.
        this.filter.setContextWithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase());
    }

    private void contextInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.contextCombo.getSelectedItem()).setInverse(this.contextInverse.isSelected());
        this.filter.setContextInverse(this.contextInverse.isSelected());
    }

    private void contextRegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.contextCombo.getSelectedItem()).setRegExpr(this.contextRegExpr.isSelected());
        this.filter.setContextRegExpr(this.contextRegExpr.isSelected());
    }

    private void contextCaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.contextCombo.getSelectedItem()).setCase(this.contextCase.isSelected());
        this.filter.setContextCase(this.contextCase.isSelected());
    }

    /**
     * Message combos also carry the or flag, which a new value likewise takes over from the
     * filter's current state.
     */
    private void message1ComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.message1Combo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isMessage1Inverse());
            item.setRegExpr(this.filter.isMessage1RegExpr());
            item.setCase(this.filter.isMessage1Case());
            item.setOr(this.filter.isMessage1Or());
        }

        this.filter.setMessage1WithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase(), item.isOr());
    }

    private void message1InverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message1Combo.getSelectedItem()).setInverse(this.message1Inverse.isSelected());
        this.filter.setMessage1Inverse(this.message1Inverse.isSelected());
    }

    private void message1RegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message1Combo.getSelectedItem()).setRegExpr(this.message1RegExpr.isSelected());
        this.filter.setMessage1RegExpr(this.message1RegExpr.isSelected());
    }

    private void message1CaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message1Combo.getSelectedItem()).setCase(this.message1Case.isSelected());
        this.filter.setMessage1Case(this.message1Case.isSelected());
    }

    /**
     * Changing an or box also refreshes the shading, because the shading of each message box
     * depends on its neighbour.
     */
    private void message1OrActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message1Combo.getSelectedItem()).setOr(this.message1Or.isSelected());
        this.filter.setMessage1Or(this.message1Or.isSelected());

        setOrCombinatorColors();
    }

    private void message2ComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.message2Combo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isMessage2Inverse());
            item.setRegExpr(this.filter.isMessage2RegExpr());
            item.setCase(this.filter.isMessage2Case());
            item.setOr(this.filter.isMessage2Or());
        }

        this.filter.setMessage2WithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase(), item.isOr());
    }

    private void message2InverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message2Combo.getSelectedItem()).setInverse(this.message2Inverse.isSelected());
        this.filter.setMessage2Inverse(this.message2Inverse.isSelected());
    }

    private void message2RegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message2Combo.getSelectedItem()).setRegExpr(this.message2RegExpr.isSelected());
        this.filter.setMessage2RegExpr(this.message2RegExpr.isSelected());
    }

    private void message2CaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message2Combo.getSelectedItem()).setCase(this.message2Case.isSelected());
        this.filter.setMessage2Case(this.message2Case.isSelected());
    }

    private void message2OrActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message2Combo.getSelectedItem()).setOr(this.message2Or.isSelected());
        this.filter.setMessage2Or(this.message2Or.isSelected());

        setOrCombinatorColors();
    }

    private void message3ComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.message3Combo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isMessage3Inverse());
            item.setRegExpr(this.filter.isMessage3RegExpr());
            item.setCase(this.filter.isMessage3Case());
            item.setOr(this.filter.isMessage3Or());
        }

        this.filter.setMessage3WithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase(), item.isOr());
    }

    private void message3InverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message3Combo.getSelectedItem()).setInverse(this.message3Inverse.isSelected());
        this.filter.setMessage3Inverse(this.message3Inverse.isSelected());
    }

    private void message3RegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message3Combo.getSelectedItem()).setRegExpr(this.message3RegExpr.isSelected());
        this.filter.setMessage3RegExpr(this.message3RegExpr.isSelected());
    }

    private void message3CaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message3Combo.getSelectedItem()).setCase(this.message3Case.isSelected());
        this.filter.setMessage3Case(this.message3Case.isSelected());
    }

    private void message3OrActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.message3Combo.getSelectedItem()).setOr(this.message3Or.isSelected());
        this.filter.setMessage3Or(this.message3Or.isSelected());

        setOrCombinatorColors();
    }

    private void timeFromComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.timeFromCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isTimeFromInverse());
            item.setExclusive(this.filter.isTimeFromExclusive());
        }

        // Time combos carry inverse and exclusive flags instead of regex and case flags; a new
        // value takes both over from the filter.
        this.filter.setTimeFromWithFlags(item.getValue(), item.isInverse(), item.isExclusive());
    }

    private void timeFromInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.timeFromCombo.getSelectedItem()).setInverse(this.timeFromInverse.isSelected());
        this.filter.setTimeFromInverse(this.timeFromInverse.isSelected());
    }

    private void timeFromExclusiveActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.timeFromCombo.getSelectedItem()).setExclusive(this.timeFromExclusive.isSelected());
        this.filter.setTimeFromExclusive(this.timeFromExclusive.isSelected());
    }

    private void timeToComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.timeToCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isTimeToInverse());
            item.setExclusive(this.filter.isTimeToExclusive());
        }

        this.filter.setTimeToWithFlags(item.getValue(), item.isInverse(), item.isExclusive());
    }

    private void timeToInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.timeToCombo.getSelectedItem()).setInverse(this.timeToInverse.isSelected());
        this.filter.setTimeToInverse(this.timeToInverse.isSelected());
    }

    private void timeToExclusiveActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.timeToCombo.getSelectedItem()).setExclusive(this.timeToExclusive.isSelected());
        this.filter.setTimeToExclusive(this.timeToExclusive.isSelected());
    }

    private void locationComboActionPerformed(java.awt.event.ActionEvent evt) {
        HistoryComboBoxItem item = (HistoryComboBoxItem) this.locationCombo.getSelectedItem();
        if (item.isNew()) {
            item.setInverse(this.filter.isLocationInverse());
            item.setRegExpr(this.filter.isLocationRegExpr());
            item.setCase(this.filter.isLocationCase());
        }

        // Same pattern as the thread combo, applied to the location value and its three flags.
        this.filter.setLocationWithFlags(item.getValue(), item.isInverse(), item.isRegExpr(), item.isCase());
    }

    private void locationInverseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.locationCombo.getSelectedItem()).setInverse(this.locationInverse.isSelected());
        this.filter.setLocationInverse(this.locationInverse.isSelected());
    }

    private void locationRegExprActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.locationCombo.getSelectedItem()).setRegExpr(this.locationRegExpr.isSelected());
        this.filter.setLocationRegExpr(this.locationRegExpr.isSelected());
    }

    private void locationCaseActionPerformed(java.awt.event.ActionEvent evt) {
        ((HistoryComboBoxItem) this.locationCombo.getSelectedItem()).setCase(this.locationCase.isSelected());
        this.filter.setLocationCase(this.locationCase.isSelected());
    }

    /**
     * Trace flags have no history item, so only the filter is updated.
     */
    private void traceInverseActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setTraceInverse(this.traceInverse.isSelected());
    }

    private void traceYesActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setTraceYes(this.traceYes.isSelected());
    }

    private void traceMsgActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setTraceMsg(this.traceMsg.isSelected());
    }

    /**
     * Shared by every clear button; the event source is compared by identity to pick the field to
     * reset, so at most one branch runs per click. All resets run inside one updating bracket.
     */
    private void clearActionPerformed(java.awt.event.ActionEvent evt) {
        this.filter.setUpdating(true);

        if (evt.getSource() == levelClear) {
            this.filter.resetLevelAndFlags();
        }

        if (evt.getSource() == threadClear) {
            this.filter.resetThreadAndFlags();
        }

        if (evt.getSource() == loggerClear) {
            this.filter.resetLoggerAndFlags();
        }

        if (evt.getSource() == contextClear) {
            this.filter.resetContextAndFlags();
        }

        if (evt.getSource() == message1Clear) {
            this.filter.resetMessage1AndFlags();
        }

        if (evt.getSource() == message2Clear) {
            this.filter.resetMessage2AndFlags();
        }

        if (evt.getSource() == message3Clear) {
            this.filter.resetMessage3AndFlags();
        }

        if (evt.getSource() == timeFromClear) {
            this.filter.resetTimeFromAndFlags();
        }

        if (evt.getSource() == timeToClear) {
            this.filter.resetTimeToAndFlags();
        }

        if (evt.getSource() == locationClear) {
            this.filter.resetLocationAndFlags();
        }

        if (evt.getSource() == traceClear) {
            this.filter.resetTraceFlags();
        }

        this.filter.setUpdating(false);
    }

    /**
     * Copies the whole form into the filter's current set in one updating bracket, the reverse of
     * filterChanged. Values come from each combo's selected HistoryComboBoxItem, and flags come
     * from the check boxes, not from flags stored on the items.
     */
    public void processForm() {
        this.filter.setUpdating(true);

        this.filter.setPartOfOrGroup(this.partOfOrGroup.isSelected());

        this.filter.setLevelWithFlags((Level) this.levelCombo.getSelectedItem(), this.levelInverse.isSelected(),
                this.levelSingle.isSelected());

        this.filter.setThreadWithFlags(((HistoryComboBoxItem) this.threadCombo.getSelectedItem()).getValue(), this.threadInverse.isSelected(),
                this.threadRegExpr.isSelected(), this.threadCase.isSelected());

        this.filter.setLoggerWithFlags(((HistoryComboBoxItem) this.loggerCombo.getSelectedItem()).getValue(), this.loggerInverse.isSelected(),
                this.loggerRegExpr.isSelected(), this.loggerCase.isSelected());

        this.filter.setContextWithFlags(((HistoryComboBoxItem) this.contextCombo.getSelectedItem()).getValue(), this.contextInverse.isSelected(),
                this.contextRegExpr.isSelected(), this.contextCase.isSelected());

        this.filter.setMessage1WithFlags(((HistoryComboBoxItem) this.message1Combo.getSelectedItem()).getValue(), this.message1Inverse.isSelected(),
                this.message1RegExpr.isSelected(), this.message1Case.isSelected(), this.message1Or.isSelected());

        this.filter.setMessage2WithFlags(((HistoryComboBoxItem) this.message2Combo.getSelectedItem()).getValue(), this.message2Inverse.isSelected(),
                this.message2RegExpr.isSelected(), this.message2Case.isSelected(), this.message2Or.isSelected());

        this.filter.setMessage3WithFlags(((HistoryComboBoxItem) this.message3Combo.getSelectedItem()).getValue(), this.message3Inverse.isSelected(),
                this.message3RegExpr.isSelected(), this.message3Case.isSelected(), this.message3Or.isSelected());

        this.filter.setTimeFromWithFlags(((HistoryComboBoxItem) this.timeFromCombo.getSelectedItem()).getValue(), this.timeFromInverse.isSelected(),
                this.timeFromExclusive.isSelected());

        this.filter.setTimeToWithFlags(((HistoryComboBoxItem) this.timeToCombo.getSelectedItem()).getValue(), this.timeToInverse.isSelected(),
                this.timeToExclusive.isSelected());

        this.filter.setLocationWithFlags(((HistoryComboBoxItem) this.locationCombo.getSelectedItem()).getValue(), this.locationInverse.isSelected(),
                this.locationRegExpr.isSelected(), this.locationCase.isSelected());

        // The three trace flags go in one call, since this row has no value.
        this.filter.setTraceFlags(this.traceInverse.isSelected(), this.traceYes.isSelected(), this.traceMsg.isSelected());

        setOrCombinatorColors();

        this.filter.setUpdating(false);
    }

    /**
     * Pulls the filter's current set back into every widget, for example when
     * filterSetComboActionPerformed calls it after a set switch. JCheckBox.setSelected does not
     * fire action events, so the flag handlers are not re-entered. The or-shading is refreshed
     * last because it reads the boxes just set.
     */
    @Override
    public void filterChanged(ChangeEvent changeEvent, boolean increasedCount) {
        this.partOfOrGroup.setSelected(this.filter.isPartOfOrGroup());

        this.levelCombo.setSelectedItem(this.filter.getLevel());
        this.levelInverse.setSelected(this.filter.isLevelInverse());
        this.levelSingle.setSelected(this.filter.isLevelSingle());

        this.threadCombo.setSelectedItem(this.filter.getThread());
        this.threadInverse.setSelected(this.filter.isThreadInverse());
        this.threadRegExpr.setSelected(this.filter.isThreadRegExpr());
        this.threadCase.setSelected(this.filter.isThreadCase());

        this.loggerCombo.setSelectedItem(this.filter.getLogger());
        this.loggerInverse.setSelected(this.filter.isLoggerInverse());
        this.loggerRegExpr.setSelected(this.filter.isLoggerRegExpr());
        this.loggerCase.setSelected(this.filter.isLoggerCase());

        this.contextCombo.setSelectedItem(this.filter.getContext());
        this.contextInverse.setSelected(this.filter.isContextInverse());
        this.contextRegExpr.setSelected(this.filter.isContextRegExpr());
        this.contextCase.setSelected(this.filter.isContextCase());

        this.message1Combo.setSelectedItem(this.filter.getMessage1());
        this.message1Inverse.setSelected(this.filter.isMessage1Inverse());
        this.message1RegExpr.setSelected(this.filter.isMessage1RegExpr());
        this.message1Case.setSelected(this.filter.isMessage1Case());
        this.message1Or.setSelected(this.filter.isMessage1Or());

        this.message2Combo.setSelectedItem(this.filter.getMessage2());
        this.message2Inverse.setSelected(this.filter.isMessage2Inverse());
        this.message2RegExpr.setSelected(this.filter.isMessage2RegExpr());
        this.message2Case.setSelected(this.filter.isMessage2Case());
        this.message2Or.setSelected(this.filter.isMessage2Or());

        this.message3Combo.setSelectedItem(this.filter.getMessage3());
        this.message3Inverse.setSelected(this.filter.isMessage3Inverse());
        this.message3RegExpr.setSelected(this.filter.isMessage3RegExpr());
        this.message3Case.setSelected(this.filter.isMessage3Case());
        this.message3Or.setSelected(this.filter.isMessage3Or());

        this.timeFromCombo.setSelectedItem(this.filter.getTimeFrom());
        this.timeFromInverse.setSelected(this.filter.isTimeFromInverse());
        this.timeFromExclusive.setSelected(this.filter.isTimeFromExclusive());

        this.timeToCombo.setSelectedItem(this.filter.getTimeTo());
        this.timeToInverse.setSelected(this.filter.isTimeToInverse());
        this.timeToExclusive.setSelected(this.filter.isTimeToExclusive());

        this.locationCombo.setSelectedItem(this.filter.getLocation());
        this.locationInverse.setSelected(this.filter.isLocationInverse());
        this.locationRegExpr.setSelected(this.filter.isLocationRegExpr());
        this.locationCase.setSelected(this.filter.isLocationCase());

        this.traceInverse.setSelected(this.filter.isTraceInverse());
        this.traceYes.setSelected(this.filter.isTraceYes());
        this.traceMsg.setSelected(this.filter.isTraceMsg());

        setOrCombinatorColors();
    }

    @Override
    public void tableChanged(TableModelEvent tableModelEvent) {
        // Rebuilds the count text on every store table event, whatever the event's kind.
        this.matchesLabel.setText("Matches: " + this.store.getNumberOfMatches() + " / " + this.store.getNumberOfMessages());
    }

    /**
     * Each message or box is shaded when it or the next one is checked, wrapping from message 3
     * back to 1. Example: only message 2 checked shades boxes 1 and 2 and leaves 3 plain, while
     * only 3 checked shades 2 and 3. A null background returns a box to the look-and-feel default.
     */
    private void setOrCombinatorColors() {
        boolean orWith1 = this.message1Or.isSelected();
        boolean orWith2 = this.message2Or.isSelected();
        boolean orWith3 = this.message3Or.isSelected();

        this.message1Or.setBackground(orWith1 || orWith2 ? Color.LIGHT_GRAY : null);
        this.message2Or.setBackground(orWith2 || orWith3 ? Color.LIGHT_GRAY : null);
        this.message3Or.setBackground(orWith3 || orWith1 ? Color.LIGHT_GRAY : null);

        // The two time inverse boxes are shaded together, and only when both are checked.
        boolean timeInverse = this.timeFromInverse.isSelected() && this.timeToInverse.isSelected();

        this.timeFromInverse.setBackground(timeInverse ? Color.LIGHT_GRAY : null);
        this.timeToInverse.setBackground(timeInverse ? Color.LIGHT_GRAY : null);
    }

    /**
     * Builds a borderless, transparent 14 by 14 icon button wired to clearActionPerformed. If the
     * icon is missing, loadIcon returns null and the button is created without an icon.
     */
    private JButton createClearButton() {
        Icon icon = loadIcon("Clear_8x8.png");

        JButton result = new JButton(icon);

        java.awt.Dimension buttonSize = new java.awt.Dimension(14, 14);
        result.setMinimumSize(buttonSize);
        result.setPreferredSize(buttonSize);
        result.setOpaque(false);
        result.setFocusPainted(false);
        result.setBorderPainted(false);
        result.setContentAreaFilled(false);
        result.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearActionPerformed(evt);
            }
        });

        return result;
    }

    /**
     * Looks the image up through ResourceFinder. A missing resource is logged as an error and
     * yields null rather than an exception.
     */
    private Icon loadIcon(String iconName) {
        java.net.URL iconUrl = new ResourceFinder().getImageResource(iconName);

        if (iconUrl != null) {
            return new javax.swing.ImageIcon(iconUrl);
        }
        LOGGER.error("ERROR: Icon not found: \"" + iconName + "\"");

        return null;
    }

    /**
     * History models keyed by name, handed whole to FilterConfigHelper for loading and saving, or
     * replaced by null there when combos are excluded.
     */
    private java.util.Map<String, HistoryComboBoxModel> comboModels;

    /**
     * Set selector whose items are the Integer numbers 1..n followed by the String "+".
     */
    private JComboBox    filterSetCombo;
    private JCheckBox    partOfOrGroup;
    private JLabel       matchesLabel;
    private JLabel       orGroupLabel;
    private JComboBox    levelCombo;
    private JCheckBox    levelInverse;
    private JCheckBox    levelSingle;
    private JComboBox    threadCombo;
    private JCheckBox    threadInverse;
    private JCheckBox    threadRegExpr;
    private JCheckBox    threadCase;
    private JComboBox    loggerCombo;
    private JCheckBox    loggerInverse;
    private JCheckBox    loggerRegExpr;
    private JCheckBox    loggerCase;
    private JComboBox    contextCombo;
    private JCheckBox    contextInverse;
    private JCheckBox    contextRegExpr;
    private JCheckBox    contextCase;
    private JComboBox    message1Combo;
    private JCheckBox    message1Inverse;
    private JCheckBox    message1RegExpr;
    private JCheckBox    message1Or;
    private JCheckBox    message1Case;
    private JComboBox    message2Combo;
    private JCheckBox    message2Inverse;
    private JCheckBox    message2RegExpr;
    private JCheckBox    message2Or;
    private JCheckBox    message2Case;
    private JComboBox    message3Combo;
    private JCheckBox    message3Inverse;
    private JCheckBox    message3RegExpr;
    private JCheckBox    message3Or;
    private JCheckBox    message3Case;
    private JComboBox    timeFromCombo;
    private JCheckBox    timeFromInverse;
    private JCheckBox    timeFromExclusive;
    private JComboBox    timeToCombo;
    private JCheckBox    timeToInverse;
    private JCheckBox    timeToExclusive;
    private JComboBox    locationCombo;
    private JCheckBox    locationInverse;
    private JCheckBox    locationRegExpr;
    private JCheckBox    locationCase;
    private JCheckBox    traceInverse;
    private JCheckBox    traceYes;
    private JCheckBox    traceMsg;
    private JButton      resetButton;
    private JButton      levelClear;
    private JButton      threadClear;
    private JButton      loggerClear;
    private JButton      contextClear;
    private JButton      message1Clear;
    private JButton      message2Clear;
    private JButton      message3Clear;
    private JButton      timeFromClear;
    private JButton      timeToClear;
    private JButton      locationClear;
    private JButton      traceClear;

    /**
     * One popup menu and its items, shared by all editable combos and created lazily in
     * createPopupMenu.
     */
    private JPopupMenu  popupMenu;
    private JMenuItem   popupMenuCopyItem;
    private JMenuItem   popupMenuPasteItem;
    private JMenuItem   popupMenuTxt2RegItem;
    private JMenuItem   popupMenuNowLocalItem;
    private JMenuItem   popupMenuNowUtcItem;
    /**
     * Editor component that last opened the popup; the menu items cast it to JTextField.
     */
    private Component   popupComponent;
}

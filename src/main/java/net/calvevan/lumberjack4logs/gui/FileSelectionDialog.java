package net.calvevan.lumberjack4logs.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Implements a modal dialog with options to select files to be loaded or followed.
 */
public class FileSelectionDialog extends JDialog implements ActionListener, ItemListener {

    private static final long serialVersionUID = -105363564850826876L;

    private final Map<String, Boolean> outSwitches;

    private final boolean multiSelect;

    private boolean ok;

    private Map<JToggleButton, String> toggleButtonMap;

    private JButton selectAllButton;

    private JButton deselectAllButton;

    private JButton okButton;

    private JButton cancelButton;

    /**
     * Factory method; allows to show a modal dialog with options to select files.
     * @param parent the parent
     * @param title the dialog title
     * @param allNames the names of the files
     * @param okButtonText the text of the "ok"-button
     * @param multiSelect whether several files may be selected
     * @return names of the files which have been selected, or null if the dialog was cancelled
     */
    public static List<String> showDialog(Frame parent, String title,
                                      List<String> allNames,
                                      String okButtonText, boolean multiSelect) {

        // The constructor blocks until the modal dialog is closed, so ok and outSwitches are final
        // when read here.
        FileSelectionDialog dialog = new FileSelectionDialog(parent, title, allNames, okButtonText, multiSelect);

        if (dialog.ok) {
            List<String> out = new ArrayList<String>();
            // LinkedHashMap keeps the order of allNames, so the result lists selected names in
            // input order.
            for (Entry<String, Boolean> e : dialog.outSwitches.entrySet()) {
                if (e.getValue()) {
                    out.add(e.getKey());
                }
            }
            return out;
        } else {
            return null;
        }

    }

    /**
     * Factory method; allows to show a modal dialog with options to select files.
     * @param parent the parent
     * @param title the dialog title
     * @param defaultSelection default initial selection
     * @param okButtonText the text of the "ok"-button
     * @param multiSelect whether several files may be selected
     * @return the selection state of each file, or null if the dialog was cancelled
     */
    public static Map<String, Boolean> showDialog(Frame parent, String title,
                                                  Map<String, Boolean> defaultSelection,
                                                  String okButtonText, boolean multiSelect) {

        FileSelectionDialog dialog = new FileSelectionDialog(parent, title, defaultSelection, okButtonText, multiSelect);

        // The returned map is the dialog's own map, holding the state after the user's changes;
        // the caller's defaultSelection is copied and left unchanged.
        return dialog.ok ? dialog.outSwitches : null;

    }

    /**
     * Constructor
     * @param parent the parent
     * @param title the dialog title
     * @param allNames the names of the files
     * @param okButtonText the text of the "ok"-button
     * @param multiSelect whether several files may be selected
     */
    private FileSelectionDialog(Frame parent,
                                String title,
                                List<String> allNames,
                                String okButtonText,
                                boolean multiSelect) {

        super(parent, title, true);

        // Duplicate names in allNames collapse into one entry and one toggle button.
        this.outSwitches = new LinkedHashMap<String, Boolean>();
        this.multiSelect = multiSelect;

        for (String s : allNames) {
            outSwitches.put(s, false);
        }

        initialize(okButtonText);

    }

    /**
     * Constructor
     * @param parent the parent
     * @param title the dialog title
     * @param defaultSelection default initial selection
     * @param okButtonText the text of the "ok"-button
     * @param multiSelect whether several files may be selected
     */
    private FileSelectionDialog(Frame parent,
                                String title,
                                Map<String, Boolean> defaultSelection,
                                String okButtonText,
                                boolean multiSelect) {

        super(parent, title, true);

        // The copy keeps the caller's iteration order.
        this.outSwitches = new LinkedHashMap<String, Boolean>(defaultSelection);
        this.multiSelect = multiSelect;

        initialize(okButtonText);

    }

    /**
     * Initializes the dialog
     * @param okButtonText the text of the "ok"-button
     */
    private void initialize(String okButtonText) {

        this.ok = false;

        Container c = getContentPane();

        c.add(createToggleButtonPanel(), BorderLayout.CENTER);
        c.add(createButtonPanel(okButtonText), BorderLayout.SOUTH);

        JRootPane r = getRootPane();
        // Enter triggers the ok button.
        r.setDefaultButton(okButton);

        pack();

        setMinimumSize(new Dimension(300, 60));
        setLocation(100, 100);
        // The dialog is modal, so this call blocks until setVisible(false) in actionPerformed;
        // everything the dialog needs must be built before it.
        setVisible(true);

    }

    /**
     * Creates the panel with the toggle buttons.
     * @return the panel
     */
    private JPanel createToggleButtonPanel() {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));

        if (!outSwitches.isEmpty()) {

            // An identity map suits the buttons as keys, since they are looked up by the event
            // source object itself.
            toggleButtonMap = new IdentityHashMap<JToggleButton, String>();

            int idx = 0;

            // Without multi-selection a ButtonGroup makes the radio buttons mutually exclusive; a
            // default map with several true values ends with at most one selected.
            ButtonGroup bg = multiSelect ? null : new ButtonGroup();

            for (Entry<String, Boolean> e : outSwitches.entrySet()) {

                String name = e.getKey();

                // Buttons that start selected fire itemStateChanged only for changes after the
                // listener is added below, so outSwitches keeps its initial values until then.
                JToggleButton tb = multiSelect ? new JCheckBox() : new JRadioButton();
                if (bg != null) {
                    bg.add(tb);
                }

                toggleButtonMap.put(tb, name);
                // The index shown in the label matches the mnemonic, e.g. entry 3 is reached with
                // the mnemonic key "3".
                tb.setText(idx + " " + name); //$NON-NLS-1$

                tb.setSelected(e.getValue());
                tb.setVisible(true);

                // Only the first ten entries get a digit mnemonic (0 to 9).
                if (idx < 10) {
                    tb.setMnemonic(Character.forDigit(idx, 10));
                }

                tb.addItemListener(this);
                panel.add(tb);

                idx++;

            }

        } else {
            // With no files toggleButtonMap stays null, which setAllSelected and itemStateChanged
            // rely on never being reached with buttons.
            JLabel ph = new JLabel("No files.");
            panel.add(ph);
        }

        return panel;
    }

    private JPanel createButtonPanel(String okButtonText) {

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));

        selectAllButton = createButton("Select all");
        deselectAllButton = createButton("Deselect all");
        okButton = createButton(okButtonText);
        cancelButton = createButton("Cancel");

        // Select/deselect all only appear in multi-select mode; in single-select mode they are
        // created but never added.
        if (multiSelect) {
            panel.add(selectAllButton);
            panel.add(deselectAllButton);
        }

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }

    private JButton createButton(String text) {
        JButton b = new JButton(text);
        b.addActionListener(this);
        return b;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {

        Object s = e.getSource();

        if (s == selectAllButton) {
            setAllSelected(true);
        } else if (s == deselectAllButton) {
            setAllSelected(false);
        } else if (s == okButton) {
            // Hiding the modal dialog returns control to the blocked constructor; ok is read only
            // after that.
            setVisible(false);
            ok = true;
        } else if (s == cancelButton) {
            setVisible(false);
        }

    }

    private void setAllSelected(boolean sel) {
        // no toggle buttons exist when there are no files
        if (toggleButtonMap == null) {
            return;
        }
        for (Entry<JToggleButton, String> e : toggleButtonMap.entrySet()) {
            // Each setSelected fires itemStateChanged, which updates outSwitches.
            e.getKey().setSelected(sel);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void itemStateChanged(ItemEvent e) {

        ItemSelectable s = e.getItemSelectable();

        // In single-select mode a selection change fires a DESELECTED event for the old button and
        // a SELECTED event for the new one, so both map entries stay in step.
        String name = toggleButtonMap.get(s);

        outSwitches.put(name, e.getStateChange() == ItemEvent.SELECTED);

    }

}

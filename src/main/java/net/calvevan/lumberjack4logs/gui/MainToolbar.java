/*
 * Builds a toolbar whose controls forward to abstract hooks. Loading and following go to the
 * UriLoader and saving goes to the FileSaver. The clear buttons and the filter check box go to
 * subclass methods. The controls are kept as fields so that loadingInProgress, loadingFinished and
 * forget can later enable or disable them as a group. Listeners made by createProgressListener
 * write into the shared progress bar. createMainToolbar has to run before showFirstLogFrame,
 * because it creates the action that method uses.
 */
package net.calvevan.lumberjack4logs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import net.calvevan.lumberjack4logs.MainFrame;
import net.calvevan.lumberjack4logs.actions.NewLogFrameAction;
import net.calvevan.lumberjack4logs.io.FileProgressListener;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

/**
 * Contains and manages the main toolbar.
 */
public abstract class MainToolbar {

    private final JCheckBox filteredCheckBox = new JCheckBox();

    private final JButton loadButton = new JButton();

    private final JButton moreButton = new JButton();

    private final JButton followButton = new JButton();

    private final JButton loadAndFollowButton = new JButton();

    private final JButton stopButton = new JButton();

    private final JButton saveButton = new JButton();

    private final JButton clearButton = new JButton();

    private final JButton clearInclTreeButton = new JButton();

    private final JButton clearInclTreeAndForgetButton = new JButton();

    private final JProgressBar progressBar = new JProgressBar();

    /**
     * Set only by createMainToolbar; showFirstLogFrame dereferences it.
     */
    private NewLogFrameAction mNewLogFrameAction;

    /**
     * Create the main toolbar.
     * @return the toolbar
     */
    public final JToolBar createMainToolbar() {

        JToolBar toolBar = new JToolBar();

        mNewLogFrameAction = new NewLogFrameAction(getParent());
        toolBar.add(mNewLogFrameAction);

        toolBar.addSeparator();

        filteredCheckBox.setText("filtered"); //$NON-NLS-1$
        // The initial state is set before the listener is attached, so building the toolbar does
        // not call setFiltered.
        filteredCheckBox.setSelected(isFiltered());
        filteredCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setFiltered(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        toolBar.add(filteredCheckBox);

        toolBar.addSeparator();

        loadButton.setText("Load");
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Load and Load & Follow both open the load dialog and differ only in the boolean
                // passed to showLoadDialog.
                getUriLoader().showLoadDialog(true);
            }
        });
        toolBar.add(loadButton);

        moreButton.setText("More");
        moreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // More and Follow both call follow and differ only in the boolean passed.
                getUriLoader().follow(true);
            }
        });
        // More, Follow, Stop and Save start disabled; loadingInProgress and loadingFinished switch
        // them later.
        moreButton.setEnabled(false);
        toolBar.add(moreButton);

        followButton.setText("Follow");
        followButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getUriLoader().follow(false);
            }
        });
        followButton.setEnabled(false);
        toolBar.add(followButton);

        loadAndFollowButton.setText("Load & Follow");
        loadAndFollowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getUriLoader().showLoadDialog(false);
            }
        });
        toolBar.add(loadAndFollowButton);

        stopButton.setText("Stop");
        stopButton.setEnabled(false);
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getUriLoader().stop();
            }
        });
        toolBar.add(stopButton);

        toolBar.addSeparator();

        saveButton.setText("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getFileSaver().showSaveDialog();
            }
        });
        saveButton.setEnabled(false);
        toolBar.add(saveButton);

        toolBar.addSeparator();

        clearButton.setText("Clear");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearActionPerformed();
            }
        });
        toolBar.add(clearButton);

        clearInclTreeButton.setText("Clear incl. Tree");
        clearInclTreeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearInclTreeActionPerformed();
            }
        });
        toolBar.add(clearInclTreeButton);

        toolBar.addSeparator();

        clearInclTreeAndForgetButton.setText("Clear incl. Tree & Forget");
        clearInclTreeAndForgetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearInclTreeAndForgetActionPerformed();
            }
        });
        toolBar.add(clearInclTreeAndForgetButton);

        toolBar.addSeparator();

        // Resets the bar to its 0.0% starting state before it is added.
        clearProgressBar();
        toolBar.add(progressBar);

        toolBar.addSeparator();

        return toolBar;

    }

    public abstract MainFrame getParent();

    public abstract boolean isFiltered();

    public abstract void setFiltered(boolean filtered);

    public abstract UriLoader getUriLoader();

    public abstract FileSaver getFileSaver();

    public abstract void clearActionPerformed();

    public abstract void clearInclTreeActionPerformed();

    public abstract void clearInclTreeAndForgetActionPerformed();

    /**
     * Changing the selection fires the item listener, so setFiltered is called whenever the state
     * actually changes.
     */
    public final void setFilteredCheckBoxSelected(boolean selected) {
        filteredCheckBox.setSelected(selected);
    }

    /**
     * Disables only More, Follow and the forget button; the load buttons keep their state.
     */
    public final void forget() {

        moreButton.setEnabled(false);
        followButton.setEnabled(false);
        clearInclTreeAndForgetButton.setEnabled(false);

    }

    /**
     * Switches the same seven controls as loadingFinished to the opposite states; only Stop is
     * enabled. Clear, Clear incl. Tree and the filter box are left untouched.
     */
    public final void loadingInProgress() {

        loadButton.setEnabled(false);
        moreButton.setEnabled(false);
        followButton.setEnabled(false);
        loadAndFollowButton.setEnabled(false);
        stopButton.setEnabled(true);
        saveButton.setEnabled(false);
        clearInclTreeAndForgetButton.setEnabled(false);

    }

    /**
     * Also re-enables More, Follow and the forget button, which undoes an earlier forget.
     */
    public final void loadingFinished() {

        loadButton.setEnabled(true);
        moreButton.setEnabled(true);
        followButton.setEnabled(true);
        loadAndFollowButton.setEnabled(true);
        stopButton.setEnabled(false);
        saveButton.setEnabled(true);
        clearInclTreeAndForgetButton.setEnabled(true);

    }

    public final void showFirstLogFrame() {
        mNewLogFrameAction.showFirstFrame();
    }

    public final void clearProgressBar() {

        // A maximum of 1000 means values are in tenths of a percent, matching the percent10
        // argument of update.
        progressBar.setMaximum(1000);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("0.0%"); //$NON-NLS-1$

    }

    public final FileProgressListener createProgressListener() {

        return new FileProgressListener() {

            private DisplayedTimeStampFormat formatter = new DisplayedTimeStampFormat();
            // Starts at -1 so the first update, even one reporting 0, refreshes the bar.
            private int tenthOfPercent = -1;

            @Override
            public void update(int percent10, TimeStamp stamp) {
                // An update with an unchanged value is ignored, except at 1000 or more; those
                // always refresh, so the latest time stamp is shown at completion.
                if ((percent10 != tenthOfPercent) || (percent10 >= 1000)) {
                    tenthOfPercent = percent10;
                    progressBar.setValue(tenthOfPercent);
                    // Example: percent10 457 sets value 457 and text "<stamp> / 45.7%"; integer
                    // division and remainder split off the decimal digit.
                    progressBar.setString(formatter.format(stamp)
                                  + " / " + (tenthOfPercent / 10) + "." + (tenthOfPercent % 10) + "%");
                }
            }

        };

    }

}

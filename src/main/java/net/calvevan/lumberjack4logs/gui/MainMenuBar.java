/*
 * Builds the application's Swing menu bar and keeps some of its items in step with the loading
 * state. Every real action is left to a subclass through abstract hooks such as getUriLoader,
 * getFileSaver and getSelectedLogFrame. createMenuBar must run before the state methods matter,
 * because those methods only toggle fields that the menu builders set up. The subclass hooks
 * isFiltered and getParent are already called during that build. Level schema, charset, filter
 * paths and several flags are read from and written to ConfigHelper, so the menus both reflect and
 * persist configuration. Filter sets are loaded and saved as XML through file choosers; the
 * proposed file names come from a prefix that expandFilterSetFilePrefix grows and
 * resetFilterSetFilePrefix clears.
 */
package net.calvevan.lumberjack4logs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.calvevan.lumberjack4logs.LogFrame;
import net.calvevan.lumberjack4logs.MainFrame;
import net.calvevan.lumberjack4logs.actions.AboutAction;
import net.calvevan.lumberjack4logs.actions.LicenseAction;
import net.calvevan.lumberjack4logs.actions.NewsAction;
import net.calvevan.lumberjack4logs.actions.PluginHowToAction;
import net.calvevan.lumberjack4logs.actions.ReadmeAction;
import net.calvevan.lumberjack4logs.actions.ReleaseNotesAction;
import net.calvevan.lumberjack4logs.io.SaveFileFilter;
import net.calvevan.lumberjack4logs.io.UriHelper;
import net.calvevan.lumberjack4logs.level.LevelWrapper;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;
import net.calvevan.lumberjack4logs2.config.VersionHelper;

import org.apache.log4j.Logger;

/**
 * <p>
 * MainMenuBar provides a method to create the menu bar. The actions that
 * the menu items trigger must be implemented by a subclass.
 * </p>
 */
public abstract class MainMenuBar {

  /**
   * Log4j logger for this class; only prepareFilterByProperty writes to it, reporting the filter
   * property value and a missing file.
   */
  private static final Logger LOGGER =
      Logger.getLogger(MainMenuBar.class);

  /**
   * Charsets offered in the Encoding menu regardless of configuration; getEncodings merges them
   * with the configured list and the current charset.
   */
  private static final String[] DEFAULT_ENCODINGS = new String[] {
    "ISO-8859-1", "US-ASCII", "UTF-8", "Windows-1252"
  };

  /**
   * System property naming a filter XML file to load at startup, for example
   * -Dnet.calvevan.lumberjack4logs.filter=filters.xml; leaving it unset, or setting "none" in any
   * letter case, turns it off.
   */
  public static final String FILTER_PROP_NAME =
      "net.calvevan.lumberjack4logs.filter";

  /**
   * <p>
   * Menu items whose enabled state changes while the application runs.
   * </p>
   */
  private final JCheckBoxMenuItem filteredMenuItem = new JCheckBoxMenuItem();
  /**
   * Held as fields, unlike the throwaway tmpMenuItem entries, because loadingInProgress,
   * loadingFinished, forget and setRecentFilesEnabled change their enabled state after the menu is
   * built.
   */
  private final JMenuItem loadMenuItem = new JMenuItem();
  private final JMenuItem selectRecentDirectoryMenuItem = new JMenuItem();
  private final JMenuItem loadRecentMenuItem = new JMenuItem();
  private final JMenuItem moreMenuItem = new JMenuItem();
  private final JMenuItem followMenuItem = new JMenuItem();
  private final JMenuItem followFileMenuItem = new JMenuItem();
  private final JMenuItem loadAndFollowMenuItem = new JMenuItem();
  private final JMenuItem loadAndFollowRecentMenuItem = new JMenuItem();
  private final JMenuItem stopMenuItem = new JMenuItem();
  private final JMenuItem saveMenuItem = new JMenuItem();
  private final JMenuItem unloadAndForgetFilesItem = new JMenuItem();
  private final JMenuItem clearInclTreeAndForgetMenuItem =
      new JMenuItem();

  /**
   * Disabled menu placed at the right end of the bar and used only as a label showing the active
   * charset; updateEncodingInfo rewrites its text.
   */
  private final JMenu encodingInfo = new JMenu();

  /**
   * <p>
   * Current <i>filter set file prefix</i> used for the name of current filter
   * set files. Is initially empty and will be filled by
   * {@link #expandFilterSetFilePrefix(URI[])}.
   * </p><p>
   * @see #expandFilterSetFilePrefix(URI[])
   * @see #resetFilterSetFilePrefix()
   * @see #createFilterSetFile()
   * </p>
   */
  private String filterSetFilePrefix = "";

  /**
   * <p>
   * Date format for current filter set file names.
   * </p><p>
   * @see #createFilterSetFile()
   * </p>
   */
  private final DateFormat filterSetDateFormat =
      new SimpleDateFormat("yyMMdd_HHmmss");

  /**
   * @return Returns the main frame that acts as parent of the file choosers.
   */
  abstract public JFrame getParent();

  /**
   * @return Returns the title used for the dialogs.
   */
  abstract public String getTitle();

  /**
   * Read once while the File menu is built, to set the initial tick of the filtered check box.
   */
  abstract public boolean isFiltered();

  /**
   * Called from the filtered check box listener on every state change, including changes made
   * through setFilteredMenuItemSelected.
   */
  abstract public void setFiltered(boolean filtered);

  /**
   * Looked up on every click rather than cached, so each menu action uses whatever loader the
   * subclass returns at that moment.
   */
  abstract public UriLoader getUriLoader();

  abstract public FileSaver getFileSaver();

  abstract public void clearActionPerformed();

  abstract public void clearInclTreeActionPerformed();

  abstract public void clearInclTreeAndForgetActionPerformed();

  /**
   * Fetched again by each Filter menu action and by the load, save and auto-save helpers;
   * autoSaveAllFiltersAndCombos returns without saving when it is null.
   */
  abstract public LogFrame getSelectedLogFrame();

  /**
   * Invoked by the Exit item and its alt F4 accelerator; what closing does is decided by the
   * subclass.
   */
  abstract public void dispatchClosingEvent();

  /**
   * <p>
   * Creates the menu bar with all its top menus.
   * </p>
   *
   * @return Returns the created menu bar.
   */
  public final JMenuBar createMenuBar() {

    // Menus are added left to right in this order; the horizontal glue then pushes encodingInfo to
    // the far right of the bar.
    JMenuBar menuBar = new JMenuBar();
    // The builders already call subclass hooks: the File menu reads isFiltered and the Help menu
    // passes getParent to its actions. The subclass must therefore be able to answer them before
    // createMenuBar runs.
    menuBar.add(createFileMenu());
    menuBar.add(createLevelsMenu());
    menuBar.add(createEncodingMenu());
    menuBar.add(createFilterMenu());
    menuBar.add(createOptionsMenu());
    menuBar.add(createHelpMenu());
    menuBar.add(Box.createHorizontalGlue());
    menuBar.add(encodingInfo);

    // Clears any prefix left from an earlier build, so the first proposed filter file name starts
    // with "FS_".
    resetFilterSetFilePrefix();

    return(menuBar);
  }

  /**
   * JCheckBoxMenuItem fires an item event when setSelected changes its state. Passing a value
   * different from the current tick therefore also calls setFiltered through the listener, while
   * passing the same value does nothing.
   */
  public final void setFilteredMenuItemSelected(boolean b) {
    filteredMenuItem.setSelected(b);
  }

  /**
   * Disables four items: More, Follow, Unload & Forget and Clear incl. Tree & Forget. Load, save
   * and stop keep their state, and the next loadingFinished enables all four again.
   */
  public final void forget() {
    moreMenuItem.setEnabled(false);
    followMenuItem.setEnabled(false);
    unloadAndForgetFilesItem.setEnabled(false);
    clearInclTreeAndForgetMenuItem.setEnabled(false);
  }

  /**
   * While a load runs, Stop is the only tracked item left enabled; the select-recent-directory
   * item is not touched and stays usable.
   */
  public final void loadingInProgress() {
    loadMenuItem.setEnabled(false);
    moreMenuItem.setEnabled(false);
    followMenuItem.setEnabled(false);
    followFileMenuItem.setEnabled(false);
    loadAndFollowMenuItem.setEnabled(false);
    stopMenuItem.setEnabled(true);
    saveMenuItem.setEnabled(false);
    unloadAndForgetFilesItem.setEnabled(false);
    clearInclTreeAndForgetMenuItem.setEnabled(false);
    setRecentFilesEnabled(false);
  }

  /**
   * Mirror of loadingInProgress: every item it disabled is enabled again and Stop is disabled,
   * overriding whatever forget set before.
   */
  public final void loadingFinished() {
    loadMenuItem.setEnabled(true);
    moreMenuItem.setEnabled(true);
    followMenuItem.setEnabled(true);
    followFileMenuItem.setEnabled(true);
    loadAndFollowMenuItem.setEnabled(true);
    stopMenuItem.setEnabled(false);
    saveMenuItem.setEnabled(true);
    unloadAndForgetFilesItem.setEnabled(true);
    clearInclTreeAndForgetMenuItem.setEnabled(true);
    setRecentFilesEnabled(true);
  }

  /**
   * <p>
   * Enables or disables the <i>recent files</i> menu items.
   * </p>
   *
   * @param enabled Enables or disables the <i>recent files</i> items.
   */
  private void setRecentFilesEnabled(boolean enabled) {
    // Both recent-file loaders are switched together; the remove-recent and
    // select-recent-directory items are separate and unaffected.
    loadRecentMenuItem.setEnabled(enabled);
    loadAndFollowRecentMenuItem.setEnabled(enabled);
  }

  /**
   * <p>
   * Creates the <i>File</i> menu. Most menu items call their action on the
   * {@link UriLoader} or {@link FileSaver} object.
   * </p>
   *
   * @return Returns the created <i>File</i> menu.
   */
  private JMenu createFileMenu() {

    // File menu:
    JMenu menu = new JMenu();

    menu.setText("File");
    menu.setMnemonic('F');

    filteredMenuItem.setText("filtered");
    filteredMenuItem.setMnemonic('F');
    // The tick is set before the listener is attached, so this initial sync does not call back
    // into setFiltered.
    filteredMenuItem.setSelected(isFiltered());
    filteredMenuItem.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        setFiltered(evt.getStateChange() == ItemEvent.SELECTED);
      }
    });
    menu.add(filteredMenuItem);

    menu.add(new JSeparator());

    loadMenuItem.setText("Load ...");
    loadMenuItem.setMnemonic('L');
    loadMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl O"));
    loadMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Passes true here, while Load & Follow passes false to the same method; that flag is the
        // only difference between the two items.
        getUriLoader().showLoadDialog(true);
      }
    });
    menu.add(loadMenuItem);

    moreMenuItem.setText("More");
    moreMenuItem.setMnemonic('M');
    moreMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // More and Follow differ only by the flag passed to follow; both start disabled until
        // loadingFinished enables them.
        getUriLoader().follow(true);
      }
    });
    moreMenuItem.setEnabled(false);
    menu.add(moreMenuItem);

    followMenuItem.setText("Follow");
    followMenuItem.setMnemonic('O');
    followMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().follow(false);
      }
    });
    followMenuItem.setEnabled(false);
    menu.add(followMenuItem);

    loadAndFollowMenuItem.setText("Load & Follow ...");
    loadAndFollowMenuItem.setMnemonic('D');
    loadAndFollowMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showLoadDialog(false);
      }
    });
    menu.add(loadAndFollowMenuItem);

    stopMenuItem.setText("Stop");
    stopMenuItem.setMnemonic('T');
    // Stop starts disabled and is enabled only by loadingInProgress.
    stopMenuItem.setEnabled(false);
    stopMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().stop();
      }
    });
    menu.add(stopMenuItem);

    menu.add(new JSeparator());

    followFileMenuItem.setText("Select files to follow ...");
    followFileMenuItem.setMnemonic('E');
    followFileMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showFilesToFollowDialog();
      }
    });
    menu.add(followFileMenuItem);

    menu.add(new JSeparator());

    saveMenuItem.setText("Save ...");
    saveMenuItem.setMnemonic('S');
    saveMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
    saveMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getFileSaver().showSaveDialog();
      }
    });
    // Saving stays disabled until the first loadingFinished.
    saveMenuItem.setEnabled(false);
    menu.add(saveMenuItem);

    menu.add(new JSeparator());

    // tmpMenuItem is reused for items that never change state after creation, so no field needs to
    // keep them.
    JMenuItem tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Unload files ...");
    tmpMenuItem.setMnemonic('U');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Opens the same dialog as Unload & Forget, with the flag false; this item is not a field,
        // so the loading state never disables it.
        getUriLoader().showUnloadFileDialog(false);
      }
    });
    menu.add(tmpMenuItem);

    unloadAndForgetFilesItem.setText("Unload & Forget files ...");
    unloadAndForgetFilesItem.setMnemonic('G');
    unloadAndForgetFilesItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showUnloadFileDialog(true);
      }
    });
    menu.add(unloadAndForgetFilesItem);

    menu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Clear");
    tmpMenuItem.setMnemonic('C');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        clearActionPerformed();
      }
    });
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Clear incl. Tree");
    tmpMenuItem.setMnemonic('A');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        clearInclTreeActionPerformed();
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    clearInclTreeAndForgetMenuItem.setText("Clear incl. Tree & Forget");
    clearInclTreeAndForgetMenuItem.setMnemonic('R');
    clearInclTreeAndForgetMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        clearInclTreeAndForgetActionPerformed();
      }
    });
    menu.add(clearInclTreeAndForgetMenuItem);

    menu.add(new JSeparator());

    selectRecentDirectoryMenuItem.setText("Select recent directory ...");
    selectRecentDirectoryMenuItem.setMnemonic('Y');
    selectRecentDirectoryMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showSelectRecentDirectoryDialog();
      }
    });
    menu.add(selectRecentDirectoryMenuItem);

    loadRecentMenuItem.setText("Load recent files ...");
    loadRecentMenuItem.setMnemonic('N');
    loadRecentMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Load recent files passes false and Load & Follow recent passes true, the reverse of the
        // flag pattern used with showLoadDialog above.
        getUriLoader().showLoadRecentDialog(false);
      }
    });
    menu.add(loadRecentMenuItem);

    loadAndFollowRecentMenuItem.setText("Load & Follow recent files ...");
    loadAndFollowRecentMenuItem.setMnemonic('I');
    loadAndFollowRecentMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showLoadRecentDialog(true);
      }
    });
    menu.add(loadAndFollowRecentMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove recent files from list ...");
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showRemoveRecentDialog();
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Add remote location ...");
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showAddRemoteLocationDialog();
      }
    });
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove remote locations ...");
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getUriLoader().showRemoveRemoteLocationDialog();
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Exit");
    tmpMenuItem.setMnemonic('X');
    tmpMenuItem.setAccelerator(KeyStroke.getKeyStroke("alt F4"));
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        dispatchClosingEvent();
      }
    });
    menu.add(tmpMenuItem);

    return(menu);
  }

  /**
   * <p>
   * Creates the <i>Levels</i> menu.
   * </p>
   *
   * @return Returns the created <i>Levels</i> menu.
   */
  private JMenu createLevelsMenu() {

    JMenu menu = new JMenu();

    menu.setText("Levels");
    menu.setMnemonic('L');

    ButtonGroup group = new ButtonGroup();

    final ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // The schema is read from the component name, not the label, because the active entry's
        // label carries an " (active)" suffix; for example, the label "X (active)" still yields
        // the name "X".
        String levelSchema = ((JComponent) evt.getSource()).getName();
        // The choice is persisted at once, but LevelWrapper keeps reporting the schema in use
        // since start. A restart notice therefore appears whenever the chosen schema differs from
        // the running one; picking the running schema again shows nothing.
        ConfigHelper.updateLevelSchema(levelSchema);
        if (!levelSchema.equals(LevelWrapper.getActiveLevelSchema())) {
          showRestartMessage();
        }
      }
    };

    // One radio item per built-in schema, all in one ButtonGroup, so at most one can be selected.
    for (String levelSchema : LevelWrapper.DEFAULT_LEVEL_SCHEMAS) {
      addLevelsSubmenuItem(menu, group, listener, levelSchema);
    }

    // With an external schema in use, an extra selected item names it; the built-in items above
    // are then disabled and none of them is selected.
    if (LevelWrapper.isExternalLevelSchema()) {
      addLevelsSubmenuItemExternal(menu, group, listener);
    }

    return(menu);
  }

  private void addLevelsSubmenuItem(final JMenu menu, final ButtonGroup group,
      final ActionListener listener, final String levelSchema) {

    // Built-in entries are selectable only when no external schema is active; in that case
    // isActive is false for all of them even if a name matches.
    final boolean enabled = !LevelWrapper.isExternalLevelSchema();
    final boolean isActive =
        enabled && levelSchema.equals(LevelWrapper.getActiveLevelSchema());
    final JRadioButtonMenuItem item = new JRadioButtonMenuItem(levelSchema
        + (isActive ? " (active)" : ""));

    item.setName(levelSchema);
    item.setSelected(isActive);
    item.addActionListener(listener);
    item.setEnabled(enabled);
    group.add(item);
    menu.add(item);
  }

  /**
   * Adds no listener and disables the item, so the external schema is shown but cannot be picked
   * from the menu.
   */
  private void addLevelsSubmenuItemExternal(final JMenu menu,
      final ButtonGroup group, final ActionListener listener) {

    final JRadioButtonMenuItem item =
        new JRadioButtonMenuItem(LevelWrapper.getActiveLevelSchema()
            + " (active)");
    item.setName(LevelWrapper.getActiveLevelSchema());
    item.setSelected(true);
    item.setEnabled(false);
    group.add(item);
    menu.add(item);
  }

  private void showRestartMessage() {

    // Product name used in the message and in the dialog title, followed by the version from
    // VersionHelper.
    final String restart = "LumberJack4Logs";
    final String s = "<html>You must restart " + restart
        + " for the changes to take effect.</html>";
    // With a null parent, the dialog uses Swing's shared default frame instead of the main frame.
    JOptionPane.showMessageDialog(null, s, restart + " v"
        + VersionHelper.version(), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * <p>
   * Creates the <i>Encoding</i> menu.
   * </p>
   *
   * @return Returns the created <i>Encoding</i> menu.
   */
  private JMenu createEncodingMenu() {

    JMenu menu = new JMenu();

    menu.setText("Encoding");
    menu.setMnemonic('E');

    ButtonGroup group = new ButtonGroup();

    final ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // As with levels, the charset comes from the item name; the listener stores it and
        // refreshes the right-hand label.
        final String encoding = ((JComponent) evt.getSource()).getName();
        ConfigHelper.updateCharset(encoding);
        updateEncodingInfo();
      }
    };

    // The merged list is written back to the configuration before the items are created, so
    // charsets taken from configuration or from the current charset stay listed on later starts.
    final List encodings = getEncodings();
    ConfigHelper.updateEncodings(encodings);

    // Because the current charset is always part of the de-duplicated list, exactly one item
    // matches it and starts selected.
    for (String encoding : (List<String>) encodings) {
      addEncodingSubmenuItem(menu, group, listener, encoding);
    }

    // Sets the right-hand label at build time; later updates come from the listener.
    updateEncodingInfo();

    return(menu);
  }

  private List<String> getEncodings() {

    // TreeSet drops duplicates and sorts in String order. For example, with the defaults, a
    // configured "UTF-16" and the current charset "UTF-8", the result is ISO-8859-1, US-ASCII,
    // UTF-16, UTF-8, Windows-1252.
    Set<String> encodings = new TreeSet<String>();

    for (String encoding : DEFAULT_ENCODINGS) {
      encodings.add(encoding);
    }

    encodings.addAll(ConfigHelper.getEncodings());
    // Added so that a charset set outside the menu still gets an entry that can be shown as
    // selected.
    encodings.add(ConfigHelper.getCharset());

    List<String> result = new ArrayList<String>(encodings);

    return(result);
  }

  private void addEncodingSubmenuItem(final JMenu menu,
      final ButtonGroup group, final ActionListener listener,
      final String encoding) {

    final JRadioButtonMenuItem item = new JRadioButtonMenuItem(encoding);

    item.setName(encoding);
    item.setSelected(encoding.equals(ConfigHelper.getCharset()));
    item.addActionListener(listener);
    group.add(item);
    menu.add(item);
  }

  private void updateEncodingInfo() {

    // Disabled so the entry cannot be opened and serves only as a status label.
    encodingInfo.setEnabled(false);
    encodingInfo.setText("Encoding: " + ConfigHelper.getCharset());
  }

  /**
   * <p>
   * Creates the <i>Filter</i> menu with its sub menus for loading, saving
   * and cleaning up filter sets and for the or-group.
   * </p>
   *
   * @return Returns the created <i>Filter</i> menu.
   */
  private JMenu createFilterMenu() {

    JMenu menu = new JMenu();

    menu.setText("Filter");
    menu.setMnemonic('I');

    JMenuItem tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Add new filter set");
    tmpMenuItem.setMnemonic('A');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Filter actions act on whichever log frame is selected at the moment the item is clicked.
        getSelectedLogFrame().addNewFilterSet();
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove current filter set");
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().removeCurrentFilterSet();
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    JMenu tmpMenu = new JMenu();

    tmpMenu.setText("Load filter");
    tmpMenu.setMnemonic('L');

    JCheckBoxMenuItem tmpCheckBoxMenuItem = new JCheckBoxMenuItem();
    tmpCheckBoxMenuItem.setText("Auto reload auto saved filter sets and combo box items");
    tmpCheckBoxMenuItem.setMnemonic('A');
    tmpCheckBoxMenuItem.setSelected(ConfigHelper.isFilterAutoReload());
    tmpCheckBoxMenuItem.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        ConfigHelper.updateFilterAutoReload(evt.getStateChange() ==
            ItemEvent.SELECTED);
      }
    });
    tmpMenu.add(tmpCheckBoxMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Reload auto saved filter sets and combo box items");
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        reloadAutoSavedFiltersAndCombosActionPerformed();
      }
    });
    // Checked once while the menu is built: the item is enabled only if the auto-save file already
    // exists in the working directory at that moment.
    tmpMenuItem.setEnabled((new File(".",
        "lumberjack4logs_FS_last" +
        ".xml")).exists());
    tmpMenu.add(tmpMenuItem);

    tmpMenu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Load filter sets and combo box items ...");
    tmpMenuItem.setMnemonic('L');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // The two flags choose what is read from the chosen file: (true, true) reads filter sets
        // and combo box items, (true, false) only filter sets, and (false, true) only combo box
        // items.
        loadFiltersAndCombosActionPerformed(true, true);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Load filter sets ...");
    tmpMenuItem.setMnemonic('O');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        loadFiltersAndCombosActionPerformed(true, false);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Load combo box items ...");
    tmpMenuItem.setMnemonic('D');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        loadFiltersAndCombosActionPerformed(false, true);
      }
    });
    tmpMenu.add(tmpMenuItem);

    menu.add(tmpMenu);

    menu.add(new JSeparator());

    tmpMenu = new JMenu();

    tmpMenu.setText("Save filter");
    tmpMenu.setMnemonic('S');

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Save current filter set and all combo box items ...");
    tmpMenuItem.setMnemonic('S');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Same flag pattern as the load items: the first flag is for the current filter set, the
        // second for the combo box items.
        saveCurrentFilterAndCombosActionPerformed(true, true);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Save current filter set ...");
    tmpMenuItem.setMnemonic('A');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        saveCurrentFilterAndCombosActionPerformed(true, false);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Save all filter sets and all combo box items ...");
    tmpMenuItem.setMnemonic('V');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Here the first flag covers all filter sets of the frame rather than only the current
        // one.
        saveAllFiltersAndCombosActionPerformed(true, true);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Save all filter sets ...");
    tmpMenuItem.setMnemonic('E');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        saveAllFiltersAndCombosActionPerformed(true, false);
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Save all combo box items ...");
    tmpMenuItem.setMnemonic('L');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        saveAllFiltersAndCombosActionPerformed(false, true);
      }
    });
    tmpMenu.add(tmpMenuItem);

    menu.add(tmpMenu);

    menu.add(new JSeparator());

    tmpMenu = new JMenu();

    tmpMenu.setText("Clean up filter");
    tmpMenu.setMnemonic('C');

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Reset current filter set (reset button)");
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().resetCurrentFilterSet();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Reset all filter sets");
    tmpMenuItem.setMnemonic('E');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().resetAllFilterSets();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Clean up filter sets (remove empty filter sets)");
    tmpMenuItem.setMnemonic('C');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().cleanUpFilterSets();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove current filter set");
    tmpMenuItem.setMnemonic('M');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().removeCurrentFilterSet();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove all filter sets");
    tmpMenuItem.setMnemonic('O');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().removeAllFilterSets();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Reset all combo boxes");
    tmpMenuItem.setMnemonic('S');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().resetAllComboBoxes();
      }
    });
    tmpMenu.add(tmpMenuItem);

    menu.add(tmpMenu);

    menu.add(new JSeparator());

    tmpMenu = new JMenu();

    tmpMenu.setText("Or-group");
    tmpMenu.setMnemonic('O');

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Add current filter set to or-group");
    tmpMenuItem.setMnemonic('A');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().addCurrentFilterSetToOrGroup();
      }
    });
    tmpMenu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Remove current filter set from or-group");
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        getSelectedLogFrame().removeCurrentFilterSetFromOrGroup();
      }
    });
    tmpMenu.add(tmpMenuItem);

    menu.add(tmpMenu);

    return(menu);
  }

  /**
   * <p>
   * Creates the <i>Options</i> menu.
   * </p>
   *
   * @return Returns the created <i>Options</i> menu.
   */
  private JMenu createOptionsMenu() {

    JMenu menu = new JMenu();

    menu.setText("Options");
    menu.setMnemonic('O');

    JMenuItem tmpMenuItem = new JMenuItem();
    tmpMenuItem.setText("Reset displayed time resolution");
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        TimeResolutionHelper.resetTimeResolution();
        // Requires getParent to return a MainFrame whose desktop holds only LogFrame windows;
        // otherwise the casts throw ClassCastException. Each frame then redraws with the reset
        // resolution.
        for (JInternalFrame frame : ((MainFrame) getParent()).getDesktopPane().getAllFrames()) {
          ((LogFrame) frame).showTimeResolution();
        }
      }
    });
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    JCheckBoxMenuItem tmpCheckBoxMenuItem = new JCheckBoxMenuItem();
    tmpCheckBoxMenuItem.setText("Strict host key checking");
    tmpCheckBoxMenuItem.setMnemonic('S');
    // Initialised from configuration; each toggle writes the new value straight back.
    tmpCheckBoxMenuItem.setSelected(ConfigHelper.isStrictHostKeyChecking());
    tmpCheckBoxMenuItem.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        ConfigHelper.updateStrictHostKeyChecking(evt.getStateChange() ==
            ItemEvent.SELECTED);
      }
    });
    menu.add(tmpCheckBoxMenuItem);

    return(menu);
  }

  /**
   * <p>
   * Creates the <i>Help</i> menu.
   * </p>
   *
   * @return Returns the created <i>Help</i> menu.
   */
  private JMenu createHelpMenu() {

    JMenu menu = new JMenu();

    // Help menu ------------------------------------------------------------
    menu.setText("Help");
    menu.setMnemonic('H');

    JMenuItem tmpMenuItem = new JMenuItem();
    // The action supplies the item's text and behaviour, and the mnemonic set afterwards overrides
    // any mnemonic the action defines; F1 opens this item.
    tmpMenuItem.setAction(new ReadmeAction(getParent()));
    tmpMenuItem.setMnemonic('R');
    tmpMenuItem.setAccelerator(KeyStroke.getKeyStroke("F1"));
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setAction(new NewsAction(getParent()));
    tmpMenuItem.setMnemonic('N');
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setAction(new ReleaseNotesAction(getParent()));
    tmpMenuItem.setMnemonic('E');
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setAction(new PluginHowToAction(getParent()));
    tmpMenuItem.setMnemonic('P');
    menu.add(tmpMenuItem);

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setAction(new LicenseAction(getParent()));
    tmpMenuItem.setMnemonic('L');
    menu.add(tmpMenuItem);

    menu.add(new JSeparator());

    tmpMenuItem = new JMenuItem();
    tmpMenuItem.setAction(new AboutAction(getParent()));
    tmpMenuItem.setMnemonic('A');
    menu.add(tmpMenuItem);

    return(menu);
  }

  private void reloadAutoSavedFiltersAndCombosActionPerformed() {

    final LogFrame logFrame = getSelectedLogFrame();
    // The same file name that autoSaveAllFiltersAndCombos writes and that the reload item's
    // enabled check looks for, resolved against the working directory.
    final File file = new File(".",
        "lumberjack4logs_FS_last" +
        ".xml");

    // The file may have been removed since the menu was built, so it is checked again; if it is
    // missing, nothing is loaded and no message appears.
    if (file.exists()) {
      logFrame.loadFiltersAndCombos(file, true, true);
    }
  }

  private void loadFiltersAndCombosActionPerformed(
      final boolean loadFilterSets, final boolean loadComboBoxes) {

    final LogFrame logFrame = getSelectedLogFrame();

    // The stored load path is a URI string, converted to a local path before it is handed to the
    // chooser.
    JFileChooser fileChooser =
        new JFileChooser(toLocalPath(ConfigHelper.getFilterLoadPath()));
    fileChooser.setDialogTitle(getTitle() + " - Select filter file to load");
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.addChoosableFileFilter(new SaveFileFilter("xml",
        "XML filter sets"));

    int retVal = fileChooser.showOpenDialog(getParent());
    // The directory is remembered even when the dialog is cancelled, because it is read and stored
    // before retVal is checked.
    File toLoadFile = fileChooser.getCurrentDirectory();

    if (toLoadFile != null) {
      ConfigHelper.updateFilterLoadPath(toLoadFile.toURI());
    }

    if (retVal == JFileChooser.APPROVE_OPTION) {
      toLoadFile = fileChooser.getSelectedFile();
      if (toLoadFile != null) {
        // Only the single selected file is loaded, and the caller's two flags are passed through
        // unchanged.
        logFrame.loadFiltersAndCombos(toLoadFile,
                        loadFilterSets, loadComboBoxes);
      }
    }
  }

  private void saveAllFiltersAndCombosActionPerformed(
      final boolean saveFilterSets, final boolean saveComboBoxes) {

    final LogFrame logFrame = getSelectedLogFrame();

    // The chooser opens only if at least one requested part has content. For example, with (false,
    // true) and empty combo boxes, the message below is shown even if the filter sets have
    // content.
    if ((saveFilterSets && !logFrame.areAllFilterSetsEmpty()) ||
      (saveComboBoxes && !logFrame.areAllComboModelsEmpty())) {

      final JFileChooser fileChooser =
          new JFileChooser(toLocalPath(ConfigHelper.getFilterSavePath()));
      fileChooser.setDialogTitle(getTitle() + " - Select filter file to save");
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.addChoosableFileFilter(new SaveFileFilter("xml",
          "XML filter sets"));
      // Proposes a timestamped name in the stored save directory, built by createFilterSetFile.
      fileChooser.setSelectedFile(createFilterSetFile());
      final int retVal = fileChooser.showSaveDialog(getParent());
      // As with loading, the current directory is saved back whether or not the user confirms.
      final File ffp = fileChooser.getCurrentDirectory();

      if (ffp != null) {
        ConfigHelper.updateFilterSavePath(ffp.toURI());
      }

      if (retVal == JFileChooser.APPROVE_OPTION) {
        final File toSaveFile = fileChooser.getSelectedFile();
        if (toSaveFile != null) {
          logFrame.saveAllFiltersAndCombos(toSaveFile,
                        saveFilterSets, saveComboBoxes);
        }
      }
    }
    else {
      JOptionPane.showMessageDialog(getParent(),
          "Nothing to save:"
          + " All filter sets are empty." + "",
          getTitle(),
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private void saveCurrentFilterAndCombosActionPerformed(
       final boolean saveCurrentFilterSet, final boolean saveComboBoxes) {

    final LogFrame logFrame = getSelectedLogFrame();

    // Same gate as saving all, except that the filter side checks only the current filter set.
    if ((saveCurrentFilterSet && !logFrame.isCurrentFilterSetEmpty()) ||
      (saveComboBoxes && !logFrame.areAllComboModelsEmpty())) {

      final JFileChooser fileChooser =
          new JFileChooser(toLocalPath(ConfigHelper.getFilterSavePath()));
      fileChooser.setDialogTitle(getTitle() + " - Select filter file to save");
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.addChoosableFileFilter(new SaveFileFilter("xml",
          "XML filter sets"));
      fileChooser.setSelectedFile(createFilterSetFile());
      final int retVal = fileChooser.showSaveDialog(getParent());
      final File ffp = fileChooser.getCurrentDirectory();

      if (ffp != null) {
        ConfigHelper.updateFilterSavePath(ffp.toURI());
      }

      if (retVal == JFileChooser.APPROVE_OPTION) {
        File toSaveFile = fileChooser.getSelectedFile();
        if (toSaveFile != null) {
          logFrame.saveCurrentFilterAndCombos(toSaveFile,
                        saveCurrentFilterSet, saveComboBoxes);
        }
      }
    }
    else {
      JOptionPane.showMessageDialog(getParent(),
          "Nothing to save:"
          + " Current filter set is empty." + "",
          getTitle(),
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Startup hook: a filter file named by the system property takes precedence. The auto-saved file
   * is loaded only when that yields nothing and auto reload is enabled.
   */
  public void prepareFilter() {
    if (!prepareFilterByProperty()) {
      if (ConfigHelper.isFilterAutoReload()) {
        reloadAutoSavedFiltersAndCombosActionPerformed();
      }
    }
  }

  private boolean prepareFilterByProperty() {

    // The default equals the "none" marker, so an unset property and an explicit "none" take the
    // same path.
    final String none = "none",
               defaultString = none,
               filter =
        System.getProperty(FILTER_PROP_NAME, defaultString);
    // Compared in lower case, so "None" or "NONE" also count as unset and are logged with
    // "(default)".
    final boolean isNone =
        filter.toLowerCase(Locale.getDefault()).equals(none);

    LOGGER.info("-D" + FILTER_PROP_NAME + "=" + filter
        + (isNone ? " (default)" : ""));

    if (isNone) {
      return(false);
    }

    // Any other value is taken as a file path; a relative path resolves against the working
    // directory.
    final File toLoadFile = new File(filter);

    // A missing file is logged as an error and reported as not loaded, which lets prepareFilter
    // fall back to auto reload.
    if (!toLoadFile.exists()) {
      LOGGER.error("-D" + FILTER_PROP_NAME + "=" + filter
          + " - File does not exist!");
      return(false);
    }

    // Loads both the filter sets and the combo box items into the selected log frame.
    getSelectedLogFrame().loadFiltersAndCombos(toLoadFile, true, true);

    return(true);
  }

  /**
   * <p>
   * Resets the current <i>filter set file prefix</i> used for the name of
   * current filter set files.
   * </p><p>
   * @see #expandFilterSetFilePrefix(URI[])
   * @see #filterSetFilePrefix
   * @see #createFilterSetFile()
   * </p>
   */
  public void resetFilterSetFilePrefix() {
    // The next proposed name has no prefix part; createMenuBar also calls this method.
    this.filterSetFilePrefix = "";
  }

  /**
   * <p>
   * Expands the filterSetFilePrefix with the names of the given URIs, joined
   * by "+".
   * </p><p>
   * @see #resetFilterSetFilePrefix()
   * @see #filterSetFilePrefix
   * @see #createFilterSetFile()
   * </p>
   *
   * @param uris
   *            array of {@link URI}s
   */
  public void expandFilterSetFilePrefix(final URI[] uris) {
    // Names are appended in array order; an empty array leaves the prefix unchanged.
    for (int i=0; i<uris.length; i++) {
      final String name = UriHelper.getName(uris[i]);
      // Only a name that is already one of the joined names is skipped. With prefix
      // "server.log+app.log", adding "app.log" changes nothing, while "log" is added.
      if (!("+" + filterSetFilePrefix + "+").contains("+" + name + "+")) {        // Don't add duplicates.
        // The "+" separator goes only between names, never before the first one.
        if (!filterSetFilePrefix.isEmpty()) {
          filterSetFilePrefix += "+";
        }
        filterSetFilePrefix += name;
      }
    }
  }

  /**
   * <p>
   * Creates a file object in the filter save path whose name consists of the
   * filter set file prefix (if not empty), "FS_", the current time and the
   * extension ".xml".
   * </p><p>
   * @see #resetFilterSetFilePrefix()
   * @see #expandFilterSetFilePrefix(URI[])
   * @see #filterSetFilePrefix
   * </p>
   *
   * @return The generated file object.
   */
  private File createFilterSetFile() {

    // Example: the prefix "server.log+app.log" gives "server.log+app.log_FS_", then the time in
    // yyMMdd_HHmmss form and ".xml"; with an empty prefix, the name starts directly with "FS_".
    final StringBuilder fileNameToLoad = new StringBuilder();

    if (!filterSetFilePrefix.isEmpty()) {
      fileNameToLoad.append(filterSetFilePrefix);
      fileNameToLoad.append("_");
    }

    fileNameToLoad.append("FS");
    fileNameToLoad.append("_");
    // Two-digit year and 24-hour clock with seconds, so the time in the name has a resolution of
    // one second.
    fileNameToLoad.append(filterSetDateFormat.format(new Date()));
    fileNameToLoad.append(".xml");

    // The directory comes from the stored save path converted by toLocalPath; the file is only
    // named here, not created.
    return(new File(toLocalPath(ConfigHelper.getFilterSavePath()),
                    fileNameToLoad.toString()));
  }

  /**
   * The filter paths are stored as URIs; the choosers and files need a local path.
   */
  private static String toLocalPath(final String path) {
    // A local file URI such as file:/home/u/logs yields its path /home/u/logs. Other schemes, and
    // strings that are not valid URIs such as a path containing a space, are returned unchanged.
    try {
      final URI uri = new URI(path);
      return(UriHelper.isLocalFileScheme(uri) ? uri.getPath() : path);
    } catch (URISyntaxException e) {
      return(path);
    }
  }

  /**
   * Saves all filter sets and combo box items of the selected log frame to
   * the auto save file in the working directory, unless there is nothing
   * to save.
   */
  public void autoSaveAllFiltersAndCombos() {

    // Writes the same file that the reload item and the auto reload in prepareFilter read.
    final LogFrame logFrame = getSelectedLogFrame();

    if (logFrame == null) {
      return;
    }

    // Skipped only when both parts are empty; if either part has content, both filter sets and
    // combo box items are written.
    if (logFrame.areAllFilterSetsEmpty() &&
        logFrame.areAllComboModelsEmpty()) {

      // Nothing to save.
      return;
    }

    logFrame.saveAllFiltersAndCombos(new File(".",
                         "lumberjack4logs_FS_last.xml"),
                         true, true);
  }
}

/*
 * Builds the main window: a toolbar, a status panel, a menu bar and a desktop pane that accepts
 * dropped files. Each part receives an anonymous subclass whose callbacks lead back into this
 * frame. A URI loader and a file saver are shared by the menu bar and the toolbar. The filter
 * toggle lives in one field that both controls write and mirror to each other. After the window is
 * shown, an optional socket receiver may start, depending on a system property.
 */
package net.calvevan.lumberjack4logs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.gui.FileSaver;
import net.calvevan.lumberjack4logs.gui.MainMenuBar;
import net.calvevan.lumberjack4logs.gui.MainToolbar;
import net.calvevan.lumberjack4logs.gui.UriLoader;
import net.calvevan.lumberjack4logs.io.FileProgressListener;
import net.calvevan.lumberjack4logs.io.LogFileReader;
import net.calvevan.lumberjack4logs.io.LoggingReceiver;
import net.calvevan.lumberjack4logs.io.PluginLoader;
import net.calvevan.lumberjack4logs.io.UriHelper;
import net.calvevan.lumberjack4logs.logger.LoggerTreeModel;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;
import net.calvevan.lumberjack4logs2.config.VersionHelper;

import org.apache.log4j.Logger;

/**
 * The user interface's core.
 */
public class MainFrame extends JFrame {

	/**
	 * The static block forces the plugin loader singleton to exist as soon as this class loads,
	 * before any frame is built.
	 */
	private static final Logger LOGGER = Logger.getLogger(MainFrame.class);
	
	static {
		PluginLoader.getInstance();
	}
	
	
	/**
	 * When this property is absent or "none" in any letter case, no receiver is started; otherwise
	 * its value is parsed as the port number.
	 */
	public static final String PORT_PROP_NAME = "net.calvevan.lumberjack4logs.port";

    private static final long serialVersionUID = 3924752939095157505L;

    private static final String TITLE = "LumberJack4Logs v" + VersionHelper.version();
    
    private DnDFileLoader dndFileLoader;
    private UriLoader uriLoader;
    private MainToolbar mainToolbar;
    private FileSaver fileSaver;
    private MainMenuBar mainMenuBar;
    
    /**
     * Names already appended to the title, so reloading the same file does not repeat it;
     * resetTitle empties it.
     */
    private List<String> filenamesInTitle = new ArrayList<String>(); 
    
    private final LoggerTreeModel loggerTreeModel = new LoggerTreeModel();
    private final JDesktopPane desktopPane = new JDesktopPane();
    /**
     * Shared filter switch: each setFiltered callback from the menu or the toolbar writes it and
     * then updates the other control's checkbox.
     */
    private boolean filteredFlag;

    public static void main(String[] args) {
        // The frame is created on the event dispatch thread, as Swing components require.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainFrame();
            }
        });
    }

    public MainFrame() {
        initComponents();
        // Runs after initComponents, so the frame is already visible when a receiver error dialog
        // uses it as parent.
        startReceiver();
    }

    public JDesktopPane getDesktopPane() {
        return desktopPane;
    }
    
	private void startReceiver() {
		String portString = System.getProperty(PORT_PROP_NAME, "none");
		boolean isInfoOnly = portString.toLowerCase(Locale.getDefault()).equals("none");
		LOGGER.info("-D" + PORT_PROP_NAME + "=" + portString + (isInfoOnly ? " (default)" : ""));
		
		boolean isReceiverCreated = false;
		if (isInfoOnly) {
			LOGGER.info("No socket receiver created.");
		} else {
			try {
				// For example, "4445" becomes port 4445, while "abc" throws NumberFormatException.
				// Either failure path shows a dialog and leaves isReceiverCreated false, so the
				// final error line is also logged.
				int port = Integer.valueOf(portString);
				try {
					new LoggingReceiver(port).start();
					isReceiverCreated = true;
					LOGGER.info("Socket receiver created on port " + port);
				} catch (IOException ex) {
					String info = "ERROR: Unable to create socket receiver on port " + port + ".";
					LOGGER.error(info, ex);
					JOptionPane.showMessageDialog(this, info, TITLE, JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException ex) {
				String info = "ERROR: Could not convert \"" + portString + "\" to port-number.";
				LOGGER.error(info, ex);
				JOptionPane.showMessageDialog(this, info, TITLE, JOptionPane.ERROR_MESSAGE);
			}
			if (!isReceiverCreated) {
				LOGGER.error("ERROR: No socket receiver created.");
			}
		}
	}
	
    private void initComponents() {

        // Order matters: uriLoader and fileSaver must exist before the toolbar and menu bar, which
        // hand them out. prepareWindow comes last so pack sees every component.
        setIconImages(loadIconImages());
        resetTitle();
        addWindowClosingListener();
        createUriLoader();
        createFileSaver();
        createDesktopPane();
        
        getContentPane().add(createMainToolbar(), BorderLayout.NORTH);
        getContentPane().add(new StatusPanel(), BorderLayout.SOUTH);

        setJMenuBar(createMenuBar());
        
        prepareWindow();
    }

	/**
	 * An icon that is missing or unreadable is logged and skipped, so the returned list may hold
	 * fewer than five images or none.
	 */
	private List<Image> loadIconImages() {
		int[] iconSizeArray = new int[] { 16, 24, 32, 48, 256 };
		List<Image> iconImages = new ArrayList<Image>();
		ResourceFinder resourceFinder = new ResourceFinder();
		
		for (int iconSize : iconSizeArray) {
			String iconName = "LumberJack4LogsIcon_" + iconSize + "x" + iconSize + ".png";
			try {
				URL url = resourceFinder.getImageResource(iconName);
				if (url != null) {
					Image image = ImageIO.read(url);
					iconImages.add(image);
				} else {
					LOGGER.error("ERROR: Icon not found: \"" + iconName + "\"");
				}
			} catch (IOException ex) {
				LOGGER.error("ERROR: Could not read icon \"" + iconName + "\"");
			}
		}
		
		return iconImages;
	}
    
    private void resetTitle() {
        filenamesInTitle.clear();
        setTitle(TITLE);
    }
    
	private void addWindowClosingListener() {
		// Closing disconnects all URIs, autosaves the filters and combo histories, and stores the
		// window bounds. It then exits the JVM, so nothing registered after this runs.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				UriHelper.disconnectAll();
				mainMenuBar.autoSaveAllFiltersAndCombos();
                ConfigHelper.updateMainFrameBounds(MainFrame.this.getBounds());
                System.exit(0);
            }
        });
	}

    private void createUriLoader() {
		uriLoader = new UriLoader() {
			@Override
			public JFrame getParent() {
				return MainFrame.this;
			}
			@Override
			public String getTitle() {
				return TITLE;
			}
			@Override
			public LoggingFilter getLoggingFilter() {
				// A filter is passed to the loader only while filtering is switched on. It is
				// taken from the selected log frame and may still be null when no frame is
				// selected.
				return filteredFlag ? MainFrame.this.getLoggingFilter() : null;
			}
			@Override
			public FileProgressListener getProgressListener() {
				return mainToolbar.createProgressListener();
			}
			@Override
			public void loadingInProgress(URI[] uriArray) {
				mainMenuBar.loadingInProgress();
				mainToolbar.loadingInProgress();
				// A null array only switches the menu and toolbar into loading state. Real URIs
				// also reset the progress bar, become recent files and are added to the title and
				// to the filter-set file prefix.
				if (uriArray != null) {
					mainToolbar.clearProgressBar();
					ConfigHelper.updateRecentFiles(Arrays.asList(uriArray));
					expandTitle(uriArray);
					mainMenuBar.expandFilterSetFilePrefix(uriArray);
				}
			}
			@Override
			public void loadingFinished() {
				mainMenuBar.loadingFinished();
				mainToolbar.loadingFinished();
			}
			@Override
			public FilteredLoggingStore getFilteredLoggingStore() {
				return MainFrame.this.getFilteredLoggingStore();
			}
		};
	}

    private void createFileSaver() {
    	fileSaver = new FileSaver() {
			@Override
			public JFrame getParent() {
				return MainFrame.this;
			}
			@Override
			public String getTitle() {
				return TITLE;
			}
			@Override
			public boolean isFiltered() {
				return filteredFlag;
			}
			@Override
			public LoggingFilter getLoggingFilter() {
				return filteredFlag ? MainFrame.this.getLoggingFilter() : null;
			}
		};
    }
    
	private JMenuBar createMenuBar() {
		mainMenuBar = new MainMenuBar() {
			@Override
			public JFrame getParent() {
				return MainFrame.this;
			}
			@Override
			public String getTitle() {
				return TITLE;
			}
			@Override
			public boolean isFiltered() {
				return filteredFlag;
			}
			@Override
			public void setFiltered(boolean isFiltered) {
				filteredFlag = isFiltered;
				// Mirrors the change to the toolbar checkbox; the toolbar's own setFiltered does
				// the reverse for the menu item.
				mainToolbar.setFilteredCheckBoxSelected(isFiltered);
			}
			@Override
			public UriLoader getUriLoader() {
				return uriLoader;
			}
			@Override
			public FileSaver getFileSaver() {
				return fileSaver;
			}
			@Override
			public void clearActionPerformed() {
				MainFrame.this.clearActionPerformed();
			}
			@Override
			public void clearInclTreeActionPerformed() {
				MainFrame.this.clearInclTreeActionPerformed();
			}
			@Override
			public void clearInclTreeAndForgetActionPerformed() {
				MainFrame.this.clearInclTreeAndForgetActionPerformed();
			}
			@Override
			public LogFrame getSelectedLogFrame() {
				return MainFrame.this.getSelectedLogFrame();
			}
			@Override
			public void dispatchClosingEvent() {
				MainFrame.this.dispatchClosingEvent();
			}
		};
		return mainMenuBar.createMenuBar();
	}

	private void dispatchClosingEvent() {
		// Posted with invokeLater so the synthetic closing event runs after the current event
		// finishes. It goes through the same window listener as the close button, including
		// autosave and exit.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dispatchEvent(new WindowEvent(MainFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	private void createDesktopPane() {
		desktopPane.setMinimumSize(new Dimension(800, 600));
		dndFileLoader = new DnDFileLoader(new LoaderCallback() {
			@Override
			public void loadFiles(File receiver, File[] files) {
				// The receiving file is ignored; dropped files are converted to URIs and passed to
				// the shared URI loader.
				URI[] uriArray = UriHelper.filesToUris(files);
				uriLoader.load(true, uriArray);
			}
		});
		// Registers the drag-and-drop loader as the drop listener of the desktop pane.
		new DropTarget(desktopPane, dndFileLoader);
		getContentPane().add(desktopPane, BorderLayout.CENTER);
	}
    
    private JToolBar createMainToolbar() {
    	mainToolbar = new MainToolbar() {
    		@Override
			public MainFrame getParent() {
				return MainFrame.this;
			}
			@Override
			public boolean isFiltered() {
				return filteredFlag;
			}
			@Override
			public void setFiltered(boolean isFiltered) {
				filteredFlag = isFiltered;
				mainMenuBar.setFilteredMenuItemSelected(isFiltered);
			}
			@Override
			public UriLoader getUriLoader() {
				return uriLoader;
			}
			@Override
			public FileSaver getFileSaver() {
				return fileSaver;
			}
			@Override
			public void clearActionPerformed() {
				MainFrame.this.clearActionPerformed();
			}
			@Override
			public void clearInclTreeActionPerformed() {
				MainFrame.this.clearInclTreeActionPerformed();
			}
			@Override
			public void clearInclTreeAndForgetActionPerformed() {
				MainFrame.this.clearInclTreeAndForgetActionPerformed();
			}
		};
		return mainToolbar.createMainToolbar();
	}
    
    private void prepareWindow() {
    	
		/* adjust to default-size and show at the stored bounds, kept on screen */
    	pack();
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	int screenWidth = (int)screenSize.getWidth();
    	int screenHeight = (int)screenSize.getHeight();
    	// Bounds come from the saved configuration, the same values the closing listener stores.
    	Rectangle bounds = ConfigHelper.getMainFrameBounds();
    	int x = (int)bounds.getX();
    	int y = (int)bounds.getY();
    	int w = (int)bounds.getWidth();
    	int h = (int)bounds.getHeight();
    	
    	/* a window slightly bigger than the screen is shrunk to fit */
    	int tolerance = 20; 
    	// Only a small overshoot is trimmed. For example, on a 1920-pixel-wide screen, a width of
    	// 1930 becomes 1920, while 1950 is left as is.
    	if (w > screenWidth && w <= screenWidth + tolerance) {
    		w = screenWidth;
    	}
    	if (h > screenHeight && h <= screenHeight + tolerance) {
    		h = screenHeight;
    	}
    	
		// Keeps the top-left corner between 0 and 100 pixels short of the screen edge. For
		// example, x = 1900 on a 1920 screen becomes 1820, and x = -50 becomes 0.
		showAt(
				Math.max(0, Math.min(x, screenWidth - 100)),
				Math.max(0, Math.min(y, screenHeight - 100)),
				w,
				h);
    }

	private void showAt(int x, int y, int w, int h) {
    	
		setLocation(x, y);
    	setSize(w, h);

		// Deferred so that showing the first log frame and preparing the filter happen only after
		// setVisible below has run.
		SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			mainToolbar.showFirstLogFrame();
    			mainMenuBar.prepareFilter();
			}
		});
		setVisible(true);
	}
    
	/**
	 * The clear actions nest. Clear resets the logging store; the tree variant also resets the
	 * logger tree; this one additionally forgets readers and menu/toolbar history and restores the
	 * plain title.
	 */
	private void clearInclTreeAndForgetActionPerformed() {
		clearInclTreeActionPerformed();
		LogFileReader.getInstance().forgetReaders();
		mainMenuBar.forget();
		mainToolbar.forget();
        resetTitle();
	}
    
    private void clearInclTreeActionPerformed() {
    	loggerTreeModel.reset();
    	clearActionPerformed();
    }
    
    private void clearActionPerformed() {
		LoggingStore.getInstance().reset();
		mainMenuBar.resetFilterSetFilePrefix();
		mainToolbar.clearProgressBar();
	}

    private LoggingFilter getLoggingFilter() {
    	FilteredLoggingStore filteredStore = getFilteredLoggingStore();
		return filteredStore != null ? filteredStore.getLoggingFilter() : null;
    }
    private FilteredLoggingStore getFilteredLoggingStore() {
    	// With no selected internal frame, this returns null and so does getLoggingFilter.
    	LogFrame logFrame = getSelectedLogFrame();
    	return logFrame != null ? logFrame.getLoggingStore() : null;
    }
    private LogFrame getSelectedLogFrame() {
		return (LogFrame)MainFrame.this.getDesktopPane().getSelectedFrame();
	}
    
    public LoggerTreeModel getLoggerTreeModel() {
    	return loggerTreeModel;
    }

    /**
     * Duplicates are judged by the short name, but the full URI is shown with %20 turned into
     * spaces. For example: "... - file:/a.log", then ", file:/b.log" for a second file.
     */
    private void expandTitle(URI[] uriArray) {
        String title = getTitle();
        for(int i = 0; i < uriArray.length; i++) {
        	String filename = UriHelper.getName(uriArray[i]);
        	if (!filenamesInTitle.contains(filename)) {
        		filenamesInTitle.add(filename);
        		title += title.indexOf(" - ") < 0 ? " - " : ", ";
        		title += uriArray[i].toString().replace("%20", " ");
        	}
        }
        setTitle(title);
    }
}

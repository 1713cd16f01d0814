package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import java.io.PrintWriter;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import net.calvevan.lumberjack4logs.gui.FileSelectionDialog;
import net.calvevan.lumberjack4logs.gui.UriLoader;
import net.calvevan.lumberjack4logs.io.LogFileReader;
import net.calvevan.lumberjack4logs.io.UriHelper;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;

/**
 * Starts the program as its start does and finds its parts; for tests under a display.
 */
public class GuiTestSupport {

	public static MainFrame startProgram() throws Exception {
		MainFrame.main(new String[0]);
		return waitFor(new Callable<MainFrame>() {
			public MainFrame call() {
				for (Frame frame : Frame.getFrames()) {
					if (frame instanceof MainFrame && frame.isShowing()
							&& ((MainFrame) frame).getDesktopPane().getAllFrames().length > 0) {
						return (MainFrame) frame;
					}
				}
				return null;
			}
		});
	}

	/** Polls until the call gives a non-null value, for up to 20 s. */
	public static <T> T waitFor(Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(call);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception ex) {
					error.set(ex);
				}
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** The menu item with that text under the menu with that text. */
	public static AbstractButton menuItem(MainFrame frame, String menuText, String itemText) {
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			if (menu != null && menuText.equals(menu.getText())) {
				AbstractButton item = button(menu.getPopupMenu(), itemText);
				if (item != null) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + menuText + " > " + itemText);
	}

	/** The first button below the container whose text starts with that text. */
	public static AbstractButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton && ((AbstractButton) child).getText() != null
					&& ((AbstractButton) child).getText().startsWith(text)) {
				return (AbstractButton) child;
			}
			if (child instanceof JMenu) {
				AbstractButton item = button(((JMenu) child).getPopupMenu(), text);
				if (item != null) {
					return item;
				}
			} else if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first component of that class below the container. */
	public static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The Thread combo box of a log frame's filter panel. */
	public static JComboBox threadCombo(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof JComboBox && ((JComboBox) child).getModel() instanceof HistoryComboBoxModel
					&& "Thread".equals(((HistoryComboBoxModel) ((JComboBox) child).getModel()).getName())) {
				return (JComboBox) child;
			}
			if (child instanceof Container) {
				JComboBox found = threadCombo((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button on the event thread and waits for its action. */
	public static void click(final AbstractButton button) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				button.doClick();
				return null;
			}
		});
	}

	/** Clicks the item later on the event thread, for items that open a modal dialog. */
	public static void clickLater(final AbstractButton item) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/** Waits for the file selection dialog, ticks the entries whose labels start with the choices and presses ok. */
	public static void answerFileSelection(final String okText, final String... choices) throws Exception {
		final Window dialog = waitFor(new Callable<Window>() {
			public Window call() {
				for (Window window : Window.getWindows()) {
					if (window instanceof FileSelectionDialog && window.isShowing()) {
						return window;
					}
				}
				return null;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				Container pane = ((FileSelectionDialog) dialog).getContentPane();
				for (String choice : choices) {
					button(pane, choice).doClick();
				}
				button(pane, okText).doClick();
				return null;
			}
		});
	}

	/** Right-clicks the component at that point and clicks the item of the popup menu that opens. */
	public static void clickPopupItem(final Component component, final int x, final int y, final String text)
			throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
				return null;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				for (MenuElement popup : MenuSelectionManager.defaultManager().getSelectedPath()) {
					button((JPopupMenu) popup, text).doClick();
				}
				return null;
			}
		});
	}

	/** The field of that name, declared in the owner's class or one of its superclasses. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass();; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** The store of the log frame shown first. */
	public static FilteredLoggingStore firstStore(final MainFrame frame) throws Exception {
		return onEdt(new Callable<FilteredLoggingStore>() {
			public FilteredLoggingStore call() {
				JInternalFrame[] frames = frame.getDesktopPane().getAllFrames();
				return ((LogFrame) frames[frames.length - 1]).getLoggingStore();
			}
		});
	}

	/** Waits until the store shows that many rows. */
	public static void waitForRows(final FilteredLoggingStore store, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.getRowCount() == rows;
			}
		});
	}

	/** Loads the files as the load dialog does; waits for that many rows and for the loader's thread to end. */
	public static void load(MainFrame frame, FilteredLoggingStore store, int rows, File... files) throws Exception {
		UriLoader loader = field(frame, "uriLoader");
		loader.load(true, UriHelper.filesToUris(files));
		waitForRows(store, rows);
		waitForIdle(frame);
	}

	/**
	 * Waits until the loader's thread has ended: the buttons come back while it ends, and until
	 * then a new load or follow is ignored.
	 */
	public static void waitForIdle(MainFrame frame) throws Exception {
		final UriLoader loader = field(frame, "uriLoader");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread runner = field(loader, "loadRunner");
				return runner == null || !runner.isAlive();
			}
		});
	}

	/** Waits, up to 20 s, until the reader is idle and the store holds that many entries. */
	public static void waitForEntries(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while ((LogFileReader.getInstance().isBusy() || LoggingStore.getInstance().getLoggingEntriesSize() < count)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(count, LoggingStore.getInstance().getLoggingEntriesSize());
	}

	/** Writes the lines to a new file in the working directory. */
	public static File write(String name, String... lines) throws Exception {
		File file = new File(name).getAbsoluteFile();
		PrintWriter out = new PrintWriter(file, "UTF-8");
		for (String line : lines) {
			out.println(line);
		}
		out.close();
		return file;
	}

	/** Appends the line to the file, as a program writing its log does. */
	public static void append(File file, String line) throws Exception {
		FileOutputStream out = new FileOutputStream(file, true);
		out.write((line + System.lineSeparator()).getBytes("UTF-8"));
		out.close();
	}

	public static void deleteConfigFiles() {
		for (String name : new String[] { "lumberjack4logs.xml", "lumberjack4logs_parsers.xml",
				"lumberjack4logs_FS_last.xml", "lumberjack4logs.cfg" }) {
			new File(name).delete();
		}
	}
}

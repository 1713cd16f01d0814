package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.calvevan.lumberjack4logs.gui.FileSaver;
import net.calvevan.lumberjack4logs.gui.FileSelectionDialog;
import net.calvevan.lumberjack4logs.gui.UriLoader;
import net.calvevan.lumberjack4logs.io.LogFileWriter;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTest {

	private static MainFrame frame;
	private static UriLoader loader;
	private static FilteredLoggingStore store;

	@BeforeClass
	public static void start() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		frame = GuiTestSupport.startProgram();
		loader = GuiTestSupport.field(frame, "uriLoader");
		store = GuiTestSupport.firstStore(frame);
	}

	@Before
	public void clear() throws Exception {
		clickToolbar("Clear incl. Tree & Forget");
		GuiTestSupport.waitForRows(store, 0);
	}

	@Test
	public void textLogsLoadInTimeOrder() throws Exception {
		File a = GuiTestSupport.write("a.log",
				"2024-01-02 10:00:00,000 INFO  [main] com.acme.Alpha - first",
				"2024-01-02 10:00:02,000 ERROR [main] com.acme.Beta - third",
				"java.lang.IllegalStateException: boom",
				"\tat com.acme.Beta.run(Beta.java:7)");
		File b = GuiTestSupport.write("b.log",
				"2024-01-02 10:00:01,000 WARN  [worker] com.acme.Alpha - second");
		loader.load(true, new URI[] { a.toURI(), b.toURI() });
		GuiTestSupport.waitForRows(store, 3);

		assertEquals("first", store.getLoggingEntry(0).getRenderedMessage());
		assertEquals("second", store.getLoggingEntry(1).getRenderedMessage());
		assertEquals("WARN", store.getLoggingEntry(1).getLevel().toString());
		assertEquals("worker", store.getLoggingEntry(1).getThreadName());
		assertEquals("com.acme.Beta", store.getLoggingEntry(2).getLoggerName());
		assertTrue(store.getLoggingEntry(2).getThrowableStrRep()[0].contains("boom"));
		assertEquals(1, frame.getLoggerTreeModel().getChildCount(frame.getLoggerTreeModel().getRoot()));
	}

	@Test
	public void savedBinAndXmlFilesLoadBack() throws Exception {
		loader.load(true, new URI[] { GuiTestSupport.write("c.log",
				"2024-01-02 11:00:00,000 INFO  [main] com.acme.Gamma - one",
				"2024-01-02 11:00:00,000 DEBUG [main] com.acme.Gamma - two").toURI() });
		GuiTestSupport.waitForRows(store, 2);
		TimeStamp second = store.getLoggingEntry(1).getExtendedTimeStamp();
		for (String name : new String[] { "saved.bin", "saved.xml" }) {
			File file = new File(name).getAbsoluteFile();
			file.delete();
			LogFileWriter writer = new LogFileWriter(file, null);
			writer.start();
			writer.join();

			clickToolbar("Clear");
			GuiTestSupport.waitForRows(store, 0);
			loader.load(true, new URI[] { file.toURI() });
			GuiTestSupport.waitForRows(store, 2);
			assertEquals("two", store.getLoggingEntry(1).getRenderedMessage());
			assertEquals(0, second.compare(store.getLoggingEntry(1).getExtendedTimeStamp()));
		}
	}

	@Test
	public void unloadRemovesExactlyTheEntriesOfTheChosenFile() throws Exception {
		File x = GuiTestSupport.write("x.log", "2024-01-02 12:00:00,000 INFO  [main] com.acme.X - from x");
		File xy = GuiTestSupport.write("x.log.1", "2024-01-02 12:00:01,000 INFO  [main] com.acme.X - from x.log.1");
		loader.load(true, new URI[] { x.toURI(), xy.toURI() });
		GuiTestSupport.waitForRows(store, 2);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loader.showUnloadFileDialog(false);
			}
		});
		final Window dialog = GuiTestSupport.waitFor(new Callable<Window>() {
			public Window call() {
				for (Window window : Window.getWindows()) {
					if (window instanceof FileSelectionDialog && window.isShowing()) {
						return window;
					}
				}
				return null;
			}
		});
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				GuiTestSupport.button(((FileSelectionDialog) dialog).getContentPane(), "0 ").doClick();
				GuiTestSupport.button(((FileSelectionDialog) dialog).getContentPane(), "Unload").doClick();
				return null;
			}
		});
		GuiTestSupport.waitForRows(store, 1);
		assertEquals("from x.log.1", store.getLoggingEntry(0).getRenderedMessage());
	}

	@Test
	public void loggerTreeCheckBoxesAndSubtreeMenuHideAndShowEntries() throws Exception {
		loader.load(true, new URI[] { GuiTestSupport.write("t.log",
				"2024-01-02 13:00:00,000 INFO  [main] com.acme.Alpha - a",
				"2024-01-02 13:00:01,000 INFO  [main] com.acme.Beta - b",
				"2024-01-02 13:00:02,000 INFO  [main] org.other.Gamma - c").toURI() });
		GuiTestSupport.waitForRows(store, 3);
		final JTree tree = GuiTestSupport.onEdt(new Callable<JTree>() {
			public JTree call() {
				return tree(frame.getDesktopPane().getAllFrames()[0]);
			}
		});

		// unticking "org"
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				tree.expandRow(0);
				tree.startEditingAtPath(tree.getPathForRow(2));
				((AbstractButton) ((DefaultCellEditor) tree.getCellEditor()).getComponent()).doClick();
				return null;
			}
		});
		GuiTestSupport.waitForRows(store, 2);

		// Deactivate Subtree on "com", then Activate All
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				Rectangle row = tree.getRowBounds(1);
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
				return null;
			}
		});
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				for (MenuElement popup : MenuSelectionManager.defaultManager().getSelectedPath()) {
					GuiTestSupport.button(((JPopupMenu) popup), "Deactivate Subtree").doClick();
				}
				return null;
			}
		});
		GuiTestSupport.waitForRows(store, 0);
		clickToolbar("Activate All");
		GuiTestSupport.waitForRows(store, 3);
	}

	@Test
	public void saveDialogWritesTheChosenKindAndAddsTheExtension() throws Exception {
		loader.load(true, new URI[] { GuiTestSupport.write("h.log",
				"2024-01-02 14:00:00,000 WARN  [main] com.acme.Html - to html").toURI() });
		GuiTestSupport.waitForRows(store, 1);
		final File html = new File("exported.html").getAbsoluteFile();
		html.delete();

		final FileSaver saver = GuiTestSupport.field(frame, "fileSaver");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				saver.showSaveDialog();
			}
		});
		final JFileChooser chooser = GuiTestSupport.waitFor(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window instanceof JDialog
							&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
						return (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
					}
				}
				return null;
			}
		});
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				for (FileFilter filter : chooser.getChoosableFileFilters()) {
					if (filter.accept(new File("x.html"))) {
						chooser.setFileFilter(filter);
					}
				}
				chooser.setSelectedFile(new File(html.getParentFile(), "exported"));
				chooser.approveSelection();
				return null;
			}
		});
		GuiTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return html.length() > 0
						&& new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("</html>");
			}
		});
		String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		assertTrue(text.contains("<td>2024-01-02 14:00:00.000"));
		assertTrue(text.contains("to html"));
	}

	private static JTree tree(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTree) {
				return (JTree) child;
			}
			if (child instanceof Container && tree((Container) child) != null) {
				return tree((Container) child);
			}
		}
		return null;
	}

	/** Clicks the button once it is enabled (loading disables some). */
	private static void clickToolbar(final String text) throws Exception {
		GuiTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AbstractButton button = GuiTestSupport.button(frame.getContentPane(), text);
				boolean enabled = button.isEnabled();
				if (enabled) {
					button.doClick();
				}
				return enabled;
			}
		});
	}
}

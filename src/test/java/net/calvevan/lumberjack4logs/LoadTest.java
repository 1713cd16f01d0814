/*
 * Drives the running program through loading, unloading, saving, following, clearing, recent
 * files, the logger tree, entry details and text encoding. One program instance and the store of
 * its first log frame are shared by all tests. Because of this sharing, the @Before step waits for
 * the loader to go idle, clears the view and waits for an empty store. Each test writes small log
 * files into the working directory, loads them the way the load dialog does, and then checks the
 * rows, the tree, the clipboard or the saved config. Modal dialogs are opened with invokeLater and
 * answered from the test thread, so the event thread is never blocked.
 */
package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

import net.calvevan.lumberjack4logs.gui.FileSaver;
import net.calvevan.lumberjack4logs.io.LogFileReader;
import net.calvevan.lumberjack4logs.io.LogFileWriter;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Layout;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTest {

	private static MainFrame frame;
	private static FilteredLoggingStore store;

	@BeforeClass
	public static void start() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		frame = GuiTestSupport.startProgram();
		store = GuiTestSupport.firstStore(frame);
	}

	@Before
	public void clear() throws Exception {
		// A load or follow started while the loader's thread is still alive is ignored, so the
		// clear must wait for that thread to end.
		GuiTestSupport.waitForIdle(frame);
		// after a forget the files are already forgotten, and its button stays off until a load
		AbstractButton forget = GuiTestSupport.button(frame.getContentPane(), "Clear incl. Tree & Forget");
		// The forget button is disabled after a forget until the next load, so the plain tree
		// clear is used in that case.
		GuiTestSupport.click(forget.isEnabled() ? forget : GuiTestSupport.button(frame.getContentPane(), "Clear incl. Tree"));
		// the store clears on its next tick and drops what was read before it
		GuiTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads the store's private doReset flag; it must be false before the next load,
				// or the pending reset would drop the new entries.
				return !(Boolean) GuiTestSupport.field(LoggingStore.getInstance(), "doReset");
			}
		});
		GuiTestSupport.waitForRows(store, 0);
	}

	@Test
	public void textLogsLoadInTimeOrder() throws Exception {
		// The ERROR line's exception and stack line become its throwable. b.log's 10:00:01 entry
		// falls between a.log's two entries, so the merged order is first, second, third.
		File a = GuiTestSupport.write("a.log",
				"2024-01-02 10:00:00,000 INFO  [main] com.acme.Alpha - first",
				"2024-01-02 10:00:02,000 ERROR [main] com.acme.Beta - third",
				"java.lang.IllegalStateException: boom",
				"\tat com.acme.Beta.run(Beta.java:7)");
		File b = GuiTestSupport.write("b.log",
				"2024-01-02 10:00:01,000 WARN  [worker] com.acme.Alpha - second");
		// the table is told of the new rows as the last rows it has
		final List<String> wrongInserts = new ArrayList<String>();
		TableModelListener inserts = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Flags any insert whose last row is not the store's current last row.
				if (e.getType() == TableModelEvent.INSERT && e.getLastRow() != store.getRowCount() - 1) {
					wrongInserts.add(e.getFirstRow() + "-" + e.getLastRow() + " of " + store.getRowCount());
				}
			}
		};
		store.addTableModelListener(inserts);
		GuiTestSupport.load(frame, store, 3, a, b);
		store.removeTableModelListener(inserts);
		assertEquals("[]", wrongInserts.toString());

		assertEquals("first", store.getLoggingEntry(0).getRenderedMessage());
		assertEquals("second", store.getLoggingEntry(1).getRenderedMessage());
		assertEquals("WARN", store.getLoggingEntry(1).getLevel().toString());
		assertEquals("worker", store.getLoggingEntry(1).getThreadName());
		assertEquals("com.acme.Beta", store.getLoggingEntry(2).getLoggerName());
		assertTrue(store.getLoggingEntry(2).getThrowableStrRep()[0].contains("boom"));
		// Every logger starts with "com", so the tree root has a single child.
		assertEquals(1, frame.getLoggerTreeModel().getChildCount(frame.getLoggerTreeModel().getRoot()));
	}

	@Test
	public void savedBinAndXmlFilesLoadBack() throws Exception {
		GuiTestSupport.load(frame, store, 2, GuiTestSupport.write("c.log",
				"2024-01-02 11:00:00,000 INFO  [main] com.acme.Gamma - one",
				"2024-01-02 11:00:00,000 DEBUG [main] com.acme.Gamma - two"));
		// Both lines share the same time, so the comparison with 0 checks that the full extended
		// stamp of the second entry survived saving and reloading.
		TimeStamp second = store.getLoggingEntry(1).getExtendedTimeStamp();
		for (String name : new String[] { "saved.bin", "saved.xml" }) {
			File file = new File(name).getAbsoluteFile();
			file.delete();
			// One pass writes saved.bin and the other saved.xml; join waits until the writer
			// thread has finished the file before the rows are cleared.
			LogFileWriter writer = new LogFileWriter(file, null);
			writer.start();
			writer.join();

			clickToolbar("Clear");
			GuiTestSupport.waitForRows(store, 0);
			GuiTestSupport.load(frame, store, 2, file);
			assertEquals("two", store.getLoggingEntry(1).getRenderedMessage());
			assertEquals(0, second.compare(store.getLoggingEntry(1).getExtendedTimeStamp()));
		}
	}

	@Test
	public void unloadRemovesExactlyTheEntriesOfTheChosenFile() throws Exception {
		File x = GuiTestSupport.write("x.log", "2024-01-02 12:00:00,000 INFO  [main] com.acme.X - from x");
		File xy = GuiTestSupport.write("x.log.1", "2024-01-02 12:00:01,000 INFO  [main] com.acme.X - from x.log.1");
		GuiTestSupport.load(frame, store, 2, x, xy);

		// The menu item opens a modal dialog, so it is clicked later; onEdt would otherwise wait
		// on a dialog that nobody can answer.
		GuiTestSupport.clickLater(GuiTestSupport.menuItem(frame, "File", "Unload files"));
		// The entry labelled "0 " is x.log. Only its single entry may go, even though its name is
		// a prefix of x.log.1.
		GuiTestSupport.answerFileSelection("Unload", "0 ");
		GuiTestSupport.waitForRows(store, 1);
		assertEquals("from x.log.1", store.getLoggingEntry(0).getRenderedMessage());
	}

	@Test
	public void loggerTreeCheckBoxesAndSubtreeMenuHideAndShowEntries() throws Exception {
		GuiTestSupport.load(frame, store, 3, GuiTestSupport.write("t.log",
				"2024-01-02 13:00:00,000 INFO  [main] com.acme.Alpha - a",
				"2024-01-02 13:00:01,000 INFO  [main] com.acme.Beta - b",
				"2024-01-02 13:00:02,000 INFO  [main] org.other.Gamma - c"));
		final JTree tree = GuiTestSupport.onEdt(new Callable<JTree>() {
			public JTree call() {
				return GuiTestSupport.find(frame.getDesktopPane().getAllFrames()[0], JTree.class);
			}
		});

		// unticking "org"
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				tree.expandRow(0);
				// Once the root is expanded, row 2 is the "org" node. Editing it yields the check
				// box editor, and clicking that box unticks the node.
				tree.startEditingAtPath(tree.getPathForRow(2));
				((AbstractButton) ((DefaultCellEditor) tree.getCellEditor()).getComponent()).doClick();
				return null;
			}
		});
		// Only org.other.Gamma is hidden, so 2 of the 3 rows remain.
		GuiTestSupport.waitForRows(store, 2);

		// Deactivate Subtree on "com", then Activate All
		Rectangle row = tree.getRowBounds(1);
		// Row 1 is "com"; deactivating its subtree hides Alpha and Beta, and "org" is already off,
		// so no rows remain.
		GuiTestSupport.clickPopupItem(tree, row.x + 5, row.y + 5, "Deactivate Subtree");
		GuiTestSupport.waitForRows(store, 0);
		clickToolbar("Activate All");
		GuiTestSupport.waitForRows(store, 3);
	}

	@Test
	public void saveDialogWritesTheChosenKindAndAddsTheExtension() throws Exception {
		GuiTestSupport.load(frame, store, 1, GuiTestSupport.write("h.log",
				"2024-01-02 14:00:00,000 WARN  [main] com.acme.Html - to html"));
		final File html = new File("exported.html").getAbsoluteFile();
		html.delete();

		final FileSaver saver = GuiTestSupport.field(frame, "fileSaver");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The save dialog is modal, so it is opened later and the chooser is then found
				// among the open windows.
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
				// Selects whichever choosable filter accepts an .html name. The file name given
				// carries no extension, yet the test expects exported.html to be written.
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
				// The file is written in the background, so the test waits for the closing tag
				// rather than just any content.
				return html.length() > 0
						&& new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("</html>");
			}
		});
		String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		// The exported time uses a dot before the milliseconds, where the log line used a comma.
		assertTrue(text.contains("<td>2024-01-02 14:00:00.000"));
		assertTrue(text.contains("to html"));
	}

	@Test
	public void followReadsAppendedLinesUntilStoppedAndMoreReadsThemOnce() throws Exception {
		File f = GuiTestSupport.write("f.log", "2024-01-02 15:00:00,000 INFO  [main] com.acme.F - one");
		GuiTestSupport.load(frame, store, 1, f);

		clickToolbar("Follow");
		GuiTestSupport.append(f, "2024-01-02 15:00:01,000 INFO  [main] com.acme.F - two");
		GuiTestSupport.waitForRows(store, 2);
		clickToolbar("Stop");
		// Waiting until the loader is idle after Stop ensures the follow cannot pick up "three".
		// More must then read it exactly once, giving 3 rows, not 4.
		GuiTestSupport.waitForIdle(frame);
		GuiTestSupport.append(f, "2024-01-02 15:00:02,000 INFO  [main] com.acme.F - three");
		clickToolbar("More");
		GuiTestSupport.waitForRows(store, 3);
		assertEquals("three", store.getLoggingEntry(2).getRenderedMessage());
	}

	@Test
	public void clearKeepsTheTreeClearInclTreeEmptiesItAndForgetEndsFollowing() throws Exception {
		File g = GuiTestSupport.write("g.log", "2024-01-02 16:00:00,000 INFO  [main] com.acme.G - one");
		GuiTestSupport.load(frame, store, 1, g);

		clickToolbar("Clear");
		GuiTestSupport.waitForRows(store, 0);
		// A plain Clear leaves the logger tree untouched.
		assertEquals(1, frame.getLoggerTreeModel().getChildCount(frame.getLoggerTreeModel().getRoot()));
		// the file is still known: More reads what was appended
		GuiTestSupport.append(g, "2024-01-02 16:00:01,000 INFO  [main] com.acme.G - two");
		clickToolbar("More");
		GuiTestSupport.waitForRows(store, 1);
		// More reads only what was appended, so the cleared "one" does not come back.
		assertEquals("two", store.getLoggingEntry(0).getRenderedMessage());
		clickToolbar("Clear incl. Tree");
		GuiTestSupport.waitForRows(store, 0);
		assertEquals(0, frame.getLoggerTreeModel().getChildCount(frame.getLoggerTreeModel().getRoot()));

		clickToolbar("Clear incl. Tree & Forget");
		GuiTestSupport.waitForRows(store, 0);
		assertFalse(GuiTestSupport.button(frame.getContentPane(), "More").isEnabled());
		// After a forget, More is disabled both in the toolbar and in the reader.
		assertFalse(LogFileReader.getInstance().isMoreEnabled());
	}

	@Test
	public void recentFilesAreStoredNewestFirstLoadedAgainAndRemoved() throws Exception {
		final File file1 = GuiTestSupport.write("r1.log", "2024-01-02 17:00:00,000 INFO  [main] com.acme.R - from r1");
		File file2 = GuiTestSupport.write("r2.log", "2024-01-02 17:00:01,000 INFO  [main] com.acme.R - from r2");
		GuiTestSupport.load(frame, store, 1, file1);
		GuiTestSupport.load(frame, store, 2, file2);
		final String r1 = file1.toURI().toString();
		final String r2 = file2.toURI().toString();
		assertEquals(Arrays.asList(r2, r1), ConfigHelper.getRecentFiles().subList(0, 2));
		String config = new String(Files.readAllBytes(new File("lumberjack4logs.xml").toPath()), "UTF-8");
		// The stored config lists r2 before r1 as well.
		assertTrue(config.indexOf(r2) >= 0 && config.indexOf(r2) < config.indexOf(r1));

		clickToolbar("Clear");
		GuiTestSupport.waitForRows(store, 0);
		GuiTestSupport.waitForIdle(frame);
		GuiTestSupport.clickLater(GuiTestSupport.menuItem(frame, "File", "Load recent files"));
		// The dialog labels entries with their index followed by a space, so the index of r1 in
		// the recent list selects it.
		GuiTestSupport.answerFileSelection("Load", ConfigHelper.getRecentFiles().indexOf(r1) + " ");
		GuiTestSupport.waitForRows(store, 1);
		assertEquals("from r1", store.getLoggingEntry(0).getRenderedMessage());

		GuiTestSupport.clickLater(GuiTestSupport.menuItem(frame, "File", "Remove recent files"));
		// loading r1 again made it the newest
		GuiTestSupport.answerFileSelection("Remove", ConfigHelper.getRecentFiles().indexOf(r2) + " ");
		GuiTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ConfigHelper.getRecentFiles().contains(r2);
			}
		});
		assertEquals(r1, ConfigHelper.getRecentFiles().get(0));

		// a remote file among them offers no directory, the local ones do
		ConfigHelper.updateRecentFiles(Arrays.asList(new URI("sftp://user@localhost:2222/logs/remote.log")));
		GuiTestSupport.clickLater(GuiTestSupport.menuItem(frame, "File", "Select recent directory"));
		GuiTestSupport.answerFileSelection("Select", "0 ");
		GuiTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The load path is stored as a URI string, so it is turned back into a File before
				// being compared.
				return new File(new URI(ConfigHelper.getLoadPath())).equals(file1.getParentFile());
			}
		});
	}

	@Test
	public void theSelectedEntryShowsItsDetailsAndCopiesWithTheCustomLayout() throws Exception {
		GuiTestSupport.load(frame, store, 1, GuiTestSupport.write("d.log",
				"2024-01-02 18:00:00,000 ERROR [main] com.acme.D - broken",
				"java.lang.IllegalStateException: boom",
				"\tat com.acme.D.run(D.java:9)"));
		LogFrame logFrame = (LogFrame) frame.getDesktopPane().getAllFrames()[0];
		final JTable table = GuiTestSupport.field(logFrame, "logTable");
		JEditorPane details = GuiTestSupport.field(GuiTestSupport.field(logFrame, "detailsPanel"), "detailsPane");

		Rectangle row = GuiTestSupport.onEdt(new Callable<Rectangle>() {
			public Rectangle call() {
				table.setRowSelectionInterval(0, 0);
				// Selecting row 0 fills the details pane. Column 5's cell supplies the point for
				// the popup click.
				return table.getCellRect(0, 5, true);
			}
		});
		assertTrue(details.getText().contains("broken"));
		assertTrue(details.getText().contains("IllegalStateException: boom"));
		GuiTestSupport.clickPopupItem(table, row.x + 5, row.y + 5, "Copy (customized)");
		// the default custom copy layout is "%d{HH:mm:ss.SSS}  %m%n"
		assertEquals("18:00:00.000  broken" + Layout.LINE_SEP,
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void theChosenEncodingReadsTextLogsAndIsStored() throws Exception {
		File latin = new File("latin.log").getAbsoluteFile();
		// The file is written as ISO-8859-1, so é and ü are single bytes. Read as UTF-8, those
		// bytes are not valid, and the message no longer matches.
		Files.write(latin.toPath(), "2024-01-02 19:00:00,000 INFO  [main] com.acme.E - café Grüße\n".getBytes("ISO-8859-1"));
		for (String encoding : new String[] { "UTF-8", "ISO-8859-1" }) {
			GuiTestSupport.click(GuiTestSupport.menuItem(frame, "Encoding", encoding));
			GuiTestSupport.load(frame, store, 1, latin);
			assertEquals(encoding.equals("ISO-8859-1"), "café Grüße".equals(store.getLoggingEntry(0).getRenderedMessage()));
			// Forgetting the file makes the next pass load it anew under the other encoding.
			clickToolbar("Clear incl. Tree & Forget");
			GuiTestSupport.waitForRows(store, 0);
		}
		String config = new String(Files.readAllBytes(new File("lumberjack4logs.xml").toPath()), "UTF-8");
		// The encoding chosen last is saved to the config.
		assertTrue(config.contains("<charset>ISO-8859-1</charset>"));
		// Switches back so that tests after this one read their files as UTF-8.
		GuiTestSupport.click(GuiTestSupport.menuItem(frame, "Encoding", "UTF-8"));
	}

	/** Clicks the button once it is enabled (loading disables some). */
	private static void clickToolbar(final String text) throws Exception {
		// Returning the enabled state keeps waitFor polling while the button is disabled; the
		// click happens in the same event-thread call that found the button enabled.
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

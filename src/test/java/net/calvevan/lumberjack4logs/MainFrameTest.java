/*
 * Starts the program once for the whole class after deleting its config files, then uses the
 * shared MainFrame for both tests. The first test checks that the first start writes both XML
 * config files, opens exactly one LogFrame on the desktop and builds a menu bar with at least six
 * menus. The second test checks that each Help item opens a dialog with the expected title and a
 * known phrase in its text. Swing state is read on the event dispatch thread through
 * GuiTestSupport.onEdt, and dialogs and loaded pages are polled with GuiTestSupport.waitFor
 * because they can appear after the click returns.
 */
package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.text.Document;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainFrameTest {

	/**
	 * Set once in start and shared by every test of the class.
	 */
	private static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		// Deleting first makes this a first start, which the file checks in the first test rely
		// on.
		GuiTestSupport.deleteConfigFiles();
		frame = GuiTestSupport.startProgram();
	}

	@Test
	public void firstStartShowsTheWindowAndWritesTheConfigFiles() throws Exception {
		assertTrue(new File("lumberjack4logs.xml").isFile());
		assertTrue(new File("lumberjack4logs_parsers.xml").isFile());
		JInternalFrame[] logFrames = GuiTestSupport.onEdt(new Callable<JInternalFrame[]>() {
			public JInternalFrame[] call() {
				return frame.getDesktopPane().getAllFrames();
			}
		});
		assertEquals(1, logFrames.length);
		assertTrue(logFrames[0] instanceof LogFrame);
		assertTrue(frame.getJMenuBar().getMenuCount() >= 6);
	}

	@Test
	public void helpItemsShowTheirTextsAndAboutShowsTheVersion() throws Exception {
		// Each row holds the menu item label, the expected dialog title and a phrase expected in
		// the dialog's text; News must show the same version string that About checks below.
		String[][] items = { { "Readme", "Readme", "a viewer for log files" }, { "News", "News", "1.14.1" },
				{ "Release notes", "ReleaseNotes", "release notes" }, { "Plugin HowTo", "Plugin HowTo", "Plugin How-To" },
				{ "License", "License", "LumberJack4Logs" } };
		for (final String[] item : items) {
			GuiTestSupport.click(GuiTestSupport.menuItem(frame, "Help", item[0]));
			final JDialog dialog = showingDialog(item[1]);
			// a page may load in the background
			GuiTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Document text = GuiTestSupport.find(dialog.getContentPane(), JEditorPane.class).getDocument();
					return text.getText(0, text.getLength()).contains(item[2]);
				}
			});
		}
		GuiTestSupport.click(GuiTestSupport.menuItem(frame, "Help", "About"));
		// A JLabel found in the About dialog must read the program name followed by the version
		// that the News page also shows.
		assertEquals("LumberJack4Logs v1.14.1",
				GuiTestSupport.find(showingDialog("About").getContentPane(), JLabel.class).getText());
	}

	/**
	 * Scans Window.getWindows for a showing JDialog whose title equals the given one and returns
	 * null while there is none; running it under waitFor lets the dialog appear after the menu
	 * click has returned.
	 */
	private static JDialog showingDialog(final String title) throws Exception {
		return GuiTestSupport.waitFor(new Callable<JDialog>() {
			public JDialog call() {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
						return (JDialog) window;
					}
				}
				return null;
			}
		});
	}
}

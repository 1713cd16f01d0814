/*
 * Saves, resets and reloads a filter of two filter sets plus the Thread combo's history, checking
 * that the filter comes back the same. It checks the same for an explicit file, for the auto-saved
 * file on restart, and for a file named by a system property. The program is started once, and its
 * main frame, menu bar, first log frame and that frame's filter are held in static fields. Because
 * of this, every test runs against the same filter. fillFilter, resetAll and assertFilterIsBack
 * are the shared steps. resetAll also asserts that the reset really emptied everything, so a
 * passing check afterwards proves the load.
 */
package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import net.calvevan.lumberjack4logs.filter.SimpleFilter;
import net.calvevan.lumberjack4logs.gui.MainMenuBar;

import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilterFileTest {

	private static MainFrame frame;
	private static LogFrame logFrame;
	private static SimpleFilter filter;
	private static MainMenuBar menuBar;

	@BeforeClass
	public static void start() throws Exception {
		// Deletes the config and auto-saved filter files so that start-up cannot reload a filter
		// left over from an earlier run.
		GuiTestSupport.deleteConfigFiles();
		frame = GuiTestSupport.startProgram();
		menuBar = GuiTestSupport.field(frame, "mainMenuBar");
		logFrame = GuiTestSupport.onEdt(new Callable<LogFrame>() {
			public LogFrame call() {
				return (LogFrame) frame.getDesktopPane().getAllFrames()[0];
			}
		});
		// Reads the private logFilter field by reflection, searching the frame's class and then
		// its superclasses.
		filter = GuiTestSupport.field(logFrame, "logFilter");
	}

	/** Sets two filter sets, the second in the or-group, and types two threads into the Thread combo. */
	private static void fillFilter() throws Exception {
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				// Choosing "main" first only leaves it in the combo's history, while "worker",
				// chosen last, is the thread that assertFilterIsBack expects in set 0.
				GuiTestSupport.threadCombo(logFrame).setSelectedItem("main");
				GuiTestSupport.threadCombo(logFrame).setSelectedItem("worker");
				filter.setLevelWithFlags(Level.WARN, false, true);
				filter.setMessage1WithFlags("disk", true, false, true, true);
				filter.getCurrentFilterSet().setTraceFlags(false, true, true);
				// Adds the second set, which getFilterSet(1) refers to on the next line.
				filter.getNewFilterSet().setPartOfOrGroup(true);
				filter.getFilterSet(1).setLoggerWithFlags("com\\.acme", false, true, false);
				return null;
			}
		});
	}

	private static void assertFilterIsBack() {
		assertEquals(2, filter.getNumOfFilterSets());
		assertEquals(Level.WARN, filter.getFilterSet(0).getLevel());
		assertTrue(filter.getFilterSet(0).isLevelSingle());
		assertEquals("worker", filter.getFilterSet(0).getThread());
		assertEquals("disk", filter.getFilterSet(0).getMessage1());
		assertTrue(filter.getFilterSet(0).isMessage1Inverse() && filter.getFilterSet(0).isMessage1Or());
		assertTrue(filter.getFilterSet(0).isTraceYes() && filter.getFilterSet(0).isTraceMsg());
		assertTrue(filter.getFilterSet(1).isPartOfOrGroup());
		assertEquals("com\\.acme", filter.getFilterSet(1).getLogger());
		assertTrue(filter.getFilterSet(1).isLoggerRegExpr());
		// Also shows that the combo history, not only the filter sets, made the round trip.
		assertTrue(threadHistoryHoldsMain());
	}

	private static boolean threadHistoryHoldsMain() {
		HistoryComboBoxModel model = (HistoryComboBoxModel) GuiTestSupport.threadCombo(logFrame).getModel();
		for (int i = 0; i < model.getSize(); i++) {
			if ("main".equals(model.getElementAt(i).getValue())) {
				return true;
			}
		}
		return false;
	}

	private static void resetAll() throws Exception {
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				GuiTestSupport.menuItem(frame, "Filter", "Remove all filter sets").doClick();
				GuiTestSupport.menuItem(frame, "Filter", "Reset all combo boxes").doClick();
				return null;
			}
		});
		// Confirms the reset took effect, so the checks that follow can only pass if a load
		// restored the values.
		assertTrue(logFrame.areAllFilterSetsEmpty() && !threadHistoryHoldsMain());
	}

	@Test
	public void savedFilterFilesLoadBackAutoSaveReloadsAndThePropertyLoadsAFile() throws Exception {
		fillFilter();
		File file = new File("filters.xml");
		logFrame.saveAllFiltersAndCombos(file, true, true);
		resetAll();
		logFrame.loadFiltersAndCombos(file, true, true);
		assertFilterIsBack();

		// auto save on exit and auto reload at start
		GuiTestSupport.menuItem(frame, "Filter", "Auto reload auto saved").doClick();
		// Writes lumberjack4logs_FS_last.xml, which prepareFilter reads back now that auto reload
		// has been switched on.
		menuBar.autoSaveAllFiltersAndCombos();
		assertTrue(new File("lumberjack4logs_FS_last.xml").isFile());
		resetAll();
		menuBar.prepareFilter();
		assertFilterIsBack();

		// -Dnet.calvevan.lumberjack4logs.filter=FILE
		resetAll();
		// Auto reload is still on at this point, and both sources hold the same filter, so the
		// check proves that the property path loads it too.
		System.setProperty(MainMenuBar.FILTER_PROP_NAME, file.getPath());
		menuBar.prepareFilter();
		assertFilterIsBack();
	}

	@Test
	public void saveCurrentWritesOnlyTheCurrentSetAndLoadCombosOnlyTheCombos() throws Exception {
		// The other test may have run first and left filter sets behind.
		resetAll();
		fillFilter();
		File file = new File("current.xml");
		logFrame.saveCurrentFilterAndCombos(file, true, false);
		resetAll();
		logFrame.loadFiltersAndCombos(file, false, true);
		// Loading with the first flag false leaves every filter set empty.
		assertTrue(logFrame.areAllFilterSetsEmpty() && !threadHistoryHoldsMain());
		logFrame.loadFiltersAndCombos(file, true, true);
		// Only one set comes back, and it carries set 0's message text.
		assertEquals(1, filter.getNumOfFilterSets());
		assertEquals("disk", filter.getFilterSet(0).getMessage1());
	}
}

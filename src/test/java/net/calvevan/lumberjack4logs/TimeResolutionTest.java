/*
 * Loads one XML log4j event that carries a picos attribute. It checks that the extra
 * sub-millisecond digits show in the Time column and in text written by ExtendedPatternLayout. It
 * then runs the Options item that resets the displayed time resolution. The digits must then be
 * gone from the table value, the details pane and the layout output, and the table must be marked
 * for repaint.
 */
package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.RepaintManager;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.io.ExtendedPatternLayout;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;

import org.apache.log4j.Layout;
import org.junit.Test;

public class TimeResolutionTest {

	@Test
	public void subMillisecondDigitsAreShownAndSavedUntilTheResolutionIsReset() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		final MainFrame frame = GuiTestSupport.startProgram();
		FilteredLoggingStore store = GuiTestSupport.firstStore(frame);
		// The event's picos value must make the Time column end in .000123456, that is six digits
		// after the usual three millisecond digits.
		GuiTestSupport.load(frame, store, 1, GuiTestSupport.write("pico.xml",
				"<log4j:event logger=\"com.acme.Pico\" timestamp=\"1704189600000\" picos=\"123456000\" level=\"INFO\" thread=\"main\">",
				"<log4j:message>fine grained</log4j:message>",
				"</log4j:event>"));
		LogFrame logFrame = (LogFrame) frame.getDesktopPane().getAllFrames()[0];
		final JTable table = GuiTestSupport.field(logFrame, "logTable");
		JEditorPane details = GuiTestSupport.field(GuiTestSupport.field(logFrame, "detailsPanel"), "detailsPane");
		LoggingEntry entry = store.getLoggingEntry(0);

		// the Time column shows six more digits, and a text pattern writes the same digits
		String time = store.getValueAt(0, FilteredLoggingStore.COLUMN_TIME).toString().trim();
		assertTrue(time, time.endsWith(".000123456"));
		// substring(11) keeps the time of day with its fraction, and the dot becomes the comma the
		// pattern writes, so the layout must write all nine fraction digits for the strings to be
		// equal.
		assertEquals(time.substring(11).replace('.', ',') + " fine grained" + Layout.LINE_SEP,
				new ExtendedPatternLayout("%d{HH:mm:ss,SSS} %m%n").format(entry));

		Rectangle repainted = GuiTestSupport.onEdt(new Callable<Rectangle>() {
			public Rectangle call() {
				table.setRowSelectionInterval(0, 0);
				// Flushing pending repaints first means any dirty region read after the menu click
				// comes from the reset itself.
				RepaintManager.currentManager(table).paintDirtyRegions();
				GuiTestSupport.menuItem(frame, "Options", "Reset displayed time resolution").doClick();
				// The dirty region is read in the same event dispatch task, before it can be
				// painted, so a non-empty rectangle shows the reset asked the table to repaint.
				return RepaintManager.currentManager(table).getDirtyRegion(table);
			}
		});
		// Cutting the last six characters drops the extra digits, e.g. .000123456 becomes .000.
		String shortTime = time.substring(0, time.length() - 6);
		assertFalse(repainted.isEmpty());
		// The column value carries one space on each side, which the earlier check removed with
		// trim.
		assertEquals(" " + shortTime + " ", store.getValueAt(0, FilteredLoggingStore.COLUMN_TIME));
		assertTrue(details.getText().contains(shortTime));
		assertFalse(details.getText().contains(time));
		assertEquals(shortTime.substring(11).replace('.', ',') + " fine grained" + Layout.LINE_SEP,
				new ExtendedPatternLayout("%d{HH:mm:ss,SSS} %m%n").format(entry));
	}
}

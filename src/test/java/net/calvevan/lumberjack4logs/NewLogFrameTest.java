/*
 * Opens a second log frame through the toolbar's action and checks three things. It shows the same
 * three entries as the first frame. It filters on its own. Column widths are still stored after
 * the first frame is closed. The action is taken from private fields with GuiTestSupport.field and
 * run on the event dispatch thread. The two internal frames are told apart by comparing their
 * stores with the first frame's store by identity.
 */
package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.table.TableColumn;

import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.junit.Test;

public class NewLogFrameTest {

	@Test
	public void aNewLogFrameShowsTheSameStoreWithItsOwnFilter() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		final MainFrame frame = GuiTestSupport.startProgram();
		FilteredLoggingStore first = GuiTestSupport.firstStore(frame);
		// Three lines, one of them from thread worker, so a thread filter in the second frame
		// should leave one row while the first frame keeps all three.
		GuiTestSupport.load(frame, first, 3, GuiTestSupport.write("n.log",
				"2024-01-02 10:00:00,000 INFO  [main] com.acme.N - a",
				"2024-01-02 10:00:01,000 INFO  [worker] com.acme.N - b",
				"2024-01-02 10:00:02,000 INFO  [main] com.acme.N - c"));

		final Action newLogFrame = GuiTestSupport.field(GuiTestSupport.field(frame, "mainToolbar"), "mNewLogFrameAction");
		final JInternalFrame[] frames = GuiTestSupport.onEdt(new Callable<JInternalFrame[]>() {
			public JInternalFrame[] call() {
				newLogFrame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
				return frame.getDesktopPane().getAllFrames();
			}
		});
		assertEquals(2, frames.length);
		// The code does not rely on the order getAllFrames returns, so the new frame is whichever
		// one does not hold the first store.
		final LogFrame second = (LogFrame) (((LogFrame) frames[0]).getLoggingStore() == first ? frames[1] : frames[0]);
		assertEquals(3, second.getLoggingStore().getRowCount());

		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				// Selecting worker in the second frame's thread combo sets that frame's filter;
				// the row count is awaited afterwards instead of read at once.
				GuiTestSupport.threadCombo(second).setSelectedItem("worker");
				return null;
			}
		});
		GuiTestSupport.waitForRows(second.getLoggingStore(), 1);
		assertEquals("b", second.getLoggingStore().getLoggingEntry(0).getRenderedMessage());
		// The first store still having three rows shows the thread filter belongs to the second
		// frame only.
		assertEquals(3, first.getRowCount());

		// with the first frame closed, a column resized in the second is still stored
		final LogFrame firstFrame = (LogFrame) (frames[0] == second ? frames[1] : frames[0]);
		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				// Closing the first frame before the resize checks that the stored layout comes
				// from the frame still open.
				firstFrame.setClosed(true);
				return null;
			}
		});
		final TableColumn column = GuiTestSupport.onEdt(new Callable<TableColumn>() {
			public TableColumn call() throws Exception {
				assertFalse(firstFrame.getLogTable().isShowing());
				TableColumn column = second.getLogTable().getColumnModel().getColumn(1);
				// as a drag in the header does: the table's next layout keeps the preferred width
				int width = column.getWidth() + 7;
				column.setPreferredWidth(width);
				column.setWidth(width);
				return column;
			}
		});
		// Stays -1 if no stored layout has this column's header name, which then fails the
		// comparison with the real width; if several layouts share the name, the last one wins.
		int stored = -1;
		for (ConfigHelper.ColumnLayout layout : ConfigHelper.getTableLayout()) {
			stored = layout.name().equals(column.getHeaderValue()) ? layout.width() : stored;
		}
		assertEquals(column.getWidth(), stored);
	}
}

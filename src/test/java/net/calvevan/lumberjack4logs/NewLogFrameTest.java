package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;

import org.junit.Test;

public class NewLogFrameTest {

	@Test
	public void aNewLogFrameShowsTheSameStoreWithItsOwnFilter() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		final MainFrame frame = GuiTestSupport.startProgram();
		FilteredLoggingStore first = GuiTestSupport.firstStore(frame);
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
		final LogFrame second = (LogFrame) (((LogFrame) frames[0]).getLoggingStore() == first ? frames[1] : frames[0]);
		assertEquals(3, second.getLoggingStore().getRowCount());

		GuiTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				GuiTestSupport.threadCombo(second).setSelectedItem("worker");
				return null;
			}
		});
		GuiTestSupport.waitForRows(second.getLoggingStore(), 1);
		assertEquals("b", second.getLoggingStore().getLoggingEntry(0).getRenderedMessage());
		assertEquals(3, first.getRowCount());
	}
}

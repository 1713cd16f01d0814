package net.calvevan.lumberjack4logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JInternalFrame;

import org.junit.Test;

public class MainFrameTest {

	@Test
	public void firstStartShowsTheWindowAndWritesTheConfigFiles() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		final MainFrame frame = GuiTestSupport.startProgram();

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
		GuiTestSupport.menuItem(frame, "Help", "About");
	}
}

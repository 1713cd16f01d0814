/*
 * Checks that after the level schema is switched to the Java one, a text log read by LogFileReader
 * gets the Jdk14Level objects for SEVERE and FINE. The levels are compared by identity. It also
 * checks that the lowest level becomes FINEST. The schema is updated before the read is triggered.
 */
package net.calvevan.lumberjack4logs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.calvevan.lumberjack4logs.GuiTestSupport;
import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.level.Jdk14Level;
import net.calvevan.lumberjack4logs.level.LevelWrapper;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.junit.Test;

public class LevelSchemaTest {

	@Test
	public void aLogLoadsWithTheLevelsOfTheChosenSchema() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		ConfigHelper.updateLevelSchema(LevelWrapper.LEVEL_SCHEMA_JAVA);
		File log = GuiTestSupport.write("jul.log",
				"2024-01-02 10:00:00,000 SEVERE [main] com.acme.Alpha - broken",
				"2024-01-02 10:00:01,000 FINE [main] com.acme.Alpha - detail");

		LogFileReader.getInstance().triggerTask(new URI[] { log.toURI() }, null, null);
		// The read runs in the background, so the test waits until the shared LoggingStore holds
		// both entries.
		GuiTestSupport.waitForEntries(2);

		// Copying into a list gives index access in store order for the two lines.
		List<LoggingEntry> entries = new ArrayList<LoggingEntry>(LoggingStore.getInstance().getLoggingEntries());
		assertSame(Jdk14Level.SEVERE, entries.get(0).getLevel());
		assertSame(Jdk14Level.FINE, entries.get(1).getLevel());
		assertEquals("FINEST", LevelWrapper.getLowestLevel().toString());
	}
}

/*
 * Tests LoggingReceiver, a thread that listens on a port for log4j SocketAppender connections. One
 * test sends an error event with NDC, exception and location info from each of two loggers. It
 * checks the fields that arrive in the shared LoggingStore. The other test checks that stopThread
 * ends a receiver still waiting for a connection and releases its port.
 */
package net.calvevan.lumberjack4logs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.calvevan.lumberjack4logs.GuiTestSupport;
import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.net.SocketAppender;
import org.junit.Test;

public class LoggingReceiverTest {

	@Test
	public void eventsFromSocketAppendersReachTheStore() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		// Binding to port 0 picks a free port, and closing the probe leaves it for the receiver.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		new LoggingReceiver(port).start();

		for (String name : new String[] { "sender.one", "sender.two" }) {
			Logger sender = Logger.getLogger(name);
			// Additivity off keeps these events away from any appenders of parent loggers, so only
			// the socket appender handles them.
			sender.setAdditivity(false);
			SocketAppender appender = new SocketAppender("localhost", port);
			appender.setLocationInfo(true);
			sender.addAppender(appender);
			// The NDC is pushed only around the call, so each event carries ctx and the test
			// thread's NDC is empty again afterwards.
			NDC.push("ctx");
			sender.error("failed in " + name, new IllegalStateException("boom"));
			NDC.pop();
			// Each appender is closed before the next logger opens its own connection.
			appender.close();
		}

		GuiTestSupport.waitForEntries(2);
		List<LoggingEntry> entries = new ArrayList<LoggingEntry>(LoggingStore.getInstance().getLoggingEntries());
		assertEquals(2, entries.size());
		assertTrue(LoggingStore.getInstance().getLoggers().contains("sender.two"));
		LoggingEntry entry = entries.get(0);
		assertEquals("ERROR", entry.getLevel().toString());
		assertEquals("ctx", entry.getNDC());
		// The events are logged on this test thread, so the received thread name must be its name.
		assertEquals(Thread.currentThread().getName(), entry.getThreadName());
		assertTrue(entry.getRenderedMessage().startsWith("failed in sender."));
		assertTrue(entry.getThrowableStrRep()[0].contains("boom"));
		// Entries received over the socket carry SOCKET as their input file name.
		assertEquals("SOCKET", entry.getInputFilename());
	}

	@Test
	public void stopThreadEndsTheWaitingReceiverAndFreesItsPort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		LoggingReceiver receiver = new LoggingReceiver(port);
		receiver.start();
		Thread.sleep(300); // waiting for a connection
		receiver.stopThread();
		receiver.join(5000);
		assertFalse(receiver.isAlive());
		// Binding the same port again succeeds only if the receiver released it; otherwise the
		// ServerSocket constructor throws and the test fails.
		new ServerSocket(port).close();
	}
}

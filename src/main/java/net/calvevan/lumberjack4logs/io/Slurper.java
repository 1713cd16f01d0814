/*
 * Reads serialized log records from one socket connection and appends each one to the shared
 * LoggingStore. It keeps going until the stream ends, an error occurs or a stop is requested, and
 * then closes the socket. Deserialization goes through a filtered ObjectInputStream that loads
 * only classes under a fixed set of package prefixes. The same filter is used for binary log
 * files.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class Slurper implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(Slurper.class);

	/**
	 * These are plain string prefixes, so "net.calvevan.lumberjack4logs" also admits packages
	 * whose names merely start with it, such as lumberjack4logs2.
	 */
	private static final String[] ACCEPTED_CLASS_PREFIXES = {
			"java.lang.",
			"java.util.",
			"org.apache.log4j.",
			"net.calvevan.lumberjack4logs"
	};

	private final Socket mClient;
	private final LoggingStore loggingStore;

	/**
	 * Checked only between objects, so a thread blocked in readObject keeps waiting until data or
	 * an error arrives.
	 */
	private volatile boolean stop;

	Slurper(final Socket aClient) {
		this.mClient = aClient;
		this.loggingStore = LoggingStore.getInstance();
	}
	
	public void stopThread() {
		stop = true;
	}

	/**
	 * Also used for bin files, which hold the same objects.
	 */
	static ObjectInputStream createObjectInputStream(final InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// The check runs before the class is loaded, so a rejected name ends the read with
				// an InvalidClassException.
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Class not accepted for logging events");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private static boolean isAcceptedClass(final String className) {
		String name = className;
		final boolean isArray = name.startsWith("[");
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (isArray) {
			// Once the brackets are stripped, a primitive array leaves a single type letter, so
			// "[[I" becomes "I" and is accepted.
			if (name.length() == 1) {
				return true;
			}
			if (name.startsWith("L") && name.endsWith(";")) {
				// Object arrays are judged by their element class, so "[Ljava.lang.String;"
				// becomes "java.lang.String".
				name = name.substring(1, name.length() - 1);
			}
		}
		for (final String prefix : ACCEPTED_CLASS_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		try {
			final ObjectInputStream ois = createObjectInputStream(mClient.getInputStream());
			while (!this.stop) {
				final Object entry = ois.readObject();
				// Any object that is not a LoggingEntry is cast to LoggingEvent; any other type
				// raises a ClassCastException and ends the connection.
				final LoggingEntry loggingEntry = entry instanceof LoggingEntry ? (LoggingEntry) entry : LogEntryCreator
						.createLogEntry((LoggingEvent) entry);
				loggingEntry.setInputFilename("SOCKET");
				loggingStore.appendLoggingEntry(loggingEntry);
			}
		} catch (final EOFException e) {
			LOGGER.info("Reached EOF, closing connection");
		} catch (final SocketException e) {
			LOGGER.info("Caught SocketException, closing connection");
		} catch (final IOException e) {
			LOGGER.warn("Got IOException, closing connection", e);
		} catch (final ClassNotFoundException e) {
			LOGGER.warn("Got ClassNotFoundException, closing connection", e);
		} catch (final ClassCastException e) {
			LOGGER.warn("Got an object that is no logging event, closing connection", e);
		}
		// Reached after the loop stops or after any of the handled exceptions, so the socket is
		// closed in each of those cases.
		try {
			mClient.close();
		} catch (final IOException e) {
			LOGGER.warn("Error closing connection", e);
		}
	}

}

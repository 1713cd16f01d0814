/*
 * Parser tests that need no window. They cover BinaryLogFileReader probing a file of serialized
 * objects of another class, and Log4jTextParser with a date pattern that starts with quoted text.
 * They also cover a RegexTextParser built from two Lines configurations, one of which is a reset
 * trigger.
 */
package net.calvevan.lumberjack4logs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

import acme.Foreign;

import org.junit.Test;

public class ParsingTest {

	@Test
	public void probingABinFileReadsNoObjectOfAnotherClass() throws Exception {
		File file = File.createTempFile("foreign", ".bin");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(new Foreign());
		out.close();

		// The probe must report the file as unreadable and must leave the static flag Foreign.read
		// false.
		assertFalse(new BinaryLogFileReader(null).tryToRead(file.toURI(), 0));
		assertFalse(Foreign.read);
	}

	@Test
	public void aDateFormatMayBeginWithQuotedText() {
		Log4jTextParser parser = new Log4jTextParser("quoted", "%d{'at 'HH:mm:ss} %m%n");
		parser.reset("q.log");
		// The quoted 'at ' is literal text in the date pattern, so the line must begin with at
		// before the time.
		assertTrue(parser.isFirstLineAppropriate("at 10:00:00 hello"));
		assertEquals("[hello]", parse(parser, "at 10:00:00 hello").toString());
	}

	@Test
	public void aResetTriggerKeepsTheEventBeforeItAndTheTimeStampOptions() {
		RegexTextParser parser = new RegexTextParser() {
			{
				// The first configuration takes lines that start with a digit and uses the text
				// after the number as the message; the second takes lines that start with === and
				// is a reset trigger.
				initialize(new Configuration[] { new Lines("^\\d", "\\d+ (.*)", false), new Lines("^===", "=== (.*)", true) });
			}

			public String getTitle() {
				return "lines";
			}

			public String getAuthor() {
				return "test";
			}

			public String getVersion() {
				return "1";
			}

			public String getDescription() {
				return "";
			}

			public String getReleaseNotes() {
				return "";
			}
		};
		parser.reset("r.log");
		// This option must survive the reset trigger: the check after parsing requires c's time
		// stamp to be later than b's, both of which come after the restart.
		parser.setEnsureIncreasingTimeStamps(true);

		List<LoggingEntry> entries = new ArrayList<LoggingEntry>();
		// a, the event before the trigger, is still emitted, the restart line becomes its own
		// event, and b and c follow in order.
		assertEquals("[a, restart, b, c]", parse(parser, entries, "1 a", "=== restart", "2 b", "3 c").toString());
		assertTrue(entries.get(3).getExtendedTimeStamp().compare(entries.get(2).getExtendedTimeStamp()) > 0);
	}

	/** Lines opened by the begin regex; the message is the first group. */
	private static class Lines extends RegexTextParser.Configuration {
		private final String begin;
		private final String complete;
		private final boolean resetTrigger;

		Lines(String begin, String complete, boolean resetTrigger) {
			this.begin = begin;
			this.complete = complete;
			this.resetTrigger = resetTrigger;
		}

		public String getFindBeginOfNewEventRegex() {
			return begin;
		}

		public String getMatchCompleteEventRegex() {
			return complete;
		}

		public String getMessage() {
			return getGroup(1);
		}

		public boolean isResetTrigger() {
			return resetTrigger;
		}
	}

	/**
	 * Overload for callers that need only the messages.
	 */
	private static List<String> parse(RegexTextParser parser, String... lines) {
		return parse(parser, new ArrayList<LoggingEntry>(), lines);
	}

	/** Feeds the lines and the end of input as TextLogFileReader does; gives the messages. */
	private static List<String> parse(RegexTextParser parser, List<LoggingEntry> entries, String... lines) {
		List<String> messages = new ArrayList<String>();
		// Arrays.copyOf appends one null slot, and that null is the end-of-input line fed last.
		String[] input = java.util.Arrays.copyOf(lines, lines.length + 1);
		for (String line : input) {
			parser.addLine(line);
			// getEntry is drained until it gives null, so every event finished by a line is
			// collected, whatever their number.
			for (LoggingEntry entry = parser.getEntry(); entry != null; entry = parser.getEntry()) {
				entries.add(entry);
				messages.add(entry.getRenderedMessage());
			}
		}
		return messages;
	}
}

/*
 * Unit tests of SimpleFilter and its filter sets. Each test builds entries with LogEntryCreator
 * and sets fields on the filter's current set through the set...WithFlags methods. It then checks
 * matches for several entries at once. The fields covered are level, thread, logger, context,
 * location, message, stack trace and time bounds. The tests also cover how the three message
 * filters combine, how an invalid regular expression is handled, how a filter matches with several
 * sets in an OR group and how removing a set notifies listeners. JUnit makes a new instance for
 * each test, so filter and set start fresh every time.
 */
package net.calvevan.lumberjack4logs.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.event.ChangeEvent;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.io.LogEntryCreator;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;
import org.junit.Test;

public class SimpleFilterSetTest {

	private static final long T0 = 1704189600000L; // 2024-01-02 10:00:00 UTC

	private final SimpleFilter filter = new SimpleFilter();
	/**
	 * The set that the matches helper checks; it is the filter's current set when each test
	 * begins.
	 */
	private final SimpleFilterSet set = filter.getCurrentFilterSet();

	/**
	 * Every entry gets the same fixed location array, which the location filter matches as the
	 * text Alpha.java:42.
	 */
	private static LoggingEntry entry(long millis, String level, String logger, String thread, String ndc,
			String message, String[] trace) {
		return LogEntryCreator.createLogEntry(new TimeStamp(millis), level, logger, thread, ndc, message, trace,
				new String[] { "Alpha.java", "com.acme.Alpha", "run", "42" });
	}

	/**
	 * Fixed time, logger, thread main, context user=anna and no trace, so only level and message
	 * vary between these entries.
	 */
	private static LoggingEntry entry(String level, String message) {
		return entry(T0, level, "com.acme.Alpha", "main", "user=anna", message, null);
	}

	@Test
	public void levelIsAThresholdOrSingleAndCanBeInverted() {
		LoggingEntry debug = entry("DEBUG", "d");
		LoggingEntry warn = entry("WARN", "w");
		LoggingEntry error = entry("ERROR", "e");

		// The first flag inverts and the second selects a single level instead of a threshold.
		// WARN as a threshold passes WARN and ERROR, and as a single level it passes only WARN.
		// The inverted forms give the complement of each.
		set.setLevelWithFlags(Level.WARN, false, false);
		assertEquals("[false, true, true]", matches(debug, warn, error));
		set.setLevelWithFlags(Level.WARN, false, true);
		assertEquals("[false, true, false]", matches(debug, warn, error));
		set.setLevelWithFlags(Level.WARN, true, false);
		assertEquals("[true, false, false]", matches(debug, warn, error));
		set.setLevelWithFlags(Level.WARN, true, true);
		assertEquals("[true, false, true]", matches(debug, warn, error));
	}

	@Test
	public void textFiltersIgnoreWhiteSpaceAndCaseUnlessAskedAndCanUseRegularExpressions() {
		LoggingEntry e = entry("INFO", "m");

		set.setThreadWithFlags(" M a I n ", false, false, false);
		assertTrue(set.matches(e));
		set.setThreadWithFlags("Main", false, false, true);
		assertFalse(set.matches(e));
		// The first flag inverts, turning the case-sensitive miss into a match.
		set.setThreadWithFlags("Main", true, false, true);
		assertTrue(set.matches(e));
		set.resetThreadAndFlags();

		// The middle flag turns on regular expressions; ^com\\.ACME\\. matches the logger while
		// case is ignored and misses once case counts.
		set.setLoggerWithFlags("^com\\.ACME\\.", false, true, false);
		assertTrue(set.matches(e));
		set.setLoggerWithFlags("^com\\.ACME\\.", false, true, true);
		assertFalse(set.matches(e));
		set.resetLoggerAndFlags();

		set.setContextWithFlags("user=anna", false, false, false);
		assertTrue(set.matches(e));
		// Alpha.java:42 is found in the fixed location every entry carries, and Beta is not.
		set.setLocationWithFlags("Alpha.java:42", false, false, false);
		assertTrue(set.matches(e));
		set.setLocationWithFlags("Beta", false, false, false);
		assertFalse(set.matches(e));
	}

	@Test
	public void anInvalidRegularExpressionSwitchesOnlyItsOwnFilterOff() {
		LoggingEntry pie = entry("INFO", "apple pie");
		LoggingEntry cake = entry("INFO", "plum cake");

		// Only the message filter is valid. The thread and logger patterns have unbalanced
		// brackets and are set as regular expressions. Since apple pie still passes and plum cake
		// still fails on its message, each broken pattern switches only its own filter off.
		set.setMessage1WithFlags("pie", false, false, false, false);
		set.setThreadWithFlags("worker[", false, true, false);
		set.setLoggerWithFlags("com.(acme", false, true, false);
		assertEquals("[true, false]", matches(pie, cake));
	}

	@Test
	public void messageFiltersSearchTheStackTraceOnlyWithTheMsgFlag() {
		LoggingEntry e = entry(T0, "ERROR", "l", "t", null, "failed", new String[] { "java.io.IOException: disk full" });

		// The trace text is not searched by the message filter until the third flag of
		// setTraceFlags is on.
		set.setMessage1WithFlags("disk full", false, false, false, false);
		assertFalse(set.matches(e));
		set.setTraceFlags(false, false, true);
		assertTrue(set.matches(e));
		// With the trace searched, inverting the message filter through its first flag makes the
		// entry fail.
		set.setMessage1WithFlags("disk full", true, false, false, false);
		assertFalse(set.matches(e));
	}

	@Test
	public void messageFiltersAreAndedUnlessTheOrFlagsSaySo() {
		LoggingEntry apple = entry("INFO", "apple pie");
		LoggingEntry pear = entry("INFO", "pear pie");
		LoggingEntry plum = entry("INFO", "plum cake");

		// Message 1 and 2 are ANDed: only apple pie holds both apple and pie.
		set.setMessage1WithFlags("apple", false, false, false, false);
		set.setMessage2WithFlags("pie", false, false, false, false);
		assertEquals("[true, false, false]", matches(apple, pear, plum));

		// one "or": message 1 or message 3, and message 2
		set.setMessage1WithFlags("apple", false, false, false, true);
		// apple pie passes through message 1 and pear pie through message 3, and both hold pie for
		// message 2; plum cake fails message 2.
		set.setMessage3WithFlags("pear", false, false, false, false);
		assertEquals("[true, true, false]", matches(apple, pear, plum));

		// two "or"s: any of the three
		set.setMessage2WithFlags("cake", false, false, false, true);
		// message 2 now also matches cake, so plum cake passes, and the pie entries still pass
		// through message 1 or 3.
		assertEquals("[true, true, true]", matches(apple, pear, plum));
	}

	@Test
	public void timeBoundsAreInclusiveUnlessExclusiveAndTwoInverseBoundsMeanOutside() {
		LoggingEntry early = entry(T0, "INFO", "l", "t", null, "early", null);
		LoggingEntry middle = entry(T0 + 1000, "INFO", "l", "t", null, "middle", null);
		LoggingEntry late = entry(T0 + 2000, "INFO", "l", "t", null, "late", null);
		// Bounds are written with the displayed time format; early lies on the from bound, late on
		// the to bound and middle one second inside.
		String from = new DisplayedTimeStampFormat().format(new TimeStamp(T0));
		String to = new DisplayedTimeStampFormat().format(new TimeStamp(T0 + 2000));

		// From the results, the flags read as invert and exclusive. Inclusive bounds keep all
		// three entries, and exclusive ones drop the two lying on the bounds. Inverting both
		// exclusive bounds keeps only the entries outside the open interval, which are the two on
		// the bounds.
		set.setTimeFromWithFlags(from, false, false);
		set.setTimeToWithFlags(to, false, false);
		assertEquals("[true, true, true]", matches(early, middle, late));
		set.setTimeFromWithFlags(from, false, true);
		set.setTimeToWithFlags(to, false, true);
		assertEquals("[false, true, false]", matches(early, middle, late));
		set.setTimeFromWithFlags(from, true, true);
		set.setTimeToWithFlags(to, true, true);
		assertEquals("[true, false, true]", matches(early, middle, late));
	}

	@Test
	public void stackFilterKeepsEntriesWithOrWithoutATrace() {
		LoggingEntry plain = entry("INFO", "plain");
		LoggingEntry traced = entry(T0, "ERROR", "l", "t", null, "traced", new String[] { "java.lang.Error" });

		// The second flag keeps only entries with a trace; adding the first flag inverts this, so
		// only the plain entry passes.
		set.setTraceFlags(false, true, false);
		assertEquals("[false, true]", matches(plain, traced));
		set.setTraceFlags(true, true, false);
		assertEquals("[true, false]", matches(plain, traced));
	}

	@Test
	public void anEntryMatchesAnOrGroupWhenAnyOfItsSetsMatches() {
		LoggingEntry warn = entry("WARN", "w");
		LoggingEntry info = entry("INFO", "hello");

		// The first set passes WARN and above, and the second, from getNewFilterSet, passes
		// messages holding hello. info does not match while only the first set is in the OR group.
		// After set 1 is selected and marked as well, matching either set is enough.
		set.setLevelWithFlags(Level.WARN, false, false);
		filter.setPartOfOrGroup(true);
		SimpleFilterSet second = filter.getNewFilterSet();
		second.setMessage1WithFlags("hello", false, false, false, false);
		assertFalse(filter.matches(info));
		filter.selectCurrentSet(1);
		filter.setPartOfOrGroup(true);
		assertTrue(filter.matches(warn));
		assertTrue(filter.matches(info));
	}

	@Test
	public void removingTheCurrentFirstSetTellsTheListeners() {
		// A one-element array lets the anonymous listener count calls, since it can only capture a
		// final local.
		final int[] changes = new int[1];
		filter.addLoggingFilterListener(new LoggingFilterListener() {
			public void filterChanged(ChangeEvent e, boolean forceReparse) {
				changes[0]++;
			}
		});
		set.setLevelWithFlags(Level.WARN, false, false);
		filter.getNewFilterSet();
		// Reset after the setup changes so only notifications caused by the removal are counted.
		changes[0] = 0;
		filter.removeFilterSet(0);
		assertEquals(1, changes[0]);
		// Set 0 held the WARN threshold; once it is removed, a DEBUG entry passes, so the
		// remaining set has no level filter.
		assertTrue(filter.matches(entry("DEBUG", "d")));
	}

	/**
	 * Runs the current set, not the whole filter, over the entries and renders the results like
	 * [true, false] for the assertions.
	 */
	private String matches(LoggingEntry... entries) {
		boolean[] result = new boolean[entries.length];
		for (int i = 0; i < entries.length; i++) {
			result[i] = set.matches(entries[i]);
		}
		return java.util.Arrays.toString(result);
	}
}

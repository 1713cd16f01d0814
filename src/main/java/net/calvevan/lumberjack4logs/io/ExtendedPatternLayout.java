/*
 * Extends log4j's pattern layout so dates print digits below the millisecond. When the parser is
 * built, it reads the number of extra digits from TimeResolutionHelper. If that number is above
 * zero, each run of S in every %d{...} date format becomes SSS followed by a quoted placeholder
 * character. format then replaces each placeholder with that many leading digits of the entry's
 * picos value. The digit count is fixed when the parser is built, and format casts every event to
 * LoggingEntry.
 */
package net.calvevan.lumberjack4logs.io;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Enhances the time format, so that picoseconds show up.
 *
 */
public class ExtendedPatternLayout extends PatternLayout {

    /** A %d conversion, with or without format modifiers; group 1 is its date format. */
    private static final String TIME_PATTERN = "%[-.\\d]*d\\{([^}]*)\\}";
    /** The milliseconds of a date format; not the S inside the names ISO8601 and ABSOLUTE. */
    private static final String DIGITS_PATTERN = "(?<![A-Z])S+";
    /**
     * Every millisecond run becomes exactly three digits, so both S and SSSS print as SSS.
     */
    private static final String EXTENDED_DIGITS_PATTERN = "SSS";
    /** A Unicode noncharacter, which no log text holds; the date format keeps it as literal text. */
    private static final String PLACEHOLDER = "\uFFFF";
    /**
     * The quotes keep the placeholder as literal text in the date format, so it reaches the output
     * unchanged.
     */
    private static final String DIGITS_PATTERN_WITH_PLACEHOLDER = EXTENDED_DIGITS_PATTERN + "'" + PLACEHOLDER + "'";

    /**
     * Nine zero-padded digits, e.g. picos 42000 gives 000042000, and with 3 extra digits 000 is
     * inserted.
     */
    private final NumberFormat digitsFormat = new DecimalFormat("000000000");
    /**
     * Set by createPatternParser, which the PatternLayout constructor calls before this class's
     * field initializers run, so giving these two fields initializers would overwrite what it set.
     */
    private boolean enhance;
    private int numOfAdditionalTimeDigits;

    public ExtendedPatternLayout(String pattern) {
        super(pattern);
    }

    @Override
    protected PatternParser createPatternParser(String pattern) {
        numOfAdditionalTimeDigits = TimeResolutionHelper.getNumberOfAdditionalTimeDigits();
        enhance = numOfAdditionalTimeDigits > 0;
        return super.createPatternParser(enhance ? enhancePattern(pattern) : pattern);
    }

    /**
     * Trace for %d{HH:mm:ss,SSS} %m: the date format starts at 3, its S run at 12, so the builder
     * gets %d{HH:mm:ss, then SSS and the quoted placeholder, then the rest } %m.
     */
    private String enhancePattern(String pattern) {
        Matcher timeMatcher = Pattern.compile(TIME_PATTERN).matcher("");
        Matcher digitMatcher = Pattern.compile(DIGITS_PATTERN).matcher("");
        StringBuilder buffer = new StringBuilder();
        int start, end;
        start = end = 0;
        String context, numPattern;
        timeMatcher.reset(pattern);
        while (timeMatcher.find()) {
            context = timeMatcher.group(1);
            // An empty %d{} stops the scan; from there on the pattern is copied unchanged.
            if ((context == null) || context.isEmpty()) {
                break;
            }
            start = timeMatcher.start(1);
            buffer.append(pattern.substring(end, start));
            // Text before the date format has been copied, so the inner loop copies on from here.
            end = start;
            digitMatcher.reset(context);
            while (digitMatcher.find()) {
                numPattern = digitMatcher.group();
                if ((numPattern == null) || numPattern.isEmpty()) {
                    break;
                }
                // The S run's offset within the whole pattern, not just within the date format.
                start = timeMatcher.start(1) + digitMatcher.start();
                buffer.append(pattern.substring(end, start));
                end = start + numPattern.length();
                buffer.append(DIGITS_PATTERN_WITH_PLACEHOLDER);
            }
        }
        // Copies whatever follows the last replaced run.
        buffer.append(pattern.substring(end));
        return buffer.toString();
    }

    @Override
    public String format(LoggingEvent event) {
        String result = super.format(event);
        return enhance ? enhanceOutput(result, (LoggingEntry) event) : result;
    }

    private String enhanceOutput(String result, LoggingEntry logEntry) {
        // Every placeholder gets the same digits, so several %d conversions all show the same
        // sub-millisecond part.
        return result.replaceAll(PLACEHOLDER,
                digitsFormat.format(logEntry.getExtendedTimeStamp().picos()).substring(0, numOfAdditionalTimeDigits));
    }
}

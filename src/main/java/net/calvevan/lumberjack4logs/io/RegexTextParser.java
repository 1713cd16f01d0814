/*
 * Turns log text, fed one line at a time, into LoggingEntry objects using one or more
 * Configurations. Each Configuration pairs a regex that spots the first line of an event with a
 * regex that must match the whole buffered event. addLine buffers lines; when a line begins a new
 * event under an applicable Configuration, the buffer is parsed with the Configuration that began
 * it, and the new one becomes current. Subclasses call initialize and override Configuration
 * getters, usually via getGroup, and getTimeStamp can roll dates over a day change or force stamps
 * to increase. Entries wait in mEntryList for getEntry; addLine(null) flushes the last event.
 */
package net.calvevan.lumberjack4logs.io;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;
import net.calvevan.lumberjack4logs.time.ExtendedTimeStampParser;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

public abstract class RegexTextParser implements PlainTextParser2 {


    /**
     * 24 h × 3,600,000 ms = 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MS = 86400000L;
    public static final int MAX_LENGTH_PICO_SECONDS_STRING = 9;



    /**
     * One subclass per event layout: it supplies both regexes and overrides the field getters. The
     * getters run inside parseEvent only after the whole-event regex has matched, so getGroup
     * reads the current event. The defaults are level TRACE, logger and thread "unknown", and null
     * for everything else.
     */
    public abstract static class Configuration {

        /**
         * With MULTILINE this finds a whole line followed by whitespace and "at ", i.e. the first
         * line of a stack trace.
         */
        private static final String THROWABLE_STACK_TRACE_PATTERN = "^.+$\\s+at\\s+";
        /**
         * Used with matches(): the lazy group grows until the possessive \s*+ can take all of the
         * remaining text, so group 1 is the text without trailing whitespace, e.g. "a b  " gives
         * "a b".
         */
        private static final String REMOVE_TRAILING_SPACE_PATTERN = "(?s)(.*?)\\s*+";

        public static final String DEFAULT_SIMPLE_DATE_FORMAT = null;
        public static final String DEFAULT_LANGUAGE           = null;
        public static final String DEFAULT_DATE_TIME_STRING   = null;
        public static final String DEFAULT_LEVEL_NAME    = "TRACE";
        public static final String DEFAULT_LOGGER_NAME   = "unknown";
        public static final String DEFAULT_THREAD_NAME   = "unknown";
        public static final String DEFAULT_CONTEXT       = null;
        public static final String DEFAULT_MESSAGE       = null;
        public static final String DEFAULT_FILE_NAME     = null;
        public static final String DEFAULT_CLASS_NAME    = null;
        public static final String DEFAULT_METHOD_NAME   = null;
        public static final String DEFAULT_LINE_NUMBER_STRING = null;
        /**
         * The range 0..MAX_VALUE lets a Configuration apply to every event; min = max = 0
         * restricts it to the first event after a reset.
         */
        public static final int    DEFAULT_MIN_APPROPRIATE_EVENT_NUMBER = 0;
        public static final int    DEFAULT_MAX_APPROPRIATE_EVENT_NUMBER = Integer.MAX_VALUE;

        private final Matcher mThrowableFinder = Pattern.compile(THROWABLE_STACK_TRACE_PATTERN, Pattern.MULTILINE).matcher("");
        private final Matcher mTrailingSpaceRemover = Pattern.compile(REMOVE_TRAILING_SPACE_PATTERN, Pattern.MULTILINE).matcher("");

        /**
         * These four are set by checkAndComplete; mDateParser stays null when no date format is
         * given.
         */
        private Matcher mBeginOfNewEventFinder;
        private Matcher mCompleteEventMatcher;
        private ExtendedTimeStampParser mDateParser;
        private String[] mLocation;


        public abstract String getFindBeginOfNewEventRegex();
        public abstract String getMatchCompleteEventRegex();


        /**
         * A non-empty format makes checkAndComplete build a date parser; getDateTimeString then
         * supplies the text for each event.
         */
        public String getSimpleDateFormat()
        {
            return DEFAULT_SIMPLE_DATE_FORMAT;
        }


        public String getDateTimeString()
        {
            return DEFAULT_DATE_TIME_STRING;
        }


        public String getLanguage()
        {
            return DEFAULT_LANGUAGE;
        }


        public String getLevelName()
        {
            return DEFAULT_LEVEL_NAME;
        }


        public String getLoggerName()
        {
            return DEFAULT_LOGGER_NAME;
        }


        public String getThreadName()
        {
            return DEFAULT_THREAD_NAME;
        }


        public String getContext()
        {
            return DEFAULT_CONTEXT;
        }


        public String getMessage()
        {
            return DEFAULT_MESSAGE;
        }


        public String getFileName()
        {
            return DEFAULT_FILE_NAME;
        }


        public String getClassName()
        {
            return DEFAULT_CLASS_NAME;
        }


        public String getMethodName()
        {
            return DEFAULT_METHOD_NAME;
        }


        public String getLineNumberString()
        {
            return DEFAULT_LINE_NUMBER_STRING;
        }


        public int getMinAppropriateEventNumber()
        {
            return DEFAULT_MIN_APPROPRIATE_EVENT_NUMBER;
        }

        public int getMaxAppropriateEventNumber()
        {
            return DEFAULT_MAX_APPROPRIATE_EVENT_NUMBER;
        }


        /**
         * When true, a begin line for this Configuration resets the line numbers, the event count
         * and the last time stamp, as if a new input started (see addLine).
         */
        public boolean isResetTrigger()
        {
            return false;
        }


        /**
         * Returning false drops a matched event without creating an entry and without counting it
         * as an error.
         */
        public boolean preEventCreation()
        {
            return true;
        }


        public void postEventCreation()
        {
        }


        protected final String getGroup(final int nr)
        {
            final String s = getGroupRaw(nr);
            // Trims the group; a missing group or one that took no part in the match gives null.
            return s != null ? s.trim() : s;
        }


        protected final String getGroupRaw(final int nr)
        {
            String retVal = null;

            // Out-of-range numbers give null rather than an exception, e.g. with groupCount 3, nr
            // 4 gives null.
            if((nr >= 0) && (nr <= mCompleteEventMatcher.groupCount()))
            {
                retVal = mCompleteEventMatcher.group(nr);
            }

            return retVal;
        }


        /**
         * The same four-element array is refilled and returned for every event.
         */
        private String[] getLocationTextArray()
        {
            mLocation[0] = getFileName();
            mLocation[1] = getClassName();
            mLocation[2] = getMethodName();
            mLocation[3] = getLineNumberString();

            return mLocation;
        }


        /**
         * Splits at the first line that is followed by an "at" line, e.g. "msg\njava.lang.X:
         * y\n\tat a.b(C.java:1)" gives message "msg" and throwable "java.lang.X: y\n\tat
         * a.b(C.java:1)".
         */
        private MessageAndThrowable getMessageAndThrowable()
        {
            final String message = getMessage();

            final boolean isThrowable = (message == null) ? false : mThrowableFinder.reset(message).find();

            if(isThrowable)
            {
                final int pos = mThrowableFinder.start();

                return new MessageAndThrowable(
                        removeTrailingSpace(message.substring(0, pos)),
                        new String[] { removeTrailingSpace(message.substring(pos)) });

            }

            // Without a stack trace the message is kept as is, including any trailing whitespace,
            // and the throwable array is null.
            return new MessageAndThrowable(message, null);
        }


        private String removeTrailingSpace(final String s)
        {
            if(mTrailingSpaceRemover.reset(s).matches())
            {
                return mTrailingSpaceRemover.group(1);
            }

            return s;
        }


        /**
         * Called once per Configuration by initialize; both regexes are compiled here, so later
         * changes to what those getters return have no effect, while the event-number range is
         * read again on every check.
         */
        private void checkAndComplete()
        {
            if((getFindBeginOfNewEventRegex() == null) || (getFindBeginOfNewEventRegex().length() == 0))
            {
                throw new IllegalArgumentException("RegexTextParser: FindBeginOfNewEventRegex is null or empty.");
            }

            if((getMatchCompleteEventRegex() == null) || (getMatchCompleteEventRegex().length() == 0))
            {
                throw new IllegalArgumentException("RegexTextParser: MatchCompleteEventRegex is null or empty.");
            }

            // For example, min 2 and max 1 are rejected, as is any negative bound.
            if((getMinAppropriateEventNumber() < 0) || (getMaxAppropriateEventNumber() < 0)
                    || (getMinAppropriateEventNumber() > getMaxAppropriateEventNumber()))
            {
                throw new IllegalArgumentException("RegexTextParser: Bad range of current event numbers.");
            }

            // Compiled without flags and used with find(), so it matches anywhere in the line
            // unless the regex is anchored.
            mBeginOfNewEventFinder = Pattern.compile(getFindBeginOfNewEventRegex()).matcher("");

            // DOTALL lets '.' cross the '\n' that joins the lines of a multi-line event; matches()
            // requires the whole buffer to match.
            mCompleteEventMatcher = Pattern.compile(getMatchCompleteEventRegex(), Pattern.DOTALL).matcher("");

            final String simpleDateFormat = getSimpleDateFormat();

            if((simpleDateFormat != null) && (simpleDateFormat.isEmpty() == false))
            {
                final String language = getLanguage();
                // A null or empty language falls back to the default locale.
                final Locale locale = (language == null) || language.isEmpty() ? Locale.getDefault() : new Locale(language);
                mDateParser = new ExtendedTimeStampParser(simpleDateFormat, locale);
            }

            mLocation = new String[4];
        }


        private boolean isAppropriate(final int eventNumber)
        {
            // Both bounds are inclusive.
            return (getMinAppropriateEventNumber() <= eventNumber) && (eventNumber <= getMaxAppropriateEventNumber());
        }
    }


    private static class MessageAndThrowable
    {
        final String message;
        final String[] throwableTextArray;


        MessageAndThrowable(final String message, final String[] throwableTextArray)
        {
            this.message = message;
            this.throwableTextArray = throwableTextArray;
        }
    }


    private Configuration[] mConfigs;
    /**
     * Index of the Configuration that began the buffered event; -1 until initialize.
     */
    private int    mCurrConfigIndex = -1;
    /**
     * Index of the Configuration whose begin regex matched the incoming line; it is set only while
     * addLine parses, so getLookAheadGroup can read that line, and -1 otherwise.
     */
    private int    mLookAheadIndex  = -1;
    private final StringBuffer mTextBuffer = new StringBuffer(1000);
    /**
     * The first and last line of the buffered event, counted from 1 after a reset, used in error
     * messages.
     */
    private int    mLineNumberFrom;
    private int    mLineNumberTo;
    /**
     * The base for day changeover and for increasing stamps; error entries reuse it.
     */
    private TimeStamp mLastTimeStamp;
    private boolean mHandleDayChangeOver;
    private boolean mEnsureIncreasingTimeStamps;
    /**
     * The step in picoseconds used when a stamp does not advance.
     */
    private int     mTimeStampIncrement = 1;
    /**
     * New entries are inserted at the front and getEntry takes from the front, so undrained
     * entries come out newest first.
     */
    private final List<LoggingEntry> mEntryList = new LinkedList<LoggingEntry>();
    /**
     * Counts the begin lines since the reset; isAppropriate tests it.
     */
    private int mCurrEventNumber;



    protected RegexTextParser()
    {
    }


    public String getFileExtension()
    {
        return "";
    }


    protected final void initialize(final Configuration conf)
    {
        // A null Configuration passes through and triggers the exception below.
        initialize(conf != null ? new Configuration[] { conf } : null);
    }


    protected final void initialize(final Configuration[] conf)
    {
        if(conf != null)
        {
            for(Configuration c : conf)
            {
                // Every Configuration is validated before any field changes, so a failure leaves
                // the parser as it was.
                c.checkAndComplete();
            }

            mConfigs = conf;
            // Lines buffered before any begin line matches are parsed with the first
            // Configuration.
            mCurrConfigIndex = 0;
        }

        else
        {
            throw new IllegalArgumentException("RegexTextParser: Configuration is null.");
        }
    }


    public final void setHandleDayChangeOver(final boolean enabled)
    {
        mHandleDayChangeOver = enabled;
    }


    public final void setEnsureIncreasingTimeStamps(final boolean enabled)
    {
        setEnsureIncreasingTimeStamps(enabled, 1);
    }


    public final void setEnsureIncreasingTimeStamps(final boolean enabled, final int incrementPicoSeconds)
    {
        mEnsureIncreasingTimeStamps = enabled;
        mTimeStampIncrement = incrementPicoSeconds;
    }


    /**
     * reset also clears the day-changeover and increasing-stamp options, so their setters must be
     * called after reset.
     */
    public final void reset(final String inputFilename)
    {
        reset();
        setInputFilename(inputFilename);
    }


    public void setInputFilename(final String inputFilename)
    {
    }


    /**
     * Restores the state after initialize, then calls the postReset hook last so subclasses can
     * clear their own state.
     */
    public final void reset()
    {
        mCurrConfigIndex = 0;
        mLookAheadIndex = -1;
        mTextBuffer.setLength(0);
        mLineNumberFrom = 0;
        mLineNumberTo = 0;
        mLastTimeStamp = new TimeStamp();
        mHandleDayChangeOver = false;
        mEnsureIncreasingTimeStamps = false;
        mTimeStampIncrement = 1;
        mEntryList.clear();
        mCurrEventNumber = 0;
        postReset();
    }


    public void postReset()
    {
    }


    public final boolean isFirstLineAppropriate(final String line)
    {
        if(line != null)
        {
            // Only Configurations that apply to event 0 are tried; mConfigs must already be set by
            // initialize, and a null line gives false.
            for(Configuration c : mConfigs)
            {
                if(c.isAppropriate(0) && c.mBeginOfNewEventFinder.reset(line).find())
                {
                    return true;
                }
            }
        }

        return false;
    }


    public final boolean addLine(final String line)
    {
        boolean isGoodCall = true;


        if(line != null)
        {
            for(int i = 0; i < mConfigs.length; ++i)
            {
                final Configuration currConfig = mConfigs[i];

                // The first applicable Configuration in array order wins, so array order is
                // priority.
                if(currConfig.isAppropriate(mCurrEventNumber) && currConfig.mBeginOfNewEventFinder.reset(line).find())
                {
                    if(currConfig.isResetTrigger())
                    {
                        // The buffered event is parsed before the reset, and its entry and the
                        // time stamp options set by the caller are kept.
                        mLookAheadIndex = i;
                        // The buffered event is parsed with its own Configuration, while
                        // getLookAheadGroup can already read the new line.
                        isGoodCall = parseEvent();
                        final List<LoggingEntry> entries = new LinkedList<LoggingEntry>(mEntryList);
                        final boolean handleDayChangeOver = mHandleDayChangeOver;
                        final boolean ensureIncreasingTimeStamps = mEnsureIncreasingTimeStamps;
                        final int timeStampIncrement = mTimeStampIncrement;
                        reset();
                        mEntryList.addAll(entries);
                        setHandleDayChangeOver(handleDayChangeOver);
                        setEnsureIncreasingTimeStamps(ensureIncreasingTimeStamps, timeStampIncrement);

                        // Runs find on this line again so that the look-ahead groups refer to it.
                        currConfig.mBeginOfNewEventFinder.reset(line).find();
                    }

                    mLookAheadIndex = i;
                    // After a reset the buffer is empty, so this adds no second entry; otherwise
                    // it parses the previous event.
                    isGoodCall = parseEvent() && isGoodCall;
                    ++mCurrEventNumber;

                    // The new event's Configuration becomes current only after the previous event
                    // has been parsed with the old one.
                    mCurrConfigIndex = mLookAheadIndex;
                    mLookAheadIndex = -1;
                    break;
                }
            }
            // Begin lines and continuation lines are both appended after any parsing, so the begin
            // line starts the new buffer.
            addEventLine(line);
        }

        else
        {
            // A null line flushes the last buffered event and must be sent at the end of the
            // input.
            isGoodCall = parseEvent();
        }

        return isGoodCall;
    }


    public final LoggingEntry getEntry()
    {
        // Returns null when no entry is waiting.
        return mEntryList.isEmpty() == false ? mEntryList.remove(0) : null;
    }


    protected long getLastTimeStamp()
    {
        return mLastTimeStamp.millis();
    }


    protected int getLastPicoSeconds()
    {
        return mLastTimeStamp.picos();
    }


    private void addEventLine(final String line)
    {
        ++mLineNumberTo;

        if(mTextBuffer.length() == 0)
        {
            mLineNumberFrom = mLineNumberTo;
        }

        else
        {
            mTextBuffer.append('\n');
        }
        mTextBuffer.append(line);
    }


    private boolean parseEvent()
    {
        boolean isGoodCall = true;

        if(mTextBuffer.length() > 0)
        {
            final String eventText = mTextBuffer.toString();
            final Configuration currConfig = mConfigs[mCurrConfigIndex];

            // The whole buffered text must match; a match on a prefix does not count.
            if(currConfig.mCompleteEventMatcher.reset(eventText).matches())
            {
                if(currConfig.preEventCreation())
                {
                    final MessageAndThrowable mat = currConfig.getMessageAndThrowable();
                    final LoggingEntry entry = LogEntryCreator.createLogEntry(getTimeStamp(),
                                                                              currConfig.getLevelName(),
                                                                              currConfig.getLoggerName(),
                                                                              currConfig.getThreadName(),
                                                                              currConfig.getContext(),
                                                                              mat.message,
                                                                              mat.throwableTextArray,
                                                                              currConfig.getLocationTextArray());

                    // Inserted at the front; see mEntryList.
                    mEntryList.add(0, entry);
                    currConfig.postEventCreation();
                }
            }

            else
            {
                isGoodCall = false;

                final String errorMessage = "READ ERROR - No match in line "
                        + mLineNumberFrom + (mLineNumberTo > mLineNumberFrom ? "-" + mLineNumberTo : "");

                // The last time stamp is reused without being advanced, and the raw event text
                // goes in the message slot.
                mEntryList.add(0, LogEntryCreator.createLogEntry(
                        mLastTimeStamp, "FATAL", "LumberJack", "LumberJack", errorMessage, eventText, null, null));
            }
        }

        // The buffer is cleared after a failed match too, so the bad text is not parsed again.
        mTextBuffer.setLength(0);
        mLineNumberFrom = mLineNumberTo + 1;

        return isGoodCall;
    }


    private TimeStamp getTimeStamp()
    {
        final Configuration currConfig = mConfigs[mCurrConfigIndex];
        // Without a date parser, or with an empty date string, the previous stamp is reused.
        TimeStamp newTs = mLastTimeStamp;

        if(currConfig.mDateParser != null)
        {
            final String dateTimeString = currConfig.getDateTimeString();

            if((dateTimeString != null) && dateTimeString.isEmpty() == false)
            {
                newTs = currConfig.mDateParser.parse(dateTimeString);

                if(mHandleDayChangeOver && newTs.millis() > 0)
                {
                    // more than half a day backwards means the day has changed
                    while((mLastTimeStamp.millis() - newTs.millis()) > 43200000L)
                    {
                        newTs = newTs.plusMillis(ONE_DAY_IN_MS);
                    }
                }
            }
        }

        if(mEnsureIncreasingTimeStamps)
        {
            // With increment 1, a stamp equal to the last one becomes last + 1 ps, so entries keep
            // their order.
            if(newTs.compare(mLastTimeStamp) > 0)
            {
                mLastTimeStamp = newTs;
            }

            else
            {
                mLastTimeStamp = mLastTimeStamp.plusPicos(mTimeStampIncrement);
            }
        }

        else
        {
            mLastTimeStamp = newTs;
        }

        TimeResolutionHelper.adjustTimeResolution(mLastTimeStamp);

        return mLastTimeStamp;
    }


    /**
     * Reads groups of the begin-regex match on the line that begins the next event; outside
     * addLine's parsing, including the null flush, it gives null.
     */
    protected final String getLookAheadGroup(final int nr)
    {
        final String s = getLookAheadGroupRaw(nr);
        return s != null ? s.trim() : s;
    }


    private String getLookAheadGroupRaw(final int nr)
    {
        String retVal = null;

        if((mLookAheadIndex >= 0) && (nr >= 0))
        {
            retVal = mConfigs[mLookAheadIndex].mBeginOfNewEventFinder.group(nr);
        }

        return retVal;
    }

    @Override
    public int getMaxLinesToSkip() {
        return LogFileReader.MAX_LINES_TO_SKIP;
    }
}

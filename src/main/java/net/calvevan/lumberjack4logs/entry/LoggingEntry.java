package net.calvevan.lumberjack4logs.entry;

import java.util.Map;

import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A {@link LoggingEvent} with an additional "isFixed"-boolean property, an
 * extended {@link TimeStamp} and the name of the input file it was read from.
 */
public class LoggingEntry extends LoggingEvent
{
    private static final long serialVersionUID = -2919088264434895395L;

    /**
     * Transient, so the fixed mark is not serialized and a deserialized entry always reads as not
     * fixed.
     */
    private transient boolean fixed;

    private TimeStamp timeStamp;

    private String inputFilename;


    public LoggingEntry(String fqnOfCategoryClass, Logger logger, Level level, Object message, Throwable throwable)
    {
        super(fqnOfCategoryClass, logger, level, message, throwable);
        // Wraps the millisecond stamp the superclass just set, so both time stamps agree for
        // entries built without an explicit TimeStamp.
        timeStamp = new TimeStamp(getTimeStamp());
    }

    public LoggingEntry(String fqnOfCategoryClass, Logger logger, TimeStamp timeStamp, Level level, Object message, Throwable throwable)
    {
        // The superclass keeps only the milliseconds, while the extended TimeStamp is kept below;
        // a null timeStamp fails here before the field is set.
        super(fqnOfCategoryClass, logger, timeStamp.millis(), level, message, throwable);
        this.timeStamp = timeStamp;
    }

    public LoggingEntry(String fqnOfCategoryClass, Logger logger, TimeStamp timeStamp, Level level, Object message, String threadName, ThrowableInformation throwable, String ndc, LocationInfo info, Map<?, ?> properties)
    {
        // The raw Map cast bridges the wildcard type to the untyped properties parameter of the
        // log4j constructor.
        super(fqnOfCategoryClass, logger, timeStamp.millis(), level, message, threadName, throwable, ndc, info, (Map) properties);
        this.timeStamp = timeStamp;
    }

    /**
     * @return whether the {@link LoggingEntry} is fixed
     */
    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * Sets whether the {@link LoggingEntry} is fixed.
     *
     * @param fixed
     *            {@code true} for a fixed {@link LoggingEntry}
     */
    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }

    public TimeStamp getExtendedTimeStamp()
    {
        return timeStamp;
    }

    /**
     * @return the inputFilename
     */
    public String getInputFilename()
    {
        return inputFilename;
    }

    /**
     * Sets the {@code inputFileName} on this entry.
     *
     * @param inputFilename
     *            the inputFilename to set
     */
    public void setInputFilename(String inputFilename)
    {
        this.inputFilename = inputFilename;
    }

    /**
     * @return  a {@link LoggingEvent}, based on this {@link LoggingEntry}
     */
    public LoggingEvent asLoggingEvent()
    {
        // Properties are passed as null, so the returned event carries no MDC properties, and it
        // has neither the fixed mark nor the input file name.
        return new LoggingEvent(getFQNOfLoggerClass(), getLogger(),
                                getTimeStamp(), getLevel(), getMessage(), getThreadName(),
                                getThrowableInformation(), getNDC(), getLocationInformation(),
                                null);
    }
}

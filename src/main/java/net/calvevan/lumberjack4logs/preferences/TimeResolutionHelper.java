/*
 * Keeps one process-wide display resolution as a count of extra sub-millisecond digits (0 to 9)
 * plus the matching step in picoseconds, where 0 digits means a step of 10^9 and 9 digits a step
 * of 1. adjustTimeResolution raises the count until a time stamp's picos divide evenly by the
 * step. Changes go through setTimeResolution, which recomputes the step and logs it.
 */
package net.calvevan.lumberjack4logs.preferences;

import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Logger;

/**
 * Time resolution adjustment
 */
public class TimeResolutionHelper
{
    private static final Logger                        LOGGER                             = Logger
        .getLogger(TimeResolutionHelper.class);

    private static final int                           MAX_NUM_OF_ADDITIONAL_TIME_DIGITS  = 9;

    private static int                                 sNumberOfAdditionalTimeDigits      = 0;
    private static int                                 sTimeResolutionInPicoSeconds       = 1000000000;

    static
    {
        setTimeResolution(0);
    }

    /**
     * Increases the time resolution as necessary such that a truncation of the
     * pico seconds will not happen
     */
    public static void adjustTimeResolution(TimeStamp p)
    {
        int picos = p.picos();
        // Example: picos 500000000 against a step of 1000000000 leaves a remainder, so one
        // increase to a step of 100000000 ends the loop. At 9 digits the step is 1, so the loop
        // always stops.
        while (picos % getTimeResolutionInPicoSeconds() != 0)
        {
            increaseTimeResolution();
        }
    }

    public static int getNumberOfAdditionalTimeDigits()
    {
        return sNumberOfAdditionalTimeDigits;
    }


    public static int getNumberOfUnusedTimeDigits()
    {
        return MAX_NUM_OF_ADDITIONAL_TIME_DIGITS - sNumberOfAdditionalTimeDigits;
    }

    public static int getTimeResolutionInPicoSeconds()
    {
        return sTimeResolutionInPicoSeconds;
    }


    public static void resetTimeResolution()
    {
        // Already at zero: this skips the recomputation and the log line.
        if (sNumberOfAdditionalTimeDigits == 0)
        {
            return;
        }

        setTimeResolution(0);
    }


    public static void increaseTimeResolution()
    {
        // At 9 digits the step is already 1 picosecond, so further calls do nothing.
        if (sNumberOfAdditionalTimeDigits == MAX_NUM_OF_ADDITIONAL_TIME_DIGITS)
        {
            return;
        }

        setTimeResolution(sNumberOfAdditionalTimeDigits + 1);
    }


    private static synchronized void setTimeResolution(int pNumberOfAdditionalTimeDigits)
    {
        sNumberOfAdditionalTimeDigits = pNumberOfAdditionalTimeDigits;

        sTimeResolutionInPicoSeconds = 1;
        // The step is 10 to the power (9 - digits); for example, 3 digits gives 10^6 picoseconds.
        for (int i = sNumberOfAdditionalTimeDigits; i < MAX_NUM_OF_ADDITIONAL_TIME_DIGITS; i++)
        {
            sTimeResolutionInPicoSeconds = sTimeResolutionInPicoSeconds * 10;
        }

        String unit = "pico";
        int resolution = sTimeResolutionInPicoSeconds;
        // Each division by 1000 moves up one unit, so a step of 10^9 logs as 1 millisecond and a
        // step of 10^4 logs as 10 nanoseconds.
        if (sTimeResolutionInPicoSeconds >= 1000)
        {
            resolution = resolution / 1000;
            unit = "nano";
        }
        if (resolution >= 1000)
        {
            resolution = resolution / 1000;
            unit = "micro";
        }
        if (resolution >= 1000)
        {
            resolution = resolution / 1000;
            unit = "milli";
        }

        LOGGER.info("Displayed time resolution: " + resolution + " " + unit + "second" + (resolution > 1 ? "s" : ""));
    }
}

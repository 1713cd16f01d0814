package net.calvevan.lumberjack4logs.time;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import net.calvevan.lumberjack4logs2.time.TimeStamp;

/**
 * This class formats time stamps with pico second resolution. The time is
 * based on a format for the {@link SimpleDateFormat}. In addition to
 * that, the number of pico seconds will be appended to this format.
 * 
 */
public class ExtendedTimeStampFormatter
{
	/**
	 * Must match the width of the nine-digit pico pattern below.
	 */
	private static final int MAX_NUM_OF_ADDITIONAL_DIGITS = 9;

	private SimpleDateFormat simpleDateFormatter;
	/**
	 * Zero-padded to nine digits so leading digits keep their place, e.g. 13000 becomes
	 * "000013000".
	 */
	private final NumberFormat picoSecondsFormatter = new DecimalFormat("000000000");


	/**
	 * Constructor
	 * 
	 * @param simpleDateFormat the simple date format to be used in time stamp formatting
	 *            according to the definition of {@link SimpleDateFormat}.
	 * 
	 */
	public ExtendedTimeStampFormatter(String simpleDateFormat)
	{
		simpleDateFormatter = new SimpleDateFormat(simpleDateFormat);
	}

	/**
	 * Formats the time stamp assuming a maximum number of pico second digits.
	 * 
	 * @param pTimeStamp The extended time stamp.
	 * @return a time stamp string
	 */
	public String format(TimeStamp pTimeStamp)
	{
		return format(pTimeStamp, MAX_NUM_OF_ADDITIONAL_DIGITS);
	}

	/**
	 * Formats the time stamp to a String.
	 * 
	 * @param pTimeStamp The extended time stamp.
	 * @param pNumberOfPicoSecondDigits The maximum number of pico second digits.
	 *            Valid values range from 0 through 9.
	 * @return a time stamp string
	 */
	public String format(TimeStamp pTimeStamp, int pNumberOfPicoSecondDigits)
	{
		StringBuilder strBuilder = new StringBuilder();

		// Only the millisecond part goes through the date format; the picos are appended after it.
		strBuilder.append(simpleDateFormatter.format(Long.valueOf(pTimeStamp.millis())));

		if (pNumberOfPicoSecondDigits > 0)
		{
			String picoSecondsStr = picoSecondsFormatter.format(pTimeStamp.picos());
			// Takes the leading digits only, so a finer part is truncated, never rounded.
			int maxLen = Math.min(pNumberOfPicoSecondDigits, MAX_NUM_OF_ADDITIONAL_DIGITS);
			strBuilder.append(picoSecondsStr.substring(0, maxLen));
		}

		return strBuilder.toString();
	}
}

package net.calvevan.lumberjack4logs.time;

import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

/**
 * A replacement for the SimpleDateFormatter class. Displays and parses time in
 * an extended format <code>yyyy-MM-dd HH:mm:ss.SSS000000</code>.
 */
public class DisplayedTimeStampFormat
{
	private static final String		DAY_FORMAT			= "yyyy-MM-dd";
	private static final String		TIMESTAMP_FORMAT	= DAY_FORMAT + " HH:mm:ss.SSS";

	/**
	 * Twelve fraction digits: three for milliseconds plus nine additional ones.
	 */
	private static final String		BEGIN_OF_DAY_TEMPLATE	= " 00:00:00.000000000000";
	private static final String		FLOOR_TEMPLATE			= DAY_FORMAT + BEGIN_OF_DAY_TEMPLATE;

	private static final String		END_OF_DAY_TEMPLATE		= " 23:59:59.999999999999";
	private static final String		CEIL_TEMPLATE			= DAY_FORMAT + END_OF_DAY_TEMPLATE;

	/**
	 * Ten characters; the date part is always copied from the formatted stamp.
	 */
	private static final int		DAY_FORMAT_LENGTH		= DAY_FORMAT.length();
	private static final int		FLOOR_TEMPLATE_LENGTH	= FLOOR_TEMPLATE.length();
	private static final int		CEIL_TEMPLATE_LENGTH	= CEIL_TEMPLATE.length();

	private final ExtendedTimeStampFormatter
									formatter			= new ExtendedTimeStampFormatter(TIMESTAMP_FORMAT);
	private final ExtendedTimeStampParser
									parser				= new ExtendedTimeStampParser(TIMESTAMP_FORMAT);

	/**
	 * Formats the passed time stamp to a displayable String taking the calculated
	 * time resolution into account.
	 * 
	 * @param pTimeStamp a possibly extended time stamp to be formatted
	 * @return the formatted time stamp in the format
	 *         <code>yyyy-MM-dd HH:mm:ss.SSS000</code>.
	 */
	public String format(TimeStamp pTimeStamp)
	{
		return formatter.format(pTimeStamp, TimeResolutionHelper.getNumberOfAdditionalTimeDigits());
	}

	/**
	 * Formats the passed time stamp to a String and sets the time to the
	 * beginning of day.
	 *
	 * @param pTimeStamp a time stamp to be formatted but starting at 00:00:00.000
	 * @return the formatted time stamp in the format <code>yyyy-MM-dd
	 *         00:00:00.000000000000</code> but length according to the calculated
	 *         time resolution.
	 */
	public String formatBeginOfDay(TimeStamp pTimeStamp)
	{
		String s = format(pTimeStamp);
		// Cutting the template to the formatted length keeps the result as precise as the current
		// resolution, e.g. no extra digits ends at ".000".
		return s.substring(0, DAY_FORMAT_LENGTH) +
			BEGIN_OF_DAY_TEMPLATE.substring(0, s.length() - DAY_FORMAT_LENGTH);
	}

	/**
	 * Formats the passed time stamp to a String and sets the time to the end of
	 * day.
	 * 
	 * @param pTimeStamp a time stamp to be formatted but ending at 23:59:59.999
	 * @return the formatted time stamp in the format <code>yyyy-MM-dd
	 *         23:59:59.999999999999</code> but length according to the calculated
	 *         time resolution.
	 */
	public String formatEndOfDay(TimeStamp pTimeStamp)
	{
		String s = format(pTimeStamp);
		return s.substring(0, DAY_FORMAT_LENGTH) +
			END_OF_DAY_TEMPLATE.substring(0, s.length() - DAY_FORMAT_LENGTH);
	}

	/**
	 * Parses the passed date or time string to a {@link TimeStamp} instance. If
	 * necessary, it is replenished to the beginning of relating day taking care of
	 * the time resolution.
	 * 
	 * @param pStr a time stamp representing string of variable length.
	 * @return a {@link TimeStamp} instance replenished if necessary
	 */
	public TimeStamp parseFloor(String pStr)
	{
		int srcLen = pStr.length();
		// Shorter input cannot hold a full date, so null is returned.
		if (srcLen < DAY_FORMAT_LENGTH)
			return null;

		// flooring time:
		int len = FLOOR_TEMPLATE_LENGTH - TimeResolutionHelper.getNumberOfUnusedTimeDigits();
		String s = (srcLen < len) ? (pStr + FLOOR_TEMPLATE.substring(srcLen, len)) : pStr;
		return parser.parse(s);
	}

	/**
	 * Parses the passed date or time string to a {@link TimeStamp} instance. If
	 * necessary, it is replenished to the end of relating day taking care of the
	 * time resolution.
	 * 
	 * @param pStr a time stamp representing string of variable length.
	 * @return a {@link TimeStamp} instance replenished if necessary
	 */
	public TimeStamp parseCeil(String pStr)
	{
		int srcLen = pStr.length();
		if (srcLen < DAY_FORMAT_LENGTH)
			return null;

		// Only a date, a space and one hour digit: e.g. "…d 2" becomes "…d 23", "…d 1" becomes "…d
		// 19", before completing with the template.
		if (srcLen == DAY_FORMAT_LENGTH + 2)
		{
			// a single hour digit is completed to the latest hour starting with it
			return parseCeil(pStr + ((pStr.charAt(srcLen - 1) == '2') ? "3" : "9"));
		}

		// ceiling time:
		int len = CEIL_TEMPLATE_LENGTH - TimeResolutionHelper.getNumberOfUnusedTimeDigits();
		// Longer input is passed unchanged; the parser limits the extra digits to nine.
		String s = (srcLen < len) ? (pStr + CEIL_TEMPLATE.substring(srcLen, len)) : pStr;
		return parser.parse(s);
	}
}

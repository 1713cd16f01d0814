package net.calvevan.lumberjack4logs.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Logger;

/**
 * This class is intended to parse date time stamps with pico second resolution.
 * The time is parsed using the {@link SimpleDateFormat} specified in the
 * constructor. In addition to that, the number of pico seconds will be
 * expected to immediately be appended if milliseconds ({@code SSS}) are included.
 * <p>
 * For example, if {@link SimpleDateFormat#parse} would be able to parse
 * {@code 2012-02-16 10:20:46.013},
 * {@code this.}{@link #parse parse("2012-02-16 10:20:46.013774214")} would
 * parse the same time as {@code sdf.}
 * {@link SimpleDateFormat#parse parse("2012-02-16 10:20:46.013")} would,
 * plus the pico seconds.
 */
public class ExtendedTimeStampParser
{
	private static final Logger LOGGER = Logger.getLogger(ExtendedTimeStampParser.class);

	/**
	 * Captures any number of digits right after the milliseconds; an empty match means no picos.
	 */
	private static final String ADDITIONAL_DIGITS_GROUP = "(\\d*)";
	private static final char NUL_CHAR = (char) 0;
	private static final char SINGLE_QUOTE = '\'';

	// Length of factors determines MAX_NUM_OF_ADDITIONAL_DIGITS. It covers
	// pico-seconds.
	private final static int[] FACTORS =
		new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

	/**
	 * The maximum number of pico second digits.
	 */
	private static final int MAX_NUM_OF_ADDITIONAL_DIGITS = FACTORS.length;


	/**
	 * The simple date pattern used for creating the {@link SimpleDateFormat} instance.
	 */
	private String simpleDatePattern;


	/**
	 * The instance used for parsing the date part.
	 */
	private SimpleDateFormat simpleDateParser;


	/**
	 * A regular expression matching the whole time stamp whose first group
	 * matches the pico seconds. Null if the pattern contains no milliseconds.
	 */
	private String additionalDigitsPattern;


	/***
	 * A matcher of the {@link #additionalDigitsPattern}. Must be resetted in each match.
	 */
	private Matcher additionalDigitsMatcher;


	/**
	 * Constructor
	 * 
	 * @param simpleDateFormat the simple date format to be used in time stamp parsing
	 *            according to the definition of {@link SimpleDateFormat}.
	 */
	public ExtendedTimeStampParser(String simpleDateFormat)
	{
		this(simpleDateFormat, Locale.getDefault());
	}


	/**
	 * Constructor
	 * 
	 * @param simpleDateFormat the simple date format to be used in time stamp parsing
	 *            according to the definition of {@link SimpleDateFormat}.
	 * @param locale the locale used for parsing
	 * @throws NullPointerException If pattern or locale is null.
	 */
	public ExtendedTimeStampParser(String simpleDateFormat, Locale locale)
	{
		simpleDatePattern = simpleDateFormat;
		simpleDateParser = new SimpleDateFormat(simpleDatePattern, locale);

		createAdditionalDigitsMatcher();

		LOGGER.debug(
			"simpleDateFormat = " + simpleDatePattern +
			", additionalDigitsPattern = " + additionalDigitsPattern);
	}


	/**
	 * Translates the date pattern into a regular expression matching the whole string, with the
	 * picos as group 1. Runs of digits next to each other are merged into \d+ so that
	 * variable-width numbers still match.
	 */
	private void createAdditionalDigitsMatcher()
	{
		StringBuilder sb = new StringBuilder();

		boolean fraction = false, in_quote = false;

		// the character of the sequence currently read and its count
		char lastPatternChar = NUL_CHAR;
		int patternCharCount = 0;
		// start of a digit sequence which may be widened to "\\d+", -1 if none
		int lastCharStartPos = -1;
		int patternLen = simpleDatePattern.length();
		// after the end of the pattern, one iteration with NUL_CHAR completes a pending sequence
		for (int charCount = 0; charCount < patternLen || patternCharCount > 0;
			patternCharCount = (charCount < patternLen) ? patternCharCount : 0, charCount++)
		{
			char curChar = (charCount < patternLen) ? simpleDatePattern.charAt(charCount) : NUL_CHAR;

			// A quote is only recognised when no sequence is pending; a pending one is completed
			// in the else branch first.
			if (patternCharCount == 0 && curChar == SINGLE_QUOTE)
			{
				// begin or end of a quoted text, or an escaped single quote
				lastPatternChar = curChar;
				patternCharCount = 1;
			}
			else if (patternCharCount == 0 && in_quote)
			{
				// a quoted character is matched literally
				lastCharStartPos = appendCharacter(curChar, sb, 1, lastCharStartPos);
			}
			else if (patternCharCount == 0)
			{
				// start of a new character sequence
				lastPatternChar = curChar;
				patternCharCount = 1;
			}
			else if (patternCharCount == 1 && lastPatternChar == SINGLE_QUOTE &&
				curChar == SINGLE_QUOTE)
			{
				// two single quotes stand for a literal single quote
				lastCharStartPos = addNonDigits(sb, lastCharStartPos);
				patternCharCount = 0;
			}
			else if (patternCharCount == 1 && lastPatternChar == SINGLE_QUOTE)
			{
				// a single quote toggles the quoting
				in_quote = !in_quote;

				if (in_quote)
				{
					// the first quoted character
					if (charCount < patternLen)
					{
						lastCharStartPos = appendCharacter(curChar, sb, 1, lastCharStartPos);
						patternCharCount = 0;
					}
				}
				else
				{
					lastPatternChar = curChar;
					patternCharCount = 1;
				}
			}
			else if (lastPatternChar == curChar)
			{
				patternCharCount++;
			}
			else
			{
				// the sequence of lastPatternChar is complete
				switch (lastPatternChar)
				{
					// Numeric fields become one \d per pattern letter, later possibly widened.
					case 'D':
					case 'F':
					case 'H':
					case 'K':
					case 'W':
					case 'd':
					case 'h':
					case 'k':
					case 'm':
					case 's':
					case 'w':
					case 'y':
						lastCharStartPos = addDigits(sb, patternCharCount, lastCharStartPos);
						break;
					case 'E':
					case 'G':
					case 'a':
						lastCharStartPos = addNonDigits(sb, lastCharStartPos);
						break;
					case 'M':
						// numeric month unless written as text
						if (patternCharCount < 3)
						{
							lastCharStartPos = addDigits(sb, patternCharCount, lastCharStartPos);
							break;
						}
						lastCharStartPos = addNonDigits(sb, lastCharStartPos);
						break;
					case 'S':
						lastCharStartPos = addDigits(sb, patternCharCount, lastCharStartPos);
						// Only exactly three S letters add the pico group; other fraction widths
						// parse no picos.
						if (patternCharCount == 3)
						{
							// milliseconds are followed by the pico seconds
							sb.append(ADDITIONAL_DIGITS_GROUP);
							lastCharStartPos = Integer.MAX_VALUE;
							fraction = true;
						}
						break;
					// A numeric zone becomes a sign or other non-digit run followed by four
					// digits.
					case 'Z':
						lastCharStartPos =
							addDigits(sb, 4, addNonDigits(sb, lastCharStartPos));
						break;
					case 'z':
						addNonDigits(sb, lastCharStartPos);
						// A named zone may be followed by an optional offset such as 1:00.
						sb.append("(?:\\d{1,2}:\\d{2})?");
						lastCharStartPos = sb.length();
						break;
					default:
						lastCharStartPos = appendCharacter(lastPatternChar, sb,
							patternCharCount, lastCharStartPos);
						break;
				}

				lastPatternChar = curChar;
				patternCharCount = 1;
			}
		}

		completeStringBuilder(sb, lastCharStartPos);

		// pico seconds are only parsed if the pattern contains milliseconds
		if (fraction)
		{
			additionalDigitsPattern = sb.toString();
			additionalDigitsMatcher = Pattern.compile(additionalDigitsPattern).matcher("");
		}
	}


	private int appendCharacter(char lastQuotedChar, StringBuilder sb, int inc,
		int lastCharStartPos)
	{
		// check for characters:
		if (Character.isDigit(lastQuotedChar))
			return addDigits(sb, inc, lastCharStartPos);

		return addNonDigits(sb, lastCharStartPos);
	}

	private int addDigits(StringBuilder sb, int count, int lastCharStartPos)
	{
		int start = sb.length();
		for (int i = 0; i < count; i++)
			sb.append("\\d");

		// Keeps the start of the first digit run so consecutive digit fields are widened together.
		return (lastCharStartPos >= 0) ? lastCharStartPos : start;
	}

	private int addNonDigits(StringBuilder sb, int lastCharStartPos)
	{
		// complete digit pattern
		int start = completeStringBuilder(sb, lastCharStartPos);

		int len = sb.length();
		// Avoids repeating \D+ when two non-digit parts follow each other.
		if (len < 3 || !sb.substring(len - 3, len).equals("\\D+"))
			sb.append("\\D+");

		return start;
	}

	private int completeStringBuilder(StringBuilder sb, int lastCharStartPos)
	{
		// Replaces the fixed digits from the run start with a single \d+; a start beyond the end,
		// as after the pico group, leaves it alone.
		if (lastCharStartPos >= 0 && lastCharStartPos < sb.length())
		{
			sb.setLength(lastCharStartPos);
			sb.append("\\d+");
		}

		return -1;
	}



	/**
	 * Parses text into a time stamp.
	 * 
	 * @param pAsOfTime the string to be parser according to the
	 *            {@link SimpleDateFormat} provided in the constructor. If pico
	 *            seconds shall be parsed, they must immediately follow the
	 *            {@link SimpleDateFormat} pattern.
	 * @return a {@link TimeStamp} instance
	 */
	public TimeStamp parse(String pAsOfTime)
	{
		TimeStamp timeStamp;

		// Null or empty input yields a default TimeStamp without parsing.
		if (pAsOfTime == null || pAsOfTime.isEmpty())
		{
			timeStamp = new TimeStamp();
		}
		else
		{
			String picoSeconds = null;

			if (additionalDigitsMatcher != null && additionalDigitsMatcher.reset(pAsOfTime).matches())
			{
				picoSeconds = additionalDigitsMatcher.group(1);
			}

			String dateString;
			if (picoSeconds != null && !picoSeconds.isEmpty())
			{
				// Removes the pico digits so the date parser sees only the millisecond-precision
				// text.
				dateString = pAsOfTime.substring(0, additionalDigitsMatcher.start(1)) +
					pAsOfTime.substring(additionalDigitsMatcher.end(1));
				if (picoSeconds.length() > MAX_NUM_OF_ADDITIONAL_DIGITS)
				{
					// Keeps only the nine most significant digits; finer digits are dropped.
					picoSeconds = picoSeconds.substring(0, MAX_NUM_OF_ADDITIONAL_DIGITS);
				}
			}
			else
			{
				dateString = pAsOfTime;
			}

			timeStamp = parse(dateString, picoSeconds);
		}

		return timeStamp;
	}

	/**
	 * Two step timestamp parser. {@link #parseTimeStamp} converts the date string
	 * into milliseconds, {@link #parsePicoSeconds} converts the pico second digits.
	 *
	 * @param dateString the date String parsable by {@link #simpleDateParser}
	 * @param picoSeconds the pico second digits, at most
	 *                    {@link #MAX_NUM_OF_ADDITIONAL_DIGITS}; might be null or empty.
	 */
	protected TimeStamp parse(String dateString, String picoSeconds)
	{
		long millis = parseTimeStamp(dateString);
		int picos = parsePicoSeconds(picoSeconds);
		return new TimeStamp(millis, picos);
	}

	/**
	 * Parses pAsOfTime into milliseconds, 0 if it cannot be parsed.
	 * 
	 * @param pAsOfTime the string to be parsed
	 */
	private long parseTimeStamp(String pAsOfTime)
	{
		try
		{
			return simpleDateParser.parse(pAsOfTime).getTime();
		}
		catch (ParseException e)
		{
			LOGGER.error("<ExtendedTimeStampParser> parseTimeStamp(\"" + pAsOfTime +
				"\") with pattern \"" + simpleDateParser.toPattern() + "\"", e);
			// Unparsable dates give millisecond 0 and are only logged.
			return 0L;
		}
	}

	/**
	 * Parses a given string into the number of pico seconds.
	 * 
	 * @param pAsOfTimePicoSeconds the pico second digits, might be null or empty
	 * @return the number of pico seconds parsed from the given string. It may have at most
	 *             {@link #MAX_NUM_OF_ADDITIONAL_DIGITS} digits!
	 */
	private int parsePicoSeconds(String pAsOfTimePicoSeconds)
	{
		final int len = (pAsOfTimePicoSeconds == null) ? 0 : pAsOfTimePicoSeconds.length();

		if (len == 0)
			return 0;

		try
		{
			int intValue = Integer.parseInt(pAsOfTimePicoSeconds);
			// Scales left-aligned digits: e.g. "774" with len 3 gives 774 * 10^6 picos.
			return intValue * FACTORS[MAX_NUM_OF_ADDITIONAL_DIGITS - len];
		}
		catch (NumberFormatException ex)
		{
			LOGGER.error("<ExtendedTimeStampParser> parsePicoSeconds(\"" +
				pAsOfTimePicoSeconds + "\")", ex);
			return 0;
		}
	}

	protected String getSimpleDatePattern()
	{
		return simpleDatePattern;
	}

	protected String getAdditionalDigitsPattern()
	{
		return additionalDigitsPattern;
	}


}

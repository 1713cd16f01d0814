package net.calvevan.lumberjack4logs.level;

import org.apache.log4j.Level;

public class AndroidLevel extends Level {
	private static final long serialVersionUID = -5587136582442935604L;

	public static final String ASSERT_STR = "ASSERT";
  public static final String VERBOSE_STR = "VERBOSE";

	public static final Level ASSERT = new AndroidLevel(FATAL_INT, ASSERT_STR, 7);
	public static final Level VERBOSE = new AndroidLevel(TRACE_INT, VERBOSE_STR, 7);
	
	protected AndroidLevel(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}

	/**
	 * Convert the string passed as argument to a level. If the conversion fails, then this method returns
	 * {@link #VERBOSE}.
	 */  
	public static Level toLevel(String sArg) {
		return toLevel(sArg, VERBOSE);
	}

	/**
	 * Convert the string passed as argument to a level. If the conversion fails, then this method returns 
	 * the value of <code>defaultLevel</code>. 
	 */
	public static Level toLevel(String sArg, Level defaultLevel) {
	  String maybePredefinedLevelName = (sArg != null)?sArg.toUpperCase():null;
		
	  if (VERBOSE_STR.equals(maybePredefinedLevelName) || Log4jLevel.TRACE_STR.equals(maybePredefinedLevelName)) {
			return VERBOSE;
		} else if (ASSERT_STR.equals(maybePredefinedLevelName) || Log4jLevel.FATAL_STR.equals(maybePredefinedLevelName)) {
			return ASSERT;
		}
		
		return Level.toLevel(maybePredefinedLevelName, defaultLevel);
	}

	/**
	 * Convert an integer passed as argument to a level. If the conversion fails, then this method returns
	 * {@link #VERBOSE}.
	 */  
	public static Level toLevel(int i) {
	    return toLevel(i, VERBOSE);
	}

	/**
	 * Convert an integer passed as argument to a level. If the conversion fails, then this method returns
	 * the value of <code>defaultLevel</code>.
	 */  
	public static Level toLevel(int i, Level defaultLevel) {
		if (i == Log4jLevel.TRACE_INT) {
			return VERBOSE;
		} else if (i == Log4jLevel.FATAL_INT) {
			return ASSERT;
		}
		
		return Level.toLevel(i, defaultLevel);
	}
}

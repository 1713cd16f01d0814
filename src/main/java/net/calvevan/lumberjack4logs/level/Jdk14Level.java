package net.calvevan.lumberjack4logs.level;

import org.apache.log4j.Level;

public class Jdk14Level extends Level {
	private static final long serialVersionUID = -5587136582442935604L;

	public static final String SEVERE_STR = "SEVERE";
	public static final String WARNING_STR = "WARNING";
		public static final String CONFIG_STR = "CONFIG";
	public static final String FINE_STR = "FINE";
	public static final String FINER_STR = "FINER";
	public static final String FINEST_STR = "FINEST";
  
	public static final int CONFIG_INT = Jdk14Level.INFO_INT - 2500;
	public static final int FINER_INT = Jdk14Level.DEBUG_INT - 2500;
  
	public static final Level SEVERE = new Jdk14Level(ERROR_INT, SEVERE_STR, 7);
	public static final Level WARNING = new Jdk14Level(WARN_INT, WARNING_STR, 7);
		public static final Level CONFIG = new Jdk14Level(CONFIG_INT, CONFIG_STR, 7);
	public static final Level FINE = new Jdk14Level(DEBUG_INT, FINE_STR, 7);
	public static final Level FINER = new Jdk14Level(FINER_INT, FINER_STR, 7);
	public static final Level FINEST = new Jdk14Level(TRACE_INT, FINEST_STR, 7);
	
  protected Jdk14Level(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}

	/**
	 * Convert the string passed as argument to a level. If the conversion fails, then this method returns
	 * {@link #FINEST}.
	 */  
	public static Level toLevel(String sArg) {
		return toLevel(sArg, FINEST);
	}

	/**
	 * Convert the string passed as argument to a level. If the conversion fails, then this method returns 
	 * the value of <code>defaultLevel</code>. 
	 */
	public static Level toLevel(String sArg, Level defaultLevel) {
	  String maybePredefinedLevelName = (sArg != null)?sArg.toUpperCase():null;
		
		if (FINEST_STR.equals(maybePredefinedLevelName) || Log4jLevel.TRACE_STR.equals(maybePredefinedLevelName)) {
			return FINEST;
		} else if (FINER_STR.equals(maybePredefinedLevelName)) {
			return FINER;
		} else if (FINE_STR.equals(maybePredefinedLevelName) || Log4jLevel.DEBUG_STR.equals(maybePredefinedLevelName)) {
			return FINE;
		} else if (ExtendedJdk14Level.DETAIL_STR.equals(maybePredefinedLevelName) || CONFIG_STR.equals(maybePredefinedLevelName)) {
			return CONFIG;
		} else if (Log4jLevel.INFO_STR.equals(maybePredefinedLevelName) || ExtendedJdk14Level.AUDIT_STR.equals(maybePredefinedLevelName)) {
			return Level.INFO;
		} else if (WARNING_STR.equals(maybePredefinedLevelName) || Log4jLevel.WARN_STR.equals(maybePredefinedLevelName)) {
			return WARNING;
		} else if (SEVERE_STR.equals(maybePredefinedLevelName) || Log4jLevel.ERROR_STR.equals(maybePredefinedLevelName)) {
			return SEVERE;
		}
		
		return Level.toLevel(maybePredefinedLevelName, defaultLevel);
	}

	/**
	 * Convert an integer passed as argument to a level. If the conversion fails, then this method returns
	 * {@link #FINEST}.
	 */  
	public static Level toLevel(int i) {
	    return toLevel(i, FINEST);
	}

	/**
	 * Convert an integer passed as argument to a level. If the conversion fails, then this method returns
	 * the value of <code>defaultLevel</code>.
	 */  
	public static Level toLevel(int i, Level defaultLevel) {
		if (i == TRACE_INT) {
			return FINEST;
		} else if (i == FINER_INT) {
			return FINER;
		} else if (i == DEBUG_INT) {
			return FINE;
		} else if (i == ExtendedJdk14Level.DETAIL_INT || i == CONFIG_INT) {
			return CONFIG;
		} else if (i == INFO_INT || i == ExtendedJdk14Level.AUDIT_INT) {
			return Level.INFO;
		} else if (i == WARN_INT) {
			return WARNING;
		} else if (i == ERROR_INT) {
			return SEVERE;
		}
		
		return Level.toLevel(i, defaultLevel);
	}
}

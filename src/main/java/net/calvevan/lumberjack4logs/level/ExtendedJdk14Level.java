package net.calvevan.lumberjack4logs.level;

import org.apache.log4j.Level;

public class ExtendedJdk14Level extends Jdk14Level {
	private static final long serialVersionUID = -5587136582442935604L;

  public static final String AUDIT_STR = "AUDIT";
  public static final String DETAIL_STR = "DETAIL";

	public static final int AUDIT_INT = Jdk14Level.INFO_INT + 2500;
  public static final int DETAIL_INT = Jdk14Level.CONFIG_INT - 2500;
  
	public static final Level AUDIT = new ExtendedJdk14Level(AUDIT_INT, AUDIT_STR, 7);
  public static final Level DETAIL = new ExtendedJdk14Level(DETAIL_INT, DETAIL_STR, 7);
	
  protected ExtendedJdk14Level(int level, String levelStr, int syslogEquivalent) {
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
		
		if (DETAIL_STR.equals(maybePredefinedLevelName)) {
			return DETAIL;
		} else if (AUDIT_STR.equals(maybePredefinedLevelName)) {
			return AUDIT;
		}
		
		return Jdk14Level.toLevel(sArg, defaultLevel);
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
		if (i == DETAIL_INT) {
			return DETAIL;
		} else if (i == AUDIT_INT) {
			return AUDIT;
		}
		
		return Jdk14Level.toLevel(i, defaultLevel);
	}
}

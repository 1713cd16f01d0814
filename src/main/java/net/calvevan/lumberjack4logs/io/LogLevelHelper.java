package net.calvevan.lumberjack4logs.io;

import java.lang.reflect.Method;

import net.calvevan.lumberjack4logs.level.LevelWrapper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Turns level text into a {@link Level} of the active level schema.
 */
public class LogLevelHelper {

	private static final Logger LOGGER = Logger.getLogger(LogLevelHelper.class);

	private static Method sToLevel;

	private LogLevelHelper() {
		; // Don't instantiate this class!
	}

	/**
	 * Uses the static toLevel(String) of the active level class (LevelWrapper.getLevelClass()), so
	 * the text a level's toString gives comes back as that level. Falls back to log4j's Level.
	 */
	public static Level string2Level(String levelAsString) {
		try {
			if (sToLevel == null) {
				sToLevel = LevelWrapper.getLevelClass().getMethod("toLevel", String.class);
			}
			return (Level) sToLevel.invoke(null, levelAsString);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return Level.toLevel(levelAsString);
		}
	}
}

/*
 * Chooses the Level subclass that defines the active set of levels and lists that set.
 * getLevelClass tries the class named by a system property and keeps it only if Level is the class
 * or one of its superclasses. Otherwise it falls back to a class picked from the configured
 * schema, and caches the choice. fillPossibleLevels reads that class's public static final Level
 * fields, except OFF and ALL, orders them highest value first and caches the array. The accessors
 * fill the cache on first use.
 */
package net.calvevan.lumberjack4logs.level;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LevelWrapper {
	private static final Logger LOGGER = Logger.getLogger(LevelWrapper.class);

  public static final String LEVELCLASS_PROP_NAME = "net.calvevan.lumberjack4logs.levelclass";
  
  public static final String LEVEL_SCHEMA_LOG4J = "log4j";
  public static final String LEVEL_SCHEMA_JAVA = "java.util.logging";
  public static final String LEVEL_SCHEMA_EXT_JAVA = "extended " + LEVEL_SCHEMA_JAVA;
  public static final String LEVEL_SCHEMA_ANDROID = "android";
  
  public static final String[] DEFAULT_LEVEL_SCHEMAS = new String[] { LEVEL_SCHEMA_LOG4J, LEVEL_SCHEMA_JAVA,
  	                                                                   LEVEL_SCHEMA_EXT_JAVA, LEVEL_SCHEMA_ANDROID };
	
	private static final String EXTERNAL_PREFIX = "external: ";

	/**
	 * A field must carry all three modifiers, not just one, to count as a level.
	 */
	private static final int MODIFIER_MASK = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

	/**
	 * Both caches are set once and never cleared, so a later change to the property or schema has
	 * no effect.
	 */
	private static Class<?> sLevelClass;
	private static Level[] sPossibleLevels;
	
	private LevelWrapper() {
		; // Don't instantiate this class!
	}

	public static Class<?> getLevelClass() {
		if (sLevelClass == null) {
		  String propLevelClassName = System.getProperty(LEVELCLASS_PROP_NAME);
		  
			Class<?> levelClass = null;
			
			if (propLevelClassName != null) {
				try {
					levelClass = Class.forName(propLevelClassName);
				} catch (ClassNotFoundException cnfe) {
					LOGGER.error(cnfe.getMessage(), cnfe);
				}
			}
			
			if (levelClass != null) {
				Class<?> clazz = levelClass;
				boolean foundSuperClass = false;
					
				// The walk starts at the class itself, so Level as well as any subclass passes.
				while (!foundSuperClass && clazz != null) {
					if (clazz == Level.class) {
						foundSuperClass = true;
					}
					
					clazz = clazz.getSuperclass();
				}
					
				if (!foundSuperClass) {
					LOGGER.error("ERROR: Not a Level Class - " + levelClass);
					levelClass = null;
				}
			}
			
			if (levelClass == null) {
				levelClass = getDefaultLevelClass();
				// The logged value gets a "(default)" suffix to show it came from the schema
				// rather than the property.
				propLevelClassName = levelClass.getName() + " (default)";
			}
			
			LOGGER.info("-D" + LEVELCLASS_PROP_NAME + "=" + propLevelClassName);
			sLevelClass = levelClass;
		}
		
		return sLevelClass;
	}
	
	private static Class<?> getDefaultLevelClass() {
		// A schema matching none of the constants, null included, falls through to Log4jLevel.
		String schema = ConfigHelper.getLevelSchema();
	
		if (LEVEL_SCHEMA_EXT_JAVA.equals(schema)) {
			return ExtendedJdk14Level.class;
		} else if (LEVEL_SCHEMA_JAVA.equals(schema)) {
			return Jdk14Level.class;
		} else if (LEVEL_SCHEMA_ANDROID.equals(schema)) {
			return AndroidLevel.class;
		}
		
		return Log4jLevel.class;
	}
	
	public static Level[] getPossibleLevels() {
		if (sPossibleLevels == null) {
			fillPossibleLevels();
		}
		
		// Callers get a copy, so changing it cannot reorder the cache.
		Level[] levels = new Level[sPossibleLevels.length];
		
		for (int i = 0; i < levels.length; i++) {
			levels[i] = sPossibleLevels[i];
		}
		
		return levels;
	}

	public static Level getLowestLevel() {
		if (sPossibleLevels == null) {
			fillPossibleLevels();
		}
		
		// The array is ordered highest first, so its last element is the lowest level.
		return sPossibleLevels[sPossibleLevels.length - 1];
	}

	public static int getIndexOfLowestLevel() {
		if (sPossibleLevels == null) {
			fillPossibleLevels();
		}
		
		return sPossibleLevels.length - 1;
	}
	
	private static void fillPossibleLevels() {
		Class<?> levelClass = getLevelClass();
		
		// Highest level first
		Comparator<Level> levelComparator = new Comparator<Level>() {
			@Override
			public int compare(Level level1, Level level2) {
				// The TreeSet treats equal values as duplicates: for Jdk14Level, FINE and the
				// inherited Level.DEBUG both hold DEBUG_INT, so only the first one added is kept.
				return level2.toInt() - level1.toInt();
			}
		};
		
		Set<Level> levels = new TreeSet<Level>(levelComparator);

		// getFields also returns inherited public fields, so the constants declared on Level are
		// collected as well.
		Field[] fields = levelClass.getFields();
		
		for (Field field : fields) {
			Class<?> clazz = field.getType();
			String fieldName = field.getName();
			int modifiers = field.getModifiers();

			boolean foundSuperClassAndPossibleLevel = false;
			
			// The modifier and name tests give the same result on every pass, so this ends true
			// only when the field's type is Level or extends it and both tests pass.
			while (!foundSuperClassAndPossibleLevel && clazz != null) {
				boolean maybePossibleLevel = false;
				
				if (clazz == Level.class) {
					maybePossibleLevel = true;
				}
				
				if ((modifiers & MODIFIER_MASK) != MODIFIER_MASK) {
					maybePossibleLevel = false;
				}
					
				if (fieldName.equals("OFF") || fieldName.equals("ALL")) {
					maybePossibleLevel = false;
				}
				
				foundSuperClassAndPossibleLevel = maybePossibleLevel;
				clazz = clazz.getSuperclass();
			}
				
			if (foundSuperClassAndPossibleLevel) {
				try {
					Level level = (Level) field.get(null);
					levels.add(level);
				} catch (IllegalArgumentException iae) {
					LOGGER.error(iae.getMessage(), iae);
				} catch (IllegalAccessException iae) {
					LOGGER.error(iae.getMessage(), iae);
				}
			}
		}

		sPossibleLevels = levels.toArray(new Level[levels.size()]);

		String str = "";
		for (int i = 0; i < sPossibleLevels.length; i++) {
			str = str + ((i == 0)?"":", ") + sPossibleLevels[i];
		}
		LOGGER.info("Levels: " + str);
	}
	
	public static String getActiveLevelSchema() {
		Class<?> levelClass = getLevelClass();
		
		if (levelClass == Log4jLevel.class) {
			return LEVEL_SCHEMA_LOG4J;
		} else if (levelClass == Jdk14Level.class) {
			return LEVEL_SCHEMA_JAVA;
		} else if (levelClass == ExtendedJdk14Level.class) {
			return LEVEL_SCHEMA_EXT_JAVA;
		} else if (levelClass == AndroidLevel.class) {
			return LEVEL_SCHEMA_ANDROID;
		}
		
		// Any other class is reported with the external prefix, which isExternalLevelSchema checks
		// for.
		return EXTERNAL_PREFIX + levelClass.getSimpleName();
	}

	public static boolean isExternalLevelSchema() {
		return getActiveLevelSchema().startsWith(EXTERNAL_PREFIX);
	}
}

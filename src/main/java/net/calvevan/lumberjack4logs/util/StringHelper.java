package net.calvevan.lumberjack4logs.util;

/**
 * Null-safe string tests.
 */
public class StringHelper {

	private StringHelper() {
		; // Don't instantiate this class!
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * @return true for null, "" or white space only
	 */
	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}

	public static boolean isNotBlank(String string) {
		return !isBlank(string);
	}
}

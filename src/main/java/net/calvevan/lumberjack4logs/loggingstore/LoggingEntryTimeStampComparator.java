/*
 * Orders logging entries by extended time stamp. A null entry sorts before any other entry, and so
 * does an entry whose stamp is null; the same reference, or the same stamp object, compares equal.
 */
package net.calvevan.lumberjack4logs.loggingstore;

import java.io.Serializable;
import java.util.Comparator;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

public class LoggingEntryTimeStampComparator implements Comparator<LoggingEntry>, Serializable {

	private static final long serialVersionUID = -6269353343033823093L;

	public int compare(LoggingEntry o1, LoggingEntry o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		TimeStamp ts1 = o1.getExtendedTimeStamp();
		TimeStamp ts2 = o2.getExtendedTimeStamp();
		if(ts1 == ts2) {
			return 0;
		} else if (ts1 == null) {
			return -1;
		}
		return ts1.compare(ts2);
	}

}

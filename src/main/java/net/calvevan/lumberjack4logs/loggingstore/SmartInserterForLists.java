package net.calvevan.lumberjack4logs.loggingstore;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

/**
 * This class adds {@link LoggingEntry} objects to a list. Take care that a
 * instance is used to work on a single list only since the insertion is
 * optimized assuming that the list content will not be changed from anywhere
 * else.
 * <p>
 * The list might contain multiples of objects with equal {@link TimeStamp}
 * objects retrieved by method {@link LoggingEntry#getExtendedTimeStamp()}.
 */
public class SmartInserterForLists implements Serializable
{
	/**
	 * Fixed serial form identifier; only the list and offset are serialized because the iterator
	 * is transient.
	 */
	private static final long	serialVersionUID	= 9101287243605214982L;

	public long						offset;

	private final List<LoggingEntry>		list;
	/**
	 * Transient, so after deserialization it is null and getIter creates a fresh one at the list
	 * start.
	 */
	private transient ListIterator<LoggingEntry>	mIter;

	public SmartInserterForLists(List<LoggingEntry> pList)
	{
		list = pList;
	}

	/**
	 * Resets the iterator and causes the instance to create a new and fresh one
	 * when it's next needed.
	 */
	public void resetIterator()
	{
		mIter = null;
	}

	/**
	 * Reuses the last iterator so a following insert starts searching near the previous insertion
	 * point.
	 */
	private ListIterator<LoggingEntry> getIter()
	{
		if (mIter == null)
			mIter = list.listIterator();
		return mIter;
	}

	/**
	 * Adds an entry to the associated list, searching for its position by time
	 * stamp starting at the current list iterator position. Performance: can be
	 * as slow as the iterator size but shall not search for long generally.
	 * 
	 * @param pEntry An entry to be added
	 */
	public void insertIntoList(LoggingEntry pEntry)
	{
		// assigns current list iterator position
		ListIterator<LoggingEntry> iter = getIter();

		// An empty list has no candidate to compare with, so the entry is added directly.
		if (list.size() == 0)
		{
			iter.add(pEntry);
			return;
		}

		// search for the correct position
		LoggingEntry candidate;

		// which iterator item to check first?
		if (iter.hasPrevious())
		{
			candidate = iter.previous();
		}
		else
		{
			candidate = iter.next();
		}

		final TimeStamp ts = pEntry.getExtendedTimeStamp();

		// entry is before the candidate: search backwards
		if (ts.compare(candidate.getExtendedTimeStamp()) < 0)
		{
			while (iter.hasPrevious())
			{
				// Stops at the first predecessor not later than the entry, so entries with equal
				// time stamps keep their insertion order.
				if (ts.compare(iter.previous().getExtendedTimeStamp()) >= 0)
				{
					// Steps forward over the predecessor so the add lands right after it.
					iter.next();
					iter.add(pEntry);
					return;
				}
			}
			// no predecessor
			iter.add(pEntry);
			return;
		}

		// start with next
		while (iter.hasNext())
		{
			// Stops only on a strictly later entry, so an equal time stamp is placed after
			// existing equal ones.
			if (ts.compare(iter.next().getExtendedTimeStamp()) < 0)
			{
				// a successor was found
				iter.previous();
				iter.add(pEntry);
				return;
			}
		}

		// no successor
		iter.add(pEntry);
	} // end of insertIntoList
}

/*
 * Combines an ordered list of SimpleFilterSet objects, one of which is current, into a single
 * LoggingFilter whose many getters and setters act on the current set only. matches lets fixed
 * entries pass first while fixEnabled is set; otherwise the current set decides alone, or, when it
 * belongs to the OR group, an entry passes if any grouped set matches. Selecting or removing sets,
 * changing OR membership, the fix setting and the updating state may notify listeners through the
 * inherited fireFilterChanged, with forceReparse taken from the updating state. Every public
 * method synchronizes on this instance.
 */
package net.calvevan.lumberjack4logs.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;

import org.apache.log4j.Level;

public class SimpleFilter extends AbstractFilter implements Serializable
{
    private static final long serialVersionUID = -7287664593554359045L;

    /**
     * Ordered sets; the constructor adds the first and removeFilterSet never drops the last, so
     * the methods here do not empty the list and getCurrentFilterSet has a set to return.
     */
    private List<SimpleFilterSet> filterSets = new ArrayList<SimpleFilterSet>();

    /**
     * Position of the current set in filterSets; selectCurrentSet grows the list before storing
     * it, and removeFilterSet shifts it when an earlier or the current set is removed.
     */
    private int currentIndex;

    /**
     * When true, matches accepts any entry flagged fixed before looking at any set; the
     * constructor turns it on.
     */
    private boolean fixEnabled;

    /**
     * Sent as forceReparse by fireFilterChanged(). Because setUpdating fires only when switching
     * to false, that event carries false; events with true come from other changes, such as a
     * selection or removal, made while this is true.
     */
    private boolean updating;


    /*
     * Default
     */

    public SimpleFilter()
    {
        // One set exists from the start so index 0 is valid; each set is given this filter.
        filterSets.add(new SimpleFilterSet(this));
        currentIndex = 0;
        fixEnabled = true;
    }


    /*
     * Methods for Filter Sets
     */

    public synchronized void selectCurrentSet(int aIndex)
    {
        // Re-selecting the current index neither changes state nor fires.
        if (aIndex != currentIndex)
        {


            // Remembers the OR membership of the outgoing set before currentIndex moves.
            boolean reparse = isPartOfOrGroup();

            // Called for its side effect of creating missing sets up to aIndex, e.g. with 2 sets,
            // selecting 5 appends sets at 2 to 5, so the stored index points at an existing set.
            getFilterSet(aIndex);
            currentIndex = aIndex;

            // Stays silent only when both the old and the new set are in the OR group, because
            // matches then walks the same group whichever member is current; any other switch
            // changes what matches tests and fires.
            if (reparse != isPartOfOrGroup() || !reparse)
            {
                fireFilterChanged();
            }
        }
    }

    /**
     * Appends new sets until aIndex exists and returns that set, e.g. size 1 and aIndex 3 adds
     * sets 1, 2 and 3; a negative index makes List.get throw.
     */
    public synchronized SimpleFilterSet getFilterSet(int aIndex)
    {
        while (filterSets.size() <= aIndex)
        {
            filterSets.add(new SimpleFilterSet(this));
        }

        return filterSets.get(aIndex);
    }

    /**
     * Asking for index size makes getFilterSet append exactly one set, which is returned without
     * becoming current.
     */
    public synchronized SimpleFilterSet getNewFilterSet()
    {
        return getFilterSet(filterSets.size());
    }

    public synchronized void removeFilterSet(int aIndex)
    {
        // Does nothing when only one set remains or aIndex is at or past the end; a negative
        // aIndex reaches List.remove, which throws.
        if (filterSets.size() > 1 && aIndex < filterSets.size())
        {
            filterSets.remove(aIndex);

            // When currentIndex is 0 and set 0 is removed, the next set moves to index 0 and
            // becomes current, so listeners are told as well.
            if (currentIndex > 0)
            {
                // Removing the current set makes its predecessor current and fires, e.g. current 2
                // removed gives current 1; removing a later set leaves currentIndex and listeners
                // untouched.
                if (currentIndex == aIndex)
                {
                    --currentIndex;
                    fireFilterChanged();
                }
                else if (currentIndex > aIndex)
                {
                    // An earlier set was removed, so the same current set now sits one lower; the
                    // index follows it, and no event is fired.
                    --currentIndex;
                }
            }
            else if (aIndex == 0)
            {
                fireFilterChanged();
            }
        }
    }

    public synchronized int getNumOfFilterSets()
    {
        return filterSets.size();
    }

    public synchronized int getCurrentIndex()
    {
        return currentIndex;
    }

    public synchronized SimpleFilterSet getCurrentFilterSet()
    {
        // Relies on currentIndex staying inside filterSets, as kept by selectCurrentSet and
        // removeFilterSet.
        return filterSets.get(currentIndex);
    }


    /*
     * Updating Methods
     */

    public synchronized void setUpdating(boolean aUpdating)
    {
        // Passes fire as true, so ending an update notifies listeners.
        setUpdating(aUpdating, true);
    }

    public synchronized void setUpdating(boolean aUpdating, boolean fire)
    {
        updating = aUpdating;

        // Only the switch to false can fire, and since fireFilterChanged() reads isUpdating, that
        // event always has forceReparse false; setting true never fires here.
        if (!isUpdating() && fire)
        {
            fireFilterChanged();
        }
    }

    public synchronized boolean isUpdating()
    {
        return updating;
    }

    public synchronized void fireFilterChanged()
    {
        // This filter is the event source, and the updating state becomes forceReparse.
        fireFilterChanged(this, isUpdating());
    }


    /*
     * Reset Methods
     */

    public synchronized void resetCurrent()
    {
        // Only the current set is reset; other sets, including OR-group members that matches still
        // tests, keep their conditions.
        getCurrentFilterSet().resetAll();
    }

    public synchronized void resetAll()
    {
        // Resets each set but keeps their count and the current index.
        for (SimpleFilterSet filterSet : filterSets)
        {
            filterSet.resetAll();
        }
    }


    /*
     * Special Methods
     */

    public synchronized boolean isEmpty()
    {
        // True only if every set is empty, so a condition left in any non-current set makes this
        // false.
        for (SimpleFilterSet filterSet : filterSets)
        {
            if (!filterSet.isEmpty())
            {
                return false;
            }
        }
        return true;
    }


    /*
     * OrFilterGroup Methods
     */

    public synchronized boolean isPartOfOrGroup()
    {
        // Reads only the current set's flag; matches uses it to pick single-set or OR-group
        // matching.
        return getCurrentFilterSet().isPartOfOrGroup();
    }

    public synchronized void setPartOfOrGroup(boolean aPartOfOrGroup)
    {
        // Requesting the membership the current set already has is ignored.
        if (aPartOfOrGroup != isPartOfOrGroup())
        {
            getCurrentFilterSet().setPartOfOrGroup(aPartOfOrGroup);

            // fire change event!
            int numOfOrFilters = (aPartOfOrGroup ? 0 : 1);

            // Counts grouped sets after the change, adding one when the current set just left,
            // which gives the larger group size before or after the change. Only a size above 1
            // fires: a lone set joining an empty group, or leaving a group where it was alone,
            // gives 1 and stays silent, as matches would still test only that set.
            for (SimpleFilterSet filterSet : filterSets)
            {
                if (filterSet.isPartOfOrGroup())
                {
                    ++numOfOrFilters;
                }
            }

            if (numOfOrFilters > 1)
            {
                fireFilterChanged();
            }
        }
    }


    /*
     * Level Methods
     */

    public synchronized void resetLevelAndFlags()
    {
        // From here on each getter and setter just forwards to the current set, so the condition
        // it reads or writes depends on the last selectCurrentSet, and other sets are never
        // touched.
        getCurrentFilterSet().resetLevelAndFlags();
    }

    public synchronized Level getLevel()
    {
        return getCurrentFilterSet().getLevel();
    }

    /**
     * The WithFlags variants set a condition and its flags on the current set in one call.
     */
    public synchronized void setLevelWithFlags(Level aLevel, boolean aInverse, boolean aSingle)
    {
        getCurrentFilterSet().setLevelWithFlags(aLevel, aInverse, aSingle);
    }

    public synchronized void setLevel(Level aLevel)
    {
        getCurrentFilterSet().setLevel(aLevel);
    }

    public synchronized boolean isLevelInverse()
    {
        return getCurrentFilterSet().isLevelInverse();
    }

    public synchronized void setLevelInverse(boolean aInverse)
    {
        getCurrentFilterSet().setLevelInverse(aInverse);
    }

    public synchronized boolean isLevelSingle()
    {
        return getCurrentFilterSet().isLevelSingle();
    }

    public synchronized void setLevelSingle(boolean aSingle)
    {
        getCurrentFilterSet().setLevelSingle(aSingle);
    }


    /*
     * Thread Methods
     */

    public synchronized void resetThreadAndFlags()
    {
        getCurrentFilterSet().resetThreadAndFlags();
    }

    public synchronized String getThread()
    {
        return getCurrentFilterSet().getThread();
    }

    /**
     * Thread, logger, context and location each take a text plus inverse, regular-expression and
     * case flags.
     */
    public synchronized void setThreadWithFlags(String aThread, boolean aInverse, boolean aRegExpr, boolean aCase)
    {
        getCurrentFilterSet().setThreadWithFlags(aThread, aInverse, aRegExpr, aCase);
    }

    public synchronized boolean isThreadInverse()
    {
        return getCurrentFilterSet().isThreadInverse();
    }

    public synchronized void setThreadInverse(boolean aInverse)
    {
        getCurrentFilterSet().setThreadInverse(aInverse);
    }

    public synchronized boolean isThreadRegExpr()
    {
        return getCurrentFilterSet().isThreadRegExpr();
    }

    public synchronized void setThreadRegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setThreadRegExpr(aRegExpr);
    }

    public synchronized boolean isThreadCase()
    {
        return getCurrentFilterSet().isThreadCase();
    }

    public synchronized void setThreadCase(boolean aCase)
    {
        getCurrentFilterSet().setThreadCase(aCase);
    }


    /*
     * Logger Methods
     */

    public synchronized void resetLoggerAndFlags()
    {
        getCurrentFilterSet().resetLoggerAndFlags();
    }

    public synchronized String getLogger()
    {
        return getCurrentFilterSet().getLogger();
    }

    public synchronized void setLoggerWithFlags(String aLogger, boolean aInverse, boolean aRegExpr, boolean aCase)
    {
        getCurrentFilterSet().setLoggerWithFlags(aLogger, aInverse, aRegExpr, aCase);
    }

    public synchronized boolean isLoggerInverse()
    {
        return getCurrentFilterSet().isLoggerInverse();
    }

    public synchronized void setLoggerInverse(boolean aInverse)
    {
        getCurrentFilterSet().setLoggerInverse(aInverse);
    }

    public synchronized boolean isLoggerRegExpr()
    {
        return getCurrentFilterSet().isLoggerRegExpr();
    }

    public synchronized void setLoggerRegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setLoggerRegExpr(aRegExpr);
    }

    public synchronized boolean isLoggerCase()
    {
        return getCurrentFilterSet().isLoggerCase();
    }

    public synchronized void setLoggerCase(boolean aCase)
    {
        getCurrentFilterSet().setLoggerCase(aCase);
    }


    /*
     * Context Methods
     */

    public synchronized void resetContextAndFlags()
    {
        getCurrentFilterSet().resetContextAndFlags();
    }

    public synchronized String getContext()
    {
        return getCurrentFilterSet().getContext();
    }

    public synchronized void setContextWithFlags(String aContext, boolean aInverse, boolean aRegExpr, boolean aCase)
    {
        getCurrentFilterSet().setContextWithFlags(aContext, aInverse, aRegExpr, aCase);
    }

    public synchronized boolean isContextInverse()
    {
        return getCurrentFilterSet().isContextInverse();
    }

    public synchronized void setContextInverse(boolean aInverse)
    {
        getCurrentFilterSet().setContextInverse(aInverse);
    }

    public synchronized boolean isContextRegExpr()
    {
        return getCurrentFilterSet().isContextRegExpr();
    }

    public synchronized void setContextRegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setContextRegExpr(aRegExpr);
    }

    public synchronized boolean isContextCase()
    {
        return getCurrentFilterSet().isContextCase();
    }

    public synchronized void setContextCase(boolean aCase)
    {
        getCurrentFilterSet().setContextCase(aCase);
    }


    /*
     * Message Methods
     */

    public synchronized void resetMessage1AndFlags()
    {
        getCurrentFilterSet().resetMessage1AndFlags();
    }

    public synchronized String getMessage1()
    {
        return getCurrentFilterSet().getMessage1();
    }

    /**
     * Message conditions come in three independent slots, each adding an Or flag to the usual
     * inverse, regular-expression and case flags; how they combine is left to the current set.
     */
    public synchronized void setMessage1WithFlags(String aMessage, boolean aInverse, boolean aRegExpr, boolean aCase, boolean aOr)
    {
        getCurrentFilterSet().setMessage1WithFlags(aMessage, aInverse, aRegExpr, aCase, aOr);
    }

    public synchronized boolean isMessage1Inverse()
    {
        return getCurrentFilterSet().isMessage1Inverse();
    }

    public synchronized void setMessage1Inverse(boolean aInverse)
    {
        getCurrentFilterSet().setMessage1Inverse(aInverse);
    }

    public synchronized boolean isMessage1RegExpr()
    {
        return getCurrentFilterSet().isMessage1RegExpr();
    }

    public synchronized void setMessage1RegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setMessage1RegExpr(aRegExpr);
    }

    public synchronized boolean isMessage1Case()
    {
        return getCurrentFilterSet().isMessage1Case();
    }

    public synchronized void setMessage1Case(boolean aCase)
    {
        getCurrentFilterSet().setMessage1Case(aCase);
    }

    public synchronized boolean isMessage1Or()
    {
        return getCurrentFilterSet().isMessage1Or();
    }

    public synchronized void setMessage1Or(boolean aOr)
    {
        getCurrentFilterSet().setMessage1Or(aOr);
    }

    public synchronized void resetMessage2AndFlags()
    {
        getCurrentFilterSet().resetMessage2AndFlags();
    }

    public synchronized String getMessage2()
    {
        return getCurrentFilterSet().getMessage2();
    }

    public synchronized void setMessage2WithFlags(String aMessage, boolean aInverse, boolean aRegExpr, boolean aCase, boolean aOr)
    {
        getCurrentFilterSet().setMessage2WithFlags(aMessage, aInverse, aRegExpr, aCase, aOr);
    }

    public synchronized boolean isMessage2Inverse()
    {
        return getCurrentFilterSet().isMessage2Inverse();
    }

    public synchronized void setMessage2Inverse(boolean aInverse)
    {
        getCurrentFilterSet().setMessage2Inverse(aInverse);
    }

    public synchronized boolean isMessage2RegExpr()
    {
        return getCurrentFilterSet().isMessage2RegExpr();
    }

    public synchronized void setMessage2RegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setMessage2RegExpr(aRegExpr);
    }

    public synchronized boolean isMessage2Case()
    {
        return getCurrentFilterSet().isMessage2Case();
    }

    public synchronized void setMessage2Case(boolean aCase)
    {
        getCurrentFilterSet().setMessage2Case(aCase);
    }

    public synchronized boolean isMessage2Or()
    {
        return getCurrentFilterSet().isMessage2Or();
    }

    public synchronized void setMessage2Or(boolean aOr)
    {
        getCurrentFilterSet().setMessage2Or(aOr);
    }

    public synchronized void resetMessage3AndFlags()
    {
        getCurrentFilterSet().resetMessage3AndFlags();
    }

    public synchronized String getMessage3()
    {
        return getCurrentFilterSet().getMessage3();
    }

    public synchronized void setMessage3WithFlags(String aMessage, boolean aInverse, boolean aRegExpr, boolean aCase, boolean aOr)
    {
        getCurrentFilterSet().setMessage3WithFlags(aMessage, aInverse, aRegExpr, aCase, aOr);
    }

    public synchronized boolean isMessage3Inverse()
    {
        return getCurrentFilterSet().isMessage3Inverse();
    }

    public synchronized void setMessage3Inverse(boolean aInverse)
    {
        getCurrentFilterSet().setMessage3Inverse(aInverse);
    }

    public synchronized boolean isMessage3RegExpr()
    {
        return getCurrentFilterSet().isMessage3RegExpr();
    }

    public synchronized void setMessage3RegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setMessage3RegExpr(aRegExpr);
    }

    public synchronized boolean isMessage3Case()
    {
        return getCurrentFilterSet().isMessage3Case();
    }

    public synchronized void setMessage3Case(boolean aCase)
    {
        getCurrentFilterSet().setMessage3Case(aCase);
    }

    public synchronized boolean isMessage3Or()
    {
        return getCurrentFilterSet().isMessage3Or();
    }

    public synchronized void setMessage3Or(boolean aOr)
    {
        getCurrentFilterSet().setMessage3Or(aOr);
    }


    /*
     * Time From Methods
     */

    public synchronized void resetTimeFromAndFlags()
    {
        getCurrentFilterSet().resetTimeFromAndFlags();
    }

    public synchronized String getTimeFrom()
    {
        return getCurrentFilterSet().getTimeFrom();
    }

    /**
     * Time bounds are passed as text, with inverse and exclusive flags, for the current set to
     * interpret.
     */
    public synchronized void setTimeFromWithFlags(String aTimeFrom, boolean aInverse, boolean aExclusive)
    {
        getCurrentFilterSet().setTimeFromWithFlags(aTimeFrom, aInverse, aExclusive);
    }

    public synchronized boolean isTimeFromInverse()
    {
        return getCurrentFilterSet().isTimeFromInverse();
    }

    public synchronized void setTimeFromInverse(boolean aInverse)
    {
        getCurrentFilterSet().setTimeFromInverse(aInverse);
    }

    public synchronized boolean isTimeFromExclusive()
    {
        return getCurrentFilterSet().isTimeFromExclusive();
    }

    public synchronized void setTimeFromExclusive(boolean aExclusive)
    {
        getCurrentFilterSet().setTimeFromExclusive(aExclusive);
    }


    /*
     * Time To Methods
     */

    public synchronized void resetTimeToAndFlags()
    {
        getCurrentFilterSet().resetTimeToAndFlags();
    }

    public synchronized String getTimeTo()
    {
        return getCurrentFilterSet().getTimeTo();
    }

    public synchronized void setTimeToWithFlags(String aTimeTo, boolean aInverse, boolean aExclusive)
    {
        getCurrentFilterSet().setTimeToWithFlags(aTimeTo, aInverse, aExclusive);
    }

    public synchronized boolean isTimeToInverse()
    {
        return getCurrentFilterSet().isTimeToInverse();
    }

    public synchronized void setTimeToInverse(boolean aInverse)
    {
        getCurrentFilterSet().setTimeToInverse(aInverse);
    }

    public synchronized boolean isTimeToExclusive()
    {
        return getCurrentFilterSet().isTimeToExclusive();
    }

    public synchronized void setTimeToExclusive(boolean aExclusive)
    {
        getCurrentFilterSet().setTimeToExclusive(aExclusive);
    }


    /*
     * Location-Filter Methods
     */

    public synchronized void resetLocationAndFlags()
    {
        getCurrentFilterSet().resetLocationAndFlags();
    }

    public synchronized String getLocation()
    {
        return getCurrentFilterSet().getLocation();
    }

    public synchronized void setLocationWithFlags(String aLocation, boolean aInverse, boolean aRegExpr, boolean aCase)
    {
        getCurrentFilterSet().setLocationWithFlags(aLocation, aInverse, aRegExpr, aCase);
    }

    public synchronized boolean isLocationInverse()
    {
        return getCurrentFilterSet().isLocationInverse();
    }

    public synchronized void setLocationInverse(boolean aInverse)
    {
        getCurrentFilterSet().setLocationInverse(aInverse);
    }

    public synchronized boolean isLocationRegExpr()
    {
        return getCurrentFilterSet().isLocationRegExpr();
    }

    public synchronized void setLocationRegExpr(boolean aRegExpr)
    {
        getCurrentFilterSet().setLocationRegExpr(aRegExpr);
    }

    public synchronized boolean isLocationCase()
    {
        return getCurrentFilterSet().isLocationCase();
    }

    public synchronized void setLocationCase(boolean aCase)
    {
        getCurrentFilterSet().setLocationCase(aCase);
    }


    /*
     * Trace Filter Methods
     */

    public synchronized void resetTraceFlags()
    {
        getCurrentFilterSet().resetTraceFlags();
    }

    /**
     * Trace has no text of its own, only inverse, yes and msg flags.
     */
    public synchronized void setTraceFlags(boolean aInverse, boolean aYes, boolean aMsg)
    {
        getCurrentFilterSet().setTraceFlags(aInverse, aYes, aMsg);
    }

    public synchronized boolean isTraceInverse()
    {
        return getCurrentFilterSet().isTraceInverse();
    }

    public synchronized void setTraceInverse(boolean aInverse)
    {
        getCurrentFilterSet().setTraceInverse(aInverse);
    }

    public synchronized boolean isTraceYes()
    {
        return getCurrentFilterSet().isTraceYes();
    }

    public synchronized void setTraceYes(boolean aYes)
    {
        getCurrentFilterSet().setTraceYes(aYes);
    }

    public synchronized boolean isTraceMsg()
    {
        return getCurrentFilterSet().isTraceMsg();
    }

    public synchronized void setTraceMsg(boolean aMsg)
    {
        getCurrentFilterSet().setTraceMsg(aMsg);
    }


    /*
     * Fix-filter methods
     */

    public synchronized boolean isFixEnabled()
    {
        return fixEnabled;
    }

    /**
     * Sets the fixEnabled to the given value and fires a filter change.
     */
    public synchronized void setFixEnabled(boolean aFixEnabled)
    {
        // Fires even when the value is unchanged; matches reads this flag for every entry.
        fixEnabled = aFixEnabled;
        fireFilterChanged();
    }

    /*
     * Helper Methods
     */

    @Override
    public synchronized boolean matches(LoggingEntry aEntry)
    {
        // fixed entry match always!
        if (fixEnabled && aEntry.isFixed())
        {
            return true;
        }

        // The current set decides the mode: outside the OR group it alone judges the entry.
        final SimpleFilterSet currentFilterSet = getCurrentFilterSet();

        if (!currentFilterSet.isPartOfOrGroup())
        {
            return currentFilterSet.matches(aEntry);
        }

        // In OR mode the grouped sets are tried in list order and the first match wins; sets
        // outside the group are skipped even if they would match. E.g. with sets 0 and 2 grouped
        // and set 1 not, an entry matching only set 1 is rejected.
        for (SimpleFilterSet filterSet : filterSets)
        {
            if (filterSet.isPartOfOrGroup())
            {
                if (filterSet.matches(aEntry))
                {
                    return true;
                }
            }
        }

        // No grouped set matched; the current set is itself in the group, so its result is already
        // included.
        return false;
    }

    public synchronized List<Integer> getMessageMatchIndices(String aMessage)
    {
        // These index helpers consult only the current set, even in OR mode, where matches may
        // accept an entry through another set.
        return getCurrentFilterSet().getMessageMatchIndices(aMessage);
    }

    public synchronized List<Integer> getTraceMatchIndices(String aTrace)
    {
        return getCurrentFilterSet().getTraceMatchIndices(aTrace);
    }

    public synchronized List<Integer> getLoggerMatchIndices(String aLogger)
    {
        return getCurrentFilterSet().getLoggerMatchIndices(aLogger);
    }

    public synchronized List<Integer> getContextMatchIndices(String aContext)
    {
        return getCurrentFilterSet().getContextMatchIndices(aContext);
    }

    public synchronized List<Integer> getLocationMatchIndices(String aLocation)
    {
        return getCurrentFilterSet().getLocationMatchIndices(aLocation);
    }
}

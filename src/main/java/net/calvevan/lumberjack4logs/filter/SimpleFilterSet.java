package net.calvevan.lumberjack4logs.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.level.LevelWrapper;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs.util.StringHelper;
import net.calvevan.lumberjack4logs2.filter.EntryFilter;
import net.calvevan.lumberjack4logs2.filter.EntryFilterFactory;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SimpleFilterSet instances filter {@link LoggingEntry} instances by these properties:
 * <ul>
 * <li> level
 * <li> thread
 * <li> logger
 * <li> context
 * <li> message1
 * <li> message2
 * <li> message3
 * <li> time-from
 * <li> time-to
 * <li> location
 * <li> stacktrace
 * </ul>
 * An entry has to match all set properties. The message properties may be or-combined by their 'or' flags,
 * time-from and time-to are or-combined if both are inverse.
 */
public class SimpleFilterSet extends AbstractFilter implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(SimpleFilterSet.class);
	
	private static final long serialVersionUID = -7287664593554359045L;

	private final DisplayedTimeStampFormat dateTimeFormatter = new DisplayedTimeStampFormat();
	
	private SimpleFilter parent;

	private boolean partOfOrGroup;
	
	private EntryFilter entryFilterObj;
	private EntryFilter messageFilterObj;
	private EntryFilter timeFilterObj;
	

	private Level levelFilter;
	private boolean levelInverse;
	private boolean levelSingle;
	private boolean levelFilterOn = true;
	private EntryFilter levelFilterObj;

	private String threadFilter;
	private boolean threadInverse;
	private boolean threadRegExpr;
	private boolean threadCase;
	private boolean threadFilterOn;
	private EntryFilter threadFilterObj;

	private String loggerFilter;
	private boolean loggerInverse;
	private boolean loggerRegExpr;
	private boolean loggerCase;
	private boolean loggerFilterOn;
	private transient Matcher loggerMatcher;
	private EntryFilter loggerFilterObj;

	private String contextFilter;
	private boolean contextInverse;
	private boolean contextRegExpr;
	private boolean contextCase;
	private boolean contextFilterOn;
	private transient Matcher contextMatcher;
	private EntryFilter contextFilterObj;

	private String message1Filter;
	private boolean message1Inverse;
	private boolean message1RegExpr;
	private boolean message1Case;
	private boolean message1Or;
	private boolean message1FilterOn;
	private transient Matcher message1Matcher;
	private EntryFilter message1FilterObj;

	private String message2Filter;
	private boolean message2Inverse;
	private boolean message2RegExpr;
	private boolean message2Case;
	private boolean message2Or;
	private boolean message2FilterOn;
	private transient Matcher message2Matcher;
	private EntryFilter message2FilterObj;
	
	private String message3Filter;
	private boolean message3Inverse;
	private boolean message3RegExpr;
	private boolean message3Case;
	private boolean message3Or;
	private boolean message3FilterOn;
	private transient Matcher message3Matcher;
	private EntryFilter message3FilterObj;
	
	private String timeFromFilter;
	private boolean timeFromInverse;
	private boolean timeFromExclusive;
	private boolean timeFromFilterOn;
	private TimeStamp timeFromFilterTimeStamp;
	private EntryFilter timeFromFilterObj;

	private String timeToFilter;
	private boolean timeToInverse;
	private boolean timeToExclusive;
	private boolean timeToFilterOn;
	private TimeStamp timeToFilterTimeStamp;
	private EntryFilter timeToFilterObj;

	private String locationFilter;
	private boolean locationInverse;
	private boolean locationRegExpr;
	private boolean locationCase;
	private boolean locationFilterOn;
	private transient Matcher locationMatcher;
	private EntryFilter locationFilterObj;

	// stacktrace
	private boolean traceInverse;
	private boolean traceYes;
	private boolean traceMsg;
	private EntryFilter traceYesFilterObj;

	// / c'tor /////////////////////////////////////////////////////////////////////////

	public SimpleFilterSet(SimpleFilter parent) {
		this.parent = parent;
		this.partOfOrGroup = false;
		this.resetAll();
	}

	private void fireFilterChanged() {
		this.parent.fireFilterChanged();
	}

	// / all properties /////////////////////////////////////////////////////////////////


	public synchronized void resetAll() {
		// Set directly, because the reset helpers below only clear fields and do not rebuild the
		// filter.
		this.entryFilterObj = EntryFilterFactory.alwaysTrue();
		this.messageFilterObj = null;
		this.timeFilterObj = null;
		this.doResetLevelAndFlags();
		this.doResetThreadAndFlags();
		this.doResetLoggerAndFlags();
		this.doResetContextAndFlags();
		this.doResetMessage1AndFlags();
		this.doResetMessage2AndFlags();
		this.doResetMessage3AndFlags();
		this.doResetTimeFromAndFlags();
		this.doResetTimeToAndFlags();
		this.doResetLocationAndFlags();
		this.doResetTraceFlags();
		// Called once at the end of the reset; this also runs from the constructor, so parent must
		// already be assigned.
		this.fireFilterChanged();
	}

	// / property/properties /////////////////////////////////////////////////////////////////


	public synchronized boolean isEmpty() {
		return this.isLevelEmpty()
				&&
					this.isThreadEmpty()
				&&
					this.isLoggerEmpty()
				&&
					this.isContextEmpty()
				&&
					this.isMessage1Empty()
				&&
					this.isMessage2Empty()
				&&
					this.isMessage3Empty()
				&&
					this.isTimeFromEmpty()
				&&
					this.isTimeToEmpty()
				&&
					this.isLocationEmpty()
				&&
					this.isTraceEmpty()
				;
	}

	// partOfOrGroup

	public boolean isPartOfOrGroup() {
		return this.partOfOrGroup;
	}

	public synchronized void setPartOfOrGroup(boolean partOfOrGroup) {
		this.partOfOrGroup = partOfOrGroup;
	}

	// fire and adjust

	private void adjustEntryFilterObj() {
		// Rebuilds the whole conjunction after any change; a null part stands for a property with
		// no active filter, and the leading alwaysTrue keeps the result non-null when every part
		// is null.
		this.entryFilterObj =
				EntryFilterFactory.and(EntryFilterFactory.alwaysTrue(),
					EntryFilterFactory.and(this.timeFilterObj,
						EntryFilterFactory.and(this.traceYesFilterObj,
							EntryFilterFactory.and(this.levelFilterObj,
								EntryFilterFactory.and(this.threadFilterObj,
									EntryFilterFactory.and(this.loggerFilterObj,
										EntryFilterFactory.and(this.contextFilterObj,
											EntryFilterFactory.and(this.messageFilterObj, this.locationFilterObj))))))));
		// Every filter change ends here, so listeners are notified exactly once per adjusting call
		// chain.
		this.fireFilterChanged();
	}

	private void adjustMessageFilterObj() {
		this.messageFilterObj = null;
		// With the 'or' flag on at least two message filters, all three are or-combined. With
		// exactly one flag set, that filter is or-combined with one neighbour and the third is
		// and-combined: 1 with 3, 2 with 1, or 3 with 2. Null filter objects stand for filters
		// that are off.
		if((this.message1Or && this.message2Or)
				|| (this.message1Or && this.message3Or)
				|| (this.message2Or && this.message3Or)) {
			this.messageFilterObj =
					EntryFilterFactory.or(
						EntryFilterFactory.or(this.message1FilterObj, this.message2FilterObj), this.message3FilterObj);
		}
		else if (this.message1Or) {
			this.messageFilterObj = EntryFilterFactory.and(
							EntryFilterFactory.or(this.message1FilterObj, this.message3FilterObj),
							this.message2FilterObj);
		}
		else if (this.message2Or){
			this.messageFilterObj = EntryFilterFactory.and(
							EntryFilterFactory.or(this.message1FilterObj, this.message2FilterObj),
							this.message3FilterObj);
		}
		else if (this.message3Or){
			this.messageFilterObj = EntryFilterFactory.and(
							EntryFilterFactory.or(this.message2FilterObj, this.message3FilterObj),
							this.message1FilterObj);
		}
		else {
			this.messageFilterObj =
					EntryFilterFactory.and(EntryFilterFactory.and(this.message1FilterObj, this.message2FilterObj), this.message3FilterObj);
		}
		this.adjustEntryFilterObj();
	}

	private void adjustTimeFilterObj() {
		// Two inverse bounds mean "outside the range", so they are or-combined; otherwise both
		// bounds must hold.
		this.timeFilterObj = this.timeFromInverse && this.timeToInverse ?
								EntryFilterFactory.or(this.timeFromFilterObj, this.timeToFilterObj)
								:
								EntryFilterFactory.and(this.timeFromFilterObj, this.timeToFilterObj);
		this.adjustEntryFilterObj();
	}


	// / level /////////////////////////////////////////////////////////////////////////


	public synchronized void resetLevelAndFlags() {
		if(this.doResetLevelAndFlags()) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetLevelAndFlags() {
		boolean hadFilter = this.levelFilterObj != null;
		// The reset leaves levelFilterOn false although the field starts out true, so after
		// construction the level filter is off until a setter runs.
		this.levelFilter = LevelWrapper.getLowestLevel();
		this.levelInverse = false;
		this.levelSingle = false;
		this.levelFilterOn = false;
		this.levelFilterObj = null;
		return hadFilter;
	}

	// level

	public synchronized boolean isLevelEmpty() {
		// The level filter counts as empty only at the lowest level, with neither single nor
		// inverse set; any of these three turns it on.
		return this.levelFilter.equals(LevelWrapper.getLowestLevel()) && !this.levelSingle && !this.levelInverse;
	}

	public synchronized Level getLevel() {
		return this.levelFilter;
	}

	public synchronized void setLevelWithFlags(Level level, boolean inverse, boolean single) {
		// do all silently
		boolean levelSet = this.doSetLevel(level);
		boolean inverseSet = this.doSetLevelInverse(inverse);
		boolean singleSet = this.doSetLevelSingle(single);
		// adjust and fire change
		if(levelSet || inverseSet || singleSet) {
			this.adjustLevelFilterObj();
		}
	}

	public synchronized void setLevel(Level level) {
		if(this.doSetLevel(level)) {
			this.adjustLevelFilterObj();
		}
	}

	private boolean doSetLevel(Level level) {
		// Null levels are ignored and leave the current level in place.
		if(level != null && !level.equals(this.levelFilter)) {
			this.levelFilter = level;
			this.levelFilterOn = !this.isLevelEmpty();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLevelInverse() {
		return this.levelInverse;
	}

	public synchronized void setLevelInverse(boolean inverse) {
		if(this.doSetLevelInverse(inverse)) {
			this.adjustLevelFilterObj();
		}
	}

	private boolean doSetLevelInverse(boolean inverse) {
		if(inverse != this.levelInverse) {
			// make set
			this.levelInverse = inverse;
			// adjust 'on'-Flag
			this.levelFilterOn = !this.isLevelEmpty();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLevelSingle() {
		return this.levelSingle;
	}

	public synchronized void setLevelSingle(boolean single) {
		if(this.doSetLevelSingle(single)) {
			this.adjustLevelFilterObj();
		}
	}

	private boolean doSetLevelSingle(boolean single) {
		if(single != this.levelSingle) {
			// make set
			this.levelSingle = single;
			// adjust 'on'-Flag
			this.levelFilterOn = !this.isLevelEmpty();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustLevelFilterObj() {
		this.levelFilterObj =
					!this.levelFilterOn ?
						null
					:
						EntryFilterFactory.level(this.levelFilter, this.levelSingle, this.levelInverse);
		this.adjustEntryFilterObj();
	}

	// / thread /////////////////////////////////////////////////////////////////////////

	public synchronized void resetThreadAndFlags() {
		if(this.doResetThreadAndFlags()) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetThreadAndFlags() {
		boolean hadFilter = this.threadFilterObj != null;
		this.threadFilter = "";
		this.threadInverse = false;
		this.threadRegExpr = false;
		this.threadCase = false;
		this.threadFilterOn = false;
		this.threadFilterObj = null;
		return hadFilter;
	}

	// thread

	public synchronized boolean isThreadEmpty() {
		return StringHelper.isEmpty(this.threadFilter);
	}

	public synchronized String getThread() {
		return this.threadFilter;
	}

	public synchronized void setThreadWithFlags(String thread, boolean inverse, boolean regExpr, boolean upperLower) {
		// do all silently
		boolean changedThread = this.doSetThread(thread);
		boolean changedInverse = this.doSetThreadInverse(inverse);
		boolean changedRegExpr = this.doSetThreadRegExpr(regExpr);
		boolean changedUpperLower = this.doSetThreadCase(upperLower);
		// adjust and fire change
		if(changedThread || changedInverse || changedRegExpr || changedUpperLower) {
			this.adjustThreadFilterObj();
		}
	}

	private boolean doSetThread(String thread) {
		if(thread != null) {
			String trimmed = this.trimString(thread);
			// Input is trimmed, including Unicode spaces, before it is compared, so re-entering
			// the same text with extra spaces does not change the filter.
			if(!trimmed.equals(this.threadFilter)) {
				// make set
				this.threadFilter = trimmed;
				// adjust 'on'-Flag
				this.threadFilterOn = this.threadFilter.length() > 0;
				// changed, but not yet adjusted
				return true;
			}
			else if(!thread.equals(this.threadFilter)) {
				// input differs from its trimmed form
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isThreadInverse() {
		return this.threadInverse;
	}

	public synchronized void setThreadInverse(boolean inverse) {
		if(this.doSetThreadInverse(inverse)) {
			this.adjustThreadFilterObj();
		}
	}

	private boolean doSetThreadInverse(boolean inverse) {
		if(inverse != this.threadInverse) {
			// make set
			this.threadInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isThreadRegExpr() {
		return this.threadRegExpr;
	}

	public synchronized void setThreadRegExpr(boolean regExpr) {
		if(this.doSetThreadRegExpr(regExpr)) {
			this.adjustThreadFilterObj();
		}
	}

	private boolean doSetThreadRegExpr(boolean regExpr) {
		if(regExpr != this.threadRegExpr) {
			// make set
			this.threadRegExpr = regExpr;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isThreadCase() {
		return this.threadCase;
	}

	public synchronized void setThreadCase(boolean upperLower) {
		if(this.doSetThreadCase(upperLower)) {
			this.adjustThreadFilterObj();
		}
	}

	private boolean doSetThreadCase(boolean upperLower) {
		if(upperLower != this.threadCase) {
			// make set
			this.threadCase = upperLower;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustThreadFilterObj() {
		try {
			this.threadFilterObj =
				!this.threadFilterOn ?
					null
				:
					EntryFilterFactory.thread(this.threadFilter, this.threadRegExpr, this.threadCase, this.threadInverse);
		} catch (PatternSyntaxException pse) {
			// An invalid pattern switches the filter off, as for the other text filters.
			this.threadFilterOn = false; // modify without notifying
			this.threadFilterObj = null;
			LOGGER.error(pse.getMessage(), pse);
		}
		this.adjustEntryFilterObj();
	}

	// / logger /////////////////////////////////////////////////////////////////////////

	public synchronized void resetLoggerAndFlags() {
		if(this.doResetLoggerAndFlags()) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetLoggerAndFlags() {
		boolean hadFilter = this.loggerFilterObj != null;
		this.loggerFilter = "";
		this.loggerInverse = false;
		this.loggerRegExpr = false;
		this.loggerCase = false;
		this.loggerFilterOn = false;
		this.loggerMatcher = null;
		this.loggerFilterObj = null;
		return hadFilter;
	}

	// logger

	public synchronized boolean isLoggerEmpty() {
		return StringHelper.isEmpty(this.loggerFilter);
	}

	public synchronized String getLogger() {
		return this.loggerFilter;
	}

	public synchronized void setLoggerWithFlags(String logger, boolean inverse, boolean regExpr, boolean upperLower) {
		// do all silently
		boolean changedLogger = this.doSetLogger(logger);
		boolean changedInverse = this.doSetLoggerInverse(inverse);
		boolean changedRegExpr = this.doSetLoggerRegExpr(regExpr);
		boolean changedUpperLower = this.doSetLoggerCase(upperLower);
		// adjust and fire change
		if(changedLogger || changedInverse || changedRegExpr || changedUpperLower) {
			this.adjustLoggerFilterObj();
		}
	}

	private boolean doSetLogger(String logger) {
		if(logger != null) {
			String trimmed = this.trimString(logger);
			if(!trimmed.equals(this.loggerFilter)) {
				// make set
				this.loggerFilter = trimmed;
				// adjust 'on'-Flag
				this.loggerFilterOn = this.loggerFilter.length() > 0;
				// non-null matcher or null-matcher? parse the (new or renewed) filter expression
				this.createLoggerMatcher();
				// changed, but not yet adjusted
				return true;
			}
			else if(!logger.equals(this.loggerFilter)) {
				// input differs from its trimmed form
				return true;
			}
		}
		return false;
	}

	private void createLoggerMatcher() {
		this.loggerMatcher = null;
		if(this.loggerFilterOn && this.loggerRegExpr) {
			try {
				// Case-insensitive unless the case flag is set; DOTALL lets '.' match line breaks
				// in multi-line text. The matcher is only built in regex mode and is later reset
				// onto each text.
				this.loggerMatcher = Pattern.compile(this.loggerFilter, (this.loggerCase ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				// An invalid pattern switches the filter off instead of failing, so the filter
				// object becomes null and the property no longer restricts entries.
				this.loggerFilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isLoggerInverse() {
		return this.loggerInverse;
	}

	public synchronized void setLoggerInverse(boolean inverse) {
		if(this.doSetLoggerInverse(inverse)) {
			this.adjustLoggerFilterObj();
		}
	}

	private boolean doSetLoggerInverse(boolean inverse) {
		if(inverse != this.loggerInverse) {
			// make set
			this.loggerInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLoggerRegExpr() {
		return this.loggerRegExpr;
	}

	public synchronized void setLoggerRegExpr(boolean regExpr) {
		if(this.doSetLoggerRegExpr(regExpr)) {
			this.adjustLoggerFilterObj();
		}
	}

	private boolean doSetLoggerRegExpr(boolean regExpr) {
		if(regExpr != this.loggerRegExpr) {
			// make set
			this.loggerRegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createLoggerMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLoggerCase() {
		return this.loggerCase;
	}

	public synchronized void setLoggerCase(boolean upperLower) {
		if(this.doSetLoggerCase(upperLower)) {
			this.adjustLoggerFilterObj();
		}
	}

	private boolean doSetLoggerCase(boolean upperLower) {
		if(upperLower != this.loggerCase) {
			// make set
			this.loggerCase = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createLoggerMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustLoggerFilterObj() {
		this.loggerFilterObj =
			!this.loggerFilterOn ?
				null
			:
				EntryFilterFactory.logger(this.loggerFilter, this.loggerRegExpr, this.loggerCase, this.loggerInverse);
		this.adjustEntryFilterObj();
	}

	// / context /////////////////////////////////////////////////////////////////////////

	public synchronized void resetContextAndFlags() {
		if(this.doResetContextAndFlags()) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetContextAndFlags() {
		boolean hadFilter = this.contextFilterObj != null;
		this.contextFilter = "";
		this.contextInverse = false;
		this.contextRegExpr = false;
		this.contextCase = false;
		this.contextFilterOn = false;
		this.contextMatcher = null;
		this.contextFilterObj = null;
		return hadFilter;
	}

	// context

	public synchronized boolean isContextEmpty() {
		return StringHelper.isEmpty(this.contextFilter);
	}

	public synchronized String getContext() {
		return this.contextFilter;
	}

	public synchronized void setContextWithFlags(String context, boolean inverse, boolean regExpr, boolean upperLower) {
		// do all silently
		boolean changedContext = this.doSetContext(context);
		boolean changedInverse = this.doSetContextInverse(inverse);
		boolean changedRegExpr = this.doSetContextRegExpr(regExpr);
		boolean changedUpperLower = this.doSetContextCase(upperLower);
		// adjust and fire change
		if(changedContext || changedInverse || changedRegExpr || changedUpperLower) {
			this.adjustContextFilterObj();
		}
	}

	private boolean doSetContext(String context) {
		// Unlike thread and logger, the context text is not trimmed, so surrounding whitespace
		// stays part of the filter.
		if(context != null && !context.equals(this.contextFilter)) {
			// make set
			this.contextFilter = context;
			// adjust 'on'-Flag
			this.contextFilterOn = this.contextFilter.length() > 0;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createContextMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void createContextMatcher() {
		this.contextMatcher = null;
		if(this.contextFilterOn && this.contextRegExpr) {
			try {
				this.contextMatcher = Pattern.compile(this.contextFilter, (this.contextCase ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				this.contextFilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isContextInverse() {
		return this.contextInverse;
	}

	public synchronized void setContextInverse(boolean inverse) {
		if(this.doSetContextInverse(inverse)) {
			this.adjustContextFilterObj();
		}
	}

	private boolean doSetContextInverse(boolean inverse) {
		if(inverse != this.contextInverse) {
			// make set
			this.contextInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isContextRegExpr() {
		return this.contextRegExpr;
	}

	public synchronized void setContextRegExpr(boolean regExpr) {
		if(this.doSetContextRegExpr(regExpr)) {
			this.adjustContextFilterObj();
		}
	}

	private boolean doSetContextRegExpr(boolean regExpr) {
		if(regExpr != this.contextRegExpr) {
			// make set
			this.contextRegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createContextMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isContextCase() {
		return this.contextCase;
	}

	public synchronized void setContextCase(boolean upperLower) {
		if(this.doSetContextCase(upperLower)) {
			this.adjustContextFilterObj();
		}
	}

	private boolean doSetContextCase(boolean upperLower) {
		if(upperLower != this.contextCase) {
			// make set
			this.contextCase = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createContextMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustContextFilterObj() {
		this.contextFilterObj =
			!this.contextFilterOn ?
				null
			:
				EntryFilterFactory.context(this.contextFilter, this.contextRegExpr, this.contextCase, this.contextInverse);
		this.adjustEntryFilterObj();
	}

	// / message1 /////////////////////////////////////////////////////////////////////////

	public synchronized void resetMessage1AndFlags() {
		if(this.doResetMessage1AndFlags()) {
			this.adjustMessageFilterObj();
		}
	}

	private boolean doResetMessage1AndFlags() {
		boolean hadFilter = this.message1FilterObj != null;
		this.message1Filter = "";
		this.message1Inverse = false;
		this.message1RegExpr = false;
		this.message1Case = false;
		this.message1Or = false;
		this.message1FilterOn = false;
		this.message1Matcher = null;
		this.message1FilterObj = null;
		return hadFilter;
	}

	// message1

	public synchronized boolean isMessage1Empty() {
		return StringHelper.isEmpty(this.message1Filter);
	}

	public synchronized String getMessage1() {
		return this.message1Filter;
	}

	public synchronized void setMessage1WithFlags(String message1, boolean inverse, boolean regExpr, boolean upperLower, boolean or) {
		// do all silently
		boolean changedMessage = this.doSetMessage1(message1);
		boolean changedInverse = this.doSetMessage1Inverse(inverse);
		boolean changedRegExpr = this.doSetMessage1RegExpr(regExpr);
		boolean changedUpperLower = this.doSetMessage1Case(upperLower);
		boolean changedOr = this.doSetMessage1Or(or);
		// adjust and fire change
		if(changedMessage || changedInverse || changedRegExpr || changedUpperLower || changedOr) {
			this.adjustMessage1FilterObj();
		}
	}

	private boolean doSetMessage1(String message1) {
		if(message1 != null && !message1.equals(this.message1Filter)) {
			// make set
			this.message1Filter = message1;
			// adjust 'on'-Flag
			this.message1FilterOn = this.message1Filter.length() > 0;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage1Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void createMessage1Matcher() {
		this.message1Matcher = null;
		if(this.message1FilterOn && this.message1RegExpr) {
			try {
				this.message1Matcher = Pattern.compile(this.message1Filter, (this.message1Case ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				this.message1FilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isMessage1Inverse() {
		return this.message1Inverse;
	}

	public synchronized void setMessage1Inverse(boolean inverse) {
		if(this.doSetMessage1Inverse(inverse)) {
			// Redundant: doSetMessage1Inverse has already stored the value.
			this.message1Inverse = inverse;
			this.adjustMessage1FilterObj();
		}
	}

	private boolean doSetMessage1Inverse(boolean inverse) {
		if(inverse != this.message1Inverse) {
			// make set
			this.message1Inverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage1RegExpr() {
		return this.message1RegExpr;
	}

	public synchronized void setMessage1RegExpr(boolean regExpr) {
		if(this.doSetMessage1RegExpr(regExpr)) {
			this.adjustMessage1FilterObj();
		}
	}

	private boolean doSetMessage1RegExpr(boolean regExpr) {
		if(regExpr != this.message1RegExpr) {
			// make set
			this.message1RegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage1Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage1Case() {
		return this.message1Case;
	}

	public synchronized void setMessage1Case(boolean upperLower) {
		if(this.doSetMessage1Case(upperLower)) {
			this.adjustMessage1FilterObj();
		}
	}

	private boolean doSetMessage1Case(boolean upperLower) {
		if(upperLower != this.message1Case) {
			// make set
			this.message1Case = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage1Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage1Or() {
		return this.message1Or;
	}

	public synchronized void setMessage1Or(boolean or) {
		if(this.doSetMessage1Or(or)) {
			this.adjustMessageFilterObj(); // internally also adjusts 'entryFilterObj'
		}
	}

	private boolean doSetMessage1Or(boolean or) {
		if(or != this.message1Or) {
			// make set
			this.message1Or = or;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustMessage1FilterObj() {
		this.message1FilterObj =
			!this.message1FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message1Filter, this.message1RegExpr, this.message1Case, this.message1Inverse, this.traceMsg);
		this.adjustMessageFilterObj();
	}

	// / message2 ///////////////////////////////////////////////////////////////////////

	public synchronized void resetMessage2AndFlags() {
		if(this.doResetMessage2AndFlags()) {
			this.adjustMessageFilterObj();
		}
	}

	private boolean doResetMessage2AndFlags() {
		boolean hadFilter = this.message2FilterObj != null;
		this.message2Filter = "";
		this.message2Inverse = false;
		this.message2RegExpr = false;
		this.message2Case = false;
		this.message2Or = false;
		this.message2FilterOn = false;
		this.message2Matcher = null;
		this.message2FilterObj = null;
		return hadFilter;
	}

	// message2

	public synchronized boolean isMessage2Empty() {
		return StringHelper.isEmpty(this.message2Filter);
	}

	public synchronized String getMessage2() {
		return this.message2Filter;
	}

	public synchronized void setMessage2WithFlags(String message2, boolean inverse, boolean regExpr, boolean upperLower, boolean or) {
		// do all silently
		boolean changedMessage = this.doSetMessage2(message2);
		boolean changedInverse = this.doSetMessage2Inverse(inverse);
		boolean changedRegExpr = this.doSetMessage2RegExpr(regExpr);
		boolean changedUpperLower = this.doSetMessage2Case(upperLower);
		boolean changedOr = this.doSetMessage2Or(or);
		// adjust and fire change
		if(changedMessage || changedInverse || changedRegExpr || changedUpperLower || changedOr) {
			this.adjustMessage2FilterObj();
		}
	}

	private boolean doSetMessage2(String message2) {
		if(message2 != null && !message2.equals(this.message2Filter)) {
			// make set
			this.message2Filter = message2;
			// adjust 'on'-Flag
			this.message2FilterOn = this.message2Filter.length() > 0;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage2Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void createMessage2Matcher() {
		this.message2Matcher = null;
		if(this.message2FilterOn && this.message2RegExpr) {
			try {
				this.message2Matcher = Pattern.compile(this.message2Filter, (this.message2Case ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				this.message2FilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isMessage2Inverse() {
		return this.message2Inverse;
	}

	public synchronized void setMessage2Inverse(boolean inverse) {
		if(this.doSetMessage2Inverse(inverse)) {
			this.message2Inverse = inverse;
			this.adjustMessage2FilterObj();
		}
	}

	private boolean doSetMessage2Inverse(boolean inverse) {
		if(inverse != this.message2Inverse) {
			// make set
			this.message2Inverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage2RegExpr() {
		return this.message2RegExpr;
	}

	public synchronized void setMessage2RegExpr(boolean regExpr) {
		if(this.doSetMessage2RegExpr(regExpr)) {
			this.adjustMessage2FilterObj();
		}
	}

	private boolean doSetMessage2RegExpr(boolean regExpr) {
		if(regExpr != this.message2RegExpr) {
			// make set
			this.message2RegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage2Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage2Case() {
		return this.message2Case;
	}

	public synchronized void setMessage2Case(boolean upperLower) {
		if(this.doSetMessage2Case(upperLower)) {
			this.adjustMessage2FilterObj();
		}
	}

	private boolean doSetMessage2Case(boolean upperLower) {
		if(upperLower != this.message2Case) {
			// make set
			this.message2Case = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage2Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage2Or() {
		return this.message2Or;
	}

	public synchronized void setMessage2Or(boolean or) {
		if(this.doSetMessage2Or(or)) {
			this.adjustMessageFilterObj(); // internally also adjusts 'entryFilterObj'
		}
	}

	private boolean doSetMessage2Or(boolean or) {
		if(or != this.message2Or) {
			// make set
			this.message2Or = or;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustMessage2FilterObj() {
		this.message2FilterObj =
			!this.message2FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message2Filter, this.message2RegExpr, this.message2Case, this.message2Inverse, this.traceMsg);
		this.adjustMessageFilterObj();
	}

	// / message3 ////////////////////////////////////////////////////////////////////////

	public synchronized void resetMessage3AndFlags() {
		if(this.doResetMessage3AndFlags()) {
			this.adjustMessageFilterObj();
		}
	}

	private boolean doResetMessage3AndFlags() {
		boolean hadFilter = this.message3FilterObj != null;
		this.message3Filter = "";
		this.message3Inverse = false;
		this.message3RegExpr = false;
		this.message3Case = false;
		this.message3Or = false;
		this.message3FilterOn = false;
		this.message3Matcher = null;
		this.message3FilterObj = null;
		return hadFilter;
	}

	// message3

	public synchronized boolean isMessage3Empty() {
		return StringHelper.isEmpty(this.message3Filter);
	}

	public synchronized String getMessage3() {
		return this.message3Filter;
	}

	public synchronized void setMessage3WithFlags(String message3, boolean inverse, boolean regExpr, boolean upperLower, boolean or) {
		// do all silently
		boolean changedMessage = this.doSetMessage3(message3);
		boolean changedInverse = this.doSetMessage3Inverse(inverse);
		boolean changedRegExpr = this.doSetMessage3RegExpr(regExpr);
		boolean changedUpperLower = this.doSetMessage3Case(upperLower);
		boolean changedOr = this.doSetMessage3Or(or);
		// adjust and fire change
		if(changedMessage || changedInverse || changedRegExpr || changedUpperLower || changedOr) {
			this.adjustMessage3FilterObj();
		}
	}

	private boolean doSetMessage3(String message3) {
		if(message3 != null && !message3.equals(this.message3Filter)) {
			// make set
			this.message3Filter = message3;
			// adjust 'on'-Flag
			this.message3FilterOn = this.message3Filter.length() > 0;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage3Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void createMessage3Matcher() {
		this.message3Matcher = null;
		if(this.message3FilterOn && this.message3RegExpr) {
			try {
				this.message3Matcher = Pattern.compile(this.message3Filter, (this.message3Case ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				this.message3FilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isMessage3Inverse() {
		return this.message3Inverse;
	}

	public synchronized void setMessage3Inverse(boolean inverse) {
		if(this.doSetMessage3Inverse(inverse)) {
			this.message3Inverse = inverse;
			this.adjustMessage3FilterObj();
		}
	}

	private boolean doSetMessage3Inverse(boolean inverse) {
		if(inverse != this.message3Inverse) {
			// make set
			this.message3Inverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage3RegExpr() {
		return this.message3RegExpr;
	}

	public synchronized void setMessage3RegExpr(boolean regExpr) {
		if(this.doSetMessage3RegExpr(regExpr)) {
			this.adjustMessage3FilterObj();
		}
	}

	private boolean doSetMessage3RegExpr(boolean regExpr) {
		if(regExpr != this.message3RegExpr) {
			// make set
			this.message3RegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage3Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage3Case() {
		return this.message3Case;
	}

	public synchronized void setMessage3Case(boolean upperLower) {
		if(this.doSetMessage3Case(upperLower)) {
			this.adjustMessage3FilterObj();
		}
	}

	private boolean doSetMessage3Case(boolean upperLower) {
		if(upperLower != this.message3Case) {
			// make set
			this.message3Case = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createMessage3Matcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isMessage3Or() {
		return this.message3Or;
	}

	public synchronized void setMessage3Or(boolean or) {
		if(this.doSetMessage3Or(or)) {
			this.adjustMessageFilterObj(); // internally also adjusts 'entryFilterObj'
		}
	}

	private boolean doSetMessage3Or(boolean or) {
		if(or != this.message3Or) {
			// make set
			this.message3Or = or;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustMessage3FilterObj() {
		this.message3FilterObj =
			!this.message3FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message3Filter, this.message3RegExpr, this.message3Case, this.message3Inverse, this.traceMsg);
		this.adjustMessageFilterObj();
	}

	// / time_from //////////////////////////////////////////////////////////////////////

	public synchronized void resetTimeFromAndFlags() {
		if(this.doResetTimeFromAndFlags()) {
			this.adjustTimeFilterObj();
		}
	}

	private boolean doResetTimeFromAndFlags() {
		boolean hadFilter = this.timeFromFilterObj != null;
		this.timeFromFilter = "";
		this.timeFromInverse = false;
		this.timeFromExclusive = false;
		this.timeFromFilterOn = false;
		this.timeFromFilterTimeStamp = null;
		this.timeFromFilterObj = null;
		return hadFilter;
	}

	// time_from

	public synchronized boolean isTimeFromEmpty() {
		return StringHelper.isEmpty(this.timeFromFilter);
	}

	public synchronized String getTimeFrom() {
		return this.timeFromFilter;
	}

	public synchronized void setTimeFromWithFlags(String timeFrom, boolean inverse, boolean exclusive) {
		// do all silently
		boolean changedTimeFrom = this.doSetTimeFrom(timeFrom);
		boolean changedInverse = this.doSetTimeFromInverse(inverse);
		boolean changedExclusive = this.doSetTimeFromExclusive(exclusive);
		// adjust and fire change
		if(changedTimeFrom || changedInverse || changedExclusive) {
			this.adjustTimeFromFilterObj();
		}
	}

	private boolean doSetTimeFrom(String timeFrom) {
		if(timeFrom != null && !timeFrom.equals(this.timeFromFilter)) {
			// Start bounds are parsed with parseFloor and end bounds with parseCeil. Text that
			// cannot be parsed yields null and an empty filter, which switches the bound off, and
			// the stored text is the normalised format of the parsed time.
			TimeStamp ts = this.dateTimeFormatter.parseFloor(timeFrom); // null or time
			String formatted = ts != null ? this.dateTimeFormatter.format(ts) : ""; // formatted time or empty
			if(!formatted.equals(this.timeFromFilter)) {
				// make set
				this.timeFromFilter = formatted;
				// adjust 'on'-Flag
				this.timeFromFilterOn = this.timeFromFilter.length() > 0;
				// set / empty of parser-parameter
				this.timeFromFilterTimeStamp = ts; // null or time
				// changed, but not yet adjusted
				return true;
			}
			else if(!formatted.equals(timeFrom)) {
				// input differs from its formatted form
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isTimeFromInverse() {
		return this.timeFromInverse;
	}

	public synchronized void setTimeFromInverse(boolean inverse) {
		if(this.doSetTimeFromInverse(inverse)) {
			this.adjustTimeFromFilterObj();
		}
	}

	private boolean doSetTimeFromInverse(boolean inverse) {
		if(inverse != this.timeFromInverse) {
			// make set
			this.timeFromInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isTimeFromExclusive() {
		return this.timeFromExclusive;
	}

	public synchronized void setTimeFromExclusive(boolean exclusive) {
		if(this.doSetTimeFromExclusive(exclusive)) {
			this.adjustTimeFromFilterObj();
		}
	}

	private boolean doSetTimeFromExclusive(boolean exclusive) {
		if(exclusive != this.timeFromExclusive) {
			// make set
			this.timeFromExclusive = exclusive;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustTimeFromFilterObj() {
		this.timeFromFilterObj =
			!this.timeFromFilterOn ?
				null
			:
				EntryFilterFactory.timeFrom(this.timeFromFilterTimeStamp, this.timeFromExclusive, this.timeFromInverse);
		this.adjustTimeFilterObj();
	}

	// / time_to ////////////////////////////////////////////////////////////////////////

	public synchronized void resetTimeToAndFlags() {
		if(this.doResetTimeToAndFlags()) {
			this.adjustTimeFilterObj();
		}
	}

	private boolean doResetTimeToAndFlags() {
		boolean hadFilter = this.timeToFilterObj != null;
		this.timeToFilter = "";
		this.timeToInverse = false;
		this.timeToExclusive = false;
		this.timeToFilterOn = false;
		this.timeToFilterTimeStamp = null;
		this.timeToFilterObj = null;
		return hadFilter;
	}

	// time_to

	public synchronized boolean isTimeToEmpty() {
		return StringHelper.isEmpty(this.timeToFilter);
	}

	public synchronized String getTimeTo() {
		return this.timeToFilter;
	}

	public synchronized void setTimeToWithFlags(String timeTo, boolean inverse, boolean exclusive) {
		// do all silently
		boolean changedTimeTo = this.doSetTimeTo(timeTo);
		boolean changedInverse = this.doSetTimeToInverse(inverse);
		boolean changedExclusive = this.doSetTimeToExclusive(exclusive);
		// adjust and fire change
		if(changedTimeTo || changedInverse || changedExclusive) {
			this.adjustTimeToFilterObj();
		}
	}

	private boolean doSetTimeTo(String timeTo) {
		if(timeTo != null && !timeTo.equals(this.timeToFilter)) {
			TimeStamp ts = this.dateTimeFormatter.parseCeil(timeTo); // null or time
			String formatted = ts != null ? this.dateTimeFormatter.format(ts) : ""; // formatted time or empty
			if(!formatted.equals(this.timeToFilter)) {
				// make set
				this.timeToFilter = formatted;
				// adjust 'on'-Flag
				this.timeToFilterOn = this.timeToFilter.length() > 0;
				// set / empty of parser-parameter
				this.timeToFilterTimeStamp = ts; // null or time
				// changed, but not yet adjusted
				return true;
			}
			else if(!formatted.equals(timeTo)) {
				// input differs from its formatted form
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isTimeToInverse() {
		return this.timeToInverse;
	}

	public synchronized void setTimeToInverse(boolean inverse) {
		if(this.doSetTimeToInverse(inverse)) {
			this.adjustTimeToFilterObj();
		}
	}

	private boolean doSetTimeToInverse(boolean inverse) {
		if(inverse != this.timeToInverse) {
			// make set
			this.timeToInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isTimeToExclusive() {
		return this.timeToExclusive;
	}

	public synchronized void setTimeToExclusive(boolean exclusive) {
		if(this.doSetTimeToExclusive(exclusive)) {
			this.adjustTimeToFilterObj();
		}
	}

	private boolean doSetTimeToExclusive(boolean exclusive) {
		if(exclusive != this.timeToExclusive) {
			// make set
			this.timeToExclusive = exclusive;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustTimeToFilterObj() {
		this.timeToFilterObj =
			!this.timeToFilterOn ?
				null
			:
				EntryFilterFactory.timeTo(this.timeToFilterTimeStamp, this.timeToExclusive, this.timeToInverse);
		this.adjustTimeFilterObj();
	}

	// / location ///////////////////////////////////////////////////////////////////////

	public synchronized void resetLocationAndFlags() {
		if(this.doResetLocationAndFlags()) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetLocationAndFlags() {
		boolean hadFilter = this.locationFilterObj != null;
		this.locationFilter = "";
		this.locationInverse = false;
		this.locationRegExpr = false;
		this.locationCase = false;
		this.locationFilterOn = false;
		this.locationMatcher = null;
		this.locationFilterObj = null;
		return hadFilter;
	}

	// location

	public synchronized boolean isLocationEmpty() {
		return StringHelper.isEmpty(this.locationFilter);
	}

	public synchronized String getLocation() {
		return this.locationFilter;
	}

	public synchronized void setLocationWithFlags(String location, boolean inverse, boolean regExpr, boolean upperLower) {
		// do all silently
		boolean changedLocation = this.doSetLocation(location);
		boolean changedInverse = this.doSetLocationInverse(inverse);
		boolean changedRegExpr = this.doSetLocationRegExpr(regExpr);
		boolean changedUpperLower = this.doSetLocationCase(upperLower);
		// adjust and fire change
		if(changedLocation || changedInverse || changedRegExpr || changedUpperLower) {
			this.adjustLocationFilterObj();
		}
	}

	private boolean doSetLocation(String location) {
		if(location != null && !location.equals(this.locationFilter)) {
			// make set
			this.locationFilter = location;
			// adjust 'on'-Flag
			this.locationFilterOn = this.locationFilter.length() > 0;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createLocationMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void createLocationMatcher() {
		this.locationMatcher = null;
		if(this.locationFilterOn && this.locationRegExpr) {
			try {
				this.locationMatcher = Pattern.compile(this.locationFilter, (this.locationCase ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL).matcher("");
			} catch (PatternSyntaxException pse) {
				this.locationFilterOn = false; // modify without notifying
				// log the invalid expression
				LOGGER.error(pse.getMessage(), pse);
			}
		}
	}

	public synchronized boolean isLocationInverse() {
		return this.locationInverse;
	}

	public synchronized void setLocationInverse(boolean inverse) {
		if(this.doSetLocationInverse(inverse)) {
			this.adjustLocationFilterObj();
		}
	}

	private boolean doSetLocationInverse(boolean inverse) {
		if(inverse != this.locationInverse) {
			// make set
			this.locationInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLocationRegExpr() {
		return this.locationRegExpr;
	}

	public synchronized void setLocationRegExpr(boolean regExpr) {
		if(this.doSetLocationRegExpr(regExpr)) {
			this.adjustLocationFilterObj();
		}
	}

	private boolean doSetLocationRegExpr(boolean regExpr) {
		if(regExpr != this.locationRegExpr) {
			// make set
			this.locationRegExpr = regExpr;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createLocationMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isLocationCase() {
		return this.locationCase;
	}

	public synchronized void setLocationCase(boolean upperLower) {
		if(this.doSetLocationCase(upperLower)) {
			this.adjustLocationFilterObj();
		}
	}

	private boolean doSetLocationCase(boolean upperLower) {
		if(upperLower != this.locationCase) {
			// make set
			this.locationCase = upperLower;
			// non-null matcher or null-matcher? parse the (new or renewed) filter expression
			this.createLocationMatcher();
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustLocationFilterObj() {
		this.locationFilterObj =
			!this.locationFilterOn ?
				null
			:
				EntryFilterFactory.location(this.locationFilter, this.locationRegExpr, this.locationCase, this.locationInverse);
		this.adjustEntryFilterObj();
	}

	// /stacktrace /////////////////////////////////////////////////////////////////////////


	public synchronized void resetTraceFlags() {
		// do combined silently
		boolean changedMsg = this.isTraceMsg();
		boolean changedOthers = this.doResetTraceFlags();
		// adjust and fire change
		if(changedMsg) {
			// Rebuilding the message filters also rebuilds the entry filter, so the plain adjust
			// is only needed when nothing else changed.
			this.adjustTraceMsgFilterObj(); // internally also adjusts 'entryFilterObj'
		} else if(changedOthers) {
			this.adjustEntryFilterObj();
		}
	}

	private boolean doResetTraceFlags() {
		boolean hadFilter = this.traceYesFilterObj != null;
		this.traceInverse = false;
		this.traceYes = false;
		this.traceMsg = false;
		this.traceYesFilterObj = null;
		return hadFilter;
	}

	// trace

	public synchronized boolean isTraceEmpty() {
		// The inverse flag alone does not count as a stack trace filter.
		return !this.traceMsg && !this.traceYes; // no filter for stacktrace
	}
	
	public synchronized void setTraceFlags(boolean inverse, boolean yes, boolean msg) {
		// do combined silently
		boolean changedInverse = this.doSetTraceInverse(inverse);
		boolean changedYes = this.doSetTraceYes(yes);
		boolean changedMsg = this.doSetTraceMsg(msg);
		// adjust and fire change
		if(changedInverse || changedYes) {
			this.adjustTraceYesFilterObj();
		}
		if(changedMsg) {
			this.adjustTraceMsgFilterObj(); // internally also adjusts 'entryFilterObj'
		}
	}

	public synchronized boolean isTraceInverse() {
		return this.traceInverse;
	}

	public synchronized void setTraceInverse(boolean inverse) {
		if(this.doSetTraceInverse(inverse)) {
			this.adjustTraceYesFilterObj();
		}
	}

	private boolean doSetTraceInverse(boolean inverse) {
		if(inverse != this.traceInverse) {
			// make set
			this.traceInverse = inverse;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isTraceYes() {
		return this.traceYes;
	}

	public synchronized void setTraceYes(boolean yes) {
		if(this.doSetTraceYes(yes)) {
			this.adjustTraceYesFilterObj();
		}
	}

	private boolean doSetTraceYes(boolean yes) {
		if(yes != this.traceYes) {
			// make set
			this.traceYes = yes;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	public synchronized boolean isTraceMsg() {
		return this.traceMsg;
	}

	public synchronized void setTraceMsg(boolean msg) {
		if(this.doSetTraceMsg(msg)) {
			this.adjustTraceMsgFilterObj(); // internally also adjusts 'entryFilterObj'
		}
	}

	private boolean doSetTraceMsg(boolean msg) {
		if(msg != this.traceMsg) {
			// make set
			this.traceMsg = msg;
			// changed, but not yet adjusted
			return true;
		}
		return false;
	}

	private void adjustTraceYesFilterObj() {
		this.traceYesFilterObj =
			!this.traceYes ?
				null
			:
				EntryFilterFactory.stacktraceYes(this.traceInverse);
		this.adjustEntryFilterObj();
	}

	private void adjustTraceMsgFilterObj() {
		this.message1FilterObj =
			!this.message1FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message1Filter, this.message1RegExpr, this.message1Case, this.message1Inverse, this.traceMsg);
		this.message2FilterObj =
			!this.message2FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message2Filter, this.message2RegExpr, this.message2Case, this.message2Inverse, this.traceMsg);
		this.message3FilterObj =
			!this.message3FilterOn ?
				null
			:
				EntryFilterFactory.messageWithStacktraceText(this.message3Filter, this.message3RegExpr, this.message3Case, this.message3Inverse, this.traceMsg);
		this.adjustMessageFilterObj();
	}

	// logging filter /////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized boolean matches(LoggingEntry entry) {
		// entryFilterObj is never null after construction, since resetAll sets it and each rebuild
		// starts from alwaysTrue.
		return this.entryFilterObj.apply(entry);
	}

	// / private stuff ////////////////////////////////////////////////


	/**
	 * @return the 0-based inclusive start-index and exclusive end-index. Any of both or both is -1 if nothing was found.
	 */
	private static int[] beginAndEndIndexOfIgnoreWhiteSpace(String string, String substring, boolean caseSense) { // returns exclusive endindex
		// start with the very beginning of the string
		return beginAndEndIndexOfIgnoreWhiteSpace(string, substring, caseSense, 0);
	}

	/**
	 * @param startIndex 0-based inclusive
	 * @return the 0-based inclusive start-index and exclusive end-index. Any of both or both is -1 if nothing was found.
	 */
	private static int[] beginAndEndIndexOfIgnoreWhiteSpace(String string, String substring, boolean caseSense, int startIndex) { // returns exclusive endindex
		// from start to the end of the string
		return beginAndEndIndexOfIgnoreWhiteSpace(string, substring, caseSense, startIndex, Integer.MAX_VALUE);
	}
	/**
	 * Find the start and end index of substring to search within the given string in the given range with the
	 * cases of letters either to be respected or ignored.
	 * @param startIndex the 0-based inclusive start index
	 * @param endIndex the exclusive end index
	 * @return the 0-based inclusive start-index and exclusive end-index. Any of both or both is -1 if nothing was found.
	 */
	private static int[] beginAndEndIndexOfIgnoreWhiteSpace(String string, String substring, boolean caseSense, int startIndex, int endIndex) { // returns exclusive endindex
		// -1 if nothing is found
		int firstIndex = -1;
		int lastIndex = -1;
		// Clamps the search window to the string, so the default end of Integer.MAX_VALUE means
		// "to the end"; e.g. endIndex 1000 on a 12-char string scans indices up to 11.
		int stringLength = Math.min(endIndex, string.length());
		// separate into an array of chars without whitespace and track their according index
		char[] stringChars = string.toCharArray();
		// Sized to the whole string although only chars from startIndex on are recorded, so
		// stringActualCount, not the array length, bounds the valid entries.
		int[] stringCharsIndices = new int[stringChars.length];
		int stringActualCount = 0;
		// Lower-casing is done in place on the char copy and only inside the window; chars before
		// startIndex are never compared, so they are left as they are.
		if(!caseSense) {
			for (int i = startIndex; i < stringLength; i++) {
				stringChars[i] = Character.toLowerCase(stringChars[i]);
			}
		}
		for (int i = startIndex; i < stringLength; i++) {
			if(!Character.isWhitespace(stringChars[i])) {
				stringCharsIndices[stringActualCount++]= i;
			}
		}
		// separate into an array of chars without whitespace and track their according index
		char[] substringChars = substring.toCharArray();
		int[] substringCharsIndices = new int[substringChars.length];
		int substringActualCount = 0;
		if(!caseSense) {
			for (int i = 0; i < substringChars.length; i++) {
				substringChars[i] = Character.toLowerCase(substringChars[i]);
			}
		}
		for (int i = 0; i < substringChars.length; i++) {
			if(!Character.isWhitespace(substringChars[i])) {
				substringCharsIndices[substringActualCount++]= i;
			}
		}
		// a substring of whitespace only matches nothing
		if(substringActualCount == 0) {
			// A pattern made only of whitespace would match everywhere with an empty range, so it
			// reports no match instead; this also keeps findFragmentIndices from looping forever.
			return new int[] {firstIndex, lastIndex};
		}
		// naive string search algorithm for the remaining chars of the string and the substring
		int loopAmount = stringActualCount - substringActualCount +1;
		// The loop stops as soon as a full match leaves lastIndex non-negative, so only the
		// leftmost match in the window is returned.
		for (int stringStart = 0; lastIndex < 0 && stringStart < loopAmount; stringStart++) {
			firstIndex = stringCharsIndices[stringStart];
			for (int charOfSubstringIndex = 0; charOfSubstringIndex < substringActualCount; charOfSubstringIndex++) {
				// Whitespace in either text is skipped on both sides, so "a b" in the pattern
				// matches "ab" or "a\tb" in the text, and the returned range spans the original
				// positions including any whitespace in between.
				lastIndex = stringCharsIndices[stringStart+charOfSubstringIndex];
				if(substringChars[substringCharsIndices[charOfSubstringIndex]] != stringChars[lastIndex]) {
					// A mismatch resets both indices to -1 so the outer loop's lastIndex test goes
					// on to the next start position.
					firstIndex = -1;
					lastIndex = -1;
					break;
				}
			}
		}
		// both were found by the algorithm or both -1
		if(lastIndex >= 0) {
			// Converts the inclusive index of the last matched char into an exclusive end; e.g. a
			// match over chars 4..6 returns {4, 7}.
			lastIndex++;
		}
		return new int[] {firstIndex, lastIndex};
	}

	private String trimString(String string) {
		if(string != null && string.length() > 0) {
			String trimmed = string.trim();
			int length = trimmed.length();
			if(length > 0) {
				// After String.trim(), which only drops chars up to U+0020, this scan also drops
				// leading and trailing Unicode space chars such as no-break spaces.
				int firstNonWhiteSpace = length;
				int lastNonWhiteSpace = -1;
				for (int i = 0; i < length; i++) {
					// codePointAt is called at every char index, so for a surrogate pair both the
					// full code point and the lone low surrogate are tested.
					int point = trimmed.codePointAt(i);
					if(!Character.isSpaceChar(point)) {
						firstNonWhiteSpace = i < firstNonWhiteSpace ? i : firstNonWhiteSpace;
						lastNonWhiteSpace = i > lastNonWhiteSpace ? i : lastNonWhiteSpace;
					}
				}
				// If only space chars remain, the result is the empty string, which switches the
				// filter off.
				return firstNonWhiteSpace <= lastNonWhiteSpace ? trimmed.substring(firstNonWhiteSpace, lastNonWhiteSpace+1) : "";
			}
			return trimmed;
		}
		// Null and empty input come back unchanged.
		return string;
	}

	// "other" (unfiltered) stuff not to be "ask'ed" by entryFilterObj
	
	public List<Integer> getMessageMatchIndices(String text) {
		List<Integer> indices = new ArrayList<Integer>();
		// Inverse message filters add no highlight ranges, because a match would mean the entry
		// was excluded.
		if(this.message1FilterOn || this.message2FilterOn || this.message3FilterOn) {
			if(this.message1FilterOn) {
				if(!this.message1Inverse) {
					indices.addAll(this.findFragmentIndices(text, this.message1Filter, this.message1Matcher, this.message1RegExpr, this.message1Case));
				}
			}
			if(this.message2FilterOn) {
				if(!this.message2Inverse) {
					indices.addAll(this.findFragmentIndices(text, this.message2Filter, this.message2Matcher, this.message2RegExpr, this.message2Case));
				}
			}
			if(this.message3FilterOn) {
				if(!this.message3Inverse) {
					indices.addAll(this.findFragmentIndices(text, this.message3Filter, this.message3Matcher, this.message3RegExpr, this.message3Case));
				}
			}
			// Ranges come in start/end pairs from up to three message filters; starts and ends are
			// sorted separately and overlapping ranges are merged. E.g. [2,5) and [4,8) become
			// [2,8), while [2,5) and [5,9) stay apart because 5 <= 5.
			if(!indices.isEmpty()) {
				List<Integer> startIndices = new ArrayList<Integer>();
				List<Integer> endIndices = new ArrayList<Integer>();
				boolean start = true;
				// split start and end indices
				for (Integer index : indices) {
					(start ? startIndices : endIndices).add(index);
					start = !start;
				}
				// sort start and end indices
				Collections.sort(startIndices);
				Collections.sort(endIndices);
				// rebuild start and end indices together, merging overlapping ranges
				indices.clear();
				Iterator<Integer> startIterator = startIndices.iterator();
				Iterator<Integer> endIterator = endIndices.iterator();
				// Safe because indices is non-empty and holds pairs, so there is at least one
				// start and one end.
				indices.add(startIterator.next()); // first start
				while(startIterator.hasNext()) {
					int actualEndIndex = endIterator.next();
					int actualStartIndex = startIterator.next();
					// close the previous range and open the next one only if they don't overlap
					if(actualEndIndex <= actualStartIndex) {
						indices.add(actualEndIndex); // previous end
						indices.add(actualStartIndex); // next start
					}
				}
				indices.add(endIterator.next()); // last end
			}
		}
		return indices;
	}

	public List<Integer> getTraceMatchIndices(String allLinesString) {
		// Stack trace text is only highlighted when message filters also search the stack trace.
		return this.traceMsg ? this.getMessageMatchIndices(allLinesString) : new ArrayList<Integer>();
	}

	public List<Integer> getLoggerMatchIndices(String text) {
		// Same rule as for messages: nothing is highlighted when the filter is off or inverse.
		return this.loggerFilterOn && !this.loggerInverse ? this.findFragmentIndices(text, this.loggerFilter, this.loggerMatcher, this.loggerRegExpr, this.loggerCase) : new ArrayList<Integer>();
	}

	public List<Integer> getContextMatchIndices(String text) {
		return this.contextFilterOn && !this.contextInverse ? this.findFragmentIndices(text, this.contextFilter, this.contextMatcher, this.contextRegExpr, this.contextCase) : new ArrayList<Integer>();
	}

	public List<Integer> getLocationMatchIndices(String text) {
		return this.locationFilterOn && !this.locationInverse ? this.findFragmentIndices(text, this.locationFilter, this.locationMatcher, this.locationRegExpr, this.locationCase) : new ArrayList<Integer>();
	}

	/**
	 * @return start index (added first) and end index (added second) for each match
	 */
	private List<Integer> findFragmentIndices(String text, String fragment, Matcher matcher, boolean regExpr, boolean caseSensitive) {
		List<Integer> indices = new ArrayList<Integer>();
		if(text != null) {
			if(regExpr) {
				// Only reached when regExpr is set; the matcher is null if the pattern failed to
				// compile, but the filter is then switched off and callers check the on-flag
				// first.
				boolean match = matcher.reset(text).find();
				while(match) {
					indices.add(matcher.start());
					indices.add(matcher.end());
					// continue after the previous match, also past empty matches
					match = matcher.find();
				}
			}
			else {
				int[] beginAndEndIndex = beginAndEndIndexOfIgnoreWhiteSpace(text, fragment, caseSensitive);
				// Each further search starts at the previous exclusive end, so matches never
				// overlap; an empty match cannot occur here because a whitespace-only fragment is
				// rejected.
				while(beginAndEndIndex[0] >= 0 && beginAndEndIndex[1] >= 0) {
					indices.add(beginAndEndIndex[0]);
					indices.add(beginAndEndIndex[1]);
					beginAndEndIndex = beginAndEndIndexOfIgnoreWhiteSpace(text, fragment, caseSensitive, beginAndEndIndex[1]);
				}
			}
		}
		return indices;
	}

}

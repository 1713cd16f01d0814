/*
 * Holds one history entry: a string value plus an optional set of named flags. Equality, hashing
 * and display use only the value, so two items with the same text but different flags count as
 * equal.
 */
package net.calvevan.lumberjack4logs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistoryComboBoxItem {

	private final String value;
	/**
	 * Stays null until a flag is set or a flag list is passed in. A null set, as opposed to an
	 * empty one, is what marks an item as new.
	 */
	private Set<String> flags;

	public HistoryComboBoxItem() {
		this.value = "";
	}
	public HistoryComboBoxItem(String value) {
		this.value = value;
	}
	public HistoryComboBoxItem(String value, List<String> flags) {
		this.value = value;
		// A null list leaves flags null, so the item still counts as new; an empty list gives an
		// empty set and the item does not.
		if (flags != null) {
			this.flags = new HashSet<String>();
			for(String flag : flags) {
				setFlag(flag, true);
			}
		}
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean isEmpty() {
		return this.value.isEmpty();
	}
	@Override
	public boolean equals(Object o) {
		return o instanceof HistoryComboBoxItem 
				? this.value.equals(((HistoryComboBoxItem)o).value) 
				: false;
	}
	@Override
	public int hashCode() {
		return this.value.hashCode();
	}
	@Override
	public String toString() {
		return this.value;
	}
	
	public boolean isNew() {
		// An empty item, such as one from the no-argument constructor, is never new.
		return !isEmpty() && this.flags == null;
	}

	public boolean isCase() {
		return isFlag("aA");
	}
	public void setCase(boolean isCase) {
		setFlag("aA", isCase);
	}
	public boolean isRegExpr() {
		return isFlag("reg");
	}
	public void setRegExpr(boolean isRegExpr) {
		setFlag("reg", isRegExpr);
	}
	public boolean isInverse() {
		return isFlag("inv");
	}
	public void setInverse(boolean isInverse) {
		setFlag("inv", isInverse);
	}
	public boolean isOr() {
		return isFlag("or");
	}
	public void setOr(boolean isOr) {
		setFlag("or", isOr);
	}
	public boolean isExclusive() {
		return isFlag("exc");
	}
	public void setExclusive(boolean isExclusive) {
		setFlag("exc", isExclusive);
	}

	public boolean isFlag(String flag) {
		return this.flags != null && this.flags.contains(flag);
	}
	public void setFlag(String flag, boolean value) {
		if (this.flags == null) {
			this.flags = new HashSet<String>();
		}
		if (value) {
			this.flags.add(flag);
		} else {
			this.flags.remove(flag);
		}
	}
	public List<String> getFlags() {
		// Returns a fresh list in the set's iteration order, so changing it does not alter this
		// item.
		return this.flags != null && !this.flags.isEmpty()
			? new ArrayList<String>(this.flags)
			: new ArrayList<String>();
	}
}

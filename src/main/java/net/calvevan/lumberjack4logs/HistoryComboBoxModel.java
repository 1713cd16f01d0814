package net.calvevan.lumberjack4logs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

/**
 * An evolved user input history.
 * 
 * This history keeps the selected item.
 */
public class HistoryComboBoxModel extends AbstractListModel implements MutableComboBoxModel {

	/** For serialization. */
	private static final long serialVersionUID = -585591560095064410L;
	
	/**
	 * Checked against the first 23 characters only, so a trailing time zone or other suffix is
	 * allowed.
	 */
	final String minTimePattern = "\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d";
	final int minTimeSize = 23;

	private final String name;
	private final int historySize;
	private final List<HistoryComboBoxItem> itemList;
	private HistoryComboBoxItem selectedItem;
	

	/**
	 * Construct a new history with a descriptive name and a default size.
	 * @param name a descriptive name
	 */
	public HistoryComboBoxModel(String name) {
		this(name, 20);
	}
	/**
	 * Construct a new history with a descriptive name and a given size.
	 * @param name a descriptive name
	 * @param historySize the maximum number of entries to keep
	 */
	public HistoryComboBoxModel(String name, int historySize) {
		// A null name becomes "", so the startsWith and equals checks on it never meet null.
		this.name = (name != null ? name : "");
		this.historySize = historySize;
		this.itemList = new ArrayList<HistoryComboBoxItem>(this.historySize);
		// Must exist before reset(), which reads the selected item's text.
		this.selectedItem = new HistoryComboBoxItem();
		
		reset();
	}
	
	
	/**
	 * Clears the history and adds an empty item.
	 */
	public void reset() {
		
		/* initialize the list with an empty item */
		itemList.clear();
		// An empty item is added only when the selection is not itself empty, so the list never
		// holds two empty entries at the start.
		if (!selectedItem.isEmpty()) {
			itemList.add(new HistoryComboBoxItem());
		}

		/* deliver a valid default time if this looks like a time-field */
		if ("TimeFrom".equals(name)) {
			String time = new DisplayedTimeStampFormat().formatBeginOfDay(new TimeStamp(new Date().getTime()));
			// Skips the default time when it equals the selection, which is appended below anyway.
			if (!(time.equals(selectedItem.getValue()))) {
				itemList.add(new HistoryComboBoxItem(time));
			}
		}
		if ("TimeTo".equals(name)) {
			String time = new DisplayedTimeStampFormat().formatEndOfDay(new TimeStamp(new Date().getTime()));
			if (!(time.equals(selectedItem.getValue()))) {
				itemList.add(new HistoryComboBoxItem(time));
			}
		}
		
		/* insert the selected item */
		itemList.add(selectedItem);
	}
	
	/**
	 * Returns the history's descriptive name.
	 * @return history's name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Check whether all items are empty.
	 * @return this model's items are empty or this model is empty
	 */
	public boolean isEmpty() {
		for(HistoryComboBoxItem item : itemList) {
			if (item != null && !item.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return the size of this history.
	 */
	@Override
	public int getSize() {
		return itemList.size();
	}
	
	/**
	 * Return the element found in the history at a given index.
	 * If <code>index</code> is out of bounds, an empty item will be delivered.
	 * 
	 * @param index an index to an element
	 * @return the element found at the given index or an empty item
	 */
	@Override
	public HistoryComboBoxItem getElementAt(int index) {
		// Out-of-range indexes give a new empty item instead of an exception, so callers always
		// get a non-null element.
		if (index < 0 || index >= itemList.size()) {
			return new HistoryComboBoxItem();
		} else {
			return itemList.get(index);
		}
	}

	/**
	 * Set a given Object as the new selected item in this model.
	 * If <code>anItem</code> is unknown, it is added as new item.
	 * If <code>anItem</code> is not a HistoryComboBoxItem, its string representation is used.
	 * 
	 * @param anItem an Object to select
	 */
	@Override
	public void setSelectedItem(Object anItem) {
		
		/* ensure this item is registered */
		if (anItem == null) {
			return;
		}
		
		// An existing item with the same text is reused, keeping its flags; a passed item's flags
		// are then ignored.
		HistoryComboBoxItem item = findItemWithText(anItem.toString());
		if (item == null) {
			item = anItem instanceof HistoryComboBoxItem ? (HistoryComboBoxItem)anItem : new HistoryComboBoxItem(anItem.toString());
		}
		selectedItem = item;
		
		/* add element to history */
		addElement(item);
	}
	
	private HistoryComboBoxItem findItemWithText(String text) {
		for(HistoryComboBoxItem item : itemList) {
			if (text.equals(item.getValue())) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Return the currently selected item in this model.
	 */
	@Override
	public HistoryComboBoxItem getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Inserts the given Object at the given index.
	 * If <code>anObject</code> is not a HistoryComboBoxItem, its string representation is used.
	 * 
	 * @param anObject an Object to insert
	 * @param index the insertion's position
	 */
	@Override
	public void insertElementAt(Object anObject, int index) {
		if (anObject == null) {
			return;
		}
		HistoryComboBoxItem item = anObject instanceof HistoryComboBoxItem ? 
				(HistoryComboBoxItem)anObject 
				: new HistoryComboBoxItem(anObject.toString());
		
		itemList.add(index, item);
		fireIntervalAdded(this, index, index);

		/* only keep reasonable history size */
		if (itemList.size() > historySize) {
			// The oldest entry beyond the limit is dropped, e.g. with size 20 the 21st item at
			// index 20.
			itemList.remove(historySize);
			fireIntervalRemoved(this, historySize, historySize);
		}
	}

	/**
	 * Remove one element at the given index.
	 * 
	 * @param index index of element to remove
	 */
	@Override
	public void removeElementAt(int index) {
		if (index < 0 || index >= itemList.size()) {
			return;
		}
		itemList.remove(index);
		fireIntervalRemoved(this, index, index);
	}

	/**
	 * Remove an element.
	 * 
	 * @param anObject an Object to remove
	 */
	@Override
	public void removeElement(Object anObject) {
		if (anObject == null) {
			return;
		}
		removeElementAt(itemList.indexOf(anObject));
	}

	/**
	 * Add an Object.
	 * If <code>anObject</code> is not a HistoryComboBoxItem, its string representation is used.
	 * 
	 * @param anObject an Object to add
	 */
	@Override
	public void addElement(Object anObject) {
		if (anObject == null) {
			return;
		}
		HistoryComboBoxItem item = anObject instanceof HistoryComboBoxItem ?
				(HistoryComboBoxItem)anObject
				: new HistoryComboBoxItem(anObject.toString());
		
		/* a too short time-string can never really match a timestamp */
		if (this.name.startsWith("Time")) {
			cleanUpTime(item);
		}
		
		/* remove found item from list */
		cleanUpList(item);
		
		/* new item at top of list */
		addNewElement(item);
	}
	
	/**
	 * Removes the current top entry when it is not empty and does not start with a full timestamp;
	 * the new item itself is not checked.
	 */
	private void cleanUpTime(HistoryComboBoxItem item) {
		if (item == null) {
			return;
		}
		
		// reset() always leaves at least the selected item in the list, but removing can empty it.
		String time = itemList.isEmpty() ? "" : itemList.get(0).getValue();
		if (!time.isEmpty() 
				&& (time.length() < minTimeSize 
				|| !(time.substring(0, minTimeSize).matches(minTimePattern)))) {
			itemList.remove(0);
			fireIntervalRemoved(this, 0, 0);
		}
	}
	
	private void cleanUpList(HistoryComboBoxItem item) {
		if (item == null) {
			return;
		}
		// Only the first match is removed; the list keeps at most one item per text because every
		// add goes through here.
		if (itemList.contains(item)) {
			int i = 0;
			while(i < itemList.size()) {
				if (item.equals(itemList.get(i))) {
					itemList.remove(i);
					break;
				}
				i++;
			}
			fireIntervalRemoved(this, i, i);
		}
	}
	private void addNewElement(HistoryComboBoxItem item) {
		if (item == null) {
			return;
		}
		// Newest entry goes on top.
		itemList.add(0, item);
		fireIntervalAdded(this, 0, 0);
		
		/* only keep reasonable history size */
		if (itemList.size() > historySize) {
			itemList.remove(historySize);
			fireIntervalRemoved(this, historySize, historySize);
		}
	}
}

/*
 * Immutable record for one entry of a call list: name, number, date and time strings, an avatar
 * drawable, a uid, a selectable flag and a record id. The constructor fixes all of them, getters
 * read them back, and items sort by name.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class CallListItem implements Comparable<CallListItem> {
	private final String name;
	private final String callNum;
	private final String date;
	private final String time;
	private final Drawable avatar;
	private final String uid;
	private final boolean selectable;
	private final long recordId;

	public CallListItem(String name, String callNum, String date, String time,
			Drawable mAvatar, String uid, boolean selectable,long rID) {
		this.name = name;
		this.callNum = callNum;
		this.date = date;
		this.time = time;
		this.avatar = mAvatar;
		this.selectable = selectable;
		this.uid = uid;
		this.recordId = rID;
	}

	public long getRecordId() {
            return recordId;
    }
	
	public String getUid() {
		return uid;
	}
	

	public Drawable getAvatar() {
		return avatar;
	}
	
	public String getName() {
		return name;
	}

	public String getCallNum() {
		return callNum;
	}

	public String getDate() {
		return date;
	}
	
	public String getTime() {
		return time;
	}

	public boolean isSelectable() {
		return selectable;
	}
	
	/**
	 * Orders items by name with String.compareTo, so "Anna" sorts before "Bob". A null name on
	 * this item throws IllegalArgumentException, while a null name on the other item makes
	 * String.compareTo throw NullPointerException.
	 */
	public int compareTo(CallListItem other) {
		if (this.name != null) {
			return this.name.compareTo(other.getName());
		} else {
			// String is null :(
			throw new IllegalArgumentException();
		}
	}

}

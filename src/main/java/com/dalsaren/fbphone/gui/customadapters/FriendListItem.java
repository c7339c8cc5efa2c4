/*
 * Data for one friend row: text, one drawable, a selectable flag that starts true and can be
 * changed, and a checkbox state. Items sort by text.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class FriendListItem implements Comparable<FriendListItem> {
	
	private String text = "";
	private boolean selectable = true;
	private Drawable icon_p;
	/**
	 * A boxed Boolean that the constructor sets to null, so it has three states, and callers of
	 * getCheckbox must check for null before unboxing.
	 */
	private Boolean checkbox;
	
	public FriendListItem(String text, Drawable icon_p) {
		this.icon_p = icon_p;
		this.checkbox = null;
		this.text = text;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIcon_p(Drawable icon) {
		this.icon_p = icon;
	}
	
	public Drawable getIcon_p() {
		return icon_p;
	}

	public Boolean getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Boolean checkbox) {
		this.checkbox = checkbox;
	}
	
	/**
	 * A null text on this item throws IllegalArgumentException.
	 */
	public int compareTo(FriendListItem other) {
		if(this.text != null)
			return this.text.compareTo(other.getText());
		else 
			throw new IllegalArgumentException();
	}

}

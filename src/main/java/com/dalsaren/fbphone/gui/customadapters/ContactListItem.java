/*
 * Data for one contact row: display text, two drawables and a uid string, all replaceable through
 * setters. The selectable flag starts false, and items sort by text.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class ContactListItem implements Comparable<ContactListItem> {
	
	/**
	 * The constructor overwrites this initial value with whatever is passed, null included, and a
	 * null text later makes compareTo throw.
	 */
	private String text = "";
	private boolean selectable = false;
	private Drawable icon_p;
	private Drawable icon_f;
	private String fuid;
	
	public ContactListItem(String text, Drawable icon_p, Drawable icon_f, String fuid) {
		this.icon_p = icon_p;
		this.icon_f = icon_f;
		this.text = text;
		this.fuid = fuid;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = false;
	}
	public String getUidText() {
		return fuid;
	}
	public void setUidText(String FUid) {
		this.fuid = FUid;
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
	public void setIcon_f(Drawable icon) {
		this.icon_f = icon;
	}

	public Drawable getIcon_p() {
		return icon_p;
	}
	public Drawable getIcon_f() {
		return icon_f;
	}
	/**
	 * A null text on this item throws IllegalArgumentException; a null text on the other item
	 * reaches String.compareTo and throws NullPointerException.
	 */
	public int compareTo(ContactListItem other) {
		if(this.text != null)
			return this.text.compareTo(other.getText());
		else 
			throw new IllegalArgumentException();
	}

}

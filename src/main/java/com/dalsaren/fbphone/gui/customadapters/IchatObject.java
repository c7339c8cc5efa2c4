/*
 * Chat message data: text, two drawables and a local flag. Only the text can change, selectable is
 * fixed to true by the constructor, and IchatObjectListAdapter builds rows from these items.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class IchatObject implements Comparable<IchatObject>{
	
	private final boolean mSelectable;
	private String mText = "";
	private final Drawable iconP;
	private final Drawable iconB;
	private final boolean local;
	
	public IchatObject(String text, Drawable bullet_p, Drawable bullet_b, boolean local) {
		mSelectable = true;
		iconP = bullet_p;
		iconB = bullet_b;
		mText = text;
		this.local = local;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public Drawable getIcon_p() {
		return iconP;
	}
	
	public Drawable getIcon_b() {
		return iconB;
	}
	
	public boolean isLocal() {
		return local;
	}
	
	/**
	 * Compares by text; a null text on this item throws IllegalArgumentException.
	 */
	public int compareTo(IchatObject other) {
		if(this.mText != null)
			return this.mText.compareTo(other.getText());
		else 
			throw new IllegalArgumentException();
	}

}

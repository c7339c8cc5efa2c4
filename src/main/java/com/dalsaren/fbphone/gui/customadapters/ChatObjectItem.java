/*
 * One chat message for a bubble: its text, two drawables, and whether it came from the local user,
 * which ChatObjectView uses to pick the bubble layout. Only the text can change after
 * construction, and every item reports selectable.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class ChatObjectItem implements Comparable<ChatObjectItem>{
	
	private final boolean selectable = true;
	private String text = "";
	private final Drawable iconP;
	private final Drawable iconB;
	private final boolean local;
	
	public ChatObjectItem(String text, Drawable bullet_p, Drawable bullet_b, boolean local) {
		iconP = bullet_p;
		iconB = bullet_b;
		this.text = text;
		this.local = local;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Drawable getIconP() {
		return iconP;
	}
	
	public Drawable getIconB() {
		return iconB;
	}
	
	public boolean isLocal() {
		return local;
	}
	
	/**
	 * Sorts by text; a null text on this item throws IllegalArgumentException, and a null text on
	 * the other item makes String.compareTo throw NullPointerException.
	 */
	public int compareTo(ChatObjectItem other) {
		if(this.text != null)
			return this.text.compareTo(other.getText());
		else 
			throw new IllegalArgumentException();
	}

}

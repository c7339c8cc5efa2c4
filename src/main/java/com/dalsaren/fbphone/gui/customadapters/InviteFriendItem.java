/*
 * Holds one entry of the invite-friends list: a display text, an optional picture and a selectable
 * flag that starts as true. Entries order by their text.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class InviteFriendItem implements Comparable<InviteFriendItem>{

	private String text="";
    private Drawable iconP;
    private boolean selectable = true;
	
	public InviteFriendItem(String text) {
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
		iconP = icon;
    }
   
    public Drawable getIcon_p() {
    	return iconP;
    }
	
	/**
	 * Orders by String.compareTo on the text, which is case-sensitive, so "Zoe" sorts before
	 * "adam". A null text on this entry throws IllegalArgumentException instead of ordering.
	 */
	public int compareTo(InviteFriendItem other) {
		if(this.text != null)
			return text.compareTo(other.getText()); 
		else 
			throw new IllegalArgumentException();
	}
}

/*
 * Shows one InviteFriendItem as a horizontal row: a checkbox on the left and the item's text on
 * the right, in black at 15sp. The checkbox is not linked to the item in any way. Rebinding the
 * row through setInviteFriendList changes only the text.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InviteFriendListView extends LinearLayout{
	
	private TextView textView;
	
	public InviteFriendListView(Context context, InviteFriendItem aInviteFriendItem) {
    	super(context);
    	this.setOrientation(HORIZONTAL);
    	CheckBox checkBox = new CheckBox(context);
    	checkBox.setPadding(2, 0, 0, 0);
    	addView(checkBox, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
    			LayoutParams.WRAP_CONTENT));
	    
    	textView = new TextView(context);
    	textView.setTextSize(15);
    	// Padding is in pixels: 12 before the text keeps it off the checkbox, and 50 after it
    	// keeps a margin at the row's right end.
    	textView.setPadding(12, 0, 50, 0);
    	textView.setTextColor(Color.BLACK);
    	
    	setText(aInviteFriendItem.getText());
    	addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
    			LayoutParams.WRAP_CONTENT));
    }
	
	private void setText(String words) {
    	textView.setText(words);
    } 
	
	/**
	 * Rebinds the row to another item by copying its text only. The checkbox keeps whatever state
	 * it already had.
	 */
	public void setInviteFriendList(InviteFriendItem inviteFriendItem) {
    	setText(inviteFriendItem.getText());
    }
}

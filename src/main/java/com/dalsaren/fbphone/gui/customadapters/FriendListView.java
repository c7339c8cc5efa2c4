/*
 * Draws one friend row: a checkbox when the item has no icon or an image when it has one, followed
 * by the text. The constructor creates only the widget that the first item needs.
 * setFriendListItem rebinds the row for reuse and creates the other widget the first time it is
 * needed. getCheck_b exposes the checkbox to callers.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FriendListView extends LinearLayout {
	private TextView text;
	private ImageView iconP;
	private CheckBox cb;
	
	public FriendListView(Context context, FriendListItem aIconifiedText) {
		super(context);
		setOrientation(HORIZONTAL);
		
		// Whether the item has an icon decides which of the two widgets this row starts with.
		if(aIconifiedText.getIcon_p() == null) {
			cb = new CheckBox(context);
			cb.setChecked(aIconifiedText.getCheckbox());
			cb.setPadding(2, 0, 0, 0);
			addView(cb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		} else {
			iconP = new ImageView(context);
			iconP.setImageDrawable(aIconifiedText.getIcon_p());
			iconP.setPadding(2, 0, 0, 0);
	        addView(iconP, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		text = new TextView(context);
		text.setTextSize(15);
		text.setPadding(12, 0, 50, 0);
		text.setTextColor(Color.BLACK);
		setText(aIconifiedText.getText());
		
		addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setFriendListItem(FriendListItem item) {
		this.setText(item.getText());
		if(item.getIcon_p() == null) {
			this.setCheck_b(item.getCheckbox());
		} else {
			this.setIcon_p(item.getIcon_p());
		}
	}
	
	/**
	 * Returns null if this row has never been bound to an item without an icon.
	 */
	public CheckBox getCheck_b() {
		return cb;
	}
	
	/**
	 * A missing widget is inserted at index 0 so it stays left of the text. The other widget is
	 * set to GONE, so a reused row may hold both, with only one visible.
	 */
	private void setCheck_b(Boolean checkB) {
		if(cb == null) {
			cb = new CheckBox(getContext());
			cb.setPadding(2, 0, 0, 0);
			addView(cb, 0, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if(iconP != null) {
			iconP.setVisibility(GONE);
		}
		cb.setVisibility(VISIBLE);
		cb.setChecked(checkB);
	}
	
	private void setText(String words) {
		text.setText(words);
	}
	
	/**
	 * Mirrors setCheck_b: it creates the image on first need, hides the checkbox and shows the
	 * image.
	 */
	private void setIcon_p(Drawable bullet_p) {
		if(iconP == null) {
			iconP = new ImageView(getContext());
			iconP.setPadding(2, 0, 0, 0);
			addView(iconP, 0, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if(cb != null) {
			cb.setVisibility(GONE);
		}
		iconP.setVisibility(VISIBLE);
		iconP.setImageDrawable(bullet_p);
	}
}

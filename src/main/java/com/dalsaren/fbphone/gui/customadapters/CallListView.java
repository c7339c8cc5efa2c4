/*
 * Builds one row of a call list as a fixed-position layout: an avatar on the left, the name and
 * number stacked beside it, and the date then the time on a third row. The constructor creates the
 * five child views from a CallListItem and places them at hard-coded pixel offsets.
 * setCallListItem later overwrites only their contents, so a row can be rebound to another item
 * without rebuilding its children.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.DM;

public class CallListView extends AbsoluteLayout {
	/**
	 * Length limit passed with every name to Utils.fixStringFormat, both at construction and on
	 * rebind.
	 */
	private final int MAX_TEXT = 20;
	private TextView nameTV;
	private TextView callNumTV;
	private TextView timeTV;
	private TextView dateTV;
	private ImageView avatarIV;
	
	public CallListView(Context context, CallListItem callListItem) {
		
		super(context);
		/* First Line of the entry */
		
		final Drawable whitePanel_bg = DM
		.getDrawable(R.drawable.white_panel);
		
		// The avatar must be a BitmapDrawable or null; any other Drawable type makes this cast
		// throw ClassCastException.
		final BitmapDrawable avatarIcon = (BitmapDrawable) callListItem.getAvatar();
		
		nameTV = new TextView(context);
		nameTV.setTextSize(20);
		nameTV.setTextColor(Color.BLACK);
		nameTV.setText(Utils.fixStringFormat(callListItem.getName(), MAX_TEXT));
		nameTV.setTextSize(15);
		nameTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		
		callNumTV = new TextView(context);
		callNumTV.setText(callListItem.getCallNum());
		callNumTV.setTextSize(13);
		callNumTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		/* Second Line of the entry */
		
		timeTV = new TextView(context);
		timeTV.setText(callListItem.getTime());
		timeTV.setTextColor(Color.BLACK);
		timeTV.setTextSize(13);
		timeTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		
		dateTV = new TextView(context);
		dateTV.setText(callListItem.getDate());
		dateTV.setTextColor(Color.BLACK);
		dateTV.setTextSize(13);
		dateTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		
		avatarIV = new ImageView(context);
		avatarIV.setBackgroundDrawable(avatarIcon);
		
		this.setBackgroundDrawable(whitePanel_bg);
		
		// Offsets are x then y in pixels. Date and time share y=43, with the date at x=70 and the
		// time at x=130, so a date text wider than 60 pixels would run under the time.
		addView(avatarIV, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				10,
				9));
		addView(nameTV, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 70, 5));
		addView(callNumTV, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 70, 26));
		addView(timeTV, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 130, 43));
		addView(dateTV, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 70, 43));
	}

	/**
	 * Unlike the constructor, this accepts any Drawable avatar because no cast is made.
	 * Duplicate-parent-state lets the row draw the pressed or selected state of the list item that
	 * contains it.
	 */
	public void setCallListItem(CallListItem callListItem){
		setName(callListItem.getName());
		setCallNum(callListItem.getCallNum());
		setTime(callListItem.getTime());
		setDate(callListItem.getDate());
		setAvatarIV(callListItem.getAvatar());
		this.setVerticalScrollBarEnabled(true);
		this.setDuplicateParentStateEnabled(true);
	}
	
	/**
	 * Uses the same limit as the constructor, so a rebound row shows its name formatted like a
	 * fresh one.
	 */
	private void setName(String name) {
		this.nameTV.setText(Utils.fixStringFormat(name, MAX_TEXT));
	}

	private void setCallNum(String callNum) {
		this.callNumTV.setText(callNum);
	}

	private void setDate(String date) {
		this.dateTV.setText(date);
	}

	private void setTime(String time) {
		this.timeTV.setText(time);
	}

	private void setAvatarIV(Drawable mAvatar) {
		this.avatarIV.setBackgroundDrawable(mAvatar);
	}

	private ImageView getAvatarIV() {
		return avatarIV;
	}

}

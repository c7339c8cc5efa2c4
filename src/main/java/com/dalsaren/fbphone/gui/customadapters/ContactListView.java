/*
 * Builds one horizontal contact row from a ContactListItem: two icons, a label shortened by
 * Utils.fixStringFormat, a hidden uid label and an arrow button, in that order. A tap on the row
 * calls onContactListItemClick and a tap on the arrow calls onContactListArrowClick, each with the
 * row's current position and only if a listener was given. setContactListItem rebinds the row to
 * another item so that an adapter can reuse it.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.DM;

public class ContactListView extends LinearLayout {
	/**
	 * Passed with the label to Utils.fixStringFormat both in the constructor and in setText, so
	 * new and reused rows format text the same way.
	 */
	private final int		MAX_TEXT	= 18;
	private final TextView	textView;
	private final ImageView	iconP;
	private final ImageView	iconF;
	private IContactListClickListener contactItemListener = null;
	/**
	 * The click listeners read this field when a click happens rather than when they are created,
	 * so when setContactListItem changes it, later clicks on a reused row report the new position.
	 */
	private int position;
	

	public ContactListView(Context context, ContactListItem aIconifiedText, IContactListClickListener contactListener, int pos) {
		super(context);
		setOrientation(HORIZONTAL);
		contactItemListener = contactListener;
		position = pos;
		iconP = new ImageView(context);
		iconP.setImageDrawable(aIconifiedText.getIcon_p());
		iconP.setPadding(10, 13, 0, 20);
        iconP.setSelected(false);
        iconF = new ImageView(context);
		iconF.setImageDrawable(aIconifiedText.getIcon_f());
		iconF.setPadding(10, 13, 0, 20);
        iconF.setSelected(false);
        
        String text = aIconifiedText.getText();
		textView = new TextView(context);
		textView.setTextSize(16);
		textView.setPadding(10, 12, 0, 0);
		textView.setTextColor(Color.BLACK);
		textView.setHeight(35);
		// Weight 1 gives the label the leftover width, which pushes the arrow to the end of the
		// row. The params are set on the view itself, so the plain addView(textView) further down
		// keeps them.
		LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLp.weight = 1;
		textView.setLayoutParams(textLp);
		textView.setText(Utils.fixStringFormat(text, MAX_TEXT));
               
        // The uid sits in the row as a view with transparent text and zero maximum size, so it
        // takes no visible space.
        TextView textUid = new TextView(context);
        textUid.setText(String.valueOf(aIconifiedText.getUidText()));
        textUid.setTextColor(Color.TRANSPARENT);
        textUid.setMaxWidth(0);
        textUid.setMaxHeight(0);
        
        Button rightArrow = new Button(context);
		rightArrow.setHeight(LayoutParams.WRAP_CONTENT);
		rightArrow.setWidth(LayoutParams.WRAP_CONTENT);
		rightArrow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        rightArrow.setBackgroundDrawable(DM.getDrawable(R.drawable.right_arrow));
        rightArrow.setText(R.string.detailsEN);

        // With a null listener, both the row tap and the arrow tap do nothing.
        this.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(contactItemListener != null)
        			contactItemListener.onContactListItemClick(position);
        	}
        });
		
        rightArrow.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(contactItemListener != null)
        			contactItemListener.onContactListArrowClick(position);
        	}
        });        
		addView(iconP, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(iconF, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(textView);
               
        addView(textUid, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
     
		addView(rightArrow);
	}

	private void setText(String words) {
		textView.setText(Utils.fixStringFormat(words, MAX_TEXT));

	}

	private void setIcon_p(Drawable bullet_p) {
		iconP.setImageDrawable(bullet_p);
	}

	private void setIcon_f(Drawable bullet_f) {
		iconF.setImageDrawable(bullet_f);
	}

	
	/**
	 * Updates the position, the label and both icons. The uid label and the listener keep the
	 * values given to the constructor.
	 */
	public void setContactListItem(ContactListItem item, int position) {
		this.position = position;
		setText(item.getText());
		setIcon_p(item.getIcon_p());
		setIcon_f(item.getIcon_f());
		this.setVerticalScrollBarEnabled(true);
		// The row then takes its drawable state, such as pressed or selected, from its parent.
		this.setDuplicateParentStateEnabled(true);
	}
	
}

/*
 * Shows one chat message as a speech bubble. The constructor stores the item and context, then
 * inflates the remote-user or local-user bubble layout depending on the item's local flag, fills
 * in the text and the item's first icon, and adds the bubble as a child. setChatObject swaps in
 * another item by removing that bubble and inflating a fresh one with the stored context.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaren.fbphone.R;

public class ChatObjectView extends AbsoluteLayout {

	private ChatObjectItem	iconifiedText	= null;
	private View			bubbleView;
	private Context			context;

	public ChatObjectView(Context context, ChatObjectItem aIconifiedText) {
		super(context);
		this.context = context;
		iconifiedText = aIconifiedText;
		createTextView(context);
		create_pic_view(context);
	}
	
	public void create_pic_view(Context context2) {
	}

	public void createTextView(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (!iconifiedText.isLocal()) {
			bubbleView = li.inflate(R.layout.bubble_remote_user, null, false);
		} else {
			bubbleView = li.inflate(R.layout.bubble_local_user, null, false);
		}
		TextView bubbleTextView = (TextView) bubbleView.findViewById(R.id.bubble_text);
		ImageView userImage = (ImageView) bubbleView.findViewById(R.id.user_image);

		bubbleTextView.setText(iconifiedText.getText());
		userImage.setImageDrawable(iconifiedText.getIconP());
		this.addView(bubbleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

	}

	/**
	 * The old bubble is removed first because createTextView adds a new bubble and repoints
	 * bubbleView at it; without the removal the old bubble would remain as an extra child.
	 */
	public void setChatObject(ChatObjectItem obj) {
		iconifiedText = obj;
		removeView(bubbleView);
		createTextView(context);
	}
}

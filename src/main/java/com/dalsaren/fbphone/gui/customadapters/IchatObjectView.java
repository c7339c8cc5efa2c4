/*
 * Builds one chat row on an absolute layout from an IchatObject, placing children at fixed pixel
 * coordinates. The constructor adds the message bubble first and the picture second, so the
 * picture is drawn over the bubble wherever they overlap. isLocal() on the item decides both which
 * bubble layout resource is used and the x offsets. Remote rows put the bubble on the left and the
 * picture on the right, with a second icon below the picture. Local rows put the picture on the
 * left and the bubble to its right.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalsaren.fbphone.R;

public class IchatObjectView extends AbsoluteLayout{
	
	private TextView mText;
	private ImageView mIcon_p;
	private ImageView mIcon_b;
	
	private ImageView bubble_icon_up;
	private ImageView bubble_icon_down;
	
	private ImageView mIcon_facebook;
	
	public IchatObjectView(Context context, IchatObject aIconifiedText) {
    	super(context);
    	
    	// The order matters here: children added later are drawn on top, so the pictures must come
    	// after the bubble.
    	create_text_view(context, aIconifiedText);
    	create_pic_view(context, aIconifiedText);
    }
	
	public void create_pic_view(Context context, IchatObject aIconifiedText)
	{
		mIcon_p = new ImageView(context);
		Drawable img = aIconifiedText.getIcon_p();
        mIcon_p.setImageDrawable(img);
        
        mIcon_facebook = new ImageView(context);
        Drawable facebook = this.getResources().getDrawable(R.drawable.icon_facebook);
        mIcon_facebook.setImageDrawable(facebook);
        
        
        // Remote layout: the bubble spans x 7 to 257 (width 250), so a picture at x 260 sits just
        // past its right edge. The facebook icon goes below and to the right of it, at (295, 57).
        if(!aIconifiedText.isLocal())
        {        
	        this.addView(mIcon_p, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 260, 20));
	        this.addView(mIcon_facebook, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 295, 57));
        }
        else
        {
        	// Local layout: the picture sits at x 10, left of the bubble, which starts at x 60. No
        	// facebook icon is added on this side.
        	this.addView(mIcon_p, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 10, 20));
        }
	}
	
	public void create_text_view(Context context, IchatObject aIconifiedText)
	{
		if(!aIconifiedText.isLocal())
		{			
			RemoteViews views;
			// The bubble is built through RemoteViews. The item's text is set on bubble_text
			// before apply() turns the layout into a plain view tree that can be added as a child.
			views = new RemoteViews(this.getContext().getPackageName(), R.layout.bubble_remote_user);
			views.setTextViewText(R.id.bubble_text, aIconifiedText.getText());
			View.inflate(getContext(), views.getLayoutId(), null);
			View lin_lay = views.apply(getContext(), null);			
			
			this.addView(lin_lay, new AbsoluteLayout.LayoutParams(250, 
					LayoutParams.WRAP_CONTENT, 7, 0));	
		}
		else
		{
			RemoteViews views;
			views = new RemoteViews(this.getContext().getPackageName(), R.layout.bubble_local_user);
			views.setTextViewText(R.id.bubble_text, aIconifiedText.getText());
			View.inflate(getContext(), views.getLayoutId(), null);
			View lin_lay = views.apply(getContext(), null);	
			this.addView(lin_lay, new AbsoluteLayout.LayoutParams(250, 
					LayoutParams.WRAP_CONTENT, 60, 0));	
		}
	}
	
	public void setText(String words) {
		mText.setText(words);
	}

	public void setIcon_p(Drawable bullet_p) {
		mIcon_p.setImageDrawable(bullet_p);
	}

	public void setIcon_b(Drawable bullet_b) {
		mIcon_b.setImageDrawable(bullet_b);
	}
}

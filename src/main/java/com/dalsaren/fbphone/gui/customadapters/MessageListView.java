/*
 * Builds one row of a message list as a fixed-coordinate layout: an avatar, an optional count
 * badge, an icon, the name, a motto on one or two lines and a date, all covered by two transparent
 * buttons that pass taps to the activity. The constructor runs twoLinesFix to split the motto.
 * That records the line count in twoLines, and the constructor then places each child at absolute
 * pixel positions chosen from it. When the row is reused, setMessageListItem rebinds every child
 * from the new item. It also adds, hides or moves the views whose presence depends on the badge
 * count or the line count.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.activities.MessageListActivity;
import com.dalsaren.fbphone.gui.DM;

public class MessageListView extends AbsoluteLayout {
	private static final String TAG = "MsgLstView";
	/**
	 * Base for the name limit and the motto split: a shortened motto of 23 (MAX_TEXT + 3)
	 * characters or more goes on two lines.
	 */
	private final int MAX_TEXT = 20;// max number  of letters 
	/**
	 * Written by twoLinesFix and then read to place mottoTV2 and dateTV; a null motto leaves it at
	 * its previous value.
	 */
	private boolean twoLines = false;
	
	/**
	 * Current bound item, replaced on rebind and read by the click listener and getRecordId.
	 */
	private MessageListItem messageListItem;
	
	private TextView nameTV;
	private TextView mottoTV;
	private TextView mottoTV2;
	private TextView dateTV;
	private TextView messageNumTV;
	
	private ImageView iconFIV;
	private ImageView iconMsgIV;// your "New Message" icon
	private ImageView mAvatarIV;
	
	private Button clickButton;
	private Button menuButton; //invisible button

	/** Construct the view with a fields <br>
	 *  @param context - application context 
	 *  @param messageListActivity - activity that handles the button clicks
	 *  @param messageListItem - item from you adapter of List  
	 */
	public MessageListView(Context context,final MessageListActivity messageListActivity,MessageListItem messageListItem ) {
		
		super(context);
		this.messageListItem = messageListItem;
		
		Drawable whitePanel = DM.getDrawable(R.drawable.white_panel);
		BitmapDrawable avatarIcon = (BitmapDrawable)messageListItem.getAvatar();
		
        
        nameTV = new TextView(context);
		nameTV.setTextSize(15);
		nameTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		nameTV.setTextColor(Color.BLACK);
        String text = messageListItem.getName();
        nameTV.setText(Utils.fixStringFormat(text, 20));
        
        mottoTV = new TextView(context);
		mottoTV.setTextSize(13);
		mottoTV.setTextColor(Color.BLACK);
		mottoTV.setMaxLines(1);
		mottoTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // second text line
        mottoTV2 = new TextView(context);
        mottoTV2.setTextSize(13);
        mottoTV2.setTextColor(Color.BLACK);
        mottoTV2.setMaxLines(1);
        mottoTV2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        
        text = messageListItem.getMotto();
        // Must run after both motto views exist, since it writes their text, and before the layout
        // below, since twoLines decides the y positions.
        twoLinesFix(text);
        
        dateTV = new TextView(context);
        dateTV.setTextSize(13);
        dateTV.setTextColor(Color.BLACK);
		dateTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        dateTV.setText(messageListItem.getDate());
        
        messageNumTV = new TextView(context);
        long messageNum = messageListItem.getMessageNum();
        messageNumTV.setText(String.valueOf(messageNum));
        // The badge draws the count in white, centered over the item's message icon.
        messageNumTV.setBackgroundDrawable(messageListItem.getIconMsg());
        messageNumTV.setTextColor(Color.WHITE);
        messageNumTV.setGravity(Gravity.CENTER);
        
        iconFIV = new ImageView(context);
        iconFIV.setImageDrawable(messageListItem.getIconF());
        
        mAvatarIV = new ImageView(context);
        mAvatarIV.setBackgroundDrawable(avatarIcon);
        
        iconMsgIV = new ImageView(context);
        iconMsgIV.setImageDrawable(messageListItem.getIconMsg());
        
        clickButton = new Button(context);
        clickButton.setWidth(220);
        clickButton.setHeight(70);
        clickButton.setBackgroundDrawable(DM.getDrawable(R.drawable.trasperent_small));
    
        menuButton = new Button(context);
        menuButton.setWidth(100);
        menuButton.setHeight(80);
        menuButton.setBackgroundDrawable(DM.getDrawable(R.drawable.trasperent_small));
        // Registration uses the record id of the item passed to this constructor.
        messageListActivity.registerButtonMenu(menuButton, messageListItem.getRecorId());
        
        
        menuButton.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				messageListActivity.rightButtonPart();
 				Log.d(TAG, "menubutton");
 			}
 		});
        

        // Returning false reports the long press as unhandled, so unless a context menu takes it,
        // lifting the finger still fires the click listener below.
        clickButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				messageListActivity.rightButtonPart();
				Log.d(TAG, "long click");
				return false;
			}

		});
        clickButton.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				// use the current item, which changes when the view is recycled
 				messageListActivity.leftButtonPart(MessageListView.this.messageListItem.getRecorId());
 				Log.d(TAG, "clickButton");
 			}
 		});
      
        setBackgroundDrawable(whitePanel);
       
        // Children are drawn in the order added, so the badge at (50,38) is drawn over the avatar
        // placed at (10,12).
        addView(mAvatarIV,new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,10,12));
        
        // The badge is attached only for a positive count; setMessage_num attaches it later if a
        // rebound item needs it.
        if(messageNum>0)
        	addView(messageNumTV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,50,38));

        addView(iconFIV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,66,9));
        
        addView(nameTV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,87, 5));
        
        addView(mottoTV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,87,26));
        
        // Two lines move the date from y 43 down to y 60 to make room for mottoTV2 at y 40.
        if(twoLines)
        {
        	addView(mottoTV2, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,87,40));
        	addView(dateTV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,87,60));
        }else{
        	
        	 addView(dateTV, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
     				LayoutParams.WRAP_CONTENT,87, 43));
        	
        }
        
        // The transparent buttons are added last so they lie above every other child and get
        // touches first; clickButton is 220 px wide from the left edge and menuButton starts where
        // it ends, at x 220.
        addView(clickButton,new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 0, 0));
        addView(menuButton, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 220,0));
        
	}
	/** Set new data in the View <br>
	 *  @param aMessageListItem - item from you adapter of List  
	 */
	public void setMessageListItem(MessageListItem aMessageListItem) {
		
		// Each setter below rewrites its view from the new item, so nothing from the previous item
		// stays visible, except the motto text and line mode when the new motto is null.
		messageListItem = aMessageListItem;
		
		// update all view fields
        setAvatarIV(messageListItem.getAvatar());
        setDate(messageListItem.getDate());
        setIcon_fIV(messageListItem.getIconF());
        setIcon_msgIV(messageListItem.getIconMsg());
        setMessage_num(messageListItem.getMessageNum());
        setMotto(messageListItem.getMotto());
        setName(messageListItem.getName());
	}
	/** Get MessageList record ID <br>
	 * @return record id 
	 */
	public long getRecordId(){
		return messageListItem.getRecorId();	
	}
	
	private void setName(String name) {
        nameTV.setText(Utils.fixStringFormat(name, MAX_TEXT));
	}
	
	 /**
	  * A missing mottoTV2 is inserted just before dateTV, the child order the constructor uses;
	  * otherwise it is shown or hidden with GONE, and dateTV moves between y 60 and 43 to match.
	  */
	 private void setMotto(String motto) {
		 twoLinesFix(motto);
		 // a reused row may have been built for the other number of lines
		 if (twoLines && mottoTV2.getParent() == null)
			 addView(mottoTV2, indexOfChild(dateTV), new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					 LayoutParams.WRAP_CONTENT, 87, 40));
		 mottoTV2.setVisibility(twoLines ? VISIBLE : GONE);
		 dateTV.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				 LayoutParams.WRAP_CONTENT, 87, twoLines ? 60 : 43));
	    }
	 
	 private void setDate(String date ) {
		 dateTV.setText(date);
	 }
	 // set number view
	 private void setMessage_num( long messageNum) {
		 messageNumTV.setText(String.valueOf(messageNum));
		 // a reused row may have been built without the number
		 if (messageNum > 0 && messageNumTV.getParent() == null)
			 addView(messageNumTV, indexOfChild(iconFIV), new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					 LayoutParams.WRAP_CONTENT, 50, 38));
		 messageNumTV.setVisibility(messageNum > 0 ? VISIBLE : GONE);
	 }
	 
	 private void setIcon_msgIV(Drawable anIcon_msg) {
		 iconMsgIV.setImageDrawable(anIcon_msg);
	 }
	 
	 private void setIcon_fIV(Drawable anIcon_f) {
		 iconFIV.setImageDrawable(anIcon_f);
	 }
	 
	 private void setAvatarIV(Drawable anAvatar) {
		 mAvatarIV.setBackgroundDrawable(anAvatar);
	 }
	 
	public View getMenuButton() {
		return menuButton;
	}
	
	public View getClickButton() {
		return clickButton;
	}
	 
	 
   /**
    * Splits the motto into mottoTV and mottoTV2 and sets twoLines; a null text changes neither the
    * views nor the flag.
    */
   private void twoLinesFix(String aTextTemp)
   {
	   String text1 = null;
	   if(aTextTemp != null)
	   {
		   int lenght_text = aTextTemp.length();
		   // The limit passed is the text's own length, and the length is read again because the
		   // result may differ.
		   text1 = Utils.fixStringFormat(aTextTemp, lenght_text);
		   lenght_text = text1.length();
		   
		   // Drops the last three characters of any text longer than 3; texts of 3 characters or
		   // fewer are kept whole.
		   if(lenght_text > 3){
			   int tmp = lenght_text - 3; 
			   
			   try {
				   	text1 = text1.substring(0, tmp);
				   	lenght_text = text1.length();   
			   }catch( Exception e ) {
				   Log.d(TAG, "text= " + text1);
				   Log.d(TAG, "text.lenght= "+ lenght_text);
			   }
		   }
		   
		   
		   // Example: a 25-character result becomes 22 after the cut and stays on one line, while
		   // 26 becomes 23 and is split.
		   if(lenght_text < MAX_TEXT + 3){
	          
			   twoLines = false;
	    	   mottoTV.setText(text1);
	    	   Log.d(TAG, "text1 =" + text1);
	    	   Log.d(TAG, "text1 length =" + text1.length());
	    	 
	       // two lines
	       }else{
	    	    twoLines = true;
	    	    int tmp_space = 0;
	    	    
	    	    // Looks for the last space at or before index 25, or before the end of the text
	    	    // when it is shorter; in this branch the length is at least 23.
	    	    if( lenght_text < 25 )
	    	    	tmp_space =  text1.lastIndexOf(" ",lenght_text );
	    	    else
	    	    	tmp_space =  text1.lastIndexOf(" ",25 );
	    	    	
	    	    // With no space found, the first line is cut hard after 23 characters.
	    	    if(tmp_space > 25 || tmp_space == -1)
	    	    	tmp_space = MAX_TEXT + 3;
	    	    
	    	    String text2 = null;
	    	    // Example: a 30-character text with spaces at 10 and 20 gives tmp_space 20, so the
	    	    // first line is characters 0 to 19 and the second is characters 20 to 29.
	    	    String firstLine =  text1.substring(0, tmp_space); // cut at the space
	    		    
	    	   Log.d(TAG, "text1 =" + firstLine);
	    	   Log.d(TAG, "text1 length=" + firstLine.length());
	    	   text2 = text1.substring(tmp_space, lenght_text);
	    	   // The rest is run through fixStringFormat with the cut index as its limit, then
	    	   // trimmed so the space at the split point does not begin the second line.
	    	   text2 = Utils.fixStringFormat(text2, tmp_space);
	    	   text2 = text2.trim();
	    	   Log.d(TAG, "text2 = "+ text2);
	    	   Log.d(TAG, "text2 length= "+ text2.length());
	    	   
	    	  
	    	   mottoTV.setText(firstLine);
	    	   // mottoTV2 text is set only here; in one-line mode it keeps older text but is
	    	   // hidden or not attached.
	    	   mottoTV2.setText(text2);
   		      
   	   }
	   }
   }
}

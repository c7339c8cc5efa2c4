/*
 * Holds the data for one message-list entry: name, motto, date, message count, user id, record id
 * and three drawables. Only the selectable flag can change after construction. Entries order by
 * name. It mirrors MessageListItem, but keeps the message count as a String instead of a long and
 * names its avatar getter getmAvatar.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class MessageList implements Comparable<MessageList> {
   private final String name;
   private final String motto;
   private final String date;
   private final String messageNum;
   private final String uid;
   private final Drawable iconMsg;
   private final Drawable iconF;
   private final Drawable mAvatar;
   private boolean selectable;
   private final long recorId;
   
   /**
    * The argument order differs from the field order. The three drawables come before uid and
    * recorId, and selectable comes last, so callers must match positions with care.
    */
   public MessageList(String name, String motto, String date, String messageNum, Drawable iconMsg, 
		   Drawable iconF, Drawable mAvatar, String uid, long recorId,	boolean selectable) {
      this.name = name;
      this.motto = motto;
      this.date = date;
      this.messageNum = messageNum;
      this.iconMsg = iconMsg;
      this.iconF = iconF;
      this.mAvatar = mAvatar;
      this.uid = uid;
      this.selectable = selectable;
      this.recorId = recorId;
   }
   
   public long getRecorId() {
	   return recorId;
   }

   public String getUid() {
	   return uid;
   }


public Drawable getIconMsg() {
	return iconMsg;
}

public Drawable getIconF() {
	return iconF;
}

public Drawable getmAvatar() {
	return mAvatar;
}

public String getName()
   {
      return name;
   }
   public String getMotto()
   {
      return motto;
   }
   public String getDate()
   {
      return date;
   }
   public String getMessageNum()
   {
      return messageNum;
   }
   
   
   public boolean isSelectable() {
	return selectable;
}

public void setSelectable(boolean selectable) {
	this.selectable = selectable;
}

/**
 * Sorts by name with the case-sensitive String.compareTo. A null name on this entry throws
 * IllegalArgumentException instead of placing it first or last.
 */
public int compareTo(MessageList other) {
   if(this.name != null)
      return name.compareTo(other.getName());
   else
      throw new IllegalArgumentException();
   }
}

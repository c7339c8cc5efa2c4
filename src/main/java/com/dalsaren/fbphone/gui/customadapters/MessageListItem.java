/*
 * Holds the data shown in one MessageListView row: name, motto, date, numeric unread count, user
 * id, the record id handed back to the activity on click, and three drawables. Only the selectable
 * flag can change after construction. Items order by name.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.graphics.drawable.Drawable;

public class MessageListItem implements Comparable<MessageListItem> {
   private final String name;
   private final String motto;
   private final String date;
   private final String uid;
   /**
    * The row shows its count badge only when this value is above zero at the time the row is
    * built.
    */
   private final long messageNum;
   private final Drawable iconMsg;
   private final Drawable iconF;
   private final Drawable avatar;
   private boolean selectable;
   private final long recorId;
   
   /**
    * Argument order differs from field order. The drawables come before uid and recorId, and
    * selectable is last.
    */
   public MessageListItem(String name, String motto, String date, long messageNum, Drawable iconMsg, 
		   Drawable iconF, Drawable avatar, String uid, long recorId, boolean selectable) {
      this.name = name;
      this.motto = motto;
      this.date = date;
      this.messageNum = messageNum;
      this.iconMsg = iconMsg;
      this.iconF = iconF;
      this.avatar = avatar;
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

public Drawable getAvatar() {
	return avatar;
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
   public long getMessageNum()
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
 * Case-sensitive ordering by name through String.compareTo. A null name on this item throws
 * IllegalArgumentException.
 */
public int compareTo(MessageListItem other) {
   if(this.name != null)
      return name.compareTo(other.getName());
   else
      throw new IllegalArgumentException();
   }
}

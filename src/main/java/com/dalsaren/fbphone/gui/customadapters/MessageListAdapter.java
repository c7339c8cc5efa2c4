/*
 * Supplies MessageListItem rows to a list view. It builds a MessageListView for each new row and
 * rebinds a recycled row to the item at the requested position. The MessageListActivity passed in
 * is handed to every new row, which wires its buttons to that activity. None of the methods that
 * change the items notify the list view, so callers must do that themselves after any change.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalsaren.fbphone.activities.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

	private List<MessageListItem> items = new ArrayList<MessageListItem>();

	private final Context context;
	private final MessageListActivity messageListActivity;

	public MessageListAdapter(Context context, final MessageListActivity messageListActivity) {
		this.context = context;
		this.messageListActivity = messageListActivity;
	}

	public void addItem(MessageListItem it) {
		items.add(it);
	}
	
	public void clearList() {
		items.clear();
	}

	/**
	 * Keeps the caller's list itself instead of copying it, so later changes the caller makes to
	 * that list show up here. A null argument leaves the current items in place.
	 */
	public void setListItems(List<MessageListItem> lit) {
		if(lit != null) {
			items = lit;			
		}
	}

	/** @return The number of items in the list
	 */

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}
	
	/**
	 * Returns the item's own flag. A position outside the list gives false instead of an
	 * exception.
	 */
	public boolean isSelectable(int position) {
        boolean res = false;
        try {
        	res = items.get(position).isSelectable();
        } catch(IndexOutOfBoundsException e) {}
        return res;
    }

	/**
	 * The id is just the position, so an item's id shifts whenever items before it are added or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListView btv;
		// A non-null convertView is assumed to be a MessageListView made here. It is rebound in
		// place instead of being rebuilt.
		if (convertView == null) {
			btv = new MessageListView(context, messageListActivity,items.get(position));
		} else {
			btv = (MessageListView) convertView;
			btv.setMessageListItem(items.get(position));
		}
		return btv;
	}
}

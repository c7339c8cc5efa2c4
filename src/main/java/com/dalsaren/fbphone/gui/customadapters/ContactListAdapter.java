/*
 * Adapter for a contact list that keeps ContactListItems and builds a ContactListView for each
 * row. Each view receives the click listener given at construction plus its row position, so
 * IContactListClickListener callbacks can report the row. Items come from addItem one at a time or
 * from a whole list through setListItems.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

	private List<ContactListItem>	items	= new ArrayList<ContactListItem>();
	private Context					context;
	IContactListClickListener 		contactClickListener = null;

	public ContactListAdapter(Context context, IContactListClickListener contactListener) {
		this.context = context;
		contactClickListener = contactListener;
	}

	public void addItem(ContactListItem it) {
		items.add(it);
	}

	public void clearList() {
		items.clear();
	}

	/**
	 * A null list is ignored and the current items remain. Otherwise the caller's list itself
	 * becomes the backing list, so later changes the caller makes to it show up in getCount and
	 * getView.
	 */
	public void setListItems(List<ContactListItem> lit) {
		if (lit != null)
			items = lit;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		boolean ret = false;
		try {
			ret = items.get(position).isSelectable();
		} catch (IndexOutOfBoundsException ioobe) {
		}
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Both branches hand the view the current position along with the item, so a recycled row is
	 * told its new position as well as its new data.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListView btv;
		if (convertView == null) {
			btv = new ContactListView(this.context, items.get(position), contactClickListener, position);
		} else {
			btv = (ContactListView) convertView;
			btv.setContactListItem(items.get(position), position);
		}
		return btv;
	}
}

/*
 * Backs a list view with CallListItem entries kept in the order of addItem; each row is a
 * CallListView, created once and later rebound to another item when the list recycles it.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallListAdapter extends BaseAdapter {

	private List<CallListItem>	items	= new ArrayList<CallListItem>();
	private Context				context;

	public CallListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Does not notify observers; a shown list redraws only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void addItem(CallListItem it) {
		items.add(it);
	}

	public void clearList() {
		items.clear();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * An out-of-range position yields false instead of throwing.
	 */
	public boolean isSelectable(int position) {
		boolean ret = false;
		try {
			ret = items.get(position).isSelectable();
		} catch (IndexOutOfBoundsException ioobe) {
		}
		return ret;
	}

	/**
	 * The id is the position, so ids change when the list is cleared and refilled.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CallListView btv;
		if (convertView == null) {
			btv = new CallListView(this.context, items.get(position));
		} else {
			// A recycled view is cast to CallListView, the only kind of view this adapter returns.
			btv = (CallListView) convertView;
			btv.setCallListItem(items.get(position));
		}
		return btv;
	}
}

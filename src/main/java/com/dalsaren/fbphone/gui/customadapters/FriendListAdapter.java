/*
 * Supplies FriendListView rows for a list. Items that have an icon are kept at the front in the
 * order they were added, and checkbox items without an icon follow them. getView rebinds a
 * recycled row when one is passed in and builds a new row otherwise.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private List<FriendListItem> items = new ArrayList<FriendListItem>();
	private Context context;
	/**
	 * Counts the icon items and is also the index where the next icon item goes. For example,
	 * adding A (no icon), then B (icon), then C (icon) gives [B, C, A].
	 */
	private int iconUserCnt = 0;
	
	public FriendListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(FriendListItem it) {
		if(it.getIcon_p() == null)
			items.add(it);
		else {
			items.add(iconUserCnt, it);
			iconUserCnt++;
		}
	}

	public void clearList() {
		items.clear();
		iconUserCnt = 0;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public boolean isSelectable(int position) {
		boolean ret = false;
		// A position out of range gives false instead of throwing.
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
	 * Equals the number of checkbox items, since every item without an icon comes after the
	 * iconUserCnt icon items.
	 */
	public int getCheckBoxNum() {
		return (items.size() - iconUserCnt);
	}

	public void setSelectAll(Boolean state) {
		for(int i = 0; i < items.size(); ++i) {
			if(items.get(i).getIcon_p() == null)
				items.get(i).setCheckbox(state);
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendListView btv;
		if (convertView == null) {
			btv = new FriendListView(this.context, items.get(position));
		} else {
			btv = (FriendListView) convertView;
			btv.setFriendListItem(items.get(position));
		}
		return btv;
	}
}

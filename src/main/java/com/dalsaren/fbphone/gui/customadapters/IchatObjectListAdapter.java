/*
 * Adapter holding IchatObject items for a list view. Items are added one by one, replaced all at
 * once with setListItems, or cleared, and each row is an IchatObjectView built from the item at
 * that position.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class IchatObjectListAdapter extends BaseAdapter {

	private List<IchatObject> mItems = new ArrayList<IchatObject>();
	private Context mContext;

	public IchatObjectListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(IchatObject it) {
		mItems.add(it);
	}

	public void clearList() {
		mItems.clear();
	}

	/**
	 * A null list is ignored; otherwise the caller's list becomes the backing list, so its later
	 * changes are seen by getCount and getView.
	 */
	public void setListItems(List<IchatObject> lit) {
		if (lit != null)
			mItems = lit;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * A position outside the list yields false instead of an exception.
	 */
	public boolean isSelectable(int position) {
		boolean ret = false;
		try {
			ret = mItems.get(position).isSelectable();
		} catch (IndexOutOfBoundsException ioobe) {
		}
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IchatObjectView btv = null;
		if (btv == null) {
			btv = new IchatObjectView(this.mContext, mItems.get(position));
		} else {
			btv = (IchatObjectView) btv;
			btv.setText(mItems.get(position).getText());
			btv.setIcon_p(mItems.get(position).getIcon_p());
			btv.setIcon_b(mItems.get(position).getIcon_b());
		}
		return btv;
	}
}

/*
 * List adapter that holds ChatObjectItems in insertion order and turns each into a ChatObjectView.
 * Callers fill it with addItem or empty it with clearList, and the item id is simply the position.
 */
package com.dalsaren.fbphone.gui.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatObjectListAdapter extends BaseAdapter {

	private static final String		TAG	= "IChatOLA";
	private List<ChatObjectItem>	items	= new ArrayList<ChatObjectItem>();
	private Context					context;

	public ChatObjectListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(ChatObjectItem it) {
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
	 * A position outside the list yields false instead of an exception.
	 */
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
	 * A recycled convertView is taken to be a ChatObjectView and is rebound with setChatObject,
	 * which rebuilds its bubble; only a null convertView creates a new view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatObjectView btv;
		if (convertView == null) {
			btv = new ChatObjectView(this.context, items.get(position));
		} else {
			btv = (ChatObjectView) convertView;
			Log.d(TAG, "IchatObjectView is already created");
			btv.setChatObject(items.get(position));
		}
		return btv;
	}
}

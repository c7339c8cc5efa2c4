package com.dalsaren.fbphone.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dalsaren.fbphone.VonageApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a cache of drawables loaded from the application resources.
 */
public class DM {
	
	/** Holds the drawables keyed on their resource id */
	private static final Map<Integer,Drawable> map = new HashMap<Integer,Drawable>();
	
	/**
	 * Loads the drawable with the given id from the map if it is in, or loads it from the resources and adds it
	 * to the map
	 * @param id The id of the drawable resource to get
	 * @return The drawable to return
	 */
	public static Drawable getDrawable(int id) {
		Drawable d;
		Integer key = id;
		if (map.containsKey(key))
			d = map.get(key);
		else {
			Context appContext = VonageApplication.getContext();
			d = appContext.getResources().getDrawable(id);
			map.put(key,d);
		}
		return d;
	}
	
	public static void clear() {
		map.clear();
	}
	
}

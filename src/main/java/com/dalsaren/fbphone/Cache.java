package com.dalsaren.fbphone;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The avatar pictures of PictureCache by user id; the least recently used one is dropped when full.
 */
public class Cache extends LruCache<String, BitmapDrawable> {

	public Cache(int capacity) {
		super(capacity);
	}
}

/*
 * Serves avatars as BitmapDrawables from a shared static cache of 30 entries keyed by user id,
 * fetching and decoding bytes through FBUtil only on a miss.
 */
package com.dalsaren.fbphone;

import android.graphics.drawable.BitmapDrawable;

import com.oblezo.mvutil.Log;

public class PictureCache {

    static final String TAG = "PicCache";
    static final int CACHE_CAPACITY = 30;
    static Cache cache = new Cache(CACHE_CAPACITY);
    
	public static BitmapDrawable getImage(String uid, String url) {
		BitmapDrawable image = cache.get(uid);
		if (image == null) {
			byte[] buf = FBUtil.getAvatar(uid, url);
			// A failed fetch returns null and caches nothing, so the next call for this uid tries
			// again.
			if (buf == null) {
				Log.e(TAG, "cannot get image from DB uid="+uid+" url="+url);
				return null;
			}
			image = FBUtil.createImage(buf);
			cache.put(uid, image);
		}
		return image;
	}
	
}

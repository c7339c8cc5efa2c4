/*
 * Static helpers for Facebook data: fetching friend pictures through a database cache, turning
 * image bytes into drawables, parsing JSON replies and running FQL queries. getImage first asks
 * getAvatar for cached bytes stored under the same URL. Only when that lookup misses does it
 * download the picture and write it back with replaceAvatar, and then it decodes through
 * createImage. parseJsonResponse checks object replies for an invalid-token error and asks the
 * Facebook callbacks for a new login.
 */
package com.dalsaren.fbphone;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.callbacks.CallBackHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FBUtil 
{
	private static final String TAG = "FBUtil";
	
    /**
     * Returns the cached bytes only when the stored URL in column 1 equals imageURL, ignoring
     * case. A missing database, no row or a changed URL all give null, which getImage treats as a
     * cache miss. The cursor is closed in every case.
     */
    public static byte[] getAvatar(String uid, String imageURL)
    {
        final DBAdapter db = VonageAdapter.getDB();
        if (db == null)
        	return null;
        
        Cursor c = null;
        byte blob[] = null;
    
        try
		{
			c = db.getAvatar(uid);
	    	if (c != null && c.isFirst()) 
	    	{
	    		//is avatar still valid?
	    		String url = c.getString(1);
		    	if (imageURL.equalsIgnoreCase(url))
		    		blob = c.getBlob(2);
	    	}
    	} 
	    finally 
    	{
    		if (c != null)
    			c.close();
    	}
    	
    	return blob;
    }
    
	public static BitmapDrawable getImage(String uid, String imageURL)
	{
		BitmapDrawable res = null;
	    
	    // The literal text "null" is treated like a missing URL, as is a real null.
	    if (imageURL != null && !imageURL.equals("null"))
	    {
	    	byte[] blob = getAvatar(uid, imageURL);
	        try
	        {
	        	if (blob == null)
	        	{
	        		Log.d(TAG, "uid=" + uid + " pic=" + imageURL + " get picture from internet");
	            	blob = FBUtil.downloadImageAsBytes(imageURL);
	            	
	            	final DBAdapter db = VonageAdapter.getDB();
	            	if (db != null)
	            		db.replaceAvatar(uid, imageURL, blob);
	            }
	        	else 
	        		Log.d(TAG, "uid=" + uid + " pic=" + imageURL + " get picture from DB");
	        	
	        	res = createImage(blob);
	        }
	        catch(Throwable e)
	        {
	            Log.e(TAG, "uid=" + uid + " pic=" + imageURL + " error", e);
	        }
	    }
	    else
	        Log.d(TAG, "no picture url for uid=" + uid);
	    
	    return res;
	}
    
	/**
	 * Loops until size bytes are read or the stream ends, and returns how many arrived. Asking for
	 * 10 bytes that come as 6 then 4 returns 10, while an end of stream after 6 returns 6. buffer
	 * must hold at least size bytes.
	 */
	private static int readExactly(final InputStream is, final byte[] buffer, int size) throws IOException
	{
	    int offset = 0;	    
	    
	    do
	    {
	    	final int ret = is.read(buffer, offset, size);
	    	if (ret == -1)
	    		break;
	    	
	    	size -= ret;
	    	offset += ret;
	    }
	    while(size != 0);
	    	
	    return offset;
	}
	
	/**
	 * Reads the whole response body into memory in 8192-byte chunks until the stream ends.
	 * IOExceptions reach the caller, and once reading starts the stream is closed and the
	 * connection dropped.
	 */
	private static byte[] downloadImageAsBytes(final String strUrl) throws IOException
	{
		final URL url = new URL(strUrl);
		final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoInput(true);
		conn.connect();
		
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = conn.getInputStream();
		try
		{
			final byte chunk[] = new byte[8192];
			int ret;
			while ((ret = is.read(chunk)) != -1)
				out.write(chunk, 0, ret);
		}
		finally
		{
			is.close();
			conn.disconnect();
		}
	    
	    return out.toByteArray();
	}
	
	public static BitmapDrawable createImage(byte buffer[])
	{
		final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		return new BitmapDrawable(bitmap);
	}	
	
    /**
     * Picks the type by the first character only: "[" gives a JSONArray, "{" gives a JSONObject
     * that is first checked for a token error, and anything else, including text with leading
     * whitespace, comes back as the original String. A null response throws JSONException.
     */
    public static Object parseJsonResponse(String response) throws JSONException
    {
        Object ret = response;
        
        if (response == null)
        	throw new JSONException("no response");
        
        if (response.startsWith("["))
	        ret = new JSONArray(response);
        else if (response.startsWith("{"))
        {
	        JSONObject jo = new JSONObject(response);
	        checkError(jo);
	        ret = jo;
        }
        
        return ret;
    }
	
    /**
     * Acts only when both error_code and error_msg exist and the message is the invalid-token
     * text. Other errors pass through as ordinary objects, and a parse problem here is only
     * logged.
     */
    private static void checkError(JSONObject jo) {
    	try {
			if (jo.has("error_code") && jo.has("error_msg")) {
				jo.getInt("error_code");
				String errorMsg = jo.getString("error_msg");
				if ("Invalid OAuth 2.0 Access Token".equalsIgnoreCase(errorMsg)) {
					CallBackHandler.fbCallbacks.needFBRelogin(0);
				}
			}
		} 
    	catch (JSONException e) {
    		Log.e(TAG, "exception during check FB JSON Error");
		}
	}

	/**
	 * Sends an FQL query through the Facebook client's request call and returns the raw reply
	 * text, or null after logging if the request throws; the result suits parseJsonResponse.
	 */
	public static String runQuery(Facebook fb, String query) 
    {
        //facebook.fql.query
        Log.d(TAG, "query:" + query);
        
        final Bundle b = new Bundle();
        b.putString("method", "facebook.fql.query");
        b.putString("query", query);
        
        final String res;
        try
        {
            res = fb.request(b);
            Log.d(TAG, "Got response on query: " + res);
        }
		catch(Throwable e)
		{
		    Log.e(TAG, "Oops", e);
		    return null;
		}
        
        return res;
    }	
}

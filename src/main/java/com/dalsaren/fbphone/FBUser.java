/*
 * Holds one Facebook friend's profile as the app shows it, plus a bit mask that records what has
 * changed since the last clearChanged. The constructor marks a new user as added with an image
 * update. update compares each field with the incoming values and sets the updated and
 * image-updated bits only for fields that differ; it also clears the deleted bit. Together with
 * the roster's mark-all-deleted and delete passes, this lets a refresh find friends that have
 * vanished. The normalized name is rebuilt on every setName and is what roster searches match
 * against, and one user can be saved to and loaded back from private SharedPreferences.
 */
package com.dalsaren.fbphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;

import com.oblezo.mvutil.Log;

import java.util.StringTokenizer;

public final class FBUser
{
	/**
	 * Name of the SharedPreferences file; the keys below it are shared by saveToPreferences and
	 * loadFromPreferences, so the two must stay in step.
	 */
	private static final String LOCAL_USER_KEY = "local_user_key";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String LOCATION = "location";
	private static final String IS_ONLINE = "is_online";
	private static final String HAS_VONAGE = "has_vonage";
	private static final String STATUS = "status";
	private static final String STATUS_TIME = "status_time";
	private static final String IMAGE_URL = "image_url";
	
	/**
	 * Bit flags for the changed field: ADDED is 1, DELETED 2, UPDATED 4 and IMAGE_UPDATED 8, so
	 * each can be set, cleared and tested on its own with a mask.
	 */
	private static final int NO_CHANGED = 0;
	private static final int ADDED = 1;
	private static final int UPDATED = 1 << 2;
	private static final int DELETED = 1 << 1;
	private static final int IMAGE_UPDATED = 1 << 3;	
	
    private static final String TAG = "FBUser";

	private final String uid;
    private String name;
    /**
     * Lowercased, whitespace-collapsed form of name with a space before each word; it is kept in
     * sync only through setName.
     */
    private String normalizedName;
    private String location;
    private boolean onLine;
    private boolean hasVonage;
    private String status;
    private long statusTime;
    /**
     * Neither the constructor nor update sets this, and it is not saved to preferences; getImage
     * returns null until setHasImage(true) is called.
     */
    private boolean hasImage;
    private String imageURL;
    /**
     * Per-friend chat object held for other code; the roster's clearAllChat resets it to null.
     */
    private Object chat;
	/**
	 * A combination of the flag bits above; a new user starts at ADDED | IMAGE_UPDATED, which is
	 * 9.
	 */
	private int changed;

    public FBUser(	final String uid, 
    				final String name, 
    				final String location, 
    				final boolean isOnLine, 
    				final boolean hasVonage, 
    				final String status,
    				final long statusTime,
    				final String imageURL)
    {
        this.uid = uid;
        setName(name);
        this.location = location;
        this.onLine = isOnLine;
        this.hasVonage = hasVonage;
        this.status = status;
        this.statusTime = statusTime;
        this.imageURL = imageURL;
        // A fresh user reports both isAdded and isImageUpdated until clearChanged runs.
        this.changed = ADDED | IMAGE_UPDATED;
    }
    
    /**
     * Merges fresh data into an existing user. Each field is compared null-safely through
     * strEquals or ==, and only a real difference sets UPDATED, so identical values leave the
     * flags as they were apart from DELETED. The online state is not part of this merge; it
     * changes through setOnline.
     */
    public void update(final String name, 
    				final String location, 
    				final boolean hasVonage, 
    				final String status,
    				final long statusTime,
    				final String imageURL)
    {
    	// A user marked by setMarkAllDeleted survives the roster's deleteFriends only if update
    	// runs on it in between, and this line is what unmarks it.
    	clearDeleted();	// this object is still valid
    	
    	if (!strEquals(this.name, name))
    	{
            setName(name);
            setUpdated();
    	}
    	
    	if (!strEquals(this.location, location))
    	{
    		this.location = location;
            setUpdated();
    	}
    	
    	if (this.hasVonage != hasVonage)
    	{
    		this.hasVonage = hasVonage;
    		setUpdated();
    	}
    	
    	if (!strEquals(this.status, status))
    	{
    		this.status = status;
    		setUpdated();
    	}
    	
    	if (this.statusTime != statusTime)
    	{
    		this.statusTime = statusTime;
    		setUpdated();
    	}
    	
    	// A new picture URL also sets IMAGE_UPDATED, so callers of isImageUpdated can tell a
    	// picture change from other edits.
    	if (	!strEquals(this.imageURL, imageURL))
    	{
    		this.imageURL = imageURL;    		
            setUpdated();
            setImageUpdated();
    	}
    }
    
    /**
     * Builds a search key by trimming and lowercasing, then joining the whitespace-separated
     * tokens with one space before each. For example "  Ann   Lee " becomes " ann lee", and an
     * empty or all-blank name gives "". The leading spaces let the roster match a search pattern
     * at the start of any word.
     */
    private static String normalizeName(String s)
    {
    	if (s != null)
    	{
	    	StringBuilder sb = new StringBuilder();
	    	s = s.trim().toLowerCase();
	    	
	    	StringTokenizer st = new StringTokenizer(s);
	    	while(st.hasMoreTokens())
	    		sb.append(' ').append(st.nextToken());
	    	
	    	return sb.toString();
    	}
    	
    	return "";
    }

    public void setName(String name) 
    {
		this.name = name;
	    // A null name is stored as null but normalized from "", so getNormalizedName never returns
	    // null.
	    this.normalizedName = normalizeName(name != null ? name : "");
	}
	
	public void setHasImage(boolean hasImage)
	{
		this.hasImage = hasImage;
	}

	/**
	 * Overwrites all flag bits at once; the caller must pass a combination of the bit values
	 * above.
	 */
	public void setChangedFlag(final int changed)
	{
		this.changed = changed;
	}
	
	public void clearChanged()
	{
		this.changed = NO_CHANGED;
	}
	
	public boolean isAdded()
	{
		return (changed & ADDED) != 0;
	}
	
	public boolean isUpdated()
	{
		return (changed & UPDATED) != 0;
	}
	
	public boolean isImageUpdated()
	{
		return (changed & IMAGE_UPDATED) != 0;
	}
	
	public void setAdded() 
	{
		changed |= ADDED;
	}
	
	public void setUpdated()
	{
		changed |= UPDATED;
	}
	
	public boolean isDeleted()
	{
		return (changed & DELETED) != 0;
	}
	
	public void setDeleted()
	{
		changed |= DELETED;
	}	
	
	/**
	 * Removes only the DELETED bit and leaves ADDED, UPDATED and IMAGE_UPDATED as they were.
	 */
	public void clearDeleted()
	{
		changed &= ~DELETED;
	}
	
	public void setImageUpdated()
	{
		changed |= IMAGE_UPDATED;
	}
	
    public String getUID() 
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }
    
    public String getNormalizedName()
    {
        return normalizedName;
    }

    public boolean isOnLine() 
    {
        return onLine;
    }
    
    public boolean hasVonage()
    {
        return hasVonage;
    }

	public String getStatus() {
		// A null status is returned as an empty string, unlike toFullString, which prints the raw
		// value.
		return status == null ? "" : status;
	}
	
	public long getStatusTime() {
		return statusTime;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusTime(long statusTime) {
		this.statusTime = statusTime;
	}

	public String getLocation() {
		return location;
	}

	public String getImageURL() {
		return imageURL;
	}

	public BitmapDrawable getImage() 
	{
		// Nothing is looked up unless setHasImage(true) was called first.
		return !hasImage ? null : PictureCache.getImage(uid, imageURL);
	}

	public Object getChat() {
		return chat;
	}

	public void setChat(Object chat) {
		this.chat = chat;
	}
	
	/**
	 * Compact log form. For example, uid 7, name Ann, no location, online, Vonage, status "hi",
	 * time 1000 and an image give: 7 (Ann) [] on+v "hi":1000  img. The time part is left out when
	 * statusTime is 0.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();			
		sb.append(uid);
		sb.append(" (").append(name).append(") ");
		sb.append(location != null ? "[" + location + "] " : "[] ");
		sb.append(onLine ? "on" : "off");
		sb.append(hasVonage ? "+v" : "-v");
		sb.append(' ').append('"').append(status != null ? status : "").append('"');
		if (statusTime != 0)
			sb.append(':').append(statusTime).append(' ');
		sb.append(hasImage ? " img" : " -img");		
		return sb.toString();						
	}
	
	public String toFullString()
	{
		final StringBuilder sb = new StringBuilder();			
		sb.append("uid=").append(uid);
		sb.append(" name=").append(name);		
		sb.append(" isOnline=").append(onLine);
		sb.append(" hasVonage=").append(hasVonage);
		sb.append(" status=").append(status);
		sb.append(" statusTime=").append(statusTime);
		sb.append(" url=").append(imageURL);
		sb.append(hasImage ? " image set" : " no image");
		return sb.toString();	
	}

	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	private static boolean strEquals(String s1, String s2){
		if (s1 != null)
			return s1.equals(s2);
		
		return s2 == null;
	}

	public void setOnline(boolean isOnline) {
		this.onLine = isOnline;
	}

	/**
	 * Writes every field except hasImage, chat and the change flags, so a reloaded user starts
	 * without an image and with fresh flags.
	 */
	public void saveToPreferences() {
		SharedPreferences prefs = VonageApplication.getContext().getSharedPreferences(LOCAL_USER_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(UID, uid);
		edit.putString(NAME, name);
		edit.putString(LOCATION, location);
		edit.putBoolean(IS_ONLINE, onLine);
		edit.putBoolean(HAS_VONAGE, hasVonage);
		edit.putString(STATUS, status);
		edit.putLong(STATUS_TIME, statusTime);
		edit.putString(IMAGE_URL, imageURL);
		
		edit.commit();
		boolean res = edit.commit();
		if (!res)
		{
			Log.i(TAG, "Error writing user to preferences");
		}
	}

	/**
	 * Reads back what saveToPreferences wrote. Missing keys give null strings, false flags and a
	 * statusTime of 0, so with nothing stored the user has a null uid. Because it goes through the
	 * constructor, the loaded user is flagged ADDED | IMAGE_UPDATED.
	 */
	public static FBUser loadFromPreferences() {
		SharedPreferences prefs = VonageApplication.getContext().getSharedPreferences(LOCAL_USER_KEY, Context.MODE_PRIVATE);
		String uid = prefs.getString(UID, null);
		String name = prefs.getString(NAME, null);
		String location = prefs.getString(LOCATION, null);
		boolean isOnLine = prefs.getBoolean(IS_ONLINE, false);
		boolean hasVonage = prefs.getBoolean(HAS_VONAGE, false);
		String status = prefs.getString(STATUS, null);
		long statusTime = prefs.getLong(STATUS_TIME, 0);
		String imageURL = prefs.getString(IMAGE_URL, null);
		FBUser u = new FBUser(uid, name, location, isOnLine, hasVonage, status, statusTime, imageURL);
		return u;
	}

}

/*
 * Keeps the current friends in a map keyed by uid and offers filtered, sorted views of them. Every
 * public method is synchronized on the roster, so two threads never use the map at once through
 * these methods. A refresh can mark all users deleted and let FBUser.update clear the mark on
 * those still present; deleteFriends then removes and reports the rest. getFriends copies matching
 * users into a caller's list and sorts it with one of four comparators.
 */
package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendRoster
{
    private static final String TAG = "MVRoster";

    /**
     * Keyed by FBUser.getUID; adding a user with an existing uid replaces the earlier object.
     */
    private Map<String, FBUser> friendMap = new HashMap<String, FBUser>();
    private Comparator<FBUser> comparatorAbc = new ComparatorAbc();
    private Comparator<FBUser> comparatorOnLine = new ComparatorOnLine();
    private Comparator<FBUser> comparatorVonage = new ComparatorVonage();
    private Comparator<FBUser> comparatorComplex = new ComparatorComplex();
    
    public FriendRoster()
    {
    }

    public synchronized void clear() 
    {
    	friendMap.clear();
    }
    
    public synchronized int size()
    {
    	return friendMap.size();
    }

    /**
     * Appends every user still marked deleted to the caller's list, then removes each listed uid
     * from the map. Removal is a second pass because removing inside the values loop would throw
     * ConcurrentModificationException. The list is not cleared first, so users already in it are
     * removed too.
     */
    public synchronized void deleteFriends(List<FBUser> deleted)
    {
		for(FBUser fb : friendMap.values())
		{
			if (fb.isDeleted())
				deleted.add(fb);
		}
		
		for(FBUser fb : deleted)
			friendMap.remove(fb.getUID());			
	}
	
    public synchronized int getMarkDeletedCounter()
    {
    	int res = 0;
		for(FBUser fb : friendMap.values())
		{
			if (fb.isDeleted())
				++res;
		}
		return res;
	}
    
	public synchronized void setMarkAllDeleted() 
	{
		for(FBUser fb : friendMap.values())
			fb.setDeleted();
	}

	public synchronized void clearAllChanged()
    {
		for(FBUser fb : friendMap.values())
			fb.clearChanged();    	
    }
    
    public synchronized void clearAllChat() 
    {
		for(FBUser fb : friendMap.values())
			fb.setChat(null);
	}
    
    public synchronized int getHasVonageCounter()
    {
    	int counter = 0;
    	
		for(FBUser fb : friendMap.values())
		{
			if (fb.hasVonage())
				counter++;
		}
		
		return counter;
    }    
    
    public synchronized boolean hasAnyFriend()
    {
    	return friendMap.size() > 0;
    }
    
    public synchronized FBUser getFriend(final String uid)
    {
    	return friendMap.get(uid);
    }
    
    /**
     * order selects the sort: 0 none, 1 by name, 2 online first, 3 Vonage first, 4 Vonage then
     * online then name; other values throw inside the try and are only logged. A blank pattern
     * means no filter. Otherwise the pattern is lowercased and prefixed with a space so it matches
     * the start of a word in the normalized name, e.g. "le" finds " ann lee" but "nn" does not.
     */
    public synchronized void getFriends(List<FBUser> out, int order, String pattern)
    {
    	if (pattern != null)
    	{
    		pattern = pattern.trim();
    		if (pattern.length() == 0)
    			pattern = null;
    		else
    			pattern = ' ' + pattern.toLowerCase(); 
    	}
    	
    	getUnsortedFriends(out, pattern);
    	
		// Any exception while sorting, such as one caused by a null name inside a comparator, is
		// logged, and out still holds the filtered users.
		try
		{
	    	switch(order)
	    	{
	    	case 1:
	    		Collections.sort(out, comparatorAbc);
	    		break;
	    	case 2:
	    		Collections.sort(out, comparatorOnLine);
	    		break;
	    	case 3:
	    		Collections.sort(out, comparatorVonage);
	    		break;
	    	case 4:
	    		Collections.sort(out, comparatorComplex);
	    		break;
	    	case 0:
	    		break;
	    	default:
	    		throw new IllegalArgumentException("wrong value of sorting:" + order);
	    	}
		}
		catch (Throwable e) 
		{			
			Log.e(TAG, "error during sorting");
		}
    }
    
    /**
     * Clears out before filling it and adds the roster's own FBUser objects, so changes made
     * through the list reach the roster.
     */
    synchronized void getUnsortedFriends(List<FBUser> out, String pattern)
    {
    	out.clear();
    	final Iterator<FBUser> itr = friendMap.values().iterator();
    	while(itr.hasNext())
    	{
    		FBUser u = itr.next();    		
    		if (pattern == null || u.getNormalizedName().indexOf(pattern) != -1)
    			out.add(u);
    	}
    }

    public synchronized void addFriend(FBUser user) 
    {
        Log.d(TAG, "Add friend: " + user);
        String uid = user.getUID();
        friendMap.put(uid, user);
    }
    
    public synchronized void removeFriend(String uid)
    {
    	Log.d(TAG, "Remove friend: " + uid);
    	friendMap.remove(uid);
    }
    
    /**
     * Returns the updated user, or null after logging when the uid is unknown.
     */
    public synchronized FBUser updateFriendOnline(String uid, boolean isOnline) 
    {
    	Log.d(TAG, "Update status: uid=" + uid + " isOnline:" + isOnline);
        FBUser user = friendMap.get(uid);
        if (user == null) 
        {
            Log.e(TAG, "roster: no user with uid=" + uid);
        }
        else
        	user.setOnline(isOnline);
        
        return user;
    }
    
    static class ComparatorAbc implements Comparator<FBUser>
    {
		
    	@Override
		public int compare(FBUser fb1, FBUser fb2) 
    	{
			return fb1.getName().compareToIgnoreCase(fb2.getName());
		}
    }

    /**
     * Orders Vonage users before others, then online before offline, then by name ignoring case;
     * an offline Vonage user still comes before an online user without Vonage.
     */
    static class ComparatorComplex implements Comparator<FBUser>
    {
    	@Override
		public int compare(FBUser o1, FBUser o2) 
    	{
    		if (o1.hasVonage() != o2.hasVonage())
    			return o1.hasVonage() ? -1 : 1;
    		
    		// both have or have not
    		if (o1.isOnLine() != o2.isOnLine())
    			return o1.isOnLine() ? -1 : 1;
    		
    		//both are online or offline here
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
    }
    
    /**
     * Online users come first, and each group is ordered by name ignoring case.
     */
    static class ComparatorOnLine implements Comparator<FBUser>
    {
    	@Override
		public int compare(FBUser object1, FBUser object2) 
    	{
    		if (object1.isOnLine() == object2.isOnLine())
    			return object1.getName().compareToIgnoreCase(object2.getName());
    		else
    			return object1.isOnLine() ? -1 : 1;
		}		
    }
    
    /**
     * Same pattern as ComparatorOnLine, but the split is by hasVonage instead of online state.
     */
    static class ComparatorVonage implements Comparator<FBUser>
    {
    	@Override
		public int compare(FBUser fb1, FBUser fb2) 
    	{
    		if (fb1.hasVonage() == fb2.hasVonage())
    			return fb1.getName().compareToIgnoreCase(fb2.getName());
    		else
    			return fb1.hasVonage() ? -1 : 1;
		}		
    }
    
}

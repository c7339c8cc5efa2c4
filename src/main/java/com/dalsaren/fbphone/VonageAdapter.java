/*
 * Static facade that the app's screens and service call to reach chat, calling, account settings,
 * terms of service and status-bar notifications. It keeps the session-wide state in static fields:
 * friend roster, database handle, local user and XMPP status flags. Chat startup runs on a
 * background thread and goes through a class-locked routine. That routine closes any old
 * connection, logs in with the Facebook session key and secret, reports the result through
 * CallBackHandler.fbCallbacks, and on failure arms a timer that retries after 5 seconds. Call
 * actions log and delegate to SIPAdapter, and notification methods read call state, the XMPP flag
 * and database counters to build each notification.
 */
package com.dalsaren.fbphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.dalsaren.ars.ArsException;
import com.dalsaren.ars.ArsManager;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.ars.data.TosData;
import com.dalsaren.fbphone.activities.CallListActivity;
import com.dalsaren.fbphone.activities.ConnectedCallActivity;
import com.dalsaren.fbphone.activities.ContactListActivity;
import com.dalsaren.fbphone.activities.IncomingCallActivity;
import com.dalsaren.fbphone.activities.MessageListActivity;
import com.dalsaren.fbphone.activities.OutgoingCallActivity;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VonageAdapter {
	
	private static final String TAG = "Vonage";
	
	/**
	 * Values returned by getNetworkConnection(), which maps the last network config type onto them
	 * in this order.
	 */
	public static final int NO_NETWORK = 0;
	public static final int WIFI_NETWORK = 1;
	public static final int MOBILE_NETWORK = 2;
	
	public static final int NO_SORTING = 0;
	public static final int SORTING_ABC = 1;
	public static final int SORTING_ON_LINE = 2;
	public static final int SORTING_VONAGE = 3;
	public static final int SORTING_COMPLEX = 4;
	
	public static final int APP_INVITATION = 1;
	public static final int APP_NORMAL = 2;
	public static final int APP_CMS_SERVER_ERROR = 3;
	public static final int APP_ARS_SERVER_ERROR = 4;
	public static final int APP_USER_CANCELLED = 5;
	public static final int APP_FB_SERVER_ERROR = 6;
	
	/**
	 * Created on the first getRoster() call. The getFriend, getFriends and hasAnyFriend readers
	 * check for null and return empty results instead of creating it.
	 */
	private static FriendRoster roster;
	/**
	 * Set by openDB() and cleared by closeDB(); getDB() reopens it on demand with the application
	 * context.
	 */
	private static DBAdapter dba;
	/**
	 * Stored through setLocalUser(), which also persists it, or restored by
	 * getLocalUserFromCache(). The per-account preference helpers need it non-null because its UID
	 * is part of the preference file name.
	 */
	private static FBUser localUser;
	/**
	 * Set true only after a successful doStartXMPP and false after a failed one;
	 * updateNotification reads it to choose the application-state icon and title.
	 */
	private static boolean isXmppOpen;	
	/**
	 * The pool has no core threads and at most 4 workers, which end after 10 idle seconds. The
	 * SynchronousQueue holds no tasks, so when all 4 workers are busy the CallerRunsPolicy runs
	 * the task on the calling thread. For example, a fifth unknown friend coming online while four
	 * downloads run is downloaded synchronously inside updateFriendStatus.
	 */
	private static final ThreadPoolExecutor downloadFriendExecutor = new ThreadPoolExecutor(0, 4, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), 
			new ThreadPoolExecutor.CallerRunsPolicy());
	/**
	 * Single XMPP connection wrapper shared by startup, close and sendMessage.
	 */
	private static final XMPPAdapter xmppAdapter = new XMPPAdapter();
	/**
	 * True from the moment an attempt begins until it succeeds or fails. startOpeningTime records
	 * when, in milliseconds, and is used only for the skip log.
	 */
	private static boolean opening;
	private static long startOpeningTime;
	/**
	 * Off until setNotificationEnabled(true). While off, updateNotification posts nothing, but the
	 * cancel methods and setCallNotification still act.
	 */
	private static boolean notificationEnabled = false;
	/**
	 * Updated by callers through setInGSMCall and checked by canBeCalled(), so a SIP call is
	 * refused during a cellular call.
	 */
	private static boolean inGSMCall;
	/**
	 * In-memory flags only. Unlike the 3G setting they are not written to preferences, so they
	 * reset when the process restarts.
	 */
	private static boolean readyFor5FriendsNote;	
	private static boolean used5FriendsNote;	
	private static String holdUid;
	
	
 	/*** information and utility functions ***/
	
	public static void setInGSMCall(boolean set){
		inGSMCall = set;
	}
	public static boolean isInGSMCall(){
		return inGSMCall;
	}
	
	public static String getHoldUid(){
		return holdUid;
	}
	
	public static void setHoldUid(String set){
		holdUid = set;
	}
	
	/**
	 * Returns the open handle in normal use. If the database is closed, it logs a warning and
	 * opens it on the calling thread with the application context, so callers after closeDB()
	 * silently get a fresh handle.
	 */
	public static DBAdapter getDB(){
		if(dba == null){		
			Log.w(TAG, "getDB(), but DB is not open, open here....");		
			Context context = VonageApplication.getContext();
			VonageAdapter.openDB(context);
		}
		return dba;
	}

	public static FriendRoster getRoster() {
		if(roster == null)
			roster = new FriendRoster();
		return roster;
	}
	
    /**
     * Copies a raw resource into the app's private files directory under the given name, only
     * once. If the file already exists, the method returns without looking at its content. Bytes
     * are copied one at a time. Once the output stream is open, a read or write error is logged
     * rather than thrown, and both streams are closed in the finally block.
     */
    public static void copyFileFromRawToData(Context context, String strOutFileName, int id)
    {
        // initialization of input/output streams
        InputStream iS;
        FileOutputStream oS;
        
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput reads from.
        File outputFile = context.getFileStreamPath(strOutFileName);
    	if(outputFile.exists())
    		return;

        Resources resources = context.getResources();
        iS = resources.openRawResource(id);

        // open output stream
        try
        {
            String xxx = outputFile.getAbsolutePath();
            oS = new FileOutputStream(xxx);
        }
        catch (IOException e)
        {
        	Log.e(TAG, "cannot open output stream file", e);
            return;
        }            

        // Transfer bytes from the input file to the output file
        int b = 0;
        try {
	        while ((b = iS.read()) != -1)
	        	oS.write(b);
        } catch (IOException e) {
        	Log.e(TAG, "error during writing file", e);
        } finally {
        	if(iS != null) try { iS.close(); } catch(Throwable t) {};        	
        	if(oS != null) try { oS.close(); } catch(Throwable t) {};
        }
     }    
	
	
	/**
	 * Opens the database named VGDB and stores it in the shared field read by getDB() and
	 * sendMessage().
	 */
	public static void openDB(Context context){
	    dba = new DBAdapter(context, "VGDB");
	    dba.open();    	  	    
	}
	
	/*** Operations ***/
	public static void startXMPP(final boolean reset){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				try {
					doStartXMPP(reset);
				} catch (Throwable t) {
					Log.e(TAG, "start XMPP error", t);
				}
			}
		};
		new Thread(runnable).start();		
	}
	
	/**
	 * Does nothing while the connection is marked open. Without reset, the request is skipped if
	 * opening is still true; with reset, the flag and start time are overwritten. A null FBSession
	 * clears opening and returns without scheduling a retry or notifying the GUI.
	 */
	private static synchronized void doStartXMPP(boolean reset){
		long curTime = System.currentTimeMillis();
		if(isXmppOpen()){
			Log.d(TAG, "try to start XMPP - do nothing, because XMPP open");
			return;
		}
		if(reset){
			Log.d(TAG, "try to start XMPP... (reset)");
			opening = true;
			startOpeningTime = curTime;
		} else {
			if(opening){
				long runningTime = curTime - startOpeningTime;
				Log.d(TAG, "try to start XMPP - skipped, already " + runningTime + " seconds in progress...");
				return;
			}
			Log.d(TAG, "try to start XMPP...");
			opening = true;
			startOpeningTime = curTime;
		}

		FBSession session = FBSession.getInstance();
		if(session == null){
			Log.e(TAG, "cannot startXMPP because FBSession == null");	
			opening = false;
		} else {
				
			try{
				// Closes any previous connection and drops the roster's chat state before
				// reconnecting. It also cancels a pending retry so the timer does not start a
				// second attempt while this one runs.
				closeXMPP();
				getRoster().clearAllChat();
				cancelXmppRestart();
				
				// The secret is refreshed only when missing; the key and secret are then passed to
				// the XMPP login.
				if(session.getSessionSecret() == null)
					session.refreshSessionSecret();
		
				// On success the retry is cancelled again, the open flag is set and the GUI is
				// told. The early return skips the failure handling below.
				if(openXmppConnection(session.getSessionKey(), session.getSessionSecret())){
					Log.d(TAG, "XMPP successfully started");
					cancelXmppRestart();
					setXmppOpen(true);
					opening = false;
					// notify GUI about changing online status
					CallBackHandler.fbCallbacks.xmppConnectionChanged(true);
					return;
				}
				
			} catch (Throwable t){
				Log.e(TAG, "XMPP exception", t);
			}
			// Failure path: mark closed, report offline to the GUI, then retry in 5 seconds. The
			// retry calls startXMPP(false), which proceeds because opening has just been cleared.
			setXmppOpen(false);
			opening = false;
			Log.d(TAG, "XMPP did not started (next retry will be after 5 seconds)");
			CallBackHandler.fbCallbacks.xmppConnectionChanged(false);
			scheduleXmppRestart(5); // plan start after 5 seconds
		}
	}

	/**
	 * Cancels and forgets the shared retry task kept on VonageApplication; nothing happens when
	 * none is pending.
	 */
	private static void cancelXmppRestart(){
		if(VonageApplication.restartXMPPTimerTask != null){
			VonageApplication.restartXMPPTimerTask.cancel();
			VonageApplication.restartXMPPTimerTask = null;
		}
	}
	/**
	 * Keeps at most one pending retry by cancelling the previous task first. The delay is
	 * converted to milliseconds for Timer.schedule, so 5 seconds becomes 5000 ms. The task clears
	 * the shared reference before starting, so a later cancel does not act on a task that already
	 * ran.
	 */
	private static void scheduleXmppRestart(int afterSeconds){
		cancelXmppRestart();
		 VonageApplication.restartXMPPTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				VonageApplication.restartXMPPTimerTask = null;
				Log.d(TAG, "restart xmpp timer task");
				VonageAdapter.startXMPP(false);
			}
		};
     	VonageApplication.getTimer().schedule(VonageApplication.restartXMPPTimerTask, afterSeconds*1000);	
	}
	
	/**
	 * Requires CallBackHandler.fbCallbacks to be set beforehand, otherwise it throws. Steps run in
	 * order and stop at the first false: log in, then set presence and chat. The connection
	 * listener is registered only when both succeed.
	 */
	private static boolean openXmppConnection(String key, String secret){
		
		if(CallBackHandler.fbCallbacks == null)
			throw new IllegalStateException("please set before fbCallbacks");

		Log.d(TAG, "before open connection");
		if(!xmppAdapter.openConnection(key, secret))
			return false;
		if(!xmppAdapter.setPresenceAndChat())
			return false;
		xmppAdapter.setConnectionListener();
		return true;
	}
	
	/**
	 * Does nothing when no database is open. Nulling the field makes the next getDB() reopen it.
	 */
	static void closeDB(){
		if(dba != null){
			dba.close();
			dba = null;
		}
	}
	
	/**
	 * Closes the chat manager before the connection. Any error is logged at debug level and
	 * swallowed, so doStartXMPP can always go on to reconnect.
	 */
	public static void closeXMPP(){
		try {
			xmppAdapter.closeChatManager();
			xmppAdapter.closeConnection();
		} catch(Throwable t){
			Log.d(TAG, "error during closing XMPP", t);	
		}	
	}
	
	public static FBUser getLocalUser(){
		return localUser;
	}
	/**
	 * A non-null user is persisted so getLocalUserFromCache() can restore it after a restart.
	 * Passing null clears the field without touching the saved copy.
	 */
	public static void setLocalUser(FBUser user){
		localUser = user;
		if(localUser != null)
			localUser.saveToPreferences();
	}

	private static boolean isRosterCreated(){
		return roster != null;
	}

	/**
	 * Fills the caller's list, which is left as is when the roster has not been created yet.
	 * complexPhase and searchValue go straight to the roster.
	 */
	public static void getFriends(List<FBUser> list, int complexPhase, String searchValue){
		if(!isRosterCreated())
			return;
		roster.getFriends(list, complexPhase, searchValue);
	}
	/**
	 * A null uid throws IllegalArgumentException. A missing roster returns null instead of
	 * throwing.
	 */
	public static FBUser getFriend(String uid){
		if(uid == null)
			throw new IllegalArgumentException("UID cannot be null");
		
		if(!isRosterCreated()){
			Log.d(TAG, "roster not created!");
			return null;
		}
		return roster.getFriend(uid);
		
	}
	public static boolean hasAnyFriend() {
		return !isRosterCreated() ? false : roster.hasAnyFriend();
    }
	
	
	/**
	 * When the roster returns the updated friend, it is reported with userChanged(friend, 1). When
	 * it returns null, an offline update is ignored. An online update starts a background
	 * download; the downloaded friend is reported with userAdded, then its changed flag is
	 * cleared. Uses getRoster(), so unlike the readers above it creates the roster if needed.
	 */
	public static void updateFriendStatus(final String uid, boolean isAvailable ){
		FBUser friend = getRoster().updateFriendOnline(uid, isAvailable);
		if(friend != null) {
			Log.d(TAG, "userChanged  " + friend + " [Presence]");
			CallBackHandler.fbCallbacks.userChanged(friend, 1);
		} else if(isAvailable) { // try to download the missing friend
			final Runnable runnable = new Runnable(){
				@Override
				public void run(){
					try {
						FBUser friend = VonageService.downloadFriend(uid, true);
						Log.d(TAG, "online friend added  " + friend + " [Presence]");
						CallBackHandler.fbCallbacks.userAdded(friend);
						friend.clearChanged();
					} catch (Throwable t){
						Log.e(TAG, "download friend error", t);
					}

				}
			};
			Log.d(TAG,"online user "  + uid + " is not in roster, start downloading...");
			// Any exception from scheduling is logged, so a presence update never passes it to the
			// caller.
			try {
				downloadFriendExecutor.execute(runnable);
			} catch (Throwable t){
				Log.e(TAG, "downloadFriendExecutor error", t);
			}
		}
	}
	
	
	/*** XMPP operations ***/
	public static void sendMessage(String uid, String message){
		FBUser friend = getFriend(uid);
		if(friend == null)
			throw new IllegalArgumentException("Cannot send message, no friend uid=" + uid);
		try {
			
			if(!xmppAdapter.isConnected()){
				Log.e(TAG, "XMPP connection is not open. Chat is disabled");
				return;
			}
			xmppAdapter.sendMessage(friend, message);
			long timeInMilliseconds = System.currentTimeMillis();
			try {								
				// Uses the dba field directly rather than getDB(), so no lazy open happens here. A
				// null database or local user lands in the inner catch.
				dba.addMessageHistory(localUser.getUID(), friend.getUID(), friend.getName(), timeInMilliseconds, true, message);
			} catch(Throwable t){
				Log.e(TAG, "cannot add message to history", t);
			}
		} catch(Throwable t){
			Log.e(TAG, "error during send message", t);
		}
	}
	
	/*** SIP operations ***/

	public static boolean makeCall(String uid){

		if(!isRegistered()){
			Log.e(TAG, "Cannot make call, not registered");
			return false;
		} 
		FBUser friend = getFriend(uid);
		if(friend == null){
			Log.e(TAG, "Cannot make call, no friend uid=" + uid);
			return false;
		}
		
		return SIPAdapter.call(uid, "\"" + friend.getName() + "\"");
	}
	public static boolean acceptCall(String uid){
		Log.d(TAG, "acceptCall uid=" + uid);
		return SIPAdapter.accept(uid);
	}
	/**
	 * rejectCall and hangupCall both pass the same code 486 to SIPAdapter.hangup.
	 */
	public static boolean rejectCall(String uid){
		Log.d(TAG, "rejectCall uid=" + uid);
		return SIPAdapter.hangup(uid, 486);
	}
	public static boolean hangupCall(String uid){		
		Log.d(TAG, "hangupCall uid=" + uid);
		return SIPAdapter.hangup(uid, 486);
	}
	
	public static boolean holdCall(String uid, boolean hold){
		Log.d(TAG, "holdCall uid=" + uid + " hold=" + hold);
		return SIPAdapter.hold(uid, hold);
	}
	
	/**
	 * Only switching the speaker on is checked: with a wired headset plugged in, it returns false
	 * and changes nothing. Below SDK level 5, the headset is detected by testing the ROUTE_HEADSET
	 * bit of the normal-mode routing mask; later levels call isWiredHeadsetOn. Every other path
	 * returns true, even when the audio engine service is missing or setLoudspeaker throws, since
	 * those are only logged.
	 */
	public static boolean useSpeaker(boolean use) {
		if(use) {
			AudioManager audio = (AudioManager) VonageApplication.getContext().getSystemService(Context.AUDIO_SERVICE);		
			boolean handsFree;
			if (Integer.parseInt(Build.VERSION.SDK) < 5) {
				int route = audio.getRouting(AudioManager.MODE_NORMAL);
				handsFree  = ((route & AudioManager.ROUTE_HEADSET) == AudioManager.ROUTE_HEADSET);
			} else {
				handsFree = audio.isWiredHeadsetOn();
			}			
			if (handsFree) {
			   // wired headset is plugged, 
			   // disable the speaker mode!!
			   return false;
			}
		}

        try {
        	Log.d(TAG, "setLoudspeaker " + use);
    	    IAudioEngineService service = AudioEngineConnection.getService(); 
    	    if (service != null) 
    	    	service.setLoudspeaker(use);
    	    else
    	    	Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
    	} catch (Throwable t) {
    		Log.e(TAG, "Could not set speaker", t);
    	}
    	return true;
	}
	
    /**
     * Mute applies to RTPSession.current only; with no current session the call does nothing.
     */
    public static void muteCall(boolean mute)
    {
    	RTPSession cur = RTPSession.current;
		if (cur != null) {
			cur.setMute(mute);		
		}
    }
	
    public static boolean isRegistered()
    {
    	return SIPAdapter.isRegistered();
    }
    
    public static boolean isXmppOpen() {
		return isXmppOpen;
	}
    public static void setXmppOpen(boolean isXmppOpen) {
		VonageAdapter.isXmppOpen = isXmppOpen;
	}         
	public static boolean isNetworkAvailable(){
		return VonageApplication.isNetworkAvailable();
	}    
	/**
	 * Returns the NO_NETWORK, WIFI_NETWORK or MOBILE_NETWORK value; any other type falls back to
	 * 0.
	 */
	public static int getNetworkConnection(){
		switch(VonageApplication.lastNetConfig.getType()){
		case NONE:    	return 0;
		case WIFI:      return 1;
		case MOBILE:    return 2;	
		}
		return 0;
	}
	
	/**
	 * Calls stream.publish through Facebook.request(Bundle), URL-encoding the message before it
	 * goes into the bundle. Errors are logged at debug level and not rethrown, so the caller
	 * cannot tell whether the post appeared. A null FBSession throws before the try.
	 */
	public static void postToFacebookWall(String message){
		Log.d(TAG, "Post to Facebook Wall: " + message);
		FBSession session = FBSession.getInstance();
		Facebook fb = session.getFb();
		Bundle b = new Bundle();
		String encodedMessage = URLEncoder.encode(message);
		b.putString("method", "stream.publish");
		b.putString("message", encodedMessage);
		try {
			String result = fb.request(b);
			Log.d(TAG, "Publish result is:" + result);
		}
		catch(Throwable t){
			Log.d(TAG, "Facebook publish error", t);
		}		
		
	}
	/**
	 * Same publish call, but the message goes in the attachment parameter with a fixed action-link
	 * list written as JSON. Both values are URL-encoded.
	 */
	public static void postToFacebookWallInProd(String message){
		Log.d(TAG, "PROD post to Facebook Wall: " + message);
		FBSession session = FBSession.getInstance();
		Facebook fb = session.getFb();
		Bundle b = new Bundle();
		String encodedAttachement = URLEncoder.encode(message);
		String encodedActionLink = URLEncoder.encode("[{\"href\":\"http://www.provider.example/talkfree/\",\"text\":\"Get Vonage Talk Free\"}]");
		b.putString("method", "stream.publish");
		b.putString("attachment", encodedAttachement);
		b.putString("action_links", encodedActionLink);
		try {
			String result = fb.request(b);
			Log.d(TAG, "Publish result is:" + result);
		}
		catch(Throwable t){
			Log.d(TAG, "Facebook publish error", t);
		}		
	}
	
	/**
	 * A null status is sent as an empty string. The local user's status and time change only when
	 * the request returns without throwing. The time is stored in seconds, so 1,234,567 ms is
	 * stored as 1,234. A null local user throws inside the try and is logged like a request error.
	 */
	public static void setFacebookStatus(String status){
		if(status == null)
			status = "";
		Log.d(TAG, "set facebook status: " + status);
		FBSession session = FBSession.getInstance();
		Facebook fb = session.getFb();
		Bundle b = new Bundle();
		String encodedStr = URLEncoder.encode(status);
		b.putString("method", "users.setStatus");
		b.putString("status", encodedStr);
		b.putString("status_includes_verb", "true");
		try {
			String result = fb.request(b);
			Log.d(TAG, "set status result: " + result);
			// store locally
			getLocalUser().setStatus(status);
			getLocalUser().setStatusTime(System.currentTimeMillis()/1000L);

		}
		catch(Throwable t){
			Log.d(TAG, "set status error", t);
		}						
	}
	
	/**
	 * Clears every notification, then disables updates so updateNotification posts none
	 * afterwards. It then clears DM and asks Android to stop the service; without a context, only
	 * the local cleanup happens.
	 */
	public static void stopService() {
		Log.d(TAG, "stopService()");
		VonageAdapter.clearAllNotification();
		VonageAdapter.setNotificationEnabled(false);
		DM.clear();
    	Context context = VonageApplication.getContext();
    	if(context != null){
    		Log.d(TAG, "context.stopService()");
    		context.stopService(new Intent(context, VonageService.class));
    	}
	}
	public static boolean isInActiveCall() { // have connected active call
		return SIPAdapter.isInActiveCall(); 
	}
	public static boolean isActiveCall(String uid){ // return true if this UID is active call
		return SIPAdapter.isActiveCall(uid);
	}
	public static boolean isHoldCall(String uid){ // return true if the call with this UID is on hold
		return SIPAdapter.isHold(uid);
	}
	
	
	/**
	 * Turns Bluetooth SCO audio on or off through the application's AudioManager.
	 */
	public static void bluetoothCall(boolean on) {
		AudioManager audioManager = VonageApplication.getAudioManager();
		audioManager.setBluetoothScoOn(on);

	}
	
	/** Account Settings **/
	public static boolean isKeepMeLoggedIn() {
		return false;
	}
	public static void setKeepMeLoggedIn(boolean b) {
		setBooleanInPreferences("KeepMeLoggedIn", b);
	}
	/**
	 * The 3G setting defaults to true when it was never saved for this account.
	 */
	public static boolean is3GSupport() {
		return getBooleanFromPreferences("Support3G", true);
    }
	public static void set3GSupport(boolean value) {
		setBooleanInPreferences("Support3G", value);
    }
	
	public static boolean wasUsed5FriendsNote() {
		return used5FriendsNote;
	}
	
	public static void setUsed5FriendsNote(boolean f) {
		used5FriendsNote = f;
	}
	
	public static boolean isReadyFor5FriendsNote() {
		return readyFor5FriendsNote;
	}
	
	public static void setReadyFor5FriendsNote(boolean ready) {
		readyFor5FriendsNote = ready;
	}
		
	/**
	 * Settings live in a private file per account named "Account" plus the local user's UID, so
	 * UID 42 gives "Account42" and each account keeps its own values. localUser must be set first,
	 * or these helpers throw NullPointerException. commit writes synchronously on the calling
	 * thread.
	 */
	private static boolean getBooleanFromPreferences(String key, boolean defaultValue){
    	Context context = VonageApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences("Account" + localUser.getUID(), Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}
	private static void setBooleanInPreferences(String key, boolean value){
		Context context = VonageApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences("Account" + localUser.getUID(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	private static int getIntFromPreferences(String key, int defaultValue){
    	Context context = VonageApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences("Account" + localUser.getUID(), Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	
	private static void setIntInPreferences(String key, int value){
		Context context = VonageApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences("Account" + localUser.getUID(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}
	
	/**
	 * Returns the roster's getHasVonageCounter() value; the total roster size is only logged.
	 * Creates the roster if needed.
	 */
	public static int getVonageFriendsCounter() {
		int all = VonageAdapter.getRoster().size();
		int vf = VonageAdapter.getRoster().getHasVonageCounter();
		
		Log.d(TAG, "Out of " + all + ", " + vf + " have the App installed");
		return vf;
	}
	
	/**
	 * Reads per-user terms from the file "Account" + locale + UID, for example "AccountEN_US42",
	 * separate from the shared "Account" + locale cache used below. With no local user or no saved
	 * content it returns VonageApplication.noTos() rather than null. It never contacts the server.
	 */
	public static String getLocalTermsOfServiceContents(String locale)
	{
		FBUser user = getLocalUser();
		if (user == null)
		{
			Log.d(TAG, "No local user so no local TOS");
			return VonageApplication.noTos();
		}
		SharedPreferences prefs = VonageApplication.getContext().getSharedPreferences("Account" + locale + user.getUID(), 
				Context.MODE_PRIVATE);
		TermsOfService tos = new TermsOfService(prefs);
		String content = tos.getContent();
		if (content == null)
		{
			Log.d(TAG, "No local TOS in the shared preferences for local user " + user.getName());
			return VonageApplication.noTos();
		}
		return content;
	}

	/**
	 * Cache first: returns the terms saved in "Account" + locale when they have content. Otherwise
	 * it fetches from the server, which also fills the cache.
	 */
	public static TermsOfService getTermsOfServiceContents(String locale)
	{
		SharedPreferences prefs = VonageApplication.getContext().getSharedPreferences("Account" + locale,
				Context.MODE_PRIVATE);
		TermsOfService tos = new TermsOfService(prefs);
		String content = tos.getContent();
		if (content == null)	
			return fetchTermsOfServiceFromArs(locale);
		return tos;
	}
	
	/**
	 * Points ArsManager at the configured base URL, then fetches and caches both EN_US and ES_US
	 * on every call, so one call refreshes both caches. The requested locale is checked only after
	 * both requests; any other value, including null, throws IllegalArgumentException.
	 */
	public static TermsOfService fetchTermsOfServiceFromArs(String requestedLocale)
	{
		ArsManager.getInstance().setBaseUrl(BuildInfo.BASE_ARS_URL);
		TermsOfService enTos = fetchTermsOfServiceFromArsAndSaveInCache("EN_US");
		TermsOfService esTos = fetchTermsOfServiceFromArsAndSaveInCache("ES_US");
		
		TermsOfService tos = null;
		if ("EN_US".equals(requestedLocale))
		{
			tos = enTos;
		}
		else if ("ES_US".equals(requestedLocale))
		{
			tos = esTos;
		}
		else
		{
			throw new IllegalArgumentException("Only EN_US or ES_US are currently supported");
		}
		return tos;
	}

	/**
	 * Content from the server is saved to "Account" + locale and returned. A null result, null
	 * content, an ArsException (logged with its error response) or any other Throwable instead
	 * yields a version 1.0 TermsOfService whose content is noTos(). Only real content is cached,
	 * so a later getTermsOfServiceContents call asks the server again.
	 */
	private static TermsOfService fetchTermsOfServiceFromArsAndSaveInCache(String locale)
	{
		TermsOfService tos;
		try {
			TosData request = new TosData("1.0", null, locale);
			tos = ArsManager.getInstance().getTos(request);
			if (tos != null && tos.getContent() != null)
			{
				Context context = VonageApplication.getContext();
				SharedPreferences prefs = context.getSharedPreferences("Account" + locale, Context.MODE_PRIVATE);
				tos.saveToPreferences(prefs);
			}
			else
			{
				tos = new TermsOfService("1.0", VonageApplication.noTos(), null);
			}
		} catch (ArsException e) {
			Log.e(TAG, "Error fetching global " + locale + " TOS: " + e.getErrorResponse(), e);
			tos = new TermsOfService("1.0", VonageApplication.noTos(), null);
		}catch (Throwable e) {
			Log.e(TAG, "Oops. Error fetching global " + locale + " TOS", e);
			tos = new TermsOfService("1.0", VonageApplication.noTos(), null);
		}
		return tos;
	}
	
	/**
	 * Cancels all five notification ids; errors are only logged.
	 */
	public static void clearAllNotification() {
		try {
			NotificationManager notificationManager = VonageApplication.getNotificationManager();
			if(notificationManager != null){
				notificationManager.cancel(Notify.NEW_MESSAGES.asInt());
				notificationManager.cancel(Notify.MISSED_CALLS.asInt());
				notificationManager.cancel(Notify.ACTIVE_CALL.asInt());
				notificationManager.cancel(Notify.APPLICATION_STATE.asInt());
				notificationManager.cancel(Notify.IN_OUT_CALL.asInt());				
			}
		} catch(Throwable t){
			Log.e(TAG, "error during clearAllNotification", t);
		}
	}
	
	
	/**
	 * Like clearAllNotification, but leaves the APPLICATION_STATE notification in place, so the
	 * connection-status icon stays visible.
	 */
	public static void clearMessageNotifications() {
		try {
			NotificationManager notificationManager = VonageApplication.getNotificationManager();
			if(notificationManager != null){
				notificationManager.cancel(Notify.NEW_MESSAGES.asInt());
				notificationManager.cancel(Notify.MISSED_CALLS.asInt());
				notificationManager.cancel(Notify.ACTIVE_CALL.asInt());
				notificationManager.cancel(Notify.IN_OUT_CALL.asInt());				
			}
		} catch(Throwable t){
			Log.e(TAG, "error during clearAllNotification", t);
		}
	}
	
	/**
	 * Rebuilds one ongoing notification under its type's id, so posting again replaces the
	 * previous one. It returns without posting when notifications are disabled or no manager or
	 * context is available. The activity context is preferred over the application context.
	 */
	public static void updateNotification(Notify notificationType){
		if(!isNotificationEnabled()){
			Log.w(TAG, "updateNotification " + notificationType + " - IS DISABLED");
			return;
		}
		
		NotificationManager notificationManager = VonageApplication.getNotificationManager();
		if(notificationManager == null){
			Log.e(TAG, "cannot update Notification - no NotificationManager");
			return;
		} 
		Context context = null;
		context = VonageApplication.getActivityContext();
		if(context == null)
			context = VonageApplication.getContext();
		if(context == null) {
			Log.i(TAG,"Couldn't get a context to send notification");
			return;
		}
		
		Intent notiafyIntent;
		String title;
		int iconResourceId;
		switch(notificationType){
		case NEW_MESSAGES:
			// A count of zero cancels the notification instead of showing "0 Received Messages".
			// The missed-call and active-call cases follow the same pattern.
			long numMessages = getNumberOfNewMessages();
			Log.d(TAG, "Update Notification " + notificationType + " (" + numMessages + ")");
			if(numMessages == 0){
				notificationManager.cancel(Notify.NEW_MESSAGES.asInt());
				return;
			}
			title = String.valueOf(numMessages) + " Received Messages";
			iconResourceId = R.drawable.icon_new_messages;
			notiafyIntent = new Intent(context, MessageListActivity.class);
			break;
			
		case MISSED_CALLS:
			long numMissedCalls = getNumberOfNewMissedCalls(); 
			Log.d(TAG, "Update Notification " + notificationType + " (" + numMissedCalls + ")");
			if(numMissedCalls == 0){
				notificationManager.cancel(Notify.MISSED_CALLS.asInt());
				return;
			}			
			title = String.valueOf(numMissedCalls) + "  Missed Calls";			
			iconResourceId = R.drawable.icon_missed_calls;
			
			notiafyIntent = new Intent(context, CallListActivity.class);
			notiafyIntent.putExtra("pageToOpen", 3);
			break;
			
		case ACTIVE_CALL:
			boolean isInActiveCall = isInActiveCall();
			Log.d(TAG, "Update Notification " + notificationType + (isInActiveCall ? " in call" : " not in call"));
			if(!isInActiveCall){
				notificationManager.cancel(Notify.ACTIVE_CALL.asInt());
				return;
			}			
			title = "Active Call";			
			iconResourceId = R.drawable.icon_phone;
			notiafyIntent = new Intent(context, ConnectedCallActivity.class);
			// the active call notification is posted without the single-top flag
			Notification callNotification = new Notification(iconResourceId, null, System.currentTimeMillis());
			// Posted here with the same ongoing flag and id as the shared code below, then returns
			// so that code does not run for this type.
			PendingIntent callContentIntent = PendingIntent.getActivity(context, 0, notiafyIntent, notificationType.asInt());
			callNotification.flags = Notification.FLAG_ONGOING_EVENT;
			callNotification.setLatestEventInfo(context, title, null, callContentIntent);
			notificationManager.notify(notificationType.asInt(), callNotification);
			return;

		// Picks the state from two flags. Both up gives Online, SIP only gives Call only, XMPP
		// only gives Chat only, and neither gives Not connected. Outside PROD each state has its
		// own icon; in PROD all four use the same icon and only the title differs.
		case APPLICATION_STATE:
			boolean register = isRegistered();
			boolean xmpp = isXmppOpen();
			if (register && xmpp)
			{
				iconResourceId = R.drawable.online_vonage;
				title = "Online";
				Log.d(TAG, "Update Notification " + notificationType + " ORANGE");				
			}
			else if (register && !xmpp){
				if (BuildInfo.ENV != BuildInfo.Env.PROD)
					iconResourceId = R.drawable.green_v;
				else
					iconResourceId = R.drawable.online_vonage;
				title = "Call only";
				Log.d(TAG, "Update Notification " + notificationType + " GREEN");								
			}
			else if (!register && xmpp){
				if (BuildInfo.ENV != BuildInfo.Env.PROD)
					iconResourceId = R.drawable.only_chat;
				else
					iconResourceId = R.drawable.online_vonage;
				title = "Chat only";
				Log.d(TAG, "Update Notification " + notificationType + " BLUE");								
			}
			else {
				if (BuildInfo.ENV != BuildInfo.Env.PROD)
					iconResourceId = R.drawable.no_network_icon;
				else
					iconResourceId = R.drawable.online_vonage;
				title = "Not connected";
				Log.d(TAG, "Update Notification " + notificationType + " RED");								
			}
			notiafyIntent = new Intent(context, ContactListActivity.class);
			break;
			
		// Any other type posts nothing.
		default: return;
		}
		// The PendingIntent to launch our activity 
		// if the user selects this notification 
		notiafyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_ONGOING_EVENT keeps the notification from being removed by the user's clear action.
		// The icon, title and target intent come from the case chosen above.
		Notification notification = new Notification(iconResourceId, null, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notiafyIntent, notificationType.asInt());		
		notification.flags = Notification.FLAG_ONGOING_EVENT;		
		notification.setLatestEventInfo(context, title, null, contentIntent);		
		notificationManager.notify(notificationType.asInt(), notification);
	}
	

	/**
	 * The screen is chosen by exact title: only "Outgoing Call" opens OutgoingCallActivity, and
	 * any other title opens IncomingCallActivity; a null title throws. Both intents carry
	 * remote_user_id. Incoming and outgoing share the IN_OUT_CALL id, so at most one shows.
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, keeping the uid
	 * current.
	 */
	public static void setCallNotification(Context context, String remoteUid, String title) {
		NotificationManager notificationManager = VonageApplication.getNotificationManager();
		if(notificationManager == null){
			Log.e(TAG, "cannot update Notification - no NotificationManager");
			return;
		}
		
		Intent notiafyIntent;
		int iconResourceId;
		if(title.equals("Outgoing Call")){
			notiafyIntent = new Intent(context, OutgoingCallActivity.class);
			notiafyIntent.putExtra("remote_user_id", remoteUid);
		} else {
			notiafyIntent = new Intent(context, IncomingCallActivity.class);				
			notiafyIntent.putExtra("remote_user_id", remoteUid);
		}
		
		iconResourceId = R.drawable.icon_phone;
		
		
		Notification notification = new Notification(iconResourceId, null, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notiafyIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		notification.flags = Notification.FLAG_ONGOING_EVENT;		
		notification.setLatestEventInfo(context, title, null, contentIntent);		
		notificationManager.notify(Notify.IN_OUT_CALL.asInt(), notification);
		
	}
	
	/**
	 * Cancels only the shared incoming/outgoing call notification; others stay.
	 */
	public static void removeCallNotification(){
		NotificationManager notificationManager = VonageApplication.getNotificationManager();
		if(notificationManager == null){
			Log.e(TAG, "cannot update Notification - no NotificationManager");
			return;
		}	
		notificationManager.cancel(Notify.IN_OUT_CALL.asInt());
	}
	
	
	/**
	 * Counts unread messages in the database for the local user and returns 0 when no local user
	 * is set. Because getDB() reopens a closed database, the null-database branch is only a guard.
	 */
	private static long getNumberOfNewMessages(){
		FBUser user = getLocalUser();
		DBAdapter db = getDB();
		if(user == null){
			Log.d(TAG, "local user did not set");
			return 0;
		}
		if(db == null){
			Log.d(TAG, "database did not set");
			return 0;
		} 
		return getDB().getNewMessageCount(user.getUID(), null);
	}			
	
	/**
	 * Same lookup as getNumberOfNewMessages, for new missed calls.
	 */
	private static long getNumberOfNewMissedCalls(){
		FBUser user = getLocalUser();
		DBAdapter db = getDB();
		if(user == null){
			Log.d(TAG, "local user did not set");
			return 0;
		}
		if(db == null){
			Log.d(TAG, "database did not set");
			return 0;
		} 
		return getDB().getNewMissedCallCount(user.getUID(), null);
	}	
	
	public static boolean isNotificationEnabled() {
		return notificationEnabled;
	}
	
	public static void setNotificationEnabled(boolean set) {
		Log.d(TAG, "setNotificationEnabled: " + set);
		notificationEnabled = set;
	}
	/**
	 * Checks run in a fixed order, and the first failure is logged and returns false. The order
	 * is: null friend, friend without the app, an active SIP call, an active cellular call, then
	 * missing SIP registration.
	 */
	public static boolean canBeCalled(FBUser friend){
	
		if(friend == null){
			Log.d(TAG, "cannot be called - user is null");
			return false;
		}
		if(!friend.hasVonage()){
			Log.d(TAG, "cannot be called - user doesn't have Vonage program");
			return false;
		}
		if (isInActiveCall()) {
			Log.d(TAG, "cannot be called - exist other active SIP call");
			return false;
		}
		if (isInGSMCall()) {
			Log.d(TAG, "cannot be called - exist active GSM call");
			return false;
		}
		if (!isRegistered()) {
			Log.d(TAG, "cannot be called - no SIP registration");
			return false;
		}
		return true;

	}
	/**
	 * Returns the in-memory user. The copy saved by setLocalUser() is loaded from preferences only
	 * when the field is null, and the loaded user is kept without being saved again.
	 */
	public static FBUser getLocalUserFromCache() {
		if (localUser == null)
			localUser = FBUser.loadFromPreferences();
		return localUser;
	}
	
    /**
     * Each constant carries the fixed id passed to NotificationManager.notify and cancel, so at
     * most one notification per type exists at a time.
     */
    public static enum Notify {
    	NEW_MESSAGES(701),
    	MISSED_CALLS(702),
    	ACTIVE_CALL(703),
    	APPLICATION_STATE(704),
    	IN_OUT_CALL(705);
    	
    	private final int value;    
    	
    	private Notify(int value) {
    		this.value = value;
    	}
    	
    	public int asInt () {
    		return value;
    	}
    }
   
}

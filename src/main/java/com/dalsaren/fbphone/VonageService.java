/*
 * Runs the background side of the phone app. Once started, it checks for a saved Facebook session.
 * If there is one, it opens XMPP, sets up the SIP account and fills the friend roster; otherwise
 * it stops itself. SIP credentials come either from a CMS combined login, whose result is handed
 * back across threads through an Exchanger and saved to the per-user "Account<uid>" preferences,
 * or from those saved preferences alone. Friend data comes from Facebook queries whose JSON rows
 * are merged into the shared roster held by VonageAdapter, and the changes are then reported
 * through CallBackHandler.fbCallbacks. A timer task repeats a full roster refresh, and onDestroy
 * tears down SIP, XMPP, the database and the held locks on a background task.
 */
package com.dalsaren.fbphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.IBinder;

import com.facebook.android.Facebook;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.WsManager;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.servercommunication.CmsCommCombinedLogin;
import com.dalsaren.fbphone.servercommunication.CommResult;
import com.dalsaren.fbphone.servercommunication.ServerCommunicationListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Exchanger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that sets up SIP, XMPP and the Facebook friends roster.
 * @see com.dalsaren.fbphone.VonageApplication
 * @see com.dalsaren.fbphone.VonageAdapter
 */
public class VonageService extends Service {
	
	private static final String TAG = "MVService";

	/**
	 * Set true by the creation thread when it begins, not when onCreate returns, and reset to
	 * false in onDestroy; isRunning reports it.
	 */
	public static boolean started = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The setup work runs on its own named thread, so the session restore and the calls
		// started below stay off the main thread that invokes onCreate. Any Throwable is logged
		// and swallowed, so a failed setup leaves the service running without SIP or a roster.
		Runnable r = new Runnable() {
			public void run() {
				try {
					started = true;
					Log.d(TAG, "*** VonageService [" + Integer.toHexString(hashCode())
							+ "] started ***");
					FBSession fbSession = FBSession.getInstanceOrRestore(VonageService.this);
					// Without a stored or restorable session nothing can be queried, so
					// notifications are cleared and disabled, DM is cleared and the service stops
					// itself.
					if (fbSession == null) {
						Log.d(TAG, "FB session is null, stopping VonageService...");
						VonageAdapter.clearAllNotification();
						VonageAdapter.setNotificationEnabled(false);
						DM.clear();
						VonageService.this.stopSelf();
					} else {
						VonageAdapter.setNotificationEnabled(true);
						// The XMPP open flag is reset to false before startXMPP is called.
						VonageAdapter.setXmppOpen(false);
						VonageAdapter.startXMPP(true);
						VonageAdapter.setReadyFor5FriendsNote(false);
						// startSIP and startDownloadingFriends each start their own thread, so SIP
						// setup and the first roster download run at the same time as each other
						// and as the rest of this method.
						startSIP();
						startDownloadingFriends(fbSession);
						// The scheduled task repeats a full refresh that also marks every friend
						// deleted first, which the initial download below does not do.
						TimerTask timerTask = new FriendsFullUpdateTask(fbSession);
						// Schedule timer: first full update after 1 minute, then every 5 minutes
						VonageApplication.getTimer().schedule(timerTask, 60000L, 300000L);
						Log.d(TAG, "*** service onCreate() exit ***");
					}
				}
				catch (Throwable t) {
					Log.e(TAG, "Vonage Service could not be created :-(", t);
				}
			}
		};
		new Thread(r, "VonageService_create").start();
	}

	/**
	 * Because the creation thread sets the flag, this can still return false for a short time
	 * after onCreate has returned.
	 */
	public static boolean isRunning() {
		return started;
	}

	/**
	 * On a new thread, fetches SIP credentials (CMS first, cache as fallback), refreshes the
	 * network configuration and then reinitialises the phone, so reinitPhone runs only after the
	 * account update has been attempted. getSIPAccount may block while it waits on the CMS
	 * exchange, which is one reason this work stays off the caller's thread.
	 */
	public void startSIP() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "start SIP");
					getSIPAccount();
					VonageApplication.updateNetConfig();

					Log.d(TAG, "start reinitPhone...");
					SIPAdapter.reinitPhone(VonageApplication.getContext());
					Log.d(TAG, "Done startSIP");
				} catch (Throwable t) {
					Log.e(TAG, "Start SIP error", t);
				}
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Static variant usable without a service instance: it reloads credentials only from the
	 * cached preferences and skips updateNetConfig before reinitialising the phone.
	 */
	public static void restartSIP() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "start SIP");
					getSIPAccountFromCache();

					Log.d(TAG, "start reinitPhone...");
					SIPAdapter.reinitPhone(VonageApplication.getContext());
					Log.d(TAG, "reinitPhone done");
				} catch (Throwable t) {
					Log.e(TAG, "Start SIP error", t);
				}
			}
		};

		new Thread(runnable).start();
	}
	
	/**
	 * Fills the roster in two batches on one thread: friends who use the app first, then at most
	 * 20 who do not. Each batch has its own try block, so a failed first query still lets the
	 * second run. friendsUpdateDone is signalled after the first batch only.
	 */
	private static void startDownloadingFriends(final FBSession fbSession) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// get all our friends with the application
					Log.d(TAG, "Get ALL friends with the App");
					// Spaces are written as %20, and FBUtil.runQuery receives the text exactly as
					// it is built here; uid1 is the session's own uid.
					String query = "SELECT%20uid,name,current_location,is_app_user,status,online_presence,pic_square%20FROM%20user%20WHERE%20uid%20IN%20(SELECT%20uid2%20FROM%20friend%20WHERE%20uid1%20=" + fbSession.getUid() + ")%20AND%20is_app_user==1";
					updateFriendsInfo(fbSession, query);
					
					// Avatars are fetched only after the rows are merged, because
					// updateFriendsAvatar walks the roster. Callbacks come last, so listeners are
					// called after the image downloads.
					updateFriendsAvatar();
					callUserCallbacksIfNeed();
					try {
						CallBackHandler.fbCallbacks.friendsUpdateDone();
					} catch (Throwable t) {
						Log.e(TAG, "error in friendsUpdateDone()", t);
					}
				} catch (Throwable th) {
					Log.d(TAG, "Error during startDownloadingFriends() #1", th);
				}
				
				try {
					// get up to 20 of our friends WITHOUT the application
					Log.d(TAG, "Get up to 20 friends without the App");
					// The is_app_user!=1 filter keeps this batch disjoint from the first one, and
					// LIMIT 20 caps its size.
					String query = "SELECT%20uid,name,current_location,is_app_user,status,online_presence,pic_square%20FROM%20user%20WHERE%20uid%20IN%20(SELECT%20uid2%20FROM%20friend%20WHERE%20uid1%20=" + fbSession.getUid() + ")%20AND%20is_app_user!=1%20LIMIT%2020";
					updateFriendsInfo(fbSession, query);
					
					updateFriendsAvatar();
					callUserCallbacksIfNeed();
				} catch (Throwable th) {
					Log.d(TAG, "Error during startDownloadingFriends() #1", th);
				}
			}
		};
		new Thread(runnable, "startDownloadingFriends").start();
	}
	
	/**
	 * Refreshes the local user's own profile from Facebook. It returns false when the response is
	 * not a JSON array or when any parsing or image step throws, and true otherwise. An empty
	 * array also yields false, because getJSONObject(0) then throws and the exception is caught.
	 */
	public static boolean updateLocalUser(final FBSession fbSession) {
		boolean result = true;
		String uid = fbSession.getUid();
		String query = "select%20uid,name,current_location,pic_square,status%20from%20user%20where%20uid=" + uid;
        // runQuery is called before the try block, so anything it throws passes to the caller
        // instead of becoming a false result.
        String response = FBUtil.runQuery(fbSession.getFb(), query);
    	
    	try {
	        Object value = FBUtil.parseJsonResponse(response);
	        if (!(value instanceof JSONArray)) {
	        	result = false;
	            Log.e(TAG, "Unexpected response from Facebook query " + response + ". Expected a JSONArray.");
	        } else {
	            JSONArray array = (JSONArray) value;
	            JSONObject jo = array.getJSONObject(0);
	            String name = jo.getString("name");
	            String pic_square_url = jo.getString("pic_square");
    	            
	            String location = null;
	            // Location prefers the "name" field and falls back to "city". With neither, or a
	            // null current_location, it stays null; for example, {"city":"X"} gives X.
	            if (!jo.isNull("current_location")) {
	            	JSONObject location_obj = jo.getJSONObject("current_location");
	            	if (location_obj != null && location_obj.has("name")) {
		                location = location_obj.getString("name");
	            	} else if (location_obj != null && location_obj.has("city")) {
		                location = location_obj.getString("city");
	            	}
	            }
	            
	            String strStatus = null;
	            long statusTime = 0;
	            // A null status leaves the message null and the time 0. Otherwise both come from
	            // the status object, and a missing "message" or "time" key throws, which is caught
	            // below.
	            if (!jo.isNull("status")) {
	            	JSONObject obj = jo.getJSONObject("status");
	            	if (obj != null) {
	            		strStatus = obj.getString("message");
	            	} else {
	            		strStatus = "";
	            	}
	            	if (obj != null) {
	            		statusTime = obj.getLong("time");
	            	} else {
	            		statusTime = 0;
	            	}
	            }

	            FBUser localUser = VonageAdapter.getLocalUser();
	            // The first call creates the local user and stores it in VonageAdapter; later
	            // calls update the same object in place. The two true arguments sit in the online
	            // and is_app_user positions of the FBUser constructor.
	            if (localUser == null) {
	            	Log.d(TAG, "--->>> Creating new local user " + uid + "(" + name + ")");
	            	localUser = new FBUser(uid, name, location, true, true, strStatus, statusTime, pic_square_url);
	                VonageAdapter.setLocalUser(localUser);
	            } else {
	            	localUser.update(name, location, true, strStatus, statusTime, pic_square_url);
	            }
	            // The picture is downloaded only when isImageUpdated reports a change, and
	            // setHasImage records whether the download produced a drawable.
	            if (localUser.isImageUpdated()) {
                	BitmapDrawable bmp = FBUtil.getImage(localUser.getUID(), localUser.getImageURL());
                	localUser.setHasImage(bmp != null);
                }
	        }
    	} catch (Throwable th) {
			Log.e(TAG, "update local user failed", th);
			result = false;
		}
    	return result;
	}
	
	/**
	 * Fetches one friend's profile on demand and merges it into the roster with the given online
	 * state. It returns the roster's FBUser, or null in four cases: there is no current session
	 * (getInstance is used, not the restoring variant), the response is not a JSON array, the
	 * array is empty, or any step throws.
	 */
	static FBUser downloadFriend(String uid, boolean online) {
		FBUser user = null;
		FBSession fbSession = FBSession.getInstance();
		if (fbSession == null) {
			Log.e(TAG, "downloadFriend failed, FBSession is null.");
		} else {
	        String query = "select%20uid,name,current_location,pic_square,is_app_user,status%20from%20user%20where%20uid=" + uid;
	        String response = FBUtil.runQuery(fbSession.getFb(), query);
	    	
	    	try {
		        Object value = FBUtil.parseJsonResponse(response);
		        if (!(value instanceof JSONArray)) {
		            Log.e(TAG, "Unexpected response from Facebook query " + response + ". Expected a JSONArray.");
		        } else {
		            JSONArray array = (JSONArray) value;
		            JSONObject jo = array.getJSONObject(0);
		            String name = jo.getString("name");
		            boolean is_app_user = jo.getBoolean("is_app_user");
		            String pic_square_url = jo.getString("pic_square");
	    	            
		            String location = null;
		            if (!jo.isNull("current_location")) {
		            	JSONObject location_obj = jo.getJSONObject("current_location");
		            	if (location_obj != null && location_obj.has("name")) {
			                location = location_obj.getString("name");
		            	} else if (location_obj != null && location_obj.has("city")) {
		            		location = location_obj.getString("city");
		            	}
		            }
		            
		            String strStatus = null;
		            long statusTime = 0;
		            if (!jo.isNull("status")) {
		            	JSONObject obj = jo.getJSONObject("status");
		            	if (obj != null) {
		            		strStatus = obj.getString("message");
		            	} else {
		            		strStatus = "";
		            	}
		            	if (obj != null) {
		            		statusTime = obj.getLong("time");
		            	} else {
		            		statusTime = 0;
		            	}
		            }

		            FriendRoster roster = VonageAdapter.getRoster();
		            user = roster.getFriend(uid);
		            
		            if (user != null) {
		            	// An existing entry is updated while holding the roster's monitor, the
		            	// same lock updateFriendsInfo uses. The profile fields and the online flag
		            	// therefore change together with respect to other code that locks the
		            	// roster.
		            	synchronized (roster) {
		            		user.update(name, location, is_app_user, strStatus, statusTime, pic_square_url);
			            	user.setOnline(online);
		            	}
		            } else {
		            	// A new entry takes the online value passed in, whereas updateFriendsInfo
		            	// always adds new friends as offline.
		            	user = new FBUser(uid, name, location, online, is_app_user, strStatus, statusTime, pic_square_url);
				        roster.addFriend(user);
		            }

		            if (user.isImageUpdated()) {
	                	BitmapDrawable bmp = FBUtil.getImage(user.getUID(), user.getImageURL());
		            	user.setHasImage(bmp != null);
		            }
		            Log.d(TAG, "download friend " + uid + " is done");
		        }
	    	} catch (Throwable th) {
				Log.e(TAG, "download friend is failed", th);
				user = null;
			}
		}
    	return user;
	}
	
	/**
	 * Full refresh: every roster entry is marked deleted before the unfiltered friend query runs.
	 * callUserCallbacksIfNeed then works from the marks left after the merge.
	 */
	static void updateAllFriendsInfo(FBSession fbSession) {
		// get all our friends
        String query = "SELECT%20uid,name,current_location,is_app_user,status,online_presence,pic_square%20FROM%20user%20WHERE%20uid%20IN%20(SELECT%20uid2%20FROM%20friend%20WHERE%20uid1%20=" + fbSession.getUid() + ")";
        
        // set all friends to "markAsDeleted"
        VonageAdapter.getRoster().setMarkAllDeleted();
    	// update our friends list
		updateFriendsInfo(fbSession, query);
	}
	
	/**
	 * Runs a friend-list query and merges each returned row into the shared roster. Unknown uids
	 * become new offline FBUsers, and known ones are updated under the roster lock. Rows are
	 * applied one at a time, so an exception on a later row keeps the earlier rows and skips the
	 * rest; a non-array response changes nothing.
	 */
	static void updateFriendsInfo(FBSession fbSession, String query) {
        Facebook fb = fbSession.getFb();
        // runQuery is called outside the try, so what it throws is handled by the callers' own
        // catch blocks.
        String response = FBUtil.runQuery(fb, query);
        
    	try {
	        Object value = FBUtil.parseJsonResponse(response);
	        if (!(value instanceof JSONArray)) {
	            Log.e(TAG, "Unexpected response from Facebook query " + response + ". Expected a JSONArray.");
	        } else {
	            JSONArray array = (JSONArray) value;
	            int len = array.length();
	            for (int i=0; i<len; i++) {
		            JSONObject jo = array.getJSONObject(i);
		            // The uid arrives as a JSON number and is turned into its decimal string, the
		            // form that getFriend is called with; for example, 1234 becomes "1234".
		            long number_uid = jo.getLong("uid");
		            String uid = Long.toString(number_uid);
		            String name = jo.getString("name");
		            boolean is_app_user = jo.getBoolean("is_app_user");
		            String pic_square_url = jo.getString("pic_square");
	    	            
		            String location = null;
		            if (!jo.isNull("current_location")) {
		            	JSONObject location_obj = jo.getJSONObject("current_location");
		            	if (location_obj != null && location_obj.has("name")) {
			                location = location_obj.getString("name");
		            	} else if (location_obj != null && location_obj.has("city")) {
			                location = location_obj.getString("city");
		            	}
		            }
		            
		            String strStatus = null;
		            long statusTime = 0;
		            if (!jo.isNull("status")) {
		            	JSONObject obj = jo.getJSONObject("status");
		            	if (obj != null) {
		            		strStatus = obj.getString("message");
		            	} else {
		            		strStatus = "";
		            	}
		            	if (obj != null) {
		            		statusTime = obj.getLong("time");
		            	} else {
		            		statusTime = 0;
		            	}
		            }

		            FriendRoster roster = VonageAdapter.getRoster();
		            FBUser user = roster.getFriend(uid);
		            if (user == null) {
		            	user = new FBUser(uid, name, location, false, is_app_user, strStatus, statusTime, pic_square_url);
				        roster.addFriend(user);
		            } else {
		            	synchronized (roster) {
				            user.update(name, location, is_app_user, strStatus, statusTime, pic_square_url);
		            	}
		            }
	            }
	        }
    	} catch (Throwable th) {
			Log.e(TAG, "Update friends error", th);
		}
	}
	
	/**
	 * Walks a list filled by getFriends and downloads the picture of each user whose image is
	 * flagged as updated. Each user has its own try block, so one failed download does not stop
	 * the others.
	 */
	static void updateFriendsAvatar() {
		List<FBUser> updFriends = new ArrayList<FBUser>();
		VonageAdapter.getFriends(updFriends, 0, null);
		int numFriends = updFriends.size();
		for (int i=0; i<numFriends; ++i) {
            FBUser user = updFriends.get(i);
            try {
	            if (user.isImageUpdated()) {
                	BitmapDrawable bmp = FBUtil.getImage(user.getUID(), user.getImageURL());
	            	user.setHasImage(bmp != null);
	            }
            } catch (Throwable th) {
            	Log.e(TAG, "update image error", th);
            }
		}
	}
	
	/**
	 * Reports roster changes to fbCallbacks. If the roster size equals the number of entries
	 * marked deleted, the update is treated as failed: change flags are cleared and no callback
	 * fires. An empty roster also takes this path, since 0 equals 0. Otherwise removed friends are
	 * reported first, then added or updated friends, then the local user.
	 */
	static void callUserCallbacksIfNeed() {
		List<FBUser> friends = new ArrayList<FBUser>();
		FriendRoster roster = VonageAdapter.getRoster();
		int numFriends = roster.size();
		int numDeleted = roster.getMarkDeletedCounter();
		
		if (numFriends == numDeleted) {
			Log.w(TAG, "All users are deleted - seems FB update error, ignored");
			roster.clearAllChanged();
		} else {
			
			// deleteFriends fills the empty list with the removed entries, which is why its size
			// is read right afterwards.
			VonageAdapter.getRoster().deleteFriends(friends);
			numFriends = friends.size();
			for (int i=0; i<numFriends; ++i) {
	            FBUser deletedFriend = friends.get(i);
	            try {
	            	CallBackHandler.fbCallbacks.userDeleted(deletedFriend);
	            } catch (Throwable t) {
	            	Log.e(TAG, "error in userDeleted callback", t);
	            }
			}
			
			// The same list object is handed to getFriends for the current friends.
			VonageAdapter.getFriends(friends, 0, null);
			numFriends = friends.size();
			for (int i=0; i<numFriends; ++i) {
				FBUser user = friends.get(i);
				try {
	                // An added user is reported only as added, even if it has also changed.
	                // clearChanged runs only after the callback returns, so a throwing callback
	                // leaves the flag set for the next run.
	                if (user.isAdded()) {
	                    CallBackHandler.fbCallbacks.userAdded(user);
	                    user.clearChanged();
	                } else if (user.isUpdated()) {
	                    CallBackHandler.fbCallbacks.userChanged(user, 2);
	                    user.clearChanged();
	                }
				} catch (Throwable t) {
					Log.e(TAG, "callback error", t);
				}
			}
			
            FBUser localUser = VonageAdapter.getLocalUser();
            // Without a local user the method returns here, after the friend callbacks have
            // already been sent.
            if (localUser == null) {
            	Log.e(TAG, "local user is not set in callUserCallbacksIfNeed()");
            	return;
            }
            if (localUser.isUpdated()) {
            	try {
                	CallBackHandler.fbCallbacks.localUserChanged(2);
                	localUser.clearChanged();
            	} catch (Throwable t) {
            		Log.e(TAG, "error  in localUserChanged callback", t);
            	}
			}
		}
	}
	
	/**
	 * Downloads and decodes an image on the calling thread; an invalid URL or a connection failure
	 * throws IOException. BitmapFactory.decodeStream returns null for data it cannot decode, and
	 * that null is passed into the BitmapDrawable.
	 */
	static BitmapDrawable downloadImage(String strURL) throws IOException {
		URL url = new URL(strURL);
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();	//Open Url Connection
		conn.setDoInput(true);													//Enable input for the connection
		conn.connect();															//Connect to Server
		InputStream in = conn.getInputStream();									//Get InputStream from connection
		
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		conn.disconnect();
		return new BitmapDrawable(bitmap);
	}
	
	/**
	 * Timer task that keeps the session it was created with. Each tick starts a fresh thread for
	 * the refresh, so the shared application timer thread returns at once and is not held up by
	 * the network calls.
	 */
	static class FriendsFullUpdateTask extends TimerTask {
		FBSession session;

		public FriendsFullUpdateTask(FBSession session) {
			this.session = session;
		}

		@Override
		public void run() {
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						Thread.currentThread().setName("FriendsFullUpdateTask");
						// The order matters: the full update marks and merges the roster, avatars
						// are then fetched for the merged users, and only after that are the
						// callbacks sent, so the deletion check sees the marks this run left.
						updateAllFriendsInfo(session);
						updateFriendsAvatar();
						callUserCallbacksIfNeed();
			        } catch (Throwable th) {
						Log.e(TAG, "Error during friends roster refreshing #2", th);
					}
				}
			};

			new Thread(runnable).start();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// The flag is cleared first, so isRunning already reports false while the teardown task is
		// still running.
		started = false;
		super.onDestroy();
		Log.d(TAG, "*** VonageService service destroyed ***");
		// Teardown runs on the AsyncTask background thread rather than the main thread that calls
		// onDestroy.
		new OnDestroyTask().execute(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "service bind" + intent);
		return null; // only startable service - not bindable
	}

	/**
	 * Shuts everything down in sequence. The timer is stopped first, calls are hung up before
	 * logout, and XMPP and the database are closed. After a 700 ms pause, the registration
	 * clients, accounts and network settings are cleared, the locks are released and Wi-Fi is
	 * re-enabled. A Throwable at any step is logged, and the steps after it do not run.
	 */
	private class OnDestroyTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			try {
				VonageApplication.stopTimer();
				SIPAdapter.hangupAllCalls();
				SIPAdapter.logout();
				VonageAdapter.closeXMPP();
				VonageAdapter.closeDB();
				Log.d(TAG, "*** thread entered ***");
				try {
				    // An interrupt only ends the pause early, and the teardown carries on.
				    Thread.sleep(700);
				} catch (InterruptedException ex) {
				}
				Log.d(TAG, "*** thread exit ***");
				SIPAdapter.closeAccountsRegistrationClients();
				SIPAdapter.clearAccounts();
				SIPAdapter.setNet(null, 0, null, null);
				VonageApplication.stopIncomingCallRing();
				VonageApplication.releaseWifiLock();
				VonageApplication.releaseActiveCallLock();
				Utils.releaseRegisterLock();
				VonageApplication.releaseProgramRunningLock();
				VonageApplication.enableWifi(true);
			}
			catch(Throwable t) {
				Log.e(TAG, "Error during closing", t);
			}
			Log.d(TAG, "*** VonageService service destroyed end***");
			return null;
		}
	}
	
	
	/**
	 * Picks the credential source. The CMS is tried only when WsManager reports an identifier that
	 * is not null and not the literal text "unknown" or "null"; otherwise the cached preferences
	 * are used.
	 */
	private void getSIPAccount() {
		String uiValue = WsManager.getInstance().getUniqueIdentifier();
		if (uiValue != null && !("unknown".equals(uiValue)) && !("null".equals(uiValue))) {
			Log.d(TAG, "Going to read the SIP account from the CMS using unique identifier " + uiValue);
			getAccountFromCMS(uiValue);
		} else {
			Log.d(TAG, "Going to read the SIP account from the cache");
			getSIPAccountFromCache();
		}
	}
	
	/**
	 * Starts the CMS login on another thread and blocks this one in Exchanger.exchange until a
	 * partner thread, via the listener that holds the same exchanger, exchanges a value. A null
	 * result falls back to the cached account.
	 */
	private void getAccountFromCMS(String uiValue) {
		Exchanger<Object> exchanger = new Exchanger<Object>();
		loginToCms(new CommunicationListener(exchanger));
		try {
	        CombinedLoginResultWrapper clrw = (CombinedLoginResultWrapper) exchanger.exchange(null);
	        if (clrw == null) {
	    		Log.e(TAG, "Could not read the credentials from the CMS. Trying the cache.");
    			getSIPAccountFromCache();
    			return;
	        } else {
	        	try {	        		
	        		// Any exception while reading the SIP configuration, saving the credentials or
	        		// updating the account is logged, and the method ends without falling back to
	        		// the cache.
	        		SipConfiguration conf = clrw.getAcc().getSc();

	    			String userId2 = null;
	        		String password2 = null;
	        		String proxy2 = null;
	        		String authHame2 = null;
	        		int	proxyPort = 0;
	        		String dnsUrl2 = "sip:";
		        	
        			proxy2 = conf.getSsa();
        			proxyPort = conf.getSsp();
        			userId2 = conf.getUn();
        			authHame2 = conf.getAn();
	        		password2 = conf.getAp();

	    			FBUser localUser = VonageAdapter.getLocalUser();
	    			// Without a local user there is no display name or preferences key, so the
	    			// method returns before saving or updating anything.
	    			if (localUser == null) {
	    				Log.e(TAG, "local user is not set in getAccountFromCMS");
	    				return;
	    			}
	    			String displayName2 = "\"" + localUser.getName() + "\"";
	    			String realm = conf.getDn();
		        	
	        		// The SIP URL is built as sip:host, plus :port when the port is positive, plus
	        		// a transport parameter. For example, host P, port 5061 and TLS give
	        		// sip:P:5061;transport=tls, while port 0 with UDP gives sip:P;transport=udp.
	        		dnsUrl2 += proxy2;
	        		if (proxyPort > 0) {
	        			dnsUrl2 += ":";
	        			dnsUrl2 += proxyPort;
	        		}
	        		TransportType tt = conf.getSst();
	        		// TCP and TLS get their own parameter, and every other TransportType becomes
	        		// udp. A null TransportType makes the switch throw, and the catch below logs
	        		// it.
	        		switch (tt) {
	        			case TCP:
	    	        		dnsUrl2 += ";transport=tcp"; 
	        				break;
	        				
	        			case TLS:
	    	        		dnsUrl2 += ";transport=tls"; 
	        				break;
	        				
	        			default:
	    	        		dnsUrl2 += ";transport=udp"; 
	        				break;
	        		}

	                // The port is stored as text, and uiValue is saved with the credentials.
	                // doCombinedLogin later reads the stored identifier through
	                // getUniqueIdentifierValue before it asks WsManager.
	                Credentials credentials = new Credentials(proxy2,
                            				                  String.valueOf(proxyPort),
                            				                  password2,
                            				                  userId2,
                            				                  "cmsUniqueIdentifier",
                            				                  uiValue);

	        		String localUserID = localUser.getUID();
	        		// getSIPAccountFromCache and doCombinedLogin load from this same "Account"
	        		// plus local uid file, so a later start can work without the CMS.
	        		SharedPreferences sharedPreferences = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
	                Log.d(TAG, "Saving credentials from CMS to Account" + localUserID);
	                credentials.saveToPreferences(sharedPreferences);
	                
	                SIPAdapter.updateAccount(userId2, authHame2, password2, displayName2, realm, dnsUrl2);			
	        	} catch (Exception e) {
		    		Log.e(TAG, "Error in SIP credentials", e);	        		
	        	}
	        }
        } catch (InterruptedException ie) {
        	Log.e(TAG, "Oops", ie);
        }
		Log.d(TAG, "Got the account details from CMS");
	}
	
    /**
     * Starts doCombinedLogin on a new thread and returns at once; the result reaches the caller
     * only through the listener.
     */
    public void loginToCms(final ServerCommunicationListener serverCommunicationListener) {
    	Runnable runnable = new Runnable() {
            public void run() {
                doCombinedLogin(serverCommunicationListener);
            }
        };
        try {
            new Thread(runnable).start();
        } catch (Exception e) {
        	Log.e(TAG, "Error while logging to CMS");
        }
    }
    
    /**
     * Runs on the thread started by loginToCms and performs the login synchronously by calling
     * run() directly. The listener receives null on a FAILURE result, a missing local user or no
     * usable identifier; otherwise it receives the result wrapper, which may itself be null.
     */
    private void doCombinedLogin(final ServerCommunicationListener serverCommunicationListener) {
        ServerCommunicationListener cmsListener = new ServerCommunicationListener() {
           @Override
           public void done(Object comm) {
              CmsCommCombinedLogin cmsCommCombinedLogin = (CmsCommCombinedLogin) comm;
              if (cmsCommCombinedLogin.getResult() == CommResult.FAILURE) {
            	  Log.e(TAG, "CmsCommCombinedLogin FAILURE");
                  serverCommunicationListener.done(null);
              } else {
	                  CombinedLoginResultWrapper cirw = cmsCommCombinedLogin.getCombinedLoginResultWrapper();
	                  if (cirw == null) {
	                      Log.e(TAG, "CmsCommCombinedLogin failed!!!");
	                  }
	                  serverCommunicationListener.done(cirw);
              }
           }
        };
        
        FBUser localUser = VonageAdapter.getLocalUser();
        if (localUser == null) {
			Log.e(TAG, "No localUser to use for doCombinedLogin");
			serverCommunicationListener.done(null);
			return;
        }
		String localUserID = localUser.getUID();
		SharedPreferences sharedPreferences = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
	    Log.d(TAG, "Loading credentials from Account" + localUserID);
	    Credentials credentials = new Credentials(sharedPreferences);
        
	    String cmsUniqueIdentifier = credentials.getUniqueIdentifierValue();
        // The identifier saved with earlier credentials takes precedence. WsManager's value is
        // used only when the stored one is null, "unknown" or "null", and the same test on the
        // final value decides whether the login can go ahead.
        if (cmsUniqueIdentifier == null || "unknown".equals(cmsUniqueIdentifier) || "null".equals(cmsUniqueIdentifier)) {
            cmsUniqueIdentifier = WsManager.getInstance().getUniqueIdentifier();
        }
        if (cmsUniqueIdentifier == null || "unknown".equals(cmsUniqueIdentifier) || "null".equals(cmsUniqueIdentifier)) {
	        Log.w(TAG, "No unique identifier was found for performing CMS combinedLogin() for local user ID " + localUserID);
	        serverCommunicationListener.done(null);
	        return;
        }
        
        Runnable runnable = new CmsCommCombinedLogin(cmsListener, cmsUniqueIdentifier);
        runnable.run();
  }
    
	/**
	 * Rebuilds the SIP account from the "Account<uid>" preferences of the cached local user,
	 * without network access. Nothing changes when there is no cached local user or no stored user
	 * id. This path always uses UDP and passes the user id as both the user and the auth name.
	 */
	private static void getSIPAccountFromCache() {
		FBUser localUser = VonageAdapter.getLocalUserFromCache();
		if (localUser == null) {
			Log.e(TAG, "Local user is not set in getSIPAccountFromCache. Cannot get the SIP account.");
			return;
		}
		
		String localUserID = localUser.getUID();
		SharedPreferences sharedPreferences = VonageApplication.getContext().getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
        Log.d(TAG, "Loading cached credentials from Account" + localUserID);
		Credentials credentials = new Credentials(sharedPreferences);
		
		Log.d(TAG, "Credentials " + credentials.toString());
		String userId = credentials.getUser();
		if (userId == null) {
			Log.w(TAG, "No credentials were found in the local cache. Cannot get the SIP account.");
			return;
		}
		String password = credentials.getPassword();
		String displayName = "\"" + localUser.getName() + "\"";
		// The stored proxy serves as both realm and host. For example, proxy P with port "5060"
		// gives sip:P:5060;transport=udp, and a null or "0" port gives sip:P;transport=udp.
		String realm = credentials.getProxy();
		String dnsUrl = "sip:" + realm;
		String proxyPortStr = credentials.getPort();
		if (proxyPortStr != null) {
			// A non-numeric port string throws NumberFormatException here, outside the try, so the
			// exception reaches the catch of the calling thread.
			int proxyPort = Integer.valueOf(proxyPortStr);
			if (proxyPort > 0) {
				dnsUrl += ":";
				dnsUrl += proxyPort;
			}
		}
		
        dnsUrl += ";transport=udp";
        try {
            SIPAdapter.updateAccount(userId, userId, password, displayName, realm, dnsUrl);
		} catch (Throwable th) {
			Log.e(TAG, "error during update account", th);	
		}
	}
}

/*
 * Turns popups on after a delay. startPopupEnableTask starts at most one background task until
 * reinit clears the started flag; the task waits up to 60 seconds on its own monitor. It then sets
 * popupsEnabled on the UI thread, marks XMPP and SIP as changed, and calls the static dispatcher,
 * which passes the event to every registered listener.
 */
package com.dalsaren.fbphone;

import android.os.AsyncTask;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;

import java.util.ArrayList;
import java.util.List;

/** Tracks whether popups are enabled and notifies registered listeners */
public class PopupEnabler {
	/** Tag for logging */
	private static final String TAG = "MVPopup";

	/** Set to true when task is started */
	private static boolean taskStarted = false;
	
	public static interface PopupEnableInterface {
		public void popupsEnabled();
	}
	
	/**
	 * Reads popupListeners only when it is called, so declaring the list after it does not matter.
	 */
	private static PopupEnableInterface listener = new PopupEnableInterface() {
		
		@Override
		public void popupsEnabled() {
			if (popupListeners != null) {
				for (int i = 0; i < popupListeners.size(); i++) {
					popupListeners.get(i).popupsEnabled();
				}				
			}				
		}
	};
	
	private static List<PopupEnableInterface> popupListeners = new ArrayList<PopupEnableInterface>();
	
	public static void registerPopupListener(PopupEnableInterface listener) {		
		popupListeners.add(listener);		
	}
	
	public static void unregisterPopupListener(PopupEnableInterface listener) {		
		popupListeners.remove(listener);
	}
	
	/** Marks the popup enable task as started */
	public static void startPopupEnableTask() {
		// Only reinit resets taskStarted, so repeated calls between reinits start a single task.
		if (!taskStarted) {
			taskStarted = true;
			// The thread pool executor keeps this minute-long wait from blocking AsyncTasks queued
			// on the default serial executor.
			new PopupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);
		}
	}
	
	public static void reinit() {
		taskStarted = false;
		startFirstTime = -1;
		popupsEnabled = false;
	}
	
	static class PopupTask extends AsyncTask<PopupEnableInterface, Void, Void> {
		PopupEnableInterface listener;
		
		@Override
		protected Void doInBackground(PopupEnableInterface... params) {
			listener = params[0];
			Log.d(TAG, "starting wait on PopupTask");
			synchronized (this) {
				try {
					// If the wait is interrupted, it is only logged, and onPostExecute still
					// enables popups.
					this.wait(60000);
				} catch (InterruptedException e) {
					Log.e(TAG, "interrupted exception", e);
				}
			}
			Log.d(TAG, "after wait on PopupTask");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
			popupsEnabled = true;
			Utils.xmppChanged = true;
			Utils.sipChanged = true;
			if (listener != null) {
				listener.popupsEnabled();
			}
		}
	}
	
	/** Time when start popup timer */
	public static long startFirstTime = -1;
	
	/** true if enough time passed after application start to enable popups */
	public static boolean popupsEnabled = false;
}

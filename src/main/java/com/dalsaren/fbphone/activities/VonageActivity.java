/*
 * Base activity for the app's screens that keeps one static history stack of activity instances
 * and goes back by starting a new instance of an earlier entry's class. onCreate pushes each new
 * screen, and the four root screens clear the stack first. onKeyDown sends the back key to goBack
 * or, on root screens, to the connected-call screen or the background. While resumed, the activity
 * registers a relogin callback that onPause unregisters. On resume it drains pending stack
 * messages and shows the password-changed popup for FB_RELOGIN only while reloginShown is false.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageService;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.StackMessage;
import com.dalsaren.fbphone.gui.UIUtils;

import java.util.Stack;

public class VonageActivity extends Activity {

	private static final String TAG = "VonageAct";
	/**
	 * Shared by every subclass. The top is normally the screen on display, because onCreate pushes
	 * and goBack pops.
	 */
	protected static Stack<Activity> historyStack = new Stack<Activity>();
	/**
	 * Created in onCreate on that thread, so the relogin posted from needFBRelogin runs on that
	 * thread's looper whatever thread calls the callback.
	 */
	Handler needReloginHandler;
	/**
	 * Static, so once either relogin path sets it, onResume skips the FB_RELOGIN popup in every
	 * later activity. Nothing here resets it.
	 */
	private static boolean reloginShown = false;

	private CallBackHandler.FBNeedReloginCallback fbNeedReloginCallback = new CallBackHandler.FBNeedReloginCallback() {

		@Override
		public void needFBRelogin(final int errorCode) {
			needReloginHandler.post(new Runnable() {

				@Override
				public void run() {
					relogin(errorCode);
				}
			});
		}
	};

	private void relogin(int errorCode) {
		reloginShown = true;
		// Pressing OK exits the application and finishes this activity.
		final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				UIUtils.exitApplication();
				finish();

			}
		};

		UIUtils.showPopupMessage(this, this.getString(R.string.passwordchanged_en), "", "OK", dialogOnClickListener, null, null);
		Log.d(TAG, "Relogin callback recieved, error = " + errorCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		needReloginHandler = new Handler();
		// Opening one of these root screens starts a fresh history.
		if (this instanceof ContactListActivity
				|| this instanceof MessageListActivity
				|| this instanceof MyAccountActivity
				|| this instanceof CallListActivity) {
			historyStack.clear();
		}
		// The equals check keeps the same instance from sitting twice in a row on top.
		if(historyStack.size()>0){
			if( !historyStack.elementAt(historyStack.size() - 1).equals(this)){
				historyStack.push(this);
			}	
		}else{
			historyStack.push(this);
		}
		
		if (this instanceof ChatListActivity) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		UIUtils.currentActivity = this;
	}

	protected void goBackNotInHistory() {
		if (!historyStack.isEmpty()) {
			startActivity(historyStack.pop());
		}

	}

	/**
	 * Remove the current activity from the history stack and goto to the one
	 * before this
	 */
	protected void goBack() {
		// Example: with stack [A, B, C] and C current, C is popped, B is popped, and a new B is
		// started whose onCreate pushes it, giving [A, B'].
		if (!historyStack.isEmpty()) {
			// pop the current activity
			historyStack.pop();
			// start the lower in stack activity
			if (!historyStack.isEmpty()) {
				startActivity(historyStack.pop());
			}
		}

	}

	/**
	 * Starts a fresh instance of the popped entry's class rather than resuming that object.
	 */
	private void startActivity(Activity popActivity) {
		Intent intent = new Intent(this, popActivity.getClass());
		startActivity(intent);

	}

	@Override
	protected void onPause() {
		super.onPause();
		CallBackHandler.unregisterFBNeedReloginCallback();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (VonageService.isRunning()) {
			StackMessage stackMessage = null;
			// Testing stackMessage as well keeps the loop running for a message already popped
			// when the list has just become empty.
			while (CallBackHandler.stackMessageList.size() > 0
					|| stackMessage != null) {
				if (stackMessage == null) {
					stackMessage = CallBackHandler.stackMessageList.pop();
				}
				// Only FB_RELOGIN is acted on, and other ids are just discarded.
				switch (stackMessage.id) {
				case FB_RELOGIN:
					if (!reloginShown) {
						final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UIUtils.exitApplication();
								finish();

							}
						};

						UIUtils.showPopupMessage(this,
								this.getString(R.string.passwordchanged_en),
								"", "OK", dialogOnClickListener, null, null);
						CallBackHandler.stackMessageList.clear();
						reloginShown = true;
						Log.d(TAG, "Relogin callback recieved");
						// Returning here skips registering the relogin callback and setting
						// currentActivity.
						return;
					}
					break;

				}
				if (CallBackHandler.stackMessageList.size() > 0) {
					stackMessage = CallBackHandler.stackMessageList.pop();
				} else {
					stackMessage = null;
				}

			}
			CallBackHandler.registerFBNeedReloginCallback(fbNeedReloginCallback);
			UIUtils.currentActivity = this;

		} else {
			// Without the service running, the screen closes itself.
			finish();
		}
	}

	/**
	 * We need this when we go back from one activity to the one before it using
	 * OS buttons, like the back button in phone Such activities need to keep
	 * the history stack straight by removing the current activity from the stack
	 */
	protected void removeFromHistoryStack() {
		
		if (	historyStack.size()>0 &&
				historyStack.elementAt(historyStack.size() - 1).equals(this)) {
			historyStack.pop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this instanceof ContactListActivity
					|| this instanceof MessageListActivity
					|| this instanceof MyAccountActivity
					|| this instanceof CallListActivity) {
				// Back on a root screen returns to the call if one is active. Otherwise it empties
				// the history and moves the task to the background without finishing.
				if (VonageAdapter.isInActiveCall()) {
					// call active
					Intent intent = new Intent(this, ConnectedCallActivity.class);
					startActivity(intent);
				} else {
					historyStack.clear();
					this.moveTaskToBack(true);
				}
			} else {
				goBack();
			}
			// Back is always consumed, so the platform's default back handling never runs.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}

/*
 * Shows an incoming-call screen for a friend named by an intent extra and lets the user answer or
 * decline, then reacts when the call layer reports the outcome. onCreate registers the established
 * and terminated callbacks with CallBackHandler, looks up the caller through VonageAdapter and
 * builds the layout, and onDestroy unregisters both callbacks. Answering only asks the adapter to
 * accept, and the move to ConnectedCallActivity happens later in the established callback.
 * Declining, or a terminated callback, clears the call notification and finishes, calling
 * goBackNotInHistory first only when no other call is active.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;

public class IncomingCallActivity extends VonageActivity{

	private static final String TAG = "IncomingCall";
	private Button incomingCall_bt_answerCall;
	private Button incomingCall_bt_declineCall;
	private ImageView incomingCall_iv_callerAvatar;
	private TextView incomingCall_tv_callerName;
	private TextView incomingCall_tv_callerMotto;
	/**
	 * Created in onCreate on the main thread, so both callbacks post their view and activity work
	 * through it instead of running it directly.
	 */
	private Handler handler;
	/**
	 * The same key is read from incoming intents and written into the intent that starts
	 * ConnectedCallActivity.
	 */
	public static final String REMOTE_USER_ID = "remote_user_id";	
	/**
	 * initGui and both button actions dereference this, so it must be resolved before the layout
	 * is built.
	 */
	private FBUser remoteUser;
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.removeFromHistoryStack();
		handler = new Handler();
		// Registration comes before the caller checks, so even a screen that finishes at once
		// keeps its callbacks until onDestroy removes them.
		CallBackHandler.registerFBTerminatedCallbacks(fbcTerminated);
		CallBackHandler.registerFBEstablishedCallback(fbcEstablished);
		String remoteUid = this.getIntent().getExtras().getString(REMOTE_USER_ID);
		Log.d(TAG,"oncreate");
		if(remoteUid==null){
			Log.i(TAG,"remoteUid is null");
			this.finish();
		}
		else{
			remoteUser =  VonageAdapter.getFriend(remoteUid);
			// A caller ID with no matching friend ends the screen before any layout or
			// notification is set.
			if(remoteUser==null){
				Log.i(TAG,"Incoming call but no remote uid");
				this.finish();
			}
			else{	
				initGui();
				VonageAdapter.setCallNotification(this, remoteUid, "Incoming Call");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG,"onNewIntent");
		super.onNewIntent(intent);
		// Replaces the caller and rebuilds the whole layout from the new intent, while the
		// notification set in onCreate is left as it was.
		remoteUser = VonageAdapter.getFriend(intent.getExtras().getString(REMOTE_USER_ID));
		initGui();
	}

	private void initGui() {
		Utils.DeviceResolution res = Utils.getDeviceResolution(this);
		// Each of the three resolution classes selects its own layout, and the view IDs looked up
		// below are shared by all three.
		switch (res) {
		case SMALL_RESOLUTION:
			this.setContentView(R.layout.incoming_call);
			Log.d(TAG,"initGui , Small res");
			break;
		case MEDIUM_RESOLUTION:
			this.setContentView(R.layout.incoming_call_medium);
			Log.d(TAG,"initGui , Medium res");
			break;
		case LARGE_RESOLUTION:
			this.setContentView(R.layout.incoming_call_large);
			Log.d(TAG,"initGui , Large res");
			break;
		}

		incomingCall_bt_answerCall = (Button) findViewById(R.id.answer_call_btn);
		incomingCall_bt_declineCall = (Button) findViewById(R.id.decline_call_btn);
		incomingCall_iv_callerAvatar = (ImageView)findViewById(R.id.incoming_caller_avatar_iv);
		incomingCall_tv_callerName = (TextView)findViewById(R.id.incoming_caller_name_tv);
		incomingCall_tv_callerMotto = (TextView)findViewById(R.id.incoming_caller_motto_tv);
		
	    BitmapDrawable avatar = remoteUser.getImage();
	    // A caller without an image gets the question-mark drawable.
	    if(avatar!=null) {
	        incomingCall_iv_callerAvatar.setImageBitmap(avatar.getBitmap());
	    }
	    else {
	    	incomingCall_iv_callerAvatar.setImageDrawable(DM.getDrawable(R.drawable.question_mark));
	    }

		incomingCall_tv_callerName.setText(Utils.fixStringFormat(remoteUser.getName(),20));
		incomingCall_tv_callerMotto.setText(Utils.fixStringFormat(remoteUser.getStatus(),20));

		incomingCall_bt_answerCall.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				acceptCall();
			}

		});

		incomingCall_bt_declineCall.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				rejectCall();
			}

		});
	}



	/**
	 * Accepting does not change screens. The switch waits for establishedCall, and if a call is
	 * already connected, this caller is recorded as the one on hold.
	 */
	protected void acceptCall() {
		VonageAdapter.acceptCall(remoteUser.getUID());
		if(CallBackHandler.connectedActive!=null){
			CallBackHandler.connectedOnHold = remoteUser;
		}
		
		VonageAdapter.removeCallNotification();
	}

	protected void rejectCall() {
		// goBackNotInHistory is only called when no call is in progress, so declining during an
		// ongoing call leaves that call's screen in place.
		if(!VonageAdapter.isInActiveCall()){
			super.goBackNotInHistory();
		}
		VonageAdapter.rejectCall(remoteUser.getUID());
			
		VonageAdapter.removeCallNotification();
		this.finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}

	CallBackHandler.FBEstablishedCallback fbcEstablished = new CallBackHandler.FBEstablishedCallback() {
		public void establishedCall(FBUser remoteUser) {

			// Fails before posting, because the posted runnable needs the UID to start the
			// connected screen.
			if(remoteUser == null) {
				throw new IllegalStateException("User cannot be null when calling establishedCall!");
			}
			
			Log.d(TAG,"***GUI*** established call with " + remoteUser);
			final FBUser user = remoteUser;
			handler.post(new Runnable() {
				public void run() {
					// Records the call start time, opens ConnectedCallActivity for the same UID,
					// switches the notification to the active-call state, then finishes so this
					// screen is not returned to.
					UIUtils.activeCall = System.currentTimeMillis();
					Intent intent = new Intent(IncomingCallActivity.this, ConnectedCallActivity.class);
					intent.putExtra(REMOTE_USER_ID, user.getUID());
					startActivity(intent);
					VonageAdapter.updateNotification(VonageAdapter.Notify.ACTIVE_CALL);
					
					IncomingCallActivity.this.finish();
				}});
		}
	};
	
	CallBackHandler.FBTerminatedCallback fbcTerminated = new CallBackHandler.FBTerminatedCallback() {
		public void terminatedCall(FBUser remoteUser, final int terminationReason, final String reasonPhrase) {
			handler.post(new Runnable() {
				public void run() {
                    // Only termination reason 3 shows its reason phrase as a long toast. Any other
                    // reason closes the screen silently.
                    if (terminationReason == 3) {
                        Toast.makeText(IncomingCallActivity.this, reasonPhrase, Toast.LENGTH_LONG)
                                .show();
                    }
					if(!VonageAdapter.isInActiveCall()){
						IncomingCallActivity.this.goBackNotInHistory();
					}
					
					VonageAdapter.removeCallNotification();
					IncomingCallActivity.this.finish();
				}
			});
		}
	};
	
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing these keys keeps the screen up until a button press or a callback ends it.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// don't do anything..
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy");
		// Unregistering keeps later call events from posting work for a destroyed activity.
		CallBackHandler.unregisterFBTerminatedCallbacks(fbcTerminated);
		CallBackHandler.unregisterFBEstablishedCallback(fbcEstablished);
		super.onDestroy();
	}
}

/*
 * Shows the outgoing-call screen for the friend whose id arrives in the REMOTE_USER_ID extra, and
 * waits for the call to be answered, ended with an error or cancelled. onCreate registers the
 * established and terminated callbacks with CallBackHandler, resolves the friend through
 * VonageAdapter, draws the screen and posts an outgoing-call notification; onDestroy unregisters
 * both callbacks. The callbacks hand their UI work to a Handler created in onCreate, so the screen
 * changes run on that thread. Answering moves to ConnectedCallActivity and cancelling hangs up;
 * both paths remove the call notification and finish this activity.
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

public class OutgoingCallActivity extends VonageActivity {
	
	private static final String TAG = "OutgoingCall";
	public static final String REMOTE_USER_ID = "remote_user_id";
	private Handler handler;
	private FBUser remoteUser;
	

	private Button outgoingCall_bt_cancelCall;
	private TextView outgoingCall_tv_callerName;
	private ImageView outgoingCall_iv_callerAvatar;
	private TextView outgoingCall_tv_callerMotto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.removeFromHistoryStack();

		handler = new Handler();

		// Registered before the extras are checked, so the early finish() paths below still reach
		// onDestroy, which unregisters them. The callback fields are set by field initializers
		// when the object is built, so they are non-null here.
		CallBackHandler.registerFBEstablishedCallback(fbcEstablished);
        CallBackHandler.registerFBTerminatedCallbacks(fbcTerminated);
		
		
		// A missing id, or an id that VonageAdapter.getFriend does not know, finishes the activity
		// without drawing the screen or posting a notification.
		String remoteUid = getIntent().getExtras().getString(REMOTE_USER_ID);
		if (remoteUid == null){
			Log.i(TAG, "remoteUid is null");
			finish();
		} else {
			remoteUser = VonageAdapter.getFriend(remoteUid);
			if (remoteUser == null) {
				Log.i(TAG, "Outgoing call but no remote uid");
				finish();
			} else {			
				
				initGui();
				
				VonageAdapter.setCallNotification(this, remoteUid, "Outgoing Call");
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Reuses the remoteUser resolved in onCreate; the new intent's extras are not read.
    	initGui();
	}
	
	@Override
    protected void onDestroy()
    {
        CallBackHandler.unregisterFBTerminatedCallbacks(fbcTerminated);
        CallBackHandler.unregisterFBEstablishedCallback(fbcEstablished);
        super.onDestroy();
    }
	
	private void initGui() {

		switch (Utils.getDeviceResolution(this)){
        case SMALL_RESOLUTION: 	        	
        	setContentView(R.layout.outgoing_call); 
            break;
        case MEDIUM_RESOLUTION: 	        	
        	setContentView(R.layout.outgoing_call_medium); 
            break;
        case LARGE_RESOLUTION: 	        	
        	setContentView(R.layout.outgoing_call_large); 
            break;
		}
		
		outgoingCall_bt_cancelCall = (Button)findViewById(R.id.cancel_call_btn);
		outgoingCall_tv_callerName = (TextView)findViewById(R.id.caller_name_tv);
		outgoingCall_iv_callerAvatar = (ImageView)findViewById(R.id.caller_avatar_iv);
		outgoingCall_tv_callerMotto = (TextView)findViewById(R.id.caller_motto_tv);

		// Name and status both go through Utils.fixStringFormat with 20; a friend without an image
		// gets the question-mark drawable instead.
		outgoingCall_tv_callerName.setText(Utils.fixStringFormat(remoteUser.getName(), 20));
		BitmapDrawable image = remoteUser.getImage();
        if (image != null)
        	outgoingCall_iv_callerAvatar.setImageDrawable(image);
        else
            outgoingCall_iv_callerAvatar.setImageDrawable(DM.getDrawable(R.drawable.question_mark));	
			
		outgoingCall_tv_callerMotto.setText(Utils.fixStringFormat(remoteUser.getStatus(),20));
		
		outgoingCall_bt_cancelCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelCall();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "keycode = " + keyCode);
		// Consuming the back key means it cannot dismiss this screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true; // Do nothing in this case		
		}
		return super.onKeyDown(keyCode, event);
	}

    protected void cancelCall() {
        // Hangs up by the friend's uid and clears the call notification before closing the screen.
        VonageAdapter.hangupCall(remoteUser.getUID());
        VonageAdapter.removeCallNotification();

        this.finish();
        super.goBackNotInHistory();
    }
    
    
	CallBackHandler.FBEstablishedCallback fbcEstablished = new CallBackHandler.FBEstablishedCallback()
    {
        public void establishedCall(final FBUser user)
        {
            // A null user stops with an exception before anything is posted to the handler.
            if (user == null)
                throw new IllegalStateException("User cannot be null when calling establishedCall!");
            
            Log.d(TAG, "***GUI*** established call with " + user);
            //If call is established
            handler.post(new Runnable(){
            	public void run()
                {
            		// Records the call start time in UIUtils.activeCall, then opens the
            		// connected-call screen with the same "remote_user_id" key this activity
            		// reads, switches the ongoing notification to ACTIVE_CALL and finishes.
            		UIUtils.activeCall = System.currentTimeMillis();
            		Intent intent = new Intent(OutgoingCallActivity.this, ConnectedCallActivity.class);
            		intent.putExtra("remote_user_id", user.getUID());
            		startActivity(intent);
            		VonageAdapter.updateNotification(VonageAdapter.Notify.ACTIVE_CALL);
            		VonageAdapter.removeCallNotification();
            		finish();
                }
                });
        }
    };

    
    CallBackHandler.FBTerminatedCallback fbcTerminated = new CallBackHandler.FBTerminatedCallback()
    {
		@Override
		public void terminatedCall(final FBUser user, final int terminationReason, final String reasonPhrase) {
			handler.post(new Runnable(){
            	public void run()
                {
                	// termination reason 3 is an error
                	if (terminationReason == 3){
						Toast.makeText(OutgoingCallActivity.this, reasonPhrase, Toast.LENGTH_LONG).show();
						goBackNotInHistory();
						VonageAdapter.removeCallNotification();
						finish();
					}	
                }
            });
		}
    };

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
}

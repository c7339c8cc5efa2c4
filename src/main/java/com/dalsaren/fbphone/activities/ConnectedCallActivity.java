/*
 * Shows the in-call screen for one or two connected calls and drives hold/swap, mute, speaker and
 * end-call through VonageAdapter, with a once-a-second duration display. Call slots live in the
 * static fields CallBackHandler.connectedActive and connectedOnHold, and the hold, mute and
 * speaker flags here are static too, so they outlive any single instance of the activity. start()
 * runs on create and on every new intent: it resolves the remote uid, fills the active slot, then
 * initGui() rebuilds the layout, icons, timer and listeners. The termination and hold-change
 * callbacks post their work through the handler. The proximity sensor disables the buttons while
 * near; it is registered in onResume and unregistered in onPause.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.ProximityListenerFactory;
import com.dalsaren.fbphone.gui.UIUtils;

import java.util.TimerTask;

public class ConnectedCallActivity extends VonageActivity
{
	/**
	 * Intent extra that start() reads to pick the remote user; when it is absent, the uid of
	 * connectedActive is used instead.
	 */
	public final static String REMOTE_USER_ID = "remote_user_id";
	private static final String TAG = "ConnectedCall";
	/**
	 * Amount added to or taken from the audio engine volume per key press on the CLIQ; the result
	 * is clamped to 0..255, so 240 + 25 = 265 becomes 255.
	 */
	private static final int VOLUME_STEP = 25;
	
	private final ProximitySensor proximitySensor = new ProximitySensor();
	
	/**
	 * Set once start() has swapped the two calls, so a later start() does not swap them back;
	 * cleared when a call ends.
	 */
	private static boolean returned = false;
	/**
	 * Static, so the state survives the activity being finished and created again; the termination
	 * callback and endCall() reset the flags when calls end.
	 */
	private static boolean callOnHold = false;
	/**
	 * Cleared by the hold-changed callback while the call is held, which makes the hold button
	 * ignore clicks.
	 */
	private static boolean holdBtnEnable = true;
	private static boolean muted = false;
	private static boolean speaker = false;
	/**
	 * Static, so an intent without REMOTE_USER_ID and with no active call still reuses the last
	 * uid.
	 */
	private static String uid;
	
	private TextView callConnected_tv_callerName, callConnected_tv_duration, callConnected_tv_callerName_2, callConnected_tv_duration_2, callConnected_tv_active_2;
	private ImageView callConnected_iv_avatar, callConnected_iv_avatar_2;
	private Button callConnected_bt_messages, callConnected_bt_endCall, callConnected_bt_contacts, callConnected_bt_holdCall, callConnected_bt_muteCall,
			callConnected_bt_blueTooth, callConnected_bt_speaker;
	
	private SensorEventListener sensorEventListener;
	/**
	 * Exchanged together with the call slots in swapConnected(), so each start time stays with its
	 * call.
	 */
	private static long activeCallStartTime,onHoldCallStartTime; // Start times of the active and the on-hold call
	private TimerTask callDurationTimer;
	/**
	 * Seconds shown by the duration timer; incremented on the UI thread at each tick.
	 */
	private int callDurationSeconds;
	private static float proximityMaxRange;
	
	private Handler handler; // Used to post code in UI thread
						
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		super.removeFromHistoryStack();
		
		// Register terminated calls callback so we will be able to finish this
		// activity if the connected call was terminated
		CallBackHandler.registerFBTerminatedCallbacks(fbc);
		
		// Paired with the unregister calls in onDestroy(); without them, callbacks would reach a
		// destroyed activity.
		CallBackHandler.registerFBCallHoldChangedCallback(fBCallHoldChangedCallback);
		
		// Will be used to post code in UI thread
		handler = new Handler();
		
		// Must follow creating the handler, because initGui() starts a timer task that posts
		// through it.
		start(getIntent());
	}
	
	/*
	 * Terminated handler.
	 */
	private final CallBackHandler.FBTerminatedCallback fbc = new CallBackHandler.FBTerminatedCallback()
	{
		// The view changes are posted to the handler so they run on the thread that created the
		// activity, whatever thread delivers the callback.
		public void terminatedCall(final FBUser remoteUid, final int reason, final String phrase)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Per-call flags are reset for every termination, even when another call
					// remains.
					callOnHold = false;
					holdBtnEnable = true;
					muted = false;
					Log.i(TAG,"Connected call terminated");
					// With no call left the screen closes; speaker is reset only here, so a
					// remaining call keeps the speaker setting.
					if(!VonageAdapter.isInActiveCall()){
						speaker = false;
						goBackNotInHistory();
						ConnectedCallActivity.this.finish();
					}else{
						// Cleared so the next start() may swap the two slots again.
						returned = false;
						Drawable icon;
						
						icon = DM.getDrawable(R.drawable.btn_hold);
						callConnected_bt_holdCall.setBackgroundDrawable(icon);
						icon = DM.getDrawable(R.drawable.btn_mute);
						callConnected_bt_muteCall.setBackgroundDrawable(icon);
						icon = DM.getDrawable(R.drawable.btn_speaker);
						callConnected_bt_speaker.setBackgroundDrawable(icon);
						
						// The phrase is shown as a toast only for reason code 3.
						if (reason == 3)
						{
							Toast.makeText(ConnectedCallActivity.this, phrase, Toast.LENGTH_LONG).show();
						}
						
						// An empty active slot means the ended call was the active one; the held
						// call is resumed and moved, with its start time, into the active slot
						// before the views are rebuilt.
						if (CallBackHandler.connectedActive == null)
						{
							VonageAdapter.holdCall(CallBackHandler.connectedOnHold.getUID(), false);
							swapConnected();
						}
						initGui();
					}
				}
			});
		}
	};
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops sensor events while the activity is not in the foreground; onResume registers a
		// new listener.
		unregisterProximitySensor();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		registerProximitySensor();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		start(intent);
	}
	
	private void start(Intent intent)
	{
		// Takes priority over the current active call, so a new intent can switch the screen to
		// another user.
		String tmpUid = intent.getStringExtra(REMOTE_USER_ID);
		if (tmpUid != null)
		{
			Log.i(TAG, "old uid = " + uid);
			uid = tmpUid;
		} 
		else if (CallBackHandler.connectedActive != null)
		{
			uid = CallBackHandler.connectedActive.getUID();
		}
		
		// With neither an extra nor an active call, nor a uid from earlier, there is nothing to
		// show, so the activity closes.
		if (uid == null)
		{
			Log.i(TAG, "Uid was not saved");
			finish();
			return;
		}
		
		FBUser user = VonageAdapter.getFriend(uid);
		if (user == null)
		{
			Log.i(TAG, "Could not find friend for given uid");
			finish();
			return;
		}

		// When two calls exist and no swap has happened since the last termination, the slots and
		// start times are exchanged once.
		if (CallBackHandler.connectedActive!=null&&CallBackHandler.connectedOnHold!=null&&returned == false) {
			swapConnected();
			returned = true;
		}
		// Puts user in the active slot and takes the start time from UIUtils.activeCall, replacing
		// what the swap just put there.
		setConnected(user);

		initGui();
		
		// use the speaker after call changed
		VonageAdapter.useSpeaker(speaker);
	}
	
	private void initGui()
	{
		// The layout depends on the device resolution; the view ids looked up below are read from
		// whichever layout was set.
		switch(Utils.getDeviceResolution(this))
		{
		case SMALL_RESOLUTION:
			setContentView(R.layout.call_connected);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.call_connected_medium);
			break;
		case LARGE_RESOLUTION:
			setContentView(R.layout.call_connected_large);
			break;
		}

		callConnected_tv_callerName = (TextView)findViewById(R.id.caller_name_tv);
		callConnected_tv_duration = (TextView)findViewById(R.id.dur_call_connLay);
		callConnected_iv_avatar = (ImageView)findViewById(R.id.c_avatar_call_connLay);
		callConnected_tv_callerName_2 = (TextView)findViewById(R.id.caller_sec_name_tv);
		callConnected_tv_duration_2 = (TextView)findViewById(R.id.dur_sec_call_connLay);
		callConnected_iv_avatar_2 = (ImageView)findViewById(R.id.c_avatar_sec_call_connLay);
		callConnected_tv_active_2 = (TextView)findViewById(R.id.active_sec_connLay);
		callConnected_bt_messages = (Button)findViewById(R.id.messages_call_connLay);
		callConnected_bt_endCall = (Button)findViewById(R.id.endCall_call_connLay);
		callConnected_bt_contacts = (Button)findViewById(R.id.contacts_call_connLay);
		callConnected_bt_holdCall = (Button)findViewById(R.id.hold_call_btn);
		callConnected_bt_muteCall = (Button)findViewById(R.id.mute_call_connLay);
		callConnected_bt_blueTooth = (Button)findViewById(R.id.blueTooth);
		callConnected_bt_speaker = (Button)findViewById(R.id.speaker_call_connLay);

		
		if(!speaker)
		{
			callConnected_bt_speaker.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_speaker));
		}
		else{
			callConnected_bt_speaker.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_speaker_pressed));
		}
		
		if(!muted){
			callConnected_bt_muteCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_mute));
		}else{
			callConnected_bt_muteCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_mute_selected));
		}

		// Any running duration task is cancelled first; otherwise each rebuild would add a task to
		// the shared timer and the counter would advance more than once per second.
		stopCallDurationTimer();
		Drawable icon; 

		if(CallBackHandler.connectedActive == null && CallBackHandler.connectedOnHold == null){
			// TODO what to do in this case ?!!?
		}else{
			// Elapsed milliseconds of the active call; the int cast applies before the division,
			// so 125000 ms becomes 125 s and the counter starts at 125.
			long callDuration = (System.currentTimeMillis() - activeCallStartTime);
			startCallDurationTimer((int) callDuration / 1000);
			
			icon = DM.getDrawable(R.drawable.question_mark);
			// Only one call: the button acts as hold, and the second-call views are hidden.
			if (CallBackHandler.connectedOnHold == null) {
				Log.d("ConnectedCall","1 call");
				// Redraws the hold icon from the static flag, so a call held before the rebuild
				// still shows as held.
				drawHoldButton(callOnHold);
				callConnected_tv_callerName.setText(Utils.fixStringFormat(CallBackHandler.connectedActive.getName(),15));				

				// Set avatar
				BitmapDrawable atr = CallBackHandler.connectedActive.getImage();
				if (atr != null)
				{
					callConnected_iv_avatar.setImageBitmap(atr.getBitmap());
				}
				else
				{
					callConnected_iv_avatar.setImageDrawable(icon);
				}

				callConnected_tv_callerName_2.setVisibility(View.INVISIBLE);
				callConnected_tv_duration_2.setVisibility(View.INVISIBLE);
				callConnected_iv_avatar_2.setVisibility(View.INVISIBLE);
				callConnected_tv_active_2.setVisibility(View.INVISIBLE);
			}else{
				// init gui for 2 calls
				Log.d("ConnectedCall","2 calls");
				// Two calls: the same button acts as swap, and the held call appears in the second
				// set of views.
				drawSwapButton();
				BitmapDrawable atrActive = CallBackHandler.connectedActive.getImage();
				BitmapDrawable atrOnhold = CallBackHandler.connectedOnHold.getImage();
				
				if (atrActive != null){
					callConnected_iv_avatar.setImageBitmap(atrActive.getBitmap());
				}
				else{
					callConnected_iv_avatar.setImageDrawable(icon);
				}
				if (atrOnhold!= null){
					Bitmap bitmap = atrOnhold.getBitmap();
					// The held caller's avatar is drawn in grayscale to set it apart from the
					// active one.
					callConnected_iv_avatar_2.setImageBitmap(Utils.convertToGray(bitmap));
				}
				else{
					callConnected_iv_avatar_2.setImageDrawable(icon);
				}

				callConnected_tv_callerName.setText(Utils.fixStringFormat(CallBackHandler.connectedActive.getName(),20));
				callConnected_tv_callerName_2.setText(Utils.fixStringFormat(CallBackHandler.connectedOnHold.getName(),15));
				callConnected_tv_callerName_2.setVisibility(View.VISIBLE);
				callConnected_iv_avatar_2.setVisibility(View.VISIBLE);
				callConnected_tv_active_2.setVisibility(View.VISIBLE);
			}

			// Set on click listeners


			callConnected_bt_holdCall.setOnClickListener(new View.OnClickListener()
			{	
				public void onClick(View arg0)
				{
					// Both values are simply the current slots; the ternaries add nothing beyond a
					// plain read.
					FBUser con1 = CallBackHandler.connectedActive != null ? CallBackHandler.connectedActive : null;
					FBUser con2 = CallBackHandler.connectedOnHold != null ? CallBackHandler.connectedOnHold : null;
					
					if (con1 != null && con2 == null) 
					{
						// Clicks are ignored while the hold-changed callback has reported the call
						// as held.
						if(holdBtnEnable == false){
							return;
						}
                        // Toggles local hold on the single call and redraws the icon to match the
                        // new state.
                        callOnHold = !callOnHold;
                        VonageAdapter.holdCall(con1.getUID(),callOnHold );
                        if(callOnHold)
                                callConnected_bt_holdCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_hold_selected));
                        else
                            callConnected_bt_holdCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_hold));
                    }else if(con1 != null && con2 != null)
                    {
                        // Swap: the active call is held and the held one resumed, then the slots
                        // and start times are exchanged and the screen is rebuilt with the new
                        // active call.
                        VonageAdapter.holdCall(con1.getUID(),true );
                        VonageAdapter.holdCall(con2.getUID(),false );
                        swapConnected();
                        initGui();
                    }else
                    {
                        Log.e(TAG,"hold/swap button: illegal state: con1="+con1+" con2="+con2);
                    }
				}
			});

			callConnected_bt_muteCall.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					// The static flag is flipped before it is sent, so the icon and the audio
					// state follow the same value.
					muted = !muted;
					VonageAdapter.muteCall(muted);
					if(muted)
						callConnected_bt_muteCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_mute_selected));
					else
						callConnected_bt_muteCall.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_mute));
	
			}
		});
			
			// The Bluetooth button is disabled and drawn as disabled on every rebuild.
			Drawable bluetoothDisabled = DM.getDrawable(R.drawable.btn_bluetooth_disabled);
			callConnected_bt_blueTooth.setEnabled(false);
			callConnected_bt_blueTooth.setBackgroundDrawable(bluetoothDisabled);
	
			callConnected_bt_speaker.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					// When useSpeaker() returns false, the toggle is undone and a headset toast is
					// shown, leaving the icon unchanged.
					speaker = !speaker;
					boolean set = VonageAdapter.useSpeaker(speaker);
					if (!set)
					{
						Toast.makeText(ConnectedCallActivity.this, getString(R.string.disconnected_headset), Toast.LENGTH_LONG).show();
						speaker = !speaker;
						return;
					}
					if(speaker)
						callConnected_bt_speaker.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_speaker_pressed));
					else
						callConnected_bt_speaker.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_speaker));
				}
			});
	
			callConnected_bt_endCall.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					endCall();
				}
			});
			
			callConnected_bt_contacts.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent(ConnectedCallActivity.this, ContactListActivity.class);
					startActivity(intent);
				}
			});
			
			callConnected_bt_messages.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent(ConnectedCallActivity.this, MessageListActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/*
	 * Click handler.
	 */
	protected void endCall()
	{
		// With a call active, the active slot is cleared and the call hung up; the termination
		// callback then closes the screen or promotes the held call.
		if(VonageAdapter.isInActiveCall()){
			returned = false;
			
			// The slot is cleared before hangup, so the termination callback sees an empty active
			// slot and moves the held call into it.
			FBUser user = CallBackHandler.connectedActive;
			if (user == null)
			{
				Log.e(TAG, "Here user connectedActive must not be null ! Please check code");
			}
			else
			{
				// Set connected to null so no other place will use it.
				CallBackHandler.connectedActive = null;
				
				VonageAdapter.hangupCall(user.getUID());
			}
		}else{
			// No call is active, so the per-call flags are reset and the screen is left directly.
			callOnHold = false;
			holdBtnEnable  = true;
			muted = false;
			speaker = false;
			this.finish();
			super.goBackNotInHistory();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG,"Connected call activity destroyed");
		// The hold-changed callback is unregistered without an argument, unlike the terminated
		// callback.
		CallBackHandler.unregisterFBTerminatedCallbacks(fbc);
		CallBackHandler.unregisterFBCallHoldChangedCallback();
		stopCallDurationTimer();
		super.onDestroy();
	}
	
	private void startCallDurationTimer(int callDurationSec)
	{
		// The task ticks every second on the shared application timer, starting immediately; each
		// tick posts the display update to the UI thread.
		callDurationSeconds = callDurationSec;
		/*
		 * Called every second
		 */
		callDurationTimer = new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The post-increment shows the current count and then advances it, so the
						// first tick shows the starting value.
						callConnected_tv_duration.setText(Utils.secondsToString(callDurationSeconds++));
					}
				});
			}
		};
		
		// Will run every second
		VonageApplication.getTimer().scheduleAtFixedRate(callDurationTimer, 0, 1000);
	}
	
	private void stopCallDurationTimer()
	{
		// Can be called when no task is running; initGui() calls it before every restart.
		if (callDurationTimer != null)
		{
			callDurationTimer.cancel();
			callDurationTimer = null;
		}
	}
	
	private void drawHoldButton(boolean isHold)
	{
		// Also writes callOnHold, so drawing the button updates the shared hold flag.
		callOnHold = isHold; // set if call is on hold or not
		Drawable icon;
		if(callOnHold){
			icon = DM.getDrawable(R.drawable.btn_hold_selected);
		}
		else{
			icon = DM.getDrawable(R.drawable.btn_hold);
		}
		callConnected_bt_holdCall.setBackgroundDrawable(icon);
	}
	
	private void drawSwapButton()
	{
		Drawable icon = DM.getDrawable(R.drawable.btn_swap);
		callConnected_bt_holdCall.setBackgroundDrawable(icon);
	}
	
	private void registerProximitySensor()
	{
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Devices without a proximity sensor return null here; in that case no listener is
		// registered.
		Sensor localSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if (localSensor != null)
		{
			proximityMaxRange = localSensor.getMaximumRange();
			Log.d(TAG, "register proximity sensor, maxRange=" + proximityMaxRange);
			// The factory receives the sensor's maximum range together with the callback object
			// that enables or disables the buttons.
			sensorEventListener = ProximityListenerFactory.getSensorLister(proximitySensor, proximityMaxRange);	
            sm.registerListener(sensorEventListener, localSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		else
		{
			Log.d(TAG, "no proximity sensor");
		}
	}
	
	private void unregisterProximitySensor()
	{
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sm.unregisterListener(sensorEventListener);
	}
	
	/**
	 * proximity sensor functionality
	 */
	private class ProximitySensor implements ProximityListenerFactory.ProximitySensorCallback
	{
		/**
		 * While something is near the sensor, the call buttons are disabled; they are enabled
		 * again when it moves away.
		 */
		public void closeProximity()
		{
			setEnableCallButtons(false);
		}

		public void farProximity()
		{
			setEnableCallButtons(true);
		}
	}
	
	private void setEnableCallButtons(boolean set)
	{
		// Each button is checked for null, because sensor events can arrive before initGui() has
		// bound the views.
		if (callConnected_bt_messages != null)
		{
			callConnected_bt_messages.setEnabled(set);
		}
		
		if (callConnected_bt_endCall != null)
		{
			callConnected_bt_endCall.setEnabled(set);
		}
		
		if (callConnected_bt_contacts != null)
		{
			callConnected_bt_contacts.setEnabled(set);
		}
		
		if (callConnected_bt_holdCall != null)
		{
			callConnected_bt_holdCall.setEnabled(set);
		}
		
		if (callConnected_bt_muteCall != null)
		{
			callConnected_bt_muteCall.setEnabled(set);
		}
		
		if (callConnected_bt_speaker != null)
		{
			callConnected_bt_speaker.setEnabled(set);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private final CallBackHandler.FBCallHoldChangedCallback fBCallHoldChangedCallback = new CallBackHandler.FBCallHoldChangedCallback()
	{
		public void callHoldChanged(final FBUser user, final boolean isHold)
		{
			// Only applies with a single call; with a call on hold, the button is a swap button
			// and this event is ignored.
			if (CallBackHandler.connectedOnHold == null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						// If the user wasn't swapped, disable/enable hold button, but draw for hold
						holdBtnEnable = !isHold;
						// Redraws the icon and updates callOnHold to the remote hold state.
						drawHoldButton(isHold);
					}
				});
			}
		}
	};
	
	/*
	 * Swaps between the connected calls and their appropriate connected times
	 */
	private synchronized void swapConnected()
	{
		// Exchanges the two static call slots; synchronized on the activity instance, which guards
		// callers in this instance only.
		FBUser userConnectedT = CallBackHandler.connectedActive;
		CallBackHandler.connectedActive = CallBackHandler.connectedOnHold;
		CallBackHandler.connectedOnHold = userConnectedT;
		
		// Set the new connected times
		final long connectedTimeT = activeCallStartTime;
		// Start times move with their calls, so the duration shown after a swap belongs to the new
		// active call.
		activeCallStartTime= onHoldCallStartTime;
		onHoldCallStartTime = connectedTimeT;
	}
	
	private synchronized void setConnected(FBUser user)
	{
		CallBackHandler.connectedActive = user;
		// The active start time comes from UIUtils.activeCall, not from the current clock.
		activeCallStartTime = UIUtils.activeCall;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		// go back when the back key is pressed
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back leaves the call screen without ending the call.
			super.goBackNotInHistory();
			this.finish();
			return true;
		}
		
		try{
			// Volume keys are handled here only on that one device model; on other devices they go
			// to the default handling.
			boolean isCliq = "motorola".equalsIgnoreCase(Build.BRAND) && "mb200".equalsIgnoreCase(Build.MODEL) ;
			// volume keys are handled here only on the CLIQ
			if(isCliq&&(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
					IAudioEngineService service = AudioEngineConnection.getService();
					if(service == null){ // service crashed?
						Log.e(TAG,"CLIQ: cannot change volume, service is crashed");
						return super.onKeyDown(keyCode, event);
					}
					int currentVolume = service.getVolume();
					int vol = currentVolume;
					
					// Each press moves the volume by VOLUME_STEP; for example 100 with volume down
					// becomes 75, and -15 would be clamped to 0.
					vol += keyCode == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_STEP : -VOLUME_STEP;
					if(vol<0)
						vol = 0;
					else if(vol>255)
						vol = 255;
					
					Log.e(TAG,"CLIQ: change volume "+currentVolume+" --> "+vol);
					
					service.setVolume(vol);
					return true;
			}
		}catch (Throwable t) {
			// Any error while changing the volume is logged, and the key is still reported as
			// handled.
			Log.e(TAG,"Cannot change volume",t);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the details of one call-history record together with the remote contact's current state,
 * and lets the user chat with or call that contact. onCreate and onNewIntent read the record id
 * and user id from the intent into static fields, and initLayout inflates the layout and fills it
 * either as a known friend (setCallInfoLayout) or as a former friend (setCallInfoNotFriendLayout).
 * While the activity is resumed, CallBackHandler callbacks re-render the contact and button
 * states. Each callback posts its work to the activity's Handler so that views are touched on the
 * thread that created it. The call record itself is read from the database cursor in setCallRecord
 * on every redraw.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.UserInfoView;

import java.util.Date;

public class CallInfoActivity extends VonageMenuActivity {
	protected static final String TAG = "CallInfoAct";
	/**
	 * Intent extra keys; callers put a long under CURRENT_RECORD_ID and a String under
	 * REMOTE_USER_ID.
	 */
	public static final String REMOTE_USER_ID = "remote_user_id";
	public static final String CURRENT_RECORD_ID = "current_record_id";
	/**
	 * Created in onCreate, so posted runnables run on the activity's creating thread, where its
	 * views may be changed.
	 */
	private Handler handler;
	private ImageView callInfo_iv_3g;
	private ImageView callInfo_iv_wifi;
	private Button callInfo_bt_callFree;
	private Button callInfo_bt_chat;
	private TextView callInfo_tv_time;
	private TextView callInfo_tv_date;
	private TextView callInfo_tv_duration;
	private TextView callInfo_tv_callStatus;
	private TextView callInfo_tv_userName;
	private TextView callInfo_tv_status_line1;
	private TextView callInfo_tv_status_line2;
	private TextView callInfo_tv_statusEx;
	private UserInfoView callInfo_uiv;
	private ImageView callInfo_iv_pic;
	private Intent currentIntent;
	/**
	 * Static, so the uid and record id outlive one instance; initLayout only overwrites them when
	 * the new intent carries the matching extra, otherwise the previous values are reused.
	 */
	static String contactToCallUid;
	/**
	 * Null when no uid is known or VonageAdapter no longer returns a friend for it, which selects
	 * the not-friend layout.
	 */
	FBUser contactToCall;
	static long currentRecordId;
	/**
	 * The three user callbacks all funnel into updateUser, which filters out changes about other
	 * users.
	 */
	CallBackHandler.FBUserAddedCallback fbUserAdded = new CallBackHandler.FBUserAddedCallback() {
		public void userAdded(final FBUser user) {
			handler.post(new Runnable() {

						public void run() {
							updateUser(user);
						}
					});

		}

	};
	CallBackHandler.FBUserChangedCallback fbUserChanged = new CallBackHandler.FBUserChangedCallback() {
		public void userChanged(final FBUser user, int changedComponents) {
			handler.post(new Runnable() {

						public void run() {
							updateUser(user);
						}
					});

		}

	};
	CallBackHandler.FBUserDeletedCallback fbUserDeleted = new CallBackHandler.FBUserDeletedCallback() {

		public void userDeleted(final FBUser user) {
			handler.post(new Runnable() {

						public void run() {
							updateUser(user);
						}
					});

		}

	};
	/**
	 * Only toggles the chat button; the rest of the layout is left as it is.
	 */
	CallBackHandler.FBXmppConnectionChangedCallback fBXmppConnectionChangedCallback = new CallBackHandler.FBXmppConnectionChangedCallback() {
		public void xmppConnectionChanged(final boolean isConnected) {
			handler.post(new Runnable() {

						public void run() {
							checkFBConnection(isConnected);
						}
					});

		}

	};

	CallBackHandler.FBSipLoginStateChangedCallback fbLoginStateChanged = new CallBackHandler.FBSipLoginStateChangedCallback() {

		public void sipLoginStateChanged(final boolean isLogin) {
			handler.post(new Runnable() {

						public void run() {
							checkSipConnection(isLogin);
						}
					});

		}
	};

	/**
	 * A null user means the friend list changed generally, so the contact is looked up again by
	 * the stored uid; with no current contact the layout is just redrawn; otherwise only an event
	 * for the same UID triggers a fresh lookup and redraw, and events for other users are ignored.
	 */
	private void updateUser(FBUser user) {
		Log.d(TAG, "upate user: " + user);
		if (user == null) {
			contactToCall = VonageAdapter.getFriend(contactToCallUid);
			Log.d(TAG, "update user contactToCall: " + contactToCall);
			updateContactDetails();
		} else if (contactToCall == null)
			updateContactDetails();
		else if (user.getUID().equals(contactToCall.getUID())) {
			contactToCall = VonageAdapter.getFriend(contactToCall.getUID());
			updateContactDetails();
		}
	}

	/**
	 * The enable decision comes from VonageAdapter.canBeCalled on the current contact, not from
	 * the isLogin flag, so the button matches what setCallInfoLayout would show.
	 */
	private void checkSipConnection(boolean isLogin) {
		if (VonageAdapter.canBeCalled(contactToCall)) { // enable
			Drawable d = DM.getDrawable(R.drawable.btn_call_free);
			callInfo_bt_callFree.setEnabled(true);
			callInfo_bt_callFree.setBackgroundDrawable(d);
		} else { // disable
			Drawable d = DM.getDrawable(R.drawable.btn_call_free_disabled);
			callInfo_bt_callFree.setEnabled(false);
			callInfo_bt_callFree.setBackgroundDrawable(d);
		}
	}

	/**
	 * Unlike setCallInfoLayout, only the connection flag is checked here, not whether the contact
	 * is online.
	 */
	private void checkFBConnection(boolean isConnected) {
		if (isConnected) { // enable
			Drawable d = DM.getDrawable(R.drawable.btn_chat);
			callInfo_bt_chat.setEnabled(true);
			callInfo_bt_chat.setBackgroundDrawable(d);
		} else {// disable

			Drawable d = DM.getDrawable(R.drawable.btn_chat_disabled);
			callInfo_bt_chat.setEnabled(false);
			callInfo_bt_chat.setBackgroundDrawable(d);
		}
		Log.d(TAG, "***GUI*** sip Login State Changed");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate");
		// Must exist before onResume registers callbacks, since every callback posts through it.
		handler = new Handler();
		// Get hold of the intent that launched this activity
		currentIntent = this.getIntent();
		initLayout();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "Onnewintent");
		// Replacing the stored intent lets initLayout pick up the new extras; initLayout then
		// rebuilds the whole content view.
		currentIntent = intent;
		initLayout();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// right now do nothing
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		// Redraws first so state that changed while paused is shown, then registers so later
		// changes arrive through the callbacks.
		updateContactDetails();
		super.onResume();
		CallBackHandler.registerFBSipLoginStateChangedCallback(fbLoginStateChanged);
		CallBackHandler.registerFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);
		CallBackHandler.registerFBUserAddedCallback(fbUserAdded);
		CallBackHandler.registerFBUserDeletedCallback(fbUserDeleted);
		CallBackHandler.registerFBuserChangedCallback(fbUserChanged);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with onResume, so no callback posts UI work while the activity
		// is not in the foreground.
		super.onPause();
		CallBackHandler.unregisterFBUserAddedCallback(fbUserAdded);
		CallBackHandler.unregisterFBUserDeletedCallback(fbUserDeleted);
		CallBackHandler.unregisterFBuserChangedCallback(fbUserChanged);
		CallBackHandler.unregisterFBSipLoginStateChangedCallback(fbLoginStateChanged);
		CallBackHandler.unregisterFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);
	}

	/**
	 * Uses the static currentRecordId, so the same record is shown until a new intent supplies
	 * another id.
	 */
	private void updateContactDetails() {
		if (contactToCall == null) {
			setCallInfoNotFriendLayout(currentRecordId);
			Log.w(TAG, "User " + contactToCallUid + " from this call is no longer a friend in Facebook");
		} else
			setCallInfoLayout(currentRecordId);
	}

	private void initLayout() {
		// Try to get the remote user and record IDs
		long tmpRecordId = currentIntent.getLongExtra(CURRENT_RECORD_ID, -1);
		if (tmpRecordId != -1)
			CallInfoActivity.currentRecordId = tmpRecordId;
		String tmpUid = currentIntent.getStringExtra(REMOTE_USER_ID);
		if (tmpUid != null)
			contactToCallUid = tmpUid;
		/*
		 * At this point, we can have 2 scenarios : 1. The current record id and
		 * the remote user id are provided 2. No current record id and remote
		 * user id are provided
		 */
		if (currentRecordId == -1) { // no current record id is set => exiting
										// current Activity
			Log.w(TAG, "Current record id is not set");
			finish();
			return;
		} else { // the only mandatory param is found...contactToCallUid may be
					// null
			Log.i(TAG, "Contact to call uid = " + contactToCallUid);
			// With no uid the contact stays as it was, which is normally null and leads to the
			// not-friend layout.
			if (contactToCallUid != null) {
				contactToCall = VonageAdapter.getFriend(contactToCallUid);
			}
			// Views must be found before either layout method runs, because both write to the
			// fields assigned there.
			initCallInfo();
			if (contactToCall == null) {
				setCallInfoNotFriendLayout(currentRecordId);
				Log.w(TAG, "User " + contactToCallUid + " from this call is no longer a friend in Facebook");
			} else
				setCallInfoLayout(currentRecordId);
		}

	}

	public void initCallInfo() {
		// The layout variant is chosen by device resolution; all three are expected to contain the
		// same view ids looked up below.
		switch (Utils.getDeviceResolution(this)) {
		case SMALL_RESOLUTION: {
			setContentView(R.layout.call_info_1);
			break;
		}
		case MEDIUM_RESOLUTION: {
			setContentView(R.layout.call_info_1_medium);
			break;
		}
		case LARGE_RESOLUTION: {
			setContentView(R.layout.call_info_1_large);
			break;
		}
		}
		callInfo_iv_3g = (ImageView) findViewById(R.id.Imagev_3g);
		callInfo_iv_wifi = (ImageView) findViewById(R.id.Imagev_signal);
		callInfo_bt_callFree = (Button) findViewById(R.id.Imageb_call_free);
		callInfo_bt_chat = (Button) findViewById(R.id.Imageb_chat);
		callInfo_tv_time = (TextView) findViewById(R.id.Textv_value_time);
		callInfo_tv_date = (TextView) findViewById(R.id.Textv_value_date);
		callInfo_tv_duration = (TextView) findViewById(R.id.Textv_value_duration);
		callInfo_tv_callStatus = (TextView) findViewById(R.id.Textv_value_call_status);
		callInfo_iv_pic = (ImageView) findViewById(R.id.Imagev_pic);
		callInfo_tv_userName = (TextView) findViewById(R.id.Textv_username);
		callInfo_tv_status_line1 = (TextView) findViewById(R.id.Textv_status_line1);
		callInfo_tv_status_line2 = (TextView) findViewById(R.id.Textv_status_line2);
		callInfo_tv_statusEx = (TextView) findViewById(R.id.Textv_status_ex);
		callInfo_uiv = (UserInfoView) findViewById(R.id.all_user_info);
		callInfo_bt_chat.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Resets the background before leaving, and passes only the uid, which may
						// be null.
						callInfo_bt_chat.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_chat));
						startChatListActivity(CallInfoActivity.this, contactToCallUid);
					}
				});
		callInfo_bt_callFree.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						callInfo_bt_callFree.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_call_free));
						UIUtils.startCallToContact(CallInfoActivity.this, contactToCall);
					}
				});
		callInfo_iv_3g.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "*** onClick of Call_Info_3g_IV");
						show3GMessage();
					}
				});

		callInfo_iv_wifi.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showWifiMessage();
					}
				});
	}

	/**
	 * Used when the caller is no longer a friend: the name comes from the call record, the status
	 * shows "no status", and both action buttons are disabled.
	 */
	private void setCallInfoNotFriendLayout(long currentRecordId) {
		setCallRecord(false);
		ImageView faceBook_iv = (ImageView) findViewById(R.id.Imagev_1);
		faceBook_iv.setImageDrawable(DM.getDrawable(R.drawable.offline_fb));
		callInfo_tv_status_line1.setText(getResources().getString(R.string.value_no_status));
		callInfo_tv_status_line2.setText("");
		callInfo_tv_statusEx.setText("");
		// Per the inline comments, 1 is Wifi and 2 is 3G; any other value leaves both icons
		// unchanged.
		switch (VonageAdapter.getNetworkConnection()) {
		case 1: // Wifi
			callInfo_iv_wifi.setImageDrawable(DM.getDrawable(R.drawable.icon_wifi));
			break;
		case 2: // 3G
			callInfo_iv_3g.setImageDrawable(DM.getDrawable(R.drawable.icon_three_g));
			break;
		}
		callInfo_iv_pic.setImageDrawable(DM.getDrawable(R.drawable.question_mark));

		callInfo_bt_callFree.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_call_free_disabled));
		callInfo_bt_chat.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_chat_disabled));

		callInfo_bt_callFree.setEnabled(false);
		callInfo_bt_chat.setEnabled(false);
	}

	/**
	 * The user info view is filled before the buttons are set; setCallRecord(true) keeps the name
	 * from the user info rather than the record.
	 */
	private void setCallInfoLayout(long currentRecordId) {
		callInfo_uiv.setUserInfo(contactToCall);
		// handle call
		if (VonageAdapter.canBeCalled(contactToCall)) {
			callInfo_bt_callFree.setEnabled(true);
			callInfo_bt_callFree.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_call_free));
		} else {
			callInfo_bt_callFree.setEnabled(false);
			callInfo_bt_callFree.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_call_free_disabled));
		}

		// handle facebook chat
		if (contactToCall.isOnLine() && VonageAdapter.isXmppOpen()) {
			callInfo_bt_chat.setEnabled(true);
			callInfo_bt_chat.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_chat));
		} else {
			callInfo_bt_chat.setEnabled(false);
			callInfo_bt_chat.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_chat_disabled));
		}

		switch (VonageAdapter.getNetworkConnection()) {
		case 1: // Wifi
			callInfo_iv_wifi.setImageDrawable(DM.getDrawable(R.drawable.icon_wifi));
			break;
		case 2: // 3G
			callInfo_iv_3g.setImageDrawable(DM.getDrawable(R.drawable.icon_three_g));
			break;
		}

		setCallRecord(true);

	}

	/**
	 * The cursor is queried on each redraw and closed at the end of both branches.
	 */
	private void setCallRecord(boolean isFriend) {
		Cursor c = VonageAdapter.getDB().getCallHistory(currentRecordId);
		// An empty result shows "Unknown" in all four record fields and leaves the name untouched.
		if (c.getCount() <= 0) {
			Log.i(TAG, "The current call record was not found ");
			callInfo_tv_duration.setText("Unknown");
			callInfo_tv_date.setText("Unknown");
			callInfo_tv_time.setText("Unknown");
			callInfo_tv_callStatus.setText("Unknown");

		} else {
			if (!isFriend) // if is not a friend, name should be taken from the call history
				callInfo_tv_userName.setText(Utils.fixStringFormat(c.getString(3),20)); // name

			// Status 1 maps to Received, 2 to Dialed and 3 to Missed; any other value shows
			// "Unknown".
			int status = c.getInt(6); // status
			String callStatus = null;
			switch (status) {
			case 1:
				callStatus = "Received";
				break;
			case 2:
				callStatus = "Dialed";
				break;
			case 3:
				callStatus = "Missed";
				break;
			default:
				callStatus = "Unknown";
				break;
			}
			callInfo_tv_callStatus.setText(callStatus);
			long time = c.getLong(4);
			// Missed calls always show 00:00; otherwise the duration is column 5 minus column 4 in
			// milliseconds, shown as mm:ss, so 95000 gives 01:35 and 3700000 gives 01:40 because
			// hours are not shown.
			if (status != 3) {
				Date date = new Date((c.getLong(5) - time));
				String currentDuration = DateFormat.format("mm:ss", date).toString();
				callInfo_tv_duration.setText(currentDuration);
			} else
				callInfo_tv_duration.setText("00:00");
			// Column 4 is used as a millisecond timestamp for both the date (MM/dd/yy) and the
			// 12-hour time with AM/PM marker.
			Date date = new Date(time);
			String currentDate = DateFormat.format("MM/dd/yy", date).toString();
			callInfo_tv_date.setText(currentDate);
			String currentTime = DateFormat.format("h:mmaa", date).toString();
			callInfo_tv_time.setText(currentTime);
		}
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

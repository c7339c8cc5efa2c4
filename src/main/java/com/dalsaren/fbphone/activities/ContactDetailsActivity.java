/*
 * Shows one friend's details and lets the user step through the friend list with next/previous
 * buttons or horizontal flings, wrapping around at both ends. The user id comes from the launching
 * intent, the matching user is looked up, and a layout chosen by device resolution is inflated and
 * wired up. The chat, invite and free-call buttons are recomputed from the shown user and the
 * connection state. Callbacks registered in onResume and removed in onPause post their work to the
 * Handler made in onCreate, so view updates run on that Handler's thread.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.UserInfoView;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends VonageMenuActivity {
	public static final String USER_ID = "user_id";
	/**
	 * Static, so it outlives this instance: onCreate falls back to it when the intent has no id,
	 * and showContactDetails overwrites it with each contact shown.
	 */
	private static String uid;
	/**
	 * The gesture thresholds are compared against pixel distances from MotionEvent.getX and
	 * pixel-per-second velocities from GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;	
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;
	/**
	 * Refilled on every layout init; nextContactToShow indexes into it.
	 */
	private final List<FBUser> contactList = new ArrayList<FBUser>();
	private Button contactDetails_bt_callFree;
	private Button contactDetails_bt_chat;
	private Button contactDetails_bt_invite;
	private ImageView contactDetails_iv_3g;
	private ImageView contactDetails_iv_wifi;
	private Button contactDetails_bt_nextContact;
	private Button contactDetails_bt_prevContact;
	private UserInfoView uiv;
	private GestureDetector contactDetailsGestureDetector;		
	final ContactDetailsFlingDetector contactDetailsFlingDetector = new ContactDetailsFlingDetector();
	private FBUser currentUser; 	
	private Intent currentIntent;
	protected static final String TAG = "ConDetAct";
	/**
	 * Despite the name, holds the index of the contact shown now. It is -1 when the current user
	 * is not in contactList; showNextContact then moves to index 0, and showPrevContact to the
	 * last entry.
	 */
	private int nextContactToShow;
	/**
	 * Created in onCreate, before onResume registers the callbacks that post to it.
	 */
	private Handler handler; 
	CallBackHandler.FBXmppConnectionChangedCallback fBXmppConnectionChangedCallback = new CallBackHandler.FBXmppConnectionChangedCallback() {

		@Override
		public void xmppConnectionChanged(final boolean isConnected) {
			Log.d(TAG, "***GUI*** sip Login State Changed");
			// Reposting defers the view changes to the Handler's thread instead of running them
			// inside the callback.
			handler.post(new Runnable() {

				@Override
				public void run() {
					checkFBConnection(isConnected);
				}
			});
		}
	};

	private void checkFBConnection(boolean isConnected) {
		// Chat is enabled only when XMPP is connected and the shown user is online, or no user is
		// set. For example, connected with an offline user gives the disabled button.
		if(isConnected && (currentUser == null || currentUser.isOnLine())){
			Drawable drawable = DM.getDrawable(R.drawable.btn_facebook_up);
			contactDetails_bt_chat.setEnabled(true);
			contactDetails_bt_chat.setBackgroundDrawable(drawable);
		}else{
			Drawable drawable = DM.getDrawable(R.drawable.btn_facebook_disabled);
			contactDetails_bt_chat.setEnabled(false);
			contactDetails_bt_chat.setBackgroundDrawable(drawable);
		}			
	}
	CallBackHandler.FBSipLoginStateChangedCallback fbLoginStateChanged = new CallBackHandler.FBSipLoginStateChangedCallback() {

		@Override
		public void sipLoginStateChanged(final boolean isLogin) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					checkSipConnection(isLogin);
				}
			});

		}
	};

	private void checkSipConnection(boolean isLogin) {
		// The outcome depends only on VonageAdapter.canBeCalled(currentUser); the isLogin argument
		// does not enter the decision.
		if(VonageAdapter.canBeCalled(currentUser)){
			Drawable drawable = DM.getDrawable(R.drawable.btn_vonage_up);
			contactDetails_bt_callFree.setEnabled(true);
			contactDetails_bt_callFree.setBackgroundDrawable(drawable);
		}else{
			Drawable drawable = DM.getDrawable(R.drawable.btn_vonage_disabled);
			contactDetails_bt_callFree.setEnabled(false);
			contactDetails_bt_callFree.setBackgroundDrawable(drawable);
		}			

	}
	CallBackHandler.FBUserAddedCallback fbUserAdded = new CallBackHandler.FBUserAddedCallback() {
		@Override
		public void userAdded(final FBUser user) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Users are matched by UID, and the buttons are refreshed from currentUser
					// rather than from the callback's user object.
					if(user.getUID().equals(currentUser.getUID())){
						setDetailsButtons(currentUser);
					}
				}
			});
		}
	};
	CallBackHandler.FBUserChangedCallback fbUserChanged = new CallBackHandler.FBUserChangedCallback() {
		@Override
		public void userChanged(final FBUser user, final int type) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(user.getUID().equals(currentUser.getUID())){
						setDetailsButtons(currentUser);
						// Also redraws the info view and resyncs the index through indexOf;
						// contactList itself is not refilled here.
						nextContactToShow = showContactDetails(currentUser,contactList.indexOf(currentUser));
					}
				}
			});
		}
	};

	CallBackHandler.FBUserDeletedCallback fbUserDeleted = new CallBackHandler.FBUserDeletedCallback() {
		@Override
		public void userDeleted(final FBUser user) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(user.getUID().equals(currentUser.getUID())){
						setDetailsButtons(currentUser);
					}
				}
			});
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentIntent = getIntent();		
		handler = new Handler();
		String tmpUid = currentIntent.getStringExtra(USER_ID);
		// The static uid is overwritten only when the intent carries one, so an intent without the
		// extra reopens the last contact shown.
		if (tmpUid != null) {
			uid = tmpUid;
		}
		if (uid == null) {
			Log.i(TAG, "Uid is null");
			// finish() does not return, so the if/else structure is what keeps the layout from
			// being built without a uid.
			finish();
		} else {
			this.currentUser = VonageAdapter.getFriend(uid);
			if (this.currentUser == null) {
				Log.i(TAG, "User is null");
				finish();
			} else {
				this.initContactDetailsLayout();
				// The gesture detector is created only on this successful path, and onTouchEvent
				// depends on it.
				this.contactDetailsGestureDetector = new GestureDetector(this, contactDetailsFlingDetector);
				// Seeds both button states from the current connection state before any change
				// callback arrives.
				checkFBConnection(VonageAdapter.isXmppOpen());
				checkSipConnection(VonageAdapter.isRegistered());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.currentIntent = intent;
		// This local shadows the static uid field. The field is updated later by
		// showContactDetails during initContactDetailsLayout.
		String uid = currentIntent.getStringExtra(USER_ID);
		if (uid == null) {
			Log.i(TAG, "User is null");
			finish();
		} else {	
			this.currentUser = VonageAdapter.getFriend(uid);			
			if (this.currentUser == null) {
				Log.i(TAG, "User is null");
				finish();
			} else {
				// Re-inflates the layout, rebinds every view and listener, and refills the list.
				// The existing gesture detector is kept.
				this.initContactDetailsLayout();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so callbacks reach this screen only while
		// it is in the foreground.
		CallBackHandler.registerFBUserAddedCallback(fbUserAdded);
		CallBackHandler.registerFBUserDeletedCallback(fbUserDeleted);
		CallBackHandler.registerFBuserChangedCallback(fbUserChanged);
		CallBackHandler.registerFBSipLoginStateChangedCallback(fbLoginStateChanged);
		CallBackHandler.registerFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CallBackHandler.unregisterFBUserAddedCallback(fbUserAdded);
		CallBackHandler.unregisterFBUserDeletedCallback(fbUserDeleted);
		CallBackHandler.unregisterFBuserChangedCallback(fbUserChanged);
		CallBackHandler.unregisterFBSipLoginStateChangedCallback(fbLoginStateChanged);
		CallBackHandler.unregisterFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);
	}

	private void fillFriendsList() {
		// Clearing first means the list holds only what this call adds.
		contactList.clear();		
		VonageAdapter.getFriends(contactList, 4, null);
	}

	private void setDetailsButtons(FBUser user) {

		// Case 1 lights the wifi icon and dims 3G, case 2 does the opposite, and any other value
		// leaves both icons unchanged.
		switch (VonageAdapter.getNetworkConnection()) {
		case 1:
			contactDetails_iv_3g.setImageDrawable(DM
					.getDrawable(R.drawable.icon_three_g_disabled));
			contactDetails_iv_wifi.setImageDrawable(DM
					.getDrawable(R.drawable.icon_wifi));
			break;

		case 2:
			contactDetails_iv_wifi.setImageDrawable(DM
					.getDrawable(R.drawable.icon_wifi_disabled));
			contactDetails_iv_3g.setImageDrawable(DM
					.getDrawable(R.drawable.icon_three_g));
			break;
		default:
			break;
		}
		// With a null user only the network icons are touched.
		if (user != null) {
			if (user.isOnLine()) {
				user.getUID();
				user.getName();
				contactDetails_bt_chat.setBackgroundDrawable(DM
						.getDrawable(R.drawable.btn_facebook_up));
				contactDetails_bt_chat.setEnabled(true);
			} else {
				contactDetails_bt_chat
						.setBackgroundDrawable(DM
								.getDrawable(R.drawable.btn_facebook_disabled));
				contactDetails_bt_chat.setEnabled(false);
			}
			// Invite is offered only to users for whom hasVonage() is false.
			if (user.hasVonage()) {
				user.getUID();
				contactDetails_bt_invite
						.setBackgroundDrawable(DM
								.getDrawable(R.drawable.btn_invite_disabled));
				contactDetails_bt_invite.setEnabled(false);
			} else {
				contactDetails_bt_invite
						.setBackgroundDrawable(DM
								.getDrawable(R.drawable.btn_invite_up));
				contactDetails_bt_invite.setEnabled(true);
			}
			if (VonageAdapter.canBeCalled(user)) {
				contactDetails_bt_callFree.setEnabled(true);
				contactDetails_bt_callFree
						.setBackgroundDrawable(DM
								.getDrawable(R.drawable.btn_vonage_up));
			} else {
				contactDetails_bt_callFree.setEnabled(false);
				contactDetails_bt_callFree
						.setBackgroundDrawable(DM
								.getDrawable(R.drawable.btn_vonage_disabled));
			}
		}
	}

	/**
	 * Returns nextContact unchanged so callers can assign it to nextContactToShow in one step. A
	 * null user leaves the screen and uid as they were.
	 */
	private int showContactDetails(FBUser user, int nextContact) {

		if (user != null) {
			uid = user.getUID();
			currentUser = user;
			setDetailsButtons(currentUser);
			uiv.setUserInfo(user);
		}
		return nextContact;
	}

	private void showNextContact() {
		// Wraps forward: with 5 contacts and index 4, the condition 4 < 4 fails, so index 0 is
		// shown next.
		if (nextContactToShow < contactList.size() - 1) {
			nextContactToShow = showContactDetails(
					contactList.get(nextContactToShow + 1),
					nextContactToShow + 1);
		} else {
			nextContactToShow = showContactDetails(contactList.get(0), 0);
		}
	}

	private void showPrevContact() {
		// Wraps backward: from index 0 it jumps to size - 1.
		if (nextContactToShow > 0) {
			nextContactToShow = showContactDetails(
					contactList.get(nextContactToShow - 1),
					nextContactToShow - 1);
		} else {
			nextContactToShow = showContactDetails(
					contactList.get(contactList.size() - 1),
					contactList.size() - 1);
		}
	}

	public void initContactDetailsLayout() {

		// Only the three named resolutions set a content view.
		switch (Utils.getDeviceResolution(this)) {
		case SMALL_RESOLUTION:

			setContentView(R.layout.contact_details);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.contact_details_medium);
			break;
		case LARGE_RESOLUTION:
			setContentView(R.layout.contact_details_large);
			break;
		default:
			break;
		}

		contactDetails_bt_callFree = (Button) findViewById(R.id.button_call_free);
		contactDetails_bt_chat = (Button) findViewById(R.id.chat_IB);
		contactDetails_bt_invite = (Button) findViewById(R.id.button_invite);
		contactDetails_iv_3g = (ImageView) findViewById(R.id.thGen_IV);
		contactDetails_iv_wifi = (ImageView) findViewById(R.id.Wifi_IV);
		contactDetails_bt_nextContact = (Button) findViewById(R.id.nextContact);
		contactDetails_bt_prevContact = (Button) findViewById(R.id.prevContact);
		uiv = (UserInfoView) findViewById(R.id.all_user_info);
		// The list must be filled before the indexOf call at the end of this method.
		this.fillFriendsList();
		contactDetails_iv_3g
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "*** onClick of Call_Info_3g_IV");
						show3GMessage();

					}
				});
		contactDetails_iv_wifi
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showWifiMessage();
					}
				});

		contactDetails_bt_callFree
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listeners read currentUser when clicked, so they follow the
						// navigation instead of the user present when they were attached.
						UIUtils.startCallToContact(ContactDetailsActivity.this, currentUser);
					}
				});

		contactDetails_bt_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startChatListActivity(ContactDetailsActivity.this, currentUser.getUID());
			}
		});

		contactDetails_bt_invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.showInviteMSG(ContactDetailsActivity.this);
			}
		});
		contactDetails_bt_nextContact
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextContact();

					}
				});
		contactDetails_bt_prevContact
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPrevContact();
					}
				});
		// Shows the starting user and records its position. indexOf falls back to -1 when the user
		// is absent.
		nextContactToShow = showContactDetails(currentUser,contactList.indexOf(currentUser));
		
	}

	// Detect flings touching the screen
	class ContactDetailsFlingDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.i("touch", "e1 = " + e1.getX() + "e2 = " + e2.getX() + " vel = "
					+ velocityX);
			// A right-to-left swipe shows the next contact. For example, e1.x = 300, e2.x = 200
			// and velocityX = -400 gives 100 > 50 and 400 > 50, so next. The mirrored swipe shows
			// the previous contact.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				showNextContact();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				showPrevContact();
			}
			// Returns true even when neither threshold is met, so every fling counts as handled.
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Relies on the detector created in onCreate; touch handling goes only through fling
		// detection.
		return contactDetailsGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

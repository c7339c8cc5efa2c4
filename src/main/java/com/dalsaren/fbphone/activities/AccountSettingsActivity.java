/*
 * Builds the account settings screen. It inflates a layout chosen by device resolution and binds
 * its widgets to fields. The checkbox stores the keep-me-logged-in flag, two buttons open the
 * status update and invite friends screens, and the sign-out button asks for confirmation before
 * exiting. The whole setup runs on create and again on each new intent, so every rebuild replaces
 * the view and rebinds all listeners.
 */
package com.dalsaren.fbphone.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.gui.UIUtils;

public class AccountSettingsActivity extends UserInfoActivity {

	protected static final String TAG = "AccSettAct";

	private EditText myAccount2_et_updateStatus;
	private CheckBox mvAccount2_cb_keepMeLoggedIn;
	private Button myAccount2_bt_updateStatus;
	private Button myAccount2_bt_inviteFriends;
	private Button myAccount2_bt_logout;
	private TextView myAccount2_tv_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAccountSettingsLayout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setAccountSettingsLayout();
	}

	/**
	 * initMyAccount must run first, because it sets the content view and assigns the widget fields
	 * that the following lines use.
	 */
	private void setAccountSettingsLayout() {

		initMyAccount();
		// The checkbox starts from the stored flag, so a rebuilt screen always shows the current
		// setting.
		mvAccount2_cb_keepMeLoggedIn.setChecked(VonageAdapter.isKeepMeLoggedIn());
		mvAccount2_cb_keepMeLoggedIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// By the time onClick runs, the checkbox has already toggled, so isChecked()
				// returns the new state and that is what gets saved.
				VonageAdapter.setKeepMeLoggedIn(mvAccount2_cb_keepMeLoggedIn.isChecked());
			}
		});

		myAccount2_bt_updateStatus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startUpdateStatusActivity();
			}
		});

		myAccount2_bt_inviteFriends.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startInviteFriendsActivity();
			}
		});

		myAccount2_bt_logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				messageSignOut();
			}
		});
	}

	protected void startInviteFriendsActivity() {
		Intent intent = new Intent(this, InviteFriendsSimpleActivity.class);
		startActivity(intent);
	}
	
	protected void startUpdateStatusActivity() {
		Intent intent = new Intent(this, UpdateStatusActivity.class);
		startActivity(intent);
	}

	public void initMyAccount()
	{
		switch (Utils.getDeviceResolution(this)) {
	    case SMALL_RESOLUTION:
			
			setContentView(R.layout.my_account_2);
			break;
			
	    case MEDIUM_RESOLUTION:
			
			setContentView(R.layout.my_account_2_medium);			
			break;

	    case LARGE_RESOLUTION:
			
			setContentView(R.layout.my_account_2_large);			
			break;
		
		}
		
		// Each call inflates a new view hierarchy, so these fields are reassigned to point at the
		// new views rather than the ones from an earlier call.
		myAccount2_et_updateStatus = (EditText) findViewById(R.id.account_edittext_search);
		myAccount2_bt_inviteFriends = (Button) findViewById(R.id.Invite_Friends_Button);
		myAccount2_bt_logout = (Button) findViewById(R.id.Signout_Button);
		mvAccount2_cb_keepMeLoggedIn = (CheckBox) findViewById(R.id.Checkb_1);
		myAccount2_bt_updateStatus = (Button) findViewById(R.id.Update_Status_Button);
	}
	
	/**
	 * Shows a yes/no confirmation, and only the Yes answer leads to exiting the application.
	 */
	private void messageSignOut(){

		CharSequence message = getResources().getText(R.string.label_MA_signout_popup_msg);
		CharSequence title = getResources().getText(R.string.label_MA_signout_popup_title);

		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UIUtils.exitApplication(AccountSettingsActivity.this);
				// finish() also closes this activity, after the exit helper has been called.
				finish();
			}
		};
		
		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
			// No does nothing here, so the user stays on this screen.
			public void onClick(DialogInterface dialog, int whichButton) { }
		};
		
		UIUtils.showPopupMessage(
				this,
				message,
				title,
				getResources().getString(R.string.yesEN), posListener,
				getResources().getString(R.string.noEN), negListener
		);
		

	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Only delegates to the superclass, so a configuration change does not re-run the layout
		// setup in this method.
		super.onConfigurationChanged(newConfig);
		// ignore orientation/keyboard change
	}
}

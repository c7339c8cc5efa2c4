/*
 * Shows a simple invite screen in one of three layouts chosen by resolution class. The only
 * control it wires up is a back button, and the activity registers itself as
 * UIUtils.currentActivity.
 */
package com.dalsaren.fbphone.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.customadapters.FriendListAdapter;

public class InviteFriendsSimpleActivity extends VonageActivity {

	protected static final String TAG = "InvFrndsAct";
	private Button inviteFriendsSimple_bt_back;
	private final FriendListAdapter flad = new FriendListAdapter(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		initInviteFriendsSimpleLay();
		UIUtils.currentActivity = this;
	}

	public void initInviteFriendsSimpleLay()
	{
		Utils.DeviceResolution res = Utils.getDeviceResolution(this);
		switch (res) {
		case SMALL_RESOLUTION:
			this.setContentView(R.layout.invite_simple);
			break;
		case MEDIUM_RESOLUTION:
			this.setContentView(R.layout.invite_simple_medium);
			break;
		case LARGE_RESOLUTION:
			this.setContentView(R.layout.invite_simple_large);
			break;
		}
		
		
		inviteFriendsSimple_bt_back = (Button) findViewById(R.id.backButton);
		inviteFriendsSimple_bt_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// goBack from the VonageActivity base runs first, and finish() then removes this
				// screen, so the user does not return to it.
				InviteFriendsSimpleActivity.this.goBack();
				InviteFriendsSimpleActivity.this.finish();
			}
			
		});
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

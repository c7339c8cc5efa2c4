/*
 * Shows an invite screen whose Next button may post a wall note on a background thread and then
 * moves on to the contact list. The post happens only when there is a local user and the wall
 * checkbox is ticked. Production builds use a separate post call. The screen is locked to portrait
 * and registers itself as UIUtils.currentActivity.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.customadapters.FriendListAdapter;

public class InviteFriendsActivity extends Activity {

	protected static final String TAG = "InvFrndsAct";
	private Button inviteFriends_bt_next;
	private final FriendListAdapter flad = new FriendListAdapter(this);
	private CheckBox inviteFriend_cb_post;

    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initInviteFriendsLayout();
		UIUtils.currentActivity = this;
	}
	
	public void initInviteFriendsLayout()
	{
		Utils.DeviceResolution res = Utils.getDeviceResolution(this);
		switch (res) {
		case SMALL_RESOLUTION:
			this.setContentView(R.layout.invite_friends);
			break;
		case MEDIUM_RESOLUTION:
			this.setContentView(R.layout.invite_friends_medium);
			break;
		case LARGE_RESOLUTION:
			this.setContentView(R.layout.invite_friends_large);
			break;
		}
		
		inviteFriends_bt_next = (Button) findViewById(R.id.nextButton);				
		inviteFriend_cb_post = (CheckBox)findViewById(R.id.putOnwall_cb);
		
		inviteFriends_bt_next.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				// The Facebook calls run on a thread named "PostAndLike", so the click handler
				// does not wait for them. The contact list opens right away, without waiting for
				// the post to finish.
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						FBUser user = VonageAdapter.getLocalUser();
						if (user != null) {
							if(inviteFriend_cb_post.isChecked()) {
								// The status is read before the post so that the value taken
								// before posting can be written back afterwards.
								String previousStatus = user.getStatus();
								
								if(BuildInfo.ENV == BuildInfo.Env.PROD) {
									VonageAdapter.postToFacebookWallInProd(BuildInfo.WALL_NOTE);
								}
								else {
                                    VonageAdapter.postToFacebookWall(BuildInfo.WALL_NOTE);
								}
								// restore the status the user had before posting
								VonageAdapter.setFacebookStatus(previousStatus);
								Log.d(TAG,"pastToFacebookWall, previousStatus=" +  previousStatus);
							}
						}
					}
				}, "PostAndLike");
				
				t.start();
				startContactListActivity();
			}
		});
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initInviteFriendsLayout();
				
	}


	protected void startContactListActivity() {
		Intent intent = new Intent(this, ContactListActivity.class);
		// The contact list starts with FLAG_ACTIVITY_NEW_TASK, and this activity finishes at once,
		// so Back does not return to the invite screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
}

/*
 * Shows the account menu screen in portrait orientation and opens one of five other screens when
 * its matching button is pressed. Each time the activity is created or receives a new intent,
 * setMyAccountLayout first calls initMyAccount to inflate the layout chosen by device resolution
 * and bind the button fields. Only then does it attach the click listeners, because they need the
 * freshly found buttons. Every button starts its target activity with an explicit intent and
 * leaves this screen on the back stack.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;

public class MyAccountActivity extends UserInfoActivity {
	private Button ib_settingsAndInvites;
	private Button ib_help;
	private Button ib_about;
	private Button ib_localTos;
	private Button ib_3GSupport;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setMyAccountLayout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// Rebuilding the layout here replaces the whole view tree, so the listeners must be
		// attached again to the new buttons.
		setMyAccountLayout();
	}

	private void setMyAccountLayout() {
		// Must run first: it assigns the five button fields that the listeners below are attached
		// to.
		initMyAccount();
		ib_settingsAndInvites.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startSettingsActivity();
			}
		});
		
		ib_help.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startHelpActivity();
			}
		});

		ib_about.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startAboutActivity();
			}
		});
		
		ib_localTos.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startTOSLocalActivity();
			}
		});
		
		ib_3GSupport.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startSupport3GActivity();
			}
		});
	}

	protected void startSupport3GActivity() {
		// None of these explicit intents carries extras; each one only names the screen to open.
		Intent intent = new Intent(MyAccountActivity.this, Support3GActivity.class);
		startActivity(intent);
	}

	protected void startTOSLocalActivity() {
		Intent intent = new Intent(MyAccountActivity.this, TOSLocalActivity.class);
		startActivity(intent);
	}

	private void startHelpActivity() {
		Intent intent = new Intent(MyAccountActivity.this, HelpActivity.class);
		startActivity(intent);
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(MyAccountActivity.this, AccountSettingsActivity.class);
		startActivity(intent);
	}

	private void startAboutActivity() {
		Intent intent = new Intent(MyAccountActivity.this, AboutActivity.class);
		startActivity(intent);
	}
	
	/*
	 * 
	 * 			set the layout and find the buttons
	 * 
	 */
	public void initMyAccount(){
		
		// Picks one of three layout variants by screen resolution; the switch has no default, so
		// any other value leaves the content view unchanged.
		switch (Utils.getDeviceResolution(this)){
        case SMALL_RESOLUTION:
        	setContentView(R.layout.my_account_1); 
    		break;
        case MEDIUM_RESOLUTION: 	        	
        	setContentView(R.layout.my_account_1_medium); 
            break;
        case LARGE_RESOLUTION: 	        	
        	setContentView(R.layout.my_account_1_large); 
            break;
        }
				
		/*
		 * 
		 * 			Button settings And Invites
		 * 
		 */
		ib_settingsAndInvites = (Button)findViewById(R.id.Imageb_01);
		/*
		 * 
		 * 			Button Help
		 * 
		 */
		ib_help = (Button)findViewById(R.id.Imageb_02);
		/*
		 * 
		 * 			Button About
		 * 
		 */
		ib_about = (Button)findViewById(R.id.Imageb_03);
		
		/*
		 * 
		 * 			Button local TOS
		 * 
		 */
		ib_localTos = (Button)findViewById(R.id.Imageb_04);
		
		/*
		 * 
		 * 			Button 3G Support
		 * 
		 */
		ib_3GSupport = (Button)findViewById(R.id.Imageb_05);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
    }
}

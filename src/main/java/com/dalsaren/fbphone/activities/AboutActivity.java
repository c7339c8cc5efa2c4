/*
 * Shows the about screen. It inflates a layout chosen by device resolution and appends the app's
 * version name to a label in that layout. The same setup runs again each time a new intent
 * arrives.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.R;

public class AboutActivity extends VonageMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAboutLayout();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initAboutLayout();
	}
	
	public void initAboutLayout()
	{
		switch (Utils.getDeviceResolution(this)) {
	    case SMALL_RESOLUTION:
			
	    	setContentView(R.layout.about);
			
			break;
			
	    case MEDIUM_RESOLUTION:
	    	
	    	setContentView(R.layout.about_medium);
			
			break;

			
	    case LARGE_RESOLUTION:
	    	
	    	setContentView(R.layout.about_large);
			
			break;
			
		}
		
		// The label text comes from the newly inflated layout, so each call appends the version
		// once and does not add to an earlier result. For example, a label "Version" with
		// versionName "2.1" becomes "Version 2.1" in PROD.
		TextView about_tv_dropVersion = (TextView)findViewById(R.id.dropVersion);

		String versionName = Utils.getVersionName(this);

		// Builds outside the PROD environment get an extra fixed suffix after the version name.
		if(BuildInfo.ENV != BuildInfo.Env.PROD){
			about_tv_dropVersion.setText(about_tv_dropVersion.getText() + " " + versionName + " Drop 64");
		}
		else{
			about_tv_dropVersion.setText(about_tv_dropVersion.getText() + " " + versionName);	
		}

		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// ignore orientation/keyboard change
		
	}
}

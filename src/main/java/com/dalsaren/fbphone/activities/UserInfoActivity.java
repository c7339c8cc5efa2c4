/*
 * Shows the local user's info in a UserInfoView and redraws it when the local user changes. It
 * listens for changes only between onResume and onPause.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.UserInfoView;

public class UserInfoActivity extends VonageMenuActivity {
    UserInfoView uiv;
    private Handler uivHandler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread in onCreate, so the work posted to it runs there.
		uivHandler = new Handler();
	}
    
	protected void initUserInfoViewLayout(){
		uiv = (UserInfoView)findViewById(R.id.all_user_info);
		uiv.setStandardUserInfo();
	}

    /**
     * Redraws through uivHandler so the view is touched only on the main thread. changedComponents
     * is ignored and the whole standard info is set again.
     */
    CallBackHandler.FBLocalUserChangedCallback fBLocalUserChangedCallback = new CallBackHandler.FBLocalUserChangedCallback(){
		@Override
		public void localUserChanged(int changedComponents) {
			uivHandler.post(new Runnable(){
				@Override
				public void run() {
					uiv.setStandardUserInfo();		
				}
			});
		}
    };

	@Override
	protected void onResume() {
		super.onResume();
		// The view is looked up and refreshed before the callback is registered, so it shows
		// current data even if changes came while the activity was paused.
		initUserInfoViewLayout();
		CallBackHandler.registerFBLocalUserChangedCallback(fBLocalUserChangedCallback);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
	    super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	initUserInfoViewLayout();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		CallBackHandler.unregisterFBLocalUserChangedCallback();
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
}

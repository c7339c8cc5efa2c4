/*
 * Shows the local terms of service text in English or Spanish, with a label that switches between
 * the two and an accept button that returns to the previous screen. setTos reads the starting
 * language from the "AccountVonagePhone" preferences, fills the text, and then flips tosLanguage.
 * After that the field always holds the language the label would switch to next, and the label's
 * click handler relies on this and flips it again.
 */
package com.dalsaren.fbphone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;

public class TOSLocalActivity extends VonageActivity {
	protected static final String TAG = "TosLocalAct";
	private TextView tosLocal_tv_languageOfLocalTos;
	private TextView tosLocal_tv_TOS;
	private Button tosLocal_bt_acptTos;
	private String tosLanguage;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initTosLocalLayout();
		setTos();
	}

	private void setTos() {
		SharedPreferences preferences = VonageApplication.getContext().getSharedPreferences("AccountVonagePhone", Context.MODE_PRIVATE);
		// The default is the current field value, which is null until setTos has run once.
		tosLanguage = preferences.getString("tosLanguage", tosLanguage);
		// Rebuilds the layout, so the views filled below are the current ones even when onCreate
		// or onNewIntent has already inflated it.
		initTosLocalLayout();
		if(tosLanguage.equals("EN_US"))
			tosLocal_tv_languageOfLocalTos.setText(getResources().getString(R.string.EsTos));
		else 
			tosLocal_tv_languageOfLocalTos.setText(getResources().getString(R.string.EnTos));
		String localTosContents = VonageAdapter.getLocalTermsOfServiceContents(tosLanguage);
		tosLocal_tv_TOS.setText(localTosContents);
		// Example: a stored "EN_US" shows English text with the EsTos label and leaves tosLanguage
		// as "ES_US"; a label click then loads the "ES_US" text, shows EnTos and sets "EN_US", and
		// the next click returns to English.
		tosLanguage = tosLanguage.equals("EN_US") ? "ES_US" : "EN_US";

	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	initTosLocalLayout();
    	setTos();
	}

	public void initTosLocalLayout(){

		switch (Utils.getDeviceResolution(this)){
        case SMALL_RESOLUTION: 	        	
        	setContentView(R.layout.tos_local); 
            break;
        case MEDIUM_RESOLUTION: 	        	
        	setContentView(R.layout.tos_local_medium); 
            break;
        case LARGE_RESOLUTION: 	        	
        	setContentView(R.layout.tos_local_large); 
            break;
		}
		
		tosLocal_bt_acptTos = (Button)findViewById(R.id.acpt_tos);
		tosLocal_tv_languageOfLocalTos = (TextView)findViewById(R.id.esLang);
		tosLocal_tv_TOS = (TextView)findViewById(R.id.tos_tv);
		// Lets the long terms text scroll inside the TextView.
		tosLocal_tv_TOS.setMovementMethod(new ScrollingMovementMethod());
		
		
		tosLocal_bt_acptTos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tosLocal_bt_acptTos.setPressed(false);
				goBack();
				finish();
			}
		});
		
		tosLocal_tv_languageOfLocalTos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "tosLocal_tv_languageOfLocalTos click, tosLanguage about to be shown is " + tosLanguage);
				// tosLanguage names the language to show now; after it is shown, the field is set
				// to the other one for the next click.
				if (tosLanguage.equalsIgnoreCase("EN_US")){
					String tosTxt = VonageAdapter.getLocalTermsOfServiceContents("EN_US");
					tosLocal_tv_TOS.setText(tosTxt);
					tosLocal_tv_languageOfLocalTos.setText(getResources().getString(R.string.EsTos));
					tosLanguage = "ES_US";
				}else{
					String tosTxt = VonageAdapter.getLocalTermsOfServiceContents("ES_US");
					tosLocal_tv_TOS.setText(tosTxt);
					tosLocal_tv_languageOfLocalTos.setText(getResources().getString(R.string.EnTos));
					tosLanguage = "EN_US";
				}
			}
		});
	}
}

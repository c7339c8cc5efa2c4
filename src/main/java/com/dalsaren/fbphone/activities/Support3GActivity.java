/*
 * Shows a single checkbox for 3G support, loads its state from VonageAdapter and writes each user
 * change back. The layout is rebuilt and the checkbox re-read on create and on each new intent. A
 * change also reinitialises the phone through SIPAdapter with the application context, after the
 * new value has been stored.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.SIPAdapter;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;

public class Support3GActivity extends UserInfoActivity {
	protected static final String TAG = "Support3GAct";
	private CheckBox threeGSupport_cb_3g;
	private View my_account_3g_support_lay;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setMyAccount3GSupportLayout();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setMyAccount3GSupportLayout();
	}

	private void setMyAccount3GSupportLayout() {
		
		initMyAccount3GSupport();
		
		boolean support3G = VonageAdapter.is3GSupport();
		Log.d(TAG, "Check box, set from persistence support3g=" + support3G);
		// setChecked does not fire an OnClickListener, so loading the stored value neither saves
		// it again nor reinitialises the phone.
		threeGSupport_cb_3g.setChecked(support3G);
		
		threeGSupport_cb_3g.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// is the checkbox now checked?
				boolean enable3Gsupport = threeGSupport_cb_3g.isChecked();
				Log.d(TAG, "Check box: enable3Gsupport=" + enable3Gsupport);
				// Stores the new value first, then reinitialises the phone.
				VonageAdapter.set3GSupport(enable3Gsupport);
				SIPAdapter.reinitPhone(VonageApplication.getContext());
			}
		});

	}
	

	public void initMyAccount3GSupport(){
    	
		// Layout variant chosen by resolution as in the other screens; only the checkbox is looked
		// up.
		switch (Utils.getDeviceResolution(this)){
        case SMALL_RESOLUTION: 	        	
        	setContentView(R.layout.my_account_3g_support); 
            break;
        case MEDIUM_RESOLUTION: 	        	
        	setContentView(R.layout.my_account_3g_support_medium); 
            break;
        case LARGE_RESOLUTION: 	        	
        	setContentView(R.layout.my_account_3g_support_large); 
            break;
		}

		threeGSupport_cb_3g = (CheckBox)findViewById(R.id.Checkb_3g_support);

	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
	    }
}

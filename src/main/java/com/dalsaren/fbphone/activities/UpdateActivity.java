/*
 * Offers a version update with two choices. Install opens the updateLink extra of the starting
 * intent with ACTION_VIEW and closes, while View later returns RESULT_OK with VIEW_LATER set to
 * VIEW_LATER_ID.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.UIUtils;

public class UpdateActivity extends Activity
{
	private static final String TAG = "Update";
	private View version_update_lay;
	private Button versionUpdate_bt_install;
	private Button versionUpdate_bt_viewLater;
	private TextView versionUpdate_tv_update;
	
	/**
	 * Extra key and value that tell the caller the user put the update off.
	 */
	public static final String VIEW_LATER = "VIEW_LATER";
	public static final int VIEW_LATER_ID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initGui();
        UIUtils.currentActivity = this;
    }
    
	private void initGui()
	{
		// The layout is chosen by resolution class, and each variant must contain install_vu,
		// viewLatter_vu and verUpdate_vu.
		switch (Utils.getDeviceResolution(this)) {
		case SMALL_RESOLUTION:
			setContentView(R.layout.version_update);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.version_update_medium);
			break;
		case LARGE_RESOLUTION:
			setContentView(R.layout.version_update_large);
			break;		
		default:
			break;
		}
 	   
 	    versionUpdate_bt_install = (Button) findViewById(R.id.install_vu);
 	    versionUpdate_bt_viewLater = (Button) findViewById(R.id.viewLatter_vu);
 	    versionUpdate_tv_update = (TextView) findViewById(R.id.verUpdate_vu);
 	    
 	    OnClickListener installListener = new OnClickListener()	{
			@Override
			public void onClick(View v)
			{
				// The link comes from the intent that started this screen, so the caller must
				// supply the updateLink extra.
				String updateLink = getIntent().getStringExtra("updateLink");
				final Intent downloadUpdateIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW,android.net.Uri.parse(updateLink));
				startActivity(downloadUpdateIntent);
				// No result is set before finishing, so the caller gets Android's default canceled
				// result with no data, unlike View later.
				finish();
				Log.d(TAG, "TODO install version update from " + updateLink);
			}
		};
		versionUpdate_bt_install.setOnClickListener(installListener);
			  
		OnClickListener versionUpdateListener = new OnClickListener(){
			@Override
			public void onClick(View v){
				viewLaterClick();
			}
		};
		versionUpdate_bt_viewLater.setOnClickListener(versionUpdateListener);
	}
	
	/**
	 * Reports the postponement to the caller and closes.
	 */
	private void viewLaterClick(){
		Intent result = new Intent();
		result.putExtra(VIEW_LATER, VIEW_LATER_ID);
		setResult(RESULT_OK,result);
		finish();
	}
	 
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    	Log.i(TAG, "onConfigurationChanged");
	    }
	    
}

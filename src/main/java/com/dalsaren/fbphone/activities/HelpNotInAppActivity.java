/*
 * Shows the learn-more page in a portrait-locked WebView, using a layout chosen by resolution
 * class, and records the activity as UIUtils.currentActivity. initGui shows a progress dialog,
 * starts the page load and attaches a client whose onPageFinished closes the dialog. The setup
 * code and that callback share the tosProgressDialog field. This is a plain Activity, not one of
 * the Vonage base activities.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.UIUtils;

public class HelpNotInAppActivity extends Activity {

	private static final String TAG = "Help";
	private ProgressDialog tosProgressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is fixed to portrait before the layout is built, so the screen always starts
		// in portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initGui();

		UIUtils.currentActivity = this;
	}


	private void initGui() {
		Utils.DeviceResolution res = Utils.getDeviceResolution(this);
		switch (res) {

		case SMALL_RESOLUTION:
			setContentView(R.layout.help_not_in_app);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.help_medium_not_in_app);
			break;
		case LARGE_RESOLUTION:
			setContentView(R.layout.help_large_not_in_app);
			break;
		}

		WebView help_wv_notInAppWebView = (WebView) findViewById(R.id.help_not_in_app_webview);
		help_wv_notInAppWebView.getSettings().setJavaScriptEnabled(true);
		
		String urlString;
		try{
			// The dialog is shown before loadUrl so it covers the whole load. Any exception in
			// this block is only logged, and the page can then be left without its client.
			tosProgressDialog = new ProgressDialog(this);
			tosProgressDialog.setMessage(this.getResources().getString(R.string.loadingWebPageEN));
			tosProgressDialog.show();
			urlString = BuildInfo.LEARN_MORE_URL;
			help_wv_notInAppWebView.loadUrl(urlString);

			help_wv_notInAppWebView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url){
					Log.i(TAG, "Finished loading URL: " +url);
					// onPageFinished can run more than once for one page, so the isShowing check
					// keeps a later call from dismissing the dialog again.
					if (tosProgressDialog.isShowing()) {
						tosProgressDialog.dismiss();
						//Change back to the english version...
						tosProgressDialog.setMessage(getResources().getString(R.string.loadingTermsEN));
					}
				}
			});

		}
		catch(Exception e){
			Log.d(TAG,"Error",e);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}
}

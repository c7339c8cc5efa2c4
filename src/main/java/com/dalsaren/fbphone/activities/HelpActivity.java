/*
 * Shows the help center page in a WebView, using one of three layouts chosen by the device's
 * resolution class. Both onCreate and onNewIntent go through initHelpLayout, so a new intent sets
 * the layout again and reloads the page from the start.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.R;

public class HelpActivity extends VonageMenuActivity {
	private WebView help_wv_webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelpLayout();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initHelpLayout();			
	}
	
	
	/**
	 * After any of the three layouts is set, the WebView is found by the single id
	 * R.id.help_webview, so every help layout must contain a view with that id.
	 */
	public void initHelpLayout(){
		
		Utils.DeviceResolution res = Utils.getDeviceResolution(this);
		switch (res) {
		
		case SMALL_RESOLUTION:
			setContentView(R.layout.help);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.help_medium);
			break;
		case LARGE_RESOLUTION:
			setContentView(R.layout.help_large);
			break;
		}
		
		help_wv_webView = (WebView)findViewById(R.id.help_webview);
		
		help_wv_webView.getSettings().setJavaScriptEnabled(true);
		help_wv_webView.loadUrl(BuildInfo.HELP_CENTER_URL);
		help_wv_webView.setWebViewClient(new MyWebViewClient());
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loading the requested URL into the same view and returning true marks the load as handled
	 * here, so tapping a link does not hand it to another app.
	 */
	final class MyWebViewClient extends WebViewClient {
	   // Keep navigation inside this WebView
	   @Override
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
	       view.loadUrl(url);
	       return true;
	   }

	}
}

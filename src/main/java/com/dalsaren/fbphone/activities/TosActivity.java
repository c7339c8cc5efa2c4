/*
 * Presents the terms of service in English or Spanish, loads the text off the UI thread, and hands
 * a TOS_RESULT code back to the activity that started it. onCreate builds the screen in initGui,
 * which shows the progress dialog and starts a LoadTosTask. Tapping the language label flips
 * tosLanguage and starts another load. The task leaves what it fetched in globalTos, and
 * onPostExecute either fills the screen or closes it with TOS_ERROR.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.gui.UIUtils;

import java.util.Locale;

/**
 * Show terms of service to the user and report whether they were
 * accepted, declined or could not be loaded
 */
public class TosActivity extends Activity {
	private static final String TAG = "TOS";
	
	/**
	 * Values of the TOS_RESULT extra. Accept, back and error all return RESULT_OK, and only
	 * decline returns RESULT_CANCELED, so callers must read this extra to tell them apart.
	 */
	public static int TOS_ACCEPT = 1;
	public static int TOS_DECLINE = 2;
	
	public static int TOS_BACK = 3;
	public static int TOS_ERROR = 4;
	
	
	public static String TOS_RESULT = "TOS_RESULT";
	
	private TextView tos_tv_languageOfTos;
	private TextView tos_tv_TOS;
	private Button tos_bt_acpt;
	private Button tos_bt_dcl;
	/**
	 * Written by doInBackground and read in onPostExecute. It holds the text for whichever
	 * language was requested last.
	 */
	private TermsOfService globalTos;
	/**
	 * Language code that is requested and saved. A device language of "es" gives ES_US and any
	 * other gives EN_US; the language label flips it between the two.
	 */
	private String tosLanguage = Locale.getDefault().getLanguage().equalsIgnoreCase("es") ? "ES_US" : "EN_US";
	private boolean confChanged = false;
	private ProgressDialog tosProgressDialog;
	String text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initGui();
		UIUtils.currentActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UIUtils.currentActivity = this;
	}
	
	/**
	 * Fetches the terms for tosLanguage in doInBackground and updates the views in onPostExecute
	 * on the UI thread. The Boolean parameters are not used.
	 */
	private class LoadTosTask extends AsyncTask<Boolean, Void, Void>{
		@Override
		protected void onPostExecute(Void result) {
			String tosTxt;
			
	    	tosTxt = globalTos.getContent();
	    	// Content equal to VonageApplication.noTos() means nothing could be loaded, so the
	    	// screen closes with TOS_ERROR instead of showing it.
	    	if ( tosTxt.equals( VonageApplication.noTos() ) ) {
				tosProgressDialog.dismiss();
				handleError();
			} else { 
				if ( tosLanguage.equalsIgnoreCase("EN_US") ) {
				    tos_bt_acpt.setText( getResources().getString(R.string.acceptEN) );
					tos_bt_dcl.setText( getResources().getString(R.string.declineEN) );
					tos_tv_TOS.setText(tosTxt);
				} else {
					tos_bt_acpt.setText( getResources().getString(R.string.acceptES) );
					tos_bt_dcl.setText( getResources().getString(R.string.declineES) );
					tos_tv_TOS.setText(tosTxt);
				}

				// The language is remembered only after its text has loaded. It is stored under
				// the key tosLanguage in the AccountVonagePhone preferences.
				SharedPreferences sharedPreferences = VonageApplication.getContext().getSharedPreferences("AccountVonagePhone", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = sharedPreferences.edit();
				editor.putString("tosLanguage", tosLanguage);
				editor.commit();
				
				Log.d(TAG, "tosTxt = " + tosTxt);
				tosProgressDialog.dismiss();
				super.onPostExecute(result);
	    	}
	    
		}		

		@Override
		protected Void doInBackground(Boolean... params) {
			globalTos = VonageAdapter.getTermsOfServiceContents(tosLanguage);
			return null;
		}
	}
	
	private void acceptClick() {
		FBUser localUser = VonageAdapter.getLocalUser();
		Intent result = new Intent();

		// The accept result is set before the user check, so it is returned even when there is no
		// local user and nothing is saved.
		result.putExtra(TOS_RESULT, TOS_ACCEPT);
		setResult(RESULT_OK,result);
		
		if(localUser == null) {
			Log.e(TAG,"local user is not set in doStartFlow");
			finish();
		} else {
			String localUserID = localUser.getUID();
			// Both the English and the Spanish terms are fetched and stored, whatever language was
			// on screen. Each goes to a preference file named with the user's UID, such as
			// AccountEN_US plus the UID, and posting to the wall is switched off for that user.
			SharedPreferences localAccountENUS = getSharedPreferences("AccountEN_US" + localUserID,Context.MODE_PRIVATE);
			TermsOfService tmp = VonageAdapter.getTermsOfServiceContents("EN_US");
			tmp.saveToPreferences(localAccountENUS);
			tmp = VonageAdapter.getTermsOfServiceContents("ES_US");
			SharedPreferences localAccountESUS = getSharedPreferences("AccountES_US" + localUserID,Context.MODE_PRIVATE);
			tmp.saveToPreferences(localAccountESUS);
			SharedPreferences postToWallSP = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = postToWallSP.edit();
			editor.putBoolean("postToWall", false);
			editor.commit();

			finish();
		}
	}
	
	private void declineClick() {
		// Empties the AccountEN_US and AccountES_US preference files, then returns RESULT_CANCELED
		// with TOS_DECLINE.
		SharedPreferences accountSp = getSharedPreferences("AccountEN_US", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = accountSp.edit();
		editor.clear();
		editor.commit();
		editor = getSharedPreferences("AccountES_US", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		Intent result = new Intent();
		result.putExtra(TOS_RESULT, TOS_DECLINE);
		setResult(RESULT_CANCELED, result);
		finish();				
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns TOS_BACK with RESULT_OK before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = new Intent();
			result.putExtra(TOS_RESULT, TOS_BACK);
			setResult(RESULT_OK,result);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void handleError(){
		Intent result = new Intent();
		result.putExtra(TOS_RESULT, TOS_ERROR);
		setResult(RESULT_OK,result);
		
		finish();
	}
	
    private void initGui() {
		// The layout is picked by screen resolution class, and each of the three layouts must
		// define the ids looked up below.
		switch (Utils.getDeviceResolution(this)) {
		case SMALL_RESOLUTION:
			setContentView(R.layout.tos);
			break;
		case MEDIUM_RESOLUTION:
			setContentView(R.layout.tos_medium);
			break;
		case LARGE_RESOLUTION:
		    setContentView(R.layout.tos_large);
		    break;
		default:
		    break;
		}
    	
		tos_bt_dcl = (Button) findViewById(R.id.dcl_tos);
		tos_bt_acpt = (Button) findViewById(R.id.acpt_tos);
		tos_tv_languageOfTos = (TextView) findViewById(R.id.esLang);
		if(!confChanged) {
			// The label offers the language not shown first: a Spanish device gets the EnTos
			// string, and any other device gets EsTos.
			text = Locale.getDefault().getLanguage().equalsIgnoreCase("es") ? getResources().getString(R.string.EnTos) : getResources().getString(R.string.EsTos);
		} 
		tos_tv_languageOfTos.setText(text);
		tos_tv_TOS = (TextView) findViewById(R.id.tos_tv);
		tos_tv_TOS.setMovementMethod(new ScrollingMovementMethod());
		tosProgressDialog = new ProgressDialog(this);
		tosProgressDialog.setMessage(getResources().getString(R.string.loadingTermsEN));		
		
		OnClickListener acceptListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				acceptClick();
			}
		};
			  
		tos_bt_acpt.setOnClickListener(acceptListener);
			  
		tos_bt_dcl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				declineClick();
			}
		});

		tos_tv_languageOfTos.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap toggles tosLanguage, sets the label to offer the other language and
				// reloads. For example, from EN_US it becomes ES_US and the label shows EnTos.
				tosProgressDialog.show();
				Log.d(TAG, "es_tos_TV click, tosLanguage about to be shown is " + tosLanguage);
				if (tosLanguage.equalsIgnoreCase("EN_US")) {
					tosLanguage = "ES_US";
					String text = getResources().getString(R.string.EnTos);
					tos_tv_languageOfTos.setText(text);
				} else {
					tosLanguage = "EN_US";
					String text = getResources().getString(R.string.EsTos);
					tos_tv_languageOfTos.setText(text);						
				}
				
				new LoadTosTask().execute(new Boolean[0]);		    	
			}
		});
		tosProgressDialog.show();
		new LoadTosTask().execute(new Boolean[0]);	 
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
}

/*
 * Lets the user type a status message and send it through VonageAdapter.setFacebookStatus, either
 * with the update button or a hardware Enter key. Every exit path calls goBack and then finish.
 * onNewIntent rebuilds the views and their listeners.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;

public class UpdateStatusActivity extends VonageActivity {
	
	protected static final String TAG = "UpdStatAct";
	Button myAccountStatusUpdate_bt_back;
	Button myAccountStatusUpdate_bt_updateStatus;
	private EditText myAccountStatusUpdate_et_updateStatus;
	String str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setMyAccountUpdateStatusLayout();
		myAccountStatusUpdate_et_updateStatus.setText("");
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// The layout is inflated again, so fresh views replace the old ones. Their listeners must
    	// be attached again, which setMyAccountUpdateStatusLayout does.
    	setMyAccountUpdateStatusLayout();
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
	    super.onConfigurationChanged(newConfig);
    }
    
    private void setMyAccountUpdateStatusLayout( ) {
    	initMyAccountUpdateStatusLay();
	   	// Focus goes to the text field so the user can start typing at once.
	   	myAccountStatusUpdate_et_updateStatus.requestFocus();
	   	myAccountStatusUpdate_bt_updateStatus.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				updateStatus();
			}
		});
		
		myAccountStatusUpdate_bt_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				goBack();
				finish();
			}
		});
		
		myAccountStatusUpdate_et_updateStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	boolean handled = false;
	        	// A null event, as sent by a soft-keyboard action button, is consumed without
	        	// posting. Only a key-down event posts, so the matching key-up is not handled.
	        	if(null == event) {
	        		handled = true;
	        	} else{
			        try {
						if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
							updateStatus();	
							handled = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
		        return handled;
		    }
	    });

    }
    
    protected void updateStatus(){
    	// The text is sent as typed, an empty string included, before the screen is left.
    	String message = myAccountStatusUpdate_et_updateStatus.getText().toString();
    	VonageAdapter.setFacebookStatus(message);
    	goBack();
    	finish();
	}

    public void initMyAccountUpdateStatusLay(){
			// The layout is chosen by resolution class, and each variant must define the three ids
			// looked up below.
			switch (Utils.getDeviceResolution(this)) {
			case SMALL_RESOLUTION:
				setContentView(R.layout.my_account_update_status);
				break;
			case MEDIUM_RESOLUTION:
				setContentView(R.layout.my_account_update_status_medium);
			break;
			case LARGE_RESOLUTION:
				setContentView(R.layout.my_account_update_status_large);
				break;
			default:
				break;
			}

			myAccountStatusUpdate_bt_updateStatus = (Button) findViewById(R.id.account_status_update);
			myAccountStatusUpdate_bt_back = (Button) findViewById(R.id.account_status_back);
			myAccountStatusUpdate_et_updateStatus = (EditText) findViewById(R.id.account_status_edittext);
    }
	
}

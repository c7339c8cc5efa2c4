/*
 * Shows a portrait-only screen with one install button that opens the "updateLink" URL from the
 * launching intent and then closes the screen. onCreate locks the orientation, inflates a layout
 * chosen by device resolution, wires the button, and finally stores this activity in
 * UIUtils.currentActivity.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.UIUtils;

/**
 * This activity opens the update link passed in the intent upon clicking the install button.
 * 
 */
public class CriticalUpdateActivity extends Activity {

    private static final String TAG = "Critical";
    private Button versionUpdateMust_bt_install;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initGui();
        UIUtils.currentActivity = this;
    }

    /**
     * Initiate GUI components with initial values.
     */
    private void initGui() {

        // The layout is picked by resolution bucket, so each of the three layouts must contain a
        // button with id install_btn for the lookup below.
        Utils.DeviceResolution r = Utils.getDeviceResolution(this);
        switch (r) {

        case LARGE_RESOLUTION:
            setContentView(R.layout.version_update_must_large);
            break;
        case MEDIUM_RESOLUTION:
            setContentView(R.layout.version_update_must_medium);
            break;
        case SMALL_RESOLUTION:
            setContentView(R.layout.version_update_must);
            break;
        default:
            break;
        }
        versionUpdateMust_bt_install = (Button) findViewById(R.id.install_btn);

        View.OnClickListener installListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                
                // The link is read from the launching intent when the button is clicked, not when
                // the activity is created.
                String updateLink = getIntent().getStringExtra("updateLink");
                // ACTION_VIEW lets whatever app handles the URI scheme open the link.
                Intent downloadUpdateIntent= new Intent(Intent.ACTION_VIEW,
                                Uri.parse(updateLink));
                startActivity(downloadUpdateIntent);
                // Finishing right after launching the viewer takes this screen off the back stack,
                // so Back from the viewer does not return here.
                finish();
                Log.d(TAG, "TODO install version update from " + updateLink);
            }
        };
        versionUpdateMust_bt_install.setOnClickListener(installListener);
    }

    /** Callback method that will be called of the configuration is changed in device after the activity has been created, i.e. orientation changed. **/
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Android requires the super call here, and this override adds only logging.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
    }
}

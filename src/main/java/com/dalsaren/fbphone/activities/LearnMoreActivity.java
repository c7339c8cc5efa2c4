/*
 * Shows an introductory info screen in portrait and reports to the launching activity which way
 * the user left it. onCreate and onResume both build the layout through initGui and store this
 * activity in UIUtils.currentActivity. The Next button and the Back key each finish with RESULT_OK
 * and differ only in the LEARN_MORE extra. The learn-more text opens HelpNotInAppActivity without
 * finishing this one.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.gui.UIUtils;

/**
 * Logo screen
 *
 */
public class LearnMoreActivity extends Activity {

    private static final String TAG = "LearnMore";
    /**
     * Values stored under the LEARN_MORE extra key. Both exits use RESULT_OK, so the caller must
     * read this extra (1 for Next, 2 for Back) to tell them apart.
     */
    public static int LEARN_MORE_NEXT = 1;
    public static int LEARN_MORE_BACK = 2;
    public static String LEARN_MORE = "LEARN_MORE";

    // logo Screen
    private ImageView logo_iv_logo;

    private TextView logo_tv_info;

    private Button logo_bt_next;

    private TextView logo_tv_learnMore;

    private ProgressDialog tosProgressDialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initGui();
        UIUtils.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so the layout is re-inflated and all
        // view fields and listeners are bound again.
        initGui();
        UIUtils.currentActivity = this;

    }

    private void initGui() {
        Log.i(TAG, "initGui");
        // Picks one of three layouts by screen size class. Each layout must define the four ids
        // looked up below, or findViewById returns null and the setText or listener calls fail.
        switch (Utils.getDeviceResolution(this)) {
        case SMALL_RESOLUTION:
            setContentView(R.layout.logo);
            break;
        case MEDIUM_RESOLUTION:
            setContentView(R.layout.logo_medium);
            break;
        case LARGE_RESOLUTION:
            setContentView(R.layout.logo_large);
            break;
        }

        logo_iv_logo = (ImageView) findViewById(R.id.logoIV);
        logo_bt_next = (Button) findViewById(R.id.next_logo);
        logo_tv_info = (TextView) findViewById(R.id.infoTV);
        logo_tv_learnMore = (TextView) findViewById(R.id.learn_moreTV);
        String about1 = getResources().getString(R.string.infoEN);
        // The shown text is the infoEN resource with this fixed sentence appended directly after
        // it.
        String about2 = " \"Next\" and enter your Facebook user name and password so you can start talking to your friends around the world for FREE. After you log in, we'll show you how to invite friends to join your free calling network.";
        logo_tv_info.setText(about1 + about2);
        logo_bt_next.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                nextClick();
            }
        });
        logo_tv_learnMore.setOnClickListener(new TextView.OnClickListener() {

            public void onClick(View v) {
                // Opens the help screen on top of this one; this activity stays open and sets no
                // result.
                Intent helpNotinAppIntent = new Intent(getBaseContext(), HelpNotInAppActivity.class);
                startActivity(helpNotinAppIntent);
            }
        });
    }

    private void nextClick() {
        Intent result = new Intent();
        result.putExtra(LEARN_MORE, LEARN_MORE_NEXT);
        setResult(RESULT_OK, result);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back records LEARN_MORE_BACK and finishes, then still passes the key on to the
        // superclass. Other keys go straight to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent result = new Intent();
            result.putExtra(LEARN_MORE, LEARN_MORE_BACK);
            setResult(RESULT_OK, result);
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }
}

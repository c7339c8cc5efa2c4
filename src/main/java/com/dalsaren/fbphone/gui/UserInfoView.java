package com.dalsaren.fbphone.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;

import java.util.Date;

/**
 * This class is a custom view for the user info presented in all of the activities that need a user info view.
 */

public class UserInfoView extends LinearLayout
{
	/** A convenience variable for logging */
	private static final String TAG = "UserInfoView";

     /** Maximum length of a status line */
     private static final int LINE_LENGTH = 21;

     /**
      * Length passed to Utils.fixStringFormat for the user name.
      */
     private static final int LINE_LENGTH_BOLD = 15;

     /* measurements of time in millis */
	private static final long SECOND_IN_MILLIS = 1000;

	private static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;

	private static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;

	private static final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;

	/**
	 * A year is taken as 365 days, so leap days are ignored.
	 */
	private static final long YEAR_IN_MILLIS = 365 * DAY_IN_MILLIS;


	/**
     * Ctor.
     * @param context
     * @param att
     */
	public UserInfoView(Context context, AttributeSet att)
	{
		super(context, att);
		initLayout(context);
	}

	/**
	 * This method initializes layout for the user info view and sets a standard user info
	 * @param context Activity context, which contains this view
	 */
	private void initLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_info, this);
		setStandardUserInfo();
	}

	/**
	 * This method sets local user info on UserInfoView
	 */
	public void setStandardUserInfo() {
		setUserInfo(null);
	}

	/**
	 * This method sets user info on UserInfoView
	 * @param remoteUserInfo Information about the user;
	 * if null argument is passed, set local user information
	 */
	public void setUserInfo(FBUser remoteUserInfo) {
		FBUser localUser;
		// A null argument selects the local user. If that is also null, the view is left
		// unchanged.
		if (remoteUserInfo == null) {
			localUser = VonageAdapter.getLocalUser();
		} else {
			localUser = remoteUserInfo;
		}
		if (localUser == null) {
			Log.e(TAG, "No local user");
			return;
		}

        TextView tvStatusEx = (TextView) findViewById(R.id.Textv_status_ex);
             
        // The status time is in seconds, and the long literal keeps the multiplication in 64 bits.
        // A time of 0 means none, and the time line stays empty.
        long atTime = localUser.getStatusTime() * 1000l;
            
        // Cleared first so that a previous user's time does not remain when this user has none.
        tvStatusEx.setText("");
        if (atTime != 0) {
            String atTimeString = formatStatusDate(atTime);
            tvStatusEx.setText(atTimeString
                               + ", " 
                               + getResources().getString(R.string.via_FacebookEN));
        }
        
        TextView tvUserName     = (TextView) findViewById(R.id.Textv_username);             
        
        tvUserName.setText(Utils.fixStringFormat(localUser.getName(), LINE_LENGTH_BOLD));

	   	TextView tvStatusLine1   = (TextView) findViewById(R.id.Textv_status_line1);
	   	TextView tvStatusLine2   = (TextView) findViewById(R.id.Textv_status_line2);

	   	String text = Utils.fixStringFormat(localUser.getStatus(), 100);

                String text_line1 = "";
                String text_line2 = "";
                int i = 0;
                String[] txt_tokens = text.split(" ");
                
                for (i=0; i < txt_tokens.length; i++) {
                   String tmp_line1 = text_line1;
                   tmp_line1 = tmp_line1 + " " + txt_tokens[i];
                   if (tmp_line1.length() < LINE_LENGTH) {
                       text_line1 = text_line1 + txt_tokens[i];
                       text_line1 = text_line1 + " ";
                   } else {
                      break;
                   }
                }

                // i continues from the token where the first loop stopped.
                for (;i < txt_tokens.length; i++) {
                    text_line2 = text_line2 + txt_tokens[i];
                    text_line2 = text_line2 + " ";
                }

                text_line2 = Utils.fixStringFormat(text_line2,LINE_LENGTH);
	   	   
	   	tvStatusLine1.setText(text_line1);
	   	tvStatusLine2.setText(text_line2);

        ImageView iv_pic = (ImageView) findViewById(R.id.Imagev_pic);
        if (localUser.getImage() != null) {
            // Photos are scaled to 60x60. A user with no image object gets the question mark
            // drawable directly.
            iv_pic.setImageBitmap(resizeBMP(60, 60, localUser.getImage().getBitmap()));
        } else {
            iv_pic.setImageDrawable(
                    DM.getDrawable(R.drawable.question_mark));
        }

            /**
             * Set StatusBar Bottom Icon - Facebook indicator
             */
            Drawable d_online;
            if (localUser.isOnLine()) {
                d_online = DM.getDrawable(R.drawable.online_fb);
            } else {                
                d_online = DM.getDrawable(R.drawable.offline_fb);
            }
            ImageView faceBook_iv = (ImageView) findViewById(R.id.Imagev_1);
            faceBook_iv.setImageDrawable (d_online);             
	}

	   
       /**
	 * This method resize a Bitmap according to a given vertical and horizontal size
	 * @param resX Horizontal size
	 * @param resY Vertical size
	 * @param btmp_dr Bitmap object
	 */
        private Bitmap resizeBMP(int resX, int resY, Bitmap btmp_dr)
        {
            Bitmap btmp = null;
            if (btmp_dr != null) {
                btmp = Bitmap.createScaledBitmap(btmp_dr, resX, resY, true);
            } else {
                // default picture
                Bitmap myBitmap = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(myBitmap);
                Drawable default_drawable = DM.getDrawable(R.drawable.question_mark);
                default_drawable.draw(canvas);
                btmp = Bitmap.createScaledBitmap(myBitmap, resX, resY, true);
            }
            return btmp;
        }

	/**
	 * This method formats "status at" date for presentation to user
	 * @param atTime "status at" in milliseconds
	 * @return String with formatted status date
	 */
	private String formatStatusDate(long atTime) {
		Date statusDate = new Date(atTime);
		Date now = new Date();
		String dateS = "";
		long timeDiff = now.getTime() - statusDate.getTime();

		// Calculate the "status at" date
		long years = timeDiff / YEAR_IN_MILLIS;
		timeDiff %= YEAR_IN_MILLIS;
		// Years are folded back into days, so the text never mentions years. For example, 400 days
		// ago gives years 1 with 35 days left over, and days 400.
		long days = years * 365 + timeDiff / DAY_IN_MILLIS;
		timeDiff %= DAY_IN_MILLIS;
		long hours = timeDiff / HOUR_IN_MILLIS;
		timeDiff %= HOUR_IN_MILLIS;
		long minutes = timeDiff / MINUTE_IN_MILLIS;
		timeDiff %= MINUTE_IN_MILLIS;
		long seconds = timeDiff / SECOND_IN_MILLIS;

		// Setting "status at" date to return string
		if (days == 0 && hours == 0) {
			if (minutes == 1) {
				dateS += minutes + " "
						+ getResources().getString(R.string.minuteAgoEN);
			} else {
				dateS += minutes + " "
						+ getResources()
								.getString(R.string.minutesAgoEN);
			}
		} else if (days == 0) {
			if (hours == 1) {
				dateS += hours + " "
						+ getResources().getString(R.string.hourAgo);
			} else {
				dateS += hours + " "
						+ getResources().getString(R.string.hoursAgo);
			}
		} else if (days == 1) {
			dateS += days + " "
					+ getResources().getString(R.string.dayAgo);
		} else {
			dateS += days + " "
					+ getResources().getString(R.string.daysAgo);
		}
		
		return dateS;
	}
        
}

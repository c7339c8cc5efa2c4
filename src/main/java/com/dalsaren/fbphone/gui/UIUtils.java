package com.dalsaren.fbphone.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.android.Util;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.Dispatcher;
import com.dalsaren.fbphone.FBSession;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.PopupEnabler;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.activities.OutgoingCallActivity;

/**
 *
 * Utilities specific for the UI
 */
public class UIUtils {
	/** convenience variable for logging */
	private static final String TAG = "UIUtils"; 

	/** The active call */
	public static long activeCall;
	
	/** A {@link ProgressDialog} for closing the application */
	private static ProgressDialog closeDialog;

	/** The activity currently shown */
	public static Activity currentActivity = null;
	
	/**
	 * Shows a popup message to the user
	 * @param context A context for the message
	 * @param text The text to show in the message body
	 * @param title The title of the message
	 * @param posButtonTitle The text of the button
	 * @param positiveListener An on click listener for the button
	 * @param negButtonTitle The text of the negative button
	 * @param negativeListener An on click listener for the negative button
	 */
	public static void showPopupMessage(Context context, CharSequence text, CharSequence title,
	                                                        String posButtonTitle, 
	                                                        DialogInterface.OnClickListener positiveListener,
	                                                        String negButtonTitle,
	                                                        DialogInterface.OnClickListener negativeListener) {
	        // Only the dialog's buttons can close it, because setCancelable(false) stops the back
	        // key and outside touches from dismissing it.
	        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
	        alertBuilder.setMessage(text);
	        alertBuilder.setTitle(title);
	        alertBuilder.setCancelable(false);
	        alertBuilder.setPositiveButton(posButtonTitle, positiveListener);
	        // The negative button is added only when both its title and its listener are given. If
	        // either is null, the dialog has a single button.
	        if(negButtonTitle != null && negativeListener != null) {
	            alertBuilder.setNegativeButton(negButtonTitle,negativeListener);
	        }
	        AlertDialog alert = alertBuilder.create();
	        // Resource id 0 leaves the dialog without an icon.
	        alert.setIcon(0);
	        alert.show();
	}
	
	/**
	 * Shows the invite error message to the user
	 * @param context A context where the message will be shown
	 */
        public static void showInviteMSG(Context context){       
        	CharSequence message = context.getResources().getText(R.string.label_IF_ErrorMessageApi);
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        	         @Override
        	         public void onClick(DialogInterface dialog, int whichButton) {
        	             /* User clicked OK so do nothing */        	     
        	         }
        	};
        	// This and the message helpers below pass an empty or fixed title and no negative
        	// button. The one button's listener does nothing, and clicking it just closes the
        	// dialog.
        	UIUtils.showPopupMessage(context, message, "", "OK", dialogClickListener,null,null);                
        }
        
	/**
	 * Shows "Call is in progress" message to the user
	 * @param context A context where the message will be shown
	 */
        public static void showCallInProgressMessage(Context context) {       
                CharSequence message = context.getResources().getText(R.string.inMidleOfCall);
                CharSequence title   = context.getResources().getText(R.string.inMidleOfCallTitle);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
                             /* User clicked OK so do nothing */                     
                         }
                };
                UIUtils.showPopupMessage(context, message, title, context.getResources().getString(R.string.closeEN), dialogClickListener,null,null);                
       }        
        
	/**
	 * Shows "connection error" message to the user
	 * @param context A context where the message will be shown
	 */
        public static void showConnectionErrorMessage(Context context) {       
                CharSequence message = context.getResources().getText(R.string.connectionErrorEN);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
                             /* User clicked OK so do nothing */                     
                         }
                };
                showPopupMessage(context, message, "", context.getResources().getString(R.string.closeEN), dialogClickListener, null,null);                
       }   
        
        /**
         * Shows FaceBook "connection error" message to the user
         * @param context A context where the message will be shown
         */
    public static void showFBConnectionErrorMessage(Context context) {
            CharSequence message = context.getResources().getText(R.string.fbConnectionErrorEN);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked OK so do nothing */                     
                }
            };
            showPopupMessage(context, message, "", context.getResources().getString(R.string.closeEN), dialogClickListener, null,null);
        }
	
	/**
	 * This function starts call to a contact.
	 * @param activity
	 * @param contactToCall contact to call
	 */
	public static void startCallToContact(Activity activity, FBUser contactToCall) {
        // An active call takes precedence: the user is told, and no further check or call is made.
        if (VonageAdapter.isInActiveCall()) {
    		showCallInProgressMessage(activity);
    		return;
    	} 

    	// A contact that cannot be called is dropped silently, with only a log entry.
    	if (!VonageAdapter.canBeCalled(contactToCall)) {
    		Log.d(TAG, "Contact cannot be called now");
    		return;
    	}

    	Log.d(TAG, "Start call to contact " + contactToCall);
    	String contactToCallUid = contactToCall.getUID();
    	// OutgoingCallActivity is opened only when makeCall reports success; a failed call is only
    	// logged.
    	boolean res = VonageAdapter.makeCall(contactToCall.getUID());
    	if (!res) {
    		Log.d(TAG, "Cannot place the call");
    	} else {
	    	Intent intent = new Intent();
	        intent.setClass(activity, OutgoingCallActivity.class);
	        // REORDER_TO_FRONT brings a running OutgoingCallActivity forward instead of stacking a
	        // second instance.
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        // Renaming this extra key requires renaming it wherever the extra is read.
	        intent.putExtra("remote_user_id", contactToCallUid);
	        activity.startActivity(intent);
    	}
    }
	
	/**
	 * Hides the software keyboard
	 * @param context A context to get the input method service from
	 * @param v The view that takes the focus
	 */
        public static void closeKeyBoard(Context context, View v) {
            // Focus moves to v first. The keyboard is then hidden for the window that v belongs
            // to.
            v.requestFocus();
            InputMethodManager imm= (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
       }

	/**
	 * Returns whether the device's current orientation is landscape or portrait
	 * @param context: Context
	 */
        public static int getOrientation(Context context) {
            int orientation  = context.getResources().getConfiguration().orientation;
            
            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                // Orientation data for this configuration is unspecified.
                // Derive it from the display size.
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int width  = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                
                // For example, 480x800 gives portrait, 800x480 gives landscape, and 480x480 gives
                // square, which becomes portrait below.
                if (width == height) {
                    orientation = Configuration.ORIENTATION_SQUARE;
                } else {
                    if (width < height) {
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    } else {
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }    
                }   

            }
            
            // Square and every other non-landscape value collapse to portrait, so callers only
            // ever see landscape or portrait.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
            
            return orientation;                   
       }            
   

       /**
	 * Exit Application : Clear user local session ; Exit FaceBook Session; Stop services
	 * @param activity: Parent activity
	 */
        public static void exitApplication(Activity activity) {
            // Two tasks are started. One runs the cleanup off the UI thread; the other only waits
            // five seconds and then logs.
            Log.i(TAG, "Exit application");
            // create a new Dispatcher to make sure the activity registers
            dispatcher = new Dispatcher(activity);
            ExitApplicationTask task = new ExitApplicationTask();
            task.execute();

            WaitOnExitApplicationTask wTask = new WaitOnExitApplicationTask();
            wTask.execute();
        }

        /**
         * The current activity registration in the dispatcher
         */
        private static Dispatcher dispatcher;

        /**
         * An async. task that exits the application in the background
         */
        private static class ExitApplicationTask extends AsyncTask<Void, Void, Void> {
				/**
				 * Exits the application in the background
				 * @param modes Ignored
				 * @return Null
				 */
                @Override
                protected Void doInBackground(Void... modes) {
                    Log.d(TAG,"Clear saved FBSession & cookies");
                    // The whole cleanup in exitApplication() runs on this background thread, not
                    // the UI thread.
                    exitApplication();
                    return null;
                }
        }
        private static class WaitOnExitApplicationTask extends AsyncTask<Void, Void, Void> {
            /**
             * Waits five seconds in the background
             * @param modes Ignored
             * @return Null
             */
            @Override
            protected Void doInBackground(Void... modes) {
                
                try {
                    // 5 * 1000 ms is five seconds.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException IE) {
                    // An interrupt is logged and the method still returns normally, so
                    // onPostExecute runs either way.
                    Log.e(TAG, "Interrupt in " + "WaitOnExitApplicationTask", IE);
                }
                return null;
            }

            /**
             * Executed after the wait is done
             */
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the wait and does nothing beyond logging.
                Log.d(TAG, "finish App");
                super.onPostExecute(result);
            }
        }

        /**
         * Exit Application : Clear user local session ; Exit FaceBook Session; Stop services
         */
        public static void exitApplication() {
            // Clear current session
            FBSession.clearSavedSession(VonageApplication.getContext());
            // The saved session and cookies are cleared before any service is stopped.
            com.facebook.android.Util.clearCookies(VonageApplication.getContext());
            PopupEnabler.reinit();
            // Stop Service
            VonageAdapter.stopService();
            AudioEngineConnection.stopService();
            // Stop checking is the audio engine is running
            VonageApplication.stopCheckAudioEngineServiceRunningThread();
            // This is reset last, so the application still reads as initialized until every stop
            // call above has returned.
            VonageApplication.setInitialized(false);
        }            
        
        /**
         * Shows "cannot make call" message to the user
         * @param context A context where the message will be shown
         */
        public static void showCallCannotBeMadeMessage(Context context) {
                // Same single-button pattern, with an empty title.
                CharSequence message = context.getResources().getText(R.string.cannot_make_call);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked OK so do nothing */                     
                        }
                };
                showPopupMessage(context, message, "", context.getResources().getString(R.string.closeEN), dialogClickListener, null,null);
       }            
        
        /**
         * Shows "cannot make call because 3G is disabled in the phone settings " message to the user
         * @param context A context where the message will be shown
         */
        public static void show3GDisabledMessage(Context context) {
            // Same single-button pattern, with an empty title.
            CharSequence message = context.getResources().getText(R.string.cannot_make_call_3g_disabled);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked OK so do nothing */
                }
            };
            showPopupMessage(context, message, "", context.getResources().getString(R.string.closeEN), dialogClickListener,
                             null, null);
        }        
        
    /**
     * Shows "Carrier Call is in progress" message to the user
     * @param context A context where the message will be shown
     */
    public static void showCarrierCallInProgressMessage(Context context) {
            // Same single-button pattern, with an empty title.
            CharSequence message = context.getResources().getText(R.string.inMidleOfCarrierCall);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                         /* User clicked OK so do nothing */                     
                     }
            };
            UIUtils.showPopupMessage(context, message, "", context.getResources().getString(R.string.closeEN), dialogClickListener,null,null);                
   }

}

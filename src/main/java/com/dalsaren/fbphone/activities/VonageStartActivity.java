/*
 * Runs the app's startup sequence before its main screens: a CMS client-info check that may divert
 * to an update screen, first-run learn-more and TOS screens, a Facebook session login, then
 * association of the user's device with the ARS to obtain credentials, after which it starts
 * VonageService and hands over to the invite-friends or contact-list screen, or shows an error
 * popup. The network steps run on threads started from AsyncTask bodies, and the waiting thread
 * blocks on a java.util.concurrent.Exchanger until the other side, reached through a
 * CommunicationListener built on it, hands back a result. Child screens report back through
 * onActivityResult, keyed by the request-code constants, which restarts the matching stage in a
 * new task. State is shared through fields (session, loopCount, updateLink) and through
 * SharedPreferences files named "Account" plus a language and/or the Facebook user id.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.facebook.android.Util;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.oblezo.ws.WsManager;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.dalsaren.ars.ArsException;
import com.dalsaren.ars.ArsManager;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.ars.data.UserTermsOfService;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.CommunicationListener;
import com.dalsaren.fbphone.Dispatcher;
import com.dalsaren.fbphone.FBSession;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.LoginHandler;
import com.dalsaren.fbphone.LoginResult;
import com.dalsaren.fbphone.LoginResult.Reason;
import com.dalsaren.fbphone.LogoutHandler;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.VonageService;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.servercommunication.ArsCommAssociateUserDevice;
import com.dalsaren.fbphone.servercommunication.ArsCommCreateAccountUser;
import com.dalsaren.fbphone.servercommunication.CmsCommClientInfo;
import com.dalsaren.fbphone.servercommunication.CommResult;
import com.dalsaren.fbphone.servercommunication.ServerCommunicationListener;

import java.util.Locale;
import java.util.concurrent.Exchanger;

public class VonageStartActivity extends Activity
{
  private static final String TAG = "VonageStart";
  /**
   * Created in onCreate on the main thread; messageErrorPopup posts to it so popups requested from
   * background tasks are built on that thread.
   */
  private Handler handler;
  /**
   * Facebook session for this run; because it is a field, a non-null value left by an earlier
   * doSessionLogin call skips the interactive login on the next call.
   */
  private FBSession session;
  /**
   * Monitor and result holder for the login handler: doSessionLogin waits on it and reads
   * getReason() from it when no session appeared.
   */
  private final LoginResult sync = new LoginResult();
  private Dispatcher dispatcher;
  /**
   * Connecting dialog created in onCreate; it stays null when the service was already running,
   * which is why each lifecycle method checks it.
   */
  private ProgressDialog pd = null;
  /**
   * Counts doStartFlow calls since onCreate, including its own retries and the calls made after
   * TOS screens; compared against NUMBER_OF_TRIES.
   */
  private int loopCount = 0;
  /**
   * With 3, the fourth doStartFlow call shows the connection error instead of contacting the
   * server again.
   */
  private static final int NUMBER_OF_TRIES = 3; // maximum number of start flow attempts

  /**
   * Request codes for startActivityForResult; onActivityResult switches on them to resume the
   * right stage. The 403 and 404 codes are named after the association results that lead to the
   * TOS screen.
   */
  private final static int LEARN_MORE = 9;
  private final static int TOS_RESULT_FIRST_TIME = 11;
  private static final int TOS_RESULT_403 = 10;
  private final static int TOS_RESULT_404 = 14;
  private final static int UPDATE = 13;

  /**
   * Link from the client-info result; kept so that pressing back on the learn-more screen can
   * still show the pending update.
   */
  private String updateLink;

  /**
   * Sentinel passed to CreateAccountAndStartFlowTask meaning take the TOS version already stored
   * in the user's EN_US account file rather than a literal version.
   */
  private final static String GLOBAL_TOS = "GLOBAL_TOS";

  /**
   * Does no background work; it only defers startUI to onPostExecute, which runs on the main
   * thread.
   */
  private class InitApplicationTask extends AsyncTask<Boolean, Void, Void>
  {

    @Override
    protected Void doInBackground(Boolean... arg0)
    {
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      startUI();
      super.onPostExecute(result);
    }
  }

  /**
   * Background stage run with one Boolean: false performs the client-info check first, true skips
   * it (used after a postponed update). It then branches to the first-run learn-more screen or
   * straight into doSessionLogin on this worker thread.
   */
  private class StartApplicationTask extends AsyncTask<Boolean, Void, Void>
  {

    @Override
    protected Void doInBackground(Boolean...booleans)
    {

      // Every caller in this class passes exactly one element; an empty array would throw here.
      boolean isLaunchedFromUpdate = booleans[0];

      // One-shot rendezvous between this task's thread and the thread started by
      // checkVersionInCms.
      final Exchanger<Object> cmsEx = new Exchanger<Object>();

      if (!isLaunchedFromUpdate)
      {
        checkVersionInCms(new CommunicationListener(cmsEx));

        ClientInfoResultWrapper cirw = null;
        try
        {
          // Blocks until the other thread exchanges; the object it offers, a
          // ClientInfoResultWrapper or null as doGetInfo's done() calls show, becomes cirw. If
          // interrupted, cirw stays null and the fallback path below runs.
          cirw = (ClientInfoResultWrapper) cmsEx.exchange(null);
        }
        catch (InterruptedException e)
        {
          Log.e(TAG, "Oops (ClientInfoResultWrapper)", e);
        }

        // Saving ARS URL
        if (cirw != null)
        {
          // getAu() is persisted in the shared AccountEN_US file so a later start without a
          // client-info reply can still use it.
          String arsUrl = cirw.getAu();
          SharedPreferences accountSp = getSharedPreferences("AccountEN_US", Context.MODE_PRIVATE);
          Editor editor = accountSp.edit();
          editor.putString("arsUrl", arsUrl);
          editor.commit();
        }

        if (cirw == null)
        {
          // Fallback order when no reply came: the URL saved by an earlier run, else the value
          // already held in BuildInfo.BASE_ARS_URL.
          String arsUrl = getSharedPreferences("AccountEN_US", Context.MODE_PRIVATE).getString("arsUrl", null);

          if (arsUrl == null)
          {
            Log.e(TAG, "CMS is down and no ARS URL was found in the shared preferences. Using HARDCODED value.");
            arsUrl = BuildInfo.BASE_ARS_URL;
          }

          Log.i(TAG, "Setting base ARS url to " + arsUrl);
          BuildInfo.BASE_ARS_URL = arsUrl;
        } // cirw == null
        else
        {
          // isUa() with !isCu() opens the optional update screen and ends this task, whose result
          // arrives in onActivityResult under UPDATE. With both true the critical-update screen
          // replaces this activity. Otherwise startup continues below.
          if (cirw.isUa() && !cirw.isCu())
          {
            updateLink = cirw.getUl();
            startUpdateActivity();
            return null;
          } // UPDATE

          else if (cirw.isUa() && cirw.isCu())
          {
            updateLink = cirw.getUl();
            startCricitcalUpdateActivity(cirw.getUl());
            return null;
          } // CRITICAL UPDATE
          else
          {
            Log.d(TAG, "No update available");
          }

        } // (cirw != null)

      } // isLaunchedFromUpdate

      // A first run goes through learn more and TOS before any login; a returning user logs in
      // straight away on this thread with tosAccepted false.
      if (VonageApplication.isStartedFirstTime())
      {
        // user first time
        Log.d(TAG, "Started first time - call App to sign TOS");
        startLearnMoreActivity();
      }

      else
      {
        // user not first time
        Log.d(TAG, "* not first time start *");
        doSessionLogin(dispatcher, false);
      }

      return null;

    }
  }

  /**
   * Runs doSessionLogin off the main thread; the Boolean is passed through as tosAccepted (true
   * after the first-run TOS accept, false after TOS back).
   */
  private class SessionLoginTask extends AsyncTask<Boolean, Void, Void>
  {

    @Override
    protected Void doInBackground(Boolean...tos)
    {
      doSessionLogin(dispatcher, tos[0]);
      return null;
    }
  }

  /**
   * Creates the ARS account for the local user with the given TOS version, or with the stored one
   * when the argument is GLOBAL_TOS, then continues the start flow.
   */
  private class CreateAccountAndStartFlowTask extends AsyncTask<String, Void, Void>
  {

    @Override
    protected Void doInBackground(String... tos)
    {
      FBUser localUser = VonageAdapter.getLocalUser();

      if (localUser == null)
      {
        Log.e(TAG, "local user is not set in CreateAccountAndStartFlowTask");
        // Without a local user no account can be created, so the connection error popup is shown.
        startApp(4);
      }

      else
      {
        String localUserID = localUser.getUID();
        String fbSessionKey = session.getSessionKey();
        String fbSessionSecret = session.getSessionSecret();
        String tosVersion = tos[0];

        if (GLOBAL_TOS.equals(tosVersion))
        {
          tosVersion = getSharedPreferences("Account" + "EN_US" + localUserID, Context.MODE_PRIVATE).getString(
              "tosVersion", null);
        }

        createAccountAndStartFlow(localUserID, fbSessionKey, fbSessionSecret, tosVersion);
      } // ok, user is set

      return null;
    }
  }

  /**
   * Runs doStartFlow off the main thread with its single Boolean as tosAccepted; the callers in
   * this class always pass true.
   */
  private class DoWorkFlowTask extends AsyncTask<Boolean, Void, Void>
  {

    @Override
    protected Void doInBackground(Boolean... tos)
    {
      doStartFlow(tos[0]);
      return null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    VonageApplication.setInitialized(true);

    // Calling system GC before loading application's resources.
    System.gc();
    // Lock the orientation to portrait.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    handler = new Handler();
    // The resource value only affects logging here.
    String useAlarmTimer = VonageApplication.getContext().getString(R.string.use_alarm_timer);

    Log.i(TAG, "*******************************************************************");
    Log.i(TAG, "--->>> VonageStartActivity.onCreate() [" + Integer.toHexString(hashCode()) + "], Drop 64-" + BuildInfo.ENV );

    if("1".equals(useAlarmTimer))
    {
      Log.i(TAG,"Using Android Alarms for timer tasks");

    }
    Log.i(TAG, "SDK: " + Build.VERSION.SDK + ", release: " + Build.VERSION.RELEASE + ", device: " + Build.DEVICE + ", Locale: " + Locale.getDefault().getLanguage());
    Log.i(TAG, "Brand: " + Build.BRAND + ", model: " + Build.MODEL);
    Log.i(TAG, "*******************************************************************");

    // setting notification enabled by default
    VonageAdapter.setNotificationEnabled(true);

    // When the service already runs, startup is skipped: mode 2 falls to the default branch of
    // startApp, which opens the contact list, or invite friends if LoginHandler.first is set.
    if (VonageService.isRunning())
    {
      startApp(2);
      finish();
    }
    else
    {
      pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.connectingDialogText));
      pd.setTitle(getString(R.string.connectingDialogTitle));
      // Returning true consumes every key, back included, so the dialog cannot be dismissed from
      // the keyboard while startup runs.
      pd.setOnKeyListener(new OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          return true;
        }
      });
      pd.show();
      // dispatcher and loopCount must be ready before InitApplicationTask leads into the flow that
      // uses them.
      dispatcher = new Dispatcher(this);
      loopCount = 0;
      InitApplicationTask initApp = new InitApplicationTask();
      initApp.execute(new Boolean[0]);
    }
  }

  /**
   * Runs on the main thread from InitApplicationTask: sets the splash layout, then starts the full
   * flow with the client-info check enabled (false).
   */
  private void startUI()
  {
    Log.d(TAG, "start splash view");
    initLayout();
    new StartApplicationTask().execute(new Boolean[] { false });
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Re-applies the splash layout when the activity receives a new intent.
    initLayout();
  }

  /**
   * Chooses the splash layout by device resolution class; a value matching none of the three cases
   * sets no layout.
   */
  private void initLayout()
  {
    switch (Utils.getDeviceResolution(this))
    {
    case SMALL_RESOLUTION:
      setContentView(R.layout.logo_blank);
      break;
    case MEDIUM_RESOLUTION:
      setContentView(R.layout.logo_blank_medium);
      break;
    case LARGE_RESOLUTION:
      setContentView(R.layout.logo_blank_large);
    default:
      break;
    }
  }

  /**
   * Launches the optional update screen for a result under UPDATE, passing the stored updateLink.
   */
  private void startUpdateActivity()
  {
    Intent intent = new Intent(VonageApplication.getContext(), UpdateActivity.class);
    intent.putExtra("updateLink", this.updateLink);
    startActivityForResult(intent, UPDATE);
  }

  /**
   * Hands over to the critical-update screen and finishes this activity, so no result comes back
   * and the start flow ends here.
   */
  private void startCricitcalUpdateActivity(String link)
  {
    Intent intent = new Intent(VonageApplication.getContext(), CriticalUpdateActivity.class);
    intent.putExtra("updateLink", link);
    startActivity(intent);
    finish();
  }

  private void startLearnMoreActivity()
  {
    Intent intent = new Intent(VonageApplication.getContext(), LearnMoreActivity.class);
    startActivityForResult(intent, LEARN_MORE);
  }

  /**
   * Runs on a worker thread: registers handlers, opens the database, copies sound files, obtains a
   * Facebook session (restored, or by an interactive login this thread waits for), refreshes the
   * local user and then enters doStartFlow. On failure it shows the Facebook error popup or, if
   * the user cancelled, stops the service and finishes.
   */
  private void doSessionLogin(Dispatcher dispatcher, boolean tosAccepted)
  {
    dispatcher.addHandler("login", LoginHandler.class);
    dispatcher.addHandler("logout", LogoutHandler.class);

    // Open the db (this runs on a worker thread)
    try {
      // A failure here is only logged; the flow carries on regardless.
      VonageAdapter.openDB(VonageStartActivity.this);
    } catch (Throwable t) {
      Log.d(TAG, "Open DB error!",t);
    }


    // Try to create the wav files out in the folder we've created.
    VonageAdapter.copyFileFromRawToData(this,"ringback.wav",R.raw.ringback);
    VonageAdapter.copyFileFromRawToData(this,"morse.wav",R.raw.morse);
    VonageAdapter.copyFileFromRawToData(this,"wait_call.wav",R.raw.wait_call);


    // restore session from cache
    if (VonageAdapter.isKeepMeLoggedIn())
    {
      Log.d(TAG, "restoring FB session...");
      session = FBSession.getInstanceOrRestore(this);
    }

    // try to login to facebook if session cannot be restored
    if (session == null)
    {
      Log.d(TAG, "starting FB login...");
      synchronized (sync)
      {
        try
        {
          // Object.wait requires holding sync's monitor, hence the synchronized block. The handler
          // is given sync; this thread resumes only when sync is notified or the thread is
          // interrupted, and then reads the session from FBSession.
          dispatcher.runHandler("login", sync);
          // this will pause until login comes back
          sync.wait();
        }
        catch (InterruptedException e)
        {
          Log.e(TAG, "interrupted exception", e);
        }
      }
      session = FBSession.getInstance();
      
      //If still login not succeeded - handle failure and exit
      if (session == null)
      {
        Reason reason = sync.getReason();
        Log.e(TAG, "Couldn't get the Facebook session, reason is " + reason);
        
        // Cancel resets to non-initialized, clears cookies and exits quietly; a general or
        // Facebook error shows popup mode 6; any other reason with no session throws on this
        // worker thread.
        switch (reason)
        {
          case USER_CANCELLED:
            VonageAdapter.stopService();
            VonageApplication.setInitialized(false); //return to non-initialized mode....
            Util.clearCookies(this);
            finish();
            
            return;
            
          case GENERAL_ERROR:
          case FACEBOOK_ERROR:
            startApp(6);
            return;
            
          default:
            throw new IllegalStateException("Login succeeded but we have no session!");
        }
      }      
    }
    else
    {
      Log.d(TAG, "FBSession is restored");
    }

    // Make sure that we are in a clean state before updating the local user second time
    VonageAdapter.setLocalUser(null);
    VonageAdapter.getRoster().clear();

    // update the local FB user when starting a new session
    if (!VonageService.updateLocalUser(session))
    {
      // If the local user cannot be refreshed from the session, the Facebook error popup is shown
      // and doStartFlow is not reached.
      startApp(6);
    }
    else
    {
      doStartFlow(tosAccepted);
    }
  }

  @Override
  protected void onPause()
  {
    // Hides rather than dismisses, leaving the dialog object for onResume to handle.
    if (pd != null)
    {
      pd.hide();
    }
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    Log.d(TAG, "VonageStartActivity resumed");
    // After a pause has hidden the dialog, resume dismisses it for good instead of showing it
    // again; a dialog that is still visible is left alone.
    if (pd != null && !pd.isShowing())
    {
      pd.dismiss();
    }
    super.onResume();
  }

  /**
   * Associates the local user's device in the ARS and starts the app accordingly
   * 
   * @param tosAccepted
   */
  private void doStartFlow(boolean tosAccepted)
  {
    // Runs on a worker thread and blocks it. Path: enforce the retry cap, make sure the user has a
    // stored TOS version, associate the device with the ARS on a second thread, then either branch
    // on the error code or cache the credentials, start the service and open the next screen.
    // Retries recurse into this method and each adds one to loopCount.
    Log.d(TAG, "--->>> doStartFlow, tosAccepted=" + tosAccepted + " loop count = " + loopCount);

    loopCount++;
    // Example: the first call raises loopCount to 1, two retries reach 2 and 3, and the next call
    // makes it 4, which exceeds 3 and shows the connection error.
    if (loopCount > NUMBER_OF_TRIES)
    {
      startApp(4);
    } // ARS user translation failed every request..
    else
    { // *****************************************************************************************************
      FBUser localUser = VonageAdapter.getLocalUser();

      if (localUser == null)
      {
        Log.e(TAG, "No FB local user in doStartFlow");
        startApp(4);
      }
      else
      {
        // Check if we have a TOS in terms of accounts..
        String localUserID = localUser.getUID();
        String language = "EN_US";

        // Per-user EN_US account file; a stored tosVersion marks a user who accepted the TOS
        // earlier.
        final SharedPreferences tmp = getSharedPreferences("Account" + language + localUserID, Context.MODE_PRIVATE);
        String v = tmp.getString("tosVersion", null);

        if (v == null)
        {
          Log.e(TAG, "Looks like a new user since I can't find an accepted TOS under the local user id "
              + localUserID);

          // A returning install whose user has no stored TOS: fetch the TOS and show it under
          // TOS_RESULT_404, skipping association for now. On a first-run install the TOS just
          // accepted is copied into this user's EN_US and ES_US account files instead.
          if (!VonageApplication.isStartedFirstTime())
          {
            // fetch TOS
            VonageAdapter.fetchTermsOfServiceFromArs(language);

            // call tos activity
            Intent tosIntent = new Intent(this, TosActivity.class);
            startActivityForResult(tosIntent, TOS_RESULT_404);
            return;
          }

          else
          {
            TermsOfService globalTos = VonageAdapter.getTermsOfServiceContents(language);

            // Save the TOS version in the EN_US local account
            SharedPreferences sharedPreferences = VonageApplication.getContext().getSharedPreferences(
                "Account" + "EN_US" + localUserID, Context.MODE_PRIVATE);
            globalTos.saveToPreferences(sharedPreferences);

            // Save the TOS version in the ES_US local account
            globalTos = VonageAdapter.getTermsOfServiceContents("ES_US");
            sharedPreferences = VonageApplication.getContext().getSharedPreferences(
                "Account" + "ES_US" + localUserID, Context.MODE_PRIVATE);
            globalTos.saveToPreferences(sharedPreferences);
          }

        } // ok, user has no TOS version
        else
        {
          Log.i(TAG, localUserID + " last accepted TOS version is " + v);
        }

        // trying to get credentials from ARS
        final Exchanger<Object> invitationEx = new Exchanger<Object>();

        // localUserID is captured by this Runnable, so it must stay unchanged after assignment.
        Runnable command = new Runnable()
        {
          public void run()
          {
            doAssociateUserDevice(new CommunicationListener(invitationEx), localUserID);
          }
        };
        
        try{
          // Association runs on its own thread while this one waits in exchange below; both sides
          // must use the same invitationEx.
          new Thread(command).start();
        }
        catch(Exception e)
        {
          Log.e(TAG, "Error while associating the user device in the ARS");
        }

        // Got the credentials:
        Credentials credentials = null;
        try
        {
          // Receives what doAssociateUserDevice passed to done(): Credentials (possibly null) on
          // success, a CommResult for 403, 404 or 500, or null on FAILURE. A null res passes
          // neither instanceof test and falls through with credentials null, leaving
          // saveCredentialsInCache to choose the mode from cached data.
          Object res = invitationEx.exchange(null);

          if (res instanceof Credentials)
          {
            credentials = (Credentials) res;
            Log.i(TAG, "user successfuly associated");

            // tosAccepted true means the TOS was accepted in this run, so the versions are stored
            // now and postToWall is reset to false, which makes saveCredentialsInCache return mode
            // 1 and open invite friends.
            if (tosAccepted)
            {
              // this is a first-time user, so we need to put the TOS
              // version in the local account id preferences.
              Log.i(TAG, "first time user, save TOS");
              saveTosToPreferences(localUserID);

              // Post to wall preference is set to off.
              Editor editor = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE).edit();
              editor.putBoolean("postToWall", false);
              editor.commit();

            }
          }
          else
          {
            // Couldn't get credentials, for example one of the following errors has happened:
            Log.i(TAG, "user unsuccessfuly associated");
            if (res instanceof CommResult)
            {
              CommResult result = (CommResult) res;
              switch (result)
              {
              // SUCCESS and FAILURE retry the whole flow by recursion; the loopCount cap bounds
              // it.
              case SUCCESS:
              {
                Log.i(TAG, "error code SUCCESS, no credentials");
                doStartFlow(tosAccepted);
                return;
              }

              // The TOS is refetched and shown again; on accept onActivityResult sends the version
              // with putTos and reruns this flow with tosAccepted true.
              case ERROR_CODE_403:
              {
                Log.i(TAG, "error code 403 --> Forbidden");
                // refetch the tos
                VonageAdapter.fetchTermsOfServiceFromArs("EN_US");

                // show TOS again
                Intent tosIntent = new Intent(this, TosActivity.class);
                startActivityForResult(tosIntent, TOS_RESULT_403);
                return;
              }

              // When the TOS was already accepted in this run, the account is created straight
              // away with the current EN_US version; otherwise the TOS screen is shown and
              // acceptance leads to account creation.
              case ERROR_CODE_404:
              {
                Log.i(TAG, "error code 404 --> Not found");
                if (tosAccepted)
                {
                  final TermsOfService globalTos = VonageAdapter.getTermsOfServiceContents("EN_US");
                  new CreateAccountAndStartFlowTask().execute(new String[] { globalTos.getVersion() });
                  return;
                }

                VonageAdapter.fetchTermsOfServiceFromArs("EN_US");

                // call tos activity
                Intent tosIntent = new Intent(this, TosActivity.class);
                startActivityForResult(tosIntent, TOS_RESULT_404);
                return;

              }

              case ERROR_CODE_500:
              {
                Log.i(TAG, "error code 500 --> Server error");
                startApp(4);
                return;
              }

              case FAILURE:
              {
                Log.i(TAG, "error code FAILURE");
                doStartFlow(tosAccepted);
                return;
              }
              }
            }
          }

          if (credentials != null)
          {
            String uniqueIdentifierValue = credentials.getUniqueIdentifierValue();
            WsManager.getInstance().setUniqueUserIdentifier(uniqueIdentifierValue);
          }

        } // process credential
        catch (InterruptedException e)
        {
          Log.e(TAG, "Oops (Credentials)", e);
        }

        // A null credentials value here (interrupt, FAILURE, or success without credentials) lets
        // the cached "user" entry decide between mode 2 and mode 4.
        int mode = saveCredentialsInCache(localUserID, credentials);

        // The service is started for every mode computed above, including 4, before startApp shows
        // the next screen or the error.
        Intent startService = new Intent(this, VonageService.class);
        startService(startService);
        startApp(mode);
      }
    } // *****************************************************************************************************
  }

  /**
   * Runs doCreateAccount on a new thread and waits on invitationEx for its result, which is only
   * logged; whatever the outcome, the flow then reruns as DoWorkFlowTask with tosAccepted true,
   * where association decides success.
   */
  private void createAccountAndStartFlow(String localUserID, String fbSessionKey, String fbSessionSecret,
      String tosVersion)
  {
    final Exchanger<Object> invitationEx = new Exchanger<Object>();
    Log.d(TAG, "createAccount() uid=" + localUserID + " tosVersion=" + tosVersion);

    Runnable command = new Runnable()
    {
      public void run()
      {
        doCreateAccount(new CommunicationListener(invitationEx), localUserID, fbSessionKey, fbSessionSecret,
            tosVersion);
      }
    };

    try{
      new Thread(command).start();
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while creating the user account in the ARS");
    }

    // Will do work flow but this time with "true"
    try
    {
      // Any exception here, an interrupt included, is logged and the flow continues.
      Object res = invitationEx.exchange(null);
      if (res instanceof CommResult)
      {
        CommResult result = (CommResult) res;

        if (result == CommResult.SUCCESS)
        {
          Log.i(TAG, "Account successfully created");
        }
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "Couldn't create account", e);
    }

    new DoWorkFlowTask().execute(new Boolean[] { true });

  }

  /**
   * Save the EN_US and ES_US terms of service under the local user id
   * 
   * @param localUserID
   */
  private void saveTosToPreferences(String localUserID)
  {
    // Copies the current TOS contents for both languages into the per-user EN_US and ES_US account
    // files, the same names doStartFlow reads tosVersion from.
    SharedPreferences localAccountENUS = getSharedPreferences("AccountEN_US" + localUserID, Context.MODE_PRIVATE);

    TermsOfService tmp = VonageAdapter.getTermsOfServiceContents("EN_US");
    tmp.saveToPreferences(localAccountENUS);

    tmp = VonageAdapter.getTermsOfServiceContents("ES_US");
    SharedPreferences localAccountESUS = getSharedPreferences("AccountES_US" + localUserID, Context.MODE_PRIVATE);
    tmp.saveToPreferences(localAccountESUS);
  }

  /**
   * Bootstrap the valid creds bits from server into our local sp..
   * 
   * @param localUserID
   * @param credentials
   * @return the start mode for startApp
   */
  private int saveCredentialsInCache(String localUserID, Credentials credentials)
  {
    // Mode table: no new credentials and no cached "user" gives 4 (connection error); no new
    // credentials but a cached user gives 2; new credentials are saved and give 1 when postToWall
    // is false, else 2. Example: after a first-time TOS accept postToWall is false, so the result
    // is 1, and postToWall is then set true so the next start yields 2.
    SharedPreferences credentialsSp = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
    String user = credentialsSp.getString("user", null);

    int mode = 0;

    if (credentials == null && user == null)
    {
      Log.e(TAG, "ARS is down and it's a new user, so we cannot create it. Bye bye.");
      mode = 4;
    }
    else
    {
      if (credentials == null)
      {
        Log.e(TAG, "ARS is down and it's not a new user (" + user + "). Using cached credentials.");
        mode = 2;
      }
      else
      {
        Log.d(TAG, "Saving credentials");

        Log.d(TAG, "Saving them to Account" + localUserID);
        credentials.saveToPreferences(credentialsSp);
        // Same file as credentialsSp, opened again under the same name.
        SharedPreferences postToWallSP = getSharedPreferences("Account" + localUserID, Context.MODE_PRIVATE);
        boolean postToWall = postToWallSP.getBoolean("postToWall", false);
        if (postToWall != true)
        {
          mode = 1;
        }
        else
        {
          mode = 2;
        }
        // postToWall is forced true after each save, so mode 1 appears only when it was false
        // before this call.
        Editor editor = postToWallSP.edit();
        editor.putBoolean("postToWall", true);
        editor.commit();
      }
    }
    return mode;
  }

  /**
   * start up the app according to the given mode
   * 
   * @param mode
   */
  private void startApp(int mode)
  {

    // Routes on mode: 1 marks the app as started and opens invite friends; 3 and 4 show the
    // connection error; 5 shows the cancelled popup; 6 shows the Facebook error; anything else, 0
    // and 2 included, opens invite friends when LoginHandler.first is set and the contact list
    // otherwise. Popup cases leave this activity open until the user closes the popup.
    Intent intent = null;

    switch (mode)
    {
    // Showing the Invite Friends page.
    case 1:
      VonageApplication.setStartedNotFirstTime();

      // Changing the status of the first variable to false.
      LoginHandler.first = false;
      intent = new Intent(this, InviteFriendsActivity.class);
      // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the target screen to
      // the front instead of stacking a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
      finish();
      break;

    // Showing Connection Error dialogue - exit.
    case 4:
    case 3:
      // The popups post to handler, so startApp may be called from worker threads as well as the
      // main thread.
      String connectionErrorMessage = getResources().getString(R.string.connectionErrorEN);
      String connectionErrorTitle = getResources().getString(R.string.connectionError);

      messageErrorPopup(connectionErrorMessage, connectionErrorTitle);

      break;

    case 5:
      String connectionErrorMessageCancel = getResources().getString(R.string.connectionErrorEN);
      String titleCancelled = getResources().getString(R.string.cancelled);

      messageErrorPopup(connectionErrorMessageCancel, titleCancelled);
      break;

    case 6:
      String messageError = getResources().getString(R.string.fbConnectionErrorEN);
      String titleError = getResources().getString(R.string.fbServerError);

      messageErrorPopup(messageError, titleError);
      break;

    default:

      // User first time scenario.
      if (LoginHandler.first)
      {
        // Starting the Invite Friends intent.
        intent = new Intent(this, InviteFriendsActivity.class);
        LoginHandler.first = false;
        Log.d(TAG, "first is set to off");
      }
      else
      {
        intent = new Intent(this, ContactListActivity.class);
      }

      VonageApplication.setStartedNotFirstTime();
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Shown when the first-run TOS screen reports an error; the positive button exits the
   * application and finishes, while the negative listener does nothing.
   */
  private void showCannotLoginDialog()
  {
    // Opening a dialog messages to notify the user.
    CharSequence message = getResources().getText(R.string.cannotLogin);
    String btnTxt = getResources().getString(R.string.closeEN);

    DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // Un-binding services.
        UIUtils.exitApplication(VonageStartActivity.this);

        // Finishing the current activity.
        finish();
      }
    };

    DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // nothing
      }
    };

    UIUtils.showPopupMessage(VonageStartActivity.this, message, "", btnTxt, posListener, "", negListener);
  }

  /**
   * Resumes the flow after each child screen. Branches test both RESULT_OK and an int extra, and
   * within each request code any unmatched combination finishes this activity.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d(TAG, "VonageStartActivity onActivityResult, requestCode was " + requestCode + " resultCode is "
        + resultCode);

    switch (requestCode)
    {
    case LEARN_MORE:
      // NEXT leads to the first-time TOS screen; BACK shows an update kept in updateLink by the
      // client-info check, or finishes.
      if (resultCode == RESULT_OK
          && data.getIntExtra(LearnMoreActivity.LEARN_MORE, -1) == LearnMoreActivity.LEARN_MORE_NEXT)
      { // learn more ok was pressed - show tos activity
        Intent tosIntent = new Intent(this, TosActivity.class);
        startActivityForResult(tosIntent, TOS_RESULT_FIRST_TIME);
        return;
      }
      else if (resultCode == RESULT_OK
          && data.getIntExtra(LearnMoreActivity.LEARN_MORE, -1) == LearnMoreActivity.LEARN_MORE_BACK)
      { // learn more back was pressed - show pending update or kill application
        Log.d(TAG, "Learn more back was pressed");

        if (updateLink != null)
        {
          // an update notification is waiting for us.
          startUpdateActivity();
        }
        else
        {
          finish();
        }
      }
      else
      {
        // ok, some other error happened with TOS flow - kill application
        finish();
      }
      break;

    case UPDATE:
      // VIEW_LATER equal to 1 means the update was postponed, so the start task runs again with
      // true to skip the client-info check that would offer it again.
      if (resultCode == RESULT_OK && data.getIntExtra("VIEW_LATER", -1) == 1)
      { // update was postponed - continue the start up
        StartApplicationTask startApp = new StartApplicationTask();
        startApp.execute(new Boolean[] { true });
        return;
      }
      else
      {
        finish();
      }
      break;

    case TOS_RESULT_403:
      // putTos runs here on the main thread before the retry task starts; the retry passes
      // tosAccepted true, so a successful association saves the TOS and resets postToWall.
      if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_ACCEPT)
      { // user accepted tos - next time will not ask
        // put new TOS version only
        putTos();

        // do work flow
        DoWorkFlowTask doWork = new DoWorkFlowTask();
        doWork.execute(new Boolean[] { true });
      }
      else
      { // ok, some other error happened with TOS flow - kill application
        finish();
      }
      break;

    case TOS_RESULT_404:
      if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_ACCEPT)
      { // user accepted tos - next time will not ask
        // GLOBAL_TOS tells the task to read the version from the user's EN_US account file.
        new CreateAccountAndStartFlowTask().execute(new String[] { GLOBAL_TOS });
      }
      else if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_BACK)
      {
        // tos back was pressed - clear cookies and log in again
        Log.d(TAG, "TOS back was pressed (TOS_RESULT_404)");

        Util.clearCookies(this);

        // session login
        SessionLoginTask sessionLogin = new SessionLoginTask();
        sessionLogin.execute(new Boolean[] { false });
      }
      else if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_DECLINE)
      {
        // tos decline was pressed - clear cookies and exit.
        Log.d(TAG, "TOS decline was pressed (TOS_RESULT_404)");

        Util.clearCookies(this);
        finish();
      }
      else
      {
        // ok, some other error happened with TOS flow - kill application
        finish();
      }
      break;

    case TOS_RESULT_FIRST_TIME:
      if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_ACCEPT)
      { // user accepted tos - log in

        // session login
        SessionLoginTask sessionLogin = new SessionLoginTask();
        // tosAccepted true carries the first-run acceptance through doSessionLogin into
        // doStartFlow, which stores the TOS once association succeeds.
        sessionLogin.execute(new Boolean[] { true });
      }
      else if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_BACK)
      { // tos back was pressed - go back to learn more
        Log.d(TAG, "TOS back was pressed (TOS_RESULT_FIRST_TIME)");

        startLearnMoreActivity();
      }
      else if (resultCode == RESULT_OK && data.getIntExtra(TosActivity.TOS_RESULT, -1) == TosActivity.TOS_ERROR)
      { // tos error - tell the user we cannot log in
        Log.d(TAG, "TOS error (TOS_RESULT_FIRST_TIME)");

        showCannotLoginDialog();
      }
      else
      {
        // ok, some other error happened with TOS flow - kill application
        finish();
      }
      break;

    }
  }

  /**
   * Put terms of service on ARS
   */
  private void putTos()
  {
    // Reads the accepted version from the user's EN_US account file and sends it with the build's
    // application name, version and key through ArsManager. A missing local user and an
    // ArsException are both only logged, so the caller's flow continues either way.
    try
    {
      FBUser localUser = VonageAdapter.getLocalUser();

      if (localUser == null)
      {
        Log.e(TAG, "No FB local user, cannot put the user TOS");
      }
      else
      {
        String apiVersion = "1.0";
        String localUserId = localUser.getUID();
        String language = "EN_US";
        SharedPreferences sharedPreferences = VonageApplication.getContext().getSharedPreferences(
            "Account" + language + localUserId, Context.MODE_PRIVATE);
        TermsOfService tos = new TermsOfService(sharedPreferences);
        String tosVersion = tos.getVersion();
        String clientSecret = BuildInfo.ARS_KEY;
        String appName = BuildInfo.APPLICATION_NAME;
        String appVersion = BuildInfo.APPLICATION_VERSION;
        String service = null;
        String userType = "FB";

        UserTermsOfService userTos = new UserTermsOfService(apiVersion, localUserId, tosVersion, clientSecret,
            appName, appVersion, language, service, localUserId, userType);
        ArsManager.getInstance().setUserTos(userTos);
      }

    }
    catch (ArsException e)
    {
      Log.e(TAG, "putTos error - " + e.getErrorResponse(), e);
    }
  }

  /**
   * Check if updated avilable. CMS has a column that explains if version is outdated and if update is critical. To be shown on start up!
   * 
   * @param listener
   */
  public void checkVersionInCms(final ServerCommunicationListener listener)
  {
    // Starts doGetInfo on a new thread and returns at once; the outcome reaches the caller only
    // through the listener.
    Runnable command = new Runnable()
    {
      public void run()
      {
        doGetInfo(listener);
      }
    };
    try{
      new Thread(command).start();
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while checking version in CMS");
    }
  }

  /**
   * @param serverCommunicationListener
   */
  private void doGetInfo(final ServerCommunicationListener serverCommunicationListener)
  {
    // Calling run() directly executes CmsCommClientInfo on the current thread against
    // BuildInfo.BASE_CMS_URL; its callback reduces the outcome to one done() call carrying null on
    // FAILURE or the wrapper, which may itself be null.
    ServerCommunicationListener cmsListener = new ServerCommunicationListener()
    {
      public void done(Object comm)
      {
        CmsCommClientInfo cmsCommClientInfo = (CmsCommClientInfo) comm;
        if (cmsCommClientInfo.getResult() == CommResult.FAILURE)
        {
          Log.e(TAG, "CmsCommClientInfo FAILURE");
          serverCommunicationListener.done(null);
        }
        else
        {
          ClientInfoResultWrapper cirw = cmsCommClientInfo.getClientInfoResultWrapper();
          if (cirw == null)
          {
            Log.e(TAG, "CmsCommClientInfo failed!!!");
          }
          serverCommunicationListener.done(cirw);
        }
      }
    };

    Runnable runnable = new CmsCommClientInfo(cmsListener, BuildInfo.BASE_CMS_URL,this);

    runnable.run();
  }

  /**
   * @param serverCommunicationListener
   */
  private static void createAccountAndAssociateDevice(final ServerCommunicationListener serverCommunicationListener, final String fbUserId,
      final String sessionKey, final String sessionSecret, final String tosVersion)
  {
    // Starts doCreateAccount on a new thread with the given arguments and returns without waiting.
    Runnable command = new Runnable()
    {
      public void run()
      {
            doCreateAccount(serverCommunicationListener, fbUserId, sessionKey, sessionSecret, tosVersion);
      }
    };

    try{
      new Thread(command).start();
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while creating the account in the ARS");
    }
  }

  /**
   * @param serverCommunicationListener
   * @param fbUserId
   * @param sessionKey
   * @param sessionSecret
   * @param tosVersion
   */
  private static void doCreateAccount(final ServerCommunicationListener serverCommunicationListener,
      final String fbUserId, final String sessionKey, final String sessionSecret, final String tosVersion)
  {
    // Sets ArsManager's base URL from BuildInfo before running ArsCommCreateAccountUser on the
    // current thread; the callback passes null for FAILURE and the CommResult otherwise, so
    // createAccountAndStartFlow sees either null or a CommResult.
    ServerCommunicationListener arsListener = new ServerCommunicationListener()
    {
      public void done(Object comm)
      {
        ArsCommCreateAccountUser arsComm = (ArsCommCreateAccountUser) comm;
        if (arsComm.getResult() == CommResult.FAILURE)
        {
          Log.e(TAG, "ArsCommCreateAccountUser FAILURE in doCreateAccount");
          serverCommunicationListener.done(null);
        }
        else
        {
          serverCommunicationListener.done(arsComm.getResult());
        }
      }
    };

    ArsManager.getInstance().setBaseUrl(BuildInfo.BASE_ARS_URL);
    Runnable runnable = new ArsCommCreateAccountUser(arsListener, fbUserId, sessionKey, sessionSecret, tosVersion);
    runnable.run();
  }

  /**
   * @param serverCommunicationListener
   */
  public static void 	doAssociateUserDevice(final ServerCommunicationListener serverCommunicationListener, final String fbUserId)
  {

    // Runs ArsCommAssociateUserDevice on the current thread against BuildInfo.BASE_ARS_URL and
    // maps its result for doStartFlow: SUCCESS hands over the Credentials (null if none came
    // back), 403, 404 and 500 hand over the CommResult itself, and FAILURE hands over null. Each
    // listed case calls done() once, which releases the thread waiting on the exchanger.
    ServerCommunicationListener arsListener = new ServerCommunicationListener()
    {
      public void done(Object comm)
      {
        ArsCommAssociateUserDevice arsComm = (ArsCommAssociateUserDevice) comm;
        CommResult result = arsComm.getResult();
        switch (result)
        {
        case SUCCESS:
        {
          Credentials credentials = arsComm.getCredentials();
          if (credentials == null)
          {
            Log.e(TAG, "ArsCommAssociateUserDevice failed!!!");
          }

          serverCommunicationListener.done(credentials);
          break;
        }
        case ERROR_CODE_403:
        {
          Log.e(TAG, "ArsCommAssociateUserDevice returned error 403: Forbidden");
          serverCommunicationListener.done(result);
          break;
        }
        case ERROR_CODE_404:
        {
          Log.e(TAG, "ArsCommAssociateUserDevice returned error 404: Not found");
          serverCommunicationListener.done(result);
          break;
        }
        case ERROR_CODE_500:
        {
          Log.e(TAG, "ArsCommAssociateUserDevice returned error 500: Internal server error");
          serverCommunicationListener.done(result);
          break;
        }
        case FAILURE:
        {
          Log.e(TAG, "ArsCommAssociateUserDevice FAILURE in doAssociateUserDevice");
          serverCommunicationListener.done(null);
          break;
        }

        }
      }
    };


    Runnable runnable = new ArsCommAssociateUserDevice(arsListener, BuildInfo.BASE_ARS_URL , fbUserId,VonageApplication.getContext());
    runnable.run();
  }

  @Override
  protected void onDestroy()
  {
    Log.i(TAG, "onDestroy");
    // Dismissed here so the dialog does not outlive the activity's window.
    if (pd != null)
    {
      pd.dismiss();
    }

    DM.clear();

    super.onDestroy();
  }

  /**
   * Posts to handler because callers may run on worker threads and the dialog must be built on the
   * main thread. Closing the popup exits the application and finishes this activity.
   */
  private void messageErrorPopup(final String message, final String title)
  {
    // Returning to the main thread in order to access the UI.
    handler.post(new Runnable()
    {

      public void run()
      {

        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // Un-binding services.
            UIUtils.exitApplication(VonageStartActivity.this);

            finish();
          }
        };

        UIUtils.showPopupMessage(VonageStartActivity.this, message, title, getResources().getString(R.string.closeEN), posListener, null, null);
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    LoginHandler.configurationChanged();
  }
}

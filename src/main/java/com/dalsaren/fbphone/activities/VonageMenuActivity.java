/*
 * Base activity for the tabbed screens: on each resume it builds the four-button tab bar,
 * highlights the tab that matches the concrete subclass, and keeps the buttons disabled until a
 * short background delay ends. Tapping a tab clears the shared history stack and starts that tab's
 * activity. While resumed, it listens for SIP login and XMPP connection changes and posts them to
 * a UI handler, which shows one error popup when a link that had been up goes down, but only once
 * `PopupEnabler.popupsEnabled` is set. Static helpers start the detail, chat and call-info screens
 * with their extras.
 */
package com.dalsaren.fbphone.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.PopupEnabler;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;

public class VonageMenuActivity extends VonageActivity {

  private final static int CONTACTS = 1;
  private final static int CALLS = 2;
  private final static int MESSAGES = 3;
  private final static int ACCOUNT = 4;

  private Handler menuHandler;
  private ImageButton tabAccount;
  private ImageButton tabMessages;
  private ImageButton tabContacts;
  private ImageButton tabCalls;
  /**
   * Static, so the choice is shared by every instance and survives moving from one tab activity to
   * the next; `onCreate` and the tab clicks both write it.
   */
  private static int selectedTab = CONTACTS;

  private static final String TAG = "VonMenuAct";

  /**
   * May be called off the UI thread, so the check is posted to `menuHandler`, which `onCreate`
   * built on the thread that created the activity, and the error popup is shown there.
   */
  CallBackHandler.FBXmppConnectionChangedCallback fBXmppConnectionChangedCallback =

  new CallBackHandler.FBXmppConnectionChangedCallback() {

    @Override
    public void xmppConnectionChanged(final boolean connected) {
      Log.d(TAG, "***GUI*** sip Login State Changed");
      if (PopupEnabler.popupsEnabled) {
        menuHandler.post(new Runnable() {

          @Override
          public void run() {
            checkFBMenuConnection(connected);
          }
        });
      }
    }
  };

  CallBackHandler.FBSipLoginStateChangedCallback fbLoginStateChanged = new CallBackHandler.FBSipLoginStateChangedCallback() {

    @Override
    public void sipLoginStateChanged(final boolean connected) {
      if (PopupEnabler.popupsEnabled) {
        menuHandler.post(new Runnable() {

          @Override
          public void run() {
            checkSipMenuConnection(connected);

          }
        });
      }
    }

  };

  /**
   * Edge-triggered: `Utils.sipChanged` records that SIP was seen connected. The sequence true,
   * false, false sets the flag, shows the popup once and clears the flag, then shows nothing for
   * the second false.
   */
  private void checkSipMenuConnection(boolean connected) {
    if (connected) {
      Utils.sipChanged = true;
    } else {
      if (Utils.sipChanged) {
        Utils.sipChanged = false;
        UIUtils.showConnectionErrorMessage(this);
      }
    }
  }

  /**
   * Same edge-triggered scheme as the SIP check, with its own flag `Utils.xmppChanged` and the
   * social-network error popup.
   */
  private void checkFBMenuConnection(boolean connected) {
    if (connected) {
      Utils.xmppChanged = true;
    } else {
      if (Utils.xmppChanged) {
        Utils.xmppChanged = false;
        UIUtils.showFBConnectionErrorMessage(this);
      }
    }
  }

  /**
   * Fires when popups become enabled and rechecks the live state, so a drop that happened while
   * popups were off still gives one message if the flag had been set.
   */
  private PopupEnabler.PopupEnableInterface popupEnabledListener = new PopupEnabler.PopupEnableInterface() {

    @Override
    public void popupsEnabled() {
      Log.d(TAG, "popups enabled");
      if (PopupEnabler.popupsEnabled) {
        checkSipMenuConnection(VonageAdapter.isRegistered());
        checkFBMenuConnection(VonageAdapter.isXmppOpen());
      }
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    initLayout();
    UIUtils.currentActivity = this;

    // Checks the current state before registering, because a change that happened while paused
    // never reached the unregistered callbacks.
    if (PopupEnabler.popupsEnabled) {
      checkSipMenuConnection(VonageAdapter.isRegistered());
      checkFBMenuConnection(VonageAdapter.isXmppOpen());
    }

    PopupEnabler.registerPopupListener(popupEnabledListener);
    CallBackHandler.registerFBSipLoginStateChangedCallback(fbLoginStateChanged);
    CallBackHandler.registerFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Mirrors the registrations in `onResume`, so callbacks only reach the activity in the
    // foreground.
    PopupEnabler.unregisterPopupListener(popupEnabledListener);
    CallBackHandler.unregisterFBSipLoginStateChangedCallback(fbLoginStateChanged);
    CallBackHandler.unregisterFBXmppConnectionChangedCallback(fBXmppConnectionChangedCallback);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    menuHandler = new Handler();

    // -1 marks "not yet started", so only the first tab activity created in the process stamps the
    // start time and starts the popup-enable task.
    if (PopupEnabler.startFirstTime == -1) {
      PopupEnabler.startFirstTime = System.currentTimeMillis();
      PopupEnabler.startPopupEnableTask();
    }

    // Subclasses not listed here, such as a chat list, leave `selectedTab` as the previous screen
    // set it.
    if (this instanceof ContactListActivity) {
      selectedTab = CONTACTS;
    } else if (this instanceof MessageListActivity) {
      selectedTab = MESSAGES;
    } else if (this instanceof MyAccountActivity) {
      selectedTab = ACCOUNT;
    } else if (this instanceof CallListActivity) {
      selectedTab = CALLS;
    }
    UIUtils.currentActivity = this;

  }

  /**
   * `EnableButtonsTask` is started before the buttons exist, but its `onPostExecute` is delivered
   * on the UI thread after this method returns. So the `enableButtons(false)` at the end always
   * runs first, and the re-enable comes about 600 ms later.
   */
  private void initLayout() {
    (new EnableButtonsTask()).execute();
    // assign buttons
    tabAccount = (ImageButton) findViewById(R.id.tab_account);

    // set listeners
    tabAccount.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        selectedTab = ACCOUNT;
        gotoTab(tabAccount);
      }
    });

    tabMessages = (ImageButton) findViewById(R.id.tab_messages);
    tabMessages.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        selectedTab = MESSAGES;
        gotoTab(tabMessages);

      }
    });

    tabContacts = (ImageButton) findViewById(R.id.tab_contacts);
    tabContacts.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectedTab = CONTACTS;
        gotoTab(tabContacts);

      }
    });

    tabCalls = (ImageButton) findViewById(R.id.tab_calls);
    tabCalls.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        selectedTab = CALLS;
        gotoTab(tabCalls);

      }
    });
    // All four icons are first reset to their unselected drawable for the current orientation (the
    // `land_` set in landscape). The switch below then overwrites only the selected tab.
    int selectedI=UIUtils.getOrientation(this);
    // adjust the selected and unselected Tabs passing in activity
    if(selectedI==Configuration.ORIENTATION_LANDSCAPE){
    	tabContacts.setImageDrawable(DM.getDrawable(R.drawable.land_tab_contacts));
        tabCalls.setImageDrawable(DM.getDrawable(R.drawable.land_tab_calls));
        tabMessages.setImageDrawable(DM.getDrawable(R.drawable.land_tab_messages));
        tabAccount.setImageDrawable(DM.getDrawable(R.drawable.land_tab_account));
    }else{
    	tabContacts.setImageDrawable(DM.getDrawable(R.drawable.tab_contacts));
        tabCalls.setImageDrawable(DM.getDrawable(R.drawable.tab_calls));
        tabMessages.setImageDrawable(DM.getDrawable(R.drawable.tab_messages));
        tabAccount.setImageDrawable(DM.getDrawable(R.drawable.tab_account));
    }
    

    switch (selectedTab) {
    case CONTACTS:
    	if(selectedI==Configuration.ORIENTATION_LANDSCAPE){
    		tabContacts.setImageDrawable(DM.getDrawable(R.drawable.land_tab_contacts_selected));	
    	}else{
    		tabContacts.setImageDrawable(DM.getDrawable(R.drawable.tab_contacts_selected));
    	}
      
      break;
    case CALLS:
    	 if(selectedI==Configuration.ORIENTATION_LANDSCAPE){
     		tabCalls.setImageDrawable(DM.getDrawable(R.drawable.land_tab_calls_selected));	
     	}else{
     		tabCalls.setImageDrawable(DM.getDrawable(R.drawable.tab_calls_selected));
     	}
      
      break;
    case MESSAGES:
    	 if(selectedI==Configuration.ORIENTATION_LANDSCAPE){
      		tabMessages.setImageDrawable(DM.getDrawable(R.drawable.land_tab_messages_selected));	
      	}else{
      		tabMessages.setImageDrawable(DM.getDrawable(R.drawable.tab_messages_selected));
      	}
      
      break;
    case ACCOUNT:
    	if(selectedI==Configuration.ORIENTATION_LANDSCAPE){
    		tabAccount.setImageDrawable(DM.getDrawable(R.drawable.land_tab_account_selected));
    	}else{
    		tabAccount.setImageDrawable(DM.getDrawable(R.drawable.tab_account_selected));
    	}
      
      break;
    }

    // Blocks taps until the delay task ends, so a burst of clicks cannot start several tab
    // activities.
    enableButtons(false);

  }
  
 

  /**
   * The background step only waits, and the UI-thread completion turns the tabs back on.
   */
  private class EnableButtonsTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      enableButtons(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
      Object object = new Object();
      synchronized (object) {
        try {
          // Nothing calls notify on this private monitor, so this acts as a 600 ms sleep. An
          // interrupt is logged and ends the wait early.
          object.wait(600);
        } catch (Exception e) {
          Log.e(TAG, "", e);
        }

      }
      return null;
    }

  }

  /**
   * @param button
   *          - clicked tab
   */
  private void gotoTab(ImageButton button) {
    Intent intent = new Intent();
    Log.i(TAG, "Tab clicked");
    // Matches by reference against the button fields assigned in `initLayout`.
    if (button == tabAccount) {
      intent.setClass(this, MyAccountActivity.class);
    } else if (button == tabMessages) {
      intent.setClass(this, MessageListActivity.class);
    } else if (button == tabContacts) {
      intent.setClass(this, ContactListActivity.class);
    } else if (button == tabCalls) {
      intent.setClass(this, CallListActivity.class);
    }
    // CLEARS HISTORY STACK
    historyStack.clear();

    // AND CHANGES TABS
    startActivity(intent);
  }


  /**
   * Only a `ChatListActivity` rebuilds the tab bar here to swap in the drawables for the new
   * orientation. Other screens keep their icons until the next resume.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // if the activity is chatListActivity we set the layout again
    if (this instanceof ChatListActivity) {
    	Log.d(TAG, "Setting new layout for chatListActivity");
        initLayout();
    }
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Only a `CallListActivity` or `MessageListActivity` caller gets an intent. For any other caller
   * the intent stays null, the `putExtras` call throws, and the catch logs it, so nothing starts.
   */
  public static void startContactDetailsActivity(final Activity currentActivity, String selectedUserId) {
    Intent intent = null;
    if (currentActivity instanceof CallListActivity) {
      intent = new Intent(currentActivity, ContactDetailsActivity.class);
    } else if (currentActivity instanceof MessageListActivity) {
      intent = new Intent(currentActivity, ContactDetailsActivity.class);
    }
    try {
      Bundle b = new Bundle();
      // The receiving screen reads the id under the key `"user_id"`.
      b.putString("user_id", selectedUserId);
      intent.putExtras(b);
      currentActivity.startActivity(intent);
    } catch (Exception e) {
      Log.d(TAG, "intent is null" + e);
    }
  }

  /**
   * Accepts four caller types, all opening `ChatListActivity` with the id under
   * `"remote_user_id"`. Other callers fall into the logged catch.
   */
  public static void startChatListActivity(final Activity currentActivity, String remoteUserId) {
    Intent intent = null;
    if (currentActivity instanceof CallListActivity) {
      intent = new Intent(currentActivity, ChatListActivity.class);
    } else if (currentActivity instanceof MessageListActivity) {
      intent = new Intent(currentActivity, ChatListActivity.class);
    } else if (currentActivity instanceof ContactDetailsActivity) {
      intent = new Intent(currentActivity, ChatListActivity.class);
    } else if (currentActivity instanceof CallInfoActivity) {
      intent = new Intent(currentActivity, ChatListActivity.class);
    }
    try {
      Bundle b = new Bundle();
      b.putString("remote_user_id", remoteUserId);
      intent.putExtras(b);
      currentActivity.startActivity(intent);
    } catch (Exception e) {
      Log.d(TAG, "intent is null" + e);
    }
  }

  /**
   * Only a `CallListActivity` caller is handled. The extras carry the remote id and the call
   * record id under `"current_record_id"`.
   */
  public static void startCallInfoActivity(final Activity currentActivity, long currentRecordId, String remoteUserId) {
    Intent intent = null;
    if (currentActivity instanceof CallListActivity) {
      intent = new Intent(currentActivity, CallInfoActivity.class);
    }
    try {
      Bundle b = new Bundle();
      b.putString("remote_user_id", remoteUserId);
      b.putLong("current_record_id", currentRecordId);
      intent.putExtras(b);
      currentActivity.startActivity(intent);
    } catch (Exception e) {
      Log.d(TAG, "intent is null" + e);
    }
  }

  /**
   * Returns without change while any tab field is still unassigned.
   */
  private void enableButtons(boolean enable) {
    if (tabAccount == null || tabMessages == null || tabContacts == null || tabCalls == null) {
      return;
    }
    tabAccount.setEnabled(enable);
    tabMessages.setEnabled(enable);
    tabContacts.setEnabled(enable);
    tabCalls.setEnabled(enable);
  }

  /**
   * Shows the 3G notice through `UIUtils.showPopupMessage`. The close listener's body is empty, so
   * pressing it adds no action beyond what the popup itself does.
   */
  protected void show3GMessage() {
    CharSequence message = getResources().getText(R.string.poppup3G);

    final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    };
    UIUtils.showPopupMessage(this, message, getResources().getString(R.string.calls3GEN), getResources().getString(R.string.closeEN), closeListener, null, null);

  }

  /**
   * Same popup as the 3G notice, using the Wi-Fi message and title strings.
   */
  protected void showWifiMessage() {

    CharSequence message = getResources().getText(R.string.poppupWiFi);
    final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    };
    UIUtils.showPopupMessage(this, message, getResources().getString(R.string.callsWifiEN), getResources().getString(R.string.closeEN), closeListener, null, null);

  }

}

/*
 * Shows a filterable list of FBUser friends loaded from VonageAdapter and rebuilds the ListView
 * rows whenever friends are added, changed or deleted. initContactListLayout picks a layout by
 * device resolution and wires the views. setContactListLayout then loads the unfiltered list into
 * contactList through fillFriendsList and turns it into rows with getContacts. The four
 * CallBackHandler callbacks are registered in onResume and removed in onPause, and each one posts
 * its work to the handler created in onCreate. Tapping a row starts a call, opens a details screen
 * or shows a message, depending on the user's state and the local client's state.
 */
package com.dalsaren.fbphone.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.customadapters.ContactListAdapter;
import com.dalsaren.fbphone.gui.customadapters.ContactListItem;
import com.dalsaren.fbphone.gui.customadapters.IContactListClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the IContactListClickListener for its own adapter, so row and arrow taps come back here
 * as list positions.
 */
public class ContactListActivity extends VonageMenuActivity implements IContactListClickListener {
    /** Constants **/
    private static final String TAG = "ConListAct";
    /**
     * Item id given to the menu entry in onCreateOptionsMenu and matched in onOptionsItemSelected;
     * it only needs to be unique within this menu.
     */
    private static final int SEARCH_MENU = 1;
    /**
     * Threshold for the invite-friends popup. With 3 counted friends, 3 < 5, so the popup may be
     * requested; with 5 friends it is not.
     */
    private static final int MIN_NUMBER_OF_FRIENDS_FOR_INVITE = 5;

    /** Variables **/
    private final ContactListAdapter itla = new ContactListAdapter(this, this);
    /**
     * Set from contactList.size() at each click, just before the uid search loop, so it holds the
     * size as of the last click rather than a live count.
     */
    private int contactsCount;
    /**
     * Current search text, or null when no search is active. The user callbacks pass it to
     * fillFriendsList so a background update keeps the user's filter instead of resetting the
     * list.
     */
    private String contactListFilter = null;
    CallBackHandler.FBFriendsUpdateDoneCallback fBFriendsUpdateDoneCallback = new CallBackHandler.FBFriendsUpdateDoneCallback() {

        @Override
        public void friendsUpdateDone() {
            // Posting to handler runs the body on the thread that created the handler in onCreate,
            // which is the thread that touches the views.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    //Checking the number of Vonage friends
                    int numVonageFriends = VonageAdapter.getVonageFriendsCounter();
                    Log.i(TAG , "numVonageFriends = " + numVonageFriends);
                    showOrHideNoVonageFriendsLabel(); 

                    // Both conditions must hold. messageNotEnoughFriends checks
                    // wasUsed5FriendsNote again and also requires isReadyFor5FriendsNote.
                    if (numVonageFriends < MIN_NUMBER_OF_FRIENDS_FOR_INVITE && !VonageAdapter.wasUsed5FriendsNote()) {
                        //Not Enough Friends
                        messageNotEnoughFriends();
                    }
                }
            });
        }
    };

    /**
     * The added, changed and deleted callbacks do the same thing: reload contactList with the
     * current filter and rebuild the rows.
     */
    CallBackHandler.FBUserAddedCallback fbUserAdded = new CallBackHandler.FBUserAddedCallback() {

        @Override
        public void userAdded(FBUser user) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // fillFriendsList must run before getContacts, because getContacts renders
                    // contactList, which fillFriendsList clears and refills.
                    fillFriendsList(contactListFilter);
                    getContacts(itla, contactList);
                }
            });
        }
    };

    CallBackHandler.FBUserChangedCallback fbUserChanged = new CallBackHandler.FBUserChangedCallback() {

        @Override
        public void userChanged(FBUser user, int changedComponents) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    fillFriendsList(contactListFilter);
                    getContacts(itla, contactList);
                }
            });

        }

    };

    CallBackHandler.FBUserDeletedCallback fbUserDeleted = new CallBackHandler.FBUserDeletedCallback() {

        @Override
        public void userDeleted(FBUser user) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    fillFriendsList(contactListFilter);
                    getContacts(itla, contactList);
                }
            });

        }
    };
    /**
     * Friends that match contactListFilter. The click handlers find the tapped user here by uid,
     * so every rendered row must come from this list or from a subset of it.
     */
    private final List<FBUser> contactList = new ArrayList<FBUser>();
    /**
     * Scratch list that the show buttons fill with a subset of contactList before rendering; it is
     * cleared before each use.
     */
    private final List<FBUser> tmpContactList = new ArrayList<FBUser>();
    /**
     * Assigned in onCreate, before onResume registers the callbacks that post to it.
     */
    private Handler handler;
    private ListView contactList_lv_contacts;
    private TextView contactList_tv_title;
    private EditText contactList_et_search;
    private ImageView contactList_iv_showAll;
    private ImageView contactList_iv_showFandV;
    private ImageView contactList_iv_showV;
    private TextView contactList_tv_emptyContactRow;
    private Button contactList_bt_filter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The handler must exist before onResume registers callbacks that use it.
        handler = new Handler();
        // Must come first, because setContactListLayout uses the views found by
        // initContactListLayout.
        initContactListLayout();
        setContactListLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Checking the number of Vonage friends
        if (VonageAdapter.isReadyFor5FriendsNote() && VonageAdapter.getVonageFriendsCounter() < MIN_NUMBER_OF_FRIENDS_FOR_INVITE) {
            // Not Enough Friends
            messageNotEnoughFriends();
        }
        // Registered on each resume and removed in onPause, so list refreshes only run while the
        // activity is in the foreground.
        CallBackHandler.registerFBUserAddedCallback(fbUserAdded);
        CallBackHandler.registerFBuserChangedCallback(fbUserChanged);
        CallBackHandler.registerFBUserDeletedCallback(fbUserDeleted);
        CallBackHandler.registerFBFriendsUpdateDoneCallback(fBFriendsUpdateDoneCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Mirrors the four registrations in onResume. The friends-update callback is removed by a
        // call that takes no argument.
        CallBackHandler.unregisterFBUserAddedCallback(fbUserAdded);
        CallBackHandler.unregisterFBuserChangedCallback(fbUserChanged);
        CallBackHandler.unregisterFBUserDeletedCallback(fbUserDeleted);
        CallBackHandler.unregisterFBFriendsUpdateDoneCallback();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNEwIntent");
        // A new intent inflates the layout again and resets the filter and list to their
        // unfiltered state, which drops any search text.
        initContactListLayout();
        setContactListLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Implementation of the callbacks getting the appropriate contact selected **/
    @Override
    public void onContactListItemClick(final int position) {
        // FOR CONTACT LIST
        // This seems like hack in order to get the contact position in case the contact list layout filtering
        // was used by the user.
        String tmp = ((ContactListItem) contactList_lv_contacts.getItemAtPosition(position)).getUidText();
        // Finds the tapped row's uid in contactList to get the FBUser, because row positions can
        // differ from contactList indexes. For example, after the show-V button renders only some
        // users, row 0 might be contactList index 3. The loop then finds 3, and the warning logs
        // "3 != 0".
        int pos = 0;
        contactsCount = contactList.size();
        for (int i = 0; i < contactsCount; i++) {
            if (contactList.get(i).getUID().equals(tmp)) {
                pos = i;
                break;
            }
        }
        // A mismatch is only logged; the user found by uid is still the one used.
        if (pos != position) {
            // getting profile position failed
            Log.w(TAG, "Something is wrong, different position of contact " + pos + " != " + position);
        }

        FBUser user = contactList.get(pos);
        Log.i(TAG, "Contact clicked: " + user.getName());
        // The checks run in order. A user who can be called is called. A user without hasVonage
        // gets details. A GSM call shows the carrier message, and an active call shows the
        // call-in-progress message. An unregistered client gets a message chosen by is3GSupport.
        // Anything else falls back to details.
        if (VonageAdapter.canBeCalled(user)) {
            // The call uses the FBUser that VonageAdapter.getFriend returns for this uid, not the
            // list entry itself.
            String contactToCallUid = contactList.get(pos).getUID();
            FBUser contactToCall = VonageAdapter.getFriend(contactToCallUid);
            UIUtils.startCallToContact(ContactListActivity.this, contactToCall);
        } else if (!user.hasVonage()) {
            Log.i(TAG, "Cannot make call, displaying contact details");
            // contact without Vonage
            startContactDetailsActivity(user);
        } else if (VonageAdapter.isInGSMCall()) {
            Log.i(TAG, "Cannot make call, local user is is gsm call");
            UIUtils.showCarrierCallInProgressMessage(this);
        } else if (VonageAdapter.isInActiveCall()) {
            Log.i(TAG, "Cannot make call, local user is in sip call");
            UIUtils.showCallInProgressMessage(this);
        } else if (!VonageAdapter.isRegistered()) {

            Log.i(TAG, "Cannot make call, local user is not registered");
            if (VonageAdapter.is3GSupport()) {
                // 3G is enabled but still the client is not registered
                UIUtils.showCallCannotBeMadeMessage(this);
            } else {
                // 3G is disabled
                UIUtils.show3GDisabledMessage(this);
            }
        } else {
            // vonage contacts but for some reason the call is disallowed
            Log.i(TAG, "Cannot make call, displaying contact details");
            startContactDetailsActivity(user);
        }
    }

    /**
     * Passes only the uid, under the key "user_id", so ContactDetailsActivity must read that same
     * key.
     */
    private void startContactDetailsActivity(final FBUser user) {
        String remoteUid = user.getUID();
        Intent intent = new Intent(this, ContactDetailsActivity.class);
        Bundle b = new Bundle();
        b.putString("user_id", remoteUid);
        intent.putExtras(b);
        startActivity(intent);
    }

    /** Implementation of the callbacks getting the appropriate contact selected **/
    @Override
    public void onContactListArrowClick(final int position) {
        // FOR CONTACT LIST
        // This seems like hack in order to get the contact position in case the contact list layout filtering
        // was used by the user.
        String tmp = ((ContactListItem) contactList_lv_contacts.getItemAtPosition(position)).getUidText();
        // Same uid lookup as onContactListItemClick, for the same reason.
        int pos = 0;
        contactsCount = contactList.size();
        for (int i = 0; i < contactsCount; i++) {
            if (contactList.get(i).getUID().equals(tmp)) {
                pos = i;
                break;
            }
        }
        if (pos != position) {
            // getting profile position failed
            Log.w(TAG, "Something is wrong, different position of contact " + pos + " != " + position);
        }
        // An arrow tap always opens details, whatever the call or registration state.
        startContactDetailsActivity(contactList.get(pos));
    }

    /** Util function getting bulk of contacts **/
    private void getContacts(final ContactListAdapter adapter, final List<FBUser> list) {
        // Clearing first makes the rows replace the previous ones instead of being appended.
        adapter.clearList();
        for (FBUser user : list) {
            String name = user.getName();
            String uid = user.getUID();
            ContactListItem item;
            // The second icon shows online or offline from isOnLine, and the first icon depends
            // only on hasVonage. For example, an offline user with hasVonage gets online_vonage
            // and offline_fb.
            if (user.isOnLine()) {
                if (user.hasVonage()) {
                    item = new ContactListItem(name, DM.getDrawable(R.drawable.online_vonage),
                            DM.getDrawable(R.drawable.online_fb), uid);
                } else {
                    item = new ContactListItem(name, DM.getDrawable(R.drawable.icon_vonage_na),
                            DM.getDrawable(R.drawable.online_fb), uid);
                }
            } else {
                if (user.hasVonage()) {
                    item = new ContactListItem(name, DM.getDrawable(R.drawable.online_vonage),
                            DM.getDrawable(R.drawable.offline_fb), uid);
                } else {
                    item = new ContactListItem(name, DM.getDrawable(R.drawable.icon_vonage_na),
                            DM.getDrawable(R.drawable.offline_fb), uid);
                }
            }
            adapter.addItem(item);
        }

        // With no rows, the ListView gets a one-row ArrayAdapter holding the emptyContactRow text
        // instead of itla; the next non-empty call switches it back to itla.
        if (adapter.getCount() == 0) {

            String[] emptyList = { getString(R.string.emptyContactRow) };
            ArrayAdapter<String> sla = new ArrayAdapter<String>(this, R.layout.empty_contact_list_row, emptyList);
            contactList_lv_contacts.setAdapter(sla); // if the adapter is empty, start empty list view
        } else {
            contactList_lv_contacts.setAdapter(adapter);
        }
    }

    /**
     * Util function for fetching friends from the local VonageAdapter's storage into the contact list, using the given
     * search filter.
     **/
    private void fillFriendsList(final String filter) {
        // Cleared first, because VonageAdapter.getFriends adds into the list it is given.
        contactList.clear();

        // A null filter means no search, so the search views are hidden.
        if (filter == null) {
            hideSearchComponents();
        }
        // The filter is passed through as given, including null.
        VonageAdapter.getFriends(contactList, 0x00000004, filter);
    }

    /** Updating contact list layout with appropriate contact list information **/
    private void setContactListLayout() {
        // Resetting the filter to null makes later callbacks reload the unfiltered list.
        contactListFilter = null;
        fillFriendsList(contactListFilter);
        getContacts(itla, contactList);
        hideSearchComponents();
        showOrHideNoVonageFriendsLabel();

        // Any touch on the list closes the keyboard. Returning false leaves the event to the
        // ListView, so scrolling and clicks still work.
        contactList_lv_contacts.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UIUtils.closeKeyBoard(ContactListActivity.this, contactList_et_search);

                return false;
            }
        });

    }

    /**
     * Marks the note as used right after showing it, so the popup appears at most once while
     * wasUsed5FriendsNote stays true.
     */
    private void messageNotEnoughFriends() {
        Log.i(TAG , "Showing not enough friends message");
        if (!VonageAdapter.wasUsed5FriendsNote() && VonageAdapter.isReadyFor5FriendsNote()) {
            final CharSequence message = getResources().getText(R.string.text_invite_friends_popup);
            final DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                }
            };

            UIUtils.showPopupMessage(this, message, "", "OK", posListener, null, null);
            VonageAdapter.setUsed5FriendsNote(true);
        }

    }

    private void sendInvitations() {

    }

    /**
     * While these views are hidden, the text watcher ignores text changes, so editing the search
     * field programmatically does not reload the list.
     */
    private void hideSearchComponents() {
        contactList_et_search.setVisibility(View.GONE);
        contactList_bt_filter.setVisibility(View.GONE);
    }

    /**
     * The label is shown only when the counter is exactly zero. The null check covers layouts
     * without this view.
     */
    private void showOrHideNoVonageFriendsLabel() {
        // Verifing that a text has been set in the xml as place holder when user has no Vonage friends.
        if (contactList_tv_emptyContactRow != null) {
            int numVonageFriends = VonageAdapter.getVonageFriendsCounter();
            Log.d(TAG, "The user has " + numVonageFriends + " Vonage friends");
            if (numVonageFriends == 0) {
                contactList_tv_emptyContactRow.setVisibility(View.VISIBLE);
                Log.d(TAG, "The No Vonage friends text is VISIBLE");
            } else {
                contactList_tv_emptyContactRow.setVisibility(View.GONE);
                Log.d(TAG, "The No Vonage friends text is GONE");
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d(TAG, "onCreateOptionsMenu");
        // Adds the search entry after the items contributed by the superclass.
        menu.add(0, SEARCH_MENU, 0, getResources().getText(R.string.searchEN));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        // The search item only reveals the search field and button; the filtering itself happens
        // in the text watcher as the user types. The method returns false in every case.
        switch (item.getItemId()) {
        case SEARCH_MENU:
            contactList_et_search.setVisibility(View.VISIBLE);
            contactList_bt_filter.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
        return false;
    }

    public void initContactListLayout() {
        // Each resolution gets its own layout. The default case sets no content view, so the
        // findViewById calls below depend on one of the three cases matching.
        Utils.DeviceResolution r = Utils.getDeviceResolution(this);
        switch (r) {

        case LARGE_RESOLUTION:
            setContentView(R.layout.contact_list_large);
            break;
        case MEDIUM_RESOLUTION:
            setContentView(R.layout.contact_list_medium);
            break;
        case SMALL_RESOLUTION:
            setContentView(R.layout.contact_list);
            break;
        default:
            break;
        }

        // The views are looked up after setContentView, so each call to initContactListLayout
        // rebinds them to the new layout.
        contactList_bt_filter = (Button) findViewById(R.id.filterBTN);
        contactList_tv_title = (TextView) findViewById(R.id.title_txtView);
        contactList_et_search = (EditText) findViewById(R.id.searchET);
        contactList_lv_contacts = (ListView) findViewById(R.id.contactLV);
        contactList_iv_showAll = (ImageView) findViewById(R.id.all);
        contactList_iv_showFandV = (ImageView) findViewById(R.id.v_and_f);
        contactList_iv_showV = (ImageView) findViewById(R.id.v);

        contactList_tv_emptyContactRow = (TextView) findViewById(R.id.emptyContactHeadlineTV);
        // The view is GONE when the number of the friends is > 0
        contactList_tv_emptyContactRow.setVisibility(View.GONE);

        // The filter button clears the search. It resets the filter to null, reloads every friend,
        // hides the search views, and only then empties the text. Because the field is already
        // GONE, the watcher skips the reload that would otherwise set the filter to "" instead of
        // null.
        contactList_bt_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                UIUtils.closeKeyBoard(ContactListActivity.this, contactList_et_search);
                contactListFilter = null;
                fillFriendsList(null);
                getContacts(itla, contactList);
                hideSearchComponents();
                contactList_et_search.setText("");
            }

        });

        // Closes the keyboard on the IME action and returns true to consume the action.
        contactList_et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                UIUtils.closeKeyBoard(ContactListActivity.this, contactList_et_search);
                return true;
            };
        });

        contactList_et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The visibility check skips reloads while search is hidden, such as the
                // setText("") call from the filter button.
                if (contactList_et_search.getVisibility() != View.GONE) {
                    // Each edit reloads the list from VonageAdapter with the full current text as
                    // the filter.
                    contactListFilter = contactList_et_search.getText().toString();
                    tmpContactList.clear();
                    fillFriendsList(contactListFilter);
                    getContacts(itla, contactList);
                }

            }
        });

        // A long press replaces the title with the screen size in pixels, for example "The Android
        // Screen is: 480 x 800". Returning false leaves the long click unconsumed.
        contactList_tv_title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                String str_ScreenSize = "The Android Screen is: " + dm.widthPixels + " x " + dm.heightPixels;
                contactList_tv_title.setText(str_ScreenSize);
                return false;
            }
        });

        // Renders only entries that are both online and hasVonage. contactList itself is
        // unchanged, so the click lookups by uid still find these users.
        contactList_iv_showFandV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                tmpContactList.clear();
                for (int i = 0; i < contactList.size(); i++) {
                    FBUser tmp = contactList.get(i);
                    // Check if online and vonage
                    if (tmp.isOnLine() && tmp.hasVonage()) {
                        tmpContactList.add(tmp);
                    }
                }
                getContacts(itla, tmpContactList);
            }
        });

        // Rebuilds the rows from the whole contactList.
        contactList_iv_showAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                tmpContactList.clear();
                for (FBUser user : contactList) {
                    tmpContactList.add(user);
                }

                getContacts(itla, contactList);
            }
        });

        // Renders entries with hasVonage whether they are online or offline; as with the other
        // show buttons, contactList keeps every entry.
        contactList_iv_showV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                tmpContactList.clear();
                for (int i = 0; i < contactList.size(); i++) {
                    FBUser tmp = contactList.get(i);
                    // Check if vonage online or offline
                    if (tmp.hasVonage()) {
                        tmpContactList.add(tmp);
                    }
                }

                getContacts(itla, tmpContactList);
            }
        });
    }

    /**
     * Only delegates to the superclass; the layout is not inflated again here, unlike in
     * onNewIntent.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}

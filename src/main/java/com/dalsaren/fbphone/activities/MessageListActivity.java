/*
 * Shows one row per conversation in the signed-in user's local message history. Each row is built
 * from the newest stored message for that remote uid, with a count of new messages and presence
 * icons. fillMessageList is the single rebuild path: it runs on create, on new intent, on resume
 * and after deletions, and the user and incoming-message callbacks post it through the handler.
 * Row buttons and the context menu share the remoteChatUid, remoteChatUserName, contactToCall and
 * messageRecordID fields, so menu actions later read whatever the last touched row stored.
 * Deletion goes through a confirm dialog, then refreshes the list and the new-message
 * notification.
 */
package com.dalsaren.fbphone.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.customadapters.MessageListAdapter;
import com.dalsaren.fbphone.gui.customadapters.MessageListItem;
import com.dalsaren.fbphone.gui.customadapters.MessageListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListActivity extends VonageMenuActivity {
    /*
     * List of messages
     */
    private static final String TAG = "MesListAct";
    private ListView messages_LV;
    private TextView messages_tv_msg;

    /**
     * Built once per activity instance with this activity passed as both constructor arguments;
     * fillMessageList clears and refills it and reattaches it to messages_LV on every rebuild.
     */
    private final MessageListAdapter mlad = new MessageListAdapter(this,
            this);

    /**
     * Friend resolved from the remote uid of the last row handled by the context menu or the row
     * button methods; null when that uid is not a current friend, which hides the chat item and is
     * passed to canBeCalled as is.
     */
    private FBUser contactToCall;
    /**
     * Created in onCreate before onResume registers any callback, so every post from the callbacks
     * runs on the thread that ran onCreate, whatever thread fires the callback.
     */
    private Handler handler;

    /**
     * Set together with remoteChatUserName from columns 2 and 3 of a message-history row; the
     * context menu listeners read these fields when an item is clicked, not when the menu is
     * built.
     */
    private String remoteChatUid;
    private String remoteChatUserName;

    /**
     * Row id of the history record the row buttons last reported; registerButtonMenu and
     * leftButtonPart overwrite it and rightButtonPart reads it, so with several rows the last call
     * wins.
     */
    private long messageRecordID;

    /**
     * Each of the four callbacks below ignores its arguments and posts a full list rebuild to the
     * handler, so the views are only touched on the handler's thread.
     */
    CallBackHandler.FBUserAddedCallback fbUserAdded = new CallBackHandler.FBUserAddedCallback() {
        @Override
        public void userAdded(FBUser user) {
            handler.post(new Runnable() {
                public void run() {
                    fillMessageList();
                }
            });
        }
    };

    CallBackHandler.FBUserChangedCallback fbUserChanged = new CallBackHandler.FBUserChangedCallback() {
        @Override
        public void userChanged(FBUser user, int user_fields) {
            handler.post(new Runnable() {
                public void run() {
                    fillMessageList();
                }
            });
        }
    };

    CallBackHandler.FBUserDeletedCallback fbUserDeleted = new CallBackHandler.FBUserDeletedCallback() {
        @Override
        public void userDeleted(FBUser user) {
            handler.post(new Runnable() {
                public void run() {
                    fillMessageList();
                }
            });
        }
    };

    CallBackHandler.FBIncomingMessageCallback fbc = new CallBackHandler.FBIncomingMessageCallback() {
        /**
         * This handler is executed when new message is created.
         */
        @Override
        public void incomingMessage(FBUser fbuser, String text) {
            handler.post(new Runnable() {
                public void run() {
                    fillMessageList();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // The layout must be set before fillMessageList, which uses messages_LV and
        // messages_tv_msg as found by initMessagesLayout.
        initMessagesLayout();
        fillMessageList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Re-inflates the layout and refills it, so an intent delivered to an existing instance
        // gets fresh views and current history.
        initMessagesLayout();
        fillMessageList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Callbacks live only between onResume and onPause, so no rebuild is posted while the
        // activity is paused.
        CallBackHandler.unregisterFBUserAddedCallback(fbUserAdded);
        CallBackHandler.unregisterFBUserDeletedCallback(fbUserDeleted);
        CallBackHandler.unregisterFBuserChangedCallback(fbUserChanged);
        CallBackHandler.unregisterFBIncomingMessageCallback(fbc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallBackHandler.registerFBIncomingMessageCallback(fbc);
        CallBackHandler.registerFBUserAddedCallback(fbUserAdded);
        CallBackHandler.registerFBUserDeletedCallback(fbUserDeleted);
        CallBackHandler.registerFBuserChangedCallback(fbUserChanged);
        // This refill covers changes that arrived while the callbacks were unregistered.
        fillMessageList();
    }

    /**
     * This method builds the messages list. For each entry from the local
     * message history db we take the entry with max ID and then create a row
     * for each conversation.
     */
    private void fillMessageList() {
        // Starts from an empty adapter so repeated calls replace rows rather than append to them.
        mlad.clearList();
        FBUser local = VonageAdapter.getLocalUser();
        // Without a local user nothing is queried and the adapter stays cleared, but it is not
        // reattached and the list and text visibility stay as they were.
        if (local != null) {
            Cursor c = VonageAdapter.getDB().getMessageHistoryUID(
                    local.getUID());
            List<String> uidList = new ArrayList<String>();

            // The loop flag is true while the cursor sits on a row, and each row's first column is
            // a remote uid; uids are copied out so this cursor can be closed before the per-uid
            // queries.
            for (boolean empty = c.moveToFirst(); empty; empty = c.moveToNext()) {
                uidList.add(c.getString(0));
            }
            c.close();

            for (String uid : uidList) {
                FBUser friend = VonageAdapter.getFriend(uid);
                Drawable image;
                String name;
                String status;
                // A current friend supplies the image and status; an unknown uid falls back to the
                // question-mark image and a fixed status, but still gets a row if it has history.
                if (friend != null) {
                    image = friend.getImage();
                    name = friend.getUID();
                    status = friend.getStatus();
                } else {
                    Log.e(TAG,
                            "currently not friend, uid=" + uid);
                    image = DM
                            .getDrawable(R.drawable.question_mark);
                    name = uid;
                    status = "No longer a facebook friend";
                }

                // for each uid we find the last message and create a row for
                // it
                Cursor messages = VonageAdapter.getDB().getMessageHistory(
                        local.getUID(), name);

                // The cursor is under activity management only for this iteration;
                // stopManagingCursor comes before the explicit close below.
                startManagingCursor(messages);
                long size = messages.getCount();
                // The last row is taken as the conversation's newest message; with a count of 0
                // the move fails and no column is read because the row is skipped.
                messages.moveToLast();
                if (size > 0) {
                    // Columns used: 0 is the row id kept in the item for the row buttons, 3 the
                    // display name, and 4 the time in milliseconds since the epoch.
                    long rowID = messages.getLong(0);
                    String friendName = messages.getString(3);
                    if (image == null)
                        image = DM
                                .getDrawable(R.drawable.question_mark);
                    long lastMessageTimeStamp = messages.getLong(4);
                    Date d = new Date(lastMessageTimeStamp);
                    // The pattern gives two-digit month, day and year, then the hour unpadded,
                    // two-digit minutes and the AM/PM marker with no space, so a message at 9:05
                    // in the evening ends in 9:05PM.
                    CharSequence format = DateFormat.format("MM/dd/yy h:mmaa",
                            d);
                    
                    long newMessages = VonageAdapter.getDB().getNewMessageCount(local.getUID(), name);
                    Log.d(TAG, newMessages+" new messages from "+friendName+" at Time: " +lastMessageTimeStamp);

                    MessageListItem mli;
                    // The friend is looked up again by name; a miss shows the offline icon, and a
                    // hit shows online or offline according to isOnLine.
                    FBUser tmp = VonageAdapter.getFriend(name);

                    if (tmp == null) {
                        mli = new MessageListItem(friendName, status,
                                (String) format, newMessages, DM
                                .getDrawable(R.drawable.red_cube), DM
                                .getDrawable(R.drawable.offline_fb), image, name, rowID, true);
                    } else {
                        Drawable statImg = tmp.isOnLine() ? DM
                                .getDrawable(R.drawable.online_fb) : DM
                                .getDrawable(R.drawable.offline_fb);
                        mli = new MessageListItem(friendName, status,
                                (String) format, newMessages, DM
                                .getDrawable(R.drawable.red_cube), statImg, image,
                                name, rowID, true);
                    }
                    
                    mlad.addItem(mli);
                }
                stopManagingCursor(messages);
                messages.close();
            }

            // With no rows the list is hidden and the text view is shown in its place.
            if (mlad.isEmpty()) {
                messages_LV.setVisibility(View.GONE);
                messages_tv_msg.setVisibility(View.VISIBLE);

            } else {

                messages_LV.setVisibility(View.VISIBLE);
                messages_tv_msg.setVisibility(View.GONE);
            }
            messages_LV.setAdapter(mlad);
        } else {
            Log.e(TAG, "local user is not set in fillMessageList");
        }
    }

    /**
     * This method shows a dialog asking permission to delete all messages.
     *
     * @param local
     */
    private void showMessageDeleteDialog(final FBUser local) {
        // OK deletes with a null remote uid, the same call the delete-all context item makes, then
        // rebuilds the list and refreshes the NEW_MESSAGES notification; Cancel does nothing.
        // local must be non-null when OK is pressed, since its uid is read then.
        CharSequence msg = getResources().getText(R.string.DeleteChatMessageEn);
        DialogInterface.OnClickListener doDelete = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                VonageAdapter.getDB().removeMessageHistory(local.getUID(),
                        null);
                fillMessageList();
                VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
            }
        };
        DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };
        UIUtils.showPopupMessage(this, msg, "", "OK", doDelete, getResources()
                .getString(R.string.cancelEN), doNothing);
    }

    /**
     * This method shows a dialog asking permission to delete all messages for a
     * specific user.
     *
     * @param local
     * @param remoteChatUid
     */
    private void showMessageDeleteDialog(final FBUser local,
            final String remoteChatUid) {
        // Same dialog and text as the one-argument form, except that this remote uid goes to
        // removeMessageHistory and its boolean result is logged; a null uid makes it the same as
        // the one-argument form.
        CharSequence msg = getResources().getText(R.string.DeleteChatMessageEn);
        DialogInterface.OnClickListener doDelete = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                Log.d(
                        TAG,
                        (VonageAdapter
                                .getDB()
                                .removeMessageHistory(local.getUID(),
                                        remoteChatUid)) ? "Removed"
                                : "Not removed");
                fillMessageList();
                VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
            }
        };
        DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };
        UIUtils.showPopupMessage(this, msg, "", "OK", doDelete, getResources()
                .getString(R.string.cancelEN), doNothing);
    }

    /**
     * This method populates the options menu for the message list page with the
     * "Clear All Messages" action
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        // Group, item id and order are all 0, and returning true below lets the menu be shown.
        menu.add(
                0,
                0,
                0,
                getResources().getText(R.string.clearAllMessages)).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        final FBUser local = VonageAdapter.getLocalUser();
                        showMessageDeleteDialog(local);
                        return true;
                    }
                });
        return true;
    }

    /**
     * The view that opens the menu is a row child, so its parent is cast to MessageListView to
     * read the record id; that id goes into a local that shadows the field, and the field is not
     * changed here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        View row = (View) v.getParent();
        long messageRecordID = ((MessageListView) row).getRecordId();
        Log.d(TAG, "onCreateContextMenu -- Setting record ID to "+messageRecordID);

        Cursor cursor = VonageAdapter.getDB()
                .getMessageHistory(messageRecordID);
        // These fields are written here and read later by the item listeners, when an item is
        // clicked.
        remoteChatUid = cursor.getString(2);
        remoteChatUserName = cursor.getString(3);
        cursor.close();
        contactToCall = VonageAdapter.getFriend(remoteChatUid);

        menu.setHeaderTitle(remoteChatUserName);
        // The call item appears only when canBeCalled accepts contactToCall, which may be null.
        if (VonageAdapter.canBeCalled(contactToCall))
            menu.add(getResources().getText(R.string.call))
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    UIUtils.startCallToContact(
                                            MessageListActivity.this,
                                            contactToCall);
                                    return true;
                                }
                            });
        
        // Chat needs a current friend who is online, while isXmppOpen reports true.
        if (contactToCall != null && contactToCall.isOnLine() && VonageAdapter.isXmppOpen()) {
            menu.add(
                    getResources().getText(R.string.chatEN))
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    startChatListActivity(MessageListActivity.this,
                                            remoteChatUid);

                                    return true;
                                }
                            });
        }

        // Contact details and both delete items are always added.
        menu.add(getResources().getText(R.string.contactDetailsEN))
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                startContactDetailsActivity(
                                        MessageListActivity.this, remoteChatUid);
                                return true;
                            }
                        });
        
        menu.add(getResources().getText(R.string.deleteMessageRecordEN))
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                FBUser local = VonageAdapter.getLocalUser();
                                showMessageDeleteDialog(local, remoteChatUid);

                                Log.d(TAG, "Deleted messages for "
                                        + remoteChatUserName + "("
                                        + remoteChatUid + ")");
                                return true;
                            }
                        });
        
        menu.add(getResources().getText(R.string.deleteAllMessageRecordEN))
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            // Unlike the other listeners this returns false, so the click is not
                            // reported as consumed here.
                            public boolean onMenuItemClick(MenuItem item) {
                                FBUser local = VonageAdapter.getLocalUser();
                                showMessageDeleteDialog(local, null);
                                Log.d(TAG, "Deleted all messages for local user");
                                return false;
                            }
                        });
    }

    public void initMessagesLayout() {
        // The layout is picked by device resolution and only these three cases set a content view;
        // the ids below are looked up in whichever layout was set.
        switch (Utils.getDeviceResolution(this)) {
        case SMALL_RESOLUTION:
            setContentView(R.layout.messages);
            break;
        case MEDIUM_RESOLUTION:
            setContentView(R.layout.messages_medium);
            break;
        case LARGE_RESOLUTION:
            setContentView(R.layout.messages_large);
            break;
        }

        messages_LV = (ListView) findViewById(R.id.messageLV);
        messages_tv_msg = (TextView) findViewById(R.id.Textv_msg);

    }

    public void rightButtonPart() {
        // Reloads the remote uid, name and friend from the record in messageRecordID, so
        // registerButtonMenu or leftButtonPart must have set it first.
        Cursor cursor = VonageAdapter.getDB().getMessageHistory(messageRecordID);
        remoteChatUid = cursor.getString(2);
        remoteChatUserName = cursor.getString(3);
        contactToCall = VonageAdapter.getFriend(remoteChatUid);
        cursor.close();
    }

    public void leftButtonPart(long rowID) {
        Log.d(TAG, "leftButtonPart -- Setting record ID to "+rowID);

        // Stores the tapped row's id and loads its remote uid and name, then opens the chat only
        // for a current friend; otherwise it shows a toast.
        messageRecordID = rowID;
        Cursor cursor = VonageAdapter.getDB().getMessageHistory(messageRecordID);
        remoteChatUid = cursor.getString(2);
        remoteChatUserName = cursor.getString(3);
        cursor.close();
        contactToCall = VonageAdapter.getFriend(remoteChatUid);
        if (contactToCall == null) {
            Toast.makeText(this, getString(R.string.not_fb_friend),
                    Toast.LENGTH_LONG).show();
        } else {
            startChatListActivity(this, remoteChatUid);
        }

    }
    
    public void registerButtonMenu(Button messageButton, long messageRecordId) {
        // Each call registers the button for the context menu and overwrites the shared record id.
        registerForContextMenu(messageButton);
        Log.d(TAG, "registerButtonMenu -- Setting record ID to "+messageRecordId);
        
        messageRecordID = messageRecordId;
    }
    

    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; the layout is not rebuilt here on a configuration
        // change.
        super.onConfigurationChanged(newConfig);

    }

}

/*
 * Shows the local user's call history, filtered by a call type (all, received, dialed or missed),
 * by reading rows from the app database into a reused CallListAdapter. onCreate and onNewIntent
 * both build the layout, read the "pageToOpen" extra into the static type field and then rebuild
 * the list through fillCallHistory. Options-menu items change type and rebuild. A long press on a
 * row offers call, chat, details and delete actions. Every delete goes through a confirmation
 * popup whose OK handler removes rows, resets type to all and rebuilds.
 */
package com.dalsaren.fbphone.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.UIUtils;
import com.dalsaren.fbphone.gui.customadapters.CallListAdapter;
import com.dalsaren.fbphone.gui.customadapters.CallListItem;

import java.util.Date;

/**
 * Class CallListActivity shows the List of Calls History
 * 
 */
public class CallListActivity extends VonageMenuActivity {
	private static final String TAG = "CallListAct";
	/**
	 * Item ids for the options menu; they only need to differ from each other within that menu.
	 */
	private static final int ALL_CALLS_MENU = 1;
	private static final int CLEAR_ALL_CALLS_MENU = 2;
	private static final int MISSED_CALLS_MENU = 3;
    private static final int RECIEVED_CALLS_MENU = 4;
    private static final int DIALED_CALLS_MENU = 5;

	/**
	 * Call type codes: they are passed to the database as the filter and also compared against
	 * each row's CallType column (index 6).
	 */
	public static final int CALL_TYPE_ALL = 0;
	public static final int CALL_TYPE_RECEIVED = 1;
	public static final int CALL_TYPE_DIALED = 2;
	public static final int CALL_TYPE_MISSED = 3;
	
	TextView calls_tv_noCallsMessage;
	private ListView calls_LV;

	/**
	 * Static, so the chosen filter is shared by every instance and outlives one; it is set by
	 * intents, menu items and delete confirmations.
	 */
	private static int type = CALL_TYPE_ALL;

    private String clearCallsLabel = "";
	private String contactToCallUid;
    /**
     * Built once with this activity as context and refilled in place; fillCallHistory clears it
     * first and then reattaches it to the list view.
     */
    private final CallListAdapter clad = new CallListAdapter(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before fillCallHistory, which uses the list view and message view that this
		// lookup assigns.
		initCallsLayout();
		
		if (getIntent() != null) {
			// A missing extra falls back to CALL_TYPE_ALL, so a plain launch shows every call.
			type = getIntent().getIntExtra("pageToOpen", CALL_TYPE_ALL);
		}
		
		fillCallHistory();
		Log.d(TAG, "the type is " + type);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Re-inflates the layout and re-binds both views and their listeners before refilling for
		// the new type.
		initCallsLayout();
		type = intent.getIntExtra("pageToOpen", CALL_TYPE_ALL);
		fillCallHistory();
		
	}

	private void fillCallHistory() {
		
		// Cleared before the user check, so rebuilding never appends to stale rows; on the early
		// return the views are not touched.
		clad.clearList();
		
		FBUser local = VonageAdapter.getLocalUser();
		if(local == null) {
			Log.e(TAG, "local user is not set - cannot " + "fillCallHistory");
			return;
		}
        // get call history from the DB
        Cursor cursor = VonageAdapter.getDB().getCallHistory(local.getUID(), null, type);
        // Managed only while being read; stopManagingCursor below releases it before close so the
        // activity does not handle a closed cursor.
        startManagingCursor(cursor);

        long counter = cursor.getCount();
        // Positions on the first row; each loop pass reads the current row and then calls
        // moveToNext, so exactly counter rows are read.
        cursor.moveToFirst();

        if (counter > 0) {
        	for (int i = 0; i < counter; i++) {
	        	// "_id", "PhoneNumber","FBUid", "Name", "CallTime" , "Duration" ,
				// "CallType", "Missed"
				long recordId = cursor.getLong(0);
	        	String remoteName = cursor.getString(3);
	        	String remoteUid = cursor.getString(2);
                // The row's friend UID is looked up among loaded friends; the result may be null
                // for someone who is not a known friend.
                FBUser currentFriend = VonageAdapter.getFriend(remoteUid);

                Drawable remoteAvatar = null;
                if (currentFriend != null) {
                    remoteAvatar = currentFriend.getImage();
                }
                // Falls back to the question-mark drawable when there is no friend or the friend
                // has no image.
                if (remoteAvatar == null) {
                    remoteAvatar = DM.getDrawable(R.drawable.question_mark);
                }
	        	
	        	// CallTime is read as epoch milliseconds; "h:mmaa" renders it as, for example,
	        	// "9:05PM".
	        	long time = cursor.getLong(4);
                Log.d(TAG, "Getting Calls From:" + remoteName + " At Time: " + time);
                Date date = new Date(time);
    			CharSequence dateStr = DateFormat.format("MM/dd/yy", date);
    			CharSequence timeStr = DateFormat.format("h:mmaa", date);
	        	String callStatus = null;

	        	// Codes outside 1 to 3 leave callStatus null, including CALL_TYPE_ALL (0), which
	        	// never labels a single row.
	        	switch (cursor.getInt(6)) {
	        	case CallListActivity.CALL_TYPE_RECEIVED:
	        		callStatus = "Received";
	        		break;
	        	case CallListActivity.CALL_TYPE_DIALED:
	        		callStatus = "Dialed";
	        		break;
	        	case CallListActivity.CALL_TYPE_MISSED:
	        		callStatus = "Missed";
	        		break;
	        	}

                CallListItem cLI = new CallListItem(remoteName, callStatus, (String) dateStr, (String) timeStr, remoteAvatar, remoteUid, true, recordId);
        		clad.addItem(cLI);
        		cursor.moveToNext();
            }		
        }
        
        stopManagingCursor(cursor);
        cursor.close();
        // Mark the latest miss calls to seen!
        VonageAdapter.getDB().markSeenCalls(null);

        VonageAdapter.updateNotification(VonageAdapter.Notify.MISSED_CALLS);
        // Exactly one of the list and the empty message is visible; the message text depends on
        // the active filter, and unknown types get the generic text.
        if (!clad.isEmpty()) {
            calls_tv_noCallsMessage.setVisibility(View.GONE);
            calls_LV.setVisibility(View.VISIBLE);
        } else {
        	calls_LV.setVisibility(View.GONE);
            switch (type) {
            case CALL_TYPE_ALL:
                calls_tv_noCallsMessage.setText(R.string.noCallsMessageEN);
                break;
            case CALL_TYPE_RECEIVED:
                calls_tv_noCallsMessage.setText(R.string.noReceivedCallsMessageEN);
                break;
            case CALL_TYPE_DIALED:
                calls_tv_noCallsMessage.setText(R.string.noDialedCallsMessageEN);
                break;
            case CALL_TYPE_MISSED:
                calls_tv_noCallsMessage.setText(R.string.noMissedCallsMessageEN);
                break;
            default:
                calls_tv_noCallsMessage.setText(R.string.noCallsMessageEN);
                break;
            }
            calls_tv_noCallsMessage.setVisibility(View.VISIBLE);
        }
        calls_LV.setAdapter(clad);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		// The menu is prepared each time it opens, so earlier items are removed first; otherwise
		// every opening would add another copy.
		menu.removeGroup(Menu.NONE);
        // The clear label follows the current filter, so it only changes the next time the menu is
        // prepared.
        switch (type) {
        case CALL_TYPE_ALL:
            clearCallsLabel = getResources().getString(R.string.clearAllCallsEN);
            break;
        case CALL_TYPE_RECEIVED:
            clearCallsLabel = getResources().getString(R.string.clearReceivedCallsEN);
            break;
        case CALL_TYPE_DIALED:
            clearCallsLabel = getResources().getString(R.string.clearDialedCallsEN);
            break;
        case CALL_TYPE_MISSED:
            clearCallsLabel = getResources().getString(R.string.clearMissedCallsEN);
            break;
        default:
            clearCallsLabel = getResources().getString(R.string.clearAllCallsEN);
            break;
        }
        menu.add(Menu.NONE, ALL_CALLS_MENU, Menu.NONE, getResources().getText(R.string.allCalsEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each filter item sets the static type and rebuilds the list at once.
				type = CALL_TYPE_ALL;
				Log.d(TAG, "type is" + type);
				fillCallHistory();
				return true;
			}
		});
        menu.add(Menu.NONE, MISSED_CALLS_MENU, Menu.NONE, getResources().getText(R.string.missedEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				type = CALL_TYPE_MISSED;
				Log.d(TAG, "type is" + type);

				fillCallHistory();
				return true;
			}
		});
        menu.add(Menu.NONE, RECIEVED_CALLS_MENU, Menu.NONE, getResources().getText(R.string.receivedEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				type = CALL_TYPE_RECEIVED;
				Log.d(TAG, "type is" + type);
				fillCallHistory();
				return true;
			}
		});
        menu.add(Menu.NONE, DIALED_CALLS_MENU, Menu.NONE, getResources().getText(R.string.dialedEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				type = CALL_TYPE_DIALED;
				Log.d(TAG, "type is" + type);
				fillCallHistory();
				return true;
			}
		});
        // The same listener is used by the long-press menu, so both delete the rows of the current
        // filter.
        menu.add(Menu.NONE, CLEAR_ALL_CALLS_MENU, Menu.NONE, clearCallsLabel).setOnMenuItemClickListener(deleteAllCallsListener);
		return true;
	}
		
	/**
	 * An instance field initialised at construction, so it exists before any menu is built even
	 * though it is declared below.
	 */
	private final OnMenuItemClickListener deleteAllCallsListener = new OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.d(TAG, "type is" + type);
			showCallsDeleteDialog();
			return true;
		}
	};
	
	public void initCallsLayout() {
		// Picks one of three layouts by device resolution class; all three must provide callsLV
		// and noCallsMessage for the lookups below.
		switch (Utils.getDeviceResolution(this)) {
		case SMALL_RESOLUTION:
			setContentView(R.layout.calls);
			break;

		case MEDIUM_RESOLUTION:
			setContentView(R.layout.calls_medium);
			break;

		case LARGE_RESOLUTION:
			setContentView(R.layout.calls_large);
			break;
		}

		calls_LV = (ListView) findViewById(R.id.callsLV);
		calls_tv_noCallsMessage = (TextView) findViewById(R.id.noCallsMessage);

		calls_LV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tapped row's UID is stored in the shared field and passed with the record id
				// to the call-info screen.
				contactToCallUid = ((CallListItem) clad.getItem(position)).getUid();
                long currentRecordId = ((CallListItem) clad.getItem(position)).getRecordId();
                startCallInfoActivity(CallListActivity.this, currentRecordId, contactToCallUid);
			}
		});

		calls_LV.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				
				// For a list view this info carries the position of the long-pressed row, which
				// indexes into the adapter.
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				contactToCallUid = ((CallListItem) clad.getItem(info.position)).getUid();
				final String remoteCallUserName = ((CallListItem) clad.getItem(info.position)).getName();
                final long recordId = ((CallListItem) clad.getItem(info.position)).getRecordId();
                final FBUser contactToCall = VonageAdapter.getFriend(contactToCallUid);
				Log.d("CallListAct calls_LV contact selected is : ", remoteCallUserName);
				menu.setHeaderTitle(remoteCallUserName);

                // The call option depends on canBeCalled, which is given the friend even when that
                // friend is null.
                if (VonageAdapter.canBeCalled(contactToCall)) {
					menu.add(getResources().getText(R.string.call)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							UIUtils.startCallToContact(CallListActivity.this, contactToCall);
							return true;
						}
					});
				}

                // chat is offered only for a known friend who is online
                if (contactToCall != null && contactToCall.isOnLine() && VonageAdapter.isXmppOpen()) {
                    menu.add(getResources().getText(R.string.chatEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Reads the field when the item is tapped rather than the value
							// captured when the menu was built.
							startChatListActivity(CallListActivity.this, contactToCallUid);
							return true;
						}
					});

				}
				
                menu.add(getResources().getText(R.string.contactDetailsEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
                        startContactDetailsActivity(CallListActivity.this, contactToCallUid);
						return true;
					}
				});
				
				// to delete the item is should be the record id for the call
                menu.add(getResources().getText(R.string.deleteCallRecordEN)).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The dialog call returns once the popup is shown, so this refill runs
						// before the user answers; the OK handler refills again after deleting.
						showCallsDeleteDialog(recordId);
						fillCallHistory(); // rebuild the call history page
						return true;
					}
				});
                // Deletes every row matching the current filter, not just this contact's calls.
                menu.add(getResources().getText(R.string.deleteAllCallsRecordEN)).setOnMenuItemClickListener(deleteAllCallsListener);
			}
		});
	}
	
	/**
	 * Confirms and deletes one call record by its database id.
	 */
	private void showCallsDeleteDialog(final long recordId) {
		CharSequence message = getResources().getText(R.string.DeleteCallEn);
		OnClickListener posListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				VonageAdapter.getDB().removeCallHistory(recordId);
				// Resets the filter to all after the delete, so the refilled page shows every
				// remaining call.
				type = CALL_TYPE_ALL;
                fillCallHistory();
			}
		};
		OnClickListener negListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//do nothing	
			}
		};
		// Passes an empty title, an "OK" positive button and a localized cancel button; cancel
		// leaves the data unchanged.
		UIUtils.showPopupMessage(this, message, "", "OK", posListener, getResources().getString(R.string.cancelEN), negListener);	
	}
	
	/**
	 * Confirms a bulk delete, with a prompt worded for the current filter and unknown types worded
	 * as "all".
	 */
	private void showCallsDeleteDialog() {
		CharSequence message;
		
		switch (type) {
        case CALL_TYPE_ALL:
            message = getResources().getText(R.string.DeleteAllCallsEn);
            break;
        case CALL_TYPE_RECEIVED:
            message = getResources().getText(R.string.DeleteReceivedCallsEn);
            break;
        case CALL_TYPE_DIALED:
            message = getResources().getText(R.string.DeleteDialedCallsEn);
            break;
        case CALL_TYPE_MISSED:
            message = getResources().getText(R.string.DeleteMissedCallsEn);
            break;
        default:
            message = getResources().getText(R.string.DeleteAllCallsEn);
            break;
        }

		OnClickListener posListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				FBUser localUser = VonageAdapter.getLocalUser();
				if(localUser == null) {
					Log.e(TAG, "localUser is not set");
				}
				else {
					// only the local user's call log is removed
					VonageAdapter.getDB().removeCallHistory(localUser.getUID(), null, type);
					type = CALL_TYPE_ALL;
					fillCallHistory();
				}
			}
		};
		OnClickListener negListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		};
		// Same popup shape as the single-record delete; only the message and the OK action differ.
		UIUtils.showPopupMessage(this, message, "", "OK", posListener, getResources().getString(R.string.cancelEN), negListener);		
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}

/*
 * Shows the conversation with one friend, chosen by a user id in the launching intent, and lets
 * the local user send that friend text messages. initLayout resolves the id. setChatLayout then
 * inflates a layout sized for the screen, loads the stored message history into the list adapter
 * as bubbles, and enables or disables input depending on whether the friend is online and the XMPP
 * link is open. Incoming messages and friend added, changed or deleted events arrive through
 * callbacks registered in onResume and removed in onPause. Each callback posts its work to the
 * handler so view changes run on the thread that created the activity.
 */
package com.dalsaren.fbphone.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.dalsaren.fbphone.gui.customadapters.ChatObjectItem;
import com.dalsaren.fbphone.gui.customadapters.ChatObjectListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends VonageMenuActivity  {
	private static final String TAG ="ChatListAct";
	
	
	/**
	 * Intent extra key whose string value is the uid of the friend to chat with.
	 */
	public final static String REMOTE_USER_ID = "remote_user_id";
	
	/**
	 * Static, so the last uid outlives this instance: an intent without the extra reopens the
	 * previous conversation. The callbacks compare event uids against it.
	 */
	private static String remoteChatUid;
	private Intent currentIntent;
	private FBUser remoteUser;
	private EditText chatList_et_search;
	private Button chatList_bt_send;
	private ListView chatList_lv_listv1;
	private TextView chatList_tv_headline;
	/**
	 * Created once and reused for every layout build; setChatLayout clears it before reloading
	 * history, so rebuilding never duplicates bubbles.
	 */
	private final ChatObjectListAdapter icolad = new ChatObjectListAdapter(this);
	
	/**
	 * Created in onCreate, so posted runnables run on the main thread's looper, where views may be
	 * touched.
	 */
	private Handler handler;
	/**
	 * Holds the unsent draft while onConfigurationChanged rebuilds the layout.
	 */
	String str;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		handler = new Handler();
	    currentIntent = getIntent();
	    initLayout();		      
	}

	/**
	 * The intent extra replaces the stored uid only when present. With no uid at all, or a uid
	 * with no matching friend, the activity finishes without building any views.
	 */
	private void initLayout()
	{
		String tmpUid = currentIntent.getStringExtra(REMOTE_USER_ID);
		if (null != tmpUid) {
			remoteChatUid = tmpUid;
		}
	
		if (null == remoteChatUid) {
			Log.w(TAG, "Remote chat id not set");
			finish();
		} else {
			remoteUser = VonageAdapter.getFriend(remoteChatUid);
			if (remoteUser == null) {
				Log.w(TAG,"Could not find user");
				finish();
			} else {				
				setChatLayout();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		currentIntent = intent;
		initLayout();
	}
	
	/**
	 * Rebuilding the layout clears the text field, so the draft and focus are captured first and
	 * restored after. The draft is re-appended only when the friend is online, because offline the
	 * disabled field holds the offline label instead.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	
	    boolean hasFocus = chatList_et_search.isFocused();
	    
	    str = chatList_et_search.getText().toString();
	    
	    initLayout();
		
	    if (remoteUser.isOnLine())
	    	chatList_et_search.append(str.toString());

	    if (hasFocus)
			chatList_et_search.requestFocus();
	 
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The friend is looked up again from the static uid rather than taken from the field. Only the
	 * exact empty string is skipped here; whitespace-only text is filtered in
	 * chatSendButtonClicked, not here. A sent message is shown at once as a local bubble.
	 */
	private void sendChatMessage(EditText chat_et_search)
	{
		FBUser currentUser = VonageAdapter.getFriend(remoteChatUid);
		
		if (currentUser == null) {
			Log.e(TAG,"no current user, cannot chat !");
			return;
		}

		String message = chat_et_search.getText().toString();
		if (!"".equals(message))
		{
		   Log.d(TAG,"Sending this message:\"" + message + "\"");			   			   
		   VonageAdapter.sendMessage(currentUser.getUID(), message);
		   addBubble(message, true);
	    }
	     
	}


	private void setChatLayout()
	{
		initChatLayout();

		icolad.clearList();

		Log.d(TAG,"remoteChatUser is " + remoteUser);

		chatList_tv_headline.setText(getResources().getString(R.string.label_CO_headline)+" "+remoteUser.getName());

		FBUser localUser = VonageAdapter.getLocalUser();

		// Columns are read by position: 0 is the message id, 5 a nonzero outgoing flag, 6 the body
		// and 7 a nonzero seen flag.
		Cursor cursor = VonageAdapter.getDB().getMessageHistory(localUser.getUID(),remoteUser.getUID());

		startManagingCursor(cursor);

		List<Long> seenMessageIds = new ArrayList<Long>();

		while (cursor.moveToNext()) {

			long messageId = cursor.getLong(0);
		
			boolean isOutgoing = cursor.getInt(5) != 0;
			String messageBody = cursor.getString(6);       
			boolean isSeen = (cursor.getInt(7) != 0);

			// Ids with a nonzero column 7 are gathered, so the database update and notification
			// refresh below run once, and only when at least one matched.
			if (isSeen)
				seenMessageIds.add(Long.valueOf(messageId));

	
			// No per-row adapter refresh; the adapter is set once after the loop.
			addBubble(messageBody, isOutgoing,null,false);
		}
	
		if (seenMessageIds.size() > 0) {
			VonageAdapter.getDB().markSeenMessages(seenMessageIds);

			VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
		}

		stopManagingCursor(cursor);
		cursor.close();

		chatList_lv_listv1.setAdapter(this.icolad);

		// Selecting the item count scrolls the list to the newest bubble.
		chatList_lv_listv1.setSelection(chatList_lv_listv1.getCount());

		chatList_et_search.setText("");

		setChatElements(remoteUser);

		// When the friend is offline the action is consumed and the keyboard closed, so nothing is
		// sent. A null event (an IME action button) sends. For a hardware Enter key only
		// ACTION_DOWN sends, and ACTION_UP just scrolls to the last row, so one key press sends
		// once. Exceptions are logged and the action reported as unhandled.
		chatList_et_search.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {

					try {
				        if (!remoteUser.isOnLine()) {
				        	Log.i(TAG,"Cannot send message, remote user is offline");
				        	UIUtils.closeKeyBoard(ChatListActivity.this, chatList_et_search);
				        	return true;
				        }
						if (event == null) {               		
							chatSendButtonClicked();
							Log.d(TAG,"keyboard Event Is Null ");
							return true;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN)  {
							chatSendButtonClicked();               	
							return true;
						}
						if (event.getAction() == KeyEvent.ACTION_UP) {
							chatList_lv_listv1.setSelection(chatList_lv_listv1.getCount()-1);
							chatList_lv_listv1.invalidate();               	
							return true;
						}
					} 
					catch (Exception e)
					{
						Log.e(TAG,"",e);
					}
					return false;
				}
			}
		);


		// Replaces the send listener set in initChatLayout, so from here the button goes through
		// the whitespace check in chatSendButtonClicked.
		chatList_bt_send.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View arg0) {

				chatSendButtonClicked();

			}    
		});
	}

	/**
	 * CR and LF become spaces before trimming, so for example "\r\n  " trims to empty and nothing
	 * is sent. After a send the field is cleared and the keyboard closed. Messages for this local
	 * and remote pair are then marked and the notification refreshed.
	 */
	private void chatSendButtonClicked() {
		Log.d(TAG,"*** onClick of bt_send");
		if (!chatList_et_search.getText().toString().replace('\n',' ').replace('\r',' ').trim().contentEquals("")) //check the text in the field
		{
			sendChatMessage(chatList_et_search);
			chatList_et_search.setText("");
			UIUtils.closeKeyBoard(this, chatList_et_search);
			FBUser user = VonageAdapter.getLocalUser();
			if (null != user) {
				String localUid = user.getUID();
				VonageAdapter.getDB().markSeenMessages(localUid,remoteChatUid);
				VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
			}
		}  
	}

	private void addBubble(String txt, boolean isLocalUser)
	{
		addBubble(txt,isLocalUser,null, true);
	}

	private void addBubble(String txt, boolean isLocalUser,FBUser remoteUser)
	{
		addBubble(txt,isLocalUser,remoteUser, true);
	}

	/**
	 * Central bubble builder. For an incoming message the sender is compared with the friend
	 * currently shown. If they differ, only the notification is refreshed and no bubble is added.
	 * If they match, the history is marked via markAllMessagesAsSeen. The avatar falls back to the
	 * question mark drawable when the user has no image. Incoming messages use bubble1 and local
	 * ones bubble2. With updateAdapter true, the adapter is re-set and the list scrolled to the
	 * end.
	 */
	private void addBubble(String txt, boolean isLocalUser,FBUser remoteUser,boolean updateAdapter)     
	{	  
		List<FBUser> friends =new ArrayList<FBUser>();      	
		if (remoteUser == null)
			remoteUser=VonageAdapter.getFriend(remoteChatUid);
		VonageAdapter.getFriends(friends, 1, remoteUser.getName());      	
    
		FBUser user;

		if (isLocalUser)
		{
			user = VonageAdapter.getLocalUser();
			if (user == null)
				return;
		}
		else
		{
			// With no stored uid, the sender's uid is adopted as the conversation's uid.
			if (remoteChatUid == null)
			{
				if (remoteUser!=null)
					remoteChatUid = remoteUser.getUID();
			}

			user = VonageAdapter.getFriend(remoteChatUid);
			if (remoteUser != null && user != null)
			{
				if (!TextUtils.equals(remoteUser.getUID(), user.getUID()))
				{
					VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
					return;
				}
				else
				{
					//mark all messages as read in DB as we see the incoming one
					markAllMessagesAsSeen(user);
					Log.d(TAG,"Showing the new message for user: " + user.getName());
				}
			}			
		}
     
		Drawable draw;

		if (user!=null && user.getImage()!=null)
			draw = user.getImage().getCurrent();
		else
			draw = DM.getDrawable(R.drawable.question_mark);

		if (isLocalUser == false)
		{        
			icolad.addItem(new ChatObjectItem(txt, draw, DM.getDrawable(R.drawable.bubble1), isLocalUser));
		}
		else
		{
			icolad.addItem(new ChatObjectItem(txt, draw, DM.getDrawable(R.drawable.bubble2), isLocalUser));
		}
	
		if (updateAdapter == true)
		{
			chatList_lv_listv1.setAdapter(icolad);      
			chatList_lv_listv1.setSelection(chatList_lv_listv1.getCount());
		}
	}

	/**
	 * Repeats the history scan done in setChatLayout (same column positions) but builds no
	 * bubbles. It only passes ids with a nonzero column 7 to markSeenMessages and refreshes the
	 * notification when any were found.
	 */
	private void markAllMessagesAsSeen(FBUser user)
	{
		List<Long> seenMessageIds = new ArrayList<Long>();
		FBUser localUser = VonageAdapter.getLocalUser();
		if (localUser != null) 
		{
			Cursor cursor = VonageAdapter.getDB().getMessageHistory(localUser.getUID(),user.getUID());
     
			startManagingCursor(cursor);
     
			while (cursor.moveToNext()) 
			{
				long messageId = cursor.getLong(0);
     
				boolean isSeen = (cursor.getInt(7) != 0);
     
				if (isSeen)
					seenMessageIds.add(Long.valueOf(messageId));	
			}
     
			if (seenMessageIds.size() > 0) 
			{
				VonageAdapter.getDB().markSeenMessages(seenMessageIds);
     
				VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);
			}
			stopManagingCursor(cursor);
			cursor.close();
		} 
		else 
		{
			Log.e(TAG,"local user is not set in markAllMessagesAsSeen");
		}
	}
	
	/**
	 * Picks one of three layouts by device resolution, then binds views by id, so each layout must
	 * define all four ids. The send listener set here uses no whitespace check; setChatLayout
	 * replaces it.
	 */
	public void initChatLayout()
	{
		switch (Utils.getDeviceResolution(this))
		{
		case SMALL_RESOLUTION:
			
		    setContentView(R.layout.chat_option);
			break;
		      
		case MEDIUM_RESOLUTION:
		
			setContentView(R.layout.chat_option_medium);
			break;
			 
		case LARGE_RESOLUTION:
	
			setContentView(R.layout.chat_option_large);
			break;

		default:
			break;
			
		}

		chatList_bt_send = (Button) findViewById(R.id.imageb_search);
		chatList_et_search = (EditText) findViewById(R.id.chat_edittext_search);
		chatList_lv_listv1 = (ListView) findViewById(R.id.listv_1); 
		chatList_tv_headline = (TextView) findViewById(R.id.textv_headline);


		chatList_bt_send.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View arg0) {
				Log.d(TAG,"*** onClick of send_msg_chat_IBTN");
				sendChatMessage(chatList_et_search);
			}    
		});
	}

	/**
	 * Any network value other than 1 or 2 leaves the icon null. The single item starts a call to
	 * the friend shown in this chat.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG,"onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		Drawable drawSignal = null;

		// 1 = wifi, 2 = mobile data
		switch (VonageAdapter.getNetworkConnection()) {

		case 1:
			drawSignal = DM.getDrawable(R.drawable.icon_wifi);
			break;
		case 2:
			drawSignal = DM.getDrawable(R.drawable.icon_three_g);
			break;
		}

		menu.add(Menu.NONE, Menu.NONE, 0, getResources().getText(R.string.label_CI_callfree)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem m) {
				UIUtils.startCallToContact(ChatListActivity.this, remoteUser);
				return true;
			}
		}).setIcon(drawSignal);

		return true;
	}

	/**
	 * Input is enabled only when the friend is non-null, online and the XMPP link is open.
	 * Enabling also clears the field, and disabling fills it with the offline label, which is why
	 * callers that keep a draft restore it afterwards.
	 */
	private void  setChatElements(FBUser remoteUser) {

		if (remoteUser != null && remoteUser.isOnLine() && VonageAdapter.isXmppOpen() ) {
			 chatList_et_search.setEnabled(true);
			 chatList_bt_send.setEnabled(true);
			 chatList_et_search.setText("");
			 chatList_bt_send.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_send_src)); 
			    
		} else {			  
			UIUtils.closeKeyBoard(this, chatList_et_search);
			 chatList_bt_send.setEnabled(false);
			 chatList_et_search.setEnabled(false);
			 chatList_et_search.setText(getString(R.string.text_CO_userOffLine));
			 chatList_bt_send.setBackgroundDrawable(DM.getDrawable(R.drawable.btn_send_user_offline));
		}	          

	
	}

	/**
	 * Events for other friends are ignored; a match re-evaluates whether input is enabled using
	 * the event's user object.
	 */
	CallBackHandler.FBUserAddedCallback fbUserAdded = new CallBackHandler.FBUserAddedCallback() {

		public void userAdded(final FBUser user) {	
			handler.post(new Runnable() { 

				public void run() {
					if (user.getUID().equals(remoteChatUid)) {

						setChatElements(user);
							
					} 
				}
			});
		}
	};

	/**
	 * Same filtering as fbUserAdded; the change code is not used.
	 */
	CallBackHandler.FBUserChangedCallback fbUserChanged = new CallBackHandler.FBUserChangedCallback() { 

		public void userChanged(final FBUser friend, int what) { 
			handler.post(new Runnable() {
				public void run() { 
					if (friend.getUID().equals(remoteChatUid)) {					
						setChatElements(friend);						
					} 
				}
			});
		}
	};

	/**
	 * A deleted friend with the shown uid is passed to setChatElements, which enables or disables
	 * input from that object's online state.
	 */
	CallBackHandler.FBUserDeletedCallback fbUserDeleted = new CallBackHandler.FBUserDeletedCallback() {

		public void userDeleted(final FBUser user) {
			handler.post(new Runnable() {

				public void run() {	
					if (user.getUID().equals(remoteChatUid)) {

						setChatElements(user);

					} 
				}
			});
		}
	};
	
	
	/**
	 * Re-evaluates input from the remoteUser field rather than from any value passed in.
	 */
	CallBackHandler.FBSipLoginStateChangedCallback fbLoginStateChanged = new CallBackHandler.FBSipLoginStateChangedCallback() {
	 
	    public void sipLoginStateChanged(boolean isLogin) {
	   	 handler.post(new Runnable() {
	         public void run() {
	        	 setChatElements(remoteUser);
	         }
	   	 });
	 
	   }
	};

	/**
	 * Posted to the handler; addBubble with the sender decides whether the message is shown here
	 * or only refreshes the notification.
	 */
	CallBackHandler.FBIncomingMessageCallback fbIncomingMessage = new CallBackHandler.FBIncomingMessageCallback()
	{
		public void incomingMessage(final FBUser remoteUser,final String message)
		{
			handler.post(new Runnable() {
				public void run() {
					addBubble(message, false,remoteUser);
					Log.d(TAG,"***GUI***  message:"+message+"Number of messages waiting :"+VonageAdapter.getDB().getMessageHistorySize());
				}
			});
		}
	};

	/**
	 * Callbacks are active only while the activity is in the foreground; onPause unregisters the
	 * same four.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CallBackHandler.registerFBIncomingMessageCallback(fbIncomingMessage);
		CallBackHandler.registerFBUserAddedCallback(fbUserAdded);
		CallBackHandler.registerFBuserChangedCallback(fbUserChanged);
		CallBackHandler.registerFBUserDeletedCallback(fbUserDeleted);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CallBackHandler.unregisterFBUserAddedCallback(fbUserAdded);
		CallBackHandler.unregisterFBIncomingMessageCallback(fbIncomingMessage);
		CallBackHandler.unregisterFBuserChangedCallback(fbUserChanged);
		CallBackHandler.unregisterFBUserDeletedCallback(fbUserDeleted);
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

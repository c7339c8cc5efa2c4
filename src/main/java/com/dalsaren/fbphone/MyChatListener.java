/*
 * Links each newly created XMPP chat to the friend whose UID matches its participant and attaches
 * the adapter's shared message listener to it.
 */
package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

class MyChatListener implements ChatManagerListener {

	private static final String TAG = "Chat";
	private XMPPAdapter xmppAdapter;
	
	public MyChatListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}
	
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(TAG, "chat created: " + chat + (createdLocally ? "outgoing" : "incoming"));
		String jid = chat.getParticipant();
		String uid = XMPPAdapter.getUID(jid);
		FBUser friend = VonageAdapter.getFriend(uid);
		// An unknown participant's chat gets no message listener, so its messages are never
		// delivered here.
		if (friend == null) {
			Log.e(TAG, "cannot find friend uid="+uid+" jid="+jid);
			return;
		}
		Log.d(TAG, "set created chat for friend:"+friend);
		friend.setChat(chat);
		chat.addMessageListener(xmppAdapter.myMessageListener);
	}

}

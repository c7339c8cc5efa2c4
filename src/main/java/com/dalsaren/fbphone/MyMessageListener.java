/*
 * Handles each incoming XMPP chat message. It resolves the sender to a known friend, marks XMPP as
 * open, plays a sound unless a SIP call is active, stores the message in history and passes it to
 * the registered callbacks. Messages with no body, or from a sender that maps to no friend, are
 * dropped after logging.
 */
package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.callbacks.CallBackHandler;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class MyMessageListener implements MessageListener {

	private static final String TAG = "Msg";
	
	@Override
	public void processMessage(Chat chat, Message message) {
		if (message == null || message.getBody() == null)
			return;
		String txt = message.getBody();
		Log.d(TAG, "Chat :" + chat + " received message: " + txt);
		String jid = chat.getParticipant();
		String uid = XMPPAdapter.getUID(jid);
		FBUser friend = VonageAdapter.getFriend(uid);
		if (friend == null) {
			Log.e(TAG, "cannot find friend uid="+uid+" jid="+jid);
			return;
		}
		Log.d(TAG, "incomingMessage from " + friend.toString() + " message=\"" + txt + "\"");
		// an incoming message means XMPP is open
		if (!VonageAdapter.isXmppOpen()) {
			VonageAdapter.setXmppOpen(true);
			VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
		}
		if (!SIPAdapter.isInActiveCall()) {
			VonageApplication.startPlayingIncomingMessageSound();
		}
		else {
			Log.e(TAG, "no incoming message sound - we have active call");
		}
		FBUser me = VonageAdapter.getLocalUser();
		// Store the received message in history.
		long timestamp = System.currentTimeMillis();
		// A history write failure is logged and swallowed, so the callback below still runs.
		try {
			VonageAdapter.getDB().addMessageHistory(me.getUID(), friend.getUID(), friend.getName(), timestamp, false, txt);
		}
		catch (Throwable e) {
			Log.e(TAG, "cannot add message to history", e);
		}
		CallBackHandler.fbCallbacks.incomingMessage(friend, txt);
	}

}

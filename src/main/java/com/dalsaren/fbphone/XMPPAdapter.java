/*
 * Wraps one Smack XMPP connection to the chat server, logging in with a session key and secret
 * through a custom SASL mechanism. Callers run openConnection first; setPresenceAndChat and
 * setConnectionListener then both use the connection it leaves, while closeChatManager and
 * closeConnection undo them. A null connection field means disconnected, and both failure paths of
 * openConnection reset it, as does closeConnection. Link loss and recovery are reported through
 * setXmppOpen and the registered callbacks, and sendMessage addresses chats by a JID built from a
 * user id.
 */
package com.dalsaren.fbphone;

import com.oblezo.android.AlarmScheduledExecutorService;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.SipTimer;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.xmpp.FacebookPlatformSASLMechanism;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;

public class XMPPAdapter {

	/**
	 * Single character put before the user id in a JID; getUID drops exactly one leading character
	 * to undo it.
	 */
	private static final String JID_PREFIX = "-"; 
	private static final String TAG = "XMPP";
	/** the chat server; a run can point it at a stand-in (the service name stays chat.facebook.com) */
	public static String CHAT_HOST = "chat.facebook.com";
	public static int CHAT_PORT = 5222;
	private XMPPConnection xmppConnection;
	private ChatManager xmppChatManager;
	private MyChatListener myChatListener = new MyChatListener(this);
	MyMessageListener myMessageListener = new MyMessageListener();
	private PresencePacketListener presenceListener = new PresencePacketListener();
	private PacketFilter presenceFilter = new PacketTypeFilter(Presence.class);
	/**
	 * Read once per adapter from a string resource; only the value "1" turns on alarm-driven
	 * timing in openConnection.
	 */
	private boolean useAlarmTimer = "1".equals(VonageApplication.getContext().getString(R.string.use_alarm_timer));
	
	public XMPPAdapter() {
		// stock Smack 3.2.1 has no SmackConfiguration.useAlarmTimer: its keep-alive runs on its own thread
	}
	
	
	public synchronized boolean openConnection(String sessionKey, String sessionSecret) {
		Log.d(TAG, "opening connection");
		XMPPConnection.DEBUG_ENABLED = true;
        Connection.DEBUG_ENABLED = false;
        
		// Registering the mechanism at preference index 0 makes SASL negotiation try it ahead of
		// the built-in ones.
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", FacebookPlatformSASLMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		// Host and port can differ from the third argument, which is the XMPP service domain the
		// login is made against.
		ConnectionConfiguration config = new ConnectionConfiguration(CHAT_HOST, CHAT_PORT, "chat.facebook.com");
        config.setCompressionEnabled(false);
        config.setSASLAuthenticationEnabled(true);
        config.setDebuggerEnabled(true);
        xmppConnection = new XMPPConnection(config);
        // When enabled, SipTimer is set to schedule through AlarmScheduledExecutorService before
        // the connection starts.
        if (useAlarmTimer) {
	        Log.i(TAG, "Will use Alarms in XMPP keep alive");
	        SipTimer.initialize();
	        SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
	        SipTimer.setMaxDelayMs(0);
        }
        try {
			xmppConnection.connect();
			Log.d(TAG, "XMPP connected successfully");
        } catch (Throwable t) {
        	// Clearing the field makes isConnected report false after a failed connect.
        	xmppConnection = null;
        	Log.e(TAG, "Cannot establish XMPP connection", t);
			return false;
		}
        try {
			// The session key and secret go into Smack's user name and password slots, together
			// with a fixed resource name.
			xmppConnection.login(sessionKey, sessionSecret, "pico");
			Log.d(TAG, "XMPP logged in successfully");
			return true;
        } catch (Throwable t) {
        	// A socket that connected but failed login is closed before the field is cleared, so
        	// no open socket is left without a reference.
        	xmppConnection.disconnect();
        	xmppConnection = null;
			Log.e(TAG, "cannot make xmpp login", t);
		}
		return false;
	}
	
	/**
	 * Needs a successful openConnection first; with a null connection the exception is caught and
	 * false is returned. The chat manager is attached once and reused until closeChatManager
	 * clears it.
	 */
	public synchronized boolean setPresenceAndChat() {
		try {
			// add presence listener
			presenceListener.setConnection(xmppConnection);			
			xmppConnection.addPacketListener(presenceListener, presenceFilter);
			// add chat manager
			if (xmppChatManager == null) {
				xmppChatManager = xmppConnection.getChatManager();
				xmppChatManager.addChatListener(myChatListener);
			}
		} catch (Throwable e) {
			Log.e(TAG, "exception during set presence and chat");
			return false;
		}
		return true;
	}
	
	public synchronized void setConnectionListener() {		
		// Needs a non-null connection. A close, a close on error and a failed reconnection all
		// mark the link down and notify callbacks with false. Only a successful reconnection
		// reports true, and reconnectingIn only logs.
		xmppConnection.addConnectionListener(new ConnectionListener(){

			@Override
			public void connectionClosed() {
				Log.d(TAG, "ConnectionListener: connectionClosed");
				VonageAdapter.setXmppOpen(false);
				CallBackHandler.fbCallbacks.xmppConnectionChanged(false);
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				Log.d(TAG, "ConnectionListener: connectionClosedOnError", e);
				VonageAdapter.setXmppOpen(false);
				CallBackHandler.fbCallbacks.xmppConnectionChanged(false);
			}

			@Override
			public void reconnectingIn(int seconds) {
				Log.d(TAG, "ConnectionListener: reconnectingIn " + seconds);
			}

			@Override
			public void reconnectionFailed(Exception e) {
				Log.d(TAG, "ConnectionListener: reconnectionFailed ", e);
				VonageAdapter.setXmppOpen(false);
				CallBackHandler.fbCallbacks.xmppConnectionChanged(false);
			}

			@Override
			public void reconnectionSuccessful() {
				Log.d(TAG, "ConnectionListener: reconnectionSuccessful");
				VonageAdapter.setXmppOpen(true);
				CallBackHandler.fbCallbacks.xmppConnectionChanged(true);
			}
			
		});
		
	}
	
	public void closeChatManager() {
	    // remove chat listener
	    if (xmppChatManager != null) {
	    	xmppChatManager.removeChatListener(myChatListener);
	    	xmppChatManager = null;
	    }
	}
	
	public boolean isConnected() {
	    return (xmppConnection != null);
	}
	
	public synchronized void closeConnection() {
	    // A second call finds the field null and does nothing.
	    if (xmppConnection != null) {
	    	Log.d(TAG, "Disconnect XMPP connection");
	    	xmppConnection.disconnect();
	    	xmppConnection = null;
	    	Log.d(TAG, "XMPP connection is disconnected");
	    }
	}
	
	public void sendMessage(FBUser friend, String msg) {
		// Reuses the chat stored on the friend. Otherwise a listener-less chat is created for this
		// send and not stored back, so each such send opens a new one. Send failures are only
		// logged.
		Chat chat = (Chat) friend.getChat();
		if (chat == null) {
			String jid = getJID(friend.getUID());
			chat = xmppChatManager.createChat(jid, null);
		}
		try {
			chat.sendMessage(msg);
		} catch (Throwable t) {
			Log.d(TAG, "cannot send message", t);
		}
	}

	public static String getUID(String jid) {
		if (jid == null)
			return null;
		jid = jid.trim();
		int pos = jid.indexOf('@');
		if (pos == -1)
			return jid;
		else
			return jid.substring(1, pos);
	}
	
	private static String getJID(String uid) {
		return JID_PREFIX+uid+"@chat.facebook.com";
	}
	
}

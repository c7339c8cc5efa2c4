/*
 * Handles XMPP presence packets. Available and unavailable update the sender's online status by
 * UID. Subscribe and unsubscribe requests are answered with subscribed or unsubscribed, sent
 * through the connection given to setConnection. If no connection has been set, the reply is not
 * sent and the failure is logged.
 */
package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

class PresencePacketListener implements PacketListener {

	static String TAG = "Presence";

	XMPPConnection xmppConnection;

	public void setConnection(XMPPConnection con) {
		xmppConnection = con;
	}

	@Override
	public void processPacket(Packet p) {
		// The cast requires this listener to receive only Presence packets; any other packet
		// throws ClassCastException.
		Presence presence = (Presence) p;
		String from = presence.getFrom();
		String uid = XMPPAdapter.getUID(from);
		if (presence.getType() == Presence.Type.available) {
			Log.d(TAG, "presenceChanged: " + uid + " available=true");
			VonageAdapter.updateFriendStatus(uid, true);
		}
		else if (presence.getType() == Presence.Type.unavailable) {
			Log.d(TAG, "presenceChanged: " + uid + " available=false");
			VonageAdapter.updateFriendStatus(uid, false);
		}
		else if (presence.getType() == Presence.Type.subscribe) {
			Presence response = new Presence(Presence.Type.subscribed);
			// The reply goes to the full sender address from the request, not to the stripped UID.
			response.setTo(presence.getFrom());
			if (xmppConnection != null)
				xmppConnection.sendPacket(response);
			else
				Log.e(TAG, "xmppConnection is null, cannot subscribe");				
		}
		else if (presence.getType() == Presence.Type.unsubscribe) {
			Presence response = new Presence(Presence.Type.unsubscribed);
			response.setTo(presence.getFrom());
			if (xmppConnection != null)
				xmppConnection.sendPacket(response);
			else 
				Log.e(TAG, "xmppConnection is null, cannot unsubscribe");				
		}
		else if (presence.getType() == Presence.Type.error) {
			boolean noResource = "".equals(StringUtils.parseResource(from));
		}
	}
}

package com.dalsaren.fbphone.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.dalsaren.fbphone.PopupEnabler;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.SIPAdapter;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The connection-lost popups of the menu screens: they come on a minute after the first menu
 * screen opened (PopupEnabler's task); then a dropped chat connection shows its popup at once, and a phone not
 * registered shows its popup when a menu screen opens.
 */
@RunWith(HostRunner.class)
public class ConnectionPopupTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
	}

	@Test
	public void aMinuteAfterSignInTheDroppedChatAndTheLostNetworkShowTheConnectionPopups() throws Exception {
		String phoneLost = app.getString(R.string.connectionErrorEN);
		String chatLost = app.getString(R.string.fbConnectionErrorEN);
		host.startAsReturningUser("100000001", true);
		host.waitFor(ContactListActivity.class);
		// Both connections have to be up first, or the drop and reopen below would not test
		// anything.
		host.waitUntil(() -> SIPAdapter.isRegistered() && VonageAdapter.isXmppOpen());
		host.networkChanged(false); // in the first minute the chat closed and reopened with the network: no popup
		host.networkChanged(true);
		host.waitUntil(() -> SIPAdapter.isRegistered() && VonageAdapter.isXmppOpen());
		// PopupEnabler's minute has not passed yet, so the reconnect just done must show nothing.
		assertFalse(PopupEnabler.popupsEnabled);
		assertTrue(Collections.disjoint(shown(), Arrays.asList(phoneLost, chatLost)));

		// Waits up to 70 s, ten seconds past the minute, for PopupEnabler's task to turn popups
		// on.
		assertTrue(host.waitUntil(() -> PopupEnabler.popupsEnabled, 70000));
		host.chat.stop(); // the chat server goes away
		host.waitUntil(() -> shown().contains(chatLost));
		assertFalse(shown().contains(phoneLost));

		// With no network the phone stops being registered; its popup comes only when a menu
		// screen opens, hence the tab click.
		host.networkChanged(false);
		host.click(R.id.tab_account);
		host.waitFor(MyAccountActivity.class);
		assertTrue(Host.texts(host.dialog().getWindow().getDecorView()).contains(phoneLost));
	}

	/** The texts of the dialogs showing. */
	private static List<String> shown() {
		List<String> texts = new ArrayList<String>();
		// ShadowDialog keeps dismissed dialogs too, so only those still showing count.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				texts.addAll(Host.texts(dialog.getWindow().getDecorView()));
			}
		}
		return texts;
	}
}

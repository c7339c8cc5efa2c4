/*
 * Drives the app's start through Host, which starts the activities and services the app asks for
 * and steps the main looper, against the local CMS, ARS, chat and SIP servers that Provider holds.
 * Each test first sets Provider state or seeds a returning user, then launches and waits for
 * screens. It then checks the ordered screens reached, the account Provider recorded, the
 * preferences written and whether VonageService runs. startHost and stopHost give each test a
 * fresh Host.
 */
package com.dalsaren.fbphone.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalsaren.ars.data.Credentials;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageService;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;
import com.dalsaren.stubs.Provider;
import com.facebook.android.FacebookStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, driven from VonageStartActivity against the stand-ins: each branch of the
 * CMS version check, the first-run intro and terms, the Facebook sign-in and the ARS association.
 */
@RunWith(HostRunner.class)
public class VonageStartActivityTest {

	private static final String UID = "100000001"; // FacebookStandIn's user who signs in

	private Host host;
	private Provider provider;
	/**
	 * The same application the app runs in, so prefs reads the SharedPreferences the app wrote.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startHost() throws Exception {
		// Built in @Before, after the application exists, because the Host constructor points
		// BuildInfo and XMPPAdapter at the local servers.
		host = new Host();
		provider = host.provider;
	}

	@After
	public void stopHost() throws Exception {
		// Destroys the activities and services before it stops the servers, so their teardown
		// still reaches them.
		host.stop();
	}

	@Test
	public void newUserSeesTheIntroAcceptsTheTermsAndGetsAnAccount() {
		// A new user has no seeded preferences, so the intro comes before the terms.
		host.launch(VonageStartActivity.class);
		host.waitFor(LearnMoreActivity.class);
		host.click(R.id.next_logo);
		acceptTerms();
		host.waitFor(InviteFriendsActivity.class);

		// screens() lists every activity ever reached, finished ones included, so this checks the
		// whole path and not only the top.
		assertEquals(asList("VonageStartActivity", "LearnMoreActivity", "TosActivity", "InviteFriendsActivity"),
				host.screens());
		// the CMS gave the ARS address; the ARS did not know the user (404), created the account, then associated
		assertEquals(provider.getArsUrl(), prefs("AccountEN_US").getString("arsUrl", null));
		Provider.Account account = provider.account(UID);
		assertEquals("1.0", account.getAcceptedTos());
		assertTrue(account.isAssociated());
		// Credentials are read from the per-user preferences "Account" + UID; matching sipUser
		// shows the app stored the SIP user the ARS account holds.
		assertEquals(account.sipUser, new Credentials(prefs("Account" + UID)).getUser());
		assertTrue(host.isRunning(VonageService.class));
	}

	@Test
	public void returningUserWithTheTermsAcceptedGoesStraightToTheContacts() {
		// Seeds the intro as seen, terms 1.0 accepted locally and on the ARS, and postToWall true,
		// so neither the intro nor the terms come.
		host.startAsReturningUser(UID, true);
		host.waitFor(ContactListActivity.class);

		assertEquals(asList("VonageStartActivity", "ContactListActivity"), host.screens());
		assertTrue(host.isRunning(VonageService.class));
	}

	@Test
	public void termsBumpedOnTheArsAreShownAgainAndTheAcceptedVersionIsPut() {
		// The seeded account and local terms stay at 1.0, so the app must show TosActivity again.
		provider.setTosVersion("1.1"); // the association now answers 403
		host.startAsReturningUser(UID, true);
		acceptTerms();
		host.waitFor(InviteFriendsActivity.class);

		assertEquals(asList("VonageStartActivity", "TosActivity", "InviteFriendsActivity"), host.screens());
		assertEquals("1.1", provider.account(UID).getAcceptedTos()); // PUT userTos, then associated
		assertTrue(provider.account(UID).isAssociated());
	}

	@Test
	public void anUpdateCanBeViewedLaterAndTheStartGoesOn() {
		// This version alone, without the critical flag, gives an update screen the user can put
		// off.
		provider.setLatestClientVersion("1.0.1");
		host.launch(VonageStartActivity.class);
		host.waitFor(UpdateActivity.class);
		host.click(R.id.viewLatter_vu);
		host.waitFor(LearnMoreActivity.class);

		assertEquals(asList("VonageStartActivity", "UpdateActivity", "LearnMoreActivity"), host.screens());
	}

	@Test
	public void aCriticalUpdateStopsTheStartAndInstallOpensTheLink() {
		provider.setLatestClientVersion("1.0.1");
		provider.setCriticalUpdate(true);
		Activity start = host.launch(VonageStartActivity.class);
		host.waitFor(CriticalUpdateActivity.class);
		// waitUntil returns false after 2000 ms, so this fails unless the start activity is
		// destroyed.
		assertTrue(host.waitUntil(start::isDestroyed, 2000));
		host.click(R.id.install_btn);

		assertEquals(asList("VonageStartActivity", "CriticalUpdateActivity"), host.screens());
		// The install intent names no component of the app's package, so Host recorded it in
		// outside instead of starting an activity.
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(provider.getUpdateLink(), install.getDataString());
	}

	@Test
	public void cancelledSignInFinishesTheApp() {
		FacebookStandIn.cancelNextAuthorize();
		host.startAsReturningUser(UID, true);

		// A null top means the back stack is empty: every activity finished.
		assertTrue(host.waitUntil(() -> host.top() == null, Host.WAIT_MS));
		assertEquals(asList("VonageStartActivity"), host.screens());
		assertFalse(host.isRunning(VonageService.class));
	}

	@Test
	public void arsServerErrorShowsTheConnectionErrorPopup() {
		provider.setArsFailure(500);
		host.startAsReturningUser(UID, true);

		String title = app.getString(R.string.connectionError);
		// dialog() is null unless a dialog is showing, so the null check guards getWindow.
		assertTrue(host.waitUntil(() -> host.dialog() != null
				&& Host.texts(host.dialog().getWindow().getDecorView()).contains(title), Host.WAIT_MS));
		assertTrue(Host.texts(host.dialog().getWindow().getDecorView()).contains(app.getString(R.string.connectionErrorEN)));
		assertFalse(host.isRunning(VonageService.class));
	}

	/** Accepts the terms once TosActivity shows them. */
	private void acceptTerms() {
		host.waitFor(TosActivity.class);
		// Waiting for the current version in the text, e.g. "version 1.1" in the bumped test,
		// makes Accept apply only after the right terms loaded.
		String version = "version " + provider.getTosVersion();
		// Joins the TextView texts with toString so contains searches all of them.
		assertTrue(host.waitUntil(() -> Host.texts(host.top().findViewById(R.id.tos_tv)).toString().contains(version), 5000));
		host.click(R.id.acpt_tos);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}

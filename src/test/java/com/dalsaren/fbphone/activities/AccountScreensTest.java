/*
 * Drives the account screens through the Host harness: each test clicks views and waits for
 * screens, dialogs or conditions, then checks shared preferences, FBSession, SIP registration at
 * both ends, the chat server and the status-bar notification titles. Each test works against its
 * own Host, created in startHost and stopped in stopHost. Network changes are staged on the shadow
 * ConnectivityManager and announced with a CONNECTIVITY_ACTION broadcast. The friends update task
 * is built by reflection and run directly instead of waiting on its timer.
 */
package com.dalsaren.fbphone.activities;

import static com.dalsaren.fbphone.host.Host.logged;
import static com.dalsaren.fbphone.host.Host.notification;
import static com.dalsaren.fbphone.host.Host.notificationTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.FBSession;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.SIPAdapter;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.VonageService;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;
import com.dalsaren.fbphone.servercommunication.TestComms;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The account screens and what runs behind them, worked from the screens against the
 * stand-ins: my account and its settings, 3G calling, help/about/local terms, sign out, the forced re-login, the
 * network changing, the status-bar notifications and the server self-test screen.
 */
@RunWith(HostRunner.class)
public class AccountScreensTest {

	/**
	 * ME is also the suffix of the per-account preference files, as in "Account" + ME.
	 */
	private static final String ME = "100000001";  // FacebookStandIn's user who signs in
	private static final String BOB = "100000002"; // a friend who uses the app

	/**
	 * Supplies strings, system services, preferences and broadcasts to the tests.
	 */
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
	public void myAccountShowsTheUserAndOpensTheSettingsWhereKeepMeLoggedInIsSaved() {
		signIn();
		MyAccountActivity account = openMyAccount();
		assertTrue(Host.texts(account.findViewById(R.id.all_user_info)).contains("Ann Miller"));

		host.click(R.id.Imageb_01);
		AccountSettingsActivity settings = host.waitFor(AccountSettingsActivity.class);
		// The box starts unchecked, and one click stores KeepMeLoggedIn. The read below defaults
		// to false, so a missing key fails as well.
		assertFalse(((CheckBox) settings.findViewById(R.id.Checkb_1)).isChecked());
		host.click(R.id.Checkb_1);
		assertTrue(prefs("Account" + ME).getBoolean("KeepMeLoggedIn", false));
	}

	@Test
	public void threeGCallingOffOnAMobileNetworkLogsThePhoneOutAndOnLogsItIn() {
		signIn();
		mobileNetwork();
		// Switching networks drops the registration, so the test waits for the app to register
		// again before it opens the screen.
		host.waitUntil(SIPAdapter::isRegistered); // again, over the mobile network
		assertTrue(VonageApplication.isNetwork3G());
		openMyAccount();
		host.click(R.id.Imageb_05);
		Support3GActivity screen = host.waitFor(Support3GActivity.class);
		assertTrue(((CheckBox) screen.findViewById(R.id.Checkb_3g_support)).isChecked());
		// The account's SIP user lets the test check registration at the SIP server as well as in
		// the app.
		String sipUser = host.provider.account(ME).sipUser;

		// The first click turns 3G calling off. Both ends must show unregistered, and the
		// Support3G read defaults to true so that only a stored false passes.
		host.click(R.id.Checkb_3g_support);
		host.waitUntil(() -> !host.sip.isRegistered(sipUser) && !SIPAdapter.isRegistered());
		assertFalse(prefs("Account" + ME).getBoolean("Support3G", true));

		host.click(R.id.Checkb_3g_support);
		host.waitUntil(() -> host.sip.isRegistered(sipUser) && SIPAdapter.isRegistered());
	}

	@Test
	public void helpAndLearnMoreLoadTheirPagesAboutShowsTheVersionAndTheLocalTermsSwitchLanguage() {
		// Launched without startAsReturningUser, so the intro screens show first.
		host.launch(VonageStartActivity.class); // a new user: the intro links to the learn-more page
		host.waitFor(LearnMoreActivity.class);
		host.click(R.id.learn_moreTV);
		HelpNotInAppActivity learnMore = host.waitFor(HelpNotInAppActivity.class);
		WebView page = (WebView) learnMore.findViewById(R.id.help_not_in_app_webview);
		assertEquals(BuildInfo.LEARN_MORE_URL, shadowOf(page).getLastLoadedUrl());
		assertNotNull(host.dialog()); // "loading" until the page has loaded
		// The shadow WebView loads nothing, so the page-finished callback is called by hand to
		// dismiss the loading dialog.
		shadowOf(page).getWebViewClient().onPageFinished(page, BuildInfo.LEARN_MORE_URL);
		assertNull(host.dialog());
		learnMore.onBackPressed();
		host.waitFor(LearnMoreActivity.class);
		host.click(R.id.next_logo);
		host.waitFor(TosActivity.class);
		// Waits for the terms text before accepting.
		host.waitUntil(() -> Host.texts(host.top().findViewById(R.id.tos_tv)).size() > 0);
		host.click(R.id.acpt_tos);
		host.waitFor(InviteFriendsActivity.class);
		host.click(R.id.nextButton);
		host.waitFor(ContactListActivity.class);

		openMyAccount();
		host.click(R.id.Imageb_02);
		page = (WebView) host.waitFor(HelpActivity.class).findViewById(R.id.help_webview);
		assertEquals(BuildInfo.HELP_CENTER_URL, shadowOf(page).getLastLoadedUrl());

		openMyAccount();
		host.click(R.id.Imageb_03);
		AboutActivity about = host.waitFor(AboutActivity.class);
		assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.dropVersion)).getText().toString());

		openMyAccount();
		host.click(R.id.Imageb_04);
		TOSLocalActivity tos = host.waitFor(TOSLocalActivity.class);
		// Each expected string is built the way shown() joins the screen: the terms content, "|",
		// then the label of the link to the other language. The English page carries the Spanish
		// label, and the Spanish page the English one.
		String en = new TermsOfService(prefs("AccountEN_US" + ME)).getContent() + "|" + app.getString(R.string.EsTos);
		String es = new TermsOfService(prefs("AccountES_US" + ME)).getContent() + "|" + app.getString(R.string.EnTos);
		assertEquals(en, shown(tos));
		// Each click on the link toggles the language, so two clicks return to English.
		host.click(R.id.esLang);
		assertEquals(es, shown(tos));
		host.click(R.id.esLang);
		assertEquals(en, shown(tos));
	}

	@Test
	public void signingOutUnregistersClosesTheChatStopsTheServiceAndForgetsTheSession() {
		signIn();
		String sipUser = host.provider.account(ME).sipUser;
		host.waitUntil(() -> host.sip.isRegistered(sipUser) && connectedToChat());
		openMyAccount();
		host.click(R.id.Imageb_01);
		host.waitFor(AccountSettingsActivity.class);
		host.click(R.id.Signout_Button);
		// Confirms the sign-out dialog.
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// Sign-out is finished only when all three hold: the service stopped, the SIP registration
		// gone and the chat no longer reachable.
		host.waitUntil(() -> !host.isRunning(VonageService.class) && !host.sip.isRegistered(sipUser)
				&& !connectedToChat());
		assertTrue(prefs("facebook-session").getAll().isEmpty());
		assertNull(FBSession.getInstance());
	}

	@Test
	public void anInvalidFacebookTokenShowsTheReloginPopupAndTheAppExits() throws Exception {
		signIn();
		// The expiry request goes through the app's own Facebook object, so the session the app
		// holds becomes invalid.
		Bundle expire = new Bundle(); // the session ends at Facebook (e.g. the password was changed)
		expire.putString("method", "auth.expireSession");
		FBSession.getInstance().getFb().request(expire);
		// Runs the app's next friends request with the expired session.
		friendsUpdateTimerFires();

		String text = app.getString(R.string.passwordchanged_en);
		host.waitUntil(() -> host.dialog() != null && Host.texts(host.dialog().getWindow().getDecorView()).contains(text));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// A null top means no activity is left open.
		host.waitUntil(() -> host.top() == null && !host.isRunning(VonageService.class));
		assertTrue(prefs("facebook-session").getAll().isEmpty());
	}

	@Test
	public void losingTheNetworkTakesThePhoneOffAndItsReturnRegistersAndReconnectsTheChat() {
		signIn();
		host.waitUntil(() -> "Online".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
		// This baseline count means the wait below needs a new REGISTER after the network returns,
		// not the one from sign-in.
		int registers = host.sip.received("REGISTER").size();

		host.networkChanged(false);
		host.waitUntil(() -> "Not connected".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
		assertFalse(SIPAdapter.isRegistered());
		assertFalse(VonageAdapter.isXmppOpen());

		host.networkChanged(true);
		host.waitUntil(() -> SIPAdapter.isRegistered() && VonageAdapter.isXmppOpen()
				&& host.sip.received("REGISTER").size() > registers);
		host.waitUntil(() -> "Online".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
	}

	@Test
	public void aDeviceWithoutAMobileRadioLosingItsWiFiIsNotConnected() {
		signIn();
		host.waitUntil(() -> "Online".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
		// With Wi-Fi off and no mobile NetworkInfo at all, the broadcast reports no network at
		// all.
		host.setNetwork(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a tablet: no mobile network at all
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.waitUntil(() -> "Not connected".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
	}

	@Test
	public void callsShowTheIncomingActiveAndMissedCallNotifications() throws Exception {
		signIn();
		host.waitUntil(() -> SIPAdapter.isRegistered() && VonageAdapter.getFriend(BOB) != null);
		// The returned call id is what hangUp needs.
		String call = host.sip.call(BOB);
		host.waitFor(IncomingCallActivity.class);
		assertEquals("Incoming Call", notificationTitle(VonageAdapter.Notify.IN_OUT_CALL));
		host.click(R.id.answer_call_btn);
		host.waitFor(ConnectedCallActivity.class);
		host.waitUntil(() -> "Active Call".equals(notificationTitle(VonageAdapter.Notify.ACTIVE_CALL)));
		// Answering clears the incoming notification while the active one shows.
		assertNull(notificationTitle(VonageAdapter.Notify.IN_OUT_CALL));
		host.sip.hangUp(call);
		host.waitUntil(() -> notificationTitle(VonageAdapter.Notify.ACTIVE_CALL) == null
				&& !(host.top() instanceof ConnectedCallActivity));

		// A call hung up before it is answered counts as missed.
		host.sip.hangUp(host.sip.call(BOB)); // called and given up before the answer
		host.waitUntil(() -> "1  Missed Calls".equals(notificationTitle(VonageAdapter.Notify.MISSED_CALLS)));
		// Sends the notification's intent, as a tap would.
		notification(VonageAdapter.Notify.MISSED_CALLS).contentIntent.send();
		CallListActivity calls = host.waitFor(CallListActivity.class);
		// A default of 0 means a missing extra fails the check.
		assertEquals(3, calls.getIntent().getIntExtra("pageToOpen", 0));
		host.waitUntil(() -> notificationTitle(VonageAdapter.Notify.MISSED_CALLS) == null); // seen
	}

	@Test
	public void serverSelfTestAssociatesItsFixedUserAtTheArsThenGetsTheClientInfoFromTheCms() {
		// The account is created at version 1.0 and the latest client is set to 1.0.1, so the
		// self-test must report an update.
		String uid = host.provider.createAccount(ME, "1.0").uid;
		host.provider.setLatestClientVersion("1.0.1");
		host.launch(TestComms.class); // its onCreate waits for both servers

		assertTrue(host.provider.account(ME).isAssociated());
		assertTrue(logged("TestComms", "Got CMS UID " + uid));
		assertTrue(logged("TestComms", "There is an update available"));
	}

	// ---------- helpers

	/** A returning user (intro seen, terms 1.0 accepted, an ARS account) signs in and reaches the contacts. */
	private void signIn() {
		// The flag true gives a user who has already seen the invitation page, which
		// invitingFriendsPostsOnTheWallThenShowsTheFriends in ScreensTest shows by passing false.
		host.startAsReturningUser(ME, true);
		host.waitFor(ContactListActivity.class);
	}

	private MyAccountActivity openMyAccount() {
		host.click(R.id.tab_account);
		return host.waitFor(MyAccountActivity.class);
	}

	/** The device moves to a mobile data network (Wi-Fi off), its DNS on 127.0.0.1, and is told so. */
	private void mobileNetwork() {
		// Every state change comes before the broadcast, so a receiver reads the mobile network as
		// active and Wi-Fi as disconnected. host.step then lets it react.
		host.setNetwork(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		ShadowSystemProperties.override("net.dns1", "127.0.0.1");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.step();
	}

	/** The service's periodic full update of the friends (on its timer, every 5 minutes) runs now. */
	private void friendsUpdateTimerFires() throws Exception {
		// The nested class is found by its binary name, so renaming it or changing its FBSession
		// constructor breaks the test at this lookup.
		Constructor<?> c = Class.forName("com.dalsaren.fbphone.VonageService$FriendsFullUpdateTask")
				.getDeclaredConstructor(FBSession.class);
		// Lets newInstance go through even if the class or constructor is not public. run() then
		// executes on the test thread.
		c.setAccessible(true);
		((TimerTask) c.newInstance(FBSession.getInstance())).run();
	}

	private void clickDialog(int which) {
		// Waits for an AlertDialog specifically, because getButton exists only on that type.
		host.waitUntil(() -> host.dialog() instanceof AlertDialog);
		((AlertDialog) host.dialog()).getButton(which).performClick();
		host.step();
	}

	/** The text of the local terms and of the language link. */
	private static String shown(TOSLocalActivity tos) {
		// Joined with "|" to match the expected strings built in the help test.
		return ((TextView) tos.findViewById(R.id.tos_tv)).getText() + "|"
				+ ((TextView) tos.findViewById(R.id.esLang)).getText();
	}

	/** Whether the app's chat connection is up: the chat server can deliver to the user. */
	private boolean connectedToChat() {
		return host.chat.requestSubscription(BOB, ME);
	}

	private SharedPreferences prefs(String name) {
		// Opens the same preference files by name that the app writes, so the tests read the app's
		// stored values.
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}

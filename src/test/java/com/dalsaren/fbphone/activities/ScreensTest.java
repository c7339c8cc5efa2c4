/*
 * Exercises the signed-in screens through their real activities. Menus, long presses and dialogs
 * are driven through helpers, and results are read back from list adapters, dialogs, the database
 * and FacebookStandIn. A local HttpServer answers every picture request with the same PNG and
 * records the path, so tests can count fetches; FacebookStandIn is pointed at it in startHost,
 * before any sign-in. signIn is the common entry for most tests: it waits for chat, phone
 * registration and six listed friends, then dismisses the invite popup. The helpers split into
 * moving around (choose, longPressAndChoose, confirm) and reading what screens show (listed,
 * icons, conversations, calls, shown, assertDetails).
 */
package com.dalsaren.fbphone.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.DBAdapter;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.customadapters.CallListItem;
import com.dalsaren.fbphone.gui.customadapters.ContactListItem;
import com.dalsaren.fbphone.gui.customadapters.MessageListItem;
import com.dalsaren.fbphone.gui.customadapters.MessageListView;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;
import com.facebook.android.FacebookStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens a signed-in user works, each driven from its screen against the
 * stand-ins: the friend list, a friend's details, the conversations, the call log, inviting friends and the status.
 */
@RunWith(HostRunner.class)
public class ScreensTest {

	private static final String ME = "100000001"; // FacebookStandIn's user who signs in
	private static final String BOB = "100000002";
	private static final String CARLA = "100000003";
	private static final String DAN = "100000004";
	private static final String GINA = "100000007";
	/**
	 * A single ACTION_DOWN event, handed straight to onKeyDown instead of being dispatched through
	 * the window.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	/** A 1x1 PNG: the friends' pictures. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	/**
	 * Used to turn string resource ids into the text that menu titles and dialog messages are
	 * compared against.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;

	/**
	 * Written on the HttpServer's handler thread and read on the test thread, hence the
	 * synchronized wrapper.
	 */
	private final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer pictures;

	@Before
	public void startHost() throws Exception {
		host = new Host();
		// Port 0 lets the system pick a free port; the real one is read back when the picture base
		// is set.
		pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.createContext("/", exchange -> {
			// The path is recorded before the reply is written, so a request counts even if the
			// write fails.
			fetched.add(exchange.getRequestURI().getPath());
			// The declared length equals the body size, so the client sees a complete response
			// once close is called.
			exchange.sendResponseHeaders(200, PNG.length);
			exchange.getResponseBody().write(PNG);
			exchange.close();
		});
		pictures.start();
		// Picture URLs are built from this base, so every recorded path begins with /pic/.
		FacebookStandIn.setPictureBase("http://127.0.0.1:" + pictures.getAddress().getPort() + "/pic/");
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		pictures.stop(0);
	}

	@Test
	public void friendListShowsTheFriendsWithIconsAndAvatarsAndIsSearchedAndFiltered() throws Exception {
		ContactListActivity contacts = signIn(); // (the "invite more friends" popup came once: 3 app users)
		// GINA online makes her the only online app user, which puts her first below.
		host.chat.setOnline(GINA, true);
		List<String> all = asList("Gina Hall", "Bob Carter", "Carla Diaz", "Dan Evans", "Eva Fischer", "Frank Green");
		host.waitUntil(() -> listed().equals(all)); // app users first, online first, then by name
		// The two icons are app user (online_vonage or icon_vonage_na) and chat presence; DAN has
		// no app.
		assertEquals(asList(R.drawable.online_vonage, R.drawable.online_fb), icons("Gina Hall"));
		assertEquals(asList(R.drawable.online_vonage, R.drawable.offline_fb), icons("Bob Carter"));
		assertEquals(asList(R.drawable.icon_vonage_na, R.drawable.offline_fb), icons("Dan Evans"));
		// each picture (the friends' and mine) fetched once, into the database
		host.waitUntil(() -> fetched.size() == 7);
		// Each fetched picture is stored once, so the avatar table also holds 7 entries.
		assertEquals(7, VonageAdapter.getDB().getAvatarHistorySize());

		choose(contacts, R.string.searchEN);
		EditText search = (EditText) contacts.findViewById(R.id.searchET);
		assertEquals(View.VISIBLE, search.getVisibility());
		// "ca" matches the surname on BOB's row and the first name on CARLA's, giving the two rows
		// below.
		search.setText("ca"); // names with a word starting so
		host.step();
		assertEquals(asList("Bob Carter", "Carla Diaz"), listed());
		host.click(R.id.filterBTN);
		assertEquals(all, listed());
		// The filter button both restores every row and hides the search field again.
		assertEquals(View.GONE, search.getVisibility());
		host.chat.setOnline(DAN, true); // a friend changes: the list is filled again, unfiltered
		host.waitUntil(() -> asList(R.drawable.icon_vonage_na, R.drawable.online_fb).equals(icons("Dan Evans")));
		assertEquals(all, listed());

		host.click(R.id.v);
		// v keeps app users, v_and_f those also online in chat, and all restores the full list,
		// each in the same order.
		assertEquals(asList("Gina Hall", "Bob Carter", "Carla Diaz"), listed());
		host.click(R.id.v_and_f);
		assertEquals(asList("Gina Hall"), listed());
		host.click(R.id.all);
		assertEquals(all, listed());

		// the details show Gina's picture, read from the database
		rowArrow(0).performClick();
		ContactDetailsActivity details = host.waitFor(ContactDetailsActivity.class);
		ImageView picture = (ImageView) details.findViewById(R.id.Imagev_pic);
		assertNotSame(DM.getDrawable(R.drawable.question_mark), picture.getDrawable());
		// The count is unchanged, so the details screen read the stored picture instead of
		// fetching it again.
		assertEquals(7, fetched.size());
	}

	@Test
	public void contactDetailsShowTheFriendAndEnableCallAndChatAsTheFriendAllows() {
		signIn().onKeyDown(KeyEvent.KEYCODE_BACK, BACK); // the app goes to the background, then comes back
		host.chat.setOnline(BOB, true);
		// With BOB online and GINA not, BOB is the only online app user and sorts first.
		host.waitUntil(() -> VonageAdapter.getFriend(BOB).isOnLine() && listed().get(0).equals("Bob Carter"));
		rowArrow(0).performClick();
		host.waitFor(ContactDetailsActivity.class);
		assertDetails("Bob Carter Back from the mountains", true, true, false); // app user, online
		// Integer division turns elapsed seconds into whole days; for example, 90000 seconds gives
		// 1. The count is computed at run time, so the expected text follows the clock.
		long days = (System.currentTimeMillis() / 1000 - 1302100000L) / (24 * 3600); // Bob's status, years ago
		assertTrue(shown(host.top().findViewById(R.id.all_user_info)).contains(days + " days ago"));

		host.click(R.id.nextContact);
		// nextContact and prevContact walk the list order; CARLA uses the app but is offline, so
		// chat is disabled.
		assertDetails("Carla Diaz", true, false, false); // app user, offline
		host.click(R.id.prevContact);
		assertDetails("Bob Carter", true, true, false);
		// prevContact from the first row wraps round to the last friend, who has no app, so only
		// invite is enabled.
		host.click(R.id.prevContact); // from the first to the last
		assertDetails("Frank Green Anyone up for tennis?", false, false, true); // no app, offline
		host.click(R.id.button_invite);
		// Inviting from the details screen ends in the error dialog given by
		// label_IF_ErrorMessageApi.
		assertDialog(R.string.label_IF_ErrorMessageApi);
		assertTrue(host.top().onKeyDown(KeyEvent.KEYCODE_BACK, BACK)); // nothing below it left to go back to
	}

	@Test
	public void conversationsListTheFriendsWithUnreadCountsAndAreOpenedDeletedAndCleared() throws Exception {
		signIn();
		// Waiting for every picture first means the avatars exist before the recycled-row check
		// compares them.
		host.waitUntil(() -> fetched.size() == 7); // the friends' pictures
		assertTrue(host.chat.sendMessage(BOB, ME, "Hi Ann"));
		assertTrue(host.chat.sendMessage(BOB, ME, "Are you there?"));
		assertTrue(host.chat.sendMessage(CARLA, ME, "Lunch?"));
		// A null friend counts unread messages from everyone: 2 from BOB plus 1 from CARLA.
		host.waitUntil(() -> VonageAdapter.getDB().getNewMessageCount(ME, null) == 3);
		host.click(R.id.tab_messages);
		MessageListActivity messages = host.waitFor(MessageListActivity.class);
		assertEquals(asList("Carla Diaz 1", "Bob Carter 2"), conversations()); // the latest first
		// The list needs at least two rows, as the recycle check reads items 0 and 1.
		assertRecycledRowShowsItsOwnAvatar(conversationList());
		assertTrue(shadowOf(messages).getManagedCursors().stream().noneMatch(Cursor::isClosed)); // a restart requeries them

		((MessageListView) row(conversationList(), 1)).getClickButton().performClick();
		host.step();
		ChatListActivity chat = host.waitFor(ChatListActivity.class);
		assertTrue(Host.texts(chat.getWindow().getDecorView()).contains("Are you there?"));
		// The chat screen's managed cursors must stay open too.
		assertTrue(shadowOf(chat).getManagedCursors().stream().noneMatch(Cursor::isClosed));
		host.click(R.id.tab_messages);
		messages = host.waitFor(MessageListActivity.class);
		assertEquals(asList("Carla Diaz 1", "Bob Carter 0"), conversations()); // read now
		assertReusedRowShowsWhatANewRowShows(conversationList()); // no status and unread, a two-line status and none

		// The row's menu button opens the context menu; deleting needs the confirmation below.
		longPressAndChoose(((MessageListView) row(conversationList(), 1)).getMenuButton(), R.string.deleteMessageRecordEN);
		confirm(R.string.DeleteChatMessageEn);
		assertEquals(asList("Carla Diaz 1"), conversations());

		choose(messages, R.string.clearAllMessages);
		confirm(R.string.DeleteChatMessageEn);
		assertEquals(asList(), conversations());
		// Once cleared, the list is empty and the Textv_msg view is shown in its place.
		assertEquals(View.VISIBLE, messages.findViewById(R.id.Textv_msg).getVisibility());
		assertEquals(0, VonageAdapter.getDB().getMessageHistorySize());
	}

	@Test
	public void callLogShowsTheHistoryByTypeDeletesRecordsAndShowsACallsDetails() {
		signIn();
		host.waitUntil(() -> fetched.size() == 7); // the friends' pictures
		// the history the phone leaves at a call's end (SIPAdapter.terminated)
		DBAdapter db = VonageAdapter.getDB();
		// Starting an hour back keeps all entries in the past; the 100000 ms steps fix their
		// order.
		long t = System.currentTimeMillis() - 3600000L;
		// This call lasts 65000 ms, the length the info screen shows later.
		db.addCallHistory(ME, BOB, "Bob Carter", t, t + 65000, DBAdapter.CALL_TYPE_RECEIVED);
		// Missed calls start and end at the same moment, a length of zero.
		db.addCallHistory(ME, CARLA, "Carla Diaz", t + 100000, t + 100000, DBAdapter.CALL_TYPE_MISSED);
		db.addCallHistory(ME, BOB, "Bob Carter", t + 200000, t + 230000, DBAdapter.CALL_TYPE_DIALED);
		db.addCallHistory(ME, GINA, "Gina Hall", t + 300000, t + 300000, DBAdapter.CALL_TYPE_MISSED);
		host.click(R.id.tab_calls);
		CallListActivity calls = host.waitFor(CallListActivity.class);
		// Newest first, by start time.
		assertEquals(asList("Gina Hall Missed", "Bob Carter Dialed", "Carla Diaz Missed", "Bob Carter Received"), calls());
		assertRecycledRowShowsItsOwnAvatar(callList());
		assertTrue(shadowOf(calls).getManagedCursors().stream().noneMatch(Cursor::isClosed)); // a restart requeries them

		// Each menu choice filters the call log by one type.
		choose(calls, R.string.missedEN);
		assertEquals(asList("Gina Hall Missed", "Carla Diaz Missed"), calls());
		choose(calls, R.string.receivedEN);
		assertEquals(asList("Bob Carter Received"), calls());
		choose(calls, R.string.dialedEN);
		assertEquals(asList("Bob Carter Dialed"), calls());
		choose(calls, R.string.clearDialedCallsEN);
		confirm(R.string.DeleteDialedCallsEn);
		// Clearing dialed calls removes only the DIALED entry, and the view returns to every type.
		assertEquals(asList("Gina Hall Missed", "Carla Diaz Missed", "Bob Carter Received"), calls()); // all again

		// After the clear, row 0 is GINA's missed call.
		longPressAndChoose(row(callList(), 0), R.string.deleteCallRecordEN);
		confirm(R.string.DeleteCallEn);
		assertEquals(asList("Carla Diaz Missed", "Bob Carter Received"), calls());

		ListView list = callList();
		// Row 1 is now BOB's received call; position and id are passed as a real tap would pass
		// them.
		list.performItemClick(row(list, 1), 1, 1);
		CallInfoActivity info = host.waitFor(CallInfoActivity.class);
		String shown = shown(info.getWindow().getDecorView());
		// Formatted the way the screen shows a length: 65000 ms gives "01:05".
		String duration = DateFormat.format("mm:ss", new Date(65000)).toString();
		assertTrue(shown, shown.contains("Bob Carter Back from the mountains"));
		assertTrue(shown, shown.contains("Received " + DateFormat.format("MM/dd/yy h:mmaa", new Date(t)) + " " + duration));
	}

	@Test
	public void invitingFriendsPostsOnTheWallThenShowsTheFriends() {
		host.startAsReturningUser(ME, false); // first start with the app: the invitation page
		// Read before the post, so the test can check afterwards that the status was put back.
		String status = FacebookStandIn.status(ME);
		host.waitFor(InviteFriendsActivity.class);
		((CheckBox) host.top().findViewById(R.id.putOnwall_cb)).performClick();
		host.click(R.id.nextButton);
		host.waitFor(ContactListActivity.class);

		// Waiting on both the post and the updated status time makes sure the whole invite flow
		// has finished.
		host.waitUntil(() -> FacebookStandIn.posts().size() == 1
				&& VonageAdapter.getLocalUser().getStatusTime() > 1302000000L);
		JSONObject post = FacebookStandIn.posts().get(0);
		assertEquals(ME, post.optString("actor_id"));
		assertEquals(BuildInfo.WALL_NOTE, post.optString("attachment")); // the market build's post
		assertTrue(post.optString("action_links").contains("Get Vonage Talk Free"));
		assertEquals(status, FacebookStandIn.status(ME)); // the status set back as it was

		accountSettings();
		// The invite page opened from settings is InviteFriendsSimpleActivity, and its back button
		// returns to settings.
		host.click(R.id.Invite_Friends_Button);
		host.waitFor(InviteFriendsSimpleActivity.class);
		host.click(R.id.backButton);
		host.waitFor(AccountSettingsActivity.class);
	}

	@Test
	public void statusUpdatedFromTheAccountSettingsReachesFacebookAndIsShown() {
		signIn();
		AccountSettingsActivity settings = accountSettings();
		// The status shown is FacebookStandIn's initial status for ME.
		assertTrue(shown(settings.findViewById(R.id.all_user_info)).contains("Trying free calls with my friends"));
		host.click(R.id.Update_Status_Button);
		UpdateStatusActivity update = host.waitFor(UpdateStatusActivity.class);
		((EditText) update.findViewById(R.id.account_status_edittext)).setText("Calling from the beach");
		host.click(R.id.account_status_update);

		settings = host.waitFor(AccountSettingsActivity.class);
		// The new status must reach FacebookStandIn and also be shown once settings come back.
		assertEquals("Calling from the beach", FacebookStandIn.status(ME));
		assertTrue(shown(settings.findViewById(R.id.all_user_info)).contains("Calling from the beach"));
	}

	// ---- signing in and moving around

	private ContactListActivity signIn() {
		host.startAsReturningUser(ME, true);
		ContactListActivity contacts = host.waitFor(ContactListActivity.class);
		// Six is ME's friend count in FacebookStandIn; waiting for chat, registration and a full
		// list keeps later checks from racing the service.
		host.waitUntil(() -> VonageAdapter.isXmppOpen() && VonageAdapter.isRegistered() && listed().size() == 6);
		confirm(R.string.text_invite_friends_popup); // fewer than 5 friends with the app
		return contacts;
	}

	/** My account tab, then settings. */
	private AccountSettingsActivity accountSettings() {
		host.click(R.id.tab_account);
		host.waitFor(MyAccountActivity.class);
		host.click(R.id.Imageb_01);
		return host.waitFor(AccountSettingsActivity.class);
	}

	/** Chooses an item of the options menu (menu key, then the item), the window's menu calling the activity. */
	private void choose(Activity activity, int title) {
		// Builds and prepares the options menu as the window does for the menu key; the callback
		// routes a chosen item back to the activity's onMenuItemSelected.
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their displayed title; when no title matches, the test fails
			// below.
			if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
				menu.performItemAction(menu.getItem(i), 0);
				host.step();
				return;
			}
		}
		fail("no menu item " + app.getString(title));
	}

	/** Long-presses a view and chooses an item of the context menu the window shows. */
	private void longPressAndChoose(View view, int title) {
		// showContextMenu returns true only when a menu came up; step lets its dialog show.
		assertTrue(view.showContextMenu());
		host.step();
		// The context menu appears as an AlertDialog whose list items print as their titles.
		ListView items = ((AlertDialog) host.dialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
				items.performItemClick(null, i, i);
				host.step();
				return;
			}
		}
		fail("no context menu item " + app.getString(title));
	}

	/** Presses OK on the popup showing this message. */
	private void confirm(int message) {
		assertDialog(message);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private void assertDialog(int message) {
		// Keeps waiting while no dialog is up or the one on top shows other text.
		host.waitUntil(() -> host.dialog() != null
				&& Host.texts(host.dialog().getWindow().getDecorView()).contains(app.getString(message).toString()));
	}

	// ---- what the screens show

	private ListView contactList() {
		return (ListView) host.top().findViewById(R.id.contactLV);
	}

	private ListView conversationList() {
		return (ListView) host.top().findViewById(R.id.messageLV);
	}

	private ListView callList() {
		return (ListView) host.top().findViewById(R.id.callsLV);
	}

	/** The names in the contact list. */
	private List<String> listed() {
		List<String> names = new ArrayList<String>();
		ListView list = contactList();
		// contactList is null while another screen is on top, which yields an empty list that
		// waitUntil can retry on.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContactListItem) {
				names.add(((ContactListItem) item).getText());
			}
		}
		return names;
	}

	/** A contact's two icons: app user, Facebook online. */
	private List<Integer> icons(String name) {
		ListView list = contactList();
		for (int i = 0; i < list.getCount(); i++) {
			ContactListItem item = (ContactListItem) list.getItemAtPosition(i);
			if (item.getText().equals(name)) {
				return asList(icon(item.getIcon_p()), icon(item.getIcon_f()));
			}
		}
		return null;
	}

	private static Integer icon(Object drawable) {
		for (int id : new int[] {R.drawable.online_vonage, R.drawable.icon_vonage_na, R.drawable.online_fb,
				R.drawable.offline_fb}) {
			// Maps a drawable back to its resource id by identity with DM's cached instance; any
			// other drawable gives null.
			if (DM.getDrawable(id) == drawable) {
				return id;
			}
		}
		return null;
	}

	/** The arrow (to the details) of a contact list row. */
	private View rowArrow(int position) {
		ViewGroup row = (ViewGroup) row(contactList(), position);
		// The arrow is the row's last child.
		return row.getChildAt(row.getChildCount() - 1);
	}

	/** "name unread" for each conversation. */
	private List<String> conversations() {
		List<String> rows = new ArrayList<String>();
		ListView list = conversationList();
		for (int i = 0; i < list.getCount(); i++) {
			MessageListItem item = (MessageListItem) list.getItemAtPosition(i);
			rows.add(item.getName() + " " + item.getMessageNum());
		}
		return rows;
	}

	/** "name type" for each call. */
	private List<String> calls() {
		List<String> rows = new ArrayList<String>();
		ListView list = callList();
		// A hidden list counts as empty.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getCount(); i++) {
			CallListItem item = (CallListItem) list.getItemAtPosition(i);
			rows.add(item.getName() + " " + item.getCallNum());
		}
		return rows;
	}

	/** A list's row view, once laid out. */
	private View row(ListView list, int position) {
		// Children start at getFirstVisiblePosition; with first visible 0, position 1 needs at
		// least two children laid out.
		host.waitUntil(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A list's first row, reused for the second item, shows the second item's avatar alone. */
	private void assertRecycledRowShowsItsOwnAvatar(ListView list) {
		Object first = avatar(list.getItemAtPosition(0));
		Object second = avatar(list.getItemAtPosition(1));
		assertNotSame(first, second);
		// Rebinds the on-screen row of item 0 to item 1 through getView's convertView.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, row(list, 0), list);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof ImageView) {
				// Neither the background nor the image of any ImageView may still hold item 0's
				// avatar.
				assertNotSame(first, row.getChildAt(i).getBackground());
				assertNotSame(first, ((ImageView) row.getChildAt(i)).getDrawable());
			}
		}
		// Binding it back keeps the row on screen as before for later checks.
		list.getAdapter().getView(0, row, list); // back as it was
	}

	/** A list's first row, reused for the second item and then for the first again, shows what a new row shows. */
	private void assertReusedRowShowsWhatANewRowShows(ListView list) {
		View row = row(list, 0);
		// For items 1 and then 0, a fresh row and the reused row must show the same texts in the
		// same places; going to 1 and back to 0 catches state left over from the other item.
		for (int position : new int[] {1, 0}) {
			assertEquals(shownAt(list.getAdapter().getView(position, null, list)),
					shownAt(list.getAdapter().getView(position, row, list)));
		}
	}

	/** The texts a row shows, each with where it stands. */
	private static List<String> shownAt(View row) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			View child = ((ViewGroup) row).getChildAt(i);
			// The cast requires every child to use AbsoluteLayout params; their x,y make position
			// part of the comparison.
			AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
			if (!Host.texts(child).isEmpty()) {
				shown.add(Host.texts(child) + " at " + at.x + "," + at.y);
			}
		}
		return shown;
	}

	private static Object avatar(Object item) {
		// Anything not a CallListItem is cast to MessageListItem.
		return item instanceof CallListItem ? ((CallListItem) item).getAvatar() : ((MessageListItem) item).getAvatar();
	}

	/** The details screen: the friend's info and which of call, chat and invite are enabled. */
	private void assertDetails(String info, boolean call, boolean chat, boolean invite) {
		Activity details = host.top();
		String shown = shown(details.findViewById(R.id.all_user_info));
		assertTrue(shown, shown.startsWith(info));
		// Compared as a list in the order call, chat, invite, so one assert reports all three.
		assertEquals(asList(call, chat, invite), asList(details.findViewById(R.id.button_call_free).isEnabled(),
				details.findViewById(R.id.chat_IB).isEnabled(), details.findViewById(R.id.button_invite).isEnabled()));
	}

	/** The texts a view shows, in one line. */
	private static String shown(View view) {
		// Any run of whitespace, newlines included, becomes one space, so startsWith and contains
		// ignore line breaks.
		return String.join(" ", Host.texts(view)).replaceAll("\\s+", " ").trim();
	}
}

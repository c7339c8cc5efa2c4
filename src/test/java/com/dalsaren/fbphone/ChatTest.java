/*
 * Runs chat through the app on the host against host.chat. signIn brings a returning ME to the
 * contact list, waits for the chat connection and BOB's friend record, then has host.chat set BOB
 * online and waits for the app to see it. Tests push presence and messages in through host.chat
 * and read the effect from three sides: the contact-list rows, what host.chat received, and the
 * message-history table via history(). position and shownWith read the top activity's contactLV,
 * so they only answer while the contact list is on top.
 */
package com.dalsaren.fbphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsaren.fbphone.activities.ChatListActivity;
import com.dalsaren.fbphone.activities.ContactDetailsActivity;
import com.dalsaren.fbphone.activities.ContactListActivity;
import com.dalsaren.fbphone.activities.MessageListActivity;
import com.dalsaren.fbphone.gui.DM;
import com.dalsaren.fbphone.gui.customadapters.ContactListItem;
import com.dalsaren.fbphone.gui.customadapters.MessageListItem;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;
import com.dalsaren.stubs.ChatStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Facebook chat, the app running on the host against the chat stand-in: a returning user signs
 * in, VonageService's chat logs in, the friend Bob comes online and chats.
 */
@RunWith(HostRunner.class)
public class ChatTest {

	private static final String ME = "100000001";
	private static final String BOB = "100000002";

	private Host host;

	@Before
	public void signIn() throws Exception {
		host = new Host();
		host.startAsReturningUser(ME, true);
		host.waitFor(ContactListActivity.class);
		// Asserted with a timeout, so a chat that never opens fails here with "chat open" instead
		// of in a later step.
		assertTrue("chat open", host.waitUntil(() -> VonageAdapter.isXmppOpen() && VonageAdapter.getFriend(BOB) != null,
				Host.WAIT_MS));
		// Every test starts with BOB online; the presence test then turns it off.
		host.chat.setOnline(BOB, true);
		assertTrue(host.waitUntil(() -> VonageAdapter.getFriend(BOB).isOnLine(), Host.WAIT_MS));
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
	}

	@Test
	public void friendsPresenceShowsInTheContactList() {
		// Presence icons are compared by identity against DM.getDrawable, so the row must hold the
		// same cached drawable instance.
		assertTrue(host.waitUntil(() -> shownWith(BOB, R.drawable.online_fb), 5000));
		host.chat.setOnline(BOB, false);
		assertTrue(host.waitUntil(() -> shownWith(BOB, R.drawable.offline_fb), 5000));
		// The friend record follows the list: the presence flag is cleared as well.
		assertFalse(VonageAdapter.getFriend(BOB).isOnLine());
	}

	@Test
	public void messageTypedInTheChatReachesTheFriendAndTheHistory() {
		openChat(BOB);
		((EditText) host.top().findViewById(R.id.chat_edittext_search)).setText("Hi Bob");
		host.click(R.id.imageb_search);

		// Exactly one message must reach BOB, sent by ME, and the history keeps it as outgoing.
		assertTrue(host.waitUntil(() -> host.chat.received(BOB).size() == 1, 5000));
		ChatStandIn.Received received = host.chat.received(BOB).get(0);
		assertEquals(ME, received.from);
		assertEquals("Hi Bob", received.body);
		assertEquals(Arrays.asList("out Hi Bob"), history(BOB));
	}

	@Test
	public void messageFromTheFriendRaisesTheNotificationAndShowsInTheConversations() throws Exception {
		assertTrue(host.chat.sendMessage(BOB, ME, "Hi Ann"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id Notify.NEW_MESSAGES gives; shadowOf(nm) exposes
		// posted notifications by id.
		int id = VonageAdapter.Notify.NEW_MESSAGES.asInt();
		assertTrue(host.waitUntil(() -> shadowOf(nm).getNotification(id) != null, 5000));
		// The incoming message is stored before any screen is opened.
		assertEquals(Arrays.asList("in Hi Ann"), history(BOB));

		// Sending the content intent does what tapping the notification does.
		shadowOf(nm).getNotification(id).contentIntent.send();
		MessageListActivity messages = host.waitFor(MessageListActivity.class);
		assertTrue(Host.texts(messages.getWindow().getDecorView()).toString().contains("Bob Carter"));
		ListView conversations = (ListView) messages.findViewById(R.id.messageLV);
		// Calls the row's handler directly with the first conversation's record id, instead of
		// clicking the row.
		messages.leftButtonPart(((MessageListItem) conversations.getItemAtPosition(0)).getRecorId());
		ChatListActivity chat = host.waitFor(ChatListActivity.class);
		assertTrue(Host.texts(chat.getWindow().getDecorView()).contains("Hi Ann"));

		assertTrue(host.chat.sendMessage(BOB, ME, "Still there?")); // seen at once, the chat being open
		host.waitUntil(() -> Host.texts(chat.getWindow().getDecorView()).contains("Still there?"));
		// With the chat open the message is read at once, so BOB's unread count stays at 0.
		assertEquals(0, VonageAdapter.getDB().getNewMessageCount(ME, BOB));
		assertTrue(shadowOf(chat).getManagedCursors().stream().noneMatch(Cursor::isClosed)); // a restart requeries them
	}

	@Test
	public void wrongSessionSecretIsRefusedAtLogin() {
		FBSession session = FBSession.getInstance();
		// openConnection reports the outcome as a boolean; a session secret with one extra
		// character must make it return false.
		assertFalse(new XMPPAdapter().openConnection(session.getSessionKey(), session.getSessionSecret() + "0"));
	}

	/** From the contact list, the friend's details, then its chat button. */
	private ChatListActivity openChat(String uid) {
		ContactListActivity contacts = host.waitFor(ContactListActivity.class);
		// The arrow handler is called on the activity with the row's position, not through a
		// click.
		contacts.onContactListArrowClick(position(uid));
		host.step();
		host.waitFor(ContactDetailsActivity.class);
		host.click(R.id.chat_IB);
		return host.waitFor(ChatListActivity.class);
	}

	/** Whether the contact list shows the friend with this Facebook presence icon. */
	private boolean shownWith(String uid, int icon) {
		int i = position(uid);
		ListView list = (ListView) host.top().findViewById(R.id.contactLV);
		// A -1 from position short-circuits to false before getItemAtPosition, so a friend not yet
		// listed just makes waitUntil try again.
		return i >= 0 && ((ContactListItem) list.getItemAtPosition(i)).getIcon_f() == DM.getDrawable(icon);
	}

	private int position(String uid) {
		ListView list = (ListView) host.top().findViewById(R.id.contactLV);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are not ContactListItem are skipped when matching the uid.
			if (item instanceof ContactListItem && uid.equals(((ContactListItem) item).getUidText())) {
				return i;
			}
		}
		return -1;
	}

	/** The conversation with a friend in the message history: "in …" / "out …". */
	private static List<String> history(String uid) {
		List<String> messages = new ArrayList<String>();
		Cursor c = VonageAdapter.getDB().getMessageHistory(ME, uid);
		while (c.moveToNext()) {
			// Column 5 is the direction flag (non-zero means sent) and column 6 the text; a sent
			// "Hi Bob" reads "out Hi Bob".
			messages.add((c.getInt(5) != 0 ? "out " : "in ") + c.getString(6));
		}
		c.close();
		return messages;
	}
}

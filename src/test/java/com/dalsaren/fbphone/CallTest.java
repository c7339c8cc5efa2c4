/*
 * Drives free calls end to end through the screens on the Robolectric host. Each test starts from
 * a signed-in ME whose phone is registered. It then scripts the far end through SipStandIn
 * (setCallee, answer, call, hangUp) and clicks the app's buttons. Results are read back from three
 * places: sip.received() for the signalling, Host.logged for the phone and audio engine log lines,
 * and the call-history table through callHistory. A new Host is built in signIn and stopped in
 * stopHost around every test.
 */
package com.dalsaren.fbphone;

import static com.dalsaren.fbphone.host.Host.logged;
import static com.dalsaren.fbphone.host.Host.notificationTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.dalsaren.fbphone.activities.ConnectedCallActivity;
import com.dalsaren.fbphone.activities.ContactListActivity;
import com.dalsaren.fbphone.activities.IncomingCallActivity;
import com.dalsaren.fbphone.activities.OutgoingCallActivity;
import com.dalsaren.fbphone.callbacks.CallBackHandler;
import com.dalsaren.fbphone.host.Host;
import com.dalsaren.fbphone.host.HostRunner;
import com.dalsaren.stubs.SipStandIn;
import com.oblezo.android.media.RTPSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * Free calls, worked from the screens against the SIP stand-in: registration after
 * sign-in, calling a friend and the in-call controls, calls from friends (answered, declined, missed) and from
 * someone who is not a friend, and the call history they leave.
 */
@RunWith(HostRunner.class)
public class CallTest {

    /**
     * HUGO appears in one test only, to show that an app user missing from ME's friends is turned
     * away.
     */
    private static final String ME = "100000001";     // FacebookStandIn's user who signs in
    private static final String BOB = "100000002";    // a friend who uses the app
    private static final String CARLA = "100000003";  // another
    private static final String HUGO = "100000008";   // uses the app, not a friend

    private Host host;
    private SipStandIn sip;

    /** A returning user signs in and reaches the contacts; the service's phone registers. */
    @Before
    public void signIn() throws Exception {
        host = new Host();
        sip = host.sip;
        host.startAsReturningUser(ME, true);
        host.waitFor(ContactListActivity.class);
        // Both conditions matter: calls from BOB are only accepted once BOB is a known friend,
        // since the HUGO case shows strangers get 486 Busy Here.
        host.waitUntil(() -> SIPAdapter.isRegistered() && VonageAdapter.getFriend(BOB) != null);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void theSignedInPhoneRegistersWithDigestAuthenticationAndShowsOnline() {
        // The list is in arrival order, so index 0 is the first attempt and index 1 the retry;
        // fewer than two REGISTERs throws IndexOutOfBoundsException instead of failing an assert.
        List<SipStandIn.Message> registers = sip.received("REGISTER");
        assertEquals(null, registers.get(0).header("Authorization")); // challenged, then sent with the digest
        assertTrue(registers.get(1).header("Authorization").startsWith("Digest"));
        assertTrue(sip.isRegistered(host.provider.account(ME).sipUser));
        host.waitUntil(() -> "Online".equals(notificationTitle(VonageAdapter.Notify.APPLICATION_STATE)));
    }

    @Test
    public void callingAFriendRingsConnectsHoldsMutesUsesTheSpeakerAndEnds() throws Exception {
        // RING leaves the call ringing with no final answer until sip.answer(BOB) below.
        sip.setCallee(SipStandIn.Callee.RING);
        callFromContacts("Bob Carter");
        host.waitFor(OutgoingCallActivity.class);
        // Ringback is checked on two layers: the phone picking ringback.wav and the audio engine
        // starting to play a file.
        host.waitUntil(() -> logged("VonagePhone", "ringback.wav") && logged("MVDummyAE", "startPlayFile"));

        sip.answer(BOB);
        host.waitFor(ConnectedCallActivity.class);
        // A non-null RTPSession.current plus a started channel means media is running after the
        // answer.
        host.waitUntil(() -> RTPSession.current != null && logged("MVDummyAE", "startChannel"));

        host.click(R.id.hold_call_btn);
        // Hold is a re-INVITE, so the INVITE count goes from 1 to 2, and its ACK must arrive
        // before the body is read.
        host.waitUntil(() -> sip.received("INVITE").size() == 2 && sip.received("ACK").size() == 2);
        assertTrue(sip.received("INVITE").get(1).body.contains("a=inactive"));
        // The inactive SDP tears the media session down, leaving current null.
        assertEquals(null, RTPSession.current);
        host.click(R.id.hold_call_btn);
        host.waitUntil(() -> sip.received("INVITE").size() == 3 && RTPSession.current != null);
        // Pressing the same button again resumes with a third INVITE offering sendrecv and a new
        // RTPSession.
        assertTrue(sip.received("INVITE").get(2).body.contains("a=sendrecv"));

        // Clearing the log makes the mute and speaker checks see only lines logged by these
        // clicks.
        ShadowLog.clear();
        host.click(R.id.mute_call_connLay);
        // Checked without waiting, so mute and the loudspeaker must take effect within the click
        // itself.
        assertTrue(logged("MVRTPSession", "mute=true") && logged("MVDummyAE", "setMute"));
        host.click(R.id.speaker_call_connLay);
        assertTrue(logged("Vonage", "setLoudspeaker true") && logged("MVDummyAE", "setLoudspeaker"));

        host.click(R.id.endCall_call_connLay);
        host.waitUntil(() -> sip.received("BYE").size() == 1);
        // Ending sends exactly one BYE and leaves one DIALED entry between ME and BOB.
        host.waitUntil(() -> callHistory(DBAdapter.CALL_TYPE_DIALED) == 1);
    }

    @Test
    public void cancellingACallWhileItRingsSendsCancel() throws Exception {
        sip.setCallee(SipStandIn.Callee.RING);
        callFromContacts("Bob Carter");
        host.waitFor(OutgoingCallActivity.class);
        host.waitUntil(() -> logged("VonagePhone", "ringback.wav"));
        // With no final answer yet, hanging up must go out as CANCEL, not BYE.
        host.click(R.id.cancel_call_btn);
        host.waitUntil(() -> sip.received("CANCEL").size() == 1);
    }

    @Test
    public void aCallFromAFriendIsAnsweredAndRecordedAsReceived() throws Exception {
        // sip.call returns the Call-ID of the new call; status() matches the app's responses
        // against it.
        String call = sip.call(BOB);
        host.waitFor(IncomingCallActivity.class);
        host.click(R.id.answer_call_btn);
        host.waitFor(ConnectedCallActivity.class);
        host.waitUntil(() -> status(call) == 200 && RTPSession.current != null);
        // The far end hangs up here, yet the entry must still be stored as RECEIVED.
        sip.hangUp(call);
        host.waitUntil(() -> callHistory(DBAdapter.CALL_TYPE_RECEIVED) == 1);
    }

    @Test
    public void aCallFromSomeoneNotAFriendIsRefusedAndADeclinedCallIsBusy() throws Exception {
        String stranger = sip.call(HUGO);
        // 486 Busy Here with no incoming screen: the stranger is refused without ringing.
        host.waitUntil(() -> status(stranger) == 486);
        assertFalse(host.screens().contains("IncomingCallActivity"));

        String call = sip.call(BOB);
        host.waitFor(IncomingCallActivity.class);
        host.click(R.id.decline_call_btn);
        // Declining answers with the same 486 as the refusal above.
        host.waitUntil(() -> status(call) == 486);
    }

    @Test
    public void anUnansweredCallIsMissed() throws Exception {
        String call = sip.call(BOB);
        host.waitFor(IncomingCallActivity.class);
        sip.hangUp(call); // the friend gives up: CANCEL
        // 487 Request Terminated is the app's final answer to the INVITE once it has been
        // cancelled.
        host.waitUntil(() -> status(call) == 487);
        host.waitUntil(() -> callHistory(DBAdapter.CALL_TYPE_MISSED) == 1);
        host.waitUntil(() -> notificationTitle(VonageAdapter.Notify.MISSED_CALLS) != null);

        sip.call(CARLA); // the next call's notification opens that call, not the missed one
        IncomingCallActivity incoming = host.waitFor(IncomingCallActivity.class);
        // shadowOf recovers the Intent wrapped in the notification's PendingIntent, whose
        // remote_user_id must name CARLA.
        assertEquals(CARLA, shadowOf(Host.notification(VonageAdapter.Notify.IN_OUT_CALL).contentIntent)
                .getSavedIntent().getStringExtra("remote_user_id"));

        CallBackHandler.fbCallbacks.incomingCall(VonageAdapter.getFriend(BOB)); // to the screen there is, as a new intent
        // step runs the queued main-looper work so the new intent is delivered before the checks.
        host.step();
        // assertSame shows the open screen was reused instead of a second IncomingCallActivity
        // being started, and its texts now name BOB's row.
        assertSame(incoming, host.top());
        assertTrue(Host.texts(incoming.getWindow().getDecorView()).contains("Bob Carter"));
    }

    // ---------- helpers

    /** Clicks the friend's row in the contact list, once it shows. */
    private void callFromContacts(String name) {
        ListView contacts = (ListView) host.top().findViewById(R.id.contactLV);
        // A one-element array, because the lambda can only capture effectively final locals.
        View[] row = new View[1];
        host.waitUntil(() -> {
            // The loop stops at the first match because row[0] is then non-null; without that
            // test, a later non-matching row would reset it to null.
            for (int i = 0; i < contacts.getAdapter().getCount() && row[0] == null; i++) {
                // A null convertView makes the adapter build a fresh row each time.
                View each = contacts.getAdapter().getView(i, null, contacts);
                row[0] = Host.texts(each).contains(name) ? each : null;
            }
            return row[0] != null;
        });
        // The row was never added to the ListView, so the click only works through the row view's
        // own click listener.
        row[0].performClick();
        host.step();
    }

    /** The final status the app answered the stand-in's call with (0 while none). */
    private int status(String callId) {
        for (SipStandIn.Message m : sip.received()) {
            // Matches final responses (status 200 or more, so 1xx such as ringing is skipped) on
            // this Call-ID whose CSeq method is INVITE. For example, "1 INVITE" splits into ["1",
            // "INVITE"], and a 200 to a later BYE is ignored. The first such message wins.
            if (callId.equals(m.callId()) && m.status() >= 200 && "INVITE".equals(m.header("CSeq").split(" ")[1])) {
                return m.status();
            }
        }
        return 0;
    }

    private int callHistory(int type) {
        // Counts ME–BOB entries only, so CARLA's call in anUnansweredCallIsMissed doesn't change
        // the missed count.
        Cursor c = VonageAdapter.getDB().getCallHistory(ME, BOB, type);
        try {
            return c.getCount();
        } finally {
            // Closed in finally, so the cursor is released even if getCount throws.
            c.close();
        }
    }
}

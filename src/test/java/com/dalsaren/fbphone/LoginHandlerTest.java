/*
 * Signs in by running LoginHandler through a Dispatcher on a worker thread that blocks on a
 * LoginResult, while the test thread pumps the Robolectric main looper so the handler's
 * main-thread work can run. The tests then check the recorded reason and, on success, that
 * FBSession holds the uid and secret FacebookStandIn issued for its session key.
 */
package com.dalsaren.fbphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.android.FacebookStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in: the Dispatcher runs LoginHandler the way VonageStartActivity.doSessionLogin does, from a
 * worker thread that waits on the LoginResult, against the Facebook stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {

    @Test
    public void signInLeavesSuccessAndTheSessionKeyAndSecretInFBSession() throws Exception {
        assertEquals(LoginResult.Reason.SUCCESS, login().getReason());

        FBSession session = FBSession.getInstance();
        // The session key FBSession holds is the lookup key; a null here means the key matches no
        // session FacebookStandIn issued.
        FacebookStandIn.Session issued = FacebookStandIn.session(session.getSessionKey());
        assertNotNull(issued);
        assertEquals(issued.uid, session.getUid());
        assertEquals(issued.secret, session.getSessionSecret());
    }

    @Test
    public void cancelledSignInLeavesUserCancelled() throws Exception {
        // Called before login() starts, because the authorize call happens inside it.
        FacebookStandIn.cancelNextAuthorize();
        assertEquals(LoginResult.Reason.USER_CANCELLED, login().getReason());
    }

    private static LoginResult login() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Dispatcher dispatcher = new Dispatcher(activity);
        dispatcher.addHandler("login", LoginHandler.class);
        final LoginResult sync = new LoginResult();
        // The worker owns sync's monitor while it calls runHandler, so any code that synchronizes
        // on sync to notify it can get in only once wait() releases the monitor, and a notify
        // cannot be lost before the wait starts.
        Thread worker = new Thread() {
            @Override
            public void run() {
                synchronized (sync) {
                    dispatcher.runHandler("login", sync);
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        // ends the wait
                    }
                }
            }
        };
        worker.start();
        // After 10 000 ms the loop gives up, and sync is returned in whatever state the handler
        // left it.
        long end = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); // runs the handler's UI part
            // Gives the worker up to 10 ms to finish before the next idle pass.
            worker.join(10);
        }
        return sync;
    }
}

package com.dalsaren.fbphone.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.dalsaren.fbphone.FBSession;
import com.dalsaren.fbphone.R;
import com.dalsaren.fbphone.SIPAdapter;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageService;
import com.dalsaren.fbphone.activities.InviteFriendsActivity;
import com.dalsaren.fbphone.activities.LearnMoreActivity;
import com.dalsaren.fbphone.activities.TosActivity;
import com.dalsaren.fbphone.activities.VonageStartActivity;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README, "Start"): starts the stand-ins and the app and goes through the start as a new user:
 * Next on the intro, Accept on the terms, the Facebook stand-in signs its user in, and the run ends on the first
 * screen after sign-in with VonageService running, its chat connected and its phone registered. It prints each screen reached (activity and the texts it
 * shows); the app's log and console output (logcat on a device) go to target/launcher.log.
 * Run: mvn -B -q test -Dtest=Launcher (the plain test run leaves it out: its name is not a test's).
 */
@RunWith(HostRunner.class)
public class Launcher {

	/**
	 * Taken before start() redirects System.out and System.err, so the screen report still reaches
	 * the console while the app's own output goes to the log file.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;

	@Test
	public void start() throws Exception {
		// Autoflush keeps the log complete up to the point where a wait or assertion fails.
		PrintStream log = new PrintStream(new FileOutputStream("target/launcher.log"), true);
		ShadowLog.stream = log;
		System.setOut(log);
		System.setErr(log);
		Host host = new Host();
		try {
			out.println("Stand-ins: CMS " + host.provider.cms.getUrl() + ", ARS " + host.provider.getArsUrl()
					+ ", chat 127.0.0.1:" + host.chat.getPort() + ", SIP 127.0.0.1:" + host.provider.getSipPort());
			show(host, host.launch(VonageStartActivity.class));
			show(host, host.waitFor(LearnMoreActivity.class));
			host.click(R.id.next_logo);
			TosActivity tos = host.waitFor(TosActivity.class);
			// The terms text may be filled in after the activity appears; without this wait the
			// printed screen could show no terms.
			host.waitUntil(() -> Host.texts(tos.findViewById(R.id.tos_tv)).size() > 0, Host.WAIT_MS);
			show(host, tos);
			host.click(R.id.acpt_tos);
			show(host, host.waitFor(InviteFriendsActivity.class));
			FBSession session = FBSession.getInstance();
			out.println("Signed in with Facebook as " + session.getName() + " (" + session.getUid() + ")");
			assertTrue(host.waitUntil(VonageService::isRunning, Host.WAIT_MS));
			out.println("VonageService running");
			assertTrue(host.waitUntil(VonageAdapter::isXmppOpen, Host.WAIT_MS));
			out.println("Chat connected");
			assertTrue(host.waitUntil(SIPAdapter::isRegistered, Host.WAIT_MS));
			out.println("Phone registered at the SIP stand-in as " + host.provider.account(session.getUid()).sipUser);
		} finally {
			host.stop();
			System.setOut(out);
			System.setErr(err);
		}
	}

	private void show(Host host, Activity activity) {
		out.println("[" + activity.getClass().getSimpleName() + "] " + String.join(" | ",
				Host.texts(activity.getWindow().getDecorView())));
		// Null when no dialog is showing; only then is the dialog line left out.
		Dialog dialog = host.dialog();
		if (dialog != null) {
			out.println("  dialog: " + String.join(" | ", Host.texts(dialog.getWindow().getDecorView())));
		}
	}
}

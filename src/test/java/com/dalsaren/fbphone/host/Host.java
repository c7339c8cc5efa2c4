package com.dalsaren.fbphone.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.fbphone.BuildInfo;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.XMPPAdapter;
import com.dalsaren.fbphone.activities.VonageStartActivity;
import com.dalsaren.stubs.ChatStandIn;
import com.dalsaren.stubs.Provider;
import com.dalsaren.stubs.SipStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the system's part for the app under Robolectric, which records what the app asks of Android instead of
 * doing it: starts the activities the app starts (results go back to startActivityForResult callers; singleTop
 * and REORDER_TO_FRONT reuse an instance) and destroys those that finish; creates and starts the services it
 * starts and destroys those it stops (AudioEngineService, which the app binds, Robolectric binds itself:
 * robolectric.bindRealServices=true); gives the device a Wi-Fi network on 127.0.0.1 and delivers the
 * connectivity broadcast; runs the main looper, its clock going with real time, while the app's own threads work.
 * It starts the stand-ins first and points the app at them.
 * <p>
 * Use it with HostRunner (a process per test): create it after the application started (VonageApplication.onCreate
 * resets BuildInfo), launch the first activity, wait for what the app does, and stop it at the end.
 */
public class Host {

	/** How long waitFor waits for a screen. */
	public static final long WAIT_MS = 15000;

	/** The provider's servers: the CMS and ARS stand-ins and their shared state. */
	public final Provider provider = new Provider();
	/** Facebook's chat server. */
	public final ChatStandIn chat = new ChatStandIn();
	/** The provider's SIP servers (registrar and the far end of calls), at the port the CMS gives out. */
	public final SipStandIn sip = new SipStandIn(provider);

	/** Every activity the app reached, in order. */
	public final List<Activity> reached = new ArrayList<Activity>();
	/** The intents the app started that no activity of its own takes (a browser, the market). */
	public final List<Intent> outside = new ArrayList<Intent>();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private final List<Screen> task = new ArrayList<Screen>(); // the back stack, top last
	private final Map<ComponentName, ServiceController<?>> services = new LinkedHashMap<ComponentName, ServiceController<?>>();
	/**
	 * Start ids rise with every startCommand, across all services.
	 */
	private int startId;
	/**
	 * The base from which idle moves the looper clock on.
	 */
	private long clock = System.nanoTime();

	/** An activity the host runs, with its caller and request code when it was started for a result. */
	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final Screen caller;
		final int requestCode;
		/**
		 * setup() leaves a new activity resumed and started.
		 */
		boolean resumed = true;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	public Host() throws Exception {
		// the permissions the manifest asks for are granted at install (the app is written for Android 2)
		system.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		setNetwork(true);
		startStandIns();
	}

	/** Starts the stand-ins and points the app at them. */
	private void startStandIns() throws Exception {
		provider.cms.start(0);
		provider.ars.start(0);
		provider.setSipPort(sip.start(0));
		// Set here, after the application started, because VonageApplication.onCreate resets
		// BuildInfo.
		BuildInfo.BASE_CMS_URL = provider.cms.getUrl();
		BuildInfo.BASE_ARS_URL = provider.getArsUrl();
		XMPPAdapter.CHAT_HOST = "127.0.0.1";
		XMPPAdapter.CHAT_PORT = chat.start(0);
		// the app turns Smack's debugger on: stock Smack's own would open a window, its console one logs the XML
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
	}

	/** Ends the run: the activities and services are destroyed, the stand-ins stopped. */
	public void stop() throws Exception {
		// Top first, as a back stack unwinds.
		for (int i = task.size() - 1; i >= 0; i--) {
			close(task.get(i));
		}
		task.clear();
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		services.clear();
		waitUntil(() -> false, 500); // their teardown (chat closed, phone logged out) meets the stand-ins still up
		provider.stop();
		chat.stop();
		sip.stop();
	}

	// ---- the network

	/** Wi-Fi up on 127.0.0.1 (its DHCP answer, which NetConfig reads) or no network at all. */
	public void setNetwork(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are state, type, subtype, available and connected.
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : null); // (null forgets the networks: set them after)
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		// Mobile stays disconnected, so only Wi-Fi ever carries the network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(wifi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = wifi ? 0x0100007f : 0; // 127.0.0.1, first byte lowest
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Changes the network and sends the connectivity broadcast (to EventsReceiver, from the manifest). */
	public void networkChanged(boolean wifi) {
		setNetwork(wifi);
		// Sent after setNetwork, so the receiver reads the new state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		step();
	}

	// ---- running the app

	/** Starts an activity as the launcher does. */
	public <T extends Activity> T launch(Class<T> activityClass) {
		// A request code of -1 asks for no result.
		start(new Intent(Intent.ACTION_MAIN).setClass(app, activityClass), -1);
		return activityClass.cast(top());
	}

	/**
	 * A returning user (intro seen, terms 1.0 accepted, an ARS account) starts the app; invited: not the first start
	 * with the app (no invitation page).
	 */
	public void startAsReturningUser(String uid, boolean invited) {
		VonageApplication.setStartedNotFirstTime();
		app.getSharedPreferences("Users", Context.MODE_PRIVATE).edit().putString("user", " " + uid + " ").commit();
		// Terms 1.0 stored for the user and accepted on the ARS account, so the start does not
		// show the terms again.
		new TermsOfService("1.0", "Terms of service, version 1.0.", "EN_US")
				.saveToPreferences(app.getSharedPreferences("AccountEN_US" + uid, Context.MODE_PRIVATE));
		app.getSharedPreferences("Account" + uid, Context.MODE_PRIVATE).edit().putBoolean("postToWall", invited).commit();
		provider.createAccount(uid, "1.0");
		launch(VonageStartActivity.class);
	}

	/** Does what the app asked of the system since the last step, running the main looper before and after. */
	public void step() {
		// The looper runs first, so what the app queued has asked the system before the host acts.
		idle();
		for (Intent intent; (intent = system.getNextStartedService()) != null;) {
			startService(intent);
		}
		for (Intent intent; (intent = system.getNextStoppedService()) != null;) {
			stopService(intent.getComponent());
		}
		for (ServiceController<?> service : new ArrayList<ServiceController<?>>(services.values())) {
			// The shadow records stopSelf; the host destroys the service as the system would.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				stopService(new ComponentName(app, service.get().getClass()));
			}
		}
		for (IntentForResult started; (started = system.getNextStartedActivityForResult()) != null;) {
			// Robolectric records each start in both lists; taking it from the plain list as well
			// keeps the two in step.
			system.getNextStartedActivity(); // the same start, in the plain list
			start(started.intent, started.requestCode);
		}
		// A copy, since finish changes the task.
		for (Screen screen : new ArrayList<Screen>(task)) {
			if (screen.activity.isFinishing()) {
				finish(screen);
			}
		}
		// Runs what the lifecycle calls just made posted.
		idle();
	}

	/** Steps until the condition holds or the time is up; whether it holds. */
	public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		// The condition is checked after each step, and once more after the deadline passes,
		// before false is returned.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Ten milliseconds between steps let the app's own threads work.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt counts as a timeout.
				return false;
			}
		}
	}

	/** Steps until the condition holds; fails when it does not within WAIT_MS. */
	public void waitUntil(BooleanSupplier condition) {
		assertTrue(waitUntil(condition, WAIT_MS));
	}

	/** Waits for an activity of this class on top; fails naming the screens reached when it does not come. */
	public <T extends Activity> T waitFor(Class<T> activityClass) {
		if (!waitUntil(() -> activityClass.isInstance(top()), WAIT_MS)) {
			throw new AssertionError(activityClass.getSimpleName() + " not reached; screens: " + screens()
					+ ", on top: " + top());
		}
		return activityClass.cast(top());
	}

	/** The activity on top of the back stack (null when none is left). */
	public Activity top() {
		return task.isEmpty() ? null : task.get(task.size() - 1).activity;
	}

	/** Clicks a view of the top activity. */
	public void click(int viewId) {
		top().findViewById(viewId).performClick();
		step();
	}

	/** The dialog on the screen (null when none is showing). */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is seen; an older one still showing under a dismissed latest
		// gives null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Whether a service of this class was created and is not destroyed. */
	public boolean isRunning(Class<? extends Service> serviceClass) {
		// The map holds a service from creation until it is destroyed.
		return services.containsKey(new ComponentName(app, serviceClass));
	}

	/** The texts a view shows: its visible TextViews (buttons included), in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The app's notification of this kind in the status bar (null when none). */
	public static Notification notification(VonageAdapter.Notify which) {
		// The notification id is the Notify's asInt.
		return shadowOf(VonageApplication.getNotificationManager()).getNotification(which.asInt());
	}

	/** The title of the app's notification of this kind (null when none). */
	public static String notificationTitle(VonageAdapter.Notify which) {
		Notification n = notification(which);
		// A notification without a title gives the text "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Whether the app logged a message with this tag containing the text. */
	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The simple class names of the activities reached, in order. */
	public List<String> screens() {
		List<String> names = new ArrayList<String>();
		for (Activity a : reached) {
			names.add(a.getClass().getSimpleName());
		}
		return names;
	}

	// ---- the system's part

	/** Runs what is due on the main looper, its clock moved on by the real time gone since the last run. */
	private void idle() {
		long now = System.nanoTime();
		// The looper runs what fell due in the real time passed: 40 ms since the last run runs
		// messages delayed up to 40 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
		clock = now;
	}

	private void start(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		// An implicit intent or one for another package is recorded, not run.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> activityClass;
		ActivityInfo info;
		try {
			activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
			// The ActivityInfo supplies the manifest's launch mode.
			info = app.getPackageManager().getActivityInfo(component, 0);
		} catch (Exception e) {
			throw new IllegalStateException("no activity " + component, e);
		}
		Screen caller = task.isEmpty() ? null : task.get(task.size() - 1);
		// singleTop, or REORDER_TO_FRONT: the instance there is takes the intent
		for (int i = task.size() - 1; i >= 0; i--) {
			Screen screen = task.get(i);
			// singleTop reuses only the top instance; REORDER_TO_FRONT reuses an instance of the
			// class anywhere in the task.
			boolean reuse = screen == caller && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
			if (screen.activity.getClass() == activityClass && !screen.activity.isFinishing() && reuse) {
				pause(caller); // the new intent comes to a paused activity
				if (screen != caller) {
					// Moved to the top and restarted, having been stopped below.
					task.remove(screen);
					task.add(screen);
					restart(screen);
				}
				screen.controller.newIntent(intent);
				resume(screen);
				if (screen != caller) {
					// The old top is stopped only when another screen came over it.
					stop(caller);
				}
				return;
			}
		}
		pause(caller);
		// setup() takes a new activity through create, start and resume.
		Screen screen = new Screen(Robolectric.buildActivity(activityClass, intent).setup(), caller, requestCode);
		task.add(screen);
		// Only new instances are added to reached; a reused one adds nothing.
		reached.add(screen.activity);
		// The caller is stopped after the new screen is up, as Android stops the old one after the
		// new resumes.
		stop(caller);
	}

	/** An activity that finished: the one below comes back, with the result when one was asked for. */
	private void finish(Screen screen) {
		pause(screen);
		task.remove(screen);
		Screen top = task.isEmpty() ? null : task.get(task.size() - 1);
		// The screen below is restarted, then gets the result, then resumes, the order Android
		// delivers onActivityResult before onResume.
		restart(top);
		// A result goes back only for a start with a request code, to a caller still in the task.
		if (screen.requestCode >= 0 && screen.caller != null && task.contains(screen.caller)) {
			shadowOf(screen.caller.activity).callOnActivityResult(screen.requestCode,
					shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
		}
		// A screen that finished itself in onActivityResult is not resumed; the next step finishes
		// it.
		if (top != null && !top.activity.isFinishing()) {
			resume(top);
		}
		close(screen);
	}

	private void close(Screen screen) {
		pause(screen);
		stop(screen);
		screen.controller.destroy();
	}

	private static void pause(Screen screen) {
		// The flags make each lifecycle call happen once, whichever path reaches it.
		if (screen != null && screen.resumed) {
			screen.controller.pause();
			screen.resumed = false;
		}
	}

	private static void stop(Screen screen) {
		if (screen != null && !screen.stopped) {
			screen.controller.stop();
			screen.stopped = true;
		}
	}

	private static void restart(Screen screen) {
		if (screen != null && screen.stopped) {
			screen.controller.restart();
			screen.stopped = false;
		}
	}

	private static void resume(Screen screen) {
		if (screen != null && !screen.resumed) {
			screen.controller.resume();
			screen.resumed = true;
		}
	}

	private void startService(Intent intent) {
		// Keyed by component: a second start of a running service only calls startCommand again.
		ServiceController<?> service = services.get(intent.getComponent());
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service " + intent.getComponent(), e);
			}
			services.put(intent.getComponent(), service);
			sleep(100); // the service's own threads get going before the next activity comes, as on a device
		}
		service.withIntent(intent).startCommand(0, ++startId);
	}

	private void stopService(ComponentName component) {
		ServiceController<?> service = services.remove(component);
		if (service != null) {
			service.destroy();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again for the caller to see.
			Thread.currentThread().interrupt();
		}
	}
}

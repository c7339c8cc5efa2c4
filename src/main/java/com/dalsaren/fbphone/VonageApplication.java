/*
 * Application singleton that keeps process-wide static state for a softphone: system services,
 * wake and Wi-Fi locks, one shared Timer, the last network snapshot, and the link to the audio
 * engine service. onCreate stores the context, runs init, starts the audio engine service and
 * listens for it, then starts a watchdog thread that restarts that service when it is gone.
 * Incoming-call alerting combines a no-answer timeout task, vibration and a ringing path, and
 * stopIncomingCallRing undoes all of them together. A telephony listener holds the active VoIP
 * session while a GSM call rings, hangs up VoIP calls once the GSM call goes off-hook, and unholds
 * and unmutes when the phone is idle again. Most static helpers read self, so onCreate must run
 * first.
 */
package com.dalsaren.fbphone;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.AudioEngineListener;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.novell.sasl.client.FacebookSaslClient;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VonageApplication extends Application {

	
	public static final String audioEngineKey = "====YUtFWRAAAAADBtIHgAAAAAEAAAAcAAAAAQBHU0dsb2JhbCBJUCBTb3VuZAACAAAAEgAAAE1haWxWaXNpb24AAAAAQgAAAEakb5iMIIZzgFj7TW5chCNI0pWK9wD4y5PNvXC9PWlwBZnuI4COqtmWkrOxUQEcvjoIC2SGGHbVSpEEALHW8dYOS63l9homgXOP8UEE8FPYl58y6GW5egtfD+uz/Gx8AV6FSx3kLXbkxx2AVak2yusd91XlI9a+ykNkS1MSKImttZTyhrz9VqticUTY6m/6HwSDK2inx9OQshN7KGthtt3ge+w7oHGofFFZfp53qQb5m7VpGlxOyv3wHiTd=tLml";

	/**
	 * Worked value: 5 * 60 * 1000 = 300000 ms, or five minutes. The product is computed as an int
	 * and then widened to long, which stays well within int range.
	 */
	public static final long FACEBOOK_REFRESH_MS = 5 * 60 * 1000;
	public static final long FACEBOOK_START_DELAY_MS = 60 * 1000;

	public static final String CODE = "code";
	public static final String ACCOUNT = "Account";
	public static final String MODE = "mode";
	public static final String SCREEN = "screen";
	public static final String PROP = "VonagePhone";
	public static final String UNKNOWN = "unknown";
	public static final String UPDATE_LINK = "updateLink";
	
	public static final String VERSION_UPDATE_LAUNCH = "version_update";

	
	static Object playToneSync = new Object();
		
	/**
	 * Application context set in onCreate. Every helper that reads it (Wi-Fi, power locks,
	 * preferences, file paths) throws NullPointerException if it is called before onCreate.
	 */
	private static Context self;
	/**
	 * Holds the context passed to the latest init call. It is overwritten even when init returns
	 * early because the app is already initialized.
	 */
	private static Context activityContext;
	static NotificationManager notificationManager;
	static WifiManager.WifiLock wifilock;
	static PowerManager.WakeLock powerProgramRunningLock;
	static PowerManager.WakeLock powerActiveCallLock;
	private static AudioManager audioManager;
	private static IAudioEngineService aecService;

	private static ToneGenerator toneGenerator;

	/**
	 * Handle of the watchdog thread. It is volatile because the thread polls it from its own loop
	 * and exits once the handle no longer equals itself.
	 */
	private static volatile Thread checkAudioEngineServiceRunningthread = null;

	public static int pid;

	/**
	 * Becomes true only after every init step succeeds. If a step throws, it stays false, so a
	 * later init call retries all the steps.
	 */
	private static boolean initialized;

	private static final String TAG = "VonagePhone";
	
	private static final String  TAGRN = "Ring";

	/**
	 * Records the context first, then returns if already initialized. Otherwise it sets the SASL
	 * client API key, enables notifications, fetches the audio and notification services and takes
	 * the program-running lock. Errors are logged and swallowed, so a caller can only detect
	 * failure through isInitialized.
	 */
	public void init(Context c) {
		activityContext = c;

		if (isInitialized()) {
			Log.d(TAG, "application is already initialized");
			return;
		}

		try {
			FacebookSaslClient.API_KEY = BuildInfo.FB_API_KEY;
			VonageAdapter.setNotificationEnabled(true);

			audioManager = (AudioManager) c.getSystemService(AUDIO_SERVICE);

			notificationManager = (NotificationManager) c
					.getSystemService(NOTIFICATION_SERVICE);

			acquireProgramRunningLock();
			

			initialized = true;
			Log.i(TAG, "application is initialized");
		} catch (Throwable e) {
			Log.e(TAG, "error during initialization", e);
		}
	}

	//
	// WiFi
	//

	public static synchronized void enableWifi(boolean wifienable) {
		// Switches the radio itself on or off through the system WifiManager. This needs self to
		// be set.
		WifiManager wifimanager = (WifiManager) self
				.getSystemService(WIFI_SERVICE);
		wifimanager.setWifiEnabled(wifienable);
	}

	public static synchronized boolean isWifiEnabled() {
		WifiManager wifimanager = (WifiManager) self
				.getSystemService(WIFI_SERVICE);
		return wifimanager.isWifiEnabled();
	}

	/**
	 * Lazily creates a single Wi-Fi lock and acquires it only when it is not already held.
	 * Repeated calls from updateNetConfig therefore do not stack acquisitions.
	 */
	public static synchronized void acquireWifiLock() {
		if (wifilock == null) {
			WifiManager wifimanager = (WifiManager) self.getSystemService(Context.WIFI_SERVICE);
			wifilock = wifimanager.createWifiLock("wifilock");
		}

		if (wifilock.isHeld() == false) {
			Log.d(TAG, "acquire Wifi lock");
			wifilock.acquire();
		}
	}

	/**
	 * Releases the lock and drops it, so the next acquire builds a fresh one. Does nothing when no
	 * lock is held.
	 */
	public static synchronized void releaseWifiLock() {
		if (wifilock != null && wifilock.isHeld() == true) {
			Log.d(TAG, "release Wifi lock");
			wifilock.release();
			wifilock = null;
		}
	}

	/**
	 * Takes a partial wake lock (the CPU stays on, the screen may turn off) only when the
	 * use_power_lock resource string equals "1". Any other value leaves the field null, so each
	 * later call reads the resource again and again does nothing.
	 */
	public static synchronized void acquireProgramRunningLock() {
		if (powerProgramRunningLock == null) {
			String use_power_lock = getContext().getString(R.string.use_power_lock);

			if ("1".equals(use_power_lock)) {
				Log.d(TAG, "Acquire program running power lock");
				powerProgramRunningLock = ((PowerManager) self.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "powerLock");
				powerProgramRunningLock.acquire();
			}
		}
	}

	public static synchronized void releaseProgramRunningLock() {
		if (powerProgramRunningLock != null) {
			Log.d(TAG, "release program running power lock");
			powerProgramRunningLock.release();
			powerProgramRunningLock = null;
		}
	}

	/**
	 * A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and keeps it
	 * bright. The null check means it is acquired at most once until it is released.
	 */
	public static synchronized void acquireActiveCallLock() {
		if (powerActiveCallLock == null) {
			Log.d(TAG, "acquire active call power lock");
			powerActiveCallLock = ((PowerManager) self.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			powerActiveCallLock.acquire();
		}
	}

	public static synchronized void releaseActiveCallLock() {
		if (powerActiveCallLock != null) {
			Log.d(TAG, "release active call power lock");
			powerActiveCallLock.release();
			powerActiveCallLock = null;
		}
	}

	private static Timer timer;
	private static TelephonyManager telephonyManager;

    static TimerTask restartXMPPTimerTask;
	
	/**
	 * Lazily creates the shared Timer used by the no-answer, ringtone-measuring and repeat tasks.
	 * After stopTimer the next call builds a new Timer, because a cancelled Timer rejects new
	 * tasks.
	 */
	public static synchronized Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}
	
	/**
	 * Cancelling discards every task scheduled on this timer, including a pending no-answer
	 * rejection.
	 */
	public static synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static Context getContext() {
		return self;
	}
	
	public static Context getActivityContext() {
		return activityContext;
	}

	/**
	 * Falls back to looking the service up from self when init has not set it.
	 */
	public static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) self.getSystemService(NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	public static AudioManager getAudioManager() {
		return audioManager;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean init) {
		VonageApplication.initialized = init;
	}

	/**
	 * Reads the snapshot cached by the last updateNetConfig call, not the live network. Before the
	 * first update it reflects a default-constructed NetConfig.
	 */
	public static boolean isNetworkAvailable() {
		NetConfig.Type network = lastNetConfig.getType();
		if (network == NetConfig.Type.NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Only the MOBILE type is checked, so any mobile connection counts as 3G here.
	 */
	public static boolean isNetwork3G() {
		NetConfig.Type network = lastNetConfig.getType();
		boolean result = (network == NetConfig.Type.MOBILE);
		return result;
	}

	public static boolean isNetWorkWiFi() {
		NetConfig.Type network = lastNetConfig.getType();
		boolean result = (network == NetConfig.Type.WIFI);
		return result;
	}

	/**
	 * Replaced wholesale by updateNetConfig. The readers above take it without locking.
	 */
	static NetConfig lastNetConfig = new NetConfig();

	/**
	 * Takes a fresh snapshot, compares it with the cached one using equals, and caches the fresh
	 * one. It then holds the Wi-Fi lock only while on Wi-Fi. Example: WIFI followed by MOBILE
	 * returns true and releases the lock, while the same config twice returns false.
	 */
	public static synchronized boolean updateNetConfig() {
		NetConfig currentNetConfig = NetConfig.get(self);
		boolean changed = !currentNetConfig.equals(lastNetConfig);
		if (changed) {
			Log.d("MVNetConfig", "network changed: " + lastNetConfig + " --> " + currentNetConfig);
		}
		lastNetConfig = currentNetConfig;

		if (lastNetConfig.getType() == NetConfig.Type.WIFI) {
			acquireWifiLock();
		} else {
			releaseWifiLock();
		}
		return changed;
	}

	public static NetConfig getNetConfig() {
		return lastNetConfig;
	}

	/**
	 * Seconds before an unanswered incoming call is rejected. It is multiplied by 1000 to give
	 * 40000 ms for the Timer.
	 */
	private static final int RESPONSE_TIMEOUT_SECOND = 40;

	public void onConfigurationChanged(Configuration newconfig) {
		Log.d(TAG, "onConfigurationChanged");
	}

	public void onCreate() {
		pid = android.os.Process.myPid();
		Log.d(TAG, "onCreate pid=" + pid);
		// self must be set before init, because init reaches getContext() through
		// acquireProgramRunningLock.
		self = this;

		BuildInfo.initAsMarket();

		init(this);

		// Sets up the connection and starts the audio service before the listener that reacts to
		// its start and stop is registered.
		AudioEngineConnection.getConnection();
		AudioEngineConnection.startAudioService();

		AudioEngineConnection.setListener(new AudioEngineListener() {
			public void onServiceStart(IAudioEngineService service) {
				aecService = service;
				// Registers for GSM call state only while no listener exists. The listener is
				// dropped on service stop, so a later start creates and registers a new one.
				if (phoneStateListener == null) {
					phoneStateListener = new MyPhoneStateListener(aecService);
					telephonyManager = (TelephonyManager) getContext().getSystemService(TELEPHONY_SERVICE);
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);                    
				}
			}

			// Clears the cached service and detaches the current listener, so the next
			// onServiceStart builds a new one.
			public void onServiceStop() {
				aecService = null;
				Log.i(TAG, "Service is stopped");
				phoneStateListener.audioEngineServiceChange(null);
				phoneStateListener = null;
			}
		});

		// clear notifications from a previous start
		VonageAdapter.clearAllNotification();

		// start check audio engine thread
		startCheckAudioEngineServiceRunningThread();
	}

	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
	}

	static private Ringtone ringtone;
	private static boolean playingRingtone;
	static private RingtoneDurationTask ringtoneDurationTask;
	private static RepeatRingtoneTask repeatRingtoneTask;

	/**
	 * Measured length of one ringtone play, written by RingtoneDurationTask.
	 */
	private static long ringtoneDurationMs;

	/**
	 * Silence in ms between repeated ringtone plays.
	 */
	private static long ringtonePauseMs = 1200;
	/**
	 * A measured duration at or below this value is treated as invalid, and the ringtone is then
	 * not repeated.
	 */
	private static long MIN_POSSIBLE_RINGTONE_DURATION = 1000;

	/**
	 * Each run restarts playback of the shared ringtone field. A play error is logged and the
	 * schedule continues.
	 */
	static class RepeatRingtoneTask extends java.util.TimerTask {
		public void run() {
			try {
				Log.d(TAGRN, "ringtone play (in timer task)");
				ringtone.play();
			} catch (Throwable e) {
				Log.e(TAG, "ringtone play error:", e);
			}
		}
	}

	/**
	 * Polls every 100 ms from startRinging1 to measure one play of the ringtone, then schedules
	 * repeats. startTime is taken when the task is built, just after play(), so the measurement
	 * can lag by up to one poll. Example: if isPlaying turns false at 3050 ms, repeats start 1200
	 * ms later and run every 1200 + 3050 = 4250 ms, which is one play followed by a 1200 ms gap.
	 * The task cancels itself after its first non-playing check.
	 */
	static class RingtoneDurationTask extends java.util.TimerTask {
		long startTime = System.currentTimeMillis();

		public void run() {
			try {
				// A null ringtone also ends the polling, but without scheduling repeats.
				if (ringtone == null || !ringtone.isPlaying()) {
					if (ringtone != null) {
						ringtoneDurationMs = System.currentTimeMillis() - startTime;
						if (ringtoneDurationMs > MIN_POSSIBLE_RINGTONE_DURATION) {
							repeatRingtoneTask = new RepeatRingtoneTask();
							Log.d(TAGRN, "ringtone duration is " + ringtoneDurationMs
									+ " ms");
							getTimer().scheduleAtFixedRate( //
									repeatRingtoneTask, //
									ringtonePauseMs, //
									ringtonePauseMs + ringtoneDurationMs //
									);
						} else {
							Log.d(TAGRN, "ringtone duration is "
									+ ringtoneDurationMs + " ms - IS TOO SMALL");
						}
					}
					this.cancel();
				}
			} catch (Throwable e) {
				Log.e(TAGRN, "ringtone play error:", e);
			}
		}
	}

	/**
	 * An existing no-answer task means a ring is already under way, so further calls are ignored
	 * until stopIncomingCallRing clears it. The method schedules a rejection after
	 * RESPONSE_TIMEOUT_SECOND and vibrates if the system setting allows. Sound plays only in
	 * normal ringer mode: the system ringtone when isFirst is true, otherwise wait_call.wav
	 * through the audio engine.
	 */
	public static synchronized void startIncomingCallRing(String uid, boolean isFirst) {
		if (userNoAnswerTask != null) {
			Log.w(TAG, "user no answer task is active - no ringing");
			return;
		}
		
		userNoAnswerTask = new UserNoAnswerTask(uid);
		getTimer().schedule(userNoAnswerTask, RESPONSE_TIMEOUT_SECOND * 1000);
		
		if (isVibrateForIncomingCall()) {
			Log.d(TAG, "start vibration");
			startVibrator();
		} else {
			Log.d(TAG, "vibration is disabled by user");
		}

		if (shouldPlay()) {
			if (isFirst) {
				// Build.VERSION.SDK is the API level as a string. Below level 5 the speakerphone
				// is switched on for the ring, and stopRinging2 switches it back off.
				int sdkver = Integer.parseInt(Build.VERSION.SDK);
				if (sdkver < 5) {
					audioManager.setSpeakerphoneOn(true);
				}
				startRinging1();
			} else {
				startRinging2("wait_call.wav", null);
			}
		}
	}

	private static UserNoAnswerTask userNoAnswerTask;
	
	/**
	 * Runs on the shared timer when nobody answers in time and rejects the call with SIP status
	 * 408 (Request Timeout). userNoAnswerTask keeps pointing at it after it runs; only
	 * stopIncomingCallRing clears that field.
	 */
	public static class UserNoAnswerTask extends java.util.TimerTask {
		String uid;
		
		public UserNoAnswerTask(String uid) {
			this.uid = uid;
		}

		public void run() {
			try {
				SIPAdapter.reject(uid, 408);
			} catch (Throwable e) {
				Log.e(TAG, "reject error", e);
			}
		}
	}
	
	/**
	 * Clears the field before cancelling, then stops vibration, the ringtone and the audio engine
	 * playback. Any Throwable is logged rather than thrown, so callers return normally.
	 */
	public static synchronized void stopIncomingCallRing() {
		UserNoAnswerTask copy = userNoAnswerTask;
		
		try {
			if (copy != null) {
				userNoAnswerTask = null;
				copy.cancel();
			}
			stopVibrator();
			stopRinging1();
			stopRinging2();
		} catch (Throwable e) {
			Log.e(TAG, "Could not stop incoming call ring. Maybe the AudioEngine service is down? " + e.getMessage());
		}
	}

	private static boolean isOutgoingCallBeeping;
	private static String outgoingCallBeepingUid;

	/**
	 * The flag allows ringback for one outgoing call at a time; another uid is ignored until the
	 * first is stopped. FALSE plays ringback.wav with the loudspeaker turned off.
	 */
	public static synchronized void startOutgoingCallBeeping(String uid) {
		if (isOutgoingCallBeeping == false) {
			isOutgoingCallBeeping = true;
			outgoingCallBeepingUid = uid;
			startRinging2("ringback.wav", Boolean.FALSE);
		}
	}

	/**
	 * Stops only when the uid matches the one that started the beeping, so ending an unrelated
	 * call leaves the ringback playing.
	 */
	public static synchronized void stopOutgoingCallBeeping(String uid) {
		if (isOutgoingCallBeeping == true && outgoingCallBeepingUid != null && outgoingCallBeepingUid.equals(uid)) {
			isOutgoingCallBeeping = false;
			outgoingCallBeepingUid = null;
			stopRinging2();
		}
	}

	/**
	 * Skipped in silent and vibrate ringer modes. Otherwise it plays morse.wav from the app's
	 * private file directory through the audio engine, with the loudspeaker turned on.
	 */
	public static void startPlayingIncomingMessageSound() {
		if (shouldPlay() == false) {
			return;
		}
		String filename = "morse.wav";
		String path = self.getFileStreamPath(filename).getAbsolutePath();
		try {
			IAudioEngineService service = AudioEngineConnection.getService();
			if (service != null) {
				Log.d(TAG, "GIPS setLoudspeaker: true");
				service.setLoudspeaker(true);
				Log.d(TAG, "GIPS startPlayFile " + path);
				service.startPlayFile(path, false);
			} else {
				Log.w(TAG, "startPlayingIncomingMessageSound -- The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not play incoming message sound file", e);
		}
	}
	
	/**
	 * A null isLoudspeaker leaves the current loudspeaker setting unchanged. Any file already
	 * playing is stopped before the new one starts, so the engine plays one file at a time.
	 */
	public static void startRinging2(String filename, Boolean isLoudspeaker) {
		Log.i(TAG, "Start ringing (2) using GIPS...");
		IAudioEngineService service = AudioEngineConnection.getService();
		try {
			if (service != null) {
				Log.d(TAG, "GIPS: setLoudspeaker " + isLoudspeaker);
				if (isLoudspeaker != null) {
					service.setLoudspeaker(isLoudspeaker);
				}
			} else {
				Log.w(TAG, " -- startRinging2The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Throwable e) {
			Log.e(TAG, "Could not set loudspeaker", e);
		}

		stopRinging2();

		if (service != null) {
			try {
				String path = self.getFileStreamPath(filename).getAbsolutePath();
				Log.d(TAG, "GIPS: startPlayFile " + path);
				service.startPlayFile(path, true);
			} catch (Exception e) {
				Log.e(TAG, "Could not start play file (2)", e);
			}
		}
	}

	/**
	 * Stops whatever file the engine is playing (ring, ringback or message sound), because
	 * stopPlayFile takes no file argument.
	 */
	public static void stopRinging2() {
		int sdkver = Integer.parseInt(Build.VERSION.SDK);
		if (sdkver < 5) { 
			audioManager.setSpeakerphoneOn(false);
		}
		Log.d(TAG, "Stopping playback using GIPS");
		try {
			Log.d(TAG, "GIPS: stopPlayFile");
			IAudioEngineService service = AudioEngineConnection.getService();
			if (service != null) {
				service.stopPlayFile();
			} else {
				Log.w(TAG, "stopRinging2 -- The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not stop play file (2)", e);
		}
	}

	private static MediaPlayer mediaPlayer;
	
	/**
	 * Alternative ring path that raises the music stream to its maximum volume, then loops
	 * new_tonne.mp3 from private files through MediaPlayer. The player stays in the static field
	 * until stopRinging3 releases it.
	 */
	public static void startRinging3() {
		FileInputStream fis;

		Log.i(TAG, "Start ringing (3) using media player...");

		try {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_PLAY_SOUND);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			String path = self.getFileStreamPath("new_tonne.mp3").getAbsolutePath();

			fis = new FileInputStream(path);
			mediaPlayer.setDataSource(fis.getFD()); 
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();

			Log.d(TAG, "Starting to play ringtone using media player");
			mediaPlayer.start();
		} catch (Throwable e) {
			Log.e(TAG, "media player error", e);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Stops playback if it is running, then releases the player and nulls the field, ready for the
	 * next start.
	 */
	public static void stopRinging3() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				Log.d(TAG, "Stopping media player");
				mediaPlayer.stop();
			}
			Log.d(TAG, "Releasing media player");
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Plays the system default ringtone and starts RingtoneDurationTask at delay 0, every 100 ms,
	 * to measure its length for repetition. playingRingtone turns a second call into a no-op. The
	 * flag stays false when no ringtone is found, so there is then nothing to stop.
	 */
	public static synchronized void startRinging1() {
		Log.i(TAG, "Start ringing (1) using Android RingtoneManager...");
		if (playingRingtone) {
			return;
		}

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		ringtone = RingtoneManager.getRingtone(getContext(), uri);
		if (ringtone == null) {
			Log.e(TAGRN, "cannot get ringtone for " + uri);
		} else {
			Log.d(TAGRN, "stop other music");
			Log.d(TAGRN, "ringtone play");
			ringtone.getStreamType();
			ringtone.play();
			ringtoneDurationTask = new RingtoneDurationTask();
			getTimer().scheduleAtFixedRate(ringtoneDurationTask, 0, 100);
			playingRingtone = true;
		}
	}

	/**
	 * Cancels the measuring and repeat tasks before stopping playback, so a later timer tick
	 * cannot start the ringtone again. Does nothing unless startRinging1 actually began playback.
	 */
	public static synchronized void stopRinging1() {
		Log.i(TAG, "Stop ringing (1) using Android RingtoneManager...");
		if (playingRingtone == false) {
			return;
		}

		if (ringtoneDurationTask != null) {
			ringtoneDurationTask.cancel();
			ringtoneDurationTask = null;
		}
		if (repeatRingtoneTask != null) {
			repeatRingtoneTask.cancel();
			repeatRingtoneTask = null;
		}
		ringtone.stop();
		playingRingtone = false;
	}

	private static Vibrator vibrator;
	/**
	 * Pattern in ms: start at once, vibrate 350, pause 1200. The repeat index 0 loops it until
	 * cancel is called.
	 */
	private static long[] vibratorPattern = {0, 350, 1200,};

	/**
	 * A non-null vibrator doubles as the vibrating flag, so repeated calls do not restart the
	 * pattern.
	 */
	public static synchronized void startVibrator() {
		if (vibrator == null) {
			vibrator = (Vibrator) getContext().getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(vibratorPattern, 0);
		}
	}

	public static synchronized void stopVibrator() {
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	/**
	 * Follows the system ringer vibrate setting. Returns false before init has fetched the audio
	 * manager.
	 */
	public static boolean isVibrateForIncomingCall() {
		if (audioManager == null) {
			return false;
		}
		return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);		
	}

	/**
	 * Only RINGER_MODE_NORMAL allows sound. Silent mode, vibrate mode and a missing audio manager
	 * all return false.
	 */
	private static boolean shouldPlay() {
		if (audioManager == null) {
			return false;
		}

		int rm = audioManager.getRingerMode();
		Log.d(TAG, "Audio manager ringer mode is " + rm);

		return rm == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Clears the handle before interrupting, so the woken thread sees that it no longer matches
	 * and leaves its loop.
	 */
	public static void stopCheckAudioEngineServiceRunningThread() {
		Thread runningThread = checkAudioEngineServiceRunningthread;
		checkAudioEngineServiceRunningthread = null;

		if (runningThread != null) {
			runningThread.interrupt();
		}
	}

	// periodically restarts the audio engine service when it is down
	public static void startCheckAudioEngineServiceRunningThread() {
		// Each start replaces the handle, which makes any earlier watchdog exit after its next
		// wake-up. After an interrupt the loop still performs one service check before it tests
		// the handle again.
		checkAudioEngineServiceRunningthread = new Thread(new Runnable() {
			public void run() {
				Thread mythread = Thread.currentThread();
				while (checkAudioEngineServiceRunningthread == mythread) {
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
						Log.i(TAG, "startCheckAppRunningThread was interrupted");
					}

					if (AudioEngineConnection.getService() == null) {
						Log.d(TAG, "AudioEngine connection service is down, restarting service....");
						AudioEngineConnection.startAudioService();
					}
				}
			}
		});

		checkAudioEngineServiceRunningthread.start();
	}


	/**
	 * Created on an audio service start when none exists, and dropped when the service stops.
	 */
	private MyPhoneStateListener phoneStateListener;
    
    /**
     * Links GSM call state to the VoIP sessions. It saves the loudspeaker state when a GSM call
     * rings or goes off-hook and restores it when the phone is idle again.
     */
    public static class MyPhoneStateListener extends PhoneStateListener {

            private IAudioEngineService aecService;
            private boolean isLoudspeaker;
            
            public MyPhoneStateListener(IAudioEngineService service)
            {
                    Log.i(TAG,"Service is set to " + service);
                    aecService = service;
            }
            
            public void audioEngineServiceChange(IAudioEngineService service)
            {
                    Log.i(TAG,"service is set to " + service);
                    aecService = service;
            }
    
            public void onCallStateChanged(int state, String incomingNumber)
            {       
                    super.onCallStateChanged(state, incomingNumber);
                    
                    if (aecService == null) {
                    	Log.w(TAG,"onCallStateChanged -- The Audio Engine Service is unavailable (crashed?)");
                    }
                    
                    switch(state){
                    // Idle: clears the GSM flag, unholds the session held during ringing, restores
                    // the saved loudspeaker state and unmutes the current call.
                    case TelephonyManager.CALL_STATE_IDLE:
                            Log.d(TAGPH, "onCallStateChanged: CALL_STATE_IDLE");
                            VonageAdapter.setInGSMCall(false);
          
                            String holdSessionId = VonageAdapter.getHoldUid();
                            Log.d(TAGPH, "saved holdSessionId="+holdSessionId);
                            if (holdSessionId!=null) {
                                    Log.d(TAGPH, "saved holdSessionId="+holdSessionId);
                            	    Log.d(TAG, "GSM call terminated, unhold session uid="+holdSessionId);
                                    VonageAdapter.setHoldUid(null);
                                    SIPAdapter.hold(holdSessionId, false);
                            }

                            try
                            {
                            	// Any Throwable here, including one caused by a missing service,
                            	// is only logged, so the unmute below still runs.
                            	aecService.setLoudspeaker(isLoudspeaker);
                            }
                            catch (Throwable e)
                            {
                            	Log.e(TAG,"ignored",e);
                            }
                            
                            Log.d(TAG, "unMute current call when native call is terminated");
                            VonageAdapter.muteCall(false);
                            break;
                            
                    case TelephonyManager.CALL_STATE_RINGING:
                            try
                            {
                            	// Saves the loudspeaker state before the GSM call changes audio
                            	// routing, so that idle can restore it.
                            	isLoudspeaker = aecService.isLoudspeaker();
                            }
                            catch (Throwable e)
                            {
                            	Log.e(TAG,"ignored",e);
                            }
                            
                            Log.d(TAGPH, "onCallStateChanged: CALL_STATE_RINGING, number:"+ incomingNumber);
                            VonageAdapter.setInGSMCall(true);
            
                            // Holds the current unheld VoIP session and records its uid, so that
                            // idle resumes exactly that session.
                            String uid = SIPAdapter.getNoHoldSession();
                            if (uid!=null) {
                    		    Log.d(TAG, "incoming GSM call, hold  session uid="+uid);
                                    SIPAdapter.hold(uid, true);
                                    VonageAdapter.setHoldUid(uid);
                            }
                            break;

                           // Off-hook: all VoIP calls are hung up, so the held uid is cleared and
                           // idle will not try to unhold it.
                           case TelephonyManager.CALL_STATE_OFFHOOK:
                                   try
                                   {
                                   isLoudspeaker = aecService.isLoudspeaker();
                                   }
                                   catch (Throwable e)
                                   {
                                   	Log.e(TAG,"ignored",e);
                                   }
                                   
                                   Log.d(TAGPH, "onCallStateChanged: CALL_STATE_OFFHOOK");
                                   VonageAdapter.setInGSMCall(true);
                                   SIPAdapter.hangupAllCalls();
                                   VonageAdapter.setHoldUid(null);
                                   break;
                    default:
                            Log.w(TAGPH, "Unknown call state: " + state);
                    }
            }
    }

    private static final String TAGPH = "MVGsmListnr";
    

	/**
	 * Stops the background service when the application terminates.
	 */
	public void onTerminate() {
		Log.d(TAG, "onTerminate");

		stopService(new Intent(self, VonageService.class));
	}

	private static boolean audioInCall;

	/**
	 * Turns system vibration off for both ringer and notifications during a call. The audioInCall
	 * flag makes repeated calls do nothing until setAudioNormal runs.
	 */
	public static synchronized void setAudioInCall() {
		if (audioInCall == false) {
			audioInCall = true;

			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
		}
	}

	/**
	 * Sets both vibrate settings to on, rather than back to whatever they were before
	 * setAudioInCall.
	 */
	public static synchronized void setAudioNormal() {
		if (audioInCall == true) {

			audioInCall = false;

			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
		}
	}

	/**
	 * Reads the flag from the private preferences file. It defaults to true when the key has never
	 * been written.
	 */
	public static boolean isStartedFirstTime() {
		SharedPreferences sp = self.getSharedPreferences(PROP, MODE_PRIVATE);
		boolean isStartedFirstTime = sp.getBoolean("isStartedFirstTime", true);

		return isStartedFirstTime;        
	}

	/**
	 * commit writes synchronously, so a later isStartedFirstTime returns false even if the process
	 * ends right afterwards.
	 */
	public static void setStartedNotFirstTime() {
		SharedPreferences settings = self.getSharedPreferences(PROP, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("isStartedFirstTime", false);
		ed.commit();
	}

	/**
	 * Maps mode codes 1 to 6 to names for logging. Any other value, such as 0 or 7, throws
	 * IllegalArgumentException.
	 */
	public static String modeAsString(int mode) {
		String ret;
		switch (mode) {
		case 1: ret ="APP_INVITATION"; break;
		case 2: ret ="APP_NORMAL"; break;
		case 3: ret ="APP_CMS_SERVER_ERROR"; break;
		case 4: ret ="APP_ARS_SERVER_ERROR"; break;
		case 5: ret ="APP_USER_CANCELLED"; break;
		case 6: ret ="APP_FB_SERVER_ERROR"; break;
		default: throw new IllegalArgumentException("Invalid mode "+mode);
		}
		return ret;
	}

	/**
	 * Returns the localized cannotLogin message from the app resources.
	 */
	public static String noTos() {
		return getContext().getResources().getString(R.string.cannotLogin);
	}


}

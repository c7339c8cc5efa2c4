package com.dalsaren.fbphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.DummyAudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VonageApplication.onCreate binds AudioEngineService (bound for real: robolectric.bindRealServices=true), and
 * its listener gets the engine's interface: it then listens to GSM call states with that interface.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationBindsTheAudioServiceAndItsListenerGetsTheEngine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VonageApplication);
        // PROD only because onCreate ran initAsMarket.
        assertEquals(BuildInfo.Env.PROD, BuildInfo.ENV);

        shadowOf(Looper.getMainLooper()).idle(); // the binding is delivered on the main thread

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered only after the engine's interface arrives, so this fails if
        // the binding was never delivered.
        assertTrue(shadowOf(tm).getListener() instanceof VonageApplication.MyPhoneStateListener);
        // the interface reaches the engine behind the service
        assertEquals(DummyAudioEngine.CODEC_PCMU, AudioEngineConnection.getService().getCodecIndex("PCMU"));
    }
}

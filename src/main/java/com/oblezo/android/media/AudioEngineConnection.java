package com.oblezo.android.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oblezo.android.media.service.AudioEngineListener;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.VonageApplication;

public class AudioEngineConnection {

    private static IAudioEngineService service = null;
    private static AudioEngineListener listener = null;

    private static final String TAG = "AEC";


    /**
     * A service connection to AudioEngineService.
     */
    private static ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = IAudioEngineService.Stub.asInterface(binder);
            //(we need to stop any GIPS channels that we thought were still
            // running but which were closed when the service crashed)
            try {
                service.stopAllChannels();
            } catch (RemoteException ree) {
                Log.e(TAG, "Oops", ree);
            }
            if (listener != null) {
                listener.onServiceStart(service);
            }
            Log.i(TAG, "AudioEngineConnection service connected");
        } 

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "AudioEngineConnection service disconnected");
            service = null;
            if (listener != null) {
                listener.onServiceStop();
            }
        }
    };


    /**
     * Must be set by clients that wish to receive events
     * @param audioListener
     */
    public static void setListener(AudioEngineListener audioListener) {
        listener = audioListener;
    }

    /**
     * Clients should generally remove their listeners before the activity
     * finishes to avoid memory leaks.
     */
    public static void removeListeners() {
        listener = null;
    }


    /**
     * this accessor will provide the AudioEngineService.Stub object
     * @return IAudioEngineService
     */
    public static IAudioEngineService getService() {
        return service;
    }


    /**
     * This accessor will provide the ServiceConnection
     * @return ServiceConnection
     */
    public static ServiceConnection getConnection() {
        return connection;
    }


    /**
     * Binds to the AudioEngineService, creating it if needed.
     */
    public static void startAudioService() {
        Context context = VonageApplication.getContext();
        Intent svc = new Intent(context, AudioEngineService.class);
        context.bindService(svc, connection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Unbind from and stop the AudioEngineService.
     */
    public static void stopService() {
        Log.i(TAG, "stopService()");
        Context context = VonageApplication.getContext();
        if (context != null) {
            Log.i(TAG, "context.stopService()");
            Intent svc = new Intent(context, AudioEngineService.class);
            try {
                context.unbindService(connection);
                context.stopService(svc);
            } catch (Throwable x) {
                // no-op (they were never bound)
            }
        }
    }
}

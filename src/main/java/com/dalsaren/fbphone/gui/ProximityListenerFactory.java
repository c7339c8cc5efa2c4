/*
 * Chooses a proximity sensor listener for the running device and turns its readings into close or
 * far callbacks. getSensorLister joins device, brand, model and SDK into one string, checks two
 * exact Samsung strings, then a "Nexus One" substring, and otherwise uses the default listener.
 * Each listener kind is created lazily once, kept in a static field and shared; every request
 * rebinds that instance to the newest callback and range. The method is synchronized on the class,
 * so concurrent requests cannot create two instances of one kind.
 */
package com.dalsaren.fbphone.gui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;

import com.oblezo.mvutil.Log;

public class ProximityListenerFactory {

    /**
     * Created on the first request for the default kind and reused for all later ones.
     */
    private static DefaultProximityListener defaultProximityListener;

    private static SamsungProximityListener samsungProximityListener;
    
    private static NexusProximityListener nexusProximityListener;

    /* devices whose name contains this use the Nexus proximity listener */
    private static final String NEXUS    = "Nexus One";

    private static final String TAG = "ProxFact";

    public static class DefaultProximityListener implements
            SensorEventListener {

        private static final String TAG = "defProxLis";

        /**
         * Readings strictly below this value count as close; getSensorLister may overwrite it on
         * reuse.
         */
        protected float proximityMaxRange;

        ProximitySensorCallback cb;

        public DefaultProximityListener(ProximitySensorCallback cb, float maxRange) {
            this.proximityMaxRange = maxRange;
            this.cb = cb;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first value is read. With proximityMaxRange 5.0, a reading of 0.0 gives
            // closeProximity, while 5.0 is not below the range and gives farProximity.
            float proximity = event.values[0];
            Log.d(TAG, "proximity=" + proximity);

            // Pass the proximity event to accessory buttons.
            if (proximity < this.proximityMaxRange) {
                Log.d(TAG, "proximity=" + proximity
                        + " buttons are disabled");
                cb.closeProximity();
            } else {
                Log.d(TAG, "proximity=" + proximity + " buttons are enabled");
                cb.farProximity();
            }
        }

    }

    /**
     * Listener for the Nexus One, which reports the maximum range when the
     * proximity is close
     * 
     */
    public static class NexusProximityListener implements SensorEventListener {

        private static final String TAG = "defProxLis";

        protected float proximityMaxRange;

        ProximitySensorCallback cb;

        public NexusProximityListener(ProximitySensorCallback cb, float maxRange) {
            this.proximityMaxRange = maxRange;
            this.cb = cb;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

		@Override
		public void onSensorChanged(SensorEvent event) {
			float proximity = event.values[0];

			// Exact float equality decides here. With proximityMaxRange 6.0, a reading of 6.0
			// gives closeProximity, and any other value, 0.0 included, gives farProximity.
			if (proximity == this.proximityMaxRange) {
				Log.d(TAG, "proximity=" + proximity + " buttons are disabled");
				cb.closeProximity();
			} else {
				Log.d(TAG, "proximity=" + proximity + " buttons are enabled");
				cb.farProximity();
			}
			
		}
    }

    /**
     * Listener for Samsung devices that ignores the proximity sensor
     * 
     */
    public static class SamsungProximityListener implements
            SensorEventListener {

        private static final String TAG = "defProxLis";

        protected float proximityMaxRange;

        /**
         * Kept and updated by getSensorLister like the other kinds, but never called, because
         * onSensorChanged here is empty.
         */
        ProximitySensorCallback cb;

        public SamsungProximityListener(ProximitySensorCallback cb, float maxRange) {
            this.proximityMaxRange = maxRange;
            this.cb = cb;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sensor readings are ignored on these devices.
        }
    }
    
    /**
     * Informs when the proximity is close or far
     *
     */
    public interface ProximitySensorCallback {       
        /**
         * Called by the default listener when a reading is at or above the range, and by the Nexus
         * listener when it differs from the range.
         */
        public void farProximity();
        public void closeProximity();
    }
    

    /**
     * Returns a shared listener rather than a new one, so an earlier caller holding the same kind
     * stops getting callbacks after a later call.
     */
    public static synchronized SensorEventListener getSensorLister(ProximitySensorCallback cb, float maxRange) {
        // Identify the device
        String info = new StringBuilder().append(Build.DEVICE).append("/")
                .append(Build.BRAND).append("/")
                .append(Build.MODEL).append("/")
                .append(Build.VERSION.SDK).toString();
        Log.d(TAG, "device/brand/model/sdk=" + info);
        SensorEventListener spl;
        // The whole string must match apart from letter case, SDK included. The same model on
        // another SDK does not match and falls through to the later checks.
        if (info.equalsIgnoreCase("SPH-M900/Samsung/SPH-M900/3")
                || info.equalsIgnoreCase("SGH-T939/Samsung/Behold II/3")) {
            Log.d(TAG, "Application will use Samsung proximity sensor in this device");
            if (samsungProximityListener == null)
                samsungProximityListener = new SamsungProximityListener(cb, maxRange);
            // Set even when the instance already exists, because the constructor runs only once
            // per kind.
            samsungProximityListener.cb = cb;
            samsungProximityListener.proximityMaxRange = maxRange;
            spl = samsungProximityListener;
        }  else if (info.contains(NEXUS)) {
            Log.d(TAG, "Application will use Nexus proximity sensor in this device");
            if (nexusProximityListener == null)
            	nexusProximityListener = new NexusProximityListener(cb, maxRange);
            nexusProximityListener.cb = cb;
            nexusProximityListener.proximityMaxRange = maxRange;
            spl = nexusProximityListener;
        } else {
            Log.d(TAG, "Application will use default proximity sensor in this device");
            if (defaultProximityListener == null)
                defaultProximityListener = new DefaultProximityListener(cb, maxRange);
            defaultProximityListener.cb = cb;
            defaultProximityListener.proximityMaxRange = maxRange;
            spl = defaultProximityListener;
        }
        return spl;
    }

}

/*
 * Static helpers for an Android app: they format times and durations, shorten display strings,
 * count SMS parts and remaining characters, read device and system facts (OS release, app version,
 * screen size, IP address, system properties, time-zone offset), gray out bitmaps and hold a
 * shared partial wake lock. Most methods stand alone and keep no state. The two wake-lock methods
 * share the static lock and its counter and must be called as a pair. The class is abstract and
 * has only static members, so it is never instantiated.
 */
package com.oblezo.mvutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

public abstract class Utils {
	private static final String TAG = "MVUtils";
	
	/**
	 * Display sizes that getDeviceResolution compares against. Each size is checked with 320 as
	 * the width or as the height, so either orientation matches.
	 */
	private static final int SCREEN_HEIGHT_SMALL = 480;
	private static final int SCREEN_HEIGHT_MEDIUM = 533;
	private static final int SCREEN_HEIGHT_LARGE = 569;
	private static final int SCREEN_WIDTH = 320;
	
	/**
	 * These public mutable flags are not read or written anywhere in this class.
	 */
	public static boolean sipChanged = false;
	public static boolean xmppChanged = false;
	
    public static enum DeviceResolution {SMALL_RESOLUTION, MEDIUM_RESOLUTION, LARGE_RESOLUTION};

	/**
	 * Takes a value in thousandths and returns tenths. For example, -1250 becomes 12 after the
	 * division, so it prints "-1.2". Values whose tenths round down to zero drop the sign: -50
	 * gives "0.0", not "-0.0".
	 */
	public static String convertTime(long v) {
		boolean negative = v < 0;
		v = Math.abs(v) / 100;
		long subSecond = v % 10;
		long seconds = v / 10;
		if (subSecond == 0 && seconds == 0) {
			negative = false;
		}
		return (negative ? "-" : "") + seconds + "." + subSecond;
	}

	/**
	 * Turns "m:ss" into total seconds, so "2:05" gives "125". Text without a colon is returned
	 * unchanged, and so is "5:", since split drops the empty trailing part. Non-numeric parts
	 * throw NumberFormatException, and a null argument throws.
	 */
	public static String convertFromTime(String time) {
		if (time.contains(":")) {
			String[] parts = time.split(":");
			if (parts.length < 2) {
				return time;
			}
			int sec = Integer.parseInt(parts[1]);
			int min = Integer.parseInt(parts[0]) * 60;
			int sum = sec + min;
			return String.valueOf(sum);
		}
		return time;
	}

	/**
	 * Replaces newlines with spaces and cuts the text to `length` characters plus "...", once its
	 * length reaches the limit. With a limit of 3, "abcd" becomes "abc...". A negative limit makes
	 * substring throw, and the catch then returns the string with only its newlines replaced.
	 */
	public static String fixStringFormat(String a_userName, int length) {
		if (a_userName != null) {
			a_userName = a_userName.replaceAll("\\n", " ");

			try {
				if ((a_userName.length() > 0) && (a_userName.length() >= length))
					a_userName = a_userName.substring(0, length) + "...";
			} catch (Exception e) {
				Log.d(TAG,a_userName);
				Log.d(TAG,"length"+a_userName.length());
				Log.d(TAG,"maxLength" +length);
			}
		}

		return a_userName;
	}

	/**
	 * Formats the current local time as a 12-hour clock with AM/PM. If formatting throws, the
	 * empty string is logged and returned.
	 */
	public static CharSequence getCurrentTime() {
		Date dt = new Date(System.currentTimeMillis());

		CharSequence o_return = "";
		try {
			o_return = DateFormat.format("hh:mmaa", dt);
		} catch (Exception e) {
			Log.d(TAG, (String) o_return, e);
		}

		return o_return;
	}

	public static CharSequence getCurrentDate() {
		Date dt = new Date(System.currentTimeMillis());

		CharSequence o_return = "";
		try {
			o_return = DateFormat.format("dd/MM/yy", dt);
		} catch (Exception e) {
			Log.d(TAG, (String) o_return, e);
		}

		return o_return;
	}

	/**
	 * The regex keeps only the leading major[.minor] part of the release string, so "4.0.3"
	 * becomes 4.0, and an argument of 4.0 returns true. A release string with no leading digits
	 * fails to parse, and the method returns false.
	 */
	public static boolean isCurrentVersionLowerOrEqualTo(Double version) {
		boolean toReturn = false;

		try {
			Double currentVer = Double.valueOf(Build.VERSION.RELEASE.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1"));
			toReturn = version >= currentVer;
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "Oopsie...", nfe);
		}

		return toReturn;
	}

	/**
	 * True only if every char is at most 127, so an empty string is true. A null argument throws.
	 */
	public static boolean isAsciiSms(String a_message) {
		for (int i = 0; i < a_message.length(); i++) {
			if (a_message.charAt(i) > 127)
				return false;
		}

		return true;
	}

	/**
	 * Returns "?" when the app's own package info can't be found.
	 */
	public static String getVersionName(Context aContext) {
		PackageManager pm = aContext.getPackageManager();
		String packageName = aContext.getPackageName();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "cannot get package info", e);
			return "?";
		}
		return pi.versionName;
	}

	/**
	 * Any size that is not one of the three listed pairs, in either orientation, falls back to
	 * SMALL_RESOLUTION.
	 */
	public static DeviceResolution getDeviceResolution(Activity activity) {
		WindowManager aWindowManager = activity.getWindowManager();
		Display aDisplay = aWindowManager.getDefaultDisplay();
		int width = aDisplay.getWidth();
		int height = aDisplay.getHeight();

		if ((width == SCREEN_WIDTH) && (height == SCREEN_HEIGHT_SMALL))
			return DeviceResolution.SMALL_RESOLUTION;
		else if ((width == SCREEN_WIDTH) && (height == SCREEN_HEIGHT_MEDIUM))
			return DeviceResolution.MEDIUM_RESOLUTION;
		else if ((width == SCREEN_WIDTH) && (height == SCREEN_HEIGHT_LARGE))
			return DeviceResolution.LARGE_RESOLUTION;
		else if ((height == SCREEN_WIDTH) && (width == SCREEN_HEIGHT_SMALL))
			return DeviceResolution.SMALL_RESOLUTION;
		else if ((height == SCREEN_WIDTH) && (width == SCREEN_HEIGHT_MEDIUM))
			return DeviceResolution.MEDIUM_RESOLUTION;
		else if ((height == SCREEN_WIDTH) && (width == SCREEN_HEIGHT_LARGE))
			return DeviceResolution.LARGE_RESOLUTION;
		else
			return DeviceResolution.SMALL_RESOLUTION;
	}

	/**
	 * Returns "remaining(parts)" for an SMS draft. The per-part limits depend on whether any char
	 * is above 127. A null draft counts as empty, so it returns "160(1)". With no wide chars, 160
	 * chars gives "0(1)" and 200 chars gives 145-(200-161)=106, so "106(2)". 400 chars gives
	 * aDevidedI=(400-307)/153=0 and rem=93, so "59(3)".
	 */
	public static String updateRemainingCharsLabel(String aMessage) {
        int chars, mess, rem, messageMaxChars;
        char[] chra = aMessage == null ? new char[0] : aMessage.toCharArray();
        int i, l = aMessage == null? 0 : aMessage.length();
        boolean foundUnicode = false;

        for (i = 0; i < l; i++) {
              if (chra[i] > 127)
              {
                    foundUnicode = true;
                    break;
              }
        }


        // With a char above 127, a 10-char draft gives 70-10, so it returns "60(1)".
        if (foundUnicode == true)
        {
              if (l <= 70) // 1 SMS
              {
            	  messageMaxChars = 70;
                    if ((rem = (l) % messageMaxChars) == 0)
                          chars = ((l) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    mess = 1;
              }
              else if (l <= 134) // 2 SMS s
              {
            	  messageMaxChars = 63;
                    if ((rem = (l - 71) % messageMaxChars) == 0)
                          chars = ((l - 71) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    mess = 2;
              }
              else // 3 or more SMS s
              {
            	  messageMaxChars = 66;
                    // aDevidedI counts the full 67-char blocks past the first 135 chars, and
                    // aDevided counts the remaining 66-char blocks, at least 1. Together they set
                    // mess from 3 upward.
                    int aDevidedI = (l - 71 - 64) / 67;
                    if ((rem = (l - 71 - 64 - (aDevidedI * 67)) % messageMaxChars) == 0)
                          chars = ((l - 71 - 64 - (aDevidedI * 67)) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    int aDevided = ((((l-71-64-(aDevidedI*67)) - 1) / messageMaxChars)+1); 
                    mess = 3 + aDevidedI +  (aDevided  -1) ;
              }
        }
        else
        {
              if (l <= 160) // 1 SMS
              {
            	  messageMaxChars= 160;
                    if ((rem = (l) % messageMaxChars) == 0)
                          chars = ((l) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    mess = 1;
              }
              else if (l <= 306) // 2 SMS s
              {
            	  messageMaxChars = 145;
                    if ((rem = (l - 161) % messageMaxChars) == 0)
                          chars = ((l - 161) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    mess = 2;
              }
              else // 3 or more SMS s
              {
            	  messageMaxChars = 152;
                    // This mirrors the wide-char branch with blocks of 153 and 152 past the first
                    // 307 chars.
                    int aDevidedI = (l - 161 - 146) / 153;
                    if ((rem = (l - 161 - 146 - (aDevidedI * 153)) % messageMaxChars) == 0)
                          chars = ((l - 161 - 146 - (aDevidedI * 153)) / messageMaxChars > 0 ? 0 : messageMaxChars);
                    else
                          chars = (messageMaxChars) - rem;

                    int aDevided = ((((l-161-146-(aDevidedI*153)) - 1) / messageMaxChars)+1); 
                    mess = 3 + aDevidedI +  (aDevided  -1) ;
              }
        }

        return(chars + "(" + mess + ")"); 
  }

	/**
	 * Reads the int low byte first, so 0x0100A8C0 becomes 192.168.0.1. Zero returns null.
	 */
	public static InetAddress intToIP(int addr) {
		if (addr == 0) {
			return null;
		}
		byte[] b = new byte[4];
		b[3] = (byte) (addr >> 24);
		b[2] = (byte) (addr >> 16);
		b[1] = (byte) (addr >> 8);
		b[0] = (byte) addr;
		try {
			return InetAddress.getByAddress(b);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	// Returns the first non-loopback address of any network interface
	public static InetAddress getLocalIPAddress() {
		// Interfaces and addresses are walked in the order the platform lists them, so the result
		// may be an IPv6 address. Returns null on no match or on any exception.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return null;
	}

	public static String getSystemProp(String propName) throws ClassNotFoundException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String ret = "";

		// Calls the hidden SystemProperties.get by reflection. The method is static, so the
		// receiver passed to invoke is ignored. All reflection failures go to the caller.
		String className = "android.os.SystemProperties";
		Class<?> systemPropertiesClass = Class.forName(className);
		Method getMethod = systemPropertiesClass.getMethod("get", new Class<?>[] { String.class });
		ret = (String) getMethod.invoke(systemPropertiesClass, new Object[] { propName });

		return ret;
	}

	/**
	 * Runs the getprop shell command and returns its first output line, or null if the command
	 * printed nothing. Read errors are rethrown after the reader is closed.
	 */
	public static String getSystemProp2(String propName) throws IOException {
		String line;
		BufferedReader input = null;
		try {
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
			line = input.readLine();
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t) {
					;
				}
			}
		}
		return line;
	}
	
	/**
	 * Formats whole seconds as "mm:ss" with no hour field, so 125 gives "02:05" and 6000 gives
	 * "100:00".
	 */
	public static String convertTime(int seconds) {
        int sec = seconds%60;
        int min = seconds/60;
        StringBuilder txt = new StringBuilder();
        String sMin = Integer.toString(min);
        String sSec = Integer.toString(sec);
        if (sMin.length() == 1) 
                txt.append('0');
        txt.append(sMin).append(':');
        if (sSec.length() == 1) 
                txt.append('0');
        txt.append(sSec);

        return txt.toString();
    }

	/**
	 * Splits seconds into hours, minutes and seconds and pads each below 10. For example, 3725
	 * gives H=1 and m=62-60=2, so "01:02:05".
	 */
	public static String secondsToString(int timeSec) {
		int H = timeSec/3600;
	    int m = timeSec/60 - H*60;
	    int s = timeSec%60;
	    
	    StringBuilder txt = new StringBuilder();
	    
	    if (H < 10) 
	            txt.append('0');
	    txt.append(H).append(':');
	    
	    if (m < 10) 
	            txt.append('0');
	    txt.append(m).append(':');
	    
	    if (s < 10) 
	            txt.append('0');
	    txt.append(s);
	    
	    return txt.toString();
	}
	
	/**
	 * Draws the source through a zero-saturation color filter onto an RGB_565 bitmap of the same
	 * size, so alpha is not kept. A null input returns null.
	 */
	public static Bitmap convertToGray(Bitmap colorBitmap) {
		Bitmap grayscaleBitmap = null;
		
		if (colorBitmap != null) {
			grayscaleBitmap = Bitmap.createBitmap(colorBitmap.getWidth(),
					colorBitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(grayscaleBitmap);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(cmcf);
			c.drawBitmap(colorBitmap, 0, 0, paint);
		}

		return grayscaleBitmap;
	}

    /**
     * Uses the locale from the system configuration to get a Calendar and its time zone. The
     * offset is taken at the current instant, so daylight saving is included. Any error returns 0.
     */
    public static int getTimeZoneOffsetMs(Context ctx) {
        int tzOffset = 0;
        try {
            Configuration config = new Configuration();
            Settings.System.getConfiguration(ctx.getContentResolver(), config);
            Calendar cal = Calendar.getInstance(config.locale);
            TimeZone tz = cal.getTimeZone();
            Date now = new Date();
            tzOffset = tz.getOffset(now.getTime());
        } catch (Throwable e) {
            Log.e(TAG, "error during get timezone offset", e);
        }
        return tzOffset;
    }
    
    /**
     * Shared by the two synchronized methods below, so all access is guarded by the class lock.
     */
    static PowerManager.WakeLock powerRegisterLock;
    private static int registerLockCounter = 0;
    /**
     * Creates and acquires the lock only when none is held. Calls made while it is held do nothing
     * and leave the counter unchanged, so the counter only goes from 0 to 1 here.
     */
    public static synchronized void acquireRegisterLock(Context self) { 
    	if(powerRegisterLock == null) {
    		PowerManager pm =  (PowerManager) self.getSystemService(Context.POWER_SERVICE);              
            powerRegisterLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "registerLock");
            powerRegisterLock.acquire();
            registerLockCounter++;
            Log.d(TAG, "Acquire register power lock, registerLockCounter = " + registerLockCounter);
    	}        
    }
	/**
	 * Decrements the counter without going below 0 and releases the lock once the counter reaches
	 * 0. After a single acquire, the first release drops the lock, and later releases do nothing.
	 */
	public static synchronized void releaseRegisterLock() {
		if (registerLockCounter > 0)
			registerLockCounter--;
		if (null != powerRegisterLock && registerLockCounter == 0) {
			Log.d(TAG, "registerLockCounter is " + registerLockCounter + ", releasing register lock");
			powerRegisterLock.release();
			powerRegisterLock = null;
		}
	}
}

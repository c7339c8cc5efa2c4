/*
 * Snapshots the active network link as a type plus a local address and two DNS servers. get() asks
 * ConnectivityManager which link is connected, preferring Wi-Fi over mobile. It then hands off to
 * getWiFi, which reads DHCP data from WifiManager, or to get3G, which reads the interface address
 * and the system DNS properties. The failure cases these paths check for produce a NONE snapshot
 * with null addresses instead of an exception, and equals compares two snapshots field by field.
 */
package com.dalsaren.fbphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetConfig {
	final static String TAG = "MVNetConfig"; 
	/**
	 * All three addresses stay null in a NONE snapshot. In a MOBILE snapshot dns2 may be null on
	 * its own when only one DNS entry was found.
	 */
	InetAddress localIP = null;
	InetAddress dns1 = null;
	InetAddress dns2 = null;
	private final Type type;
	
	public enum Type {NONE, WIFI, MOBILE, WIMAX, BLUETOOTH}; 
	
	NetConfig() {
		type = Type.NONE;
	}
	
	NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
		this.type = type;
		this.localIP = localIP;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}

    public boolean equals(Object obj) {
    	if (!(obj instanceof NetConfig))
    		return false;
    	NetConfig other = (NetConfig) obj;
    	if (type != other.type)
    		return false;
    	if (localIP == null && other.localIP != null)
    		return false;
    	if (dns1 == null && other.dns1 != null)
    		return false;
    	if (dns2 == null && other.dns2 != null)
    		return false;
    	if (localIP != null && !localIP.equals(other.localIP))
    		return false;
    	if (dns1 != null && !dns1.equals(other.dns1))
    		return false;
    	if (dns2 != null && !dns2.equals(other.dns2))
    		return false;
    	return true;
    }
	
	public Type getType() {
		return type;
	}
	
	public InetAddress getLocalIP() {
		return localIP;
	}

	public InetAddress getDNS1() {
		return dns1;
	}

	public InetAddress getDNS2() {
		return dns2;
	}
	
	public String toString() {
		// A NONE snapshot prints the same text whatever its fields hold.
		if (type == Type.NONE)
			return "No network";
		else
			return type.name() + " ip=" + localIP + " dns1=" + dns1 + " dns2=" + dns2;
	}

	/**
	 * Wi-Fi is tested first, so when both links report connected the Wi-Fi data wins. This method
	 * only ever returns WIFI, MOBILE or NONE.
	 */
	public static NetConfig get(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isConnected()) {
			return getWiFi(context);
		}
		if (netInfo != null && netInfo.isConnected()) {
			return get3G(context);
		}
		
		return new NetConfig();
	}

	private static NetConfig get4G(Context context) {
		return null;
	}

	private static NetConfig getWiFi(Context context) {
		Log.d(TAG, "WiFi is connected");
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			DhcpInfo di = wifiManager.getDhcpInfo();
			Log.d(TAG, "dhcpInfo="+di);
			// A missing WifiManager or DhcpInfo is logged and reported as NONE rather than as WIFI
			// with empty addresses.
			if (di == null) {
				Log.e(TAG, "cannot get dhcpInfo");
				return new NetConfig();
			}
			else {
				// DhcpInfo holds each address as a packed int, which Utils.intToIP turns into an
				// InetAddress.
				InetAddress localIP = Utils.intToIP(di.ipAddress);
		        InetAddress dns1 = Utils.intToIP(di.dns1);
				InetAddress dns2 = Utils.intToIP(di.dns2);
				Log.d(TAG, "WiFi " + di);
				return new NetConfig(Type.WIFI, localIP, dns1, dns2);
			}
		}
		else {
			Log.e(TAG, "cannot get wifi manager");
			return new NetConfig();
		}
	}

	private static NetConfig get3G(Context context) {
		InetAddress localIP = Utils.getLocalIPAddress();
		// Without a local address the mobile link counts as unusable, and NONE is returned before
		// any DNS work.
		if (localIP == null) {
			Log.e(TAG, "cannot get 3G local IP");
			return new NetConfig();
		}
		InetAddress dns1 = null;
		InetAddress dns2 = null;
		try {
			String sDns1 = Utils.getSystemProp("net.dns1");
			String sDns2 = Utils.getSystemProp("net.dns2");
			Log.d(TAG, "getprop net.dns1="+sDns1+" net.dns2="+sDns2);
			// An empty or absent property leaves that server null. If getByName throws, the catch
			// keeps whatever was already set, so dns1 can be set while dns2 stays null.
			if (sDns1 != null && sDns1.length() > 0)
				dns1 = InetAddress.getByName(sDns1);
			if (sDns2 != null && sDns2.length() > 0)
				dns2 = InetAddress.getByName(sDns2); 
		}
		catch (Exception e) {
			Log.e(TAG, "cannot get system 3G dns", e);
		}

		// if cannot get DNS from system property - use opendns instead
		if (dns1 == null && dns2 == null) {
			// This runs only when neither property gave a server; a single server that was found
			// is kept as is.
			try {
				Log.w(TAG, "cannot get DNS from system property, so use opendns instead");
				// Both servers are IP literals, which getByName parses without a DNS query.
				dns1 = InetAddress.getByName("208.67.222.222");
				dns2 = InetAddress.getByName("208.67.220.220");
			} catch (UnknownHostException e) {
				Log.e(TAG, "cannot resolve", e);
				return new NetConfig();
			}
 		}
				
		return new NetConfig(Type.MOBILE, localIP, dns1, dns2);
	}

}

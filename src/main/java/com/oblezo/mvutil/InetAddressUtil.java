package com.oblezo.mvutil;

import java.net.InetAddress;

public abstract class InetAddressUtil {

	/**
	 * @return true when the first subnetBits bits of both addresses are equal
	 *         (addresses of different families never match)
	 */
	public static boolean equalsSubnet(InetAddress a, InetAddress b, int subnetBits) {
		byte[] ba = a.getAddress();
		byte[] bb = b.getAddress();
		if (ba.length != bb.length || subnetBits > ba.length * 8) {
			return false;
		}
		int fullBytes = subnetBits / 8;
		for (int i = 0; i < fullBytes; i++) {
			if (ba[i] != bb[i]) {
				return false;
			}
		}
		int restBits = subnetBits % 8;
		if (restBits == 0) {
			return true;
		}
		int mask = (0xff << (8 - restBits)) & 0xff;
		return (ba[fullBytes] & mask) == (bb[fullBytes] & mask);
	}
}

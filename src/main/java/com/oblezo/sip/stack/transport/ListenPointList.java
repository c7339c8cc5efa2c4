/*
 * Keeps a mutable list of listen points together with a cached array snapshot for reads without
 * locking. Mutators synchronize on the instance, change the list and drop the snapshot.
 * getAllListenPoints rebuilds the snapshot lazily under the same lock, so size() and lookups by
 * host and port scan a stable array while writers proceed.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** List of listen points
 */
public class ListenPointList {
	List<ListenPoint> list = new ArrayList<ListenPoint>();
	/**
	 * Snapshot of list; null means stale and it is rebuilt on the next read. It is volatile so
	 * unsynchronized readers see a fully published array.
	 */
	volatile ListenPoint[] allListenPoints;
	
	{
		allListenPoints = null;
	}
	
	void clearSaved() {
		allListenPoints = null;
	}
	
	public int size() {
		return getAllListenPoints().length;
	}
	
	public ListenPoint getListenPoint(InetAddress host, int port) {
		if (host == null) {
			throw new IllegalArgumentException("host is null");
		}
		for (ListenPoint lp : getAllListenPoints()) {
			if (host.equals(lp.localHost) && port == lp.localPort) {
				return lp;
			}
		}
		return null;
	}
	
	/**
	 * Double-checked locking: the second read inside the lock keeps two threads from both
	 * rebuilding after one has already published the array.
	 */
	public ListenPoint[] getAllListenPoints() {
		ListenPoint[] result = allListenPoints;
		if (result == null) {
			synchronized (this) {
				result = allListenPoints;
				if (result == null) {
					result = new ListenPoint[list.size()];
					list.toArray(result);
					allListenPoints = result;
				}
			}
		}
		return result; 
	}
	
	public synchronized boolean addListenPoint(ListenPoint lp) {
		// Duplicates are detected by address and port; a second point on the same pair is rejected
		// with false and the list is left unchanged.
		ListenPoint lp2 = getListenPoint(lp.getAddress(), lp.getPort());
		if (lp2 != null) {
			// already added
			return false;
		}
		clearSaved();
		list.add(lp);
		return true;
	}
	
	/** Удалить прослушку на указанном адресе.
	 * @return removed listen point
	 */
	public synchronized ListenPoint removeListenPoint(InetAddress host, int port) {
		if (host == null) {
			throw new IllegalArgumentException("host is null");
		}
		for (Iterator<ListenPoint> iter = list.iterator(); iter.hasNext(); ) {
			ListenPoint curr = iter.next();
			if (host.equals(curr.localHost) && port == curr.localPort) {
				clearSaved();
				iter.remove();
				return curr;
			}
		}
		return null;
	}
	
	/**
	 * @return array with listen points having such host
	 */
	public synchronized ListenPoint[] getListenPoint(InetAddress host) {
		// Reads the live list under the lock instead of the snapshot, and returns an empty array
		// when nothing matches.
		List<ListenPoint> found = new ArrayList<ListenPoint>();
		for (ListenPoint lp : list) {
			if (lp.localHost.equals(host)) {
				found.add(lp);
			}
		}
		ListenPoint[] foundArray = new ListenPoint[found.size()];
		found.toArray(foundArray);
		return foundArray;
	}
}

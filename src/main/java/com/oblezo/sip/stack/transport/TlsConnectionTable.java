package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Table of TLS connections keyed by {@link TransportInfo},
 * backed by a ConcurrentHashMap.</p>
 * 
 * <p>Expired connections are removed periodically by a timer job.</p>
 */
public class TlsConnectionTable {
	private static final String TAG = "TlsConnection";
	private static final int CONNECTION_NUMBER_STATISTICS_SIZE = 20;
	
	private Statistics statistics;
	private ConcurrentHashMap<TransportInfo, TlsConnection> map;
	private TableCleanerJob tableCleanerJob;
	
	TlsConnectionTable(int maxConnections) {
		// This is only the initial capacity; the map does not enforce a limit.
		map = new ConcurrentHashMap<TransportInfo, TlsConnection>(maxConnections);
		statistics = new Statistics(CONNECTION_NUMBER_STATISTICS_SIZE);
		tableCleanerJob = new TableCleanerJob(this);
		// The cleaner job starts with the table and is stopped only by close().
		SipTimer.insert(tableCleanerJob, TlsTransport.getCleaningInterval());
	}
	
	/**
	 * Build string with last saved numbers of connections in the table.
	 * @return saved numbers separated by spaces, oldest first
	 */
	public String getStatistics() {
		return statistics.getStatistics();
	}
	
	/**
	 * Saves number of connections in the table, replacing the oldest saved element.
	 * Work is delegated to the statistics object.
	 * @param n number of connections
	 */
	public void addStatistics(int n) {
		statistics.addStatistics(n);
	}
	
	/**
	 * <p>Gets a connection from connection table.
	 * If connection was not previously added and {@code createIfNotExist} is set,
	 * it will be created and stored into the connection storage.</p>
	 * 
	 * @param ti connection identifier
	 * @param createIfNotExist if true, creates new connection if not exist
	 * @return the connection or <code>NULL</code> if there is no connection and not <code>createIfNotExist</code>
	 * @throws IllegalArgumentException only if {@code ti} does not contain {@code TLS} listenPoint
	 */
	TlsConnection get(TransportInfo ti, boolean createIfNotExist) {
		if (!ti.hasListenPoint(Transport.TLS)) {
			throw new IllegalArgumentException("TLS listenPoint did not set in transportInfo");
		}
		TlsConnection connection = map.get(ti);
		if (connection == null && createIfNotExist) {
			// A clone of the caller's object is used both as the stored key and as the new
			// connection's TransportInfo.
			TransportInfo transportInfo = (TransportInfo) ti.clone();
			connection = new TlsConnection(transportInfo);
			connection.setInTable(true);
			// Two threads can miss the lookup at once. Only one connection is stored; the other
			// never had a socket opened and is dropped, and both callers receive the stored one.
			TlsConnection connectionInMap = map.putIfAbsent(transportInfo, connection);
			if (connectionInMap == null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Created new TLSConnection: " + connection);
				}
			} else {
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, "Duplicated connection not added:" + connection
							+ " used :" + connectionInMap);
				}
				connection = connectionInMap;
			}
		}
		return connection;
	}
	
	/**
	 * Adds the {@code connection} to the table under {@code ti} key.
	 * A previously stored connection under the same key is closed.
	 * @param ti TransportInfo that keys the Connection
	 * @param connection the connection
	 */
	void put(TransportInfo ti, TlsConnection connection) {
		connection.setInTable(true);

		// setInTable(false) on the replaced connection matters. When its reader thread ends it
		// calls remove(), which would otherwise delete the new connection stored under the same
		// key.
		TlsConnection prev = map.put(ti, connection);
		if (prev != null) {
			Log.e(TAG, "put(): Collision ! Existed connection:" + prev
					+ " new connection:" + connection);
			prev.setInTable(false);
			prev.closeSocketAndStreams();
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Added new TLSConnection: " + connection);
			}
		}
	}

	void remove(TlsConnection con) {
		// The flag keeps a connection that was replaced or expired from removing whichever
		// connection now holds its key.
		if (con.isInTable()) {
			con.setInTable(false);
			if (map.remove(con.getTransportInfo()) != null &&
					Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "removed connection:" + con);
			}
		}
	}
	
	void removeExpired() {
		long currentTime = System.currentTimeMillis();
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext(); ) {
			TlsConnection con = itr.next();
			// A connection expires only once the current time is strictly past its deadline.
			if (currentTime > con.getExpiredTime()) {
				// The flag is cleared before closing, so the reader thread's later remove() call
				// leaves the map alone.
				con.setInTable(false);
				itr.remove();
				con.closeSocketAndStreams();
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "removed as expired connection:" + con);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("------------ TLS connections table ---------------\n");
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext(); ) {
			TlsConnection con = itr.next();
			sb.append(con.toString()).append('\n');
		}
		sb.append("----------- end of TLS connections table ----------\n");
		return sb.toString();
	}
	
	/**
	 * @param host host or "host:port"
	 * @return string representation of connections to the host formatted
	 * in the toString form of the TlsConnection, or
	 * <code>&lt;host:port, wrong port format&gt;</code>. Several connections are separated
	 * by the '\r\n'.
	 */
	public String toString(String host) {
		String result;
		host = host.trim();
		int ixCol = host.indexOf(':');
		// no port given - look up by host only
		if (ixCol == -1) {
			result = toStringHost(host);
		} else {
			String ip = host.substring(0, ixCol);
			String strPort = host.substring(ixCol + 1);
			int port = 0;
			try {
				port = Integer.parseInt(strPort);
			} catch (NumberFormatException e) {
				result = "<host:port, wrong port format>";
				return result;
			}
			result = toStringHostPort(ip, port);
		}
		return result;
	}
	
	private String toStringHost(String strHost) {
		TransportHostPort[] thp;
		try {
			thp = TransportManager.resolveDNS("sips", strHost, 0, "tls");
		} catch (Throwable t) {
			return "<Unknown host:" + strHost + ">";
		}
		// Only the first resolved address is compared against the connections' remote addresses.
		InetAddress host = thp[0].getAddress();
		
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext(); ) {
			TlsConnection con = itr.next();

			if (con.getTransportInfo().getCurrentRemoteAddress().getAddress().equals(host)) {
				if (found)
					sb.append("\r\n");
				sb.append(con.toString());
				found = true;
			}
		}
		String result = !found ? "<not found>" : sb.toString();

		return result;
	}
	
	private String toStringHostPort(String strHost, int port) {
		TransportHostPort[] thp;
		try {
			thp = TransportManager.resolveDNS("sips", strHost, port, "tls");
		} catch (Throwable t) {
			return "<Unknown host:" + strHost + ">";
		}
		InetAddress host = thp[0].getAddress();
		
		TransportInfo ti = new TransportInfo(new TransportHostPort(Transport.TLS, host, port));
		TlsConnection con = get(ti, false);
		String result = con == null ? "<not found>" : con.toString();
		return result;
	}
	
	public int size() {
		return map.size();
	}
	
	/**
	 * Closes and clears all connections.
	 */
	public void clear() {
		// Each connection is marked out of the table before it is closed, so the exiting reader
		// threads do not touch the map while it is being cleared.
		for (TlsConnection con : map.values()) {
			con.setInTable(false);
			con.closeSocketAndStreams();
		}
		map.clear();
	}
	
	
	void close() {
		clear();
		if (tableCleanerJob != null) {
			SipTimer.remove(tableCleanerJob);
			tableCleanerJob = null;
		}
	}
	
	
	/**
	 * The job runs by {@link SipTimer} and removes expired connections.
	 * Also saves the current number of connections
	 * (see {@link TlsConnectionTable#addStatistics(int) addStatistics()}).
	 */
	private static class TableCleanerJob extends MVTimerJob {
		private TlsConnectionTable connectionsTable;
		
		TableCleanerJob(TlsConnectionTable connectionsTable) {
			super(false, false);
			this.connectionsTable = connectionsTable;
		}
		
		@Override
		public long process() {
			connectionsTable.removeExpired();
			connectionsTable.addStatistics(connectionsTable.size());
			return TlsTransport.getCleaningInterval();
		}
	}
	
	/**
	 * <p>Holds last {@code N} counters of connections
	 * in the {@code TlsConnectionTable} in a ring buffer.
	 * {@code N} is defined by
	 * <code>{@link TlsConnectionTable#CONNECTION_NUMBER_STATISTICS_SIZE
	 * CONNECTION_NUMBER_STATISTICS_SIZE}</code>.</p>
	 * 
	 * <p>Each new value overwrites the oldest one. Until the buffer is filled,
	 * the unwritten cells are reported as 0.</p>
	 */
	private static class Statistics {
		/**
		 * lastWrote starts at 0, so the first value goes into index 1. With size 20, after adding
		 * 5 and then 7, getStatistics() prints eighteen zeros followed by "5 7".
		 */
		private int lastWrote;
		private int[] savedNumbers;
		
		public Statistics(int size) {
			savedNumbers = new int[size];
		}
		
		/**
		 * Build string with all saved items
		 * @return saved items separated by spaces, oldest first
		 */
		public synchronized String getStatistics() {
			StringBuilder sb = new StringBuilder();
			// Reading starts one past the newest cell, which is the oldest cell once the buffer
			// has wrapped.
			for (int ix = lastWrote, n = 0; n < savedNumbers.length; n++) {
				ix = (ix + 1) % savedNumbers.length;
				if (n != 0) {
					sb.append(' ');
				}
				sb.append(savedNumbers[ix]);
			}
			return sb.toString();
		}
		
		public synchronized void addStatistics(int n) {
			// The index is advanced before writing, so lastWrote always points at the newest
			// value.
			lastWrote = (lastWrote + 1) % savedNumbers.length;
			savedNumbers[lastWrote] = n;
		}
	}
}

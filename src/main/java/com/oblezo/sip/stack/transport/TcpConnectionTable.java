/*
 * Holds open TCP connections in a concurrent map keyed by TransportInfo, so sending code and
 * connection threads can look up, add and remove entries at the same time. The constructor
 * schedules a timer job that removes and closes connections whose expiry time has passed and
 * records the table size into a fixed ring of samples. Each path that adds or removes keeps a
 * connection's in-table flag matched to map membership. A diagnostic dump resolves a host, or host
 * and port, through DNS and lists the matching connections.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keep opened TCP connection, remove them if expired time. Close.
 *
 */
public class TcpConnectionTable {
    private static final String TAG = "TcpConnection";

    private static final int CONNECTION_NUMBER_STATISTICS_SIZE = 20;

    private ConcurrentHashMap<TransportInfo, TcpConnection> map;

    private TableCleanerJob tableCleanerJob;

    private Statistics statistics;

    TcpConnectionTable(int maxConnections, long removingInterval) {
        // maxConnections only sets the map's starting capacity; no limit on the number of entries
        // is enforced here.
        map = new ConcurrentHashMap<TransportInfo, TcpConnection>(maxConnections);
        statistics = new Statistics(CONNECTION_NUMBER_STATISTICS_SIZE);
        tableCleanerJob = new TableCleanerJob(this);
        // Starts periodic cleaning; removingInterval is the delay before the first run.
        SipTimer.insert(tableCleanerJob, removingInterval);
    }

    public String getStatistics() {
        return statistics.getStatistics();
    }
    
    public void addStatistics(int n) {
        statistics.addStatistics(n);
    }
    
    /**
     * Retrieves TcpConnection from connection pool. Or creates and puts in pool
     * new TcpConnection if not exist.
     * 
     * @param ti must have a TCP listenPoint
     * @param createIfNotExist
     * @return searched connection
     */
    public TcpConnection get(final TransportInfo ti, boolean createIfNotExist) {
        // Precondition: the info must carry a TCP listen point, because an outbound connection
        // binds its socket to that listen point's address.
        if (!ti.hasListenPoint(Transport.TCP)) {
            throw new IllegalArgumentException("listenPoint did not set in transportInfo");
        }
        
        TcpConnection connection = map.get(ti);
        
        if (connection == null) {
            if (!createIfNotExist) {
                return null;
            }

            // The map key is the clone, not the caller's object, and the new connection is built
            // from that same clone.
            final TransportInfo transportInfo = (TransportInfo) ti.clone();

            connection = new TcpConnection(transportInfo);
            connection.setInTable(true);

            // putIfAbsent settles a race between two threads creating the same connection: the
            // loser's new connection, still CREATED and never opened, is dropped and the existing
            // one is returned.
            TcpConnection connectionInMap = map.putIfAbsent(transportInfo, connection);
            if (connectionInMap == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Created new TCPConnection: " + connection);
                }
            } else {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Duplicated connection not added:" + connection + " used :" + connectionInMap);
                }
                connection = connectionInMap;
            }
        }
        return connection;
    }

    /**
     * Puts TcpConnection to the table without checking. If (unlikely) connection
     * exsists, closes it.
     * 
     * @param ti
     * @param connection
     */
    void put(TransportInfo ti, TcpConnection connection) {
        // Used for accepted connections. A connection already stored under the same key is marked
        // out of the table and closed, so its own thread's later remove() does nothing.
        connection.setInTable(true);
        TcpConnection prev = map.put(ti, connection);
        if (prev != null) {
            Log.e(TAG, "put(): Collision ! Existed connection:" + prev + " new connection:" + connection);
            prev.setInTable(false);
            prev.closeSocketAndStreams();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Added new TCPConnection: " + connection);
            }
        }
    }

    /**
     * Removes from table if it in table.
     * 
     * @param con
     */
    public void remove(TcpConnection con) {
        // The flag check makes a second removal, or removal of a connection never added, do
        // nothing.
        if (con.isInTable()) {
            con.setInTable(false);
            if (map.remove(con.getTransportInfo()) != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "removed connection:" + con);
                }
            }
        }
    }

    /**
     * Removes from map and closes streams for connections with expired time
     * less then current.
     */
    void removeExpired() {
        long currentTime = System.currentTimeMillis();

        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            // Expired means the current time is strictly past the connection's expiry. The flag is
            // cleared and the entry is removed through the iterator before closing, so the
            // connection's thread, ending on its closed stream, does not remove it again.
            if (currentTime > con.getExpiredTime()) {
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
        sb.append("------------ TCP connections table ---------------\n");
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            sb.append(con.toString());
            sb.append('\n');
        }
        sb.append("----------- end of TCP connections table ----------\n");
        return sb.toString();
    }

    /**
     * Dump TCP connection information about specific host or host:port.
     * @param hostPort
     * @return not null
     */
    public String toString(String hostPort) {
        // Text without a colon is looked up as a host only; "host:5060" splits at the first colon
        // into host and port 5060; a port part that does not parse, such as "host:abc", returns an
        // error string.
        String s = hostPort.trim();
        
        int ixCol = s.indexOf(':');
        
        if (ixCol == -1) {
            return toStringHost(s);
        }
        
        String host = s.substring(0, ixCol);
        int port;
        try {
            port = Integer.parseInt(s.substring(ixCol + 1));
        } catch (NumberFormatException e) {
            return "<host:port, wrong port format>";
        }
        
        return toStringHostPort(host, port);
    }

    private String toStringHost(String strHost) {
        TransportHostPort[] thp;
        try {
            // Only the first resolved address is compared, and connections are matched on remote
            // address alone, whatever their port.
            thp = TransportManager.resolveDNS("sip", strHost, 0, "tcp");
        } catch (Throwable t) {
            return "<Unknown host:" + strHost + ">";
        }
        
        InetAddress host = thp[0].getAddress();
        
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            if (con.getTransportInfo().getCurrentRemoteAddress().getAddress().equals(host)) {
                if (found) {
                    sb.append("\r\n");
                }
                sb.append(con.toString());
                found = true;
            }
        }
        
        return (!found) ? "<not found>" : sb.toString();
    }

    /**
     * Dump TCP connection information about specific host and port
     * @param strHost 
     * @param port 
     * @return not null
     */
    private String toStringHostPort(String strHost, int port) {
        TransportHostPort[] thp;
        try {
            thp = TransportManager.resolveDNS("sip", strHost, port, "tcp");
        } catch (Throwable t) {
            return "<Unknown host:" + strHost + ">";
        }
        
        InetAddress host = thp[0].getAddress();
        
        // The key is built from host and port only; calling get() with false never creates a
        // connection.
        TransportInfo ti = new TransportInfo(new TransportHostPort(Transport.TCP, host, port));
        
        TcpConnection con = get(ti, false);
        return con == null ? "<not found>" : con.toString();
    }

    public int size() {
        return map.size();
    }

    /**
     * Closes all connections and removes from table.
     */
    public void clear() {
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            // Each flag is cleared before closing, so the connection threads that end afterwards
            // do not try to remove themselves again.
            con.setInTable(false);
            con.closeSocketAndStreams();
        }
        map.clear();
    }

    /**
     * Stop timer and closes all connections.
     */
    void close() {
        clear();
        if (tableCleanerJob != null) {
            SipTimer.remove(tableCleanerJob);
            tableCleanerJob = null;
        }
    }

    private static class TableCleanerJob extends MVTimerJob {
        private TcpConnectionTable connectionsTable;

        TableCleanerJob(TcpConnectionTable connectionsTable) {
            super(false, false);
            this.connectionsTable = connectionsTable;
        }

        public long process() {
            connectionsTable.removeExpired();
            connectionsTable.addStatistics(connectionsTable.size());
            // After pruning, the current table size is recorded; the value returned is the
            // transport's cleaning interval.
            return TcpTransport.getCleaningInterval();
        }
    }
    
    /**
     * Fixed ring of the most recent table sizes, one sample per cleaning run, guarded by its own
     * lock.
     */
    private static class Statistics {
        private int[] savedNumbers;
        
        private int lastWrote;
        
        public Statistics(int size) {
            savedNumbers = new int[size];
        }

        public synchronized String getStatistics() {
            StringBuilder sb = new StringBuilder();
            
            // Reading starts one slot after the newest, so samples come out oldest first; with
            // size 20 and lastWrote 3, slots 4 to 19 and then 0 to 3 are printed, and slots not
            // yet written show 0.
            int ix = lastWrote;
            for (int n = 0; n < savedNumbers.length; ++n) {
                ix = (ix + 1) % savedNumbers.length;
                if (n != 0) {
                    sb.append(' ');
                }
                sb.append(savedNumbers[ix]);
            }
            
            return sb.toString();
        }

        public synchronized void addStatistics(int n) {
            // Advances before writing, so the first sample goes into slot 1, and the twenty-first
            // sample, wrapping to slot 1 again, overwrites the oldest.
            lastWrote = (lastWrote + 1) % savedNumbers.length; 
            savedNumbers[lastWrote] = n;
        }
    }
    
}

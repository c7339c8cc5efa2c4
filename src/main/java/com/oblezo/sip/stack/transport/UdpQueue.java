/*
 * Hands received UDP messages from receiver threads to parser threads and grows or shrinks the
 * parser pool to match the load. put adds at the head and get removes from the tail, so messages
 * are handled oldest first. put starts a new parser when none is idle and the maximum is not
 * reached. threadTerminator compares the lowest idle count seen since its last call with the
 * configured minimum, then asks some idle parsers to quit; get hands each such request back as
 * null. All counters, the list and the statistics ring buffers are guarded by this object's
 * monitor.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Thread-safe list of message received from UDP line. Understand the necessity
 * to create or terminate UdpParserThread.
 */
public class UdpQueue {

    /**
     * Parsers currently inside get, and parsers started and not yet told to quit.
     */
    private int         waitingUdpParsers;
    private int         runningUdpParsers;

    private LinkedList<TransportInfo>       list;

    private int         maxSize;
    /**
     * Largest queue length seen by put since the last statistics sample.
     */
    private int         measuredMaxSize;

    private int         maxUdpParsers;
    private int         minUdpParsers;
    int                 udpInspectionInterval;

    /**
     * Lowest value of waitingUdpParsers since the last threadTerminator call; reset there to the
     * current idle count.
     */
    private int         minWaitingUdpParsers;
    /**
     * Pending quit requests; each idle parser that finds the list empty consumes one.
     */
    private int         terminatingUdpParsers;

    static final int      STATISTICS_SIZE = 20;
    private int[]         runningUdpParsersStatistics; // ring buffer
    private int[]         udpQueueSizeStatistics; // ring buffer
    /**
     * Index of the newest entry in both ring buffers.
     */
    private int           lastWrote;

    public UdpQueue(int maxSize) {

        maxUdpParsers = SipConfiguration.getMaxUdpParsers();
        minUdpParsers = SipConfiguration.getMinUdpParsers();

        udpInspectionInterval = SipConfiguration.getUdpInspection();

        runningUdpParsersStatistics = new int[STATISTICS_SIZE];
        udpQueueSizeStatistics = new int[STATISTICS_SIZE];

        this.maxSize = maxSize;
        list = new LinkedList<TransportInfo>();

        // Schedules a job on SipTimer with the inspection interval.
        SipTimer.insert(new UdpParserTerminatorJob(),
                        udpInspectionInterval);
    }
    /**
     * called from UdpReceiverThread
     */
    public synchronized void put(TransportInfo transportInfo) throws IOException {

        // no idle parser is waiting and the parser limit is not reached yet
        if (waitingUdpParsers == 0 && runningUdpParsers < maxUdpParsers) {
            if (Log.isLoggable(UdpTransport.TAG_PARSER_ADD, Log.DEBUG)) {
                Log.d(UdpTransport.TAG_PARSER_ADD, "UdpQueue.put: there isn't a waiting UdpParserThread, so create a new one");
            }
            // Counted before the thread starts, so the next put sees it even if the new parser has
            // not yet reached get.
            runningUdpParsers++;
            new UdpParserThread(this).start();
        }

        int size = list.size();
        // With maxSize 100 and 100 queued, the message is rejected and not stored.
        if (size >= maxSize) {
            // Still wakes a parser so the full queue keeps draining.
            notify();
            throw new IOException("UDP queue overflow, max size is " + maxSize);
        } else {
            // Records the length before the add, so the peak lags the true length by one.
            measuredMaxSize = Math.max(measuredMaxSize, size);
            list.addFirst(transportInfo);
            notify();
        }
    }

    public synchronized TransportInfo get() {
        // The caller counts as idle for the whole wait.
        waitingUdpParsers++;
        while (list.isEmpty()) {

            if (terminatingUdpParsers > 0) { // the thread was asked to terminate by threadTerminator()
                waitingUdpParsers--;
                minWaitingUdpParsers = Math.min(minWaitingUdpParsers, waitingUdpParsers);
                runningUdpParsers--;
                terminatingUdpParsers--;
                // Passes the wake-up on, because a single notify reaches only one waiter and other
                // parsers may also need to quit.
                notify();

                if (Log.isLoggable(UdpTransport.TAG_PARSER_ADD, Log.DEBUG)) {
                    Log.d(UdpTransport.TAG_PARSER_ADD, "UdpQueue.get: return null (request to terminate UdpParserThread)");
                }
                return null;
            }

            try {
                // Woken by put, by threadTerminator or by a quitting parser, after which the loop
                // checks again.
                wait();
            } catch (InterruptedException e) {
            }
        }

        waitingUdpParsers--;
        minWaitingUdpParsers = Math.min(minWaitingUdpParsers, waitingUdpParsers);
        TransportInfo transportInfo = list.removeLast();
        return transportInfo;
    }

    /**
     * Records statistics and, if more parsers than the configured minimum stayed
     * idle during the last interval, asks part of them to terminate.
     */
    public synchronized void threadTerminator() {
        addUdpStatistics();

        // Example: 7 idle at the lowest point and a minimum of 2 gives 5, halved to 2; a surplus
        // of 1 stays 1, and 0 or less stops nothing.
        int extraThread = minWaitingUdpParsers - minUdpParsers;
        if (extraThread > 1) {
            extraThread /= 2;
        }

        if (extraThread > 0) {
            if (Log.isLoggable(UdpTransport.TAG_PARSER_ADD, Log.DEBUG)) {
                Log.d(UdpTransport.TAG_PARSER_ADD, "UdpQueue.threadTerminator: should terminate " + extraThread + " UdpParserThread");
            }
            // Replaces any requests still pending instead of adding to them.
            terminatingUdpParsers = extraThread;
            notify();
        }

        // Starts the next interval's measurement from the present idle count.
        minWaitingUdpParsers = waitingUdpParsers;
    }

    /**
     * Returns maximal queue size
     */
    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getSize() {
        return list.size();
    }

    public synchronized void clearUdpQueue() {
        list.clear();
    }

    public int getMinUdpParsers() {
        return minUdpParsers;
    }

    public int getMaxUdpParsers() {
        return maxUdpParsers;
    }

    public void setMinUdpParsers(int minUdpParsers) {
        this.minUdpParsers = minUdpParsers;
    }

    public void setMaxUdpParsers(int maxUdpParsers) {
        this.maxUdpParsers = maxUdpParsers;
    }

    public int getUdpInspectionInterval() {
        return udpInspectionInterval;
    }

    public void setUdpInspectionInterval(int udpInspectionInterval) {
        this.udpInspectionInterval = udpInspectionInterval;
    }

    public String getRunningUdpParsersStatistics() {
        if (!UdpTransport.isOn()) return "UDP transport is OFF-LINE";
        StringBuffer sb = new StringBuffer();

        synchronized (this) {
            int ix = lastWrote;
            for (int n = 0; n < STATISTICS_SIZE; n++) {
                // Starts just after the newest entry, so values print oldest to newest.
                ix = (ix + 1) % STATISTICS_SIZE;
                if (n != 0) {
                    sb.append(' ');
                }
                sb.append(runningUdpParsersStatistics[ix]);
            }
        }

        return sb.toString();
    }

    public String getUdpQueueSizeStatistics() {
        if (!UdpTransport.isOn()) return "UDP transport is OFF-LINE";
        StringBuffer sb = new StringBuffer();

        synchronized (this) {
            int ix = lastWrote;
            for (int n = 0; n < STATISTICS_SIZE; n++) {
                ix = (ix + 1) % STATISTICS_SIZE;
                if (n != 0) {
                    sb.append(' ');
                }
                sb.append(udpQueueSizeStatistics[ix]);
            }
        }

        return sb.toString();
    }

    private void addUdpStatistics() {
        // Advances before writing, so lastWrote always points at the newest sample.
        lastWrote = (lastWrote + 1) % STATISTICS_SIZE;
        runningUdpParsersStatistics[lastWrote] = runningUdpParsers;
        udpQueueSizeStatistics[lastWrote] = measuredMaxSize;

        // Seeds the next interval's peak with what is still queued.
        measuredMaxSize = getSize();

    }
}

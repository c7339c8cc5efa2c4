/*
 * Repeating timer job that calls threadTerminator on UdpTransport's shared queue and asks to run
 * again after the queue's udpInspectionInterval, which is read anew on each run.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

class UdpParserTerminatorJob extends MVTimerJob
{
    public UdpParserTerminatorJob() {
        super( false, false);
    }

    public String toString() {
        return "UdpParserTerminatorJob: next call in:" + leftoverTime();
    }

    public long process() {
        UdpTransport.queue.threadTerminator();
        return UdpTransport.queue.udpInspectionInterval;
    }
    
}// class UdpParserTerminatorJob

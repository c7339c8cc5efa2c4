/*
 * Timer job that prints SIP statistics and returns the log interval as its next delay.
 */
package com.oblezo.sip.stack.util;

class LogTimerJob extends MVTimerJob {
    LogTimerJob() {
        super(false, false);
    }

    public long process() {
        // Logging 
        SipStatistics.logPrint();
        return SipStatistics.getLogIntervalMs();
    }
}

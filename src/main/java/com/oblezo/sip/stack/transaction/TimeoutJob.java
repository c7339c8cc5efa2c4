/*
 * Timer job that, when it fires, starts a new TimeoutThread to run the owning transaction's
 * timeout callback.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

public class TimeoutJob extends MVTimerJob {

    private static final long serialVersionUID = 6932849805058596056L;

    Transaction transaction;

    public TimeoutJob(Transaction transaction) {
        super(false, false);
        this.transaction = transaction;
    }


    public String toString() {
        return isCancelled() ? " Timeout: canceled" : " Timeout after: " + leftoverTime();
    }


    /**
     * Each firing starts a fresh TimeoutThread, so the callback runs off the timer's thread; the
     * value 0 is returned to the timer.
     */
    public long process() {
        TimeoutThread thread = new TimeoutThread(transaction);
        thread.start();
        return 0;
    }
}

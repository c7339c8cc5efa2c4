/*
 * Base for jobs driven by SipTimer. run() is the Runnable entry point: it may drop a late job,
 * then calls the subclass's process(), which returns the next delay in ms or 0 to stop. A non-zero
 * delay goes to SipTimer.insert with this same object, so one job instance is reused across
 * repeats. The future in scheduledFuture is read by leftoverTime, isCancelled and toString, and is
 * transient, so a deserialized job has none until it is scheduled again.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;

import java.io.Serializable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class MVTimerJob implements Runnable, Serializable {
    protected long absoluteTimeMs;
    protected transient ScheduledFuture scheduledFuture;
    protected boolean maxDelayCheck;
    protected boolean wakeUp;
	
	public boolean isWakeUp() {
		return wakeUp;
	}

    public boolean isMaxDelayCheck() {
		return maxDelayCheck;
	}


    public long getAbsoluteTimeMs() {
		return absoluteTimeMs;
	}
	
	
	/**
     * 
     * @param maxDelayCheck
     *            cancel the job when it runs later than the maximum timer delay
     * @param wakeUp
     *            wake-up flag of the job
     */
    protected MVTimerJob(boolean maxDelayCheck, boolean wakeUp) {
        this.maxDelayCheck = maxDelayCheck;
        this.wakeUp = wakeUp;
    }


    public void run() {
        try {
            long delay = leftoverTime();
            // leftoverTime turns negative once the due time has passed. With maxDelayMs 1000, a
            // job firing 1500 ms late gives -1500 < -1000 and is dropped without process(); a
            // maxDelayMs of 0 turns the check off.
            if (maxDelayCheck && 0 != SipTimer.maxDelayMs && delay < -SipTimer.maxDelayMs) {
                Log.e("Timer", "Timer task canceled, because big delay (" + delay + " ms)");
                return;
            }
            long newJobTime = process();
            // A one-shot finish resets absoluteTimeMs to 0 and does not reinsert the job.
            if (0 == newJobTime) {
                absoluteTimeMs = 0L;
            } else {
                SipTimer.insert(this, newJobTime);
            }
        } catch (Throwable e) {
            Log.e("Timer", getClass().getName() + " error ", e);
        }
    }


    public abstract long process();


    public long leftoverTime() {
        ScheduledFuture sf = scheduledFuture;
        // With no future yet the delay counts as 0, so a job that was never scheduled is not
        // treated as late.
        return sf == null ? 0 : sf.getDelay(TimeUnit.MILLISECONDS);
    }

    /**
     * 
     * @return true, if the task was canceled before it completed normally; false otherwise
     */
    public boolean isCancelled() {
        ScheduledFuture sf = scheduledFuture;
        return sf == null ? false : sf.isCancelled();
    }


    public String toString() {
        StringBuffer result = new StringBuffer();
        String name = this.getClass().getName();
        // Keeps the text after the last dot, so a nested class still shows its outer name, as in
        // PrackUtil$RelRespTimerJob.
        name = name.substring(name.lastIndexOf('.') + 1);
        result.append("job=").append(name);
        result.append(" delay=").append(leftoverTime());
        return result.toString();
    }

}

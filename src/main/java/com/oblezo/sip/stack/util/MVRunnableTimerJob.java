/*
 * Wraps a plain Runnable as a timer job. process runs it once and returns 0, so MVTimerJob.run
 * clears the absolute time instead of rescheduling it.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;

public class MVRunnableTimerJob extends MVTimerJob {

	private static final long serialVersionUID = 1342354234L;
	private final Runnable runnable;

    public MVRunnableTimerJob(Runnable runnable, boolean maxDelayCheck, boolean wakeUp) {
        super(maxDelayCheck, wakeUp);
        this.runnable = runnable;
    }

    public long process() {
        runnable.run();
    	return 0;
    }
    
    public void cancel()
    {
    	// The field is read once into a local, so the null check and the cancel call act on the
    	// same future; false lets a run already in progress finish.
    	ScheduledFuture sf = scheduledFuture;
        if (sf != null)
        	sf.cancel(false);
    	
    }
    
    public String toString() {
        return runnable == null ? "null Runnable" : super.toString() + " runnable=" + runnable.getClass().getSimpleName();
    }
}

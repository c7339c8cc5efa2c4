package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SipTimer {
    final static private int MAX_TIMER_THREADS = 1000;
    final static private int DEFAULT_TIMER_QUEUE_THREADS_NUMBER = 10;
    
    final static protected String TAG = "Timer";
    
    // user options
    static long maxDelayMs = 60000;
    
    static ScheduledExecutorService scheduler = null;
    static ScheduledExecutorService customScheduler;

    /**
     * Sets max timer's delay.
     */
    static public void setMaxDelayMs(long maxDelayMs) {
        if (maxDelayMs < 0)
            throw new IllegalArgumentException("max delay cannot be negative");
        SipTimer.maxDelayMs = maxDelayMs;
    }
    
    /** Sets custom scheduler that is used to execute scheduled timer tasks.*/
    public static void setCustomScheduledExecutorService(ScheduledExecutorService scheduler) {
        customScheduler = scheduler;
    }
    
    /** Initializes the timer queue with default threads.number.*/
    static public void initialize() {
        SipTimer.initialize(DEFAULT_TIMER_QUEUE_THREADS_NUMBER);
    }
    
    /* Initializes the timer queue.*/
    static public void initialize(int timerQueueThreadsNumber) {
        // Accepts 1 to 1000 threads.
        if (timerQueueThreadsNumber <=0 || timerQueueThreadsNumber > MAX_TIMER_THREADS) {
            throw new IllegalArgumentException("Wrong value of argument: timer queue threads number=" + timerQueueThreadsNumber);
        }
        if(customScheduler == null){
        	scheduler = Executors.newScheduledThreadPool(timerQueueThreadsNumber);
        }else{
        	// The custom scheduler is read only here, so it must be set before initialize. The
        	// thread count is still checked but goes unused in this case.
        	scheduler = customScheduler;
        }
    }
    
    /** checks if timer is initiated.*/
    static public boolean isInitialized() {
        return scheduler == null ? false : true;
    }
    
    /** Inserts the job in a timer queue and sets absolute time by wait argument. */
    static public void insert(MVTimerJob timerJob, long wait)
    {
    	// The deadline is read from the wall clock just before scheduling. For example, a 5000 ms
    	// wait gives now + 5000.
    	timerJob.absoluteTimeMs = System.currentTimeMillis() + wait;
    	// Throws NullPointerException if initialize has not been called, because scheduler starts
    	// as null.
    	timerJob.scheduledFuture = SipTimer.scheduler.schedule(timerJob, wait, TimeUnit.MILLISECONDS);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Timer insert:" + timerJob + ", wait:" + wait);
        }
    }

    /** Removes
     * the associated job from timer queue.
     * 
     * @param timerJob timer job for delete 
     */
    static public void remove(MVTimerJob timerJob)
    {
    	if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Timer remove:" + timerJob);
        }
    	if(timerJob != null) {
    		timerJob.absoluteTimeMs = 0;
        	// cancel(false) does not interrupt a job that is already running. It only stops a
        	// pending run.
        	if(timerJob.scheduledFuture != null) timerJob.scheduledFuture.cancel(false);
    	}
    }
}

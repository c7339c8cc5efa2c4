/*
 * Timer job that, when fired, hands its dialog to a newly started TimeoutThread, so timeout
 * handling runs outside the timer's own call.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Timeout job
 */
public class DialogTimeoutJob extends MVTimerJob {
	transient AbstractDialog dialog;
	
    public DialogTimeoutJob(AbstractDialog d) {
    	super(false, false);
    	dialog = d;
    }
    
    public long process() {
		TimeoutThread thread = new TimeoutThread(dialog);
		thread.start();
    	return 0;
    }
}

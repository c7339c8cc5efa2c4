/*
 * Timer job that removes its dialog through DialogManager when fired; toString reports either
 * cancellation or the time still left.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Remove dialog job
 */
public class RemoveDialogJob extends MVTimerJob {
	transient AbstractDialog dialog;
	
    public RemoveDialogJob(AbstractDialog d) {
    	super(false, false);
    	dialog = d;
    }
    
    public String toString() {
    	return (isCancelled()) ? " RemoveDialog: canceled" : " RemoveDialog after: " + leftoverTime();
    }
    
    public long process() {
    	// Removal runs directly inside process, with no separate thread.
    	DialogManager.removeDialog(dialog);
    	return 0;
    }
}

/*
 * Timer job for a dialog's session timer with two phases: a non-zero timeout means a refresher is
 * still pending and holds the time left until termination, and zero means the next run ends the
 * session. repeatTime is static, so setRepeatTime changes it for every job.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

public class SessionTimerJob extends MVTimerJob {
    long timeout = 0;
    transient Dialog dialog;
    static int repeatTime = 5000;

    public static void setRepeatTime(int repeatTime) {
        SessionTimerJob.repeatTime = repeatTime;
    }

    public SessionTimerJob(Dialog dialog) {
        super(false, true);
        this.dialog = dialog;
    }

    public SessionTimerJob(Dialog dialog, long timeout) {
        super(false, true);
        this.dialog = dialog;
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getTimeUntilRefresher() {
        return (timeout != 0) ? (int) leftoverTime() : 0;
    }

    public int getTimeUntilBye() {
        return (timeout != 0) ? (int) timeout : (int) leftoverTime();
    }

    @Override
    public String toString() {
        return (isCancelled()) ? " SessionTimer: canceled" :
                (timeout == 0) ? " SessionTimer: terminate after: " + leftoverTime() :
                        " SessionTimer: refresh after: " + leftoverTime() + " terminate after:" + timeout;
    }

    public long process() {
        long ret;
        if (timeout != 0) {
            // Once the refresher starts, the saved termination time becomes the result and timeout
            // drops to zero; otherwise the attempt repeats after repeatTime, which is charged
            // against timeout.
            if (dialog.sessionTimerStartRefresher()) {
                ret = timeout;
                timeout = 0;
            } else {
                timeout -= repeatTime;
                // Flooring at 10 keeps the job in the refresh phase, so a timeout of 3000 with
                // repeatTime 5000 gives 10 rather than termination.
                if (timeout <= 0) timeout = 10;
                ret = repeatTime;
            }
        } else {
            dialog.sessionTimerTerminateSession();
            ret = 0;
        }
        return ret;
    }
}

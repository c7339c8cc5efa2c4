/*
 * Counts dialogs and sorts each one's work time into a 17-slot histogram of one-minute buckets. A
 * clone is a deep snapshot, and getInfo reports the counts added since such a snapshot, or the
 * totals when given null.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.dialog.Dialog;

class InvDlgStat implements Cloneable {

    long counter;
    // n in [i+000..i+059] in minutes
    long[] durationDistr;
    boolean isClient;
    public Object clone() throws CloneNotSupportedException {
        InvDlgStat cln = (InvDlgStat) super.clone();
        // Copies the array so later updates do not change the snapshot.
        cln.durationDistr = durationDistr.clone();
        return cln;
    }
    public InvDlgStat(boolean isClient) {
        this.isClient = isClient;
        // Slot 0 holds non-positive times, slots 1 to 15 one minute each, and slot 16 everything
        // from 15 minutes on.
        durationDistr = new long[17];
    }
    public boolean wasUpdate(InvDlgStat prev) {
        return counter > (null != prev ? prev.counter : 0L);
    }
    public synchronized String getInfo(InvDlgStat prev) {
        StringBuilder sb = new StringBuilder();
        long deltaCounter = counter - (null != prev ? prev.counter : 0L);
        sb.append(deltaCounter);
        sb.append(" durations (");
        for (int i = 0; i < durationDistr.length; i++) {
            long d = durationDistr[i] - (null != prev ? prev.durationDistr[i] : 0L);
            if (0 != i) {
                sb.append(',');
            }
            sb.append(d);
        }
        sb.append(") min");
        return sb.toString();
    }

    public synchronized void update(Dialog dialog) {
        counter++;
        long d = dialog.getWorkTime();
        if (0 >= d) {
            durationDistr[0]++;
        } else {
            // [1@60 sec]
            int index = (int) ((d / (60L * 1000L)) + 1);
            if (index >= durationDistr.length) {
                index = durationDistr.length - 1;
            }
            durationDistr[index]++;
        }
    }
}

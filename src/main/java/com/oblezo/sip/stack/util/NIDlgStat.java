/*
 * Counts dialogs and sorts each one's work time into a 17-slot histogram of ten-minute buckets. A
 * clone is a deep snapshot, and getInfo reports the counts added since such a snapshot, or the
 * totals when given null.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.dialog.NIDialog;

class NIDlgStat implements Cloneable {

    long counter;
    // n in [i+000..i+600], 10 min duration
    long[] durationDistr;
    boolean isClient;
    public Object clone() throws CloneNotSupportedException {
        NIDlgStat cln = (NIDlgStat) super.clone();
        // Copies the array so later updates do not change the snapshot.
        cln.durationDistr = durationDistr.clone();
        return cln;
    }
    public NIDlgStat(boolean isClient) {
        this.isClient = isClient;
        // Slot 0 holds non-positive times, slots 1 to 15 ten minutes each, and slot 16 everything
        // from 150 minutes on.
        durationDistr = new long[17];
    }
    public boolean wasUpdate(NIDlgStat prev) {
        return counter > (null != prev ? prev.counter : 0L);
    }
    public synchronized String getInfo(NIDlgStat prev) {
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
        sb.append(") 1/6h");
        return sb.toString();
    }

    public synchronized void update(NIDialog dialog) {
        counter++;
        long d = dialog.getWorkTime();
        if (0 >= d) {
            durationDistr[0]++;
        } else {
            // [1@600 sec]
            int index = (int) ((d / (10L * 60L * 1000L)) + 1);
            if (index >= durationDistr.length) {
                index = durationDistr.length - 1;
            }
            durationDistr[index]++;
        }
    }
}

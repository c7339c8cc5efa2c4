/*
 * Keeps sent ACK requests for a limited time so that a repeated INVITE with the same CSeq number
 * can be answered by sending the stored ACK again over its saved transport. Entries live in one
 * list with the newest at the front. Both add and every successful prolong put an entry at the
 * front with an expiry of now plus KEEP_TIME, so expiries fall toward the tail and only the tail
 * needs checking. A single timer job, shared through cleaningJob, drops the tail when it fires,
 * waits next for the new tail, and is cleared when the list runs empty. All list access runs under
 * the queue's monitor, which the timer job also takes, and restart must be called after
 * deserialization to rebuild the transient fields and the job.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for storing ACK to resending
 *
 */
public class ResendAckQueue implements Serializable {
    static final long serialVersionUID = 3397541695668831514L;

    private static final String TAG = "ResendAck";

    /**
     * Time of holding an ACK in the queue, in milliseconds.
     */
    final static int KEEP_TIME = 8000;

    /**
     * Maximum times to be able to process Retransmission INVITE request
     */
    final static int MAX_PROLONG_COUNTER = 5;

    /**
     * Ordered newest first; the tail holds the entry that expires soonest, which the cleaning
     * logic relies on.
     */
    private final List<SavedAck> list = new ArrayList<SavedAck>();

    /**
     * Null while no cleaning is scheduled; being transient it is also null after deserialization
     * until restart creates it.
     */
    private transient CleaningJob cleaningJob;

    /**
     * Add a message in storage
     * @param ack message
     * @param ti transport info to send the message with
     * @throws SipException 
     */
    public synchronized void add(SipRequest ack, TransportInfo ti) throws SipException {
        long saveUpToTime = System.currentTimeMillis() + KEEP_TIME;
        long cseq = ack.getCSeq().getSequenceNumber();

        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "add ACK, cseq=" + cseq);

        SavedAck savedAck = new SavedAck(ack, cseq, ti, saveUpToTime);
        list.add(0, savedAck);
        // Only one job is kept at a time; an existing job already waits for an older tail that
        // expires no later than this new entry.
        if (cleaningJob == null) {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "create cleaning job");
            cleaningJob = new CleaningJob(this);
            SipTimer.insert(cleaningJob, KEEP_TIME);
        }
    }

    /**
     * Signal to resending a message
     * @param cseq number
     * @return true - message was found and resent. Otherwise false.
     * @throws SipException 
     */
    public boolean resendAck(long cseq) throws SipException {
        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "call of resendAck(), cseq=" + cseq);

        // The lookup and prolong hold the lock, but the send below runs after it is released, so
        // sending does not block the timer job or add.
        SavedAck savedAck = searchAndProlong(cseq);

        boolean result;
        if (savedAck == null) {
            result = false;
        } else {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "result of resendAck(), cseq=" + cseq + " sending ACK address=" + savedAck.getTI());

            TransportManager.sendMessage(savedAck.getAck(),savedAck.getTI(),2);

            result = true;
        }

        return result;
    }

    /**
     * Search a message by sequence number and prolong its time
     * @param cseq
     * @return null if message is not found
     */
    private synchronized SavedAck searchAndProlong(long cseq) {
        int i = 0;
        int len = list.size();
        // The scan starts at the front, so if two entries share a CSeq number the newer one is
        // found.
        while (i < len) {
            SavedAck savedAck = list.get(i);
            if (savedAck.getCSeqNumber() == cseq) {
                prolongKeepInQueue(i);
                if(Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "search, ACK found, cseq=" + cseq);
                return savedAck;
            }
            i++;
        }

        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "search, ACK didn't found, cseq=" + cseq);

        return null;
    }

    /**
     * Prolong keeping of an ACK and move it to the first place;
     * if it was the last element, reschedule the cleaning job
     * @param index
     */
    private void prolongKeepInQueue(int index) {
        SavedAck savedAck = list.get(index);
        // The counter is pre-incremented and kept even when the limit is hit. Calls one to five
        // give 1 to 5 and extend the expiry. The sixth gives 6, which is over MAX_PROLONG_COUNTER,
        // so the expiry and position stay, yet resendAck still resends the entry.
        if (savedAck.getIncrementedProlongTimes() > MAX_PROLONG_COUNTER) {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "ACK, cseq=" + savedAck.getCSeqNumber() + " cannot be prolonged");
            return;
        }

        long saveUpToTime = System.currentTimeMillis() + KEEP_TIME;
        savedAck.setSaveUpToTime(saveUpToTime);
        int len = list.size();
        // Moving to the front keeps the expiry order, since the new expiry is the latest in the
        // list.
        if (len > 1 && index != 0) {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "set ACK, in the first place from " + index + " , cseq=" + savedAck.getCSeqNumber());
            list.remove(index);
            // set in first position
            list.add(0, savedAck);
        }
        // Only when the entry was the tail is the running job waiting on the wrong time. For
        // example, with [c3, c2, c1], resending c1 gives [c1, c3, c2], so the job is cancelled and
        // re-armed for c2's remaining time after any already expired entries are dropped. With a
        // single entry, index 0 equals len-1 and the job is re-armed for about the full KEEP_TIME.
        if (index == len - 1) {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "cancel cleaning job, for ACK, cseq=" + savedAck.getCSeqNumber());

            // last
            SipTimer.remove(cleaningJob);
            long nextTime = searchNextToWait();
            // nextTime is 0 only when searchNextToWait emptied the list.
            if (nextTime == 0) {
                Log.d(TAG, "no create cleaning job, because queue is empty");
                cleaningJob = null;
            } else {
                Log.d(TAG, "create new cleaning job");
                cleaningJob = new CleaningJob(this);
                SipTimer.insert(cleaningJob, nextTime);
            }
        }
    }

    /**
     * Callers must hold the queue's monitor; removeLast, getLast and searchNextToWait do not lock
     * themselves.
     */
    private void removeLast() {
        int len = list.size();
        if (len > 0) {
            list.remove(len - 1);
        }
    }

    private SavedAck getLast() {
        int len = list.size();
        return len > 0 ? list.get(len - 1) : null;
    }

    /**
     * Drops expired entries from the tail and returns how many milliseconds remain for the first
     * one still live, or 0 when nothing is left. A remaining time of exactly 0 counts as expired,
     * so a positive result always means a live tail.
     */
    private long searchNextToWait() {
        long remainTime;
        while (true) {
            SavedAck savedAck = getLast();
            if (savedAck == null) {
                if(Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "searchNextToWait: queue is empty");
                remainTime = 0;
                break;
            }
            remainTime = savedAck.getSaveUpToTime() - System.currentTimeMillis();
            if (remainTime > 0) {
                if(Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "searchNextToWait: wait ACK, cseq=" + savedAck.getCSeqNumber() +
                        " time=" + remainTime);

                break;
            }
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "searchNextToWait: drop expired ACK, cseq=" + savedAck.getCSeqNumber());

            // clean, because it time to live is ended
            removeLast();
        }

        return remainTime;
    }

    @Override
    public synchronized String toString() {
        int len = list.size();

        StringBuilder sb = new StringBuilder();
        sb.append("ResendAckQueue size=" + len);
        for (int i = 0; i < len; i++) {
            sb.append(i == 0 ? " {" : " ");
            sb.append(list.get(i).getCSeqNumber());
        }
        if (len > 0) {
            sb.append('}');
        }

        return sb.toString();
    }

    public synchronized int size() {
        return list.size();
    }

    /**
     * The job is removed and nulled before the list is emptied, so add will schedule a fresh one
     * later.
     */
    public synchronized void clear() {
        if (cleaningJob != null) {
            SipTimer.remove(cleaningJob);
            cleaningJob = null;
        }
        list.clear();
    }

    /**
     * Restart after deserialization
     * @param dialog
     * @throws SipException 
     */
    public synchronized void restart(Dialog dialog) throws SipException {
        // All restored entries get the same fresh expiry, because the transient saveUpToTime came
        // back as 0; equal expiries keep the tail ordering valid.
        long saveUpToTime = System.currentTimeMillis() + KEEP_TIME;
        for (SavedAck savedAck : list) {
            // cseq is transient, so it is read again from the ACK's CSeq header; prolongTimes was
            // serialized and keeps its count.
            savedAck.cseq = savedAck.ack.getCSeq().getSequenceNumber();
            savedAck.saveUpToTime = saveUpToTime;
            TransportManager.restoreTransportInfo(savedAck.ti);
        	savedAck.ti.setData(dialog);
        }
        // cleaningJob is transient, so it is normally null here; the check also avoids a second
        // job if restart is called twice.
        if(!list.isEmpty() && cleaningJob == null) {
            if(Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "create cleaning job");
            cleaningJob = new CleaningJob(this);
            SipTimer.insert(cleaningJob, KEEP_TIME);
        }
    }

    /**
     * Holds one ACK with its transport and expiry; only ack, ti and prolongTimes survive
     * serialization.
     */
    private static class SavedAck implements Serializable {
        SipRequest ack;
        TransportInfo ti;
		transient long cseq;
        transient long saveUpToTime;
        int prolongTimes;

        public SavedAck(SipRequest ack, long cseq, TransportInfo ti, long saveUpToTime) {
            super();
            this.ack = ack;
            this.cseq = cseq;
            this.ti = ti;
            this.saveUpToTime = saveUpToTime;
            this.prolongTimes = 0;
        }

        public long getCSeqNumber() {
            return cseq;
        }

        public long getSaveUpToTime() {
            return saveUpToTime;
        }

        public void setSaveUpToTime(long saveUpToTime) {
            this.saveUpToTime = saveUpToTime;
        }

        /**
         * Increments before returning, so each lookup counts even when it ends up not prolonging.
         */
        public int getIncrementedProlongTimes() {
            return ++prolongTimes;
        }

        public SipRequest getAck(){
            return ack;
        }

        public TransportInfo getTI(){
            return ti;
        }
    }

    /**
     * Timer task that trims the tail; it is inserted with KEEP_TIME from add or restart, or with
     * the tail's remaining time after a prolong.
     */
    private static class CleaningJob extends MVTimerJob {
        ResendAckQueue resendAckQueue;

        public CleaningJob(ResendAckQueue resendAckQueue) {
            super(false, false);
            this.resendAckQueue = resendAckQueue;
        }

        @Override
        public long process() {
            // Locks the same monitor as the synchronized queue methods, so removal cannot
            // interleave with add or a lookup.
            synchronized (resendAckQueue) {
                Log.d(TAG, "cleaningJob: clear last ACK");
                // The tail is removed without checking its expiry, since the job was scheduled for
                // that entry's remaining time.
                resendAckQueue.removeLast();
                long nextTime = resendAckQueue.searchNextToWait();
                if (nextTime == 0) {
                    Log.d(TAG, "cleaningJob: stop, because queue is empty");
                    resendAckQueue.cleaningJob = null;
                } else {
                    Log.d(TAG, "cleaningJob: wait time=" + nextTime);
                }

                // Returns the new tail's remaining time, or 0 after clearing cleaningJob when the
                // queue is empty.
                return nextTime;
            }
        }
    }
}

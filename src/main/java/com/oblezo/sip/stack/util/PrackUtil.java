/*
 * Helpers for reliable provisional responses (the 100rel option) and their PRACKs. buildPRACK
 * turns a response's RSeq and CSeq into an RAck, and doesPrackSend records RSeq values already
 * seen in the dialog's reliable-PR slot. On the sending side the same slot holds a
 * ServerUnackPRList. sendReliablePR numbers a response, sends it and starts a RelRespTimerJob that
 * retransmits it. removeFromUnack stops that job when the matching PRACK arrives, and restart
 * resends every pending response after the dialog is rebound. sendReliablePR needs the slot to
 * already hold a list, such as one from createServerUnackPR.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.RAck;
import com.oblezo.sip.stack.message.RSeq;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public abstract class PrackUtil {


    public static boolean hasSupported100rel(SipMessage msg) throws SipException {
        return Supported.hasOption(msg.getSupported(), "100rel");
    }


    public static boolean hasRequire100rel(SipMessage msg) throws SipException {
        return Require.hasOption(msg.getRequires(), "100rel");
    }


    /**
     * Only the method and the RAck header are set on the new request here.
     */
    public static SipRequest buildPRACK(SipResponse response) throws SipException {
        CSeq cseq = response.getCSeq();
        RSeq rseq = response.getRSeq();
        if (null == rseq) {
            throw new SipException("Can't build PRACK - response without RSeq\n" + response);
        }
        SipRequest prack = new SipRequest();
        prack.setMethod("PRACK");
        RAck rack = new RAck(rseq, cseq);
        prack.setRAck(rack);
        return prack;
    }

    public static void checkIf2xxCanBeUsed(Dialog dialog) throws SipException {
    }

    /**
     * 
     * @param dialog
     * @param response
     * @return true if the RSeq of the response was already recorded for the dialog
     * @throws SipException
     */
    public static boolean doesPrackSend(Dialog dialog, SipResponse response) throws SipException {
        // In this use the dialog slot holds a long[] of RSeq values. The response must carry an
        // RSeq, or getRSeq() is dereferenced as null.
        long[] array = (long[]) dialog.getReliablePRData();
        long responseRSeq = response.getRSeq().getSequenceNumber();
        if (null != array) {
            // Example: with {70, 71} stored, RSeq 72 is not found, the array becomes {70, 71, 72}
            // and the result is false; a second 72 then returns true.
            for (int i = 0; i < array.length; i++) {
                if (array[i] == responseRSeq) {
                    // if exists return true
                    return true;
                }
            }
            // if not exists, add and return false
            long[] newArray = new long[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[array.length] = responseRSeq;
            dialog.setReliablePRData(newArray);
            return false;
        }
        // if empty, set and return false
        array = new long[] { responseRSeq };
        dialog.setReliablePRData(array);
        return false;
    }

    public static ServerUnackPRList createServerUnackPR() {
        // Numbering starts at 70, so the first reliable response gets RSeq 70, which is also the
        // firstRSeq checked by isFirstRespUnack.
        return new ServerUnackPRList(70L);
    }

    public static void sendReliablePR(Dialog dialog, SipResponse response) throws SipException {
        ServerUnackPRList supr = (ServerUnackPRList) dialog.getReliablePRData();
        // check for firstRUAPR
        if (supr.isFirstRespUnack()) {
                throw new SipException("Can't send rel.prov.response, the first one is unacknowledged");
        }

        long rseqNumber = supr.nextRSeq;
        supr.nextRSeq += 1L;
        ServerInviteTransaction sit = (ServerInviteTransaction) dialog.getInitialTransaction();
        // Counter 1 corresponds to the first transmission, with a 500 ms interval.
        RelRespTimerJob rrtj = new RelRespTimerJob(rseqNumber, response, dialog, sit, 1);
        // add refuses a duplicate RSeq, and in that case nothing is sent or scheduled.
        if (supr.add(rrtj)) {
            // send first
            response.unlock();
            response.setRSeq(new RSeq(rseqNumber));
            // Require: 100rel is added only when missing, so the header is not duplicated.
            if (!Require.hasOption(response.getRequires(), "100rel")) {
                // add require option, for PRACKs
                response.addHeader(new Require("100rel"), false);
            }
            // Sent through the dialog's initial INVITE server transaction, the same one the timer
            // job retransmits on.
            sit.sendResponse(response);
            // and set timer T1
            SipTimer.insert(rrtj, 500L);
        }
    }

    /**
     * Returns true only when the PRACK's RAck names a pending RSeq. That job is then taken out of
     * SipTimer, ending its retransmissions; a dialog with no list gives false.
     */
    public static boolean removeFromUnack(Dialog dialog, SipRequest prack) throws SipException {
        boolean result = false;
        ServerUnackPRList supr = (ServerUnackPRList) dialog.getReliablePRData();
        if (null != supr) {
            RAck rack = prack.getRAck();
            long rseqNumber = rack.getRSequenceNumber();
            RelRespTimerJob rrtj = supr.remove(rseqNumber);
            if (null != rrtj) {
                SipTimer.remove(rrtj);
                result = true;
            }
        }
        return result;
    }

    /**
     * Tracks the next RSeq to hand out, the first one issued, and the timer jobs of responses not
     * yet acknowledged; list access in add, remove and isFirstRespUnack is synchronized.
     */
    public static class ServerUnackPRList implements Serializable {
        long nextRSeq;
        long firstRSeq;
        ArrayList<RelRespTimerJob> unackList;


        public ServerUnackPRList() {
        }


        public ServerUnackPRList(long nextRSeq) {
            this.nextRSeq = nextRSeq;
            this.firstRSeq = nextRSeq;
            unackList = new ArrayList<RelRespTimerJob>();
        }


        public synchronized boolean isFirstRespUnack() {
            boolean result;
            for (int i = 0; i < unackList.size(); i++) {
                RelRespTimerJob rrrj = unackList.get(i);
                if (rrrj.rseq == firstRSeq) {
                    result = true;
                    return result;
                }
            }
            result = false;
            return result;

        }


        public synchronized RelRespTimerJob remove(long rseq) {
            RelRespTimerJob job;
            for (int i = 0; i < unackList.size(); i++) {
                RelRespTimerJob rrrj = unackList.get(i);
                if (rrrj.rseq == rseq) {
                    job = unackList.remove(i);
                    return job;
                }
            }
            job = null;
            return job;
        }

        public synchronized boolean add(RelRespTimerJob rrtj) {
            boolean result;
            for (int i = 0; i < unackList.size(); i++) {
                RelRespTimerJob rrrj = unackList.get(i);
                if (rrrj.rseq == rrtj.rseq) {
                    result = false;
                    return result;
                }
            }
            unackList.add(rrtj);
            result = true;
            return result;

        }


        /**
         * Dialog and transaction are transient in each job, so they are reattached here. The
         * interval is recomputed from the saved counter (counter 3 gives 2000 ms), the response is
         * resent at once and the job is rescheduled.
         */
        public void restart(Dialog dialog) throws SipException {
            ListIterator<RelRespTimerJob> li = unackList.listIterator();
            while (li.hasNext()) {
                RelRespTimerJob rrtj = li.next();
                ServerInviteTransaction sit = (ServerInviteTransaction) dialog.getInitialTransaction();
                rrtj.dialog = dialog;
                rrtj.sit = sit;
                rrtj.interval = RelRespTimerJob.getInterval(rrtj.getTransmissionCounter());
                sit.sendResponse(rrtj.response);
                SipTimer.insert(rrtj, rrtj.interval);
            }
        }
    }

    /**
     * Created with maxDelayCheck and wakeUp both true, so a job that fires too late is dropped by
     * MVTimerJob.run.
     */
    public static class RelRespTimerJob extends MVTimerJob implements Serializable {

        static final int MAX_TRANSMISSION_COUNTER = 7;
        long rseq;
        SipResponse response;
        transient Dialog dialog;
        transient ServerInviteTransaction sit;
        int transmissionCounter;
        transient int interval;

        /**
         * Doubles from 1000 ms at counter 2 up to 16000 ms at counter 6; counter 1, 7 and any
         * other value give 500 ms.
         */
        public static int getInterval(int counter) {
            int delay;
            switch (counter) {
                case 2:
                    delay = 1000;
                    break;
                case 3:
                    delay = 2000;
                    break;
                case 4:
                    delay = 4000;
                    break;
                case 5:
                    delay = 8000;
                    break;
                case 6:
                    delay = 16000;
                    break;
                default:
                    delay = 500;
            }

            return delay;
        }


        public RelRespTimerJob(long rseq, SipResponse response, Dialog dialog, ServerInviteTransaction sit, int transmissionCounter) {
            super(true, true);
            this.rseq = rseq;
            this.response = response;
            this.dialog = dialog;
            this.sit = sit;
            this.transmissionCounter = transmissionCounter;
            this.interval = getInterval(transmissionCounter);
        }

        public long getRseq() {
            return rseq;
        }

        public SipResponse getResponse() {
            return response;
        }


        public Dialog getDialog() {
            return dialog;
        }


        public ServerInviteTransaction getTransaction() {
            return sit;
        }


        public int getInterval() {
            return interval;
        }


        public int getTransmissionCounter() {
            return transmissionCounter;
        }

        /**
         * Returns 0, ending retransmission, once the transaction has reached COMPLETED or a later
         * state by enum order. Trace from counter 1: fires at counters 2 to 7 resend with next
         * delays 1000, 2000, 4000, 8000, 16000 and then 500 ms. The fire that reaches 8 sends
         * nothing and reports a PRACK timeout.
         */
        public long process() {
            long nextDelay = 0L;
            if (sit.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
                return nextDelay;
            }
            transmissionCounter++;
            if (transmissionCounter > MAX_TRANSMISSION_COUNTER) {
                // The timeout callback is skipped for a dialog that is already terminated.
                if (dialog.getState() != DialogState.TERMINATED) {
                    ServerDialogPRACKCallbacks sdpc = dialog.getServerDialogPRACKCallbacks();
                    sdpc.PRACKTimeout(dialog);
                }
            } else {

                try {
                    sit.sendResponse(response);
                } catch (Throwable e) {
                    return nextDelay;
                }

                interval = getInterval(transmissionCounter);
                nextDelay = interval;
            }
            return nextDelay;
        }

    } // end of RelRespTimerJob element
}

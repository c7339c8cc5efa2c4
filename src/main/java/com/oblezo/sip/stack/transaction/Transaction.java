/*
 * Abstract base for SIP transactions, holding the initial request, its transport info, an FSM
 * state and substate, and up to three timer jobs (retransmission, timeout, removal) scheduled on
 * SipTimer. Subclasses mark themselves as client, server or INVITE by overriding the is* methods,
 * and the constructor, restore and restart code branch on those answers. The timeout and removal
 * start methods cancel any pending job of their kind before scheduling a new one, and clean()
 * cancels all three. After readExternal fills the fields, restart() resolves the saved transport
 * infos again, re-registers the transaction and reschedules pending jobs from their saved absolute
 * times.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Iterator;

public abstract class Transaction implements Serializable, TransportErrorInterface {

    protected static final String TAG = "Transaction";

    /**
     * Process-wide flag shared by every transaction; in the shown code only its static setter and
     * getter touch it.
     */
    static boolean useAlwaisContentLength = false;
    /**
     * Process-wide default Max-Forwards value; changing it affects all transactions that read it
     * afterwards.
     */
    static int defaultMaxForwards = 70;

    TransactionState state = TransactionState.CREATED;
    /**
     * Must be null or an enum constant, because toString casts it to Enum.
     */
    Object substate;
    /**
     * Besides toString's '*' marker, restart() uses this flag to decide whether to add the
     * transaction back to TransactionManager.
     */
    boolean inTransactionTable;

    SipRequest initialRequest;
    TransactionId transactionId;
    transient Object userData;

    TransportInfo initialRequestTI;

    TransmissionJob transmissionJob;
    TimeoutJob timeoutJob;
    RemoveTransactionJob removeTransactionJob;

    /**
     * Holds one of two things: a start timestamp in milliseconds, which is at least 1000000000000,
     * or an elapsed duration below that. For example, if startTimeInterval stores T and
     * stopTimeInterval runs 250 ms later, time becomes 250.
     */
    transient long time;
    /**
     * Running total of retransmissions from transmission jobs that have been stopped;
     * stopTransmissionJob adds each job's count here.
     */
    transient short sendRetransmissions;
    transient short receiveRetransmissions;

    /**
     * Makes restart() do its restore work only once per object; writeExternal does not write it.
     */
    transient boolean restarted;

    public static void setUseAlwaisContentLength(boolean set) {
        Transaction.useAlwaisContentLength = set;
    }

    public static boolean getUseAlwaisContentLength() {return Transaction.useAlwaisContentLength;}


    public static void setDefaultMaxForwards(int maxForwards) {defaultMaxForwards = maxForwards;}

    public static int getDefaultMaxForwards() {return defaultMaxForwards;}


    Transaction(SipRequest initialRequest, TransactionId transactionId, TransportInfo initialRequestTI) throws SipException {
        // A predefined route overrides the caller's transport: the request is unlocked so it can
        // take the Route header, and the transport info is resolved from the route's address.
        if(isClientTransaction() && SipUserAgent.hasPredefinedRoute()) {
            initialRequest.unlock();
            Route route = SipUserAgent.getPredefinedRoute();
            initialRequest.addHeader(route, true);
            initialRequestTI = TransportManager.getTI(route.getNameAddress().getAddress());
        }
        this.initialRequest = initialRequest;
        this.transactionId = transactionId;
        // Assigned after the route check, so a route-derived transport info replaces the one
        // passed in.
        this.initialRequestTI = initialRequestTI;
    }


    public boolean isInTransactionTable() {
        return this.inTransactionTable;
    }

    /**
     * Set the transaction table flag.
     * @param set Flag to set in the transaction
     */
    public void setInTransactionTable(boolean set) {
        this.inTransactionTable = set;
    }

    public TransactionState getState() {
        return state;
    }


    /**
     * The base returns false, and so do isServerTransaction and isInviteTransaction; subclasses
     * override them.
     */
    public boolean isClientTransaction() {
        return false;
    }


    public boolean isServerTransaction() {
        return false;
    }


    public boolean isInviteTransaction() {
        return false;
    }


    public abstract void copyTimeoutsFrom(Transaction src);




    /**
     * Return the sub state for the transaction FSM.
     * @return Returns the substate from this FSM.
     */
    public Object getSubstate() {
        return substate;
    }


    /**
     * A null substate keeps the previous substate, so this method cannot clear it.
     */
    public void setState(TransactionState state, Object substate) {
        this.state = state;
        if(substate != null)
            this.substate = substate;
    }

    /**
     * Get thei transaction id for this transaction.
     * @return transaction id for this transaction.
     */
    public TransactionId getTransactionId() {
        return this.transactionId;
    }

    /**
     * Set the transaction id for this transaction.
     * @param id Transaction id for this transaction.
     */
    public void setTransactionId(TransactionId id) {
        this.transactionId = id;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Process an incoming message. This message has already
     * been mapped to this transaction.
     * @param smt Message to process.
     * @param from Transport info the message came from.
     */
    public abstract void incomingMessage(SipMessage smt, TransportInfo from) throws SipException;

    /**
     * Get the initial request that was used to create this
     * transaction.
     * @return the initial request that was used to create this
     * transaction.
     */
    public SipRequest getInitialRequest() {
        return this.initialRequest;
    }

    public TransportInfo getInitialRequestTI() {
        return this.initialRequestTI;
    }

    /**
     * Get the number of retransmissions sent or received.
     * @param isSender Return the receiver retransmissions if false.
     * @return The number of retransmissions for this transaction.
     */
    public int getRetransmissionNumber(boolean isSender) {
        // While a transmission job exists, only that job's live count is returned; once it is
        // stopped, the count has been added into sendRetransmissions instead.
        if(isSender) {
            // Read into a local so a concurrent stopTransmissionJob that nulls the field cannot
            // cause a null dereference between the check and the call.
            TransmissionJob tj = transmissionJob;
            return tj != null ? tj.getRetransmissionNumber() : sendRetransmissions;
        }
        else
            return receiveRetransmissions;
    }


    void startTimeInterval() {
        time = System.currentTimeMillis();
    }


    void stopTimeInterval() {
        // Converts the value only while it still holds a timestamp, so a second call leaves the
        // stored duration unchanged.
        if( time >= 1000000000000L) // milliseconds
            time = System.currentTimeMillis() - time;
    }


    public int getTimeInterval() {
        // While timing is running this returns the time elapsed so far; after stopTimeInterval it
        // returns the stored duration.
        return time > 1000000000000L ? (int)(System.currentTimeMillis() - time) : (int)time;
    }

    public boolean isTimeIntervalFilled() {
        // Also true for a transaction that never started timing, since time then defaults to 0 and
        // getTimeInterval returns 0.
        return time >= 0 && time <= 1000000000000L;
    }


    /**
     * Freezes the elapsed time and cancels every scheduled job; each stop method does nothing if
     * its job is absent.
     */
    public void clean() {
        stopTimeInterval();
        stopTimeoutJob();
        stopTransmissionJob();
        stopRemoveTransactionJob();
    }


    /**
     * Any pending removal job is cancelled first, so only one is ever scheduled.
     */
    public void startRemoveTransactionJob(int time) {
        stopRemoveTransactionJob();
        removeTransactionJob = new RemoveTransactionJob(this);
        SipTimer.insert(removeTransactionJob, time);
    }


    void stopRemoveTransactionJob() {
        if(removeTransactionJob != null) {
            SipTimer.remove(removeTransactionJob);
            removeTransactionJob = null;
        }
    }


    void startTransmissionJob(SipMessage sipMessage, TransportInfo transportInfo,  int interval, int maxInterval, int maxTransmissions) {
        // Unlike the other start methods, this one throws instead of replacing an existing job;
        // callers must call stopTransmissionJob first. The first firing comes after one interval.
        if(transmissionJob != null)
            throw new IllegalStateException("transmission job already started");
        transmissionJob = new TransmissionJob(sipMessage, transportInfo, interval, maxInterval, maxTransmissions);
        SipTimer.insert(transmissionJob, interval);
    }


    void setTransmissionIntervalToMax() {
        TransmissionJob refTransmissionJob = transmissionJob;
        if(refTransmissionJob != null)
            refTransmissionJob.setIntervalToMax();
    }


    public void stopTransmissionJob() {
        if(transmissionJob != null) {
            SipTimer.remove(transmissionJob);
            // The job's count is added to the total before the reference is dropped, so
            // getRetransmissionNumber(true) keeps reporting it.
            sendRetransmissions += transmissionJob.getRetransmissionNumber();
            transmissionJob = null;
        }
    }


    /**
     * Called on a TimeoutThread after the timeout job fires; clearing the field means a later
     * stopTimeoutJob does not try to remove a job that has already fired.
     */
    void timeoutCallback() {
        timeoutJob = null;
    }

    void startTimeoutJob(int time) {
        stopTimeoutJob();
        timeoutJob = new TimeoutJob( this);
        SipTimer.insert(timeoutJob, time);
    }


    void stopTimeoutJob() {
        if(timeoutJob != null) {
            SipTimer.remove( timeoutJob);
            timeoutJob = null;
        }
    }


    /**
     * Get the string description of this transaction.
     * @return a string containing the description of this
     *         transaction.
     */
    public String toString() {
        return toString(true);
    }

    String toString(boolean withTimerJobs) {
        return toString(false, withTimerJobs);
    }

    /**
     * Produces "METHOD id  [STATE* SUBSTATE]", optionally followed by "sent/received t=ms", and
     * then the text of each pending job, for example "INVITE id  [STATE*] 3/0 t=250".
     */
    String toString(boolean withStatistic, boolean withTimerJobs) {

        StringBuilder sb  = new StringBuilder();

        sb.append(initialRequest.getMethod());

        sb.append(" ").append(getTransactionId()).append(" ");
        sb.append(" [");
        sb.append(state.name());
        sb.append(inTransactionTable ? '*' : ' ');
        if(substate != null)
            sb.append(' ').append(((Enum)substate).name());
        sb.append("]");

        if(withStatistic) {
            int sendRetr = getRetransmissionNumber(true);
            int recvRetr = getRetransmissionNumber(false);
            sb.append(' ').append(sendRetr).append('/').append(recvRetr);
            if(isTimeIntervalFilled())
                sb.append(" t=").append(getTimeInterval());
        }

        if(withTimerJobs) {
            // Local copies keep each null check and toString call working on the same job even if
            // another thread replaces the field.
            RemoveTransactionJob remove = removeTransactionJob;
            if(remove != null) sb.append(remove.toString());
            TransmissionJob tj = transmissionJob;
            if(tj != null) sb.append(tj.toString());
            TimeoutJob to = timeoutJob;
            if(to != null) sb.append(to.toString());
        }
        return sb.toString();
    }


    /**
     * Serialize a transaction.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal field for field. time, the retransmission
        // counters, restarted and userData are not written, so they come back with default values.
        out.writeObject(state);
        out.writeObject(substate);
        out.writeBoolean(inTransactionTable);
        out.writeObject(transactionId);
        out.writeObject(initialRequest);
        out.writeObject(initialRequestTI);
        out.writeObject(transmissionJob);
        out.writeObject(timeoutJob);
        out.writeObject(removeTransactionJob);
    }

    /**
     * Deserialize a trasanction.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        state = (TransactionState)in.readObject();
        substate = in.readObject();
        inTransactionTable = in.readBoolean();
        transactionId = (TransactionId)in.readObject();
        initialRequest = (SipRequest)in.readObject();
        initialRequestTI = (TransportInfo)in.readObject();
        transmissionJob = (TransmissionJob)in.readObject();
        timeoutJob = (TimeoutJob)in.readObject();
        removeTransactionJob = (RemoveTransactionJob)in.readObject();
    }



    /**
     * Deserialized transport infos are handed to TransportManager again: the initial request's,
     * the saved ACK ones of a client INVITE, the response and CANCEL ones of a server transaction,
     * and the active transmission job's.
     */
    private void restoreTransportInfo() throws SipException {
        TransportManager.restoreTransportInfo(initialRequestTI);

        if(isClientTransaction()) {
            if(isInviteTransaction())
                for(Iterator itr = ((ClientInviteTransaction)this).responsesTable.iterator(); itr.hasNext();) {
                    ClientInviteTransaction.SavedInviteResponse sir = (ClientInviteTransaction.SavedInviteResponse)itr.next();
                    TransportManager.restoreTransportInfo(sir.ackTI);
                }
        }
        else {
            TransportManager.restoreTransportInfo(((ServerTransaction)this).responseTI);
            if(isInviteTransaction())
                TransportManager.restoreTransportInfo(((ServerInviteTransaction)this).cancelTI);
        }
        if(transmissionJob != null)
            TransportManager.restoreTransportInfo(transmissionJob.getTransportInfo());
    }


    public boolean isRestarted() {
        return this.restarted;
    }

    public void restart() throws SipException {
        // Callbacks must be set before restarting. Because && binds tighter than ||, this reads as
        // (client and callbacks null) or (server and callbacks null).
        if(isClientTransaction() && ((ClientTransaction)this).callbacks == null || isServerTransaction() && ((ServerTransaction)this).callbacks == null)
            throw new IllegalStateException("Please set transaction callbacks");
        if(!restarted) {
            restoreTransportInfo();
            if(inTransactionTable)
                TransactionManager.addTransaction(this);
            long currentTime = System.currentTimeMillis();
            // A job whose absolute time is 0 is left unscheduled. Otherwise the remaining delay is
            // computed from the saved fire time; for a job due 500 ms ago, delayMs is -500 and is
            // clamped to 1 so it fires promptly.
            if(transmissionJob != null && transmissionJob.getAbsoluteTimeMs() != 0) {
                long delayMs = transmissionJob.getAbsoluteTimeMs() - currentTime;
                if(delayMs <= 0)
                    delayMs = 1;
                SipTimer.insert(transmissionJob, delayMs);
            }
            if(timeoutJob != null && timeoutJob.getAbsoluteTimeMs() != 0) {
                long delayMs = timeoutJob.getAbsoluteTimeMs() - currentTime;
                if(delayMs <= 0)
                    delayMs = 1;
                SipTimer.insert(timeoutJob, delayMs);
            }
            if(removeTransactionJob != null && removeTransactionJob.getAbsoluteTimeMs() != 0) {
                long delayMs = removeTransactionJob.getAbsoluteTimeMs() - currentTime;
                if(delayMs <= 0)
                    delayMs = 1;
                SipTimer.insert(removeTransactionJob, delayMs);
            }
            restarted = true;
        }
    }

}

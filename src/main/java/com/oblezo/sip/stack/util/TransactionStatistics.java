/*
 * Accumulates totals for one SIP method on the client or server side: finished transactions,
 * retransmissions each way, summed time interval and a count per substate. update adds one
 * transaction under the object's lock. clone deep-copies the substate array so a saved snapshot
 * stays fixed, and getInfo and wasUpdate report the difference from such an earlier snapshot, or
 * the raw totals when it is null.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transaction.ClientSubstate;
import com.oblezo.sip.stack.transaction.ServerSubstate;
import com.oblezo.sip.stack.transaction.Transaction;

class TransactionStatistics implements Cloneable
{
    boolean client;
    String method;
    long counter;
    long sendRetr;
    long recvRetr;
    long timeInterval;
    long[] substateCounters;

    TransactionStatistics(boolean client, String method)
    {
        this.client = client;
        this.method = method;
        // The array length depends on the side, so the ordinals used in update and getInfo must
        // come from the matching substate enum.
        if (client)
            substateCounters = new long[ClientSubstate.values().length];
        else
            substateCounters = new long[ServerSubstate.values().length];
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TransactionStatistics cln = (TransactionStatistics) super.clone();
        cln.substateCounters = substateCounters.clone();
        return cln;
    }

    public boolean wasUpdate(TransactionStatistics prev)
    {
        long deltaCounter = counter - (prev != null ? prev.counter : 0);
        return deltaCounter > 0;
    }

    public synchronized String getInfo(boolean isDetailed, TransactionStatistics prev)
    {
        StringBuilder sb = new StringBuilder();
        
        // Example: counter 10 against prev 6 and timeInterval 900 against prev 500 give n=4 t=100;
        // with no new transactions t prints 0 to avoid dividing by zero.
        long deltaCounter = counter - (prev != null ? prev.counter : 0);
        long deltaTime = timeInterval - (prev != null ? prev.timeInterval : 0);

        sb.append("n=").append(deltaCounter);
        sb.append(" t=");
        if (deltaCounter != 0)
            sb.append(deltaTime / deltaCounter);
        else
            sb.append('0');

        double sendRetrPerTrn = 0;
        double recvRetrPerTrn = 0;
        if (deltaCounter != 0) {
            // Retransmissions per transaction, e.g. sendRetr 7 against prev 5 over 4 transactions
            // prints sr=0.50.
            sendRetrPerTrn = sendRetr - (prev != null ? prev.sendRetr : 0);
            sendRetrPerTrn /= deltaCounter;
            recvRetrPerTrn = recvRetr - (prev != null ? prev.recvRetr : 0);
            recvRetrPerTrn /= deltaCounter;
        }
        sb.append(String.format(" sr=%.2f rr=%.2f", sendRetrPerTrn, recvRetrPerTrn));

        if (isDetailed) {
            Enum[] values;
            if (client)
                values = ClientSubstate.values();
            else
                values = ServerSubstate.values();
            for (Enum substate : values)
            {
                int ordinal = substate.ordinal();
                long counter = substateCounters[ordinal];
                if (prev != null)
                    counter -= prev.substateCounters[ordinal];
                // Only substates whose count changed since prev are listed.
                if (counter != 0)
                    sb.append("| ").append(substate.name()).append(' ').append(counter);
            }
        }
        return sb.toString();
    }

    public synchronized void update(Transaction trn) {
        counter++;
        sendRetr += trn.getRetransmissionNumber(true);
        recvRetr += trn.getRetransmissionNumber(false);
        timeInterval += trn.getTimeInterval();
        // Relies on the transaction's substate type matching this object's side, since the array
        // was sized from that side's enum.
        substateCounters[((Enum) trn.getSubstate()).ordinal()]++;
    }
}

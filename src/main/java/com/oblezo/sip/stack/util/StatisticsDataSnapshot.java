/*
 * Holds one point-in-time copy of SIP stack statistics: sent and received message counts per
 * transport, client and server transaction statistics per method, and invite and non-invite dialog
 * statistics for each side. A live instance is filled through getTrnStatistics, which creates a
 * method's entry on first use. saveState builds a new instance from the live one, locking each
 * transaction entry while cloning it so a concurrent update cannot be half-copied.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

class StatisticsDataSnapshot {
    long timeStamp;

    /**
     * Indexed by Transport ordinal; the constructor leaves both arrays null and only saveState
     * fills them.
     */
    long[] sendMessages;     // by SipTransports
    long[] recvMessages;     // by SipTransports
    TransactionStatistics[] clientTrn;
    TransactionStatistics[] serverTrn;
    InvDlgStat clientInvDlg;
    InvDlgStat serverInvDlg;
    NIDlgStat clientNIDlg;
    NIDlgStat serverNIDlg;

    StatisticsDataSnapshot()
    {
        timeStamp = System.currentTimeMillis();
        // One slot per SipMethod, indexed by ordinal; slots stay null until getTrnStatistics
        // creates them, so readers must handle null entries.
        clientTrn = new TransactionStatistics[SipMethod.values().length];
        serverTrn = new TransactionStatistics[SipMethod.values().length];
        clientInvDlg = new InvDlgStat(true);
        serverInvDlg = new InvDlgStat(false);
        clientNIDlg = new NIDlgStat(true);
        serverNIDlg = new NIDlgStat(false);
    }

    TransactionStatistics getTrnStatistics(boolean forClient, SipMethod method, boolean create)
    {
        TransactionStatistics[] arr = forClient ? clientTrn : serverTrn;
        int ordMethod = method.ordinal();
        TransactionStatistics result = arr[ordMethod];
        // With create false a missing entry returns null instead of allocating, so a read-only
        // lookup does not add a method.
        if (result == null && create)
        {
            result = new TransactionStatistics(forClient, method.name());
            arr[ordMethod] = result;
        }
        return result;
    }

    StatisticsDataSnapshot saveState()
    {
        TransactionStatistics trn;
        StatisticsDataSnapshot result = new StatisticsDataSnapshot();
        result.timeStamp = System.currentTimeMillis();

        result.sendMessages = new long[Transport.values().length];
        result.recvMessages = new long[Transport.values().length];
        for (Transport t : Transport.values()) {
            result.sendMessages[t.ordinal()] = TransportManager.getMessagesNumber(t, true);
            result.recvMessages[t.ordinal()] = TransportManager.getMessagesNumber(t, false);
        }
        int i;
        for (i = 0; i < clientTrn.length; i++)
        {
            trn = clientTrn[i];
            if (trn != null)
            {
                // Locks the same monitor that the synchronized update and getInfo use, so the
                // clone sees a consistent set of counters.
                synchronized (trn) {
                    try {
                        result.clientTrn[i] = (TransactionStatistics) clientTrn[i].clone();
                    } catch (Throwable t) {
                        Log.e("SipStatistics", "saveState transaction", t);
                    }
                }
            }
        }
        for (i = 0; i < serverTrn.length; i++)
        {
            trn = serverTrn[i];
            if (trn != null)
            {
                synchronized (trn) {
                    try {
                        result.serverTrn[i] = (TransactionStatistics) serverTrn[i].clone();
                    } catch (Throwable t) {
                        Log.e("SipStatistics", "saveState transaction", t);
                    }
                }
            }
        }

        // All four dialog clones share one try; if one throws, that field and the ones after it
        // keep the fresh objects built by the new snapshot's constructor.
        try {
            result.clientInvDlg = (InvDlgStat) clientInvDlg.clone();
            result.serverInvDlg = (InvDlgStat) serverInvDlg.clone();
            result.clientNIDlg = (NIDlgStat) clientNIDlg.clone();
            result.serverNIDlg = (NIDlgStat) serverNIDlg.clone();
        } catch (Throwable t) {
            Log.e("SipStatistics", "saveState dialog", t);
        }

        return result;
    }
}

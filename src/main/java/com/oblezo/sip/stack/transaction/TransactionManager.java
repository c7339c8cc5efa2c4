/*
 * Keeps two shared static maps, one for client transactions and one for server transactions, keyed
 * by transaction id, and routes SIP messages to the transaction they belong to. initialize must
 * run once before the lookup, add, remove and dump methods, because they all synchronize on those
 * maps and would fail while the maps are null. It also copies timer and header defaults from
 * SipConfiguration into the transaction classes. Responses are matched in the client map and
 * requests in the server map. addTransaction inserts only new ids, and removeTransaction deletes,
 * cleans and reports to an optional callback. CANCEL requests get their own server transaction,
 * are answered here and are then passed on to the INVITE transaction they target.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is controller of all SIP-transactions. Here transactions can 
 * be inserted, removed, searched.
 */
public class TransactionManager
{
    /**
     * TAG labels configuration logs and callback errors, while TAGTID labels the transaction-id
     * lookup and CANCEL matching logs.
     */
    private static final String TAG       = "TrnMgr";
    private static final String TAGTID = "tid";

    private static final boolean log = false;

   
    /**
     * Set through setRemoveTransactionCallback and invoked only from removeTransaction; the bulk
     * removal methods never call it.
     */
    private static RemoveTransactionCallback removeTransactionCallback;

    /** The client transactions table */
    public static HashMap clientTransactionsTable = null;

    /** The server transactions table */
    public static HashMap serverTransactionsTable = null;

    /**
     *  Initialize the Transaction Manager and the default transaction
     *  properties from the configuration
     */ 
    public static void initialize()
    {
        // The client map doubles as the "already initialized" marker, so a second call throws
        // instead of silently dropping every live transaction by replacing both maps.
        if (clientTransactionsTable != null) {
            throw new IllegalStateException("TransactionManager is already initialized");
        }

        // Both maps are raw HashMaps with no internal locking; every access in this class
        // synchronizes on the map object itself.
        clientTransactionsTable = new HashMap();
        serverTransactionsTable = new HashMap();

        // Setup server transaction properties
        ServerInviteTransaction.setDefaultAckTimeoutInterval(
            SipConfiguration.getServerAckTimeout());

        // These setters only change defaults held by the transaction classes, so they should run
        // before any transaction is created.
        ServerTransaction.setDefaultLiveAfterCompletedInterval(
            SipConfiguration.getServerLiveAfterCompleted());

        ServerTransaction.setDefaultLiveWithoutSendAnswerInterval(
            SipConfiguration.getServerLiveWithoutSendAnswer());

        ServerInviteTransaction.setDefaultLiveAfterConfirmedInterval(
            SipConfiguration.getServerLiveAfterConfirmed());

        ServerInviteTransaction.setDefaultFirstRetransmissionInterval(
            SipConfiguration.getServerFirstRetransmission());

        ServerInviteTransaction.setDefaultMaxRetransmissionInterval(
            SipConfiguration.getServerMaxRetransmission());

        // Setup client transaction properties
        ClientTransaction.setDefaultResponseTimeoutInterval(
            SipConfiguration.getClientResponseTimeout());

        ClientTransaction.setDefaultResponseTimeoutAfterTrying(
            SipConfiguration.getClientResponseTimeoutAfterTrying());

        ClientInviteTransaction.setDefaultResponseTimeoutAfterRinging(
            SipConfiguration.getClientResponseTimeoutAfterRinging());

        ClientTransaction.setDefaultLiveAfterCompletedInterval(
            SipConfiguration.getClientLiveAfterCompleted());

        ClientInviteTransaction.setDefaultInviteLiveAfterCompletedInterval(
            SipConfiguration.getClientInviteLiveAfterCompleted());

        ClientTransaction.setDefaultFirstRetransmissionInterval(
            SipConfiguration.getClientFirstRetransmission());

        ClientTransaction.setDefaultMaxRetransmissionInterval(
            SipConfiguration.getClientMaxRetransmission());

        // Setup general transaction properties
        Transaction.setDefaultMaxForwards(SipConfiguration.getMaxForwards());

        // Passes through the configured choice on whether Content-Length is always written, as one
        // of the general transaction defaults.
        Transaction.setUseAlwaisContentLength(SipConfiguration.getUseAlwaysContentLength());

        // The dump reads each value back from the transaction classes, so it shows what was
        // actually stored rather than the raw configuration values.
        if ( Log.isLoggable(TAG, Log.DEBUG) )
        {
            Log.d(TAG, "SIT: default ack timeout=" +
                ServerInviteTransaction.getDefaultAckTimeoutInterval());

            Log.d(TAG, "ST:  default live after completed=" +
                ServerTransaction.getDefaultLiveAfterCompletedInterval());

            Log.d(TAG, "ST:  default live without send answer=" +
                ServerTransaction.getDefaultLiveWithoutSendAnswerInterval());

            Log.d(TAG, "SIT: default live after confirmed=" +
                ServerInviteTransaction.getDefaultLiveAfterConfirmedInterval());

            Log.d(TAG, "SIT: default 1st retransmission=" +
                ServerInviteTransaction.getDefaultFirstRetransmissionInterval());

            Log.d(TAG, "SIT: default max retransmission=" +
                ServerInviteTransaction.getDefaultMaxRetransmissionInterval());

            Log.d(TAG, "CT:  default response timeout=" +
                ClientTransaction.getDefaultResponseTimeoutInterval());

            Log.d(TAG, "CT:  default response timeout after trying=" +
                ClientTransaction.getDefaultResponseTimeoutAfterTrying());

            Log.d(TAG, "CIT: default response timeout after ringing=" +
                ClientInviteTransaction.getDefaultResponseTimeoutAfterRinging());

            Log.d(TAG, "CT:  default live after completed=" +
                ClientTransaction.getDefaultLiveAfterCompletedInterval());

            Log.d(TAG, "CIT: default invite live after completed=" +
                ClientInviteTransaction.getDefaultInviteLiveAfterCompletedInterval());

            Log.d(TAG, "CT:  default 1st retransmission=" +
                ClientTransaction.getDefaultFirstRetransmissionInterval());

            Log.d(TAG, "CT:  default max retransmission=" +
                ClientTransaction.getDefaultMaxRetransmissionInterval());

            Log.d(TAG, "UseAlwaysContentLength=" +
                Transaction.getUseAlwaisContentLength());
        }
    }

    /**
     *  Searches the transaction the message belongs to.
     *
     *  @param message specifies the SIP-message
     *  @return the found transaction or null
     *  @exception SipException
     */ 
    public static Transaction searchTransaction(SipMessage message)
        throws SipException
    {
        Transaction transaction;
        if (message.isResponse()) {
            // A response is matched only by its client id; a miss returns null with no fallback
            // lookup.
            ClientTransactionId cti = ClientTransactionId.create(message);
            synchronized (clientTransactionsTable) {
                transaction = (Transaction) clientTransactionsTable.get(cti);
            }
        }
        else {
            // Any message that is not a response is cast to SipRequest.
            SipRequest request = (SipRequest) message;
            ServerTransactionId sti = ServerTransactionId.create(request);
            synchronized (serverTransactionsTable) {
                transaction = (Transaction) serverTransactionsTable.get(sti);
                // old-fashion ACK transaction search:
                if (transaction == null) {
                    // The fallback runs only when all three hold: the method is ACK, the id is in
                    // the old format and it carries a To tag. setUseToTag(false) changes sti
                    // itself, and the second get then lets an ACK match a key that differs from
                    // its id only by the To tag.
                    if (request.getMethod().equals("ACK") && sti.isOldFormat() && sti.hasToTag()) {
                        Log.d(TAGTID, "for ACK and old format: drop to-tag");
                        sti.setUseToTag(false);
                        transaction = (Transaction) serverTransactionsTable.get(sti);
                    }
                }
            }
            // This log line is written for requests only; response lookups are not logged.
            Log.d(TAGTID, transaction != null ? "Transaction is found" : "Transaction is not found");
        }
        return transaction;
    }

    /**
     *  This method adds new CANCEL transaction
     */ 
    public static void addCancelTransaction(SipRequest cancel, TransportInfo ti) throws SipException {
        // Wraps the CANCEL in a plain ServerTransaction, and addTransaction then decides whether
        // it is new or a repeat of one already stored.
        ServerTransaction cancelTransaction = new ServerTransaction(cancel, ti, null);

        // A CANCEL whose id is already in the table is handed to that existing transaction, and no
        // new response is built here.
        Transaction existedTransaction = addTransaction(cancelTransaction);
        if (existedTransaction != null) {
            existedTransaction.incomingMessage(cancel, ti);
            return;
        }

        if (Log.isLoggable(TAGTID, Log.DEBUG)) {
            Log.d(TAGTID, "created new CANCEL transaction " + cancelTransaction);
        }

        ServerTransactionId sti = (ServerTransactionId) cancelTransaction.getTransactionId();
        // Derives from the CANCEL's id the id of the INVITE transaction it targets, which is used
        // as the key for the second lookup.
        ServerTransactionId cancelingSti = sti.getModifiedToSearchCancelingTransaction();

        ServerInviteTransaction cancelingTransaction;
        synchronized (serverTransactionsTable) {
            cancelingTransaction = (ServerInviteTransaction) serverTransactionsTable.get(cancelingSti);
        }

        SipResponse cancelResponse;
        // With no matching INVITE transaction the CANCEL is still answered, with 481, so it never
        // goes without a response.
        if (cancelingTransaction == null) {
            cancelResponse = SipUtil.createResponse(cancel, 481, "Transaction Does Not Exist", null);
            cancelTransaction.sendResponse(cancelResponse);
            if (Log.isLoggable(TAGTID, Log.DEBUG)) {
                Log.d(TAGTID, "canceling transaction not found, cancelingSti=" + cancelingSti);
                Log.d(TAGTID, "cancel Sti=" + sti);
            }
        }
        else {
            // Relies on enum order: COMPLETED, CONFIRMED and TERMINATED count as completed, while
            // CREATED, TRYING and PROCEEDING do not.
            boolean completed = cancelingTransaction.getState().ordinal() >= TransactionState.COMPLETED.ordinal();
            String toTag = null;
            // The To tag is taken from the INVITE transaction's stored response, so the 200 for
            // the CANCEL carries the same tag, or none if no response has been stored yet.
            SipResponse cancelingTrnResponse = cancelingTransaction.getResponse();
            if (cancelingTrnResponse != null) {
                toTag = cancelingTrnResponse.getTo().getTag();
            }
            cancelResponse = SipUtil.createResponse(cancel, 200, "OK", toTag);
            if (completed) {
                // For example, if the INVITE transaction already sent 486, the 200 for the CANCEL
                // carries warning 399 with the text "Response 486 already sent".
                cancelResponse.setWarning(new Warning(399, "Canceling transaction", "Response " + cancelingTrnResponse.getStatusCode() + " already sent"));
            }
            // The CANCEL is answered before the INVITE transaction is told about it, so the reply
            // does not depend on what incomingCancel does.
            cancelTransaction.sendResponse(cancelResponse);
            if (Log.isLoggable(TAGTID, Log.DEBUG)) {
                Log.d(TAGTID, "canceling transaction found " + cancelingSti + (completed ? " completed" : " call incomingCancel"));
            }
            if (!completed) {
                // Only an INVITE transaction that has not yet reached COMPLETED is told about the
                // cancel.
                cancelingTransaction.incomingCancel(cancel, ti);
            }
        }
    } // addCancelTransaction

    /**
     *  Adds new transaction
     *  @return existed transaction with the same TransactionId
     *  or null if transaction is added
     *  @param transaction specifies the transaction, which should be added
     */ 
    public static Transaction addTransaction(Transaction transaction) {
        TransactionId id = transaction.getTransactionId();
        // isClientTransaction chooses the map, and that same test in removeTransaction must choose
        // the same map for the id to be found again.
        if (transaction.isClientTransaction()) {
            // The get and the put run under one lock, so two threads adding the same id cannot
            // both insert; the loser gets the winner back.
            synchronized (clientTransactionsTable) {
                Transaction existedTransaction = (Transaction) clientTransactionsTable.get(id);
                if (existedTransaction == null) {
                    clientTransactionsTable.put(id, transaction);
                    // Only an inserted transaction is flagged; a rejected duplicate stays
                    // unflagged, so a later removeTransaction on it does nothing.
                    transaction.setInTransactionTable(true);
                }
                return existedTransaction;
            }
        }
        else {
            synchronized (serverTransactionsTable) {
                Transaction existedTransaction = (Transaction) serverTransactionsTable.get(id);
                if (existedTransaction == null) {
                    serverTransactionsTable.put(id, transaction);
                    transaction.setInTransactionTable(true);
                }
                return existedTransaction;
            }
        }
    } // addTransaction

    /**
     *  Removes transaction.
     *  @param transaction specifies the transaction, which should be removed
     */ 
    public static void removeTransaction(Transaction transaction) {
        // The flag makes removal happen only once: a repeated call, or a call for a transaction
        // that was never inserted, skips cleaning and the callback.
        if (transaction.isInTransactionTable()) {
            TransactionId tid = transaction.getTransactionId();
            if (transaction.isClientTransaction()) {
                synchronized (clientTransactionsTable) {
                    clientTransactionsTable.remove(tid);
                    transaction.setInTransactionTable(false);
                }
            }
            else {
                synchronized (serverTransactionsTable) {
                    serverTransactionsTable.remove(tid);
                    transaction.setInTransactionTable(false);
                }
            }
            // clean runs after the map lock is released, and the callback runs after that, so the
            // callback sees a transaction that is already out of the map and cleaned.
            transaction.clean();
            
            if (removeTransactionCallback != null) {
                // Any Throwable from the callback is logged and swallowed, so removal still
                // completes and the caller never sees the callback's error.
                try {
                    removeTransactionCallback.removeTransaction(transaction);
                }
                catch (Throwable e) {
                    Log.e(TAG, "RemoveTransactionCallback error", e);
                }
            }
        }
    }

    /**
     *  Removes all client and/or all server transactions.
     */ 
    public static void removeTransactions(boolean client, boolean server) {
        // Either flag may be false; with both false nothing is removed.
        if (client) {
            removeAllClientTransactions();
        }
        if (server) {
            removeAllServerTransactions();
        }
    }

    /**
     *  Removes all client transactions
     */
    static void removeAllClientTransactions() {
        // The whole map is cleaned under its lock and the callback is not invoked for any of these
        // transactions.
        synchronized (clientTransactionsTable) {
            Iterator itr = clientTransactionsTable.values().iterator();
            while (itr.hasNext()) {
                Transaction transaction = (Transaction) itr.next();
                if (transaction.isInTransactionTable()) {
                    transaction.setInTransactionTable(false);
                    transaction.clean();
                }
            }
            // The map is cleared after the loop rather than entry by entry, because removing
            // through the map while iterating its values would break the iterator.
            clientTransactionsTable.clear();
        }
    }

    /**
     *  Removes all server transactions
     */
    static void removeAllServerTransactions() {
        synchronized (serverTransactionsTable) {
            Iterator itr = serverTransactionsTable.values().iterator();
            while (itr.hasNext()) {
                Transaction transaction = (Transaction) itr.next();
                if (transaction.isInTransactionTable()) {
                    transaction.clean();
                    transaction.setInTransactionTable(false);
                }
            }
            serverTransactionsTable.clear();
        }
    }

    /**
     *  Returns all client transactions as a string
     */
    public static String clientTransactionsTableToString() {
        // The lock is held while each transaction is formatted, so the dump reflects one moment of
        // this map.
        StringBuffer sb = new StringBuffer();
        sb.append("~~~~~~~~~~~~~~~~~~~~ clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized (clientTransactionsTable) {
            Iterator i = clientTransactionsTable.values().iterator();
            while (i.hasNext()) {
                Transaction transaction = (Transaction) i.next();
                sb.append(transaction).append('\n');
            }
        }
        // The extra blank line separates this block from the server block when the two are joined.
        sb.append("~~~~~~~~~~~~~~~~~~~~ end of clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n\n");
        return sb.toString();
    }

    /**
     *  Returns all server transactions as a string
     */
    public static String serverTransactionsTableToString() {
        StringBuffer sb = new StringBuffer();
        sb.append("~~~~~~~~~~~~~~~~~~~~ serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized (serverTransactionsTable) {
            Iterator i = serverTransactionsTable.values().iterator();
            while (i.hasNext()) {
                Transaction transaction = (Transaction) i.next();
                sb.append(transaction).append('\n');
            }
        }
        sb.append("~~~~~~~~~~~~~~~~~~~~ end of serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        return sb.toString();
    }

    /**
     *  Returns all transactions as a string
     */
    public static String transactionsTableToString() {
        // The two maps are locked one after the other, so the combined text is not one snapshot
        // across both tables.
        return clientTransactionsTableToString() + serverTransactionsTableToString();
    }

    /**
     *  This optional method may be called to set callback.
     *  This callback will be invoked each time when transaction is removed
     *  from transactions table.
     */ 
    public static void setRemoveTransactionCallback(RemoveTransactionCallback callback) {
        // A plain static write with no locking; passing null turns removal notifications off.
        removeTransactionCallback = callback;
    }

    public static RemoveTransactionCallback getRemoveTransactionCallback() {
        return removeTransactionCallback;
    }
}

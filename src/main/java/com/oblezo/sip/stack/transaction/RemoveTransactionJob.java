/*
 * Timer job that, when processed, marks its transaction terminated and then removes it from the
 * transaction manager.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

public class RemoveTransactionJob extends MVTimerJob {

    private static final long serialVersionUID = 5088273318852358020L;

    Transaction transaction;

    public RemoveTransactionJob(Transaction transaction) {
        super(false, false);
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return isCancelled() ? " canceled" : " remove after: " + leftoverTime();
    }

    @Override
    public long process() {
        // Terminated state is set before removal, so the transaction already reads as terminated
        // once the manager drops it.
        transaction.setState(TransactionState.TERMINATED, null);

        TransactionManager.removeTransaction(transaction);

        return 0;
    }

}

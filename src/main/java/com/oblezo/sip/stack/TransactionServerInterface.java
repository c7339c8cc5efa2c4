package com.oblezo.sip.stack;

import com.oblezo.sip.stack.transaction.ServerTransaction;

public interface TransactionServerInterface {
	/**
	 * Called in case of new transaction is created. This interface is usefull
	 * in case of extension to process all messages in the transaction.
	 * 
	 * @param tran
	 *            {@link ServerTransaction}
	 */
	public void incomingTransaction(ServerTransaction tran);
}

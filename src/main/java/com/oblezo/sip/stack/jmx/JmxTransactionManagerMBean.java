package com.oblezo.sip.stack.jmx;

public interface JmxTransactionManagerMBean {
	/**
	 * Returns number of server transactions hold in memory.
	 * @return number of ServerTransactions
	 */
	int getServerTransactionsInTable();

	/**
	 * Returns number of client transactions hold in memory.
	 * @return number of ClientTransactions
	 */
	int getClientTransactionsInTable();

	/**
	 * Returns string with info for server transactions - method:counter pairs
	 * @return Info for Server transactions
	 */
	String getServerTransactionsInfo();

	/**
	 * Returns string with info for client transactions - method:counter pairs
	 * @return Info for Client transactions
	 */
	String getClientTransactionsInfo();
}

/*
 * Reports transaction counts for JMX. The totals are the sizes of TransactionManager's static
 * server and client tables. The info strings group each table's transactions by the method of
 * their initial request. Both info getters share one private helper that counts while holding the
 * table's lock and formats the result after releasing it.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JmxTransactionManager implements JmxTransactionManagerMBean {
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionManagerMBean#getServerTransactionsInTable()
	 */

	public int getServerTransactionsInTable() {
		return TransactionManager.serverTransactionsTable.size();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionManagerMBean#getClientTransactionsInTable()
	 */

	public int getClientTransactionsInTable() {
		return TransactionManager.clientTransactionsTable.size();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionManagerMBean#getServerTransactionsInfo()
	 */

	public String getServerTransactionsInfo() {
		return getTransactionsInfo(TransactionManager.serverTransactionsTable);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionManagerMBean#getClientTransactionsInfo()
	 */

	public String getClientTransactionsInfo() {
		return getTransactionsInfo(TransactionManager.clientTransactionsTable);
	}
	
	/**
	 * For a table with two INVITE and one BYE transactions this returns "INVITE:2 BYE:1 ", with a
	 * trailing space and pairs in HashMap order rather than insertion order. An empty table gives
	 * "".
	 */
	private String getTransactionsInfo(HashMap transactionsTable) {
		HashMap<String, TransactionStat> infoMap = new HashMap<String, TransactionStat>();
		// gather info
		synchronized (transactionsTable) {
			Iterator itr = transactionsTable.values().iterator();
			while (itr.hasNext()) {
				// Any Throwable from one entry, for example a transaction whose initial request is
				// null, skips only that entry, and counting goes on.
				try {
					Transaction transaction = (Transaction)itr.next();
					String method = transaction.getInitialRequest().getMethod();
					TransactionStat stat = infoMap.get(method);
					if (stat == null) {
						stat = new TransactionStat();
						infoMap.put(method, stat);
					}
					stat.counter++;
				} catch (Throwable e) {
					// skip entries that cannot be read
				}
			}
		}
		// prepare output
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, TransactionStat> entry : infoMap.entrySet()) {
			sb.append(entry.getKey()).append(':').append(entry.getValue().counter).append(' ');
		}
		
		// return 
		return sb.toString();
	}
	
	/**
	 * A mutable holder, so the count can be incremented in place without putting the entry back
	 * into the map.
	 */
	static class TransactionStat {
		int counter;
	}
}

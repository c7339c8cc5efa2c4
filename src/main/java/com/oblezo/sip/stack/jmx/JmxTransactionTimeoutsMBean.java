package com.oblezo.sip.stack.jmx;

/**
 * Control of transactions timeouts.
 * Effects only subsequently created transactions
 *
 */

public interface JmxTransactionTimeoutsMBean {

	/**
	 * Timeout for sending 100 Trying on incoming INVITE.
	 * Ignored for other (non-INVITE) transactions. 
	 * @return default Trying timeout
	 */
	int getServerDefaultLiveWithoutSendAnswerInterval();

	/**
	 * Sets default timeout for sending 100 Trying on incoming INVITE.
	 * Used for newly created transactions. 
	 * Ignored for other (non-INVITE) transactions. 
	 * @param ms default Trying timeout in ms
	 */
	void setServerDefaultLiveWithoutSendAnswerInterval(int ms);

	/**
	 * Timeout for transaction completion.
	 * @return default transaction completion timeout
	 */
	int getServerDefaultLiveAfterCompletedInterval();

	/**
	 * Sets default timeout for transaction completion.
	 * Used for newly created transactions.
	 * @param ms default transaction completion timeout in ms
	 */
	void setServerDefaultLiveAfterCompletedInterval(int ms);

	/**
	 * Timeout for first retransmission of response to INVITE.
	 * Used only for the server INVITE transaction over UDP.
	 * @return default retransmission timeout
	 */
	int getServerDefaultFirstRetransmissionInterval();

	/**
	 * Sets default timeout for first retransmission of response to INVITE.
	 * Used only for the server INVITE transaction over UDP.
	 * Used for newly created transactions.
	 * @param ms default retransmission timeout in ms
	 */
	void setServerDefaultFirstRetransmissionInterval(int ms);

	/**
	 * Maximum timeout for retransmission of response to INVITE.
	 * Used only for the server INVITE transaction over UDP.
	 * @return default maximum retransmission timeout
	 */
	int getServerDefaultMaxRetransmissionInterval();

	/**
	 * Sets default maximum timeout for retransmission of response to INVITE.
	 * Used only for the server INVITE transaction over UDP.
	 * Used for newly created transactions.
	 * @param ms default maximum retransmission timeout in ms
	 */
	void setServerDefaultMaxRetransmissionInterval(int ms);

	/**
	 * Timeout for REACK (previously ACK).
	 * Used only for the server INVITE transaction over UDP.
	 * @return default REACK timeout
	 */
	int getServerDefaultAckTimeoutInterval();

	/**
	 * Sets default timeout for REACK (previously ACK).
	 * Used only for the server INVITE transaction over UDP.
	 * Used for newly created transactions.
	 * @param ms default REACK timeout in ms
	 */
	void setServerDefaultAckTimeoutInterval(int ms);

	/**
	 * Timeout for end of Server INVITE transaction.
	 * @return default Server INVITE transaction timeout
	 */
	int getServerDefaultLiveAfterConfirmedInterval();

	/**
	 * Sets default timeout for end of Server INVITE transaction.
	 * Used for newly created transactions.
	 * @param ms default Server INVITE transaction timeout in ms
	 */
	void setServerDefaultLiveAfterConfirmedInterval(int ms);

	/**
	 * Timeout for first retransmission of request in client transaction over UDP.
	 * @return default retransmission timeout
	 */
	int getClientDefaultFirstRetransmissionInterval();

	/**
	 * Sets default timeout for first retransmission of request in client transaction over UDP.
	 * Used for newly created transactions.
	 * @param ms default retransmission timeout in ms
	 */
	void setClientDefaultFirstRetransmissionInterval(int ms);

	/**
	 * Maximum timeout for retransmission of request in client transaction over UDP.
	 * @return default maximum retransmission timeout
	 */
	int getClientDefaultMaxRetransmissionInterval();

	/**
	 * Sets default maximum timeout for retransmission of request in client transaction over UDP.
	 * Used for newly created transactions.
	 * @param ms default maximum retransmission timeout in ms
	 */
	void setClientDefaultMaxRetransmissionInterval(int ms);

	/**
	 * Timeout for each response in client transaction.
	 * @return default response timeout in client transaction 
	 */
	int getClientDefaultResponseTimeoutInterval();

	/**
	 * Sets default timeout for each response in client transaction.
	 * Used for newly created transactions.
	 * @param ms default response timeout in client transaction in ms
	 */
	void setClientDefaultResponseTimeoutInterval(int ms);

	/**
	 * Timeout for 200 OK (2xx response) after 100 Trying response is received.
	 * @return default timeout in client after Trying response received
	 */
	int getClientDefaultResponseTimeoutAfterTrying();

	/**
	 * Sets default timeout for 200 OK (2xx response) after 100 Trying response is received.
	 * Used for newly created transactions.
	 * @param ms default timeout in client after Trying response received
	 */
	void setClientDefaultResponseTimeoutAfterTrying(int ms);

	/**
	 * Timeout for completion of non-INVITE client transaction.
	 * @return default client non-INVITE client transaction completion timeout
	 */
	int getClientDefaultLiveAfterCompletedInterval();

	/**
	 * Sets default timeout for completion of non-INVITE client transaction.
	 * Used for newly created transactions.
	 * @param ms default client non-INVITE client transaction completion timeout in ms
	 */
	void setClientDefaultLiveAfterCompletedInterval(int ms);

	/**
	 * Timeout for completion of Client INVITE transaction.
	 * @return default client INVITE transaction completion timeout
	 */
	int getClientDefaultInviteLiveAfterCompletedInterval();

	/**
	 * Sets default timeout for completion of Client INVITE transaction.
	 * Used for newly created transactions.
	 * @param ms default client INVITE transaction completion timeout in ms
	 */
	void setClientDefaultInviteLiveAfterCompletedInterval(int ms);

	/**
	 * Timeout for the next 18x response arrival in client INVITE transaction. 
	 * Can be broken if any final 3xx ... 6xx response arrives.
	 * @return default Response timeout in client INVITE transaction in Ringing state
	 */
	int getClientDefaultResponseTimeoutAfterRinging();

	/**
	 * Sets default timeout for the next 18x response arrival in client INVITE transaction. 
	 * Can be broken if any final 3xx ... 6xx response arrives.
	 * Used for newly created transactions.
	 * @param ms default Response timeout in client INVITE transaction in Ringing state in ms
	 */
	void setClientDefaultResponseTimeoutAfterRinging(int ms);
}

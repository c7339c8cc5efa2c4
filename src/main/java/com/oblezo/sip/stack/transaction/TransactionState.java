package com.oblezo.sip.stack.transaction;

/**
 * This enum shows transaction or dialog state.
 */
public enum TransactionState 
{
    /**
     * This state shows that the client or server
     * transaction is created.
     * This is a intial state.
     */
    CREATED,

    /**
     * This state shows that the client transaction
     * sent SIP-request.
     */
    TRYING,

    /**
     * This state shows that the client transaction
     * have received provisional (1xx) response,
     * or the server transaction have sent provisional
     * response.
     */
    PROCEEDING,

    /**
     * This state shows that the client or server transaction
     * have received/sent final (2xx-6xx) response.
     */
    COMPLETED,

    /**
     * This state is specific to INVITE server transaction.
     * When the server transaction gets ACK request, it
     * passes to CONFIRMED state.
     */
    CONFIRMED,

    /**
     * The transaction is terminated.
     */
    TERMINATED;
}

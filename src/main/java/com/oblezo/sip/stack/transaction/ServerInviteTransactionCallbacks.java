/*
 * Adds an ACK-timeout notification for INVITE transactions to the server transaction callbacks.
 */
package com.oblezo.sip.stack.transaction;

public interface ServerInviteTransactionCallbacks extends ServerTransactionCallbacks {

    void ackTimeout(ServerInviteTransaction ist);
}

/*
 * Callback contract for asking an implementer to discard one given transaction.
 */
package com.oblezo.sip.stack.transaction;

public interface RemoveTransactionCallback {
    void removeTransaction(Transaction transaction);
}

/*
 * Empty abstract serializable base type for transaction identifiers.
 */
package com.oblezo.sip.stack.transaction;

import java.io.Serializable;

public abstract class TransactionId implements Serializable {
}

/*
 * Single-use thread named TimeoutThread that calls the given transaction's timeoutCallback once
 * and then ends.
 */
package com.oblezo.sip.stack.transaction;

class TimeoutThread extends Thread {

    Transaction transaction;


    public TimeoutThread(Transaction transaction) {
        super("TimeoutThread");
        this.transaction = transaction;
    }


    public void run() {
        transaction.timeoutCallback();
    }
}

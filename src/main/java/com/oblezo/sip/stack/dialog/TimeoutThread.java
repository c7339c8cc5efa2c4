/*
 * Runs timeoutCallback of the given dialog on a separate thread named TimeoutThread.
 */
package com.oblezo.sip.stack.dialog;

class TimeoutThread extends Thread {
    AbstractDialog dialog;
    public TimeoutThread(AbstractDialog dialog) {
        super("TimeoutThread");
        this.dialog = dialog;
    }

    public void run() {
        dialog.timeoutCallback();
    }
}

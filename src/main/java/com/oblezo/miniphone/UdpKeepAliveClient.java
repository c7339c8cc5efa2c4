/*
 * Keeps a UDP path to the account's transport open by sending a bare CRLF and rescheduling itself
 * on the SIP timer: after a good send it waits the set interval, after any failure it retries in
 * REPEAT_IN_ERROR_MS. start builds the runnable the timer jobs call back into, then sends at once;
 * stop sets a flag so the next timed send returns without sending or rescheduling, which ends the
 * chain.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

public class UdpKeepAliveClient {
	private Account account;
	private int intervalMs;
	private boolean stopped;
	private MVRunnableTimerJob job;

	private static byte[] crlf = { 0x0D, 0x0A };
	private Runnable runnable;

	static String TAG = "KeepAlive";
	static int REPEAT_IN_ERROR_MS = 2000;

	public UdpKeepAliveClient(final Account acc, final int intervalSeconds) {
		this.account = acc;
		setInterval(intervalSeconds);
	}

	public void setInterval(final int seconds) {
		// Stored in milliseconds, e.g. 30 gives 30000; it is read at each reschedule, so a change
		// applies after the next send.
		this.intervalMs = seconds * 1000;// ms
	}

	public int getInterval() {
		return intervalMs / 1000;
	}

	public void start() {

		runnable = new Runnable() {
			@Override
			public void run() {
				send();
			}
		};

		send();
	}

	private void send() {
		if (stopped)
			return;

		try {
			TransportInfo ti = account.getTI();
			if (ti == null) {
				throw new SipException("ti is not set in account");
			}

			UdpTransport.sendRawMessage(crlf, ti, 1);
			SipTimer
					.insert(new MVRunnableTimerJob(runnable, false, true),
							intervalMs);
		} catch (Throwable t) {
			Log.e(TAG, "keep alive exception", t);
			SipTimer.insert(new MVRunnableTimerJob(runnable, false, true),
					REPEAT_IN_ERROR_MS);
		}
	}

	public void stop() {
		stopped = true;

		MVRunnableTimerJob tt = job;
		if (tt != null) {
			tt.cancel();
		}
	}
}

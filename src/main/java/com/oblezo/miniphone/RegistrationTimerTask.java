/*
 * Runs one timed re-REGISTER through its registration client unless cancel was called first; any
 * exception from the send is logged and never leaves run.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;

class RegistrationTimerTask implements Runnable {
	static final String TAG = "RegTimerTask";

	static int allocateId;

	final int id;

	boolean cancelled;

	final RegistrationClient registrationClient;

	RegistrationTimerTask(final RegistrationClient registrationClient) {
		// Each task takes the next number from a counter shared by all tasks, starting at 0.
		id = allocateId++;
		this.registrationClient = registrationClient;
	}

	public boolean cancel() {
		this.cancelled = true;
		return true;
	}

	@Override
	public void run() {
		try {
			if (!cancelled) {

				Log.d(TAG, "send register");
				registrationClient.sendRegister(true, false);
			} else {
				Log.d(TAG, "Registration client is cancelled");
			}
		}

		catch (Exception e) {
			Log.e(TAG, "TimerTask: Can't send REGISTER", e);
		}
	}

}

package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.servercommunication.ServerCommunicationListener;

import java.util.concurrent.Exchanger;

/**
 * Hands the result of a server communication task to the thread waiting on the exchanger
 * (which calls exchange(null) and gets the result).
 */
public class CommunicationListener implements ServerCommunicationListener {
	private static final String TAG = "CommunicationListener";
	private final Exchanger<Object> exchanger;

	public CommunicationListener(Exchanger<Object> exchanger) {
		this.exchanger = exchanger;
	}

	@Override
	public void done(Object task) {
		try {
			exchanger.exchange(task);
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while handing over the result", e);
		}
	}
}

package com.dalsaren.fbphone;

import android.app.Activity;

/**
 * A job the Dispatcher runs by name for its activity (see LoginHandler, LogoutHandler).
 */
public abstract class Handler {

	protected Dispatcher dispatcher;

	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public Activity getActivity() {
		return dispatcher.getActivity();
	}

	/**
	 * Runs the job.
	 * @param arg the caller's object; the job notifies it when done if the caller waits on it
	 */
	public abstract void go(Object arg);
}

package com.dalsaren.fbphone.servercommunication;

/**
 * Callback for server communication tasks.
 */
public interface ServerCommunicationListener {
	void done(Object task);
}

package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * Phone listener is called for every event (error or not error).
 */
public interface PhoneListener {
    /** The proxy not responding, so user is not registered. */
    int REGISTRATION_PROXY_NOT_ANSWER = 2;

    /** The user is registered. */
    int REGISTRATION_PROXY_OK = 1;

    /** The registration was not authorized. */
    int REGISTRATION_UNAUTHORIZED = 3;

    /** The username not found. */
    int REGISTRATION_USER_NOT_FOUND = 4;

    /** The authentication process is too long. */
    int REGISTRATION_AUTHENTICATION_BIG_DELAY = 5;

    /** General transport error. */
    int REGISTRATION_TRANSPORT_ERROR = 6;

    /** Some incomprehensible error from proxy. */
    int REGISTRATION_OTHER_PROXY_ERROR = 7;

    /** The call was not answered from the called subscriber. */
    int TERMINATED_NO_RESPONSE = 1;

    /** The final SIP response not obtained. */
    int TERMINATED_NO_FINAL_RESPONSE = 2;

    /** A bad response has been obtained. */
    int TERMINATED_BAD_RESPONSE = 3;

    /** The other side hanged up the call. */
    int TERMINATED_OTHER_SIDE_HANGUP = 4;

    /** I hanged up the call. */
    int TERMINATED_OUR_HANGUP = 5;

    /** No common media types. */
    int TERMINATED_NO_COMMON_CODECS = 6;

    /** User is not registered. */
    int PROXY_UNREGISTERED = 0;

    /** User is registered. */
    int PROXY_REGISTERED = 1;

    /**
     * The RTP of the session has changed.
     * 
     * @param session
     *            the session that has been changed
     */
    void changedRTP(Session session);

    /**
     * Called when the session is about to be terminated.
     * 
     * @param session
     *            the session that termiantes
     * @param reason
     *            of termination from: <ul>
     *            <li> {@link #TERMINATED_OTHER_SIDE_HANGUP}</li>
     *            <li> {@link #TERMINATED_OUR_HANGUP}</li>
     *            <li> {@link #TERMINATED_BAD_RESPONSE}</li>
     *            <li> {@link #TERMINATED_NO_FINAL_RESPONSE}</li>
     *            <li> {@link #TERMINATED_NO_RESPONSE}</li>
     *            <li> {@link #TERMINATED_NO_COMMON_CODECS}</li>
     *            </ul>
     */
    void terminated(Session session, int reason);

    /**
     * Informs about the progress of a call.
     * 
     * @param session
     *            the session that progresses in call
     * @param progress
     *            the call progress value
     */
    void callProgress(Session session, int progress);

    /**
     * Informs, that some incoming call has been received and will be handled.
     * 
     * @param session
     *            the new session
     */
    void incomingSession(Session session);

    /**
     * Informs, that registration process has changed. Can change to one of
     * {@link #REGISTRATION_OTHER_PROXY_ERROR},
     * {@link #REGISTRATION_PROXY_NOT_ANSWER}, {@link #REGISTRATION_PROXY_OK},
     * {@link #REGISTRATION_TRANSPORT_ERROR},
     * {@link #REGISTRATION_UNAUTHORIZED},
     * {@link #REGISTRATION_USER_NOT_FOUND}.
     * 
     * @param account
     *            the account that has been changed
     * @param state
     *            of registration, as defined in listener
     * @param expire
     *            registration expire interval
     * @param code
     *            the code received from server
     */
    void loginStateChanged(Account account, int state, int expire, int code);

    /**
     * Informs about progress of registration.
     * 
     * @param account
     *            the account that has been changed
     */
    void loginInProgress(Account account);

    /**
     * Called when a redirect is received. The client decides which contact
     * to use.
     * 
     * @param session
     *            the session which was redirected
     * @param contacts
     *            the received redirection contacts
     * @return the position of selected contact, begins with 0
     */
    int redirectConfirmation(Session session, String[] contacts);

    /**
     * Informs, that PRACK received from other side.
     * 
     * @param session
     *            the session that PRACK responds to
     * @param request
     *            the received PRACK
     * @param response
     *            the answer to the PRACK
     */
    void incomingPRACK(Session session, SipRequest request, SipResponse response);
}

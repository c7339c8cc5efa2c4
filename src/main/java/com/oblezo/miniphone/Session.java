/*
 * Keeps one SIP call's dialog together with its SDP offer/answer state, and handles the dialog
 * stack's callbacks for both incoming and outgoing calls. Application calls such as accept,
 * ringing, callProgress, reject, redirect, hold, reinvite and hangup build and send messages
 * through the Dialog. Callbacks such as okResponse, provisionalResponse, ack, reinviteRequest and
 * reinviteOkResponse carry out the SDP negotiation. Each negotiation first moves the current
 * audio, DTMF and video codec lists into the "prev" lists, then fills fresh ones, and the phone
 * listener gets changedRTP when the two sets differ. The end of the dialog goes through
 * terminated, which frees the session in Phone and reports a numeric reason to the listener.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogStateChangedCallback;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a dialog and the media attached to it.
 */
public class Session implements ServerDialogCallbacks, OpenDialogCallbacks, ServerDialogPRACKCallbacks, ClientAuthenticationCallbacks, ClientDialogCallbacks, DialogStateChangedCallback
{
	static final String TAG = "MVSession";

	// session termination reason
	static final int TERMINATED_OUR_HANGUP		= 1;
	
	// index of this session, used for selecting its RTP ports
	int sessionIndex;
	/**
	 * Replaced by recall when a redirect is followed, so every method reads whichever dialog is
	 * current at that moment.
	 */
	Dialog dialog;
	Account account;
	
	/**
	 * Only records the last hold request; the media direction itself comes from
	 * audioSendReceiveMode.
	 */
	boolean hold;
	// application data for this call
	Object userData, userData2;
	// managed by media module: 
	Object media;
	// sdp session and version
	long localSdpSession;
	/**
	 * Raised by one each time an offer or answer is built, so every SDP we send carries a higher
	 * origin version than the one before.
	 */
	long localSdpVersion;
	/**
	 * Origin session version of the last remote SDP read; remoteSdpVersionChanged is true when the
	 * latest one differed from it.
	 */
	long remoteSdpVersion;
	boolean remoteSdpVersionChanged;
	
	/**
	 * Passed into every offer and answer built; stays null until set through
	 * setAudioSendReceiveMode or hold.
	 */
	String audioSendReceiveMode;
	String videoSendReceiveMode;
	
	/**
	 * The current lists hold the result of the latest negotiation, and the prev lists hold the one
	 * before; saveUsingCodecs shifts them, and areCodecsChanged compares the two.
	 */
	List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>(); 
	List<UsingCodec> prevUsingAudioCodecs = new ArrayList<UsingCodec>();
	
	List<UsingCodec> usingDtmfCodecs  = new ArrayList<UsingCodec>();
	List<UsingCodec> prevUsingDtmfCodecs = new ArrayList<UsingCodec>();
	
	List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
	List<UsingCodec> prevUsingVideoCodecs = new ArrayList<UsingCodec>();
	
	/**
	 * Set by reinvite(byte[]); waitReinviteResult cancels this transaction when its wait times
	 * out.
	 */
	ClientInviteTransaction holdClientTransaction;
	
	/**
	 * Taken from the Phone singleton, which supplies the RTP host, the port layout, the supported
	 * codecs and the listener.
	 */
	Phone phone;
	
	public Session(int sessionIndex, Account account) {
		this.sessionIndex = sessionIndex;
		this.account = account;
		localSdpSession = MiniphoneUtils.generateLocalSdpSession();
		localSdpVersion = MiniphoneUtils.generateLocalSdpVersion();
		phone = Phone.instance();
	}
	public void setHoldFlag(boolean hold) {
		this.hold = hold;
	}
	public boolean isHoldFlag() {
		return hold;
	}
	/** last received SipMessage either request or response */
	SipMessage lastSipMessage;
	
	public SipMessage getLastSipMessage() {
		return lastSipMessage;
	}
	private void setLastSipMessage(SipMessage lastSipMessage) {
		this.lastSipMessage = lastSipMessage;
	}
	/**
	 * Each session gets its own block of ports. For example, with rtpFirstPort 10000, rtpPortStep
	 * 4 and sessionIndex 3, audio uses 10012 and video uses 10012 + 2 = 10014.
	 */
	public int getRtpPort(boolean audio) {
		return phone.rtpFirstPort + sessionIndex * phone.rtpPortStep + (audio? 0 : 2);
	}
	public Account getAccount() {
		return account;
	}
	public Object getUserData() {
		return userData;
	}
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	public Object getUserData2() {
		return userData2;
	}
	public void setUserData2(Object userData2) {
		this.userData2 = userData2;
	}
	public Dialog getDialog() {
		return dialog;
	}
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	public Object getMedia() {
		return media;
	}
	public void setMedia(Object sessionMedia) {
		this.media = sessionMedia;
	}
	@Override
	public String toString() {
		return "Session " + dialog;
	}
	@Override
	public void PRACKTimeout(Dialog dialog) {
		// treat simply as call failure
		Log.e(TAG, "prack timeout");
		// Passes true, so the close is treated as a hangup by the local party.
		hangup(true);
	}
	public void setCloseStatusCode(int statusCode) {
		// Reads the field once, so the null check and the call both act on the same dialog even if
		// the field is replaced in between.
		Dialog cpyDialog = this.dialog;
		if (cpyDialog != null) {
			cpyDialog.setCloseStatusCode(statusCode);
		}
	}
	/** used for hanging up via interface call */
	public void hangup(boolean hangupOfLocalParty) {
		Log.d(TAG, "SessionUAImpl.hangup");
		Dialog cpyDialog = this.dialog;
		if (cpyDialog != null) {
			Log.d(TAG, "call Dialog.close");
			// A failure to prepare the custom BYE is only logged, and the dialog is still closed
			// below.
			try {
				SipRequest userDefinedBYE = new SipRequest();
				userDefinedBYE.setMethod("BYE");
				userDefinedBYE.setUserAgent(Phone.getUserAgent());
				cpyDialog.setUserDefinedBYE(userDefinedBYE);
			} catch (Throwable e) {
				Log.e(TAG, "cannot set User-Agent into BYE", e);
			}
			cpyDialog.close(hangupOfLocalParty);
		}
	}
	/** send 200 OK for incoming call */
	public boolean accept() throws SipException, SDPException {
		// Reuses the local tag the dialog already has, for example one sent in an earlier 180 or
		// 183, so every response carries the same To tag.
		SipRequest invite = getInitialRequest();
		
		String toTag = getDialog().getDialogId().getLocalTag();
		if (toTag == null) {
			toTag = MiniphoneUtils.generateTag();
		}
		
		SipResponse ok = SipUtil.createResponse(invite, 200, "OK", toTag);
		phone.addAllow(ok);
		phone.addSupported(ok);
		
		// add contact
		TransportInfo ti = getInitialTI();
		String userName = account.getUserName();
		Contact contact = TransportManager.getLocalContact(ti, userName);
		ok.setContact(contact);
		
		boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
		byte[] okSdp;
		// An INVITE with SDP gets an answer in the 200. An offerless INVITE gets our offer in the
		// 200, and the answer is expected in the ACK, which ack() handles.
		if (inviteHasBody) {
			// make answer sdp (or set null)
			okSdp = sdp_receivedOffer_buildAnswer(invite.getBodyAsBytes());
			if (okSdp == null) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, "ObleZo phone", "No common media formats"));
				dialog.sendResponse(response488);
				// Reports reason 6 directly to the listener, because no terminated callback
				// follows from this path.
				phone.phoneListener.terminated(this, 6);
				return false;
			}
		} else {
			// in our OK add our sdp offer for received ACK
			okSdp = sdp_buildOffer();
		}
		ok.setBody(okSdp, "application/sdp");
		dialog.sendResponse(ok);
		
		// In the offerless case nothing has been negotiated yet, so the RTP change is reported
		// from ack() instead.
		if (inviteHasBody && areCodecsChanged()) {
			phone.phoneListener.changedRTP(this);
		}
		return true;
	}
	public SipRequest getInitialRequest() {
		return dialog.getInitialTransaction().getInitialRequest();
	}
	/**
	 * Get transport info for initial request. It contains information about
	 * local/remote IP/port/protocol. 
	 */
	private TransportInfo getInitialTI() {
		return dialog.getInitialTransaction().getInitialRequestTI();
	}
	byte[] sdp_receivedOffer_buildAnswer(byte[] offerSDPBody) throws SDPException
	{
		SDP offerSDP = new SDP();
		offerSDP.read(offerSDPBody);
		// Starts a new negotiation: the old lists become prev, and fresh empty lists are what
		// buildAnswerSdp receives below.
		saveUsingCodecs();
		long newValue = offerSDP.getOrigin().getSessionVersion();
		remoteSdpVersionChanged = newValue != this.remoteSdpVersion;
		this.remoteSdpVersion = newValue;
		
		String hostAddress = phone.getLocalRtpHost().getHostAddress();
		List<SupportedCodec> supportedAudioCodecs = phone.supportedAudioCodecs;   
		List<SupportedCodec> supportedDtmfCodecs = phone.supportedDtmfCodecs;
		int audioRtpPort = getRtpPort(true);
		String audioSendReceiveMode = this.audioSendReceiveMode;
		List<SupportedCodec> supportedVideoCodecs = phone.supportedVideoCodecs; 
		int videoRtpPort = getRtpPort(false);
		String videoSendReceiveMode = this.videoSendReceiveMode;
		List<UsingCodec> usingAudioCodecs = this.usingAudioCodecs;
		List<UsingCodec> usingDtmfCodecs = this.usingDtmfCodecs;
		List<UsingCodec> usingVideoCodecs = this.usingVideoCodecs;
		long localSdpSession = this.localSdpSession;
		// The version is stored before the answer is built, so it rises even when no answer
		// results.
		long answerSdpVersion = this.localSdpVersion + 1;
		this.localSdpVersion = answerSdpVersion;
		
		// answer session
		SDP answerSDP = OfferAnswerUtil.buildAnswerSdp(offerSDP, hostAddress, 
				supportedAudioCodecs, supportedDtmfCodecs, audioRtpPort, audioSendReceiveMode, 
				supportedVideoCodecs, videoRtpPort, videoSendReceiveMode, 
				usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs, localSdpSession, answerSdpVersion);
		// A null answer means the offer had no media we can use; callers turn that into a 488 or a
		// hangup.
		return (answerSDP != null) ? answerSDP.write() : null;
	}
	/**
	 * Uses the phone's full supported codec lists and does not touch the using lists, which change
	 * only once an answer arrives.
	 */
	byte[] sdp_buildOffer() throws SDPException {
		SDP offerSDP = OfferAnswerUtil.buildOfferSdp(
				phone.getLocalRtpHost().getHostAddress(),
				phone.supportedAudioCodecs, phone.supportedDtmfCodecs, getRtpPort(true), this.audioSendReceiveMode, 
				phone.supportedVideoCodecs, getRtpPort(false), this.videoSendReceiveMode,
				this.localSdpSession, this.localSdpVersion + 1);
		this.localSdpVersion++;
		return offerSDP.write();
	}
	boolean areCodecsChanged() {
		// Reports true as soon as any of the three pairs differs. List.equals compares element by
		// element in order, so the same codecs in a new order also count as a change.
		return !usingAudioCodecs.equals(prevUsingAudioCodecs) ? true
			: !usingDtmfCodecs.equals(prevUsingDtmfCodecs) ? true
			: !usingVideoCodecs.equals(prevUsingVideoCodecs);	
	}
	@Override
	public void ack(Dialog dialog, SipRequest ack, TransportInfo ti) {
		Log.d(TAG, "ServerDialogCallbacks.ack");
		try {
			SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
			// Only the offerless INVITE case needs work here; when the INVITE carried the offer,
			// negotiation ended with our 200.
			if (!MiniphoneUtils.hasSDPBody(invite) && MiniphoneUtils.hasSDPBody(ack)) {
				// The cast holds because this callback comes from the server side of an incoming
				// call.
				ServerInviteTransaction sit = (ServerInviteTransaction)dialog.getInitialTransaction();
				// in our OK/ACK negotiation received answer in ACK
				SipResponse ok = sit.getFinalResponse();
				// Our 200 held the offer and the ACK holds the answer, so the 200 body is passed
				// as the offer.
				if (!sdp_ourOffer_recevedAnswer(ok.getBodyAsBytes(), ack.getBodyAsBytes())) {
					Log.e(TAG, "No common codec in OK/ACK negotiation");
					// Without common codecs the call cannot carry media, so it is ended at once.
					hangup(true);
				} else {
					phone.phoneListener.changedRTP(this);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "ServerDialogCallbacks.ack", e);
		}
	}
	/**
	 * Reads both bodies, shifts the codec lists, and lets useAnswerSdp fill the fresh lists from
	 * the answer. It then applies the packet time of our supported codecs to the audio and video
	 * results.
	 */
	boolean sdp_ourOffer_recevedAnswer(byte[] offerSDPBody, byte[] answerSDPBody) throws SDPException {
		SDP offerSDP = new SDP();
		offerSDP.read(offerSDPBody);
		SDP answerSDP = new SDP();
		answerSDP.read(answerSDPBody);
		
		saveUsingCodecs();

		// The version is taken from the answer, since that is the remote side's SDP in this
		// exchange.
		long newValue = answerSDP.getOrigin().getSessionVersion();
		remoteSdpVersionChanged = newValue != this.remoteSdpVersion;
		this.remoteSdpVersion = newValue;
		
		boolean existsCommonCodecs = OfferAnswerUtil.useAnswerSdp(offerSDP, answerSDP, usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs);
    	OfferAnswerUtil.setPTime(usingAudioCodecs, phone.supportedAudioCodecs);
		OfferAnswerUtil.setPTime(usingVideoCodecs, phone.supportedVideoCodecs);
		return existsCommonCodecs;
	}
	void saveUsingCodecs() {
		// Only references move here, so the prev lists are the very list objects that
		// getUsing...(true) returned before this call.
		this.prevUsingAudioCodecs = usingAudioCodecs;
		this.prevUsingDtmfCodecs = usingDtmfCodecs;
		this.prevUsingVideoCodecs = usingVideoCodecs;
		this.usingAudioCodecs = new ArrayList<UsingCodec>();
		this.usingDtmfCodecs = new ArrayList<UsingCodec>();
		this.usingVideoCodecs = new ArrayList<UsingCodec>();
	}
	public void hold(boolean hold) throws SipException {
		setHoldFlag(hold);
		// Holding turns off both directions, and unholding turns both back on, before the new
		// offer is built from that mode.
		setAudioSendReceiveMode(!hold, !hold);
		// Sends the offer right away; waitReinviteResult can be used afterwards to block until the
		// dialog leaves MODIFYING.
		reinvite(true);
	}
	public boolean isActive() {
		DialogState state = getState();
		// A dialog that is not yet terminated still counts as inactive once close has been called
		// on it.
		return (state == DialogState.TERMINATED) ? false : (this.dialog != null) && !dialog.isCloseCalled();
	}
	public void setAudioSendReceiveMode(boolean receive, boolean send) {
		this.audioSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send); 
	}
	public void setVideoSendReceiveMode(boolean receive, boolean send) {
		this.videoSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send);
	}
	/** used for putting hold/unhold, or change RTP parameters */
	public void reinvite(boolean withSDP) throws SipException {
		byte[] offerSDPBody = null;
		if (withSDP) {
			try {
				// Building the offer raises localSdpVersion even if the re-INVITE is never
				// answered.
				offerSDPBody = sdp_buildOffer();
			} catch (SDPException e) {
				throw new SipException("can't build offer sdp", e);
			}
		}
		reinvite(offerSDPBody);
	}
	/**
	 * wait for MODIFYING state is changed, and return true;
	 * on timeout the reinvite is cancelled, the dialog goes back to OPEN
	 * state and false is returned
	 * 
	 * @return boolean
	 */
	public boolean waitReinviteResult(int maxWaitTime) {
		// The loop leaves as soon as the dialog is no longer MODIFYING, or once this deadline has
		// passed, whichever comes first.
		long stopTime = System.currentTimeMillis() + maxWaitTime;
		// Registers this session so that dialogStateChanged can call notify and end the wait
		// early.
		dialog.setDialogStateChangedCallback(this);
		// The loop checks the state before waiting, so a change that happened before this point
		// does not cause a wait at all.
		while (dialog.getState() == DialogState.MODIFYING && System.currentTimeMillis() < stopTime) {
			// The call will block until the dialog state changed, but not longer then
			// maxWaitTime milliseconds. There 2 ways for leaving the call: 
			// 1. dialog state changed, and notify is called
			// 2. timeout is reached, and wait returns 
			// In the both cases the thread is waked up. 
			synchronized(this) {
				// Each wait is capped at maxWaitTime; the deadline is checked again on every pass
				// of the loop.
				long waitMs = maxWaitTime;
				try {
					wait(waitMs);
				} catch (InterruptedException e) {
					// continue waiting
				}
			}
		}
		// Unregisters the callback, so later state changes no longer reach this session.
		dialog.setDialogStateChangedCallback(null);
		
		boolean result = false;
		// Still MODIFYING means no final response came in time. The pending re-INVITE is cancelled
		// and the dialog is moved back to OPEN with a timeout substate.
		if (dialog.getState() == DialogState.MODIFYING) {
			// send CANCEL, didn't receive non-OK response
			try {
				// Expects reinvite to have been sent first, because holdClientTransaction is only
				// assigned there.
				this.holdClientTransaction.sendCancel();
				dialog.setState(DialogState.OPEN, DialogSubstate.REINV_RESPONSE_TIMEOUT);
			} catch (SipException e) {
				Log.e(TAG, "send CANCEL error", e);
			}
		} else {
			result = true;// state changed
		}
		return result;
	}
	public void reinvite(byte[] offerSDPBody) throws SipException {
		// The transaction is created without starting transmission, so its request can still be
		// edited below.
		holdClientTransaction = dialog.sendReinviteRequest(offerSDPBody, "application/sdp", false);
		
		SipRequest ri = holdClientTransaction.getInitialRequest();
		account.addAdditionalHeaders(ri);
		ri.setUserAgent(Phone.getUserAgent());
		// Must come after the header edits; once transmission has started, further changes would
		// not reach the first request sent.
		holdClientTransaction.startInitialRequestTransmission();
	}
	/**
	 * Shared by every session, since these callback objects hold no per-call state.
	 */
	static final ClientTransactionCallbackForPRACK clientCallbackForPRACK = new ClientTransactionCallbackForPRACK();
	static final ServerTransactionCallbacksImpl serverTransactionCallbacksImpl = new ServerTransactionCallbacksImpl();
	
	@Override
	public void dialogStateChanged(AbstractDialog dialog, DialogState prevState, DialogState newState, DialogSubstate reason) {
		// wake up waitReinviteResult
		synchronized(this) {
			// notify must be called while holding this object's monitor, the same one
			// waitReinviteResult waits on; otherwise Java throws IllegalMonitorStateException.
			notify();
		}
	}
	@Override
	public SecurityTriad getSecurityTriad(String realm) {
		return account.getSecurityTriad(realm);
	}
	/**
	 * Clears the lists in place, so a caller that still holds them from an earlier getter sees
	 * them empty as well.
	 */
	public void clearUsingPrevCodecs() {
		prevUsingAudioCodecs.clear();
		prevUsingDtmfCodecs.clear();
		prevUsingVideoCodecs.clear();
	}
	/**
	 * Passing true gives the result of the latest negotiation; passing false gives the one before
	 * it.
	 */
	public List<UsingCodec> getUsingAudioCodecs(boolean lastJustReceived) {
		return lastJustReceived ? usingAudioCodecs : prevUsingAudioCodecs;
	}
	public List<UsingCodec> getUsingDtmfCodecs(boolean lastJustReceived) {
		return lastJustReceived ? usingDtmfCodecs : prevUsingDtmfCodecs;
	}
	public List<UsingCodec> getUsingVideoCodecs(boolean lastJustReceived) {
		return lastJustReceived ? usingVideoCodecs : prevUsingVideoCodecs;
	}
	/** incoming message and open dialog callbacks */
	@Override
	public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti) {
		// Responses that arrive inside the dialog here are only logged.
		if (message.isRequest()) {
			incomingRequest(dialog, (SipRequest)message, ti);
		} else {
			Log.d(TAG, "incoming within dialog response: " + message);
		}
	}
	public void incomingRequest(Dialog dialog, SipRequest request, TransportInfo ti) {
		String method = request.getMethod();
		// OPTIONS is the only in-dialog request handled here; every other method gets a 400.
		if ("OPTIONS".equals(method)) {
			incomingOPTIONS(dialog, request, ti);
		} else {
			Log.d(TAG, "incoming within dialog request: " + request);
			incomingBadRequest(dialog, request, ti);
		}
	}
	public void incomingOPTIONS(Dialog dialog, SipRequest options, TransportInfo ti) {
		// answer in-dialog OPTIONS with our capabilities and an SDP offer
		try {
			ServerTransaction st = new ServerTransaction(options, ti, serverTransactionCallbacksImpl);
			// A non-null result means a matching transaction already exists, so this is a
			// retransmission and it is passed to that transaction instead of being answered again.
			Transaction existedTrn = TransactionManager.addTransaction(st);
			if (existedTrn != null) {
				existedTrn.incomingMessage(options, ti);
			} else {
				st.setCallbacks(serverTransactionCallbacksImpl);
				SipResponse ok = SipUtil.createResponse(options, 200, "OK", null);
				phone.addAllow(ok);
				phone.addSupported(ok);
				// The 200 carries a fresh offer, which also raises localSdpVersion.
				byte[] offerSDPBody = sdp_buildOffer();
				ok.setBody(offerSDPBody, "application/sdp");
				st.sendResponse(ok);
			}
		} catch (Exception e) {
			Log.e(TAG, "incomingOPTIONS ", e);
		}
	}
	/** initiate bad request response */
	private void incomingBadRequest(Dialog dialog, SipRequest request, TransportInfo ti) {
		try {
			ServerTransaction st = new ServerTransaction(request, ti, serverTransactionCallbacksImpl);
			Transaction existedTrn = TransactionManager.addTransaction(st);
			if (existedTrn != null) {
				existedTrn.incomingMessage(request, ti);
			} else {
				st.setCallbacks(serverTransactionCallbacksImpl);
				// A null reason phrase is left to createResponse.
				SipResponse badRequest = SipUtil.createResponse(request, 400, null, null);
				phone.addSupported(badRequest);
				phone.addAllow(badRequest);
				st.sendResponse(badRequest);
			}
		} catch (SipException e) {
			Log.e(TAG, "bad request", e);
		}
	}
	@Override
	public void incomingPRACK(Dialog dialog, ServerTransaction prackTransaction, SipResponse ok) {
		// The PRACK and its 200 are handed to the listener, and no SDP is processed here.
		phone.phoneListener.incomingPRACK(this, prackTransaction.getInitialRequest(), ok);
	}
	@Override
	public void okResponse(Dialog dialog, SipResponse okResponse, TransportInfo ti) {
		try {
			SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
			byte[] ackBody = null;
			// Three cases follow. With no SDP in the 200, the call goes on with what is already in
			// place. With an offerless INVITE, the 200 holds the offer and the ACK carries our
			// answer. Otherwise the INVITE was our offer and the 200 is the answer.
			if (!MiniphoneUtils.hasSDPBody(okResponse)) {
				// OK without sdp - no better media description - perform stable call
				Log.e(TAG, "sdp negotiation: OK without SDP body");
			} else if (!MiniphoneUtils.hasSDPBody(invite)) {
				// client sent offerless INVITE, expect offer in OK, and answer in ACK
				// set null in returned value in the case of error (no common codecs)
				ackBody = sdp_receivedOffer_buildAnswer(okResponse.getBodyAsBytes());
				if (ackBody == null) {
					Log.e(TAG, "sdp negotiation: OK/ACK: no common codecs");
					hangup(true);
					return;
				}
			} else if (!sdp_ourOffer_recevedAnswer(invite.getBodyAsBytes(), okResponse.getBodyAsBytes())) {
				// in our offer invite - get answer from OK, the ACK body is necessary empty
				Log.e(TAG, "sdp negotiation: INVITE/OK: no common codecs");
				hangup(true);
				return;
			}
			// The ACK is sent even when the 200 had no SDP; ackBody stays null except in the
			// offerless case.
			dialog.sendACK(ackBody, "application/sdp");
			int statusCode = okResponse.getStatusCode();
			// Stored before the listener is told, so the listener can read the 200 through
			// getLastSipMessage.
			setLastSipMessage(okResponse);
			phone.phoneListener.callProgress(this, statusCode);
			
			if (areCodecsChanged()) {
				phone.phoneListener.changedRTP(this);
			}

		} catch (Exception e) {
			Log.e(TAG, "okResponse processing error", e);
			hangup(true);
		}
	}
	@Override
	public void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo ti) {
		int sc = response.getStatusCode();
		
		setLastSipMessage(response);
		phone.phoneListener.callProgress(this, sc);

		// A 100 is only reported to the listener, and the PRACK and SDP handling apply only to
		// other provisional responses.
		if (sc != 100) try {
			if (phone.getSupported100Rel() && PrackUtil.hasRequire100rel(response)) {
				Log.d(TAG, "18x require: 100 rel ----->  sendPRACK");
				// Skips the PRACK when one was already sent for this response, for example when
				// the 18x is retransmitted.
				if (!PrackUtil.doesPrackSend(dialog, response)) {
					dialog.getInitialTransaction().getInitialRequest();
					SipRequest prack = PrackUtil.buildPRACK(response);
					// Lets the PRACK be sent again with credentials if it is challenged.
					dialog.enableUpdateAuthentication();
					dialog.createClientTransaction(prack, clientCallbackForPRACK, this);
				}
			} 
			if (MiniphoneUtils.hasSDPBody(response)) {
				SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
				if (!MiniphoneUtils.hasSDPBody(invite)) {
					// The INVITE carried no offer, so SDP in the provisional response is ignored
					Log.w(TAG, "Ignore SDP: INVITE without SDP, and received provisional response with SDP");
				} else {
					// An 18x with SDP after our offer is treated as the answer, so media can be
					// set up before the 200.
					if (!sdp_ourOffer_recevedAnswer(invite.getBodyAsBytes(), response.getBodyAsBytes())) {
						// Thrown so that the catch below ends the call.
						throw new SipException("Received provisional response with wrong SDP");
					}
					if (areCodecsChanged()) {
						phone.phoneListener.changedRTP(this);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "provisionalResponse processing", e);
			hangup(true);
		}
	}
	@Override
	public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti) {
		Log.d(TAG, "OpenDialogCallbacks.incoming reinvite ACK");
		try {
			SipRequest reinvite = dialog.getReinviteTransaction().getInitialRequest();
			// Mirrors ack() for an offerless re-INVITE we answered, but here a failure is only
			// logged and the call is kept.
			if (!MiniphoneUtils.hasSDPBody(reinvite) && MiniphoneUtils.hasSDPBody(ack)) {
				ServerInviteTransaction sit = (ServerInviteTransaction)dialog.getReinviteTransaction();
				// in our OK/ACK negotiation received answer in ACK
				SipResponse ok = sit.getFinalResponse();
				if (!sdp_ourOffer_recevedAnswer(ok.getBodyAsBytes(), ack.getBodyAsBytes())) {
					throw new SipException("No common codec in OK/ACK negotiation");
				} 
				if (areCodecsChanged()) {
					phone.phoneListener.changedRTP(this);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "reinviteAck", e);
		}
	}
	@Override
	public void reinviteFail(Dialog dialog, boolean isReinvite, ReinviteFail reason, SipMessage message, TransportInfo ti) {
		Log.d(TAG, "OpenDialogCallbacks.reinvite fail " + reason); 
		
	}
	@Override
	public void reinviteOkResponse(Dialog dialog, boolean isReinvite, SipResponse okResponse, TransportInfo ti) {
		Log.d(TAG, "OpenDialogCallbacks.reinviteOkResponse");
		try {
			byte[] ackBody = null;
			boolean okHasBody = MiniphoneUtils.hasSDPBody(okResponse);
			
			SipRequest invite = dialog.getReinviteTransaction().getInitialRequest();
			// The same three cases as okResponse. The difference is that a failure is only logged,
			// the call stays up, and the ACK is still sent.
			if (MiniphoneUtils.hasSDPBody(invite) && okHasBody) {
				if (!sdp_ourOffer_recevedAnswer(invite.getBodyAsBytes(), okResponse.getBodyAsBytes())) {
					Log.e(TAG, "received OK with wrong SDP (no common codecs)");
				}
			} else if (okHasBody) {
				ackBody = sdp_receivedOffer_buildAnswer(okResponse.getBodyAsBytes());
				if (ackBody == null) {
					Log.e(TAG, "sdp negotiation: okResponse/ACK: no common codecs");
				}
			} else {
				Log.e(TAG, "received reinvite OK without body");
			}
			dialog.sendReinviteACK(ackBody, "application/sdp");
		} catch (Exception e) {
			Log.e(TAG, "reinvite ok response", e);
		}
		// Checked outside the try, so a change made before an exception is still reported.
		if (areCodecsChanged()) {
			phone.phoneListener.changedRTP(this);
		}
	}
	@Override
	public void reinviteRequest(Dialog dialog, boolean isReinvite, SipRequest request, TransportInfo ti) {
		Log.d(TAG, "OpenDialogCallbacks.incoming reINVITE");
		try {
			SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
			boolean hasBody = MiniphoneUtils.hasSDPBody(request); 
			byte[] okSdp = null;
			if (hasBody) {
				// make answer sdp (or set null)
				okSdp = sdp_receivedOffer_buildAnswer(request.getBodyAsBytes());
				if (okSdp == null) {
					SipResponse response488 = SipUtil.createResponse(request, 488, "Not Acceptable Here", null);
					response488.setWarning(new Warning(399, "ObleZo PUA", "No common media formats"));
					if (isReinvite) {
						dialog.sendReinviteResponse(response488);
					} else {
						dialog.sendUpdateResponse(response488);
					}
					return;
				} 
			} else if (isReinvite) {
				// in our OK add our sdp offer for received ACK
				okSdp = sdp_buildOffer();
			}
			if (okSdp != null) {
				ok.setBody(okSdp, "application/sdp");
			}
			if (isReinvite)	{
				dialog.sendReinviteResponse(ok);
			} else {
				dialog.sendUpdateResponse(ok);
			}
			if (hasBody && areCodecsChanged()) {
				phone.phoneListener.changedRTP(this);
			}
		} catch (Exception e) {
			Log.e(TAG, "reinviteRequest() callback", e);
		}
	}
	public void reject() throws SipException {
		reject(486);
	}
	public void reject(int statusCode) throws SipException {
		// A configured busy redirection takes precedence, so the given status code is not used in
		// that case.
		if (account.getCallRedirectionOnBusy() != null) {
			redirect(account.getCallRedirectionOnBusy(), "user-busy");
		} else {
			dialog.setCloseStatusCode(statusCode);
			dialog.close(true);
		}
	}
	/** send 302 */
	public void redirect(String redirectTo, String diversionReason) throws SipException {
		SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
		SipResponse response302 = SipUtil.createResponse(invite, 302, "Moved Temporarily", null);
		
		NameAddress contactNA = MiniphoneUtils.getCallAddressNA(redirectTo, getAccount());
		Contact contact = new Contact(contactNA);
		response302.setContact(contact);
		
		if (diversionReason != null) {
			// The Diversion records the originally called address, taken from the INVITE's request
			// URI, with the given reason.
			Diversion diversion = new Diversion(invite.getRequestURL(), diversionReason);
			response302.addHeader(diversion, true);
		} 
		dialog.sendResponse(response302);
		
		// terminate dialog
		terminated(dialog, DialogSubstate.SEND_NON_OK, null, null);
	}
	@Override
	public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti) {
		// True for any response that ended the dialog. The 3xx case below can still turn it into a
		// new call.
		boolean reasonIsBadResponse = (message != null && message.isResponse());
		// Redirection response received
		if (reasonIsBadResponse && ((SipResponse)message).isStatusCode3xx()) {
			try {
				Contact[] contacts = message.getContacts();
				String[] selections = new String[contacts.length];
				for (int i = 0; i < contacts.length; i++) {
					selections[i] = contacts[i].getBody();
				}

				// The listener picks an index into selections; -1 declines, and the session then
				// ends as a normal failed call.
				int chose = phone.phoneListener.redirectConfirmation(this, selections);
				if (chose != -1) {
					Diversion[] diversions = message.getDiversions();
					recall(selections[chose], diversions);
					// The session is reused for the new call, so it is neither freed nor reported
					// as terminated.
					return;
				}
			} catch (SipException e) {
				Log.e(TAG, "error during redirection", e);
			}
		} 
		// On a proceeding timeout the pending INVITE is cancelled before the session is released.
		if (reason == DialogSubstate.PROCEEDING_TIMEOUT) {  
			try {
				ClientInviteTransaction cit = (ClientInviteTransaction)dialog.getInitialTransaction();
				cit.sendCancel();
			} catch (Exception e) {
				Log.e(TAG, "Can't send CANCEL on response timeout", e);
			}
		}
		
		Log.d(TAG, "release SIP session:" + toString());
		phone.freeSession(this);  
		
		Log.d(TAG, "OpenDialogCallbacks.terminated " + reason);
		
		// Reasons reported: 2 for a proceeding timeout, 1 for a response timeout, 3 for any other
		// ending response, 4 for a BYE or CANCEL request, and 5 for everything else.
		if (reason == DialogSubstate.PROCEEDING_TIMEOUT) {
			phone.phoneListener.terminated(this, 2);
		} else if (reason == DialogSubstate.RESPONSE_TIMEOUT) {
			phone.phoneListener.terminated(this, 1);
		} else if (reasonIsBadResponse) {
			phone.phoneListener.terminated(this, 3);
		} else if (message != null && message.isRequest() && ("BYE".equals(((SipRequest)message).getMethod()) ||
				"CANCEL".equals(((SipRequest)message).getMethod()))) {
			phone.phoneListener.terminated(this, 4);
		} else {
			phone.phoneListener.terminated(this, 5);
		}
	}
	public void recall(String callTo, Diversion[] diversions) throws SipException {
		Dialog currentDialog = getDialog();
		if (currentDialog != null) {
			// Passes false, so closing the old dialog is not treated as a local hangup.
			currentDialog.close(false);
		}

		// The new INVITE keeps any Diversion headers from the redirect response.
		SipRequest invite = phone.buildInvite(account, callTo, null);
		if (diversions != null) {
			invite.setDiversions(diversions);
		}
		
		TransportInfo ti = MiniphoneUtils.getTransportInfo(account, invite.getRequestURL());
		
		byte[] offerSDP = null;
		try {
			// If the offer cannot be built, the error is only logged and the INVITE is sent with a
			// null body.
			offerSDP = sdp_buildOffer();
		} catch (SDPException e) {
			Log.e(TAG, "makeCall: can't build offer sdp", e);
		}
		invite.setBody(offerSDP, "application/sdp");

		// The session keeps its index, so the new call uses the same RTP ports as the old one.
		currentDialog = Dialog.createClientDialog(invite, ti, null, this, false);
		setDialog(currentDialog);
		// Set callbacks
		currentDialog.setClientAuthenticationCallbacks(this);
		currentDialog.setClientDialogCallbacks(this);
		currentDialog.setOpenDialogCallbacks(this);

		// Callbacks are registered first, so no early response can arrive before this session is
		// set to handle it.
		currentDialog.startClientDialog();
	}
	public DialogState getState() {
		// With no dialog yet, the session reports CREATED.
		return (dialog != null) ? dialog.getState() : DialogState.CREATED;
	}
	public String getStateName() {
		return dialog != null ? dialog.getState().name() : "CREATED";
	}
	/** send 180 */
	public boolean ringing() throws SipException {
		SipRequest invite = getInitialRequest();
		
		String toTag = getDialog().getDialogId().getLocalTag();
		// Unlike accept and callProgress, a 180 only gets a new To tag when the phone is set to
		// add one in ringing.
		if (toTag == null && phone.isAddToTagInRinging()) {
			toTag = MiniphoneUtils.generateTag();
		}
		
		SipResponse ringing = SipUtil.createResponse(invite, 180, "Ringing", toTag);
		dialog.sendResponse(ringing);
		return true;
	}
	/** send 183 */
	public boolean callProgress() throws SipException, SDPException {
		SipRequest invite = getInitialRequest();
		
		String toTag = getDialog().getDialogId().getLocalTag();
		if (toTag == null) {
			toTag = MiniphoneUtils.generateTag();
		}

		SipResponse resp183 = SipUtil.createResponse(invite, 183, "call progress", toTag);
		phone.addAllow(resp183);
		phone.addSupported(resp183);
		
		boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
		// When the INVITE carried an offer, the 183 carries our answer so early media can start;
		// an offerless INVITE gets a 183 without SDP.
		if (inviteHasBody) {
			// make answer sdp (or set null)
			byte[] answerSDP = sdp_receivedOffer_buildAnswer(invite.getBodyAsBytes());
			if (answerSDP == null) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, "ObleZo", "No common media formats"));
				dialog.sendResponse(response488);
				// Unlike accept, this path reports reason 1 to the listener.
				phone.phoneListener.terminated(this, 1);
				return false;
			} 
			resp183.setBody(answerSDP, "application/sdp");
		} 
			
		// add contact
		TransportInfo ti = getInitialTI();
		String userName = account.getUserName();
		Contact contact = TransportManager.getLocalContact(ti, userName);
		resp183.setContact(contact);
		
		dialog.sendResponse(resp183);
		
		if (areCodecsChanged()) {
			phone.phoneListener.changedRTP(this);
		}
		return true;
	}
	public String toFullString() {
		// Lists only the audio and DTMF codecs that are in use.
		StringBuffer sb = new StringBuffer();
		
		sb.append("Session ").append(dialog);
		sb.append('\n');
		
		sb.append("Audio:").append(usingAudioCodecs).append('\n');
		sb.append("Dtmf:").append(usingDtmfCodecs).append('\n');
		
		return sb.toString();
	}
}

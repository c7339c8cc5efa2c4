/*
 * Runs the client side of a SIP INVITE transaction. Each response passed to incomingMessage moves
 * the transaction to PROCEEDING, COMPLETED or TERMINATED and is forwarded to the callbacks. A
 * provisional response stops INVITE retransmission and arms a timeout, which uses a separate
 * interval after an 18x. A 2xx terminates the transaction and removes it from TransactionManager.
 * A 3xx-6xx gets an ACK built from the initial request; it is stored per To tag and resent for
 * each retransmitted final response. The static defaults are copied into each instance when it is
 * created, so changing them affects only transactions created afterwards.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * Client side INVITE transaction
 */
public class ClientInviteTransaction extends ClientTransaction {
    private static final long serialVersionUID = -7216659897075109891L;

	/**
	 * Default time in ms that a completed INVITE transaction is kept before removal; the
	 * constructor copies it into liveAfterCompletedInterval.
	 */
	static int INVITE_LIVE_AFTER_COMPLETED_INTERVAL = 32000;
    static int RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = 120000;  // after 18x (ringing) responses
    
	public static int getDefaultInviteLiveAfterCompletedInterval(){
		return INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
	}
	
	public static void setDefaultInviteLiveAfterCompletedInterval(int ms){
		// Existing transactions keep the value they copied at construction; only later ones see
		// the new default.
		INVITE_LIVE_AFTER_COMPLETED_INTERVAL = ms;
	}
	
	public static int getDefaultResponseTimeoutAfterRinging(){
		return RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;
	}
	
	public static void setDefaultResponseTimeoutAfterRinging(int ms){
		RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = ms;
	}
    
    int responseTimeoutAfterRingingResponseInterval = RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;
    /**
     * Set by the first 18x, so further 18x responses do not restart the ringing timeout.
     */
    boolean wasRingingResponse = false; 
    
    /**
     * Creates new client INVITE transaction, but it is not started
     * 
     * @param initialRequest request that initiate transaction
     * @param initialRequestTI TransportInfo to send initial request 
     * @param callbacks transaction callbacks
     * @throws SipException
     */
	public ClientInviteTransaction(SipRequest initialRequest, TransportInfo initialRequestTI, ClientTransactionCallbacks callbacks)
			throws SipException {
		super(initialRequest, initialRequestTI, callbacks);
		liveAfterCompletedInterval = INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
	}

	@Override
	public boolean isInviteTransaction(){
		return true;
	}

	
	public void setResponseTimeoutAfterRinging(int timeout){
		responseTimeoutAfterRingingResponseInterval = timeout;
	}

	public int getResponseTimeoutAfterRinging(){
		return responseTimeoutAfterRingingResponseInterval;
	}
	
	@Override
	public void copyTimeoutsFrom(Transaction trn) {
		super.copyTimeoutsFrom(trn);
		// The cast throws ClassCastException unless trn is also a ClientInviteTransaction.
		ClientInviteTransaction cit = (ClientInviteTransaction)trn;
		responseTimeoutAfterRingingResponseInterval = cit.responseTimeoutAfterRingingResponseInterval;
	}

	
    /**
     * Process incoming response (or retransmitted response).
     * Incoming requests are ignored.
     * 
     * @param message the response message
     * @param transportInfo transport on what response has been received
     * @throws SipException
     */
    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
    	
    	if (message instanceof SipRequest){
			Log.e("Transaction", "ClientInviteTransaction: incoming request is ignored !\nRequest:" + message.toString());
			return;
		}
		SipResponse response = (SipResponse)message;
    		
        wasResponse = true;
        
        // Any response, including a retransmitted one, ends retransmission of the INVITE.
        stopTransmissionJob();

        
        int statusCode = response.getStatusCode();
        
        String toTag = response.getTo().getTag();
        
        if (statusCode >= 100 && statusCode < 200){
        	// Only the first provisional response, arriving in TRYING or earlier, enters
        	// PROCEEDING. For example, 100 arms the provisional timeout, then a later 180 takes
        	// the else-if branch and re-arms the timer once with the ringing interval.
        	if (state.ordinal() <= TransactionState.TRYING.ordinal()){
        		setState(TransactionState.PROCEEDING, ClientSubstate.RECEIVE_1xx);
        		
        		if (response.isStatusCode18x()){
        			startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
        			wasRingingResponse = true;
        		}else{
        			startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);
        		}
        		
        		// A CANCEL requested before any provisional response arrived is held until now.
        		if (cancelState == CancelState.CANCEL_WILL_BE_SEND){
        			createCancelTransaction();
        		}
        		
        	}else if (response.isStatusCode18x() && !wasRingingResponse){
    			startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
    			wasRingingResponse = true;
        	}
        	
        	
            if (Log.isLoggable("Transaction", Log.DEBUG))
                Log.d("Transaction", toString(false) + " got provisional response: " + response.toShortString(true));
			// Provisional responses that arrive after a final response are not reported.
			if (state.ordinal() < TransactionState.COMPLETED.ordinal())
				callbacks.response(this, response, transportInfo);

			
		}else if (statusCode >= 200 && statusCode <= 299){
       		// 2xx responses are deduplicated by To tag; a repeat with a known tag only increments
       		// receiveRetransmissions.
       		SavedInviteResponse sir = getSavedInviteResponse(toTag);
        	if (sir == null)
        		responsesTable.add(new SavedInviteResponse(toTag, response));
        	
			// No ACK is built or sent here for a 2xx; the transaction simply ends.
			setState(TransactionState.TERMINATED, ClientSubstate.RECEIVE_OK);
			TransactionManager.removeTransaction(this);
        	
			if (sir == null){
	            if (Log.isLoggable("Transaction", Log.DEBUG))
	                Log.d("Transaction", toString(false) + " got response 2xx (transaction terminated): " + response.toString());
				callbacks.response(this, response, transportInfo);
			}else{
				Log.d("Transaction", toString(false) + " DUPLICATE 2xx response - ignored");
				receiveRetransmissions++;
			}
		}else{
			// The state is captured before setState overwrites it, so the callback test below can
			// tell a first final response from a retransmitted one.
			TransactionState prevState = state;
			// Both 401 and 407 map to the RECEIVE_407 substate.
			setState(TransactionState.COMPLETED, (statusCode == 401 || statusCode == 407) ? ClientSubstate.RECEIVE_407 : ClientSubstate.RECEIVE_NON_OK);
			
			stopTimeoutJob();

       		SavedInviteResponse sir = getSavedInviteResponse(toTag);
        	// First final response with this To tag: build the ACK, store it, send it, then notify
        	// the callbacks.
        	if (sir == null){
        		sir = new SavedInviteResponse(toTag, response);
        		try{
        			sir.ack = SipUtil.buildACK(initialRequest, response);
        			if(SipCryptography.hasEncrypted(initialRequest))
        			{
        				SipCryptography.setEncrypted(sir.ack);
        			}
	    			// A Content-Length header is forced on stream transports or when
	    			// useAlwaisContentLength is set.
	    			if (initialRequestTI.isStream() || useAlwaisContentLength)
	    				sir.ack.forceContentLength();
        			sir.ackTI = initialRequestTI;
        		}catch (SipException e){
        			setState(TransactionState.TERMINATED, ClientSubstate.BUILD_ACK_ERROR);
        			TransactionManager.removeTransaction(this);
        			Log.e("Transaction", toString(false) + " can't build ack to 300-699 final response:" + e);
        			return;
    			}
    			responsesTable.add(sir);
    			
				TransportManager.sendMessage(sir.ack, sir.ackTI, 2);
				
				// On a stream transport the transaction ends at once. Otherwise it stays alive for
				// liveAfterCompletedInterval so that retransmitted final responses can still be
				// answered.
				if (initialRequestTI.isStream()){
					setState(TransactionState.TERMINATED, null);
					TransactionManager.removeTransaction(this);
				}else{
					if (removeTransactionJob == null)
						startRemoveTransactionJob(liveAfterCompletedInterval);
				}
				 
	            if (Log.isLoggable("Transaction", Log.DEBUG))
	                Log.d("Transaction", toString(false) + " got 3xx-6xx response: " + response.toString());
				// This checks prevState rather than state, because state has already been set to
				// COMPLETED above.
				if (prevState.ordinal() < TransactionState.COMPLETED.ordinal())
					callbacks.response(this, response, transportInfo);
				else
					receiveRetransmissions++;
				
			}else{
				// A known To tag means a retransmitted final response: the stored ACK is resent
				// and the callbacks are not called.
				sendRetransmissions++;
				TransportManager.sendMessage(sir.ack, sir.ackTI, 2);
			}
			
		}
    	
    }
    
    /**
     * The cast relies on every entry in responsesTable being a SavedInviteResponse, which holds
     * for entries added in this class.
     */
    private SavedInviteResponse getSavedInviteResponse(String toTag){
    	return (SavedInviteResponse)getSavedResponse(toTag);
    }
    
    /**
     * Keeps the ACK and its transport alongside the final response, so a retransmission is
     * answered without rebuilding the ACK.
     */
    public static class SavedInviteResponse extends SavedResponse{
    	public SipRequest ack;
    	public TransportInfo ackTI;
    	
    	public SavedInviteResponse(String toTag, SipResponse finalResponse) {
    		super(toTag, finalResponse);
		}
    }
    
    /**
     * Factory method to create INVITE client transaction
     * 
     * @param request initial request
     * @param transportInfo TransportInfo for initial request
     * @param ctc transaction callbacks
     * @param startSend true for start sending initial request
     * @param userData user data attached to the transaction
     * @return new INVITE client transaction
     * @throws SipException
     */
    public static ClientInviteTransaction create(SipRequest request,
			TransportInfo transportInfo,
			ClientTransactionCallbacks ctc,
			boolean startSend,
			Object userData) throws SipException {
		String method = request.getMethod();
		// Non-INVITE methods are rejected. The generic factory's result is then cast, so for
		// INVITE it must return a ClientInviteTransaction.
		if (!method.equals("INVITE"))
			throw new IllegalArgumentException("Can't create client transaction for method " + method);
		
		return (ClientInviteTransaction)ClientTransaction.create(request, transportInfo, ctc, startSend, userData);
	}

}

/*
 * Exposes the default timer values of the transaction classes to JMX. Each getter and setter reads
 * or writes one static default on ServerTransaction, ServerInviteTransaction, ClientTransaction or
 * ClientInviteTransaction. No value is validated or converted here, so what zero or a negative
 * number does is decided by those classes. Because the defaults are static, every instance of this
 * bean and the rest of the stack share one set of values.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;

/**
 * Control of transactions timeouts.
 * Effects only subsequently created transactions
 *
 */

public class JmxTransactionTimeouts implements JmxTransactionTimeoutsMBean {

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultLiveWithoutSendAnswerInterval()
	 */

	public int getServerDefaultLiveWithoutSendAnswerInterval() {
		// Reads the default held on ServerTransaction. The setter below writes the same default,
		// so a get after a set returns the value set unless another caller changed it in between.
		return ServerTransaction.getDefaultLiveWithoutSendAnswerInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultLiveWithoutSendAnswerInterval(int)
	 */

	public void setServerDefaultLiveWithoutSendAnswerInterval(int ms) {
		// The ms value is forwarded unchanged, with no range check.
		ServerTransaction.setDefaultLiveWithoutSendAnswerInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultLiveAfterCompletedInterval()
	 */

	public int getServerDefaultLiveAfterCompletedInterval() {
		// Like the no-answer interval above, this default is read from ServerTransaction, not
		// ServerInviteTransaction.
		return ServerTransaction.getDefaultLiveAfterCompletedInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultLiveAfterCompletedInterval(int)
	 */

	public void setServerDefaultLiveAfterCompletedInterval(int ms) {
		ServerTransaction.setDefaultLiveAfterCompletedInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultFirstRetransmissionInterval()
	 */

	public int getServerDefaultFirstRetransmissionInterval() {
		// From here through the live-after-confirmed pair, every server default is read from and
		// written to ServerInviteTransaction.
		return ServerInviteTransaction.getDefaultFirstRetransmissionInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultFirstRetransmissionInterval(int)
	 */

	public void setServerDefaultFirstRetransmissionInterval(int ms) {
		// First and maximum retransmission intervals are set by separate calls, and nothing here
		// compares them, so a first value larger than the maximum is passed on as is.
		ServerInviteTransaction.setDefaultFirstRetransmissionInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultMaxRetransmissionInterval()
	 */

	public int getServerDefaultMaxRetransmissionInterval() {
		return ServerInviteTransaction.getDefaultMaxRetransmissionInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultMaxRetransmissionInterval(int)
	 */

	public void setServerDefaultMaxRetransmissionInterval(int ms) {
		ServerInviteTransaction.setDefaultMaxRetransmissionInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultAckTimeoutInterval()
	 */

	public int getServerDefaultAckTimeoutInterval() {
		// The ACK timeout default is also held on ServerInviteTransaction.
		return ServerInviteTransaction.getDefaultAckTimeoutInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultAckTimeoutInterval(int)
	 */

	public void setServerDefaultAckTimeoutInterval(int ms) {
		ServerInviteTransaction.setDefaultAckTimeoutInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getServerDefaultLiveAfterConfirmedInterval()
	 */

	public int getServerDefaultLiveAfterConfirmedInterval() {
		// This default is distinct from the live-after-completed value kept on ServerTransaction
		// above; each has its own getter and setter.
		return ServerInviteTransaction.getDefaultLiveAfterConfirmedInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setServerDefaultLiveAfterConfirmedInterval(int)
	 */

	public void setServerDefaultLiveAfterConfirmedInterval(int ms) {
		ServerInviteTransaction.setDefaultLiveAfterConfirmedInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultFirstRetransmissionInterval()
	 */

	public int getClientDefaultFirstRetransmissionInterval() {
		// The client defaults from here through the live-after-completed pair are held on
		// ClientTransaction.
		return ClientTransaction.getDefaultFirstRetransmissionInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultFirstRetransmissionInterval(int)
	 */

	public void setClientDefaultFirstRetransmissionInterval(int ms) {
		ClientTransaction.setDefaultFirstRetransmissionInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultMaxRetransmissionInterval()
	 */

	public int getClientDefaultMaxRetransmissionInterval() {
		return ClientTransaction.getDefaultMaxRetransmissionInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultMaxRetransmissionInterval(int)
	 */

	public void setClientDefaultMaxRetransmissionInterval(int ms) {
		// As on the server side, this maximum is set apart from the first interval, with no
		// cross-check.
		ClientTransaction.setDefaultMaxRetransmissionInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultResponseTimeoutInterval()
	 */

	public int getClientDefaultResponseTimeoutInterval() {
		return ClientTransaction.getDefaultResponseTimeoutInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultResponseTimeoutInterval(int)
	 */

	public void setClientDefaultResponseTimeoutInterval(int ms) {
		// Forwarded unchanged, like every other setter in this class.
		ClientTransaction.setDefaultResponseTimeoutInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultResponseTimeoutAfterTrying()
	 */

	public int getClientDefaultResponseTimeoutAfterTrying() {
		return ClientTransaction.getDefaultResponseTimeoutAfterTrying();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultResponseTimeoutAfterTrying(int)
	 */

	public void setClientDefaultResponseTimeoutAfterTrying(int ms) {
		// The after-trying default is written through its own setter, separate from the plain
		// response timeout above.
		ClientTransaction.setDefaultResponseTimeoutAfterTrying(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultLiveAfterCompletedInterval()
	 */

	public int getClientDefaultLiveAfterCompletedInterval() {
		return ClientTransaction.getDefaultLiveAfterCompletedInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultLiveAfterCompletedInterval(int)
	 */

	public void setClientDefaultLiveAfterCompletedInterval(int ms) {
		// This value goes to ClientTransaction. The invite variant below is a separate default
		// read and written through ClientInviteTransaction.
		ClientTransaction.setDefaultLiveAfterCompletedInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultInviteLiveAfterCompletedInterval()
	 */

	public int getClientDefaultInviteLiveAfterCompletedInterval() {
		// Both remaining client defaults are read through ClientInviteTransaction.
		return ClientInviteTransaction.getDefaultInviteLiveAfterCompletedInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultInviteLiveAfterCompletedInterval(int)
	 */

	public void setClientDefaultInviteLiveAfterCompletedInterval(int ms) {
		ClientInviteTransaction.setDefaultInviteLiveAfterCompletedInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#getClientDefaultResponseTimeoutAfterRinging()
	 */

	public int getClientDefaultResponseTimeoutAfterRinging() {
		return ClientInviteTransaction.getDefaultResponseTimeoutAfterRinging();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransactionTimeoutsMBean#setClientDefaultResponseTimeoutAfterRinging(int)
	 */

	public void setClientDefaultResponseTimeoutAfterRinging(int ms) {
		// Forwarded unchanged, with no range check.
		ClientInviteTransaction.setDefaultResponseTimeoutAfterRinging(ms);
	}

}

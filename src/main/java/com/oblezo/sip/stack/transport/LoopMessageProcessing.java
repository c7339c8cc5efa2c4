/*
 * Runnable carrying one SIP message and its transport info; run bumps the loop transport's
 * received counter, then passes the message to the shared core handler.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;

public class LoopMessageProcessing implements Runnable {

	private SipMessage message;
	private TransportInfo ti;
	
	public LoopMessageProcessing(SipMessage message, TransportInfo ti) {
		this.message = message;
		this.ti = ti;
	}
	
	@Override
	public void run() {
		try {
			LoopTransport.receiveMessagesNumber.incrementAndGet();
			
			TransportManager.core.incomingMessage(message, ti);
		} 
		catch (Throwable e) {
			Log.e(LoopTransport.TAG, "LoopTransport executor, exception during processing sip message: ----------\r\n" + 
					message.toString() + "\r\n--------------\r\n" , e);		
		}
	}
}

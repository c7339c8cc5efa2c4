/*
 * Runs a worker loop that takes received UDP packets from a UdpQueue, decrypts those
 * SipCryptography flags as encrypted, parses them into a locked and checked SipMessage, and passes
 * it to TransportManager.core.incomingMessage. A null from the queue ends the loop. When parsing
 * fails, short keep-alive packets are only logged at debug level, and other packets are logged as
 * errors. If the failed message had already parsed as a request, a 400 response is sent back along
 * its top Via.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;

// Takes received UDP packets from the queue, parses them
// and passes the messages on for processing.
class UdpParserThread extends Thread
{
	private static final String TAG_PARSER = "UdpParser";
	private static final String TAG_PARSER_ADD = "UdpParserAdd";
	
	/**
	 * Shared counter giving each new thread a distinct name suffix, e.g. UdpParserThread#0, then
	 * #1.
	 */
	static int incrementValue = 0;
	
	private final UdpQueue udpQueue;
	
	UdpParserThread( UdpQueue udpQueue) {
		super( "UdpParserThread#" + incrementValue++);
		this.udpQueue = udpQueue;
	}

    public void run()
    {
    	 if ( Log.isLoggable(TAG_PARSER_ADD, Log.DEBUG))
			Log.d(TAG_PARSER_ADD, getName() + " started");
         
         for(;;) {
		// get received byte array in queue
			TransportInfo transportInfo = udpQueue.get();
			// Null from the queue is the stop signal; the thread exits after logging.
			if ( transportInfo == null)
				break;
            
			byte[] packet = (byte[])(transportInfo.getData());
	    	boolean isEncrypted = SipCryptography.isEncrypted(packet);
			if ( isEncrypted) {
				SipCryptography cryptograph = SipCryptography.getInstance();
				packet = cryptograph.decrypt( packet);
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream( packet);
            // The local packet and the stream still hold the bytes, so parsing and the error
            // logging below are unaffected.
            transportInfo.setData(null); // gc--;
			
			// Declared outside the try so the catch can tell whether headers parsed: if
			// parseHeaders threw, this stays null and no 400 is attempted.
			SipMessage message = null;
			try {
				message = SipMessage.parseHeaders( bais, false);
				message.parseBody(bais);
                if ( isEncrypted)
                	SipCryptography.setEncrypted(message);
                message.lock();
                // A failure here also reaches the catch, so a request that parsed but fails the
                // check still gets a 400.
                message.messageCheck();

                if ( Log.isLoggable(TAG_PARSER, Log.DEBUG))
    			    Log.d(TAG_PARSER,  "--> --> Received " + transportInfo + " message: --> -->\n" + message.toString());
                else if ( Log.isLoggable(TAG_PARSER, Log.INFO))
                    Log.i(TAG_PARSER, "Received " + transportInfo + " message:" + message.toShortString(true));
                
                if ( message.isRequest()) {
                	TransportManager.checkViaReceived((SipRequest)message, transportInfo);
                }
			}
            catch ( Throwable t) {
            	if ( isKeepAliveMessage(packet)) {
            		if ( Log.isLoggable(TAG_PARSER, Log.DEBUG))
            			Log.d(TAG_PARSER, getName() + " Seems keep alive message: ### " + viewFilter(packet) + " ###");
            	} else {
            		Log.e(TAG_PARSER, getName() + " Parsing Error, Message is: ### " + viewFilter(packet) + " ###");
            	}
            	
				try {
					// Only requests are answered; a malformed response is just logged and dropped.
					if ( message != null && message.isRequest()) {
						SipResponse response400 = SipUtil.buildResponse400((SipRequest)message);
						Via topVia = message.getVia(true);
						TransportInfo viaTI = TransportManager.createResponseTI(topVia, transportInfo);
						UdpTransport.sendMessage(response400, viaTI, 0);
					} 
				} catch ( Throwable exc) {
					Log.e(TAG_PARSER, "can't send 400 Bad Response", t);
				}
				continue;
            }
			
			// A separate try, so a processing failure is logged with the raw packet but does not
			// stop the loop.
			try {
				TransportManager.core.incomingMessage( message, transportInfo);
			}
			catch ( Throwable t) {
                Log.e(TAG_PARSER, getName() + " Exception during processing sip message: ----------\r\n" +
					new String(packet) + "\r\n--------------\r\n", t);
			}
         }// for
            
        if ( Log.isLoggable(TAG_PARSER_ADD, Log.DEBUG))
		    Log.d(TAG_PARSER_ADD, getName() + " stopped");
    }
    
    /**
     * Puts the packet on one log line, e.g. "A\r\nB" becomes "A~.B".
     */
    private static String viewFilter( byte[] packet) {
    	return new String(packet)
    				.replace('\n', '.')
    				.replace('\r', '~');
    }
    
    /**
     * True when the packet has at most 10 bytes, all CR, LF or zero, e.g. the 4 bytes "\r\n\r\n";
     * an empty packet also counts.
     */
    private static boolean isKeepAliveMessage( byte[] packet) {
    	if ( packet.length <= 10) {
    		for( int i = 0; i < packet.length; i++) {
    			byte ch = packet[i];
    			if ( ch != '\r' && ch != '\n' && ch != 0) {
    				return false;
    			}
    		}
    		
    		return true;
    	}
    	
    	return false;
    }
}// class UdpParserThread

/*
 * Timer job that resends one SIP message through TransportManager with a growing delay. Each
 * process call counts a transmission, sends the message while the counter is within its maximum,
 * then doubles the interval up to maxInterval and returns it. Once the maximum is passed it
 * returns 0 and sends nothing. The short constructor starts the counter at 1, so the first send is
 * counted before the job ever runs. Callers may change the limit or jump to the maximum interval
 * between runs.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.MVTimerJob;

public class TransmissionJob extends MVTimerJob 
{
    SipMessage sipMessage;
    TransportInfo transportInfo;
    int interval;
    int maxInterval;
    int transmissionCounter;
    int maxTransmissionCounter;

    public TransmissionJob ( SipMessage message,  TransportInfo ti,
                int interval, int maxInterval, int maxTransmissionCounter) 
    {
        this(
            message, 
            ti, 
            interval, 
            maxInterval, 
            1 /* transmissionCounter */, 
            maxTransmissionCounter
        );
    }
    
    public TransmissionJob ( SipMessage message, 
    						    TransportInfo ti,
                                int interval, 
                                int maxInterval, 
                                int transmissionCounter, 
                                int maxTransmissionCounter) 
    {
        super(true, false);
        this.sipMessage = message;
        this.transportInfo = ti;
        this.interval = interval;
        this.maxInterval = maxInterval;
        this.transmissionCounter = transmissionCounter;
        this.maxTransmissionCounter = maxTransmissionCounter;
    }

    /**
     * Retransmissions so far, excluding the first send and capped at the limit; with a maximum of
     * 7, counter 3 gives 2 and counter 9 gives 6.
     */
    public int getRetransmissionNumber() {
        return Math.min(transmissionCounter, maxTransmissionCounter)-1;
    }

    public long process() {
        long timeout;
        
        // Incrementing before the check means that with a maximum of 3 and a counter starting at
        // 1, two calls resend (counter 2 and 3) and the third call returns 0.
        if (++transmissionCounter > maxTransmissionCounter) {
            timeout = 0;
        } else {
        
			try {
			    TransportManager.sendMessage(sipMessage, transportInfo, 0);
			} catch(SipException se) { 
			}
			
			// Example: interval 500 with maximum 4000 returns 1000, 2000, 4000, 4000 on successive
			// calls; after setIntervalToMax it stays at the maximum.
			if (interval < maxInterval)
			    interval = Math.min(2*interval, maxInterval);
			timeout = interval;
        }
        
        return timeout;
    }

    public void setIntervalToMax() {
        interval = maxInterval;
    }
    
    public void setMaxTransmissionCounter(int maxCounter) {
        this.maxTransmissionCounter = maxCounter;
    }
    
    public String toString() {
    	String str;
        if (this.isCancelled()) {
            str = " Transmission: canceled";
        } else {
        	StringBuffer sb = new StringBuffer();
        	
        	sb.append(" Transmission: ");
        	sb.append(sipMessage.toShortString(true));
        	sb.append(" (").append(transmissionCounter).append(")");
        	
         	str = sb.toString();
        }
        
        return str;
    }

	public SipMessage getMessage() {
		return sipMessage;
	}
	
	public TransportInfo getTransportInfo() {
		return transportInfo;
	}

	public int getInterval() {
		return interval;
	}

	public int getMaxInterval() {
		return maxInterval;
	}

	public int getTransmissionCounter() {
		return transmissionCounter;
	}

	public int getMaxTransmissionCounter() {
		return maxTransmissionCounter;
	}
    
}// class TransmissionJob

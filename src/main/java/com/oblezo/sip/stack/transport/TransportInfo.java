/*
 * Routing state for one peer: an ordered list of remote endpoints with a cursor, plus one listen
 * point per transport. An endpoint counts as usable only when a listen point for its transport is
 * set and not closed. The search methods move the cursor to the next usable endpoint, leaving it
 * at -1 or restoring it when none is found. Clone copies both arrays, so a copy can change its
 * endpoints or listen points without touching the original, though the elements are shared.
 * Equality and hashing look only at the current endpoint and its listen point's local host.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;

import java.io.Serializable;
import java.net.InetAddress;

public class TransportInfo implements Cloneable, Serializable
{
    static final long serialVersionUID = 9037810023003L;

    // remote address can have many IP addresses.
    TransportHostPort[] remoteAddresses;
    /**
     * Cursor into remoteAddresses; starts at 0, and becomes -1 after a failed forward search.
     */
    int remoteIndex;
    
    /**
     * One slot per Transport constant, indexed by ordinal, so each transport holds at most one
     * listen point.
     */
    ListenPoint[] listenPoints = new ListenPoint[Transport.values().length];
    
    // for internal needs, not serialized
    transient Object data;
	
    public TransportInfo() {
    }
    
    public TransportInfo(TransportHostPort remoteAddresses) {
        setRemoteAddress(remoteAddresses);
    }
    
    /**
     * The listen point's transport also becomes the remote address's transport, and the listen
     * point is registered in that slot.
     */
    public TransportInfo(InetAddress remoteHost, int remotePort, ListenPoint listenPoint) {
    	remoteIndex = 0;
        remoteAddresses = new TransportHostPort[] {
        		new TransportHostPort(listenPoint.getTransport(), remoteHost, remotePort)};
        setListenPoint(listenPoint);
    }
    
    public TransportInfo(TransportHostPort[] remoteAddresses) {
        this.remoteAddresses = remoteAddresses;
    }

    public void setRemoteAddresses( TransportHostPort[] rp) {
        this.remoteAddresses = rp;
    }

    public void setRemoteAddress( TransportHostPort rp) {
        this.remoteAddresses = new TransportHostPort[] { rp };
    }

    public TransportHostPort[] getRemoteAddresses() {
        return this.remoteAddresses;
    }
    
    public boolean hasCurrentRemoteAddress() {
    	return remoteAddresses != null && remoteIndex >= 0 && remoteIndex < remoteAddresses.length;
    }

    public boolean isValidCurrentRemoteAddress() {
        return hasCurrentRemoteAddress() 
        		&& hasListenPoint(remoteAddresses[remoteIndex].transport);
    }

    /**
     * Same checks as isValidCurrentRemoteAddress, but throws SipException naming which one failed:
     * null list, cursor out of range, or no open listen point.
     */
    public void checkCurrentRemoteAddress() throws SipException {
    	if ( remoteAddresses == null)
    		throw new SipException("TransportInfo: remoteAddress is null");
    	
    	if ( remoteIndex < 0|| remoteIndex >= remoteAddresses.length)
    		throw new SipException("TransportInfo: not set current remote address, ix=" + 
    				remoteIndex + " is out of range: 0.." + (remoteAddresses.length-1));
    	
		TransportHostPort address = remoteAddresses[remoteIndex];
		if ( !hasListenPoint(address.getTransport()))
			throw new SipException("TransportInfo: not set listen point for " + address);
    }
    
    public TransportHostPort getCurrentRemoteAddress() {
        return hasCurrentRemoteAddress() ? remoteAddresses[remoteIndex] : null;
    }

    public TransportInfo changeCurrentRemoteAddress(
    		Transport transport, InetAddress host, int port) {
    	 if ( !hasCurrentRemoteAddress())
    		 throw new IllegalStateException("no current remote address");
    	 
     	// The clone has its own copy of the array, so replacing the slot below leaves this
     	// instance unchanged; the cursor keeps the same index.
     	TransportInfo changedTI = (TransportInfo)this.clone();
    	
    	changedTI.remoteAddresses[remoteIndex] = new TransportHostPort(transport, host, port);
    	return changedTI;
    }
    
    // returns count of remote addresses whose transport is specified.
    public int getTransportUsage( Transport transport) {
    	int counter;
    	
    	if ( remoteAddresses == null)
    		counter = 0;
    	else {
    		counter = 0;
    		for ( TransportHostPort thp: remoteAddresses)
    			if ( thp.getTransport() == transport)
    				counter++;
    	}
    	return counter;
    }
    
    public ListenPoint getCurrentListenPoint() {
    	TransportHostPort thp = getCurrentRemoteAddress();
    	return thp == null ? null : getListenPoint(thp.getTransport());
    }
    
    public int getCurrentRemoteAddressIndex() {
        return this.remoteIndex;
    }

    public void setCurrentRemoteAddressIndex( int value) {
        this.remoteIndex = value;
    }

    /**
     * Null entries are skipped, and each listen point goes to the slot of its own transport rather
     * than its array position, so a later one with the same transport replaces an earlier one.
     */
    public void setListenPoints( ListenPoint[] listenPoints) {
		for( int i = 0; i < listenPoints.length; i++) {
			ListenPoint lp = listenPoints[i];
			if ( lp != null)
			    setListenPoint( lp);
		}
    }

    public void setListenPoint( ListenPoint listenPoint) {
    	listenPoints[listenPoint.getTransport().ordinal()] = listenPoint;
    }
    
    public ListenPoint getListenPoint( Transport transport) {
		return listenPoints[transport.ordinal()];
    }

    /**
     * Returns the internal array itself, so writes through it change this instance.
     */
    public ListenPoint[] getListenPoints() {
		return listenPoints;
    }
    
    public boolean hasListenPoint( Transport transport) {
		ListenPoint lp = listenPoints[transport.ordinal()];
		return lp != null && !lp.isClosed();
    }

    public void removeListenPoint( Transport transport) {
    	listenPoints[transport.ordinal()] = null;
    }
    
    /**
     * Clears the slot for lp's transport, whichever listen point currently occupies it.
     */
    public void remoteListenPoint( ListenPoint lp) {
    	removeListenPoint( lp.getTransport());
    }
    
    public void removeAllListenPoints() {
		int len = listenPoints.length;
		for( int i = 0; i < len; i++)
			listenPoints[i] = null;
    }

    public void setData( Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
    
    /**
     * Search first usable remote address. First index is
     * first position in search process.
     */
    synchronized public boolean searchUsableRemoteAddress( int firstIndex) {
    	if ( remoteAddresses == null)
    		throw new IllegalStateException("TransportInfo: remoteAddresses is null");
    	
    	// A negative firstIndex resumes one past the cursor; after a failed search the cursor is
    	// -1, so the next negative call restarts from 0.
    	if ( firstIndex >= 0)
    		remoteIndex = firstIndex;
    	else
    		++remoteIndex;
    	
        // Example: addresses UDP, TCP, UDP with only the UDP listen point open: search(0) stops at
        // 0, search(-1) skips 1 and stops at 2, and another search(-1) runs past the end and
        // returns false with the cursor at -1.
        while( remoteIndex <= remoteAddresses.length-1) {
			if ( hasListenPoint(remoteAddresses[remoteIndex].getTransport()))
				return true;
			remoteIndex++;
    	}

        remoteIndex = -1;
        
        return false;
    }
    
    /**
     * Search usable remote address with specified transport.
     * First index is first search index in search process.
     */
    synchronized public boolean searchUsableRemoteAddress( int firstIndex, Transport transport) {
    	if ( remoteAddresses == null)
    		throw new IllegalStateException("TransportInfo: remoteAddresses is null");
    	
    	// Returns false before moving the cursor when the transport has no open listen point, so
    	// the loop only needs to match the transport.
    	if ( !hasListenPoint( transport))
    		return false;
    	
    	if ( firstIndex >= 0)
    		remoteIndex = firstIndex;
    	else
    		++remoteIndex;
    	
        while( remoteIndex <= remoteAddresses.length-1) {
        	if ( remoteAddresses[remoteIndex].getTransport() == transport)
        		return true;
			remoteIndex++;
    	}

        remoteIndex = -1;
        
        return false;
    }
    
    /**
     * Search usable remote address with round, starting after the
     * current index. Fails when the search wraps around to startIndex.
     */
    synchronized public boolean searchRoundUsableRemoteAddress( int startIndex) {
    	if ( remoteAddresses == null)
    		throw new IllegalStateException("TransportInfo: remoteAddresses is null");
    	else if ( remoteAddresses.length == 0)
    		throw new IllegalStateException("TransportInfo: remoteAddresses length is 0");
    		
    	// Saved so that a failed search leaves the cursor where it was instead of at startIndex.
    	int savedRemoteIndex = remoteIndex;
    	do {
    		// Wraps modulo the length, and startIndex itself is never selected. Example: three
    		// addresses, cursor 1, startIndex 1 tries 2, then 0, then reaches 1 and fails. A
    		// cursor of -1 starts at 0.
    		remoteIndex = (remoteIndex+1) % remoteAddresses.length;

    		if ( remoteIndex == startIndex) {
    			remoteIndex = savedRemoteIndex;
    			return false;
    		}
    		
    	} while( !hasListenPoint(remoteAddresses[remoteIndex].getTransport()));
    	
    	return true;
    }

    /**
     * Counts usable remote addresses stepping backward
     * from the current index to startIndex.
     */
    public int getAddressShift( int startIndex) {
    	// Counts usable positions visited after each backward step, including startIndex but not
    	// the starting cursor, and wraps from 0 to the last index. Example: four addresses, cursor
    	// 0, startIndex 2 visits 3 then 2. The counter caps the walk at length-1 steps, which ends
    	// it when startIndex is never reached.
    	int current = remoteIndex;
    	int shift = 0;
    	int counter = remoteAddresses.length;
    	while( current != startIndex && --counter != 0) {
    		if ( --current < 0) current = remoteAddresses.length-1;
    		if ( hasListenPoint(remoteAddresses[current].getTransport()))
    			shift++;
    	}
    	
    	return shift;
    }
    
    public Transport getCurrentTransport() {
    	TransportHostPort thp = getCurrentRemoteAddress();
    	return thp == null ? null : thp.getTransport();
    }
    
    public boolean isUDP() {
    	return getCurrentTransport() == Transport.UDP;
    }
    
    public boolean isTCP() {
    	return getCurrentTransport() == Transport.TCP;
    }
    
    public boolean isTLS() {
    	return getCurrentTransport() == Transport.TLS;
    }
    
    public boolean isLoop() {
    	return getCurrentTransport() == Transport.LOOP;
    }
    
    /**
     * Only UDP counts as unreliable; LOOP, TCP and TLS do not.
     */
    public boolean isNotReliable() {
    	return isUDP();
    }
    
    public boolean isStream() {
    	Transport transport = getCurrentTransport();
    	return transport == Transport.TCP || transport == Transport.TLS;
    }
    
    public Object clone() {
        try {
            TransportInfo ti = (TransportInfo)super.clone();
            
            if ( remoteAddresses != null) {
                ti.remoteAddresses = new TransportHostPort[remoteAddresses.length];
                System.arraycopy(
                    remoteAddresses, 0, 
                    ti.remoteAddresses, 0, 
                    remoteAddresses.length);
            }
            
            // The field initializer creates listenPoints and no method replaces it, so it is
            // copied without the null check used for remoteAddresses.
            ti.listenPoints = new ListenPoint[listenPoints.length];
            System.arraycopy(listenPoints, 0, ti.listenPoints, 0, listenPoints.length);
            
            return ti;
        }
        catch ( CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }   
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("TransportInfo ");
        
        if ( remoteAddresses != null) {
        	sb.append("[");
			for( int ix = 0; ix < remoteAddresses.length; ix++) {
				TransportHostPort address = remoteAddresses[ix];
				if ( ix != 0) sb.append(' ');
				// Marks the current address as >address< and lowercases any address whose
				// transport has no open listen point.
				if ( ix == remoteIndex) sb.append('>');
				String strAddress = address.toString();
				
				if ( !hasListenPoint(address.getTransport()))
					strAddress = strAddress.toLowerCase();
				
				sb.append(strAddress);
				if ( ix == remoteIndex) sb.append('<');
        	}
			sb.append(']');
        }
        else {
            sb.append("remoteAddresses=null");
        }
        
        sb.append(" lp=[");
		for( int ix = 0; ix < listenPoints.length; ix++) {
			ListenPoint lp = listenPoints[ix];
			if ( lp != null) {
				if ( ix != 0) sb.append(' ');
				sb.append(lp);
			}
		}
        sb.append("]");
        
        return sb.toString();    
    }

    /**
     * Asserts that a current address and its listen point exist; with assertions disabled, a
     * missing one raises NullPointerException instead.
     */
    public int hashCode() {
    	TransportHostPort thp = getCurrentRemoteAddress();
    	assert(thp != null);
    	
    	ListenPoint lp = getListenPoint(thp.getTransport());
    	assert(lp != null);
    	
    	return thp.hashCode() * 17 + lp.localHost.hashCode();
	}

	/**
	 * Ignores every address except the current one, the cursor value itself, and the data object;
	 * two instances are equal when their current addresses match and lp.equalsLocalHost holds for
	 * their listen points.
	 */
	public boolean equals( Object obj) {
		if ( !(obj instanceof TransportInfo) )
			return false;
		
		TransportInfo other = (TransportInfo)obj;
    	TransportHostPort thp = getCurrentRemoteAddress();
    	TransportHostPort otherThp = other.getCurrentRemoteAddress();
    	assert(thp != null && otherThp != null);
    	if ( !thp.equals(otherThp))
    		return false;
    	
    	ListenPoint lp = getListenPoint(thp.getTransport());
    	ListenPoint otherLp = other.getListenPoint(otherThp.getTransport());
    	assert(lp != null && otherLp != null);
    	
		return lp.equalsLocalHost(otherLp);
	}
}

package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Dialog Identifiers is implementation of dialog indexing. See RFC 3261 12.
 * Dialog indetifiers is used by clients in order to manage (create/find) dialogs
 * and it is also used by low levels like transports and message encoders/decoders
 * in order to find transactions belong to the same call or call state machine.
 *
 * For the both usages dialog id implements hashCode()/equal() function.
 */


public class DialogId implements Serializable {
	
	transient int hashCode;

    String callId;
    
    /**
     * local tag, can be pseudo local tag (some string computed by encoder/decoder for server side dialogs 
     * is any or absence of local tag is not acceptable for protocol machinery but used only for 
     * dialog manger purposes. Presence of pseudo local tag is marked by <i>localTagIsPseudo</i> field 
     */
    String localTag;
    
    String remoteTag; // non-null, can be empty string

    boolean localTagIsToTag;// true if 'local tag' is 'To' tag of SIP message and
    // 'remote' tag is 'From' tag, otherwise its
    // vice versa

    boolean localTagIsPseudo; // true if 'local tag' is pseudo local tag computed by 
    // decoder or encoder, protocol machinery in this case treats this tag as empty (absent) but
    // dialog manager treats it as non-null value.

    private DialogId() {
    }

    /**
     * Creates dialog id.
     * 
     * @param callId
     * @param localTag can be null, treated as empty.
     * @param remoteTag can be null, treated as empty.
     * @param localTagIsToTag
     */
    public DialogId(String callId, String localTag, String remoteTag, boolean localTagIsToTag) {
        this.callId = callId;

        // tags must be non-null, may be empty strings
        remoteTag = remoteTag != null ? remoteTag : "";
        localTag = localTag != null ? localTag : "";

        this.localTag = localTag;
        this.remoteTag = remoteTag;
        this.localTagIsToTag = localTagIsToTag;
        localTagIsPseudo = false;
    }    
    
    /**
     * extracts dialog id fro incoming message.
     * 
     * @param msg
     *            sip message
     * @param incoming
     *            flag indicates is message is incoming or outgoing
     * 
     * @throws NullPointerException
     *             if argument is null
     * @throws SipException
     */
    public DialogId(SipMessage msg, boolean incoming)
            throws SipException {
    	this(msg, incoming, false);
    }
    
    /**
     * extracts dialog id fro incoming message.
     * 
     * @param msg sip message
     * @param incoming flag indicates is message is incoming or outgoing
     * @param incomingRequestForking flag indicates that in case of incoming request forking
     * pseudo local tag created in order ti get unique id of dialog 
     * 
     * @throws NullPointerException if argument is null
     * @throws SipException
     */
    public DialogId(SipMessage msg, boolean incoming, boolean incomingRequestForking) throws SipException {
        callId = msg.getCallId();

        if ((incoming && msg.isRequest()) || (!incoming && msg.isResponse())) {
            localTag = msg.getTo().getTag();
            remoteTag = msg.getFrom().getTag();
            localTagIsToTag = true;
        } else {
            localTag = msg.getFrom().getTag();
            remoteTag = msg.getTo().getTag();
            localTagIsToTag = false;
        }
        
        if(localTag == null) {
        	if(incoming && incomingRequestForking && msg.isRequest()) {
        		localTag = createPseudoLocalTag((SipRequest)msg);
        		localTagIsPseudo = true;
        	} else {
        		localTag = "";
        	}
        }

        if (remoteTag == null) {
            remoteTag = "";
        }
    }
    
    /**
     * Creates DialogId without the 'To' tag. This object can be used
     * for searching in {@link DialogManager} for UAS/UAC dialogs.
     * @return new instance of {@link DialogId} without the 'To' tag or null 
     * if this dialog id has no 'To' tag
     */
    public DialogId getWithoutToTag() {
    	return localTagIsToTag ? (hasLocalTag() ? new DialogId(callId, null, remoteTag, true) : null) :
    		(hasRemoteTag() ? new DialogId(callId, localTag, null, false) : null);    	
    }
    
    public String getCallId() {
        return callId;
    }

    public boolean localTagIsToTag() {
        return localTagIsToTag;
    }

    /**
     * Returns the local tag. If local tag is pseudo tag then null will be returned.
     * @return local tag or null.
     */
    public String getLocalTag() {
        return localTagIsPseudo ? null : getRawLocalTag();
    }
    
    /**
     * Returns the local tag, including a pseudo tag.
     * @return local tag or null if empty.
     */
    public String getRawLocalTag() {
        return localTag.length() != 0 ? localTag : null;
    }
    
    public String getRemoteTag() {
        return remoteTag.length() != 0 ? remoteTag : null;
    }
    
    public boolean hasLocalTag() {
        return !localTagIsPseudo && localTag.length() != 0;
    }
    
    public boolean hasRemoteTag() {
        return remoteTag.length() != 0;
    }

    public int hashCode() {
        if (hashCode == 0) {
            hashCode = callId.hashCode() + localTag.hashCode() * 17 + remoteTag.hashCode() * 101;
        }

        return hashCode;
    }

    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof DialogId)) {
            return false;
        }

        DialogId other = (DialogId) obj;

        if (!callId.equals(other.callId)) {
            return false;
        }

        if (!localTag.equals(other.localTag)) {
            return false;
        }

        return remoteTag.equals(other.remoteTag);
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(callId).append('#').append(localTag).append('#').append(remoteTag);
        return sbuf.toString();
    }
    
    /**
     * produces string for debugging. Free style is applied.
     * @return debug string;
     */
    public String toDebugString() {
        StringBuffer sbuf = new StringBuffer();

        sbuf.append("call-id:").append(callId);
        sbuf.append(localTagIsToTag ? " local(to) tag:" : " local tag:").append(localTag);
        sbuf.append(" remote tag: ").append(remoteTag);
        
        return sbuf.toString();
    }    

    
    /**
     * Creates pseudo local tag. This tag has prefix '=' followed by the
     * request URI user name, host, port and parameters.
     */
	public static String createPseudoLocalTag(SipRequest request) throws SipException {

		StringBuilder tag = new StringBuilder();

		tag.append('=');
        SipURL uri = request.getRequestURL();
        if(uri.hasUserName()) {
        	tag.append(uri.getUserName()).append(':');
        }
        tag.append(uri.getHost());
        if(uri.hasPort()) {
        	tag.append(':').append(uri.getPort());
        }
	    Map params = uri.getParameters();
	    if(params != null) {
	    	Iterator itr = params.entrySet().iterator();
	    	while(itr.hasNext()) {
	    		Map.Entry ent = (Map.Entry)itr.next();
	    		tag.append(';').append(ent.getKey());
	    		String value = (String)ent.getValue();
	    		if(value != null && value.length() > 0) {
	    			tag.append('=').append(value);
	    		}
	    	}
	    }
        
        return tag.toString();
	}
    
    
}

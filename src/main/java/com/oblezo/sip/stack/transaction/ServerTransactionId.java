package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;

/**
 * This is the transaction ID for the server transaction. The transaction ID
 * is used to identify a transaction uniquely. The logic to compute the ID
 * depends upon whether the RFC 3261 method of computing it holds or
 * RFC 2543 method of computing it holds.
 */

public abstract class ServerTransactionId extends TransactionId {

    /**
     * deternmines whether to use toTag to identify the transaction.
     * @param useToTag Indicates whether toTag should be used.
     */
    public abstract void setUseToTag(boolean useToTag);

    /**
     * Gets the transaction id that will be used to search canceling transaction
     *
     * @return - transaction id that will be used to search canceling transaction
     */
    public abstract ServerTransactionId getModifiedToSearchCancelingTransaction();

    /**
     * checks whether the to tag exists.
     * @return true if the To tag exists false otherwise
     * @throws UnsupportedOperationException if isOldFormat() false
     */
    public abstract boolean hasToTag();

    /**
     * checks which method is used to determine the transaction id (RFC 3261 or RFC 2543)
     * @return true if the transaction id format is RFC 2543
     */
    public abstract boolean isOldFormat();

    /**
     * generates a transaction id
     * @param request request the SIP request
     * @return the transaction id
     * @throws SipException if the request has no Via
     */
    public static ServerTransactionId create(SipRequest request) throws SipException {


        Via topVia = request.getVia(true);
        if (topVia == null)
            throw new SipException("ServerTransactionId: request without Via");

        String branch = topVia.getBranch();
        if (branch != null && branch.startsWith("z9hG4bK"))
            return new New(request);
        else
            return new Old(request);
    }



    /**
     * This class implements the algorithm for computing transaction id
     * for messages that that conform to RFC 3261.
     */
    public static class New extends ServerTransactionId implements Cloneable {

        static private final long serialVersionUID = -9179816209323747351L;

        String branch;
        String sendBy;
        String method;

        transient int hash;


        @Override
        public boolean isOldFormat() {
            return false;
        }


        @Override
        public boolean hasToTag() {
            throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
        }

        @Override
        public void setUseToTag(boolean useToTag) {
            throw new UnsupportedOperationException("Works only if isOldFormat() returns true");
        }


        @Override
        public ServerTransactionId getModifiedToSearchCancelingTransaction() {
            New ret;
            try {
                ret = (New)clone();
                ret.method = "INVITE";
                ret.hash = 0;
            }
            catch(CloneNotSupportedException ex) {
                ret = null;
            }
            return ret;
        }


        /**
         * constructor takes an inbound request and computes the
         * transaction id.
         * @param request Request to consider.
         */
        private New(SipRequest request) throws SipException {
            Via topVia = request.getVia(true);
            branch = topVia.getBranch();
            if(branch == null) {
                throw new SipException("ServerTransactionId.New: top Via without branch");
            }
            // strip the "z9hG4bK" magic cookie
            branch = branch.substring(7);
            sendBy = topVia.getHost().toLowerCase();
            if (!topVia.isDefaultPort()) {
                sendBy += ":" + topVia.getPort();
            }
            method = request.getMethod();
            if(method.equals("ACK")) // ACK is matched to the INVITE transaction
                method = "INVITE";
        }

        @Override
        public int hashCode() {
            if ( hash == 0 ) {
                hash = sendBy.hashCode();
                hash = hash * 0x1D + branch.hashCode();
                hash = hash * 0x1D + method.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof New))
                return false;
            New ob = (New)obj;
            if (!branch.equals(ob.branch))
                return false;
            if (!sendBy.equals(ob.sendBy))
                return false;
            if ( !method.equals(ob.method) ) return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("stid:").append(branch).append('#');
            sb.append(sendBy).append('#');
            sb.append(method);
            return sb.toString();
        }

    }

    /**
     * This class implements the algorithm for computing a transaction id
     * for messages that that conform to RFC 2543.
     */

    public static class Old extends ServerTransactionId implements Cloneable {

        static private final long serialVersionUID = -2855697602963449721L;
        String requestURL;
        String callId;
        String fromTag;
        String toTag;
        boolean useToTag;

        long sequenceNumber;
        String method;
        String topViaKey;

        transient int hash;


        @Override
        public boolean isOldFormat() {
            return true;
        }


        @Override
        public boolean hasToTag() {
            return toTag != null;
        }


        @Override
        public void setUseToTag(boolean useToTag) {
            if(this.useToTag != useToTag)
                hash = 0;
            this.useToTag = useToTag;
        }


        @Override
        public ServerTransactionId getModifiedToSearchCancelingTransaction() {
            Old ret;
            try {
                ret = (Old)clone();
                ret.method = "INVITE";
                ret.toTag = null;
                ret.hash = 0;
            }
            catch(CloneNotSupportedException ex) {
                ret = null;
            }
            return ret;
        }

        /**
         * Constructor given a SIP Request.
         * @param request Request for which transaction id needs to be
         *        generated.
         */
        private Old(SipRequest request) throws SipException {
            SipURL url = request.getRequestURL();

            StringBuffer requestURLBuffer = new StringBuffer();
            if (url.hasProtocol())
                requestURLBuffer.append( url.getProtocol()).append( ':');
            if (url.hasUserName())
                requestURLBuffer.append( url.getUserName()).append( '@');
            requestURLBuffer.append( url.getHost().toLowerCase());
            if (url.hasPort() && url.getPort() != 5060)
                requestURLBuffer.append( ':').append( url.getPort());
            requestURL = requestURLBuffer.toString();

            callId = request.getCallId();
            fromTag = request.getFrom().getTag();
            toTag = request.getTo().getTag();
            useToTag = true;
            CSeq cseq = request.getCSeq();

            sequenceNumber = cseq.getSequenceNumber();
            method = request.getMethod();
            if(method.equals("ACK"))
                method = "INVITE";
            Via topVia = request.getVia(true);

            StringBuffer topViaBuf = new StringBuffer();
            topViaBuf.append( topVia.getHost().toLowerCase());
            String branch = topVia.getBranch();
            if (branch != null) topViaBuf.append(';').append( branch);
            if (topVia.getPort() != 5060) topViaBuf.append(':').append( topVia.getPort());
            topViaKey = topViaBuf.toString();

        }

        /**
         * hashcode method
         *
         * @return hashcode
         */
        @Override
        public int hashCode() {
            if (hash == 0) {
                hash = requestURL.hashCode();
                hash = 29 * hash + callId.hashCode();
                hash = 29 * hash + (int) sequenceNumber;
                hash = 29 * hash + method.hashCode();
                hash = 29 * hash + topViaKey.hashCode();
                hash = 29 * hash + (useToTag && toTag != null ? toTag.hashCode() : 0);
                hash = 29 * hash + (fromTag != null ? fromTag.hashCode() : 0);
            }
            return hash;
        }

        /**
         * test method for equality
         *
         * @param obj pbject to be copmared
         * @return true if the ids are same
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Old))
                return false;
            Old that = (Old) obj;

            if (!this.requestURL.equals(that.requestURL))
                return false;
            if (!this.callId.equals(that.callId))
                return false;
            if (this.fromTag == null) {
                if (that.fromTag != null)
                    return false;
            } else if (!this.fromTag.equals(that.fromTag))
                return false;

            String t1 = this.useToTag ? this.toTag : null;
            String t2 = that.toTag;
            if (t1 == null) {
                if (t2 != null)
                    return false;
            } else if (!t1.equals(t2))
                return false;

            if (this.sequenceNumber != that.sequenceNumber)
                return false;
            if (!this.method.equals(that.method))
                return false;
            if (!this.topViaKey.equals(that.topViaKey))
                return false;
            return true;
        }

        /**
         * make string representation.
         * @return string formatted id.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("stid:");
            sb.append(requestURL).append('#');
            sb.append(callId).append('#');
            sb.append(fromTag).append('#');
            sb.append(useToTag ? toTag : null).append('#');
            sb.append(sequenceNumber).append(':');
            sb.append(method).append('#');
            sb.append(topViaKey);
            return sb.toString();
        }

    }

}

package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Via;

/**
 * <p/>
 * A client transaction id: the top Via branch without the magic cookie,
 * plus a flag telling whether the request is a CANCEL.
 * <p/>
 * The hash is cached.
 */
public class ClientTransactionId extends TransactionId {
    private static final long serialVersionUID = 4094767205468194610L;

    // -------------------------------------------------------------------------------
    transient int hash;
    boolean isCancel;
    String key;

    // -------------------------------------------------------------------------------

    private ClientTransactionId() {
    }


    /**
     * Creates a ClientTransactionID on the basis of the give SIP-message.
     *
     * @param m response or request
     * @return ClientTransactionId
     * @throws SipException in a case, when in a message a Via is abcent,
     *                      Via branch parameter is null, or does not start with "z9hG4bK".
     */
    public static ClientTransactionId create(SipMessage m)
            throws SipException {

        Via topVia = m.getVia(true);

        if (topVia == null) {
            throw new SipException("ClientTransactionId: without Via");
        }
        String brnch = topVia.getBranch();
        if (brnch == null) {
            throw new SipException("ClientTransactionId: top Via without branch");
        }
        if (!brnch.startsWith("z9hG4bK")) {
            throw new SipException("ClientTransactionId: top Via branch must starts with 'z9hG4bK'");
        }

        ClientTransactionId result = new ClientTransactionId();

        // Exclude magic cookie

        result.key = brnch.substring(7);
        CSeq cseq = m.getCSeq();
        result.isCancel = (cseq.getMethod().equals("CANCEL"));

        return result;

    }


    @Override
    public int hashCode() {
        if (hash == 0) {
            hash = key.hashCode() * 29 + (isCancel ? 1 : 0);

        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClientTransactionId)) {
            return false;
        }
        ClientTransactionId other = (ClientTransactionId) o;
        if (isCancel != other.isCancel) {
            return false;
        }
        return key.equals(other.key);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ctid:");
        result.append(isCancel ? 'c' : '_');
        result.append(key);
        return result.toString();
    }
}

/*
 * Builds and reads History-Info headers that record how a SIP request was retargeted. Segments
 * carry dotted indexes such as 1, 1.1 and 1.2, compared numerically part by part. findNextIndex
 * derives the next index from the highest one present, and addSegment appends a segment for the
 * request's current target. setReasonOnLastSegment tags the highest segment with a reason and a
 * numeric cause. The finders consider only segments that carry the session id parameter.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.HistoryInfo;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Reason;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for dealing with creating and updating History-Info headers.
 */
public abstract class HistoryInfoUtils {

    private static final String CAUSE = "cause";

    private static final String HI_SAS_ID = "sipapplicationsessionid";

    public static final String REDIRECTION = "Redirection";

    private HistoryInfoUtils() {
    }

    /**
     * Push stays at the same depth, and no push nests one level deeper. With a highest index of
     * 1.2, push gives 1.3 and no push gives 1.2.1. The highest index is chosen by compareIndex,
     * not by header order.
     */
    public static String findNextIndex(SipRequest as_FromMsg, boolean an_Push) throws SipException {
        String nextIndex;
        // Without any History-Info header the index starts at 1
        HistoryInfo lastHeader = findLastSegment(as_FromMsg);
        if (lastHeader == null) {
            nextIndex = "1";
        } else {
            String latestIndex = lastHeader.getIndex();
            if (an_Push) {
                nextIndex = incrementIndex(latestIndex);
            } else {
                nextIndex = latestIndex + ".1";
            }
        }
        return nextIndex;
    }

    /**
     * Adds histinfo to Supported only when it is missing, so repeated calls do not add the option
     * twice, then appends the new segment.
     */
    public static void
    addSegment(SipRequest as_ToReq,String ns_SipApplicationSessionId,String ns_HsIndex) throws
            SipException {
        // Need to add the History-Info
        if (!Supported.hasOption(as_ToReq.getSupported(),"histinfo")) {
            Supported s = new Supported("histinfo");
            as_ToReq.addHeader(s, false);
        }
        HistoryInfo newHsHeader=getNewSegment(as_ToReq,ns_SipApplicationSessionId,ns_HsIndex);
        as_ToReq.addHeader(newHsHeader,false);
    }

    /**
     * The target keeps only the user name and host of the Request-URI, so its port and parameters
     * are not recorded. Segments built with a null session id lack the parameter that
     * collectHistoryInfos filters on, so the finders ignore them.
     */
    public static
    HistoryInfo
    getNewSegment(SipRequest as_Msg,String ns_SipApplicationSessionId,String ns_HsIndex)
            throws SipException {
        HistoryInfo hsh = new HistoryInfo();
        hsh.setIndex(ns_HsIndex);
        // Add the new request information
        SipURL newTarget = new SipURL();
        SipURL cur = as_Msg.getRequestURL();
        String userName = cur.getUserName();
        newTarget.setUserName(userName);
        String host = cur.getHost();
        newTarget.setHost(host);
        hsh.setNameAddress(new NameAddress(newTarget));
        if (ns_SipApplicationSessionId != null) {
            hsh.setParameter(HI_SAS_ID, ns_SipApplicationSessionId);
        }
        return hsh;
    }

    /**
     * Only the part after the last dot grows: 2.9 gives 2.10, and 7 gives 8. A non-numeric last
     * part, as in 1.x, or an empty one after a trailing dot, throws SipException.
     */
    public static
    String
    incrementIndex(String ns_Index) throws SipException {
        String retval;


        // Check if index has dots. i.e.: "13.4.3" --> "13.4.4"
        int lastDotIndex = ns_Index.lastIndexOf(".");
        if (lastDotIndex != -1) {
            // There are dots, just parse the string after the last dot.
            String val = ns_Index.substring(lastDotIndex + 1);
            try {
                Integer i = Integer.valueOf(val);
                // Save the string before the last dot, to create the bigger value:
                String prefix = ns_Index.substring(0, lastDotIndex + 1);
                retval = prefix + String.valueOf(i.intValue() + 1);
            } catch (NumberFormatException e) {

                throw new SipException("Illegal value for History-Info suffix: " +
                        ns_Index + ". Expected a number.");
            }
        }
        // There are no dots, just plain increment. i.e.: "13" --> "14".
        else {
            try {
                Integer i = Integer.valueOf(ns_Index);
                retval = String.valueOf(i.intValue() + 1);
            } catch (NumberFormatException e) {

                throw new SipException("Illegal value for History-Info suffix: " +
                        ns_Index + ". Expected a number.");
            }
        }
        return retval;
    }

    /**
     * Returns null when there is no header. Only a strictly greater index replaces the current
     * pick, so with equal indexes the earliest header wins.
     */
    public static HistoryInfo findLastSegment(SipRequest as_Req) throws SipException {
        HistoryInfo[] headers = as_Req.getHistoryInfos();
        HistoryInfo result;

        if(headers.length == 0) {
            result=null;
        }
        else {
            result=headers[0];
            for(int i=1;i<headers.length;i++) {
                HistoryInfo h=headers[i];
                if(compareIndex(h.getIndex(), result.getIndex())>0) {
                    result=h;                    
                }
            }
        }
        return result;
        
    }

    /**
     * Compares part by part as integers, so 1.10 comes after 1.9, where plain string order would
     * put it first. If either part is not a number, that part falls back to string order. When one
     * index is a prefix of the other, the longer one is greater, so 1.1 sorts after 1.
     */
    private static int compareIndex(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int k = 0; k < Math.min(pa.length, pb.length); k++) {
            int c;
            try {
                c = Integer.compare(Integer.parseInt(pa[k].trim()), Integer.parseInt(pb[k].trim()));
            } catch (NumberFormatException e) {
                c = pa[k].compareTo(pb[k]);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(pa.length, pb.length);
    }

    /**
     * Each cause carries a redirection code, used for the cause parameter and a Redirection
     * reason. It also carries a SIP status used for a SIP reason, and the text returned by
     * toString.
     */
    public enum RedirectionCause {

        NORMAL_REDIRECTION(1, 1,"Normal redirection"),
        FORWARD_UNAVAILABLE(2, 404,"Forward unavailable"),
        FORWARD_BUSY(3, 486,"Forward busy"),
        FORWARD_NO_REPLY(4, 408,"Forward no reply"),
        FORWARD_UNCONDITIONAL(5, 302,"Forward unconditional"),
        DEFLECTION_IMMEDIATE(6, 480,"Deflection immediate"),
        DEFLECTION_ALERTING(7, 487,"Deflection alerting"),
        HUNTING(8, 8, "Hunting"),
        MOBILE_NOT_REACHABLE(9, 503, "Mobile not reachable");

        private final String text;

        private final int redirectionCode;

        private final int sipCode;

        RedirectionCause(int redirectionCode, int sipCode,String text) {
            this.text = text;
            this.redirectionCode = redirectionCode;
            this.sipCode = sipCode;
        }

        @Override
        public String toString() {
            return text;
        }

        public int getSipCode() {
            return sipCode;
        }

        public int getRedirectionCode() {
            return redirectionCode;
        }

        /**
         * Reverses getRedirectionCode for 1 to 9; any other code throws IllegalArgumentException,
         * which hasForwardingCause passes on.
         */
        public static RedirectionCause fromRedirectionCode(int code) {
            RedirectionCause cause;
            switch(code) {
            case 1:
                cause = NORMAL_REDIRECTION;
                break;
            case 2:
                cause = FORWARD_UNAVAILABLE;
                break;
            case 3:
                cause = FORWARD_BUSY;
                break;
            case 4:
                cause = FORWARD_NO_REPLY;
                break;
            case 5:
                cause = FORWARD_UNCONDITIONAL;
                break;
            case 6:
                cause = DEFLECTION_IMMEDIATE;
                break;
            case 7:
                cause = DEFLECTION_ALERTING;
                break;
            case 8:
                cause = HUNTING;
                break;
            case 9:
                cause = MOBILE_NOT_REACHABLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown redirection code " + code);
            }
            return cause;
        }

        /**
         * True only for the four FORWARD_ causes; deflection, hunting and the rest do not count in
         * findNewestCallForwardedHistoryInfo.
         */
        public boolean isForwarding() {
            return this == RedirectionCause.FORWARD_UNAVAILABLE ||
                    this == RedirectionCause.FORWARD_BUSY ||
                    this == RedirectionCause.FORWARD_NO_REPLY ||
                    this == RedirectionCause.FORWARD_UNCONDITIONAL;
        }

    }

    /**
     * Both preconditions are assertions that run only when the JVM enables them, so callers must
     * ensure the request already holds a History-Info header.
     */
    public static void setReasonOnLastSegment(SipRequest as_Req, String as_Reason, RedirectionCause cause, String as_Identity) throws SipException {
        assert cause != null;

        HistoryInfo hi = findLastSegment(as_Req);
        assert hi != null : "Cannot set a reason, must have a last History-Info header";
        setReasonOnSegment(as_Reason, cause, as_Identity, hi);
    }

    /**
     * A null reason gives a SIP Reason with the cause's SIP code. Any other reason must be
     * Redirection and uses the redirection code, so FORWARD_BUSY gives SIP 486 or Redirection 3.
     * In both cases the cause parameter is set to the redirection code (3 here), which
     * hasForwardingCause reads back.
     */
    public static void setReasonOnSegment(String as_Reason, RedirectionCause cause, String as_Name, HistoryInfo hi) throws SipException {

        Reason r;
        if (as_Reason == null) {
            r = new Reason(cause.getSipCode(), cause.toString());
        } else {
            assert as_Reason.equals(REDIRECTION) : "Only SIP or Redirection protocols are supported";
            r = new Reason(as_Reason, cause.getRedirectionCode(), cause.toString());
        }
        hi.setReason(r);
        hi.setParameter(CAUSE, String.valueOf(cause.getRedirectionCode()));
        if (as_Name != null) {
            hi.setParameter("assertedIdentity",as_Name);
        }

    }

    public static
    String
    findSipApplicationSessionId(SipRequest as_Req) throws
            SipException {

        // The assertion below always holds, because collectHistoryInfos keeps only segments with
        // the session id.
        HistoryInfo result = findOldestHistoryInfo(as_Req);
        if (result == null) {
            return null;
        }
        assert result.hasParameter(HI_SAS_ID);
        return result.getParameter(HI_SAS_ID);
    }

    public static
    String
    findNewestCallForwardedApplicationSessionId(SipRequest as_Req)
            throws SipException {

        HistoryInfo result = findNewestCallForwardedHistoryInfo(as_Req);
        if (result == null) {
            return null;
        }
        assert result.hasParameter(HI_SAS_ID);
        return result.getParameter(HI_SAS_ID);
    }

    public static
    HistoryInfo
    findOldestHistoryInfo(SipRequest as_Req) throws SipException {

        // The list is null rather than empty when nothing matches, so get(0) always has an element
        // here; ties keep the earlier entry.
        List<HistoryInfo> historyInfos = collectHistoryInfos(as_Req);
        if (historyInfos == null) {
            return null;
        }
        HistoryInfo historyInfo = historyInfos.get(0);
        for (int i = 1; i < historyInfos.size(); i++) {
            HistoryInfo hi = historyInfos.get(i);
            if (compareIndex(hi.getIndex(), historyInfo.getIndex()) < 0) {
                historyInfo = hi;
            }
        }
        return historyInfo;
    }
    
    /**
     * Works in two passes. The first takes the first entry, in header order, with a forwarding
     * cause. The second goes on from there, switching to any entry with a greater index that also
     * has a forwarding cause. For 1 (cause 5), 1.1 (cause 1) and 1.2 (cause 3), the result is 1.2.
     */
    public static
    HistoryInfo
    findNewestCallForwardedHistoryInfo(SipRequest as_Req) throws SipException {
        
        List<HistoryInfo> historyInfos = collectHistoryInfos(as_Req);
        if (historyInfos == null) {
            return null;
        }
        HistoryInfo historyInfo = null;
        int i;
        for (i = 0; i < historyInfos.size(); i++) {
            HistoryInfo hi = historyInfos.get(i);
            if (hasForwardingCause(hi)) {
                historyInfo = hi;
                break;
            }
        }
        if (historyInfo == null) {
            return null;
        }
        // Continue from the first forwarded entry
        for (; i < historyInfos.size(); i++) {
            HistoryInfo hi = historyInfos.get(i);
            if (compareIndex(hi.getIndex(),
                    historyInfo.getIndex()) > 0) {
                if (hasForwardingCause(hi)) {
                    historyInfo = hi;
                }
            }
        }
        return historyInfo;
    }

    /**
     * Returns null instead of an empty list when there is no header or none has the session id
     * parameter.
     */
    private static
    List<HistoryInfo>
    collectHistoryInfos(SipRequest an_Req) throws SipException {
        List<HistoryInfo> retval;

        HistoryInfo[] historyInfos = an_Req.getHistoryInfos();
        if (historyInfos.length == 0) {
            retval= null;
        }
        else {
            List<HistoryInfo> result = new ArrayList<HistoryInfo>();
            for (HistoryInfo hi : historyInfos) {
                if (hi.hasParameter(HI_SAS_ID)) {
                    result.add(hi);
                }
            }
            retval=result.isEmpty() ? null : result;
        }
        return retval;
    }

    /**
     * A missing cause parameter counts as not forwarding. A non-numeric value throws
     * NumberFormatException and an unknown code throws IllegalArgumentException, and both reach
     * the caller.
     */
    private static
    boolean
    hasForwardingCause(HistoryInfo as_Hi) {
        final boolean retval;
        

        if (as_Hi.hasParameter(CAUSE)) {
            String value = as_Hi.getParameter(CAUSE);
            int code = Integer.valueOf(value);
            RedirectionCause cause = RedirectionCause.fromRedirectionCode(code);
            retval=cause.isForwarding();
            
        }
        else {
            retval=false;
        }
        return retval;
    }
}

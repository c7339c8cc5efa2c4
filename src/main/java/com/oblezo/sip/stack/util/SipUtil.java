package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.Random;

/** Contains functions related to basic SIP mechanisms.*/
abstract public class SipUtil {
    
    private final static Random random = new Random();
    
    /** Creates SIP response for request.*/
    static public SipResponse createResponse(SipRequest sipRequest, int statusCode) throws SipException {
        String reason = SipResponse.getReasonPhrase(statusCode);
        return  createResponse(sipRequest, statusCode, reason, null);
    }
    
    /** Creates SIP response for request.*/
    static public SipResponse createResponse(SipRequest sipRequest, int statusCode, String toTag) throws SipException {
        String reason = SipResponse.getReasonPhrase(statusCode);
        return  createResponse(sipRequest, statusCode, reason, toTag);
    }
    
    /** Creates SIP response for request.*/
    static public SipResponse createResponse(SipRequest sipRequest, int statusCode, String reasonPhrase, String toTag) throws SipException
    {

        String reason;
        if (reasonPhrase == null)
            reason = SipResponse.getReasonPhrase(statusCode);
        else
            reason = reasonPhrase;

        SipResponse sipResponse = new SipResponse();
        sipResponse.setStatusCode(statusCode);
        sipResponse.setReasonPhrase(reason);
        sipResponse.setCallId(sipRequest.getCallId());
        sipResponse.setCSeq(sipRequest.getCSeq());
        sipResponse.setFrom(sipRequest.getFrom());
        To to = sipRequest.getTo();
        if(toTag != null) {
            to = (To)to.clone();
            to.setTag(toTag);
        }
        sipResponse.setTo(to);
        return sipResponse;
    }
    
    /** Creates set of routes by given set of RecordRoutes.*/
    static public Route[] createRoutes(RecordRoute[] recordRoutes, boolean isReqToTopVia) {
        Route[] routes = new Route[recordRoutes.length];
        int ixRoute = 0;
        if(isReqToTopVia) {
            for (int ixRecordRoute = 0; ixRecordRoute < recordRoutes.length; ixRecordRoute++) {
                routes[ixRoute++] =new Route(recordRoutes[ixRecordRoute]);
            }
        } else {
            for (int ixRecordRoute = recordRoutes.length - 1; ixRecordRoute >= 0; ixRecordRoute--) {
                routes[ixRoute++] =new Route(recordRoutes[ixRecordRoute]);
            }
        }
        return routes;
    }
    
    /** Removes parameters owned by Route and constructs URL from it that can be set as Request-URL.*/
    static public SipURL stripRouteToRequestURL(Route route) throws SipException {
        SipURL url = (SipURL) route.getNameAddress().getAddress().clone();
        url.removeParameter("lr");
        url.removeMAddr();
        return url;
    }
    
    /** Builds ACK for first non-provisional response received*/
    public static SipRequest buildACK(SipRequest invite, SipResponse response) throws SipException {
        SipURL uri;
        // 2xx-ACK is sent using contact of response
        if (response.isStatusCode2xx() && response.hasContact()) {
            NameAddress contact = response.getContact(true).getNameAddress();
            uri = contact.getAddress();
        }
        else {
            uri = invite.getRequestURL();
        }

        SipRequest ack = new SipRequest();
        ack.setRequestURL(uri);
        ack.setMethod("ACK");
        ack.setFrom(response.getFrom());
        ack.setTo(response.getTo());
        ack.setCallId(invite.getCallId());
        CSeq ackCSeq = new CSeq(invite.getCSeq().getSequenceNumber(), "ACK");
        ack.setCSeq(ackCSeq);
        ack.setRoutes(invite.getRoutes());
        Via[] vias = invite.getVias();
        if(response.isStatusCode2xx())
        {
            vias[0] = (Via) vias[0].clone();
            vias[0].setBranch(TransportManager.generateUniqueBranch(null));
        }
        ack.setVias(vias);
        if (invite.hasMaxForwards())
            ack.setHeader(invite.getMaxForwards());
        else
            ack.setHeader(new MaxForwards(Transaction.getDefaultMaxForwards()));
        return ack;
    }
    
    public static DigestChallenge getDigestChallenge(SipResponse response) throws SipException {
        DigestChallenge authChallenge = null;
        switch (response.getStatusCode()) {
        case 401:
            WWWAuthenticate wwwAuthenticate = response.getWWWAuthenticate(true);
            authChallenge = wwwAuthenticate == null ? null : (DigestChallenge) wwwAuthenticate.getChallenge();
            break;
        case 407:
            ProxyAuthenticate proxyAuthenticate = response.getProxyAuthenticate(true);
            authChallenge = proxyAuthenticate == null ? null : (DigestChallenge) proxyAuthenticate.getChallenge();
            break;
        default:
            throw new SipException("Response code should be 401 or 407, code=" + response.getStatusCode());
        }
        return authChallenge;
    }
    
    public static boolean doesRequestAlreadyContainsAuthorization(SipRequest request, SipResponse response) throws SipException {
        DigestChallenge authChallenge = getDigestChallenge(response);
        if (authChallenge == null) {
            throw new SipException("Can't get digest challenge from response:" + response.toString());
        }

        String challengeRealm = authChallenge.getRealm();
        boolean bCredentialRealmFound = false;
        if (response.getStatusCode() == 401) {
            Authorization[] authorizations = request.getAuthorizations();
            DigestCredential authCredential;
            for (int i = 0; i < authorizations.length; i++) {
                authCredential = (DigestCredential) authorizations[i].getCredential();
                String credentialRealm = authCredential.getRealm();
                if (credentialRealm.equals(challengeRealm)) {
                    bCredentialRealmFound = true;
                    break;
                }
            }
        }
        else {
            ProxyAuthorization[] proxyAuthorizations = request.getProxyAuthorizations();
            DigestCredential authCredential;
            for (int i = 0; i < proxyAuthorizations.length; i++) {
                authCredential = (DigestCredential) proxyAuthorizations[i].getCredential();
                String credentialRealm = authCredential.getRealm();
                if (credentialRealm.equals(challengeRealm)) {
                    bCredentialRealmFound = true;
                    break;
                }
            }
        }
        return bCredentialRealmFound;
    }
    
 // build a cancel from a method sent by the caller
    public static SipRequest buildCancel(SipRequest request, boolean contentLen0) throws SipException
    {
        SipRequest cancel = new SipRequest();
        cancel.setMethod("CANCEL");
        cancel.setRequestURL(request.getRequestURL());
        cancel.setCallId(request.getCallId());

        CSeq cancelCSeq = new CSeq(request.getCSeq().getSequenceNumber(), "CANCEL");
        
        cancel.setCSeq(cancelCSeq);
        cancel.setFrom(request.getFrom());
        cancel.setTo(request.getTo());
        cancel.setRoutes(request.getRoutes());
        cancel.setMaxForwards(new MaxForwards());
        cancel.setVia(request.getVia(true));
        if(contentLen0) {
            cancel.setContentLength(0);
        }
        return cancel;
    }

    public static int nextRandomInt(int modulo) {
        synchronized (random) {
            return random.nextInt(modulo);
        }
    }
    
    /** Creates Bad Request (400) response for given request.*/
    static public SipResponse buildResponse400(SipRequest request) throws SipException {
        SipResponse response400;
        
        response400 = new SipResponse();
        response400.setStatusCode(400);
        response400.setReasonPhrase("Bad request");
        response400.setHeader(request.getHeader("Call-ID", true));
        response400.setHeader(request.getHeader("CSeq", true));
        response400.setHeader(request.getHeader("From", true));
        response400.setHeader(request.getHeader("To", true));
        response400.setHeaders(request.getHeaders("Via"));
        
        return response400;
    }

    /** Create initial route set from a message sent by peer 
     * @throws SipException 
     * */
    public static Route[] getRouteSet(SipMessage msg) throws SipException {
        RecordRoute[] recordRoute = msg.getRecordRoutes();
        return (recordRoute.length == 0) ? null : createRoutes(recordRoute, msg.isRequest());
    }
    
    /** Return remote target got from message's Contact header.*/
    public static SipURL getRemoteTarget(SipMessage msg) throws SipException {
        if(!msg.hasContact())
            throw new SipException("Dialog establish request/response must have Contact");
        NameAddress address = msg.getContact(true).getNameAddress();
        SipURL remoteURI = address.getAddress();
        return remoteURI;
    }
    
    /** Adds routes to pre-constructed request before send.*/
    public static SipURL addRouteToRequest(SipRequest request, SipURL remoteTarget, Route[] routeSet) throws SipException {
        SipURL destinationURL;
        
        request.unlock();
        if (routeSet == null) {
            // If the route set is empty, the UAC MUST place the remote
            // target URI into the
            // Request-URI.  The UAC MUST NOT add a Route header field to
            // the request.
            request.setRequestURL(remoteTarget);
            destinationURL = remoteTarget;
        }
        else if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
            // If the route set is not empty, and the first URI in the
            // route set
            // contains the lr parameter, the UAC
            // MUST place
            // the remote target URI into the Request-URI and MUST
            // include a Route
            // header field containing the route set values in order,
            // including
            // all parameters.

            request.setRequestURL(remoteTarget);
            request.setRoutes(routeSet);
            destinationURL = routeSet[0].getNameAddress().getAddress();
        }
        else {
            // If the route set is not empty, and its first URI does not
            // contain the
            // lr parameter, the UAC MUST place the first URI from the
            // route set
            // into the Request-URI, stripping any parameters that are
            // not allowed
            // in a Request-URI.  The UAC MUST add a Route header field
            // containing
            // the remainder of the route set values in order,
            // including all
            // parameters.  The UAC MUST then place the remote target
            // URI into the
            // Route header field as the last value.

            SipURL uri = stripRouteToRequestURL(routeSet[0]);
            request.setRequestURL(uri);
            destinationURL = uri;
            request.removeRoutes();

            // Add strict-route, adjusted route set
            for (int i = 1; i < routeSet.length; i++) {
                request.addHeader(routeSet[i], false);
            }
            // Add the destination as the bottommost route
            Route remote = new Route();
            remote.setNameAddress(new NameAddress(remoteTarget));
            request.addHeader(remote, false);
        }
        return destinationURL;
    }
}

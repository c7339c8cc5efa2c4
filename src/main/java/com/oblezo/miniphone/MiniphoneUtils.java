package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Class with helper function usefull in actual Phone.
 */
public class MiniphoneUtils {

    private static final String CLIENT_IDENTITY_KEY = "CLIENT_IDENTITY_KEY_PLACEHOLDER";
    private static final byte[] CLIENT_IDENTITY_KEY_BYTES = CLIENT_IDENTITY_KEY.getBytes();

    private static final String X_CLIENT_IDENTITY = "X-Client-Identity";

    private static final Random random = new Random();

    // generate part of the calid
    private static int callIdNum = 0;

    /** Counter used to generate unique tags. */
    private static int tagNumber;

    /**
     * Private constructor for util class
     */
    private MiniphoneUtils() { // none
    }

    /**
     * Gets the transport info: the account's one when a proxy is used,
     * otherwise the one resolved from the request url.
     * 
     * @param account
     *            the account
     * @param requestURL
     *            the request url
     * 
     * @return the transport info
     * 
     * @throws SipException
     *             the sip exception
     */
    public static TransportInfo getTransportInfo(Account account, SipURL requestURL) throws SipException {
        return !account.isUseProxy() ? TransportManager.getTI(requestURL) : account.getTI();
    }

    /**
     * Extracts host name from hostPort string. Thy following lines will print
     * out "host.com": <code>
     * String hostPort = "host.com:5090";
     * String host = getHost(hostPort);
     * System.out.println(host);
     * </code>
     * 
     * @param hostPort
     *            the host port in form "host.com[:5090]"
     * @return the host part
     */
    static public String getHost(String hostPort) {
        int ixColon = hostPort.indexOf(':');
        return ixColon == -1 ? hostPort : hostPort.substring(0, ixColon);
    }

    /**
     * Extracts numeric port from hostPort string.
     * 
     * @param hostPort
     *            the host port in form "host.com[:5090]"
     * @return the integer port number
     */
    static public int getPort(String hostPort) {
        int ixColon = hostPort.indexOf(':');
        if (ixColon == -1)
            return 0;

        String strPort = hostPort.substring(ixColon + 1);
        try {
            return Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Wrong port format, after ':'" + strPort);
        }
    }

    /**
     * Generate next Call-ID.
     * 
     * @return the int
     */
    public static synchronized int generateCallIdNum() {
        return ++callIdNum;
    }

    /**
     * Generate Call-ID.
     * 
     * @return the string
     */
    public static String generateCallId() {
        // Call-ID: number_time@localHost
        int number = generateCallIdNum();
        long result = (System.currentTimeMillis() % 10000000000l);
        ListenPoint[] lps = TransportManager.getListenPoints(Transport.UDP);
        if (lps.length == 0) {
            lps = TransportManager.getListenPoints(Transport.TCP);
        }
        String localHost;
        if (lps.length > 0) {
            localHost = lps[0].getAddress().getHostAddress();
        } else {
            localHost = "localHost";
        }

        return number + "_" + result + "@" + localHost;
    }

    /**
     * Generate Call-ID with the given signature placed before the time part.
     * 
     * @param signature
     *            to add to callid, to make it feeling particular
     * 
     * @return the string
     */
    public static String generateCallId(String signature) {
        // Call-ID: number_signaturetime@localHost
        int number = generateCallIdNum();
        long result = (System.currentTimeMillis() % 10000000000l);
        ListenPoint[] lps = TransportManager.getListenPoints(Transport.UDP);
        if (lps.length == 0) {
            lps = TransportManager.getListenPoints(Transport.TCP);
        }
        String localHost;
        if (lps.length > 0) {
            localHost = lps[0].getAddress().getHostAddress();
        } else {
            localHost = "localHost";
        }

        return number + "_" + signature + result + "@" + localHost;
    }

    /**
     * Generate tag, it is unique number in this phone. It is formated as "mv#",
     * so it is well recognized what it is. And easily investigated.
     * 
     * @return generated unique tag
     */
    public static synchronized String generateTag() {
        return "mv" + tagNumber++;
    }

    /**
     * Generate initial CSeq. 9900 different numbers should be enough for one
     * call :-)
     * 
     * @return a new CSeq
     */
    public static long generateCSeq() {
        synchronized (random) {
            return random.nextInt(9900) + 100;
        }
    }

    /**
     * True, the message has the SDP body.
     * 
     * @param msg
     *            message to check
     * @return true, if message has SDP body
     * @throws SipException
     *             on bad formated Content-Type
     */
    public static boolean hasSDPBody(SipMessage msg) throws SipException {
        if (!msg.hasBody()) {
            return false;

        } else {
            ContentType contentType = msg.getContentType();
            return contentType != null && contentType.getContentType().equalsIgnoreCase("application")
                    && contentType.getContentSubType().equalsIgnoreCase("sdp");
        }
    }

    /**
     * Makes the first fixes of call address.
     * 
     * @param address
     *            the address
     * @param account
     *            the account
     * 
     * @return the call address url
     * 
     * @throws SipException
     *             the sip exception
     */
    public static SipURL getCallAddressURL(String address, Account account) throws SipException {
        NameAddress na = getCallAddressNA(address, account);
        return na.getAddress();
    }

    /**
     * Makes the first fixes of call address as follows:
     * <ul>
     * <li>If there is no host part, adds the account domain (proxy required).</li>
     * <li>If there is no NameAddress part (in form &lt;sip-url&gt;), creates it.
     * Otherwise no action is taken.</li>
     * </ul>
     * 
     * @param address
     *            the address
     * @param account
     *            the account
     * 
     * @return the call address na
     * 
     * @throws SipException
     *             the sip exception
     */
    public static NameAddress getCallAddressNA(String address, Account account) throws SipException {
        if (address.indexOf('@') == -1) {
            if (!account.isUseProxy()) {
                throw new SipException("getCallAddressNA: Use name@host, because works without proxy, address:"
                        + address);
            }

            String hostPort = account.getDomain();
            // there is proxy
            address = address + '@' + hostPort;
        }

        if (address.indexOf('<') == -1) {
            return new NameAddress(new SipURL(address));
        } else {
            return new NameAddress(address);
        }
    }

    /**
     * Creates the Local SDP session parameter. The variable is used in
     * o=&lt;local SDP session&gt;.
     * 
     * @return random number from 100 for local SDP session.
     */
    public static long generateLocalSdpSession() {
        return random.nextInt(16777215) + 100;
    }

    /**
     * Creates the Local SDP version parameter. The variable is used in
     * o=&lt;local SDP version&gt;.
     * 
     * @return random number from 100 for SDP version.
     */
    public static long generateLocalSdpVersion() {
        return random.nextInt(16777215) + 100;
    }

    /**
     * Adds the header x client identity.
     * 
     * @param request
     *            the request
     * 
     * @throws SipException
     *             the sip exception
     */
    public static void addHeaderXClientIdentity(SipRequest request) throws SipException {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // may not happen
            throw new SipException("cannot get md5 digest algorithm");
        }
        // BASED ON CALL ID
        String callId = request.getCallId();
        if (callId == null) {
            throw new SipException("Call-ID is not set");
        }
        messageDigest.update(callId.getBytes());

        // BASED ON FROM USER NAME
        From from = request.getFrom();
        if (from == null) {
            throw new SipException("From is not set");
        }
        SipURL fromURL = from.getNameAddress().getAddress();

        String user = fromURL.getUserName();
        if (user != null && user.length() > 0) {
            messageDigest.update(user.getBytes());
        }

        // BASED ON TO USER NAME
        To to = request.getTo();
        if (to == null) {
            throw new SipException("To is not set");
        }
        SipURL toURL = to.getNameAddress().getAddress();

        String user2 = toURL.getUserName();
        if (user2 != null && user2.length() > 0) {
            messageDigest.update(user2.getBytes());
        }

        // BASED ON X-Ncx-Origin-Network-Info
        SipHeader ncxHeader = request.getHeader("X-Ncx-Origin-Network-Info", true);
        if (ncxHeader != null) {
            messageDigest.update(ncxHeader.getBody().getBytes());
        }

        // and the shared key
        messageDigest.update(CLIENT_IDENTITY_KEY_BYTES);

        byte[] digestBytes = messageDigest.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digestBytes.length; i++) {
            String shortS = Integer.toHexString(digestBytes[i] & 0xFF);
            if (shortS.length() == 1) { // bytes below 0x10 give a single
                // hex digit
                shortS = "0" + shortS;
            }
            sb.append(shortS);
        }
        String digestString = sb.toString();

        SipHeader xClientIdentity = new SipHeader(X_CLIENT_IDENTITY, digestString);
        request.setHeader(xClientIdentity);
    }
}

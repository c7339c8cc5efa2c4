package com.oblezo.ws.hostlynx.services.distribution;

import com.oblezo.ws.WsException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the distribution server and its clients.
 */
public final class DistributionServerUtils {

    private DistributionServerUtils() {
    }

    /**
     * The client token: a digest binding the server's authorization token to the value
     * (uid, IMSI, IMEI or OS identifier) that the token's authorization field names.
     */
    public static String getAuthValue(String authToken, String value) throws WsException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((authToken + ":" + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new WsException(e.getMessage());
        }
    }
}

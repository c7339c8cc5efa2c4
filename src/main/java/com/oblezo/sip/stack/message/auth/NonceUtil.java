package com.oblezo.sip.stack.message.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates and checks the nonces of the server side digest challenges.
 * <p>
 * A nonce is <code>prefix + hex(time) + '-' + md5hex(prefix:time:callId:key)</code>:
 * it starts with the prefix (ServerAuthUtil finds its own credentials by it), carries
 * the creation time, and is bound to the Call-ID and to a server secret.
 */
public class NonceUtil {

    public enum CheckResult {
        OK,
        WRONG_FORMAT,
        WRONG_HASH,
        EXPIRED
    }

    private NonceUtil() {}

    public static String createNonce(long time, String callId, String prefix, String key) {
        String hexTime = Long.toHexString(time);
        return prefix + hexTime + '-' + hash(prefix, hexTime, callId, key);
    }

    /**
     * Checks a nonce made by createNonce() with the same prefix and key.
     * Its time must lie in [firstDate, lastDate].
     */
    public static CheckResult checkNonce(String nonce, String callId, long firstDate, long lastDate,
                                         String prefix, String key) {
        if (nonce == null || !nonce.startsWith(prefix)) {
            return CheckResult.WRONG_FORMAT;
        }
        int ixDash = nonce.indexOf('-', prefix.length());
        if (ixDash < 0) {
            return CheckResult.WRONG_FORMAT;
        }
        String hexTime = nonce.substring(prefix.length(), ixDash);
        long time;
        try {
            time = Long.parseLong(hexTime, 16);
        } catch (NumberFormatException e) {
            return CheckResult.WRONG_FORMAT;
        }
        if (!nonce.substring(ixDash + 1).equals(hash(prefix, hexTime, callId, key))) {
            return CheckResult.WRONG_HASH;
        }
        if (time < firstDate || time > lastDate) {
            return CheckResult.EXPIRED;
        }
        return CheckResult.OK;
    }

    private static String hash(String prefix, String hexTime, String callId, String key) {
        String text = prefix + ':' + hexTime + ':' + callId + ':' + (key == null ? "" : key);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

/*
 * Computes one request signature from four parts: a 16-character nonce of random base-36 digits
 * (0-9, a-z), the current Unix time in seconds and a fixed 300-second timeout. The signature is
 * lowercase hex of HMAC-SHA1 keyed with the UTF-8 token.
 */
package galbetia.matrix.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * signature = hex(HMAC-SHA1(token, "" + timeout_s + timestamp_s + nonce))
 */
public class MatrixSignature {
    private static final SecureRandom RANDOM = new SecureRandom();

    public long timeout_s = 300;
    public long timestamp_s = System.currentTimeMillis() / 1000;
    public String nonce;
    public String signature;

    public MatrixSignature(String token) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            builder.append(Character.forDigit(RANDOM.nextInt(36), 36));
        }
        nonce = builder.toString();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The parts are joined with no separator in the order timeout, timestamp, nonce, so a
            // verifier has to build the same string.
            byte[] digest = mac.doFinal(("" + timeout_s + timestamp_s + nonce).getBytes(StandardCharsets.UTF_8));
            builder.setLength(0);
            for (byte b : digest) {
                // The 20 digest bytes give 40 hex characters; %02x keeps leading zeros, e.g. 0x0a
                // becomes "0a".
                builder.append(String.format("%02x", b));
            }
            signature = builder.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

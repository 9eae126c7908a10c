package com.ss.union.core.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {

    // Lowercase hex digest of the UTF-8 text; null when the algorithm is unknown.
    public static String hash(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

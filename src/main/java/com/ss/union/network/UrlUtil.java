package com.ss.union.network;

import com.ss.union.core.network.HashUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UrlUtil {

    // Lowercase MD5 hex of the url; null for empty input.
    public static String hash(String url) {
        return StringUtils.isEmpty(url) ? null : HashUtils.hash(url, "MD5");
    }

    // HMAC-SHA1 of the text under the key.
    public static byte[] sign(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return mac.doFinal(text.getBytes("UTF-8"));
    }
}

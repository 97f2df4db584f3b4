// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.net.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpUtil {

    /**
     * The request sign "md5hex(timestamp + clientToken),timestamp", timestamp in milliseconds; the
     * server recomputes it from its copy of the token.
     */
    public static String getLcSign(String clientToken) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((timestamp + clientToken).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + "," + timestamp;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for com.codec.Base64Encoder (not served): standard Base64 without line breaks.
package com.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }
}

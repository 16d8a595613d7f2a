/*
 * Callers get Base64 text with no line breaks, since NO_WRAP is set; non-ASCII characters first
 * become their multi-byte UTF-8 form.
 */
package com.bradania.android.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a string as standard Base64 of its UTF-8 bytes, on one line.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

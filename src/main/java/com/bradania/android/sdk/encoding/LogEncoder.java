/*
 * Stateless static encoder; each call is independent.
 */
package com.bradania.android.sdk.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for the log file and the sample broadcasts: URL-safe Base64 of its UTF-8 bytes, on
 * one line.
 */
public final class LogEncoder {

    private LogEncoder() {
    }

    public static String encode(String s) {
        // URL_SAFE swaps '+' and '/' for '-' and '_', and '=' padding is kept; a null s throws
        // NullPointerException.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}

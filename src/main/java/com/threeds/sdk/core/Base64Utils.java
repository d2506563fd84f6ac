/*
 * Decodes base64url text to a string; the url decoder rejects standard base64 characters such as
 * '+' and '/'.
 */
package com.threeds.sdk.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    // Base64url text to the UTF-8 string that it encodes; invalid input throws.
    public static String decode(final String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}

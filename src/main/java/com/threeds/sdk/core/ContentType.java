/*
 * Splits a Content-Type header into type and subtype, so callers can compare them regardless of
 * case or parameters.
 */
package com.threeds.sdk.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type and subtype of a Content-Type header, in lower case; parameters such as charset are
 * ignored.
 */
public final class ContentType {

    /**
     * Each part is a run with no slash, semicolon or blank, so 'json' and '' fail to match.
     * 'Application/JOSE; charset=UTF-8' gives application and jose, and DOTALL lets the parameter
     * tail span line breaks.
     */
    private static final Pattern HEADER = Pattern.compile("\\s*([^/;\\s]+)/([^/;\\s]+)\\s*(;.*)?", Pattern.DOTALL);

    private final String type;

    private final String subtype;

    private ContentType(final String type, final String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    // Null for a null or unparsable header.
    public static ContentType parse(final String header) {
        if (header == null) {
            return null;
        }
        Matcher matcher = HEADER.matcher(header);
        return matcher.matches()
                ? new ContentType(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).toLowerCase(Locale.ROOT))
                : null;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }
}

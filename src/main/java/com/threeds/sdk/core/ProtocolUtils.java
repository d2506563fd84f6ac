/*
 * Turns protocol text into enum constants, and tells which message types an ACS sends and which
 * statuses a challenge response may carry.
 */
package com.threeds.sdk.core;

public final class ProtocolUtils {

    private ProtocolUtils() {
    }

    // Gives the constant whose protocol value (its toString) is the text, or null.
    public static <T extends Enum<T>> T parseEnum(final Class<T> type, final String value) {
        // The match is a linear search on toString and is exact and case-sensitive, so 'y' finds
        // no TransStatus and a null value gives null.
        for (T constant : type.getEnumConstants()) {
            if (constant.toString().equals(value)) {
                return constant;
            }
        }
        return null;
    }

    // The message types that an ACS sends.
    public static boolean isAcsMessage(final MessageType type) {
        return type == MessageType.A_RES || type == MessageType.C_RES || type == MessageType.R_REQ || type == MessageType.ERROR;
    }

    // The statuses that a challenge response may carry.
    public static boolean isValid(final TransStatus status) {
        return status == TransStatus.Y || status == TransStatus.N;
    }
}

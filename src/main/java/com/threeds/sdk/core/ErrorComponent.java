/*
 * Names the party that an error message blames, each by its one-letter protocol code.
 */
package com.threeds.sdk.core;

public enum ErrorComponent {
    THREE_DS_SDK("C"), THREE_DS_SERVER("S"), DS("D"), ACS("A");

    private final String value;

    ErrorComponent(final String value) {
        this.value = value;
    }

    // The protocol value, which ProtocolUtils.parseEnum matches.
    @Override
    public String toString() {
        return value;
    }
}

/*
 * Lists the kinds of challenge screen an ACS can ask for, each with its two-digit protocol code.
 */
package com.threeds.sdk.core;

public enum AcsUiType {
    TEXT("01"), SINGLE_SELECT("02"), MULTI_SELECT("03"), OOB("04"), HTML("05");

    private final String value;

    AcsUiType(final String value) {
        this.value = value;
    }

    // The protocol value, which ProtocolUtils.parseEnum matches.
    @Override
    public String toString() {
        return value;
    }
}

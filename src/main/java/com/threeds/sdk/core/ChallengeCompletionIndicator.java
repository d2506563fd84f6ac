/*
 * Says whether a challenge has finished, through the one-letter protocol value Y or N.
 */
package com.threeds.sdk.core;

public enum ChallengeCompletionIndicator {
    COMPLETED("Y"), NOT_COMPLETED("N");

    private final String value;

    ChallengeCompletionIndicator(final String value) {
        this.value = value;
    }

    // The protocol value, which ProtocolUtils.parseEnum matches.
    @Override
    public String toString() {
        return value;
    }
}

/*
 * The Y or N values that the challenge info text indicator takes.
 */
package com.threeds.sdk.core;

// Each name is the protocol value.
public enum ChallengeInfoTextIndicator {
    Y, N
}

/*
 * ProtocolUtils.isValid accepts only Y and N of these.
 */
package com.threeds.sdk.core;

// Each name is the protocol value.
public enum TransStatus {
    Y, N, U, A, C, R
}

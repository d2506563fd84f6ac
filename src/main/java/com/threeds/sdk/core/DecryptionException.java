/*
 * Wraps whatever made a response fail to decrypt, keeping it as the cause.
 */
package com.threeds.sdk.core;

public final class DecryptionException extends Exception {

    public DecryptionException(final Throwable cause) {
        super(cause);
    }
}

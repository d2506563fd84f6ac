/*
 * Signals a body that cannot be read as a message, with or without a cause.
 */
package com.threeds.sdk.core;

public final class ResponseParseException extends Exception {

    public ResponseParseException() {
    }

    public ResponseParseException(final Throwable cause) {
        super(cause);
    }
}

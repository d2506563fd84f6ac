/*
 * Writes debug and error lines to the Android log, tagged with the simple name of the class given
 * at construction.
 */
package com.threeds.sdk.core;

import android.util.Log;

public final class SdkLogger {

    private final String tag;

    public SdkLogger(final Class<?> c) {
        tag = c.getSimpleName();
    }

    public void log(final String message) {
        Log.d(tag, message);
    }

    public void log(final String message, final Throwable t) {
        Log.d(tag, message, t);
    }

    public void error(final String message, final Throwable t) {
        Log.e(tag, message, t);
    }
}

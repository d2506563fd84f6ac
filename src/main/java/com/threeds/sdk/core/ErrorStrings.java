/*
 * Copies five string resource ids from the generated R class into named constants; a Context turns
 * such an id into its text at run time.
 */
package com.threeds.sdk.core;

import com.privador.android.sdk.R;

// Ids of the texts that validation puts into its results.
public final class ErrorStrings {

    public static final int messageNotRecognised = R.string.messageNotRecognised;

    public static final int messageReceivedInvalid = R.string.messageReceivedInvalid;

    public static final int inappropriateComponent = R.string.inappropriateComponent;

    public static final int dataDecryptionFailure = R.string.dataDecryptionFailure;

    public static final int transactionIdNotRecognized = R.string.transactionIdNotRecognized;

    private ErrorStrings() {
    }
}

/*
 * Carries the outcome of validating a message; the no-argument constructor makes a valid result
 * whose errors set is null.
 */
package com.threeds.sdk.core;

import java.util.Set;

/**
 * Valid, or an error type with the element names or message texts that it concerns.
 */
public final class ValidationResult {

    private final ValidationErrorType errorType;

    private final Set<String> errors;

    public ValidationResult() {
        this(null, null);
    }

    public ValidationResult(final ValidationErrorType errorType, final Set<String> errors) {
        this.errorType = errorType;
        this.errors = errors;
    }

    public boolean isValid() {
        // Validity rests on the error type alone, so a result with a type and an empty set is
        // still invalid.
        return errorType == null;
    }

    public ValidationErrorType getErrorType() {
        return errorType;
    }

    public Set<String> getErrors() {
        return errors;
    }
}

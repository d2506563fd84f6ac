/*
 * Tells ResponseDecryptor which part of the key an A128GCM JWE uses.
 */
package com.threeds.sdk.core;

// The direction of a JWE: RESPONSE is from the ACS to the SDK.
public enum CipherMode {
    RESPONSE
}

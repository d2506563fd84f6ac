/*
 * Holds what the library needs to decrypt and check one response: the SDK's transaction ID, the
 * server and ACS IDs from the authentication response, the raw session key and the agreed content
 * encryption. The constructor wraps each piece in a small holder, and a getter reaches each
 * holder. Nothing is checked here, so a null ID or a key of the wrong length shows up only later,
 * when a response is read or validated.
 */
package com.threeds.sdk.core;

/**
 * The transaction under way, which the app hands in.
 */
public final class TransactionContext {

    private final String sdkTransId;

    private final AuthResponse authResponse;

    private final DecryptionKey decryptionKey;

    private final KeyInfo keyInfo;

    /**
     * @param key the raw session key
     * @param enc the content encryption agreed for the transaction's JWEs, such as A128CBC-HS256
     */
    public TransactionContext(final String sdkTransId, final String threeDSServerTransId, final String acsTransId,
                              final byte[] key, final String enc) {
        this.sdkTransId = sdkTransId;
        this.authResponse = new AuthResponse(threeDSServerTransId, acsTransId);
        this.decryptionKey = new DecryptionKey(key);
        this.keyInfo = new KeyInfo(enc);
    }

    public String getSdkTransId() {
        return sdkTransId;
    }

    public AuthResponse getAuthResponse() {
        return authResponse;
    }

    public DecryptionKey getDecryptionKey() {
        return decryptionKey;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    // The IDs that the authentication response gave.
    public static final class AuthResponse {

        private final String threeDSServerTransId;

        private final String acsTransId;

        AuthResponse(final String threeDSServerTransId, final String acsTransId) {
            this.threeDSServerTransId = threeDSServerTransId;
            this.acsTransId = acsTransId;
        }

        public String getThreeDSServerTransId() {
            return threeDSServerTransId;
        }

        public String getAcsTransId() {
            return acsTransId;
        }
    }

    public static final class DecryptionKey {

        private final byte[] bytes;

        /**
         * The array is kept as given and getBytes hands out that same array, so changing it later
         * changes this context's key.
         */
        DecryptionKey(final byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    public static final class KeyInfo {

        private final String value;

        /**
         * The enc text is stored unparsed, just as the constructor received it.
         */
        KeyInfo(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

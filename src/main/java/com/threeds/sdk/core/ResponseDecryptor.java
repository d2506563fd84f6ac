/*
 * Opens a compact JWE from the ACS with the transaction's key, but only when its header names the
 * agreed content encryption.
 */
package com.threeds.sdk.core;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.DirectDecrypter;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public final class ResponseDecryptor {

    /**
     * The body is a JWE in compact form with alg dir, and its enc must be the agreed one.
     * A128CBC-HS256 uses the whole 256-bit key. For A128GCM the key is split by direction, and
     * the response direction uses its rightmost 128 bits.
     */
    public String decrypt(final byte[] body, final byte[] key, final String enc, final CipherMode mode)
            throws ParseException, JOSEException {
        JWEObject jwe = JWEObject.parse(new String(body, StandardCharsets.UTF_8));
        EncryptionMethod agreed = EncryptionMethod.parse(enc);
        // The check comes before any key is used, so a JWE sent as A256GCM is refused even under
        // the right key.
        if (!agreed.equals(jwe.getHeader().getEncryptionMethod())) {
            throw new JOSEException("Unexpected content encryption: " + jwe.getHeader().getEncryptionMethod());
        }
        // The response slice starts at key.length - 16, so a 32-byte key gives bytes 16 to 31; the
        // key must hold at least 16 bytes.
        byte[] cek = EncryptionMethod.A128GCM.equals(agreed) && mode == CipherMode.RESPONSE
                ? Arrays.copyOfRange(key, key.length - 16, key.length)
                : key;
        jwe.decrypt(new DirectDecrypter(cek));
        return jwe.getPayload().toString();
    }
}

/*
 * Supplies the tests' shared fixtures: fixed IDs and a key, one transaction built from them, and
 * JSON builders whose IDs match it. A test takes a fresh object from cres or erro and edits it
 * with with. It then encrypts the object's text and hands it through receive to
 * BaseMessage.parseResponse, and finally checks validate's result with assertResult.
 */
package com.privador.android.sdk;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.threeds.sdk.core.TransactionContext;
import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Plays the ACS and the app for the tests: writes answers, encrypts them as an ACS would, and
 * hands them to the library.
 */
final class Acs {

    static final String SDK_TRANS_ID = "8a880dc0-d2d2-4067-bcb1-b08d1690b26e";
    static final String SERVER_TRANS_ID = "2a4b9c3e-5d6f-4a8b-9c0d-1e2f3a4b5c6d";
    static final String ACS_TRANS_ID = "d7c1ee99-9478-44a6-b1f2-391e29c6b340";
    /**
     * 32 bytes fit A128CBC-HS256 whole; for A128GCM the response direction takes the last 16.
     */
    static final byte[] KEY = new byte[32];

    static {
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (i * 7 + 1);
        }
    }

    /**
     * Static initialisers run in textual order, so KEY is already filled when this transaction is
     * built.
     */
    static final TransactionContext TRANSACTION = transaction("A128CBC-HS256");

    private Acs() {
    }

    static TransactionContext transaction(String enc) {
        return new TransactionContext(SDK_TRANS_ID, SERVER_TRANS_ID, ACS_TRANS_ID, KEY, enc);
    }

    // Single quotes stand for double quotes, to keep the JSON readable.
    static String json(String text) {
        // Every apostrophe becomes a quote, so text built this way cannot hold an apostrophe
        // inside a value.
        return text.replace('\'', '"');
    }

    // A text challenge under way, valid as it stands.
    static JsonObject cres() {
        // Each call parses anew, so a test that changes the returned object leaves other tests
        // untouched.
        return JsonParser.parseString(json("{'messageType':'CRes','messageVersion':'2.1.0',"
                + "'threeDSServerTransID':'" + SERVER_TRANS_ID + "','acsTransID':'" + ACS_TRANS_ID + "',"
                + "'sdkTransID':'" + SDK_TRANS_ID + "','acsCounterAtoS':'001','challengeCompletionInd':'N',"
                + "'acsUiType':'01','challengeInfoHeader':'Payment','challengeInfoText':'Enter the code',"
                + "'challengeInfoLabel':'Code','submitAuthenticationLabel':'Submit'}")).getAsJsonObject();
    }

    // An error message about this transaction, valid as it stands.
    static JsonObject erro() {
        return JsonParser.parseString(json("{'messageType':'Erro','messageVersion':'2.1.0','errorCode':'203',"
                + "'errorComponent':'A','errorDescription':'Bad format','errorDetail':'acsUiType',"
                + "'errorMessageType':'CReq','sdkTransID':'" + SDK_TRANS_ID + "',"
                + "'threeDSServerTransID':'" + SERVER_TRANS_ID + "','acsTransID':'" + ACS_TRANS_ID + "'}")).getAsJsonObject();
    }

    // Sets each key to the JSON value that follows it, or removes the key where the value is null.
    static JsonObject with(JsonObject message, String... changes) {
        // Changes come in key and value pairs, and an odd count throws at changes[i + 1]. Values
        // are JSON text, so a string value needs its own single quotes, such as '02'.
        for (int i = 0; i < changes.length; i += 2) {
            // Removing the key first is what lets a null value leave the key out.
            message.remove(changes[i]);
            if (changes[i + 1] != null) {
                message.add(changes[i], JsonParser.parseString(json(changes[i + 1])));
            }
        }
        return message;
    }

    static String encrypt(String json, EncryptionMethod enc, byte[] key) throws Exception {
        // With alg dir the key is itself the content key, so its length must suit enc: 32 bytes
        // for A128CBC-HS256 and 16 for A128GCM.
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, enc), new Payload(json));
        jwe.encrypt(new DirectEncrypter(key));
        return jwe.serialize();
    }

    static BaseMessage receive(String json) throws Exception {
        // Always A128CBC-HS256 under the whole KEY, which is the enc that TRANSACTION agrees on.
        return BaseMessage.parseResponse(encrypt(json, EncryptionMethod.A128CBC_HS256, KEY), "application/jose", TRANSACTION);
    }

    static ValidationResult validate(BaseMessage message) {
        return message.validate(RuntimeEnvironment.getApplication(), TRANSACTION);
    }

    static void assertResult(ValidationResult result, ValidationErrorType type, String... errors) {
        assertEquals(type, result.getErrorType());
        // Errors compare as a set, so order does not matter. A null errors set never equals it, so
        // valid results are checked with isValid instead.
        assertEquals(new HashSet<>(Arrays.asList(errors)), result.getErrors());
    }
}

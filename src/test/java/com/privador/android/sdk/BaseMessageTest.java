/*
 * Tests BaseMessage.parseResponse and the checks that validate applies to every message. It covers
 * which class each message type yields, which content types and encryptions are accepted, how bad
 * bodies surface as exceptions, and which error each malformed message earns. Bodies arrive either
 * as plain JSON through plain or as JWEs built with the Acs helpers.
 */
package com.privador.android.sdk;

import static com.privador.android.sdk.Acs.assertResult;
import static com.privador.android.sdk.Acs.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.EncryptionMethod;
import com.threeds.sdk.core.DecryptionException;
import com.threeds.sdk.core.ResponseParseException;
import com.threeds.sdk.core.ValidationErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseMessageTest {

    /**
     * Built once from erro(). It already uses double quotes, so json in plain leaves it unchanged
     * and rawJson can be compared with it exactly.
     */
    private static final String ERRO = Acs.erro().toString();

    private static BaseMessage plain(String json) throws Exception {
        // application/json makes parseResponse take the body as JSON without decryption.
        return BaseMessage.parseResponse(json(json), "application/json", Acs.TRANSACTION);
    }

    @Test
    public void readsPlainJsonByMessageType() throws Exception {
        BaseMessage error = plain(ERRO);
        assertEquals(ErrorMessage.class, error.getClass());
        assertEquals("203", ((ErrorMessage) error).getErrorCode());
        assertEquals(ERRO, error.rawJson);
        assertEquals("A", error.jsonObject.get("errorComponent").getAsString());
        // A plain CRes still parses, because only validation insists on encryption. Known types
        // without their own class, and unknown types, parse into a bare BaseMessage.
        assertEquals(ChallengeResponse.class, plain(Acs.cres().toString()).getClass());
        assertEquals(BaseMessage.class, plain("{'messageType':'ARes','messageVersion':'2.1.0'}").getClass());
        assertEquals(BaseMessage.class, plain("{'messageType':'Nope'}").getClass());
    }

    @Test
    public void decryptsWithTheAgreedContentEncryption() throws Exception {
        String json = Acs.cres().toString();
        // Mixed case and a charset parameter are still taken as application/jose.
        BaseMessage cbc = BaseMessage.parseResponse(Acs.encrypt(json, EncryptionMethod.A128CBC_HS256, Acs.KEY),
                "Application/JOSE; charset=UTF-8", Acs.TRANSACTION);
        assertEquals(json, cbc.rawJson);
        // For A128GCM the response direction takes the key's rightmost 128 bits.
        String gcm = Acs.encrypt(json, EncryptionMethod.A128GCM, Arrays.copyOfRange(Acs.KEY, 16, 32));
        // The transaction must agree on A128GCM as well, or the header check refuses the JWE.
        assertEquals(ChallengeResponse.class,
                BaseMessage.parseResponse(gcm, "application/jose", Acs.transaction("A128GCM")).getClass());
    }

    @Test
    public void decryptionFailuresKeepTheirCause() throws Exception {
        String json = Acs.cres().toString();
        // A clone, so bumping its first byte leaves KEY, which TRANSACTION shares, untouched.
        byte[] otherKey = Acs.KEY.clone();
        otherKey[0]++;
        // The three bodies use the wrong key, an enc that was not agreed, and text that is no JWE
        // at all. The last shows that a body failing to parse as a JWE counts as a decryption
        // failure.
        String[] bodies = {
                Acs.encrypt(json, EncryptionMethod.A128CBC_HS256, otherKey),
                Acs.encrypt(json, EncryptionMethod.A256GCM, Acs.KEY), // not the agreed enc
                json,
        };
        for (String body : bodies) {
            DecryptionException e = assertThrows(DecryptionException.class,
                    () -> BaseMessage.parseResponse(body, "application/jose", Acs.TRANSACTION));
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void refusesWhatCannotBeRead() throws Exception {
        // null and '' do not parse as a header, 'json' lacks a subtype, and text/html is neither
        // JSON nor JOSE.
        String[] contentTypes = {null, "text/html", "json", ""};
        for (String contentType : contentTypes) {
            assertThrows(ResponseParseException.class,
                    () -> BaseMessage.parseResponse(ERRO, contentType, Acs.TRANSACTION));
        }
        // Without its last brace the object is unclosed, and the underlying exception is kept as
        // the cause.
        assertNotNull(assertThrows(ResponseParseException.class, () -> plain(ERRO.substring(0, ERRO.length() - 1))).getCause());
        assertThrows(ResponseParseException.class, () -> plain("['Erro']"));
        assertThrows(ResponseParseException.class, () -> plain(""));
        // Here decryption works but the payload is broken JSON, so this is a parse failure rather
        // than a decryption one.
        assertThrows(ResponseParseException.class, () -> Acs.receive("{'messageType':"));
    }

    @Test
    public void validatesAnyMessage() throws Exception {
        assertTrue(Acs.validate(plain(ERRO)).isValid());
        // Each case gives a body, the error type and the one entry expected: an element name, a
        // message text, or the supported version. Only messageVersion is reported although every
        // other Erro element is missing, so the version is checked first. 'Errors' breaks the
        // format of messageType, while 'Nope' fits the format and fails only as an unknown type.
        // AReq is a known type but not one an ACS sends.
        Object[][] cases = {
                {"{'messageVersion':'2.1.0'}", ValidationErrorType.MESSAGE_NOT_RECOGNISED, "Message not recognised"},
                {"{'messageType':'Erro'}", ValidationErrorType.REQUIRED_ELEMENT_MISSING, "messageVersion"},
                {"{'messageType':'Erro','messageVersion':'2.1x0'}", ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, "messageVersion"},
                {"{'messageType':'Erro','messageVersion':'2.2.0'}", ValidationErrorType.MESSAGE_VERSION_NOT_SUPPORTED, "2.1.0"},
                {"{'messageType':'Errors','messageVersion':'2.1.0'}", ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, "messageType"},
                {"{'messageType':'Nope','messageVersion':'2.1.0'}", ValidationErrorType.MESSAGE_RECEIVED_INVALID, "Message received invalid"},
                {"{'messageType':'AReq','messageVersion':'2.1.0'}", ValidationErrorType.VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT,
                        "Valid message sent from an inappropriate component"},
                // A CRes must come encrypted.
                {Acs.cres().toString(), ValidationErrorType.DATA_DECRYPTION_FAILURE, "Data decryption failure"},
        };
        for (Object[] c : cases) {
            assertResult(Acs.validate(plain((String) c[0])), (ValidationErrorType) c[1], (String) c[2]);
        }
    }

    @Test
    public void findsDuplicateKeys() throws Exception {
        // replace hits every closing brace, which works only because erro() is flat; each repeated
        // key is reported once.
        assertResult(Acs.validate(plain(ERRO.replace("}", ",'errorCode':'203','errorDetail':'x'}"))),
                ValidationErrorType.DUPLICATE_DATA_ELEMENT, "errorCode", "errorDetail");
        String extension = "{'name':'n','id':'1','id':'2','criticalityIndicator':false,'data':{'a':1}}";
        String withExtension = Acs.cres().toString().replace("}", json(",'messageExtension':[" + extension + "]}"));
        // A repeat inside one extension is found as well and is reported by its bare name.
        assertResult(Acs.validate(Acs.receive(withExtension)), ValidationErrorType.DUPLICATE_DATA_ELEMENT, "id");
        // The same key in two extensions is no duplicate.
        String twoExtensions = Acs.cres().toString().replace("}", json(",'messageExtension':["
                + "{'name':'n','id':'1','criticalityIndicator':false,'data':{'a':1}},"
                + "{'name':'n','id':'2','criticalityIndicator':false,'data':{'a':1}}]}"));
        assertTrue(Acs.validate(Acs.receive(twoExtensions)).isValid());
    }
}

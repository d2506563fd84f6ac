/*
 * Tests validation of a parsed error message: the base message from Acs.erro() must pass, and
 * altered copies must fail with the expected error type and field names. Each case applies changes
 * to that message, parses the resulting JSON as a response for Acs.TRANSACTION, and checks the
 * ValidationResult.
 */
package com.privador.android.sdk;

import static com.privador.android.sdk.Acs.assertResult;
import static com.privador.android.sdk.Acs.with;
import static org.junit.Assert.assertTrue;

import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {

    /**
     * Changes are passed as alternating field and value pairs, as the tests below supply them.
     */
    private static ValidationResult validate(String... changes) throws Exception {
        String body = with(Acs.erro(), changes).toString();
        return Acs.validate(BaseMessage.parseResponse(body, "application/json; charset=utf-8", Acs.TRANSACTION));
    }

    @Test
    public void validatesAnErrorMessage() throws Exception {
        assertTrue(validate().isValid());
        // A null errorCode and an empty errorDetail are both expected to count as missing required
        // elements.
        assertResult(validate("errorCode", null, "errorDetail", "''"),
                ValidationErrorType.REQUIRED_ELEMENT_MISSING, "errorCode", "errorDetail");
    }

    @Test
    public void reportsFormatErrors() throws Exception {
        String[][] cases = {
                {"errorCode", "'20'"},
                {"errorComponent", "'X'"},
                {"errorMessageType", "'Xxxx'"},
                {"acsTransID", "'not-a-uuid'"},
        };
        // Each case alters only one field, so only that field should be reported.
        for (String[] change : cases) {
            assertResult(validate(change), ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, change[0]);
        }
    }

    @Test
    public void matchesTransactionIds() throws Exception {
        // A well-formed UUID should fail on transaction matching, not on format.
        for (String id : new String[] {"sdkTransID", "threeDSServerTransID", "acsTransID"}) {
            assertResult(validate(id, "'00000000-0000-4000-8000-000000000000'"),
                    ValidationErrorType.TRANSACTION_ID_NOT_RECOGNIZED, "Transaction ID not recognized");
        }
    }
}

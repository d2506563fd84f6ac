/*
 * Tests validation and reading of challenge responses. Each case starts from Acs.cres() and
 * changes a few elements, then encrypts, parses and validates the result, checking the one error
 * type and the names reported. The cases cover what completion state and UI type require, format
 * limits, transaction ID matching, critical extensions, and the typed getters used to draw the
 * challenge screen.
 */
package com.privador.android.sdk;

import static com.privador.android.sdk.Acs.assertResult;
import static com.privador.android.sdk.Acs.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.threeds.sdk.core.AcsUiType;
import com.threeds.sdk.core.ChallengeCompletionIndicator;
import com.threeds.sdk.core.TransStatus;
import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChallengeResponseTest {

    /**
     * The first %s is the id and the second is the criticality flag, written as a bare JSON
     * boolean.
     */
    private static final String EXTENSION = "{'name':'n','id':'%s','criticalityIndicator':%s,'data':{'a':1}}";

    private static ValidationResult validate(String... changes) throws Exception {
        return Acs.validate(Acs.receive(with(Acs.cres(), changes).toString()));
    }

    private static String extensions(int count) {
        // All copies share the id e, which is no duplicate across extensions, so only their count
        // matters.
        return "[" + String.join(",", Collections.nCopies(count, String.format(EXTENSION, "e", false))) + "]";
    }

    @Test
    public void validatesAChallengeResponse() throws Exception {
        // In the call below, removing sdkTransID would also leave an element missing. Only the
        // counter is reported, so its error type wins.
        assertTrue(validate().isValid());
        // An empty counter comes before every other check.
        assertResult(validate("acsCounterAtoS", "''", "sdkTransID", null),
                ValidationErrorType.DATA_DECRYPTION_FAILURE, "acsCounterAtoS");
    }

    @Test
    public void requiresElementsByCompletionAndUiType() throws Exception {
        // The base message lacks transStatus, which a completed challenge needs. The missing
        // header goes unreported, so a completed challenge does not need it.
        assertResult(validate("challengeCompletionInd", "'Y'", "challengeInfoHeader", null),
                ValidationErrorType.REQUIRED_ELEMENT_MISSING, "transStatus");
        // An empty challengeInfoText counts as missing, and all five elements are reported at
        // once.
        assertResult(validate("sdkTransID", null, "challengeInfoHeader", null, "challengeInfoText", "''",
                        "challengeInfoLabel", null, "submitAuthenticationLabel", null),
                ValidationErrorType.REQUIRED_ELEMENT_MISSING,
                "sdkTransID", "challengeInfoHeader", "challengeInfoText", "challengeInfoLabel", "submitAuthenticationLabel");
        assertResult(validate("acsUiType", "'02'"), ValidationErrorType.REQUIRED_ELEMENT_MISSING, "challengeSelectInfo");
        // The removed challengeInfoLabel goes unreported, so OOB needs oobContinueLabel rather
        // than a label.
        assertResult(validate("acsUiType", "'04'", "challengeInfoLabel", null),
                ValidationErrorType.REQUIRED_ELEMENT_MISSING, "oobContinueLabel");
        // The missing header goes unreported, so an HTML challenge here needs only acsHTML.
        assertResult(validate("acsUiType", "'05'", "challengeInfoHeader", null),
                ValidationErrorType.REQUIRED_ELEMENT_MISSING, "acsHTML");
    }

    @Test
    public void reportsFormatErrors() throws Exception {
        // Each change alone must give a format error naming its element. 46 characters overruns
        // the header. Upper case breaks the UUID format, which is reported rather than a failed ID
        // match. U is a TransStatus constant, yet it is neither Y nor N. An empty select array, an
        // empty option and an empty option text are each refused. An image must be an object with
        // a known density. An extension fails on a 65-character id, on lacking data, or when there
        // are eleven of them.
        String[][] cases = {
                {"challengeInfoHeader", "'" + String.join("", Collections.nCopies(46, "h")) + "'"},
                {"challengeInfoText", "5"},
                {"sdkTransID", "'" + Acs.SDK_TRANS_ID.toUpperCase() + "'"},
                {"acsCounterAtoS", "'abc'"},
                {"transStatus", "'U'"},
                {"acsUiType", "'09'"},
                {"challengeCompletionInd", "'X'"},
                {"challengeInfoTextIndicator", "'X'"},
                {"challengeSelectInfo", "[]"},
                {"challengeSelectInfo", "[{}]"},
                {"challengeSelectInfo", "[{'01':''}]"},
                {"issuerImage", "{'small':'https://acs.example/i.png'}"},
                {"psImage", "'https://acs.example/p.png'"},
                {"acsHTML", "'PGh0bWw+'"}, // base64, not base64url
                {"messageExtension", "[" + String.format(EXTENSION, String.join("", Collections.nCopies(65, "i")), false) + "]"},
                {"messageExtension", "[{'name':'n','id':'1','criticalityIndicator':false}]"},
                {"messageExtension", extensions(11)},
        };
        for (String[] change : cases) {
            assertResult(validate(change), ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, change[0]);
        }
        // Ten extensions still pass, so eleven is just one too many.
        assertTrue(validate("messageExtension", extensions(10)).isValid());
        // Format errors gather every offending element into one result.
        assertResult(validate("acsCounterAtoS", "'abc'", "acsUiType", "'09'"),
                ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, "acsCounterAtoS", "acsUiType");
    }

    @Test
    public void matchesTransactionIds() throws Exception {
        for (String id : new String[] {"sdkTransID", "threeDSServerTransID", "acsTransID"}) {
            // A well-formed UUID passes the format check and fails only the comparison with the
            // transaction.
            assertResult(validate(id, "'00000000-0000-4000-8000-000000000000'"),
                    ValidationErrorType.TRANSACTION_ID_NOT_RECOGNIZED, "Transaction ID not recognized");
        }
    }

    @Test
    public void refusesCriticalExtensions() throws Exception {
        String extensions = "[" + String.format(EXTENSION, "c1", true) + "," + String.format(EXTENSION, "e", false) + "]";
        // Only the critical extension is reported, by its id.
        assertResult(validate("messageExtension", extensions),
                ValidationErrorType.CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED, "c1");
    }

    @Test
    public void readsAChallengeForDisplay() throws Exception {
        // Uses the url alphabet without padding, and the é checks that the decoded bytes are read
        // as UTF-8.
        String html = Base64.getUrlEncoder().withoutPadding().encodeToString("<p>Code envoyé?</p>".getBytes(StandardCharsets.UTF_8));
        // acsHTMLRefresh carries a '-', which only the url alphabet has. issuerImage offers medium
        // and high, so high is taken.
        ChallengeResponse cres = (ChallengeResponse) Acs.receive(with(Acs.cres(),
                "acsUiType", "'02'", "transStatus", "'N'", "acsCounterAtoS", "'007'",
                "challengeSelectInfo", "[{'sms':'By SMS'},{'call':'By call'},{'app':'In the app'}]",
                "acsHTML", "'" + html + "'", "acsHTMLRefresh", "'PGI-PC9iPg'",
                "issuerImage", "{'medium':'https://acs.example/m.png','high':'https://acs.example/h.png'}",
                "psImage", "{'extraHigh':'https://acs.example/x.png','medium':'https://acs.example/m.png'}",
                "messageExtension", "[" + String.format(EXTENSION, "e1", false) + "]").toString());
        assertEquals(AcsUiType.SINGLE_SELECT, cres.getAcsUiTypeEnum());
        assertEquals(ChallengeCompletionIndicator.NOT_COMPLETED, cres.getChallengeCompletion());
        assertEquals(TransStatus.N, cres.getTransStatusType());
        assertEquals("Payment", cres.getChallengeInfoHeader());
        assertEquals("Enter the code", cres.getChallengeInfoText());
        assertEquals("Code", cres.getChallengeInfoLabel());
        assertEquals("Submit", cres.getSubmitAuthenticationLabel());
        // Options keep the order of the JSON array.
        assertEquals(Arrays.asList("sms", "call", "app"), new ArrayList<>(cres.getChallengeSelectOptions().keySet()));
        assertEquals("In the app", cres.getChallengeSelectOptions().get("app"));
        assertEquals("<p>Code envoyé?</p>", cres.getAcsHtmlDecoded());
        assertEquals("<b></b>", cres.getAcsHtmlRefreshDecoded());
        assertEquals("https://acs.example/h.png", cres.getIssuerImageData().getImage());
        assertEquals("https://acs.example/x.png", cres.getPsImageData().getImage());
        // The counter text 007 becomes the number 7.
        assertEquals(Integer.valueOf(7), cres.getAcsCounterAtoSNumber());
        assertEquals("e1", cres.messageExtensions.get(0).getId());
        // All these optional elements together still pass validation.
        assertTrue(Acs.validate(cres).isValid());
    }
}

/*
 * Reads a response body from a file, builds the transaction it belongs to, and hands both to
 * BaseMessage.parseResponse, which decrypts and parses the body into a message object. A parse or
 * decryption failure ends the run after printing the exception type and its cause. Otherwise the
 * run prints the message type, then the fields of a challenge response or an error message, and
 * last the validation result, so what was read still shows when validation rejects it. A system
 * property, named in each getProperty call, can replace any input.
 */
import com.privador.android.sdk.BaseMessage;
import com.privador.android.sdk.ChallengeResponse;
import com.privador.android.sdk.ErrorMessage;
import com.threeds.sdk.core.DecryptionException;
import com.threeds.sdk.core.ResponseParseException;
import com.threeds.sdk.core.TransactionContext;
import com.threeds.sdk.core.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

/**
 * The app's part in a challenge: hands an ACS answer and the transaction to the library, and prints
 * what the library makes of it. Robolectric stands in for the Android device. The defaults fit the
 * sample examples/cres.jwe; run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeExample {

    @Test
    public void run() throws Exception {
        // Trimming keeps a trailing newline in the file out of the compact JWE text.
        String body = new String(Files.readAllBytes(Paths.get(System.getProperty("response", "examples/cres.jwe"))),
                StandardCharsets.UTF_8).trim();
        // The IDs must equal those inside the response, because validation compares them. The enc
        // must equal the enc in the JWE header, or decryption is refused.
        TransactionContext transaction = new TransactionContext(
                System.getProperty("sdkTransID", "bfee0662-d398-4630-8b25-fce5a01585df"),
                System.getProperty("threeDSServerTransID", "326f8269-031b-42b3-bff0-52209972ffc9"),
                System.getProperty("acsTransID", "1ec7fec7-50a8-47ab-9d2f-fdbfdb832bb8"),
                HexFormat.of().parseHex(System.getProperty("key", "c5748369fd6c256521f84f9f40a1d06c1c122c247dd569289c7490cfe62ff567")),
                System.getProperty("enc", "A128CBC-HS256"));
        BaseMessage message;
        try {
            message = BaseMessage.parseResponse(body, System.getProperty("contentType", "application/jose"), transaction);
        } catch (ResponseParseException | DecryptionException e) {
            // A ResponseParseException can be built without a cause, and then null is printed
            // here.
            System.out.println(e.getClass().getSimpleName() + ", caused by " + e.getCause());
            return;
        }
        System.out.println(message.getClass().getSimpleName() + ", messageType " + message.messageType);
        if (message instanceof ChallengeResponse) {
            ChallengeResponse cres = (ChallengeResponse) message;
            System.out.println("acsUiType: " + cres.acsUiType + "\nchallengeCompletionInd: " + cres.challengeCompletionInd
                    + "\ntransStatus: " + cres.transStatus + "\nchallengeInfoHeader: " + cres.getChallengeInfoHeader()
                    + "\nchallengeInfoText: " + cres.getChallengeInfoText() + "\nchallengeInfoLabel: " + cres.getChallengeInfoLabel()
                    + "\nselect options: " + cres.getChallengeSelectOptions()
                    + "\nsubmitAuthenticationLabel: " + cres.getSubmitAuthenticationLabel()
                    + "\nHTML: " + cres.getAcsHtmlDecoded());
        } else if (message instanceof ErrorMessage) {
            ErrorMessage error = (ErrorMessage) message;
            System.out.println("errorCode: " + error.getErrorCode() + "\nerrorComponent: " + error.errorComponent
                    + "\nerrorDescription: " + error.getErrorDescription() + "\nerrorDetail: " + error.getErrorDetail());
        }
        ValidationResult result = message.validate(RuntimeEnvironment.getApplication(), transaction);
        // An invalid result prints its error type and the set of element names or texts it
        // concerns.
        System.out.println(result.isValid() ? "valid" : "invalid: " + result.getErrorType() + " " + result.getErrors());
    }
}

/*
 * Turns a challenge response JSON object into typed fields and checks it against the current
 * transaction. The nested deserializer first copies each member named by a SerializedName
 * annotation into its matching field, then fills the parsed companions: counter number, enums,
 * select-option map, images, extensions and decoded HTML. validate runs the inherited check, then
 * validateContents, which works in stages: the counter, required elements chosen by the completion
 * indicator and UI type, checkFormat, transaction IDs, and critical extensions. The parsed
 * companions must be filled before validation, because checkFormat treats a raw value without its
 * parsed companion as a format error.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.threeds.sdk.core.AcsUiType;
import com.threeds.sdk.core.Base64Utils;
import com.threeds.sdk.core.ChallengeCompletionIndicator;
import com.threeds.sdk.core.ChallengeImage;
import com.threeds.sdk.core.ChallengeInfoTextIndicator;
import com.threeds.sdk.core.ErrorStrings;
import com.threeds.sdk.core.FieldDefinition;
import com.threeds.sdk.core.FieldType;
import com.threeds.sdk.core.ProtocolUtils;
import com.threeds.sdk.core.SdkLogger;
import com.threeds.sdk.core.TransStatus;
import com.threeds.sdk.core.TransactionContext;
import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a Challenge Response (Cres)
 */
@SuppressWarnings({"squid:S1214", "squid:S1104", "squid:S00115", "squid:S3008"})
public final class ChallengeResponse extends BaseMessage {
    /**
     * Transaction identifiers which must match the ones of the current transaction.
     */
    @SerializedName("threeDSServerTransID")
    @FieldDefinition(minLength = 36, maxLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.REQUIRED)
    public String threeDSServerTransId;

    // validateContents compares this with the SDK transaction ID held by the TransactionContext,
    // but only when it is non-empty.
    @SerializedName("sdkTransID")
    @FieldDefinition(minLength = 36, maxLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.REQUIRED)
    public String sdkTransId;

    // validateContents compares this with the ACS transaction ID from the context's authentication
    // response.
    @SerializedName("acsTransID")
    @FieldDefinition(minLength = 36, maxLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.REQUIRED)
    public String acsTransId;

    /**
     *  Challenge Completion Indicator for the last authentication message from the ACS received.
     */
    @SerializedName("challengeCompletionInd")
    @FieldDefinition(minLength = 1, maxLength = 1, requirement = FieldDefinition.Requirement.REQUIRED)
    public String challengeCompletionInd;

    // Parsed from challengeCompletionInd by the deserializer, and null when that value did not
    // parse. Its value decides which elements validateContents requires. Unlike the parsed fields
    // marked transient, Gson serialization of this object would include it.
    public ChallengeCompletionIndicator challengeCompletion;

    public ChallengeCompletionIndicator getChallengeCompletion() {
        return challengeCompletion;
    }


    /**
     * Parsed {@link #transStatus}
     */
    public transient TransStatus transStatusType;

    /**
     * Transaction status
     */
    @SerializedName("transStatus")
    @FieldDefinition(minLength = 1, maxLength = 1, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String transStatus;

    // The inherited check runs first and its failure is returned unchanged, so the content checks
    // only ever see a message the base class accepted.
    @Override
    public ValidationResult validate(Context context, TransactionContext transInfoProvider) {
        ValidationResult superResponse = super.validate(context, transInfoProvider);
        if (!superResponse.isValid()) {
            return superResponse;
        }
        return validateContents(context, transInfoProvider);
    }

    public TransStatus getTransStatusType() {
        return transStatusType;
    }

    /**
     * ACS Counter ACS to SDK
     */
    @SerializedName("acsCounterAtoS")
    @FieldDefinition(minLength = 3, maxLength = 3, requirement = FieldDefinition.Requirement.REQUIRED)
    public String acsCounterAtoS;

    // Set by Integer.valueOf on the raw counter. "007" gives 7, while "00a" or an absent counter
    // leaves null, and checkFormat then reports acsCounterAtoS.
    public Integer acsCounterAtoSNumber;

    public Integer getAcsCounterAtoSNumber() {
        return acsCounterAtoSNumber;
    }

    /**
     * Indicates the type of User Interface (UI)
     * which shall be displayed by the SDK to complete the challenge.
     */
    @SerializedName("acsUiType")
    @FieldDefinition(minLength = 2,
            maxLength = 2, requirement = FieldDefinition.Requirement.REQUIRED)
    public String acsUiType;

    // Filled by ProtocolUtils.parseEnum from acsUiType. The branches in validateContents compare
    // this value, so an unparsed code selects none of the type-specific branches.
    public transient AcsUiType acsUiTypeEnum;

    public AcsUiType getAcsUiTypeEnum() {
        return acsUiTypeEnum;
    }

    /**
     * Optional Challenge Information Header that can be used by the ACS in the Challenge Response to provide a title
     * for the authentication message that the SDK displays to the Cardholder.
     */
    @SerializedName("challengeInfoHeader")
    @FieldDefinition(maxLength = 45, minLength = 1)
    public String challengeInfoHeader;

    /**
     * Information Label provided by the ACS to label the Information Text provided.
     */
    @SerializedName("challengeInfoLabel")
    @FieldDefinition(maxLength = 45, minLength = 1)
    public String challengeInfoLabel;

    /**
     * Additional information about the authentication process.
     *
     * <p>Optional Challenge Information Text that can be used by the ACS in the Challenge Response to provide an
     * additional message for the Cardholder.</p>
     */
    @SerializedName("challengeInfoText")
    @FieldDefinition(maxLength = 350, minLength = 1)
    public String challengeInfoText;

    /**
     * Supplementary text provided by the ACS or DS to be displayed to the consumer during the challenge.
     */
    @SerializedName("challengeAddInfo")
    @FieldDefinition(maxLength = 256, minLength = 1)
    public String challengeAddInfo;

    /**
     * Issuer image provided by the ACS.
     */
    @SerializedName("issuerImage")
    @FieldDefinition(minLength = 1, maxLength = 2048, type = FieldType.COMPLEX, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String issuerImage;

    /**
     * Parsed {@link #issuerImage}
     */
    public transient ChallengeImage issuerImageData;

    public ChallengeImage getIssuerImageData() {
        return issuerImageData;
    }
    /**
     * Payment system image provided by the ACS.
     */
    @SerializedName("psImage")
    @FieldDefinition(minLength = 1, maxLength = 2048, type = FieldType.COMPLEX, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String psImage;

    // Built by ChallengeImage.fromJson from the raw psImage element. checkFormat requires both
    // this object and its image to be non-null whenever psImage was sent.
    public transient ChallengeImage psImageData;

    public ChallengeImage getPsImageData() {
        return psImageData;
    }

    /**
     * Provides the label to the Expandable information field in the UI.
     * The label could say ‘more information’ or ‘why do I need to do this’ for example.
     */
    @SerializedName("whyInfoLabel")
    @FieldDefinition(minLength = 1, maxLength = 45)
    public String whyInfoLabel;


    /**
     * Text to support the label provided in 'whyInfoLabel' field.
     */
    @SerializedName("whyInfoText")
    @FieldDefinition(minLength = 1, maxLength = 256)
    public String whyInfoText;

    /**
     * Expandable Information Label provided by the ACS.
     */
    @SerializedName("expandInfoLabel")
    @FieldDefinition(minLength = 1, maxLength = 45)
    public String expandInfoLabel;

    /**
     *  Text to support the 'label' in expandInfoLabel field.
     */
    @SerializedName("expandInfoText")
    @FieldDefinition(minLength = 1, maxLength = 256)
    public String expandInfoText;

    /**
     * Provides the label to be used in the UI to enable the Cardholder to continue after they have completed the OOB
     * authentication in the ACS UI.
     */
    @SerializedName("oobContinueLabel")
    @FieldDefinition(minLength = 1, maxLength = 45, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String oobContinueLabel;

    /**
     * Label of the Resend Challenge function presented to the Cardholder.
     */
    @SerializedName("resendInformationLabel")
    @FieldDefinition(minLength = 1, maxLength = 45, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String resendInformationLabel;

    /**
     * Label for the button that is used by the Cardholder to Submit Authentication
     * to the ACS.
     */
    @SerializedName("submitAuthenticationLabel")
    @FieldDefinition(minLength = 1, maxLength = 45, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String submitAuthenticationLabel;


    /**
     * HTML data for ACS UI (base64 url)
     */
    @SerializedName("acsHTML")
    @FieldDefinition(minLength = 1, maxLength = 102400, lengthUnit = FieldDefinition.LengthUnit.bytes,
            requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String acsHtml;

    /**
     * De-base64-ed {@link #acsHtml}
     */
    public String acsHtmlDecoded;

    /**
     * HTML data for replacement of ACS UI (base64 url)
     */
    @SerializedName("acsHTMLRefresh")
    @FieldDefinition(minLength = 1, maxLength = 102400, lengthUnit = FieldDefinition.LengthUnit.bytes)
    public String acsHtmlRefresh;

    /**
     * De-base64-ed {@link #acsHtmlRefresh}
     */
    public String acsHtmlRefreshDecoded;

    /**
     * Selectable options of the challenge, one name-value pair for each option.
     * <p>
     *
     * <pre>Example
     * [
     * {"key" : "value"}
     * ]
     * </pre>
     */
    @SerializedName("challengeSelectInfo")
    @FieldDefinition(type = FieldType.ARRAY)
    public String challengeSelectInfo;

    // A LinkedHashMap keeps options in array order. A repeated key takes the later value but keeps
    // its first position.
    public transient LinkedHashMap<String, String> challengeSelectOptions;

    // Returns the field itself. It is null when challengeSelectInfo was absent or not a JSON
    // array.
    public Map<String, String> getChallengeSelectOptions() {
        return challengeSelectOptions;
    }

    /**
     * Challenge information text indicator.
     */
    @SerializedName("challengeInfoTextIndicator")
    @FieldDefinition(minLength = 1, maxLength = 1)
    public String challengeInfoTextIndicator;

    /**
     * Parsed {@link #challengeInfoTextIndicator}
     */
    public ChallengeInfoTextIndicator challengeInfoTextIndicatorType;

    /**
     * List of message extensions.
     */
    public transient List<MessageExtension> messageExtensions;

    // Every error id goes into one set, so a field that fails several checks is reported once. The
    // result is INVALID_FORMAT_OF_ELEMENTS with all ids, or an empty ValidationResult when nothing
    // failed. Only validateContents calls it, after all required elements are present.
    public final ValidationResult checkFormat(TransactionContext transInfoProvider) {
        // Applies the FieldDefinition annotations to the raw JSON; the checks below cover values
        // that only fail once parsed.
        Set<String> validationErrorIds = new HashSet<>(validationHelper.findInvalidFields(ChallengeResponse.class, jsonObject));
        // A counter that was sent but did not parse as an integer, for example "1x2", is a format
        // error even though it passes the length check.
        if (acsCounterAtoS != null && acsCounterAtoSNumber == null) {
            validationErrorIds.add("acsCounterAtoS");
        }
        if (transStatus != null) {
            // A status must both map to a TransStatus and be accepted by ProtocolUtils.isValid. A
            // value that parses but fails isValid is still rejected.
            if (transStatusType == null || !ProtocolUtils.isValid(transStatusType)) {
                validationErrorIds.add("transStatus");
            }
        }
        if (acsUiType != null) {
            if (getAcsUiTypeEnum() == null) {
                validationErrorIds.add("acsUiType");
            }
        }
        // A non-array value leaves the map null. An empty array, or one whose entries were all
        // skipped, leaves it empty. Both cases are reported here.
        if (challengeSelectInfo != null) {
            if (challengeSelectOptions == null ||
                    challengeSelectOptions.isEmpty()) {
                validationErrorIds.add("challengeSelectInfo");
            }
        }
        if (challengeCompletionInd != null) {
            if (challengeCompletion == null) {
                validationErrorIds.add("challengeCompletionInd");
            }
        }
        // The image was sent, but fromJson returned nothing or an object without an image.
        if (issuerImage != null
                && (issuerImageData == null || issuerImageData.getImage() == null)) {
            validationErrorIds.add("issuerImage");
        }
        if (psImage != null
                && (psImageData == null || psImageData.getImage() == null)) {
            validationErrorIds.add("psImage");
        }
        if (challengeInfoTextIndicator != null//if was parsed and was in wrong format
                && challengeInfoTextIndicatorType == null) {
            validationErrorIds.add("challengeInfoTextIndicator");
        }
        // The deserializer leaves the decoded text null when Base64 decoding fails, so a non-null
        // raw value with no decoded text marks a bad encoding. Ids use the JSON member names,
        // matching those given to addIfEmpty.
        if (acsHtml != null && acsHtmlDecoded == null) {
            validationErrorIds.add("acsHTML");
        }
        if (acsHtmlRefresh != null && acsHtmlRefreshDecoded == null) {
            validationErrorIds.add("acsHTMLRefresh");
        }
        // The key and value lengths are added together: {"A":"Yes"} counts 4 and passes, while an
        // empty key, an empty value or a combined length over 45 fails.
        if (challengeSelectOptions != null) {
            for (Map.Entry<String, String> e : challengeSelectOptions.entrySet()) {
                //key and value together must fit the length limit
                if (TextUtils.isEmpty(e.getKey())
                        || TextUtils.isEmpty(e.getValue())
                        || !validationHelper.isInRange((e.getKey() + e.getValue()).length(), 1, 45)) {
                    validationErrorIds.add("challengeSelectInfo");
                }
            }
        }

        if (messageExtensions != null) {
            // Each raw extension object is checked against the FieldDefinition annotations of
            // MessageExtension. getAsJsonObject throws if an element is not an object.
            JsonArray messageExtensionsJson = jsonObject.get("messageExtension").getAsJsonArray();
            for(JsonElement extension : messageExtensionsJson) {
                if (!validationHelper.findInvalidFields(MessageExtension.class, extension.getAsJsonObject()).isEmpty()) {
                    validationErrorIds.add("messageExtension");
                }
            }
            // Checks each deserialized extension with its own consistency rule, in addition to the
            // per-field checks above.
            for (MessageExtension ext : messageExtensions) {
                if (ext.isInconsistent()) {
                    validationErrorIds.add("messageExtension");
                }
            }
        }
        // The count is checked separately, so 11 extensions fail even when each one is valid on
        // its own.
        if (messageExtensions != null && messageExtensions.size() > 10) {
            //at most 10 message extensions are allowed
            validationErrorIds.add("messageExtension");
        }

        if (!validationErrorIds.isEmpty()) {
            return new ValidationResult(ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, validationErrorIds);
        } else {
            return new ValidationResult();
        }
    }

    // Collects the ids of extensions whose criticality indicator is set, and equal ids collapse
    // into one. validateContents rejects the message if any are found, so one critical extension
    // is enough. The list must not be null.
    public final Set<String> criticalExtensionIds(List<MessageExtension> extensions) {
        Set<String> criticals = new HashSet<>();
        for (MessageExtension ext : extensions) {
            if (ext.getCriticalityIndicator()) {
                criticals.add(ext.getId());
            }
        }
        return criticals;
    }

    // Each stage returns on its first failure: empty counter, missing required elements, format
    // errors, mismatched transaction IDs, then critical extensions. Only a message that passes all
    // of them gets an empty ValidationResult.
    public final ValidationResult validateContents(Context context, TransactionContext transInfoProvider) {
        // An empty or absent counter is reported as a decryption failure, before any
        // required-element check.
        if (TextUtils.isEmpty(acsCounterAtoS)) {
            return createError(ValidationErrorType.DATA_DECRYPTION_FAILURE, "acsCounterAtoS");
        }

        // Each addIfEmpty records the id of an empty value in validationHelper. getEmptyElements
        // below reads these back.
        validationHelper.addIfEmpty("sdkTransID", sdkTransId);
        validationHelper.addIfEmpty("threeDSServerTransID", threeDSServerTransId);
        validationHelper.addIfEmpty("acsTransID", acsTransId);
        validationHelper.addIfEmpty("challengeCompletionInd", challengeCompletionInd);
        // transStatus is required only when the challenge is marked completed.
        if (challengeCompletion == ChallengeCompletionIndicator.COMPLETED) {
            validationHelper.addIfEmpty("transStatus", transStatus);
        }
        // For an incomplete challenge the required set depends on the UI type. SINGLE_SELECT needs
        // acsUiType, challengeInfoHeader, challengeInfoText, challengeInfoLabel,
        // submitAuthenticationLabel and challengeSelectInfo, while HTML needs only acsUiType and
        // acsHTML. An unparsed type still needs challengeInfoHeader and challengeInfoText, because
        // null is not HTML.
        if (challengeCompletion == ChallengeCompletionIndicator.NOT_COMPLETED) {
            validationHelper.addIfEmpty("acsUiType", acsUiType);
            if (getAcsUiTypeEnum() != AcsUiType.HTML) {
                validationHelper.addIfEmpty("challengeInfoHeader", challengeInfoHeader);
                validationHelper.addIfEmpty("challengeInfoText", challengeInfoText);
            }
            if (getAcsUiTypeEnum() == AcsUiType.TEXT
                    || getAcsUiTypeEnum() == AcsUiType.SINGLE_SELECT
                    || getAcsUiTypeEnum() == AcsUiType.MULTI_SELECT) {
                validationHelper.addIfEmpty("challengeInfoLabel", challengeInfoLabel);
                validationHelper.addIfEmpty("submitAuthenticationLabel", submitAuthenticationLabel);
            }
            if (getAcsUiTypeEnum() == AcsUiType.SINGLE_SELECT
                    || getAcsUiTypeEnum() == AcsUiType.MULTI_SELECT) {
                validationHelper.addIfEmpty("challengeSelectInfo", challengeSelectInfo);
            }
            if (getAcsUiTypeEnum() == AcsUiType.OOB) {
                validationHelper.addIfEmpty("oobContinueLabel", oobContinueLabel);
            }
            if (getAcsUiTypeEnum() == AcsUiType.HTML) {
                validationHelper.addIfEmpty("acsHTML", acsHtml);
            }
        }
        // Ids collected by the addIfEmpty calls above; the format check runs only when none are
        // missing.
        Set<String> requiredElementIds = validationHelper.getEmptyElements();
        // Any missing element ends validation here, so format errors in other fields are not
        // reported alongside it.
        if (!requiredElementIds.isEmpty()) {
            return new ValidationResult(ValidationErrorType.REQUIRED_ELEMENT_MISSING, requiredElementIds);
        } else {
            ValidationResult formatResponse = checkFormat(transInfoProvider);
            if (!formatResponse.isValid()) {
                return formatResponse;
            }

            // Each ID is compared only when non-empty; the required-element stage has already
            // rejected empty ones. The context and its authentication response must be non-null,
            // or this throws.
            if ((!TextUtils.isEmpty(sdkTransId)
                    && !transInfoProvider.getSdkTransId().equals(sdkTransId))
                    ||
                    (!TextUtils.isEmpty(threeDSServerTransId)
                            && !transInfoProvider.getAuthResponse().getThreeDSServerTransId().equals(threeDSServerTransId))
                    ||
                    (!TextUtils.isEmpty(acsTransId)
                            && !transInfoProvider.getAuthResponse().getAcsTransId().equals(acsTransId))) {
                // The error text comes from the Android string resource, so the Context passed to
                // validate must be able to resolve it.
                return createError(
                        ValidationErrorType.TRANSACTION_ID_NOT_RECOGNIZED,
                        context.getString(ErrorStrings.transactionIdNotRecognized));
            }

            // The list is null when messageExtension was absent or not an array, and then this
            // stage is skipped.
            if (messageExtensions != null) {
                Set<String> criticalExtensions = criticalExtensionIds(messageExtensions);
                if (!criticalExtensions.isEmpty()) {
                    return new ValidationResult(ValidationErrorType.CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED, criticalExtensions);
                }
            }

            return new ValidationResult();
        }
    }

    public String getChallengeInfoHeader() {
        return challengeInfoHeader;
    }

    public String getResendInformationLabel() {
        return resendInformationLabel;
    }

    public String getSubmitAuthenticationLabel() {
        return submitAuthenticationLabel;
    }

    // Optional text getters return "" for an absent value, whereas getChallengeInfoHeader,
    // getResendInformationLabel, getSubmitAuthenticationLabel and getOobContinueLabel can return
    // null.
    public String getChallengeInfoText() {
        return challengeInfoText == null ? "" : challengeInfoText;
    }

    public String getChallengeAddInfo() {
      return challengeAddInfo == null ? "" : challengeAddInfo;
    }

    public String getChallengeInfoLabel() {
        return challengeInfoLabel == null ? "" : challengeInfoLabel;
    }

    public String getWhyInfoLabel() {
        return whyInfoLabel == null ? "" : whyInfoLabel;
    }

    public String getWhyInfoText() {
        return whyInfoText == null ? "" : whyInfoText;
    }

    public String getExpandInfoLabel() {
        return expandInfoLabel == null ? "" : expandInfoLabel;
    }

    public String getExpandInfoText() {
        return expandInfoText == null ? "" : expandInfoText;
    }

    public String getOobContinueLabel() {
        return oobContinueLabel;
    }

    public String getAcsHtmlDecoded() {
        return acsHtmlDecoded;
    }

    public String getAcsHtmlRefreshDecoded() {
        return acsHtmlRefreshDecoded;
    }

    /**
     * Deserializer for {@link ChallengeResponse}
     */
    public static class ChallengeResponseDeserializer implements JsonDeserializer {
        /**
         * Used only to log Base64 decoding failures, which are otherwise swallowed.
         */
        public final SdkLogger logger = new SdkLogger(ChallengeResponseDeserializer.class);

        /**
         * Gson calls this for the registered type and gets back the result of parseResponse.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return parseResponse(json, typeOfT, context);
        }

        /**
         * Works in two passes: raw copying of every annotated field, then derivation of the parsed
         * fields from those raw values and the JSON object. A bad counter, enum, image or encoding
         * does not throw; it leaves the parsed field null for checkFormat to report. A non-object
         * input does throw, from getAsJsonObject.
         */
        public ChallengeResponse parseResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ChallengeResponse response = new ChallengeResponse();

            JsonObject object = json.getAsJsonObject();
            //first of all - just fields
            for (Field f : response.validationHelper.getAllFields(ChallengeResponse.class)) {
                f.setAccessible(true);
                SerializedName annotation = f.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    try {
                        // Looks up the member by its JSON name, not the Java field name, for
                        // example "threeDSServerTransID" for threeDSServerTransId.
                        JsonElement element = object.get(annotation.value());
                        if (element != null) {
                            // A String field takes a primitive's text as-is, and an array or
                            // object as its JSON text, so challengeSelectInfo or an image object
                            // is kept as a serialized string. A field whose type cannot hold a
                            // String gets getAsInt, which fails on non-numeric input.
                            f.set(response, f.getType()
                                    .isAssignableFrom(String.class)
                                    ?
                                    (element.isJsonPrimitive()
                                            ?
                                            element.getAsString()
                                            : element.toString())
                                    : element.getAsInt());
                        }
                    } catch (IllegalAccessException e) {
                        // This exception wraps the IllegalAccessException and stops
                        // deserialization.
                        throw new RuntimeException("That is impossible situation", e);
                    }
                }
            }
            //and after that - parse enums and structures
            try {
                // Integer.valueOf throws NumberFormatException for a null string too, so an absent
                // counter also ends up with a null number.
                response.acsCounterAtoSNumber = Integer.valueOf(response.acsCounterAtoS);
            } catch (NumberFormatException e) {
                //ignore
            }
            // The raw strings copied above are needed here, so these enum parses must follow the
            // copying loop.
            response.transStatusType = ProtocolUtils.parseEnum(TransStatus.class, response.transStatus);
            response.challengeCompletion = ProtocolUtils.parseEnum(ChallengeCompletionIndicator.class, response.challengeCompletionInd);
            response.acsUiTypeEnum = ProtocolUtils.parseEnum(AcsUiType.class, response.acsUiType);

            // Only an array is expanded. Other shapes leave the option map null, and checkFormat
            // reports that against the raw value.
            JsonElement challengeSelectInfo = object.get("challengeSelectInfo");
            if (challengeSelectInfo != null && challengeSelectInfo.isJsonArray()) {
                response.challengeSelectOptions = new LinkedHashMap<>();
                for (JsonElement e : challengeSelectInfo.getAsJsonArray()) {
                    // Null elements, non-objects and empty objects are skipped, so [{}, 5]
                    // produces an empty map.
                    if (e != null && e.isJsonObject() && e.getAsJsonObject().size() > 0) {
                        JsonObject objectSelect = e.getAsJsonObject();
                        // Each option object contributes only its first member; any further
                        // members are ignored. Options with no member, or whose value is not a
                        // primitive, are skipped, so an array of only such entries leaves an empty
                        // map, which checkFormat rejects.
                        Map.Entry<String, JsonElement> entry = objectSelect.entrySet().iterator().next();
                        //here we collecting from [{"key1":"value1"},{"key2":"value2"},...]
                        if (entry.getValue().isJsonPrimitive()) {
                            response.challengeSelectOptions.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }

            // Parsed only when the member is present. An absent member keeps both fields null,
            // which checkFormat accepts.
            if (object.get("challengeInfoTextIndicator") != null) {
                response.challengeInfoTextIndicatorType = ProtocolUtils.parseEnum(
                        ChallengeInfoTextIndicator.class,
                        response.challengeInfoTextIndicator);
            }
            JsonElement issuerImage = object.get("issuerImage");
            // The raw JSON element is passed, not the string copied earlier, so fromJson sees the
            // original object structure.
            if (issuerImage != null) {//try to parse
                response.issuerImageData = ChallengeImage.fromJson(issuerImage);
            }
            JsonElement psImage = object.get("psImage");
            if (psImage != null) {
                response.psImageData = ChallengeImage.fromJson(psImage);
            }

            // Gson's context deserializes the list, so any adapter registered for MessageExtension
            // applies. A non-array value leaves the list null, and the extension checks in
            // checkFormat and validateContents are skipped.
            JsonElement arrayNode = object.get("messageExtension");
            if (arrayNode != null && arrayNode.isJsonArray()) {
                response.messageExtensions = context.deserialize(
                        arrayNode,
                        new TypeToken<List<MessageExtension>>() {}.getType());
            }

            // A decoding failure is logged and the decoded text stays null. checkFormat then
            // reports acsHTML.
            String base64urlEncodedHTML = response.acsHtml;
            if (base64urlEncodedHTML != null) {
                try {
                    response.acsHtmlDecoded = Base64Utils.decode(base64urlEncodedHTML);
                } catch (Exception e) {
                    logger.log("Can't make de-base64 for acsHtml", e);
                }
            }
            String base64urlEncodedHTMLRefresh = response.acsHtmlRefresh;

            // Handled like acsHtml: a failure leaves acsHtmlRefreshDecoded null, and checkFormat
            // reports acsHTMLRefresh.
            if (base64urlEncodedHTMLRefresh != null) {
                try {
                    response.acsHtmlRefreshDecoded = Base64Utils.decode(base64urlEncodedHTMLRefresh);
                } catch (Exception e) {
                    logger.log("Can't make de-base64 for acsHtmlRefresh", e);
                }
            }
            // The returned object has not been validated. Callers must run validate before
            // trusting any field.
            return response;
        }
    }
}

package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.mobile.android.core.AcsUiType;
import com.mobile.android.core.Base64Utils;
import com.mobile.android.core.ChallengeCompletionIndicator;
import com.mobile.android.core.ChallengeImage;
import com.mobile.android.core.ChallengeInfoTextIndicator;
import com.mobile.android.core.EnumUtils;
import com.mobile.android.core.ErrorCode;
import com.mobile.android.core.FieldConstraint;
import com.mobile.android.core.Logger;
import com.mobile.android.core.MessageExtensionListType;
import com.mobile.android.core.StringResources;
import com.mobile.android.core.TransStatus;
import com.mobile.android.core.TransactionInfoProvider;
import com.mobile.android.core.ValidationResult;
import com.mobile.android.core.ValueType;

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
    @FieldConstraint(min = 36, max = 36, type = ValueType.UUID, presence = FieldConstraint.Presence.REQUIRED)
    public String threeDSServerTransId;

    @SerializedName("sdkTransID")
    @FieldConstraint(min = 36, max = 36, type = ValueType.UUID, presence = FieldConstraint.Presence.REQUIRED)
    public String sdkTransId;

    @SerializedName("acsTransID")
    @FieldConstraint(min = 36, max = 36, type = ValueType.UUID, presence = FieldConstraint.Presence.REQUIRED)
    public String acsTransId;

    /**
     *  Challenge Completion Indicator for the last authentication message from the ACS received.
     */
    @SerializedName("challengeCompletionInd")
    @FieldConstraint(min = 1, max = 1, presence = FieldConstraint.Presence.REQUIRED)
    public String challengeCompletionInd;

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
    @FieldConstraint(min = 1, max = 1, presence = FieldConstraint.Presence.CONDITIONAL)
    public String transStatus;

    @Override
    public ValidationResult validate(Context context, TransactionInfoProvider transInfoProvider) {
        // Base message validation runs first, and its failure is returned unchanged.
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
    @FieldConstraint(min = 3, max = 3, presence = FieldConstraint.Presence.REQUIRED)
    public String acsCounterAtoS;

    // Numeric value of acsCounterAtoS; it is null when the counter is absent or not a number.
    public Integer acsCounterAtoSNumber;

    public Integer getAcsCounterAtoSNumber() {
        return acsCounterAtoSNumber;
    }

    /**
     * Indicates the type of User Interface (UI)
     * which shall be displayed by the SDK to complete the challenge.
     */
    @SerializedName("acsUiType")
    @FieldConstraint(min = 2,
            max = 2, presence = FieldConstraint.Presence.REQUIRED)
    public String acsUiType;

    // Null when acsUiType is absent or matches no AcsUiType value.
    public transient AcsUiType acsUiTypeEnum;

    public AcsUiType getAcsUiTypeEnum() {
        return acsUiTypeEnum;
    }

    /**
     * Optional Challenge Information Header that can be used by the ACS in the Challenge Response to provide a title
     * for the authentication message that the SDK displays to the Cardholder.
     */
    @SerializedName("challengeInfoHeader")
    @FieldConstraint(max = 45, min = 1)
    public String challengeInfoHeader;

    /**
     * Information Label provided by the ACS to label the Information Text provided.
     */
    @SerializedName("challengeInfoLabel")
    @FieldConstraint(max = 45, min = 1)
    public String challengeInfoLabel;

    /**
     * Additional information about the authentication process.
     *
     * <p>Optional Challenge Information Text that can be used by the ACS in the Challenge Response to provide an
     * additional message for the Cardholder.</p>
     */
    @SerializedName("challengeInfoText")
    @FieldConstraint(max = 350, min = 1)
    public String challengeInfoText;

    /**
     * Supplementary text provided by the ACS or DS to be displayed to the consumer during the challenge.
     */
    @SerializedName("challengeAddInfo")
    @FieldConstraint(max = 256, min = 1)
    public String challengeAddInfo;

    /**
     * Issuer image provided by the ACS.
     */
    @SerializedName("issuerImage")
    @FieldConstraint(min = 1, max = 2048, type = ValueType.COMPLEX, presence = FieldConstraint.Presence.CONDITIONAL)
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
    @FieldConstraint(min = 1, max = 2048, type = ValueType.COMPLEX, presence = FieldConstraint.Presence.CONDITIONAL)
    public String psImage;

    public transient ChallengeImage psImageData;

    public ChallengeImage getPsImageData() {
        return psImageData;
    }

    /**
     * Provides the label to the Expandable information field in the UI.
     * The label could say ‘more information’ or ‘why do I need to do this’ for example.
     */
    @SerializedName("whyInfoLabel")
    @FieldConstraint(min = 1, max = 45)
    public String whyInfoLabel;


    /**
     * Text to support the label provided in 'whyInfoLabel' field.
     */
    @SerializedName("whyInfoText")
    @FieldConstraint(min = 1, max = 256)
    public String whyInfoText;

    /**
     * Expandable Information Label provided by the ACS.
     */
    @SerializedName("expandInfoLabel")
    @FieldConstraint(min = 1, max = 45)
    public String expandInfoLabel;

    /**
     *  Text to support the 'label' in expandInfoLabel field.
     */
    @SerializedName("expandInfoText")
    @FieldConstraint(min = 1, max = 256)
    public String expandInfoText;

    /**
     * Provides the label to be used in the UI to enable the Cardholder to continue after they have completed the OOB
     * authentication in the ACS UI.
     */
    @SerializedName("oobContinueLabel")
    @FieldConstraint(min = 1, max = 45, presence = FieldConstraint.Presence.CONDITIONAL)
    public String oobContinueLabel;

    /**
     * Label of the Resend Challenge function presented to the Cardholder.
     */
    @SerializedName("resendInformationLabel")
    @FieldConstraint(min = 1, max = 45, presence = FieldConstraint.Presence.CONDITIONAL)
    public String resendInformationLabel;

    /**
     * Label for the button that is used by the Cardholder to Submit Authentication
     * to the ACS.
     */
    @SerializedName("submitAuthenticationLabel")
    @FieldConstraint(min = 1, max = 45, presence = FieldConstraint.Presence.CONDITIONAL)
    public String submitAuthenticationLabel;


    /**
     * HTML data for ACS UI (base64 url)
     */
    @SerializedName("acsHTML")
    @FieldConstraint(min = 1, max = 102400, encoding = FieldConstraint.Encoding.bytes,
            presence = FieldConstraint.Presence.CONDITIONAL)
    public String acsHtml;

    /**
     * De-base64-ed {@link #acsHtml}
     */
    public String acsHtmlDecoded;

    /**
     * HTML data for replacement of ACS UI (base64 url)
     */
    @SerializedName("acsHTMLRefresh")
    @FieldConstraint(min = 1, max = 102400, encoding = FieldConstraint.Encoding.bytes)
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
    @FieldConstraint(type = ValueType.ARRAY)
    public String challengeSelectInfo;

    // Insertion order keeps the options in the order the ACS sent them.
    public transient LinkedHashMap<String, String> challengeSelectOptions;

    public Map<String, String> getChallengeSelectOptions() {
        return challengeSelectOptions;
    }

    /**
     * Challenge information text indicator.
     */
    @SerializedName("challengeInfoTextIndicator")
    @FieldConstraint(min = 1, max = 1)
    public String challengeInfoTextIndicator;

    /**
     * Parsed {@link #challengeInfoTextIndicator}
     */
    public ChallengeInfoTextIndicator challengeInfoTextIndicatorType;

    /**
     * List of message extensions.
     */
    public transient List<MessageExtension> messageExtensions;

    // Collects every format problem into one set, so each element id is reported at most once,
    // however many checks flag it. This method does not stop at the first error.
    public final ValidationResult checkFormat(TransactionInfoProvider transInfoProvider) {
        // Applies the FieldConstraint annotations to the raw JSON; the checks below cover values
        // that only fail once parsed.
        Set<String> validationErrorIds = new HashSet<>(validationHelper.findInvalidFields(ChallengeResponse.class, jsonObject));
        // The string passed its length check, but it is not a number.
        if (acsCounterAtoS != null && acsCounterAtoSNumber == null) {
            validationErrorIds.add("acsCounterAtoS");
        }
        if (transStatus != null) {
            if (transStatusType == null || !EnumUtils.isValid(transStatusType)) {
                validationErrorIds.add("transStatus");
            }
        }
        if (acsUiType != null) {
            if (getAcsUiTypeEnum() == null) {
                validationErrorIds.add("acsUiType");
            }
        }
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
        // A present image must have parsed into data that holds an image.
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
        if (acsHtml != null && acsHtmlDecoded == null) {
            validationErrorIds.add("acsHTML");
        }
        if (acsHtmlRefresh != null && acsHtmlRefreshDecoded == null) {
            validationErrorIds.add("acsHTMLRefresh");
        }
        if (challengeSelectOptions != null) {
            // Key and value lengths are summed. For example, "01" and "SMS" give 5, which is
            // within 1 to 45. An empty key or value fails on its own.
            for (Map.Entry<String, String> e : challengeSelectOptions.entrySet()) {
                //key and value together must fit the length limit
                final String len = e.getKey() + e.getValue();
                if (TextUtils.isEmpty(e.getKey())
                        || TextUtils.isEmpty(e.getValue())
                        || !validationHelper.isInRange(len.length(), 1, 45)) {
                    validationErrorIds.add("challengeSelectInfo");
                }
            }
        }

        if (messageExtensions != null) {
            // Each raw extension object is also checked against the MessageExtension constraints,
            // separately from the deserialized list.
            JsonArray messageExtensionsJson = jsonObject.get("messageExtension").getAsJsonArray();
            for(JsonElement extension : messageExtensionsJson) {
                if (!validationHelper.findInvalidFields(MessageExtension.class, extension.getAsJsonObject()).isEmpty()) {
                    validationErrorIds.add("messageExtension");
                }
            }
            for (MessageExtension ext : messageExtensions) {
                if (ext.isConsistent()) {
                    validationErrorIds.add("messageExtension");
                }
            }
        }
        // An over-limit list is reported even when every single extension is well formed.
        if (messageExtensions != null && messageExtensions.size() > 10) {
            //at most 10 message extensions are allowed
            validationErrorIds.add("messageExtension");
        }

        if (!validationErrorIds.isEmpty()) {
            return new ValidationResult(ErrorCode.INVALID_FORMAT_OF_ELEMENTS, validationErrorIds);
        } else {
            return new ValidationResult();
        }
    }

    // Returns the ids of all extensions marked critical; duplicate ids collapse to one entry, and
    // an empty list gives an empty set.
    public final Set<String> criticalExtensionIds(List<MessageExtension> extensions) {
        Set<String> criticals = new HashSet<>();
        for (MessageExtension ext : extensions) {
            if (ext.getCriticalityIndicator()) {
                criticals.add(ext.getId());
            }
        }
        return criticals;
    }

    // Checks run in a fixed priority, and only the first failing group is returned. The order is:
    // empty counter, missing required elements, format errors, unrecognized transaction IDs, then
    // critical extensions.
    public final ValidationResult validateContents(Context context, TransactionInfoProvider transInfoProvider) {
        // An empty or absent counter is reported as a decryption failure and takes precedence over
        // all other checks.
        if (TextUtils.isEmpty(acsCounterAtoS)) {
            return createError(ErrorCode.DATA_DECRYPTION_FAILURE, "acsCounterAtoS");
        }

        validationHelper.checkRequired("sdkTransID", sdkTransId);
        validationHelper.checkRequired("threeDSServerTransID", threeDSServerTransId);
        validationHelper.checkRequired("acsTransID", acsTransId);
        validationHelper.checkRequired("challengeCompletionInd", challengeCompletionInd);
        // transStatus is required only when the challenge is completed.
        if (challengeCompletion == ChallengeCompletionIndicator.COMPLETED) {
            validationHelper.checkRequired("transStatus", transStatus);
        }
        // For an incomplete challenge, the required UI elements depend on acsUiType. An
        // unrecognized acsUiType leaves the enum null, which is not HTML, so header and text
        // become required.
        if (challengeCompletion == ChallengeCompletionIndicator.NOT_COMPLETED) {
            validationHelper.checkRequired("acsUiType", acsUiType);
            if (getAcsUiTypeEnum() != AcsUiType.HTML) {
                validationHelper.checkRequired("challengeInfoHeader", challengeInfoHeader);
                validationHelper.checkRequired("challengeInfoText", challengeInfoText);
            }
            if (getAcsUiTypeEnum() == AcsUiType.TEXT
                    || getAcsUiTypeEnum() == AcsUiType.SINGLE_SELECT
                    || getAcsUiTypeEnum() == AcsUiType.MULTI_SELECT) {
                validationHelper.checkRequired("challengeInfoLabel", challengeInfoLabel);
                validationHelper.checkRequired("submitAuthenticationLabel", submitAuthenticationLabel);
            }
            if (getAcsUiTypeEnum() == AcsUiType.SINGLE_SELECT
                    || getAcsUiTypeEnum() == AcsUiType.MULTI_SELECT) {
                validationHelper.checkRequired("challengeSelectInfo", challengeSelectInfo);
            }
            if (getAcsUiTypeEnum() == AcsUiType.OOB) {
                validationHelper.checkRequired("oobContinueLabel", oobContinueLabel);
            }
            if (getAcsUiTypeEnum() == AcsUiType.HTML) {
                validationHelper.checkRequired("acsHTML", acsHtml);
            }
        }
        // Ids collected by the checkRequired calls above; the format check runs only when none are
        // missing.
        Set<String> requiredElementIds = validationHelper.getMissingRequired();
        if (!requiredElementIds.isEmpty()) {
            return new ValidationResult(ErrorCode.REQUIRED_ELEMENT_MISSING, requiredElementIds);
        } else {
            ValidationResult formatResponse = checkFormat(transInfoProvider);
            if (!formatResponse.isValid()) {
                return formatResponse;
            }

            // Each transaction ID is compared with the current transaction only when it is
            // non-empty, and any single mismatch fails the whole message.
            if ((!TextUtils.isEmpty(sdkTransId)
                    && !transInfoProvider.getSdkTransId().equals(sdkTransId))
                    ||
                    (!TextUtils.isEmpty(threeDSServerTransId)
                            && !transInfoProvider.getAuthResponse().getThreeDSServerTransId().equals(threeDSServerTransId))
                    ||
                    (!TextUtils.isEmpty(acsTransId)
                            && !transInfoProvider.getAuthResponse().getAcsTransId().equals(acsTransId))) {
                return createError(
                        ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED,
                        context.getString(StringResources.transactionIdNotRecognized));
            }

            // Any extension marked critical is rejected here, and the result lists the ids of all
            // such extensions.
            if (messageExtensions != null) {
                Set<String> criticalExtensions = criticalExtensionIds(messageExtensions);
                if (!criticalExtensions.isEmpty()) {
                    return new ValidationResult(ErrorCode.CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED, criticalExtensions);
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

    // Unlike the header and button labels, these text getters return an empty string instead of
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

    // May return null; only OOB challenges require this label.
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
     * Deserializer factory for {@link ChallengeResponse}
     */
    public static class ChallengeResponseDeserializer implements JsonDeserializer {
        public final Logger helper = new Logger(ChallengeResponseDeserializer.class);

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Always returns a ChallengeResponse built by parseResponse.
            return parseResponse(json, typeOfT, context);
        }

        public ChallengeResponse parseResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ChallengeResponse response = new ChallengeResponse();

            JsonObject object = json.getAsJsonObject();
            //first of all - just fields
            for (Field f : response.validationHelper.getFields(ChallengeResponse.class)) {
                f.setAccessible(true);
                SerializedName annotation = f.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    try {
                        JsonElement element = object.get(annotation.value());
                        if (element != null) {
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
                        // Reached only if setAccessible did not take effect; rethrown unchecked so
                        // deserialization fails.
                        throw new RuntimeException("That is impossible situation", e);
                    }
                }
            }
            //and after that - parse enums and structures
            try {
                // Integer.valueOf throws NumberFormatException for both null and non-numeric text,
                // so acsCounterAtoSNumber stays null in either case. For example, "005" parses to
                // 5. checkFormat then reports a present but unparseable counter.
                response.acsCounterAtoSNumber = Integer.valueOf(response.acsCounterAtoS);
            } catch (NumberFormatException e) {
                //ignore
            }
            response.transStatusType = EnumUtils.fromValue(TransStatus.class, response.transStatus);
            response.challengeCompletion = EnumUtils.fromValue(ChallengeCompletionIndicator.class, response.challengeCompletionInd);
            response.acsUiTypeEnum = EnumUtils.fromValue(AcsUiType.class, response.acsUiType);

            JsonElement challengeSelectInfo = object.get("challengeSelectInfo");
            // If challengeSelectInfo is not an array, challengeSelectOptions stays null while the
            // raw string is set, and checkFormat reports the field.
            if (challengeSelectInfo != null && challengeSelectInfo.isJsonArray()) {
                response.challengeSelectOptions = new LinkedHashMap<>();
                for (JsonElement e : challengeSelectInfo.getAsJsonArray()) {
                    if (e != null && e.isJsonObject()) {
                        JsonObject objectSelect = e.getAsJsonObject();
                        // Each option object contributes only its first member; any further
                        // members are ignored. Options whose value is not a primitive are skipped,
                        // so an array of only such entries leaves an empty map, which checkFormat
                        // rejects.
                        Map.Entry<String, JsonElement> entry = objectSelect.entrySet().iterator().next();
                        //here we collecting from [{"key1":"value1"},{"key2":"value2"},...]
                        if (entry.getValue().isJsonPrimitive()) {
                            // A repeated key keeps its first position in the map, but the later
                            // value replaces the earlier one.
                            response.challengeSelectOptions.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }

            // The indicator is parsed only when present. An unknown value leaves the type null,
            // which checkFormat reports.
            if (object.get("challengeInfoTextIndicator") != null) {
                response.challengeInfoTextIndicatorType = EnumUtils.fromValue(
                        ChallengeInfoTextIndicator.class,
                        response.challengeInfoTextIndicator);
            }
            JsonElement issuerImage = object.get("issuerImage");
            if (issuerImage != null) {//try to parse
                // A null result, or an image object without an image, is reported as issuerImage
                // by checkFormat.
                response.issuerImageData = ChallengeImage.fromJson(issuerImage);
            }
            JsonElement psImage = object.get("psImage");
            if (psImage != null) {
                response.psImageData = ChallengeImage.fromJson(psImage);
            }

            JsonElement arrayNode = object.get("messageExtension");
            if (arrayNode != null && arrayNode.isJsonArray()) {
                // messageExtensions is set only when "messageExtension" is a JSON array. Otherwise
                // it stays null and no extension checks run.
                response.messageExtensions = context.deserialize(
                        arrayNode,
                        new MessageExtensionListType(this).getType());
            }

            String base64urlEncodedHTML = response.acsHtml;
            if (base64urlEncodedHTML != null) {
                // A decoding failure is only logged. acsHtmlDecoded stays null, and checkFormat
                // then reports acsHTML instead of the parse failing.
                try {
                    response.acsHtmlDecoded = Base64Utils.decode(base64urlEncodedHTML);
                } catch (Exception e) {
                    helper.log("Can't make de-base64 for acsHtml", e);
                }
            }
            String base64urlEncodedHTMLRefresh = response.acsHtmlRefresh;

            if (base64urlEncodedHTMLRefresh != null) {
                try {
                    // As with acsHtml, a failure leaves acsHtmlRefreshDecoded null, and
                    // checkFormat reports acsHTMLRefresh.
                    response.acsHtmlRefreshDecoded = Base64Utils.decode(base64urlEncodedHTMLRefresh);
                } catch (Exception e) {
                    helper.log("Can't make de-base64 for acsHtmlRefresh", e);
                }
            }
            return response;
        }
    }
}

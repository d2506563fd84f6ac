/*
 * Holds an error message from the ACS and checks its error-specific fields. The deserializer fills
 * the string fields by plain Gson reflection and then turns errorMessageType and errorComponent
 * into enums. BaseMessageDeserializer later adds parsedMessageType and jsonObject. validate first
 * runs the shared header checks of BaseMessage and stops at their first failure. It then checks,
 * in order, that required elements are present, that formats are right and that any transaction
 * IDs match the current transaction.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.threeds.sdk.core.ErrorComponent;
import com.threeds.sdk.core.ErrorStrings;
import com.threeds.sdk.core.FieldDefinition;
import com.threeds.sdk.core.FieldType;
import com.threeds.sdk.core.MessageType;
import com.threeds.sdk.core.ProtocolUtils;
import com.threeds.sdk.core.TransactionContext;
import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public final class ErrorMessage extends BaseMessage {

    @SerializedName("errorCode")
    @FieldDefinition(maxLength = 3, minLength = 3, requirement = FieldDefinition.Requirement.REQUIRED)
    public String errorCode;

    @SerializedName("errorComponent")
    @FieldDefinition(maxLength = 1, minLength = 1, requirement = FieldDefinition.Requirement.REQUIRED)
    public String errorComponent;

    /**
     * Null when errorComponent is absent, not a primitive or not a known value. validateFormat
     * flags the case where the text is present but this is null.
     */
    public transient ErrorComponent parsedErrorComponent;

    @SerializedName("errorDescription")
    @FieldDefinition(maxLength = 2048, minLength = 1, requirement = FieldDefinition.Requirement.REQUIRED)
    public String errorDescription;

    @SerializedName("errorDetail")
    @FieldDefinition(maxLength = 2048, minLength = 1, requirement = FieldDefinition.Requirement.REQUIRED)
    public String errorDetail;

    /**
     * CONDITIONAL, so it is checked for format only when present and never for presence.
     */
    @SerializedName("errorMessageType")
    @FieldDefinition(maxLength = 4, minLength = 4, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String errorMessageType;

    public transient MessageType parsedErrorMessageType;

    /**
     * The UUID type needs the lowercase canonical form, because matchesType compares the text with
     * UUID.toString().
     */
    @SerializedName("sdkTransID")
    @FieldDefinition(maxLength = 36, minLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String sdkTransId;

    @SerializedName("threeDSServerTransID")
    @FieldDefinition(maxLength = 36, minLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String threeDSServerTransId;

    @SerializedName("acsTransID")
    @FieldDefinition(maxLength = 36, minLength = 36, type = FieldType.UUID, requirement = FieldDefinition.Requirement.CONDITIONAL)
    public String acsTransId;

    @Override
    public ValidationResult validate(final Context context, final TransactionContext request) {
        ValidationResult validationResult = super.validate(context, request);
        if (!validationResult.isValid()) {
            return validationResult;
        }

        return validateErrorFields(context, request);
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Presence comes first, then format, then transaction IDs, and the first stage that fails is
     * returned. For example, a message missing both errorCode and errorDetail gives
     * REQUIRED_ELEMENT_MISSING with both names in one set.
     */
    public final ValidationResult validateErrorFields(final Context context, final TransactionContext request) {
        validationHelper.addIfEmpty("errorCode", errorCode);
        validationHelper.addIfEmpty("errorDescription", errorDescription);
        validationHelper.addIfEmpty("errorDetail", errorDetail);
        validationHelper.addIfEmpty("errorComponent", errorComponent);
        // This is the helper's set, so it holds every name that addIfEmpty has recorded on this
        // message's helper.
        Set<String> emptyElements = validationHelper.getEmptyElements();
        if (!emptyElements.isEmpty()) {
            return new ValidationResult(ValidationErrorType.REQUIRED_ELEMENT_MISSING, emptyElements);
        }

        ValidationResult formatValidationResult = validateFormat();
        if (!formatValidationResult.isValid()) {
            return formatValidationResult;
        }

        // Each ID is compared only when present, so an absent ID never fails. sdkTransID is
        // compared with the request, and the other two IDs with the stored authentication
        // response. Any mismatch gives TRANSACTION_ID_NOT_RECOGNIZED.
        if ((!TextUtils.isEmpty(sdkTransId) && !request.getSdkTransId().equals(sdkTransId))
                || (!TextUtils.isEmpty(threeDSServerTransId) && !request.getAuthResponse().getThreeDSServerTransId().equals(threeDSServerTransId))
                || (!TextUtils.isEmpty(acsTransId) && !request.getAuthResponse().getAcsTransId().equals(acsTransId))) {
            return createError(ValidationErrorType.TRANSACTION_ID_NOT_RECOGNIZED, context.getString(ErrorStrings.transactionIdNotRecognized));
        }

        return new ValidationResult();
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /**
     * Type and length come from findInvalidFields, which walks ErrorMessage together with its
     * inherited BaseMessage fields. The enum checks are added on top. For example, errorComponent
     * "Z" passes the one-character length check but is flagged when it is not a known
     * ErrorComponent.
     */
    public final ValidationResult validateFormat() {
        // The enum failures below are added to this new set.
        Set<String> invalidFields = new HashSet<>(validationHelper.findInvalidFields(ErrorMessage.class, jsonObject));
        if (errorComponent != null && parsedErrorComponent == null) {
            invalidFields.add("errorComponent");
        }
        if (errorMessageType != null && parsedErrorMessageType == null) {
            invalidFields.add("errorMessageType");
        }
        return invalidFields.isEmpty() ? new ValidationResult() : new ValidationResult(ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, invalidFields);
    }

    public static class ErrorMessageDeserializer implements JsonDeserializer<ErrorMessage> {
        @Override
        public ErrorMessage deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // A plain Gson avoids calling this adapter again. Unknown enum text leaves the parsed
            // fields null and does not throw.
            ErrorMessage errorMessage = new Gson().fromJson(jsonElement.toString(), ErrorMessage.class);

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonElement errorMessageType = jsonObject.get("errorMessageType");
            // A value that is absent or not a primitive leaves the enum null.
            if (errorMessageType != null && errorMessageType.isJsonPrimitive()) {
                errorMessage.parsedErrorMessageType = ProtocolUtils.parseEnum(MessageType.class, errorMessageType.getAsString());
            }
            JsonElement errorComponent = jsonObject.get("errorComponent");
            if (errorComponent != null && errorComponent.isJsonPrimitive()) {
                errorMessage.parsedErrorComponent = ProtocolUtils.parseEnum(ErrorComponent.class, errorComponent.getAsString());
            }

            return errorMessage;
        }
    }
}

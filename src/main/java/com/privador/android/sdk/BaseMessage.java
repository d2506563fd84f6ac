/*
 * Turns a response from the ACS into a message object and checks the header fields that every
 * message shares. parseResponse picks a path from the Content-Type header: application/jose bodies
 * are decrypted with the transaction's key and then parsed, application/json bodies are parsed as
 * they are, and any other type is rejected. fromJson registers custom deserializers, and
 * BaseMessageDeserializer reads messageType to build a ChallengeResponse, an ErrorMessage or a
 * plain BaseMessage, attaching the parsed enum and the JsonObject. Then fromJson sets rawJson and
 * parseResponse sets contentType. validate reads all of these, so it needs an object built this
 * way.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.threeds.sdk.core.CipherMode;
import com.threeds.sdk.core.ContentType;
import com.threeds.sdk.core.DecryptionException;
import com.threeds.sdk.core.ErrorStrings;
import com.threeds.sdk.core.FieldDefinition;
import com.threeds.sdk.core.MessageType;
import com.threeds.sdk.core.ProtocolUtils;
import com.threeds.sdk.core.ResponseDecryptor;
import com.threeds.sdk.core.ResponseParseException;
import com.threeds.sdk.core.SdkLogger;
import com.threeds.sdk.core.TransactionContext;
import com.threeds.sdk.core.ValidationErrorType;
import com.threeds.sdk.core.ValidationResult;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class BaseMessage {

    /**
     * The pattern is three dot-separated groups of one or two digits, so "2.1.0" and "10.2.33"
     * pass and "2.1" does not.
     */
    @SerializedName("messageVersion")
    @FieldDefinition(pattern = "\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}", requirement = FieldDefinition.Requirement.REQUIRED)
    public String messageVersion;

    @SerializedName("messageType")
    @FieldDefinition(maxLength = 4, minLength = 4, requirement = FieldDefinition.Requirement.REQUIRED)
    public String messageType;

    /**
     * Set by BaseMessageDeserializer. It is null when messageType is absent, is not a primitive or
     * is not a known value.
     */
    public transient MessageType parsedMessageType;

    /**
     * Set only by parseResponse. validate reads its subtype to tell plain JSON from encrypted
     * responses.
     */
    public transient ContentType contentType;

    /**
     * Holds the text that was parsed, which for jose responses is the decrypted text. Duplicate
     * keys are searched for in this text by findDuplicateKeys.
     */
    public transient String rawJson;

    /**
     * The field checks read values from this tree rather than from the typed fields, so the JSON
     * type of each value, such as string or number, can be tested.
     */
    public transient JsonObject jsonObject;

    /**
     * Each message has its own helper. ErrorMessage gathers its empty required elements in it.
     */
    public transient ResponseValidationHelper validationHelper = new ResponseValidationHelper();

    /**
     * The BaseMessage adapter chooses the concrete class, and its context.deserialize calls reach
     * the ChallengeResponse and ErrorMessage adapters registered here.
     */
    public static BaseMessage fromJson(final String response) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BaseMessage.class, new BaseMessage.BaseMessageDeserializer());
        builder.registerTypeAdapter(ChallengeResponse.class, new ChallengeResponse.ChallengeResponseDeserializer());
        builder.registerTypeAdapter(ErrorMessage.class, new ErrorMessage.ErrorMessageDeserializer());
        builder.registerTypeAdapter(MessageExtension.class, new MessageExtension.MessageExtensionDeserializer());
        BaseMessage baseMessage = builder.create().fromJson(response, BaseMessage.class);
        // Gson gives null for an empty body or a bare JSON null.
        if (baseMessage == null) {
            throw new JsonParseException("Empty response");
        }
        baseMessage.rawJson = response;
        return baseMessage;
    }

    public static BaseMessage parseResponse(final String responseBody, final String contentTypeHeader, final TransactionContext request) throws DecryptionException, ResponseParseException {
        SdkLogger logger = new SdkLogger(BaseMessage.class);

        ContentType parsedContentType = ContentType.parse(contentTypeHeader);

        BaseMessage response;
        // Decryption and parsing are wrapped in separate exception types, so a caller can tell a
        // response that could not be decrypted from one that was not valid JSON.
        if (parsedContentType != null && "application".equals(parsedContentType.getType()) && "jose".equals(parsedContentType.getSubtype())) {
            String decrypted;
            try {
                // Decrypts with the transaction's decryption key and the value of its key info, in
                // RESPONSE mode. Any exception from this step becomes a DecryptionException.
                decrypted = new ResponseDecryptor().decrypt(responseBody.getBytes(),
                        request.getDecryptionKey().getBytes(),
                        request.getKeyInfo().getValue(), CipherMode.RESPONSE);
            } catch (Exception e) {
                logger.error("Can not decrypt response from ACS", e);
                throw new DecryptionException(e);
            }
            try {
                response = fromJson(decrypted);
            } catch (JsonParseException e) {
                logger.error("Can not parse as JSON response from ACS", e);
                throw new ResponseParseException(e);
            }
        } else if (parsedContentType != null && "application".equals(parsedContentType.getType()) && "json".equals(parsedContentType.getSubtype())) {
            try {
                response = fromJson(responseBody);
            } catch (JsonParseException e) {
                logger.error("Can not parse as JSON response from ACS", e);
                throw new ResponseParseException(e);
            }
        } else {
            // A null result from ContentType.parse also lands here. The raw header is logged and a
            // ResponseParseException is thrown.
            logger.log("Unexpected content type was received in response from ACS: " + contentTypeHeader);
            throw new ResponseParseException();
        }
        // This is reached only with a non-null response, because fromJson throws rather than
        // return null.
        response.contentType = parsedContentType;

        return response;
    }

    /**
     * Runs the checks in a fixed order and returns the first failure. Format is checked before the
     * version value, so "2.1" gives INVALID_FORMAT_OF_ELEMENTS while "2.2.0" gives
     * MESSAGE_VERSION_NOT_SUPPORTED. Only "2.1.0" is accepted. The type must then be known and
     * come from the ACS, a C_RES that arrived as plain application/json counts as a decryption
     * failure, and duplicate keys are looked for last.
     */
    public ValidationResult validate(final Context context, final TransactionContext request) {
        if (TextUtils.isEmpty(messageType)) {
            return createError(ValidationErrorType.MESSAGE_NOT_RECOGNISED, context.getString(ErrorStrings.messageNotRecognised));
        } else if (TextUtils.isEmpty(messageVersion)) {
            return createError(ValidationErrorType.REQUIRED_ELEMENT_MISSING, "messageVersion");
        } else if (!validationHelper.validateField(getClass(), "messageVersion", jsonObject)) {
            return createError(ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, "messageVersion");
        } else if (!"2.1.0".equals(messageVersion)) {
            return createError(ValidationErrorType.MESSAGE_VERSION_NOT_SUPPORTED, "2.1.0");
        } else if (!validationHelper.validateField(getClass(), "messageType", jsonObject)) {
            return createError(ValidationErrorType.INVALID_FORMAT_OF_ELEMENTS, "messageType");
        } else if (!TextUtils.isEmpty(messageType) && parsedMessageType == null) {
            return createError(ValidationErrorType.MESSAGE_RECEIVED_INVALID, context.getString(ErrorStrings.messageReceivedInvalid));
        } else if (!ProtocolUtils.isAcsMessage(parsedMessageType)) {
            return createError(ValidationErrorType.VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT, context.getString(ErrorStrings.inappropriateComponent));
        } else if ("json".equals(contentType.getSubtype()) && parsedMessageType == MessageType.C_RES) {
            return createError(ValidationErrorType.DATA_DECRYPTION_FAILURE, context.getString(ErrorStrings.dataDecryptionFailure));
        } else {
            // Reached only when every earlier check passes. An empty set means the message is
            // valid.
            Set<String> duplicateKeys = validationHelper.findDuplicateKeys(rawJson);
            if (duplicateKeys.isEmpty()) {
                return new ValidationResult();
            } else {
                return new ValidationResult(ValidationErrorType.DUPLICATE_DATA_ELEMENT, duplicateKeys);
            }
        }
    }

    /**
     * The single text is either an element name or a localized message. It is wrapped in a
     * one-element set to fit the ValidationResult constructor.
     */
    public ValidationResult createError(final ValidationErrorType type, final String message) {
        Set<String> result = new HashSet<>();
        result.add(message);
        return new ValidationResult(type, result);
    }

    public MessageType getParsedMessageType() {
        return parsedMessageType;
    }

    public static class BaseMessageDeserializer implements JsonDeserializer<BaseMessage> {

        @Override
        public BaseMessage deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            final JsonElement messageTypeElement = jsonObject.get("messageType");
            MessageType messageType = null;
            BaseMessage value = null;
            if (messageTypeElement != null && messageTypeElement.isJsonPrimitive()) {
                // parseEnum yields null for an unknown value, which leads to a plain BaseMessage
                // below.
                messageType = ProtocolUtils.parseEnum(MessageType.class, messageTypeElement.getAsString());
                if (messageType == MessageType.C_RES) {
                    // The context uses the adapter registered for the subclass, so this
                    // deserializer is not entered again.
                    value = jsonDeserializationContext.deserialize(jsonElement, ChallengeResponse.class);
                } else if (messageType == MessageType.ERROR) {
                    value = jsonDeserializationContext.deserialize(jsonElement, ErrorMessage.class);
                }
            }
            if (value == null) {
                // A fresh Gson with no adapters registered uses reflection, which avoids a
                // recursive call into this deserializer for BaseMessage.class.
                value = new Gson().fromJson(jsonElement.toString(), BaseMessage.class);
            }
            // Set on every path, so subclass objects also carry the parsed type and the JSON tree
            // that validation needs.
            value.parsedMessageType = messageType;
            value.jsonObject = jsonObject;

            return value;
        }
    }
}

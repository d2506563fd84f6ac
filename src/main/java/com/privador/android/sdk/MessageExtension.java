package com.privador.android.sdk;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.threeds.sdk.core.FieldDefinition;
import com.threeds.sdk.core.FieldType;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Each field is filled only by MessageExtensionDeserializer, which checks the JSON type first.
 */
public final class MessageExtension {

    @SerializedName("name")
    @FieldDefinition(maxLength = 64, minLength = 1)
    private String name;

    @SerializedName("id")
    @FieldDefinition(maxLength = 64, minLength = 1)
    private String id;

    @SerializedName("criticalityIndicator")
    @FieldDefinition(maxLength = 5, minLength = 4, type = FieldType.BOOLEAN)
    private Boolean criticalityIndicator;

    @SerializedName("data")
    @FieldDefinition(maxLength = 8059, minLength = 1, type = FieldType.OBJECT)
    private Map<String, Object> data;

    // Returns true when name, id or criticalityIndicator is missing, or data is missing or empty.
    public boolean isInconsistent() {
        return TextUtils.isEmpty(name) || TextUtils.isEmpty(id) || criticalityIndicator == null || data == null || data.isEmpty();
    }

    public String getId() {
        return id;
    }

    public Boolean getCriticalityIndicator() {
        return criticalityIndicator;
    }

    public static class MessageExtensionDeserializer implements JsonDeserializer<MessageExtension> {
        @Override
        public MessageExtension deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            // Fields are read one by one, so a wrongly typed value leaves that field null and the
            // rest of the parse continues. isInconsistent then reports it.
            MessageExtension messageExtension = new MessageExtension();
            JsonObject jsonObject = json.getAsJsonObject();

            final JsonElement name = jsonObject.get("name");
            if (name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) {
                messageExtension.name = name.getAsString();
            }
            final JsonElement id = jsonObject.get("id");
            if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                messageExtension.id = id.getAsString();
            }
            final JsonElement criticalityIndicator = jsonObject.get("criticalityIndicator");
            if (criticalityIndicator != null && criticalityIndicator.isJsonPrimitive() && criticalityIndicator.getAsJsonPrimitive().isBoolean()) {
                messageExtension.criticalityIndicator = criticalityIndicator.getAsBoolean();
            }
            final JsonElement data = jsonObject.get("data");
            if (data != null && data.isJsonObject()) {
                final Type type = new TypeToken<Map<String, Object>>() {}.getType();
                // The context applies the registered adapters. With Gson defaults, numbers in data
                // become Double, and an empty object gives an empty map, which isInconsistent treats
                // like a missing one.
                messageExtension.data = context.deserialize(data, type);
            }

            return messageExtension;
        }
    }
}

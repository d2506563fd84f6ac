/*
 * Gives the checks that response messages run on their parsed JSON: empty required elements, field
 * type, pattern and length rules taken from FieldDefinition annotations, and duplicate keys in the
 * raw text. validateField and findInvalidFields walk a class's fields, superclass fields first,
 * and match them to JSON keys through SerializedName. Both read values from a JsonObject rather
 * than from the typed fields. findDuplicateKeys parses the raw text once more with
 * DuplicateKeyMapAdapter, which records keys as it streams. emptyElements is the state the helper
 * keeps between addIfEmpty and getEmptyElements.
 */
package com.privador.android.sdk;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.threeds.sdk.core.FieldDefinition;
import com.threeds.sdk.core.FieldType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ResponseValidationHelper {

    /**
     * Filled by addIfEmpty. getEmptyElements returns this same set.
     */
    public Set<String> emptyElements = new HashSet<>();

    // Records keys that occur more than once in the top-level object or in a messageExtension entry.
    public class DuplicateKeyMapAdapter extends TypeAdapter<Map<String, Object>> {

        /**
         * Each key goes in once, however often it repeats.
         */
        public Set<String> duplicateKeys = new HashSet<>();

        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Object> read(JsonReader reader) throws IOException {
            return readMap(reader);
        }

        @Override
        public void write(JsonWriter writer, Map<String, Object> value) throws IOException {
            writeMap(writer, value);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> readMap(JsonReader reader) throws IOException {

            // The map only tracks which keys have been seen; every value is stored as "".
            Map<String, Object> map = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                recordKey(map, key);
                // Keys are checked only at the top level and inside each messageExtension entry.
                // Other nested objects are skipped unread.
                if (key.equals("messageExtension")) {
                    try {
                        // If messageExtension is not an array, JsonReader throws
                        // IllegalStateException before consuming anything. The catch then lets
                        // skipValue below pass over the value.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // An entry that is not an object has no keys to check.
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                                reader.skipValue();
                                continue;
                            }
                            // Each entry gets a fresh map, so the same key in two different
                            // entries is not a duplicate, but a key repeated within one entry is.
                            Map<String, Object> messageExtensionsMap = new HashMap<>();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String messageExtensionKey = reader.nextName();
                                recordKey(messageExtensionsMap, messageExtensionKey);
                                reader.skipValue();
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                        continue;
                    } catch (IllegalStateException e) {
                        // do nothing if the field contains unexpected type
                    }
                }
                // Values are skipped because only the keys matter for duplicate detection.
                reader.skipValue();
            }
            reader.endObject();

            return map;
        }

        public void writeMap(JsonWriter writer, Map<String, Object> map) {
            // No-op: this adapter is only used for reading.
        }

        /**
         * For {"a":1,"a":2}, the second "a" finds the key already in the map and is added to
         * duplicateKeys.
         */
        public final void recordKey(Map<String, Object> map, String key) {
            if (map.containsKey(key)) {
                duplicateKeys.add(key);
            }
            map.put(key, "");
        }
    }

    /**
     * A new adapter per call keeps results from different messages apart. The parsed map is thrown
     * away, and only the keys recorded while reading are returned.
     */
    public Set<String> findDuplicateKeys(String messageString) {
        Type rawStringObjectMap = new TypeToken<Map<String, Object>>() {}.getType();
        DuplicateKeyMapAdapter adapter = new DuplicateKeyMapAdapter();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(rawStringObjectMap, adapter);
        builder.create().fromJson(messageString, rawStringObjectMap);
        return adapter.duplicateKeys;
    }

    /**
     * Uses TextUtils.isEmpty, so both null and "" count as empty.
     */
    public void addIfEmpty(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            emptyElements.add(name);
        }
    }

    public List<Field> getAllFields(Class c) {
        List<Field> fields = new ArrayList<>();
        collectFields(c, fields);
        return fields;
    }

    /**
     * Recurses to the top of the hierarchy first, so superclass fields come before subclass
     * fields. It stops when getSuperclass returns null.
     */
    public final List<Field> collectFields(Class<?> c, List<Field> fields) {
        Class superclass = c.getSuperclass();
        if (superclass != null) {
            collectFields(superclass, fields);
        }
        fields.addAll(Arrays.asList(c.getDeclaredFields()));
        return fields;
    }

    /**
     * For the string "abc" this gives abc, three characters, rather than the quoted JSON text.
     * Objects and arrays give their JSON text.
     */
    public final String toPlainString(JsonElement value) {
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public Set<String> getEmptyElements() {
        return emptyElements;
    }

    /**
     * True only when the key is present and its value is JSON null or has empty text. An absent
     * key gives false.
     */
    public final boolean isMissingOrEmpty(JsonObject jsonObject, String fieldName) {
        return jsonObject.has(fieldName) &&
                ((jsonObject.get(fieldName).isJsonNull())
                        || (TextUtils.isEmpty(toPlainString(jsonObject.get(fieldName)))));
    }


    /**
     * Round-tripping through UUID rejects text that fromString would accept: shortened forms such
     * as "1-1-1-1-1" come back padded, and uppercase hex comes back lowercase. Either way the
     * strings differ, so the result is false. Text that does not parse also gives false.
     */
    public final boolean isValidUuid(String tId) {
        try {
            String uuidString = UUID.fromString(tId).toString();
            return uuidString.equals(tId);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Both ends are inclusive, so with min 4 and max 4 only a length of 4 passes.
     */
    public boolean isInRange(final int l, final int min, final int max) {
        return l >= min && l <= max;
    }

    /**
     * Length is counted in characters when the unit is symbols and in bytes of the default charset
     * otherwise. For example, "é" is one symbol but two bytes in UTF-8.
     */
    public boolean hasValidLength(final JsonElement value, final FieldDefinition fieldDefinition) {
        final String asString = toPlainString(value);
        final int length = fieldDefinition.lengthUnit() == FieldDefinition.LengthUnit.symbols
                ? asString.length()
                : asString.getBytes().length;
        return isInRange(length, fieldDefinition.minLength(), fieldDefinition.maxLength());
    }

    /**
     * The STRING and UUID types need a JSON string, and UUID also needs the canonical form. A
     * COMPLEX type accepts any value.
     */
    public final boolean matchesType(final JsonElement value, final FieldDefinition fieldDefinition) {
        if (fieldDefinition.type() == FieldType.STRING || fieldDefinition.type() == FieldType.UUID) {
            return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && (fieldDefinition.type() != FieldType.UUID || isValidUuid(value.getAsString()));
        } else if (fieldDefinition.type() == FieldType.NUMBER) {
            return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
        } else if (fieldDefinition.type() == FieldType.BOOLEAN) {
            return value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
        } else if (fieldDefinition.type() == FieldType.ARRAY) {
            return value.isJsonArray();
        } else if (fieldDefinition.type() == FieldType.OBJECT) {
            return value.isJsonObject();
        } else {
            return fieldDefinition.type() == FieldType.COMPLEX;
        }
    }

    public final boolean isOptionalPresent(final FieldDefinition rules, final JsonElement value) {
        return rules.requirement() != FieldDefinition.Requirement.REQUIRED && value != null;
    }

    /**
     * A JSON null counts as present here, because its text "null" is not empty, and it then fails
     * the type check in findInvalidFields.
     */
    public final boolean isRequiredPresent(final FieldDefinition rules, final JsonElement value) {
        return rules.requirement() == FieldDefinition.Requirement.REQUIRED && value != null &&
                !TextUtils.isEmpty(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value.toString());
    }

    /**
     * Checks only the annotated field whose SerializedName equals jsonKey. If no field matches,
     * the result is true. An OPTIONAL or CONDITIONAL field that is present but null or empty
     * fails, and any present value must pass type, pattern and length. An absent value passes.
     */
    public boolean validateField(final Class c, final String jsonKey, final JsonObject jsonObject) {
        for (Field field : getAllFields(c)) {
            field.setAccessible(true);
            final FieldDefinition rules = field.getAnnotation(FieldDefinition.class);
            if (rules != null) {
                final String fieldName = field.getAnnotation(SerializedName.class).value();
                if (fieldName.equals(jsonKey)) {
                    if ((rules.requirement() == FieldDefinition.Requirement.OPTIONAL
                            || rules.requirement() == FieldDefinition.Requirement.CONDITIONAL)
                            && isMissingOrEmpty(jsonObject, fieldName)) {
                        return false;
                    }
                    final JsonElement value = jsonObject.get(fieldName);
                    if (value != null) {
                        if (!matchesType(value, rules) || !matchesPattern(value, rules) || !hasValidLength(value, rules)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * An empty pattern means no restriction. String.matches needs the whole text to match, so
     * "2.1.0x" fails the messageVersion pattern.
     */
    public final boolean matchesPattern(final JsonElement value, final FieldDefinition rules) {
        final String pattern = rules.pattern();
        return pattern.equals("") || toPlainString(value).matches(pattern);
    }

    /**
     * Flags every annotated field whose value is present, or for REQUIRED fields present and
     * non-empty, when it fails type or length. Patterns are not checked here. Missing required
     * fields are not reported here either; addIfEmpty covers them.
     */
    public Set<String> findInvalidFields(final Class clazz, final JsonObject jsonObject) {
        Set<String> result = new HashSet<>();
        for (Field field : getAllFields(clazz)) {
            field.setAccessible(true);
            final FieldDefinition rules = field.getAnnotation(FieldDefinition.class);
            if (rules != null) {
                final String fieldName = field.getAnnotation(SerializedName.class).value();
                final JsonElement value = jsonObject.get(fieldName);
                if ((isOptionalPresent(rules, value) || isRequiredPresent(rules, value))
                        && (!matchesType(value, rules) || !hasValidLength(value, rules))) {
                    result.add(fieldName);
                }
            }
        }

        return result;
    }
}

/*
 * FieldDefinition.type takes one of these and defaults to STRING.
 */
package com.threeds.sdk.core;

/**
 * The JSON type that a protocol element must have.
 */
public enum FieldType {
    STRING, UUID, NUMBER, BOOLEAN, ARRAY, OBJECT, COMPLEX
}

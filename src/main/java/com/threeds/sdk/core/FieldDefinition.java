/*
 * Marks a message field with the length, pattern, JSON type and requirement that its element must
 * meet. At the defaults an element is optional, is a string, and may have any length from zero to
 * Integer.MAX_VALUE.
 */
package com.threeds.sdk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constraints of a protocol element, read by ResponseValidationHelper against the raw JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldDefinition {

    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;

    String pattern() default "";

    FieldType type() default FieldType.STRING;

    Requirement requirement() default Requirement.OPTIONAL;

    LengthUnit lengthUnit() default LengthUnit.symbols;

    enum Requirement {
        REQUIRED, OPTIONAL, CONDITIONAL
    }

    enum LengthUnit {
        symbols, bytes
    }
}

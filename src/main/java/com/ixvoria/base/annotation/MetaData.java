/*
 * Runtime annotation that attaches a display value, edit and null flags, a validation pattern, a
 * hint, uniqueness settings, a length and a Type category to types, fields, methods or packages.
 */
package com.ixvoria.base.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps these attributes readable through reflection while the program runs.
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MetaData {
    /**
     * for field
     */
    String value() default "";

    /**
     * for field
     */
    boolean editable() default true;

    /**
     * for field
     */
    String validValues() default ".*";

    /**
     * for field
     */
    String hint() default "";

    boolean isForeignId() default false;

    boolean unique() default false;

    String[] uniqueProperties() default {""};

    boolean nullable() default true;

    int length() default 0;

    Type type() default Type.TYPE_NONE;

    enum Type {
        TYPE_NONE,
        TYPE_MOBILE,
        TYPE_ID_NUM,
        TYPE_CAR_NUM,
        TYPE_URL,
        TYPE_UNIFIED_SOCIAL_CREDIT_CODE
    }
}

package com.garlavo.android.common.parser.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells {@link XMLAutoFill} how to fill a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoFill {

    /**
     * The element, below the current one, that holds the field's element(s); "a/b" goes two levels
     * down. Empty: the current element.
     */
    String path() default "";

    /**
     * True leaves the field alone.
     */
    boolean ignore() default false;
}

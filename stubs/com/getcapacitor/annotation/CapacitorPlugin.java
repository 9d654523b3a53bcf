// Stands in for Capacitor's com.getcapacitor.annotation.CapacitorPlugin: a plugin's name and permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks Capacitor's requestCodes element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}

// Stands in for Capacitor's com.getcapacitor.annotation.PermissionCallback: marks a method the bridge calls with the
// saved call once a permission request is answered.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {
}

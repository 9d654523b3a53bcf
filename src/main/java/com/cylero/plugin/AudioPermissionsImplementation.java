/*
 * Declares an empty public class that has no fields or methods.
 */
package com.cylero.plugin;

public class AudioPermissionsImplementation {
}

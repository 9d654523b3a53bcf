/*
 * Provides one public static method whose body is empty.
 */
package com.evsaria.telsiz;

public abstract class FocusHelper {
    public static void doNothing(){};
}

/*
 * Holds one layout resource id as a fixed integer literal.
 */
package com.evsaria.telsiz;

public abstract class LayoutIds {
    public static int layoutId = 2131492909;
}

/*
 * Holds three menu resource ids as fixed integer literals.
 */
package com.evsaria.telsiz;

public abstract class MenuIds {
    public static int menuId01 = 2131623936;
    public static int menuId02 = 2131623937;
    public static int menuId03 = 2131623938;
}

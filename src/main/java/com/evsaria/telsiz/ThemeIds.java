package com.evsaria.telsiz;

/**
 * Fixed value not read from R.
 */
public abstract class ThemeIds {
    public static int themeId = 2131558400;
}

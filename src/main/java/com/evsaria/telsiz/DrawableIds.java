/*
 * Holds drawable resource ids as public static ints: sixteen fixed integer literals and one value
 * taken from the generated R class when the class initializes.
 */
package com.evsaria.telsiz;

public abstract class DrawableIds {
    /**
     * These literals are used as they stand and are not looked up or checked at run time.
     */
    public static int drawableId01 = 2131230844;
    public static int drawableId02 = 2131230845;
    public static int drawableId03 = 2131230847;
    public static int drawableId04 = 2131230848;
    public static int drawableId05 = 2131230849;
    public static int drawableId06 = 2131230851;
    public static int drawableId07 = 2131230852;
    public static int drawableId08 = 2131230853;
    public static int drawableId09 = 2131230854;
    public static int drawableId10 = 2131230855;
    public static int drawableId11 = 2131230856;
    public static int drawableId12 = 2131230857;
    public static int drawableId13 = 2131230858;
    public static int drawableId14 = 2131230859;
    public static int drawableId15 = 2131230860;
    public static int drawableId16 = 2131230861;

    // Read from R, as ViewIds does.
    public static int notificationIcon = R.drawable.ic_notification;
}

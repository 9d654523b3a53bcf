/*
 * Holds string resource ids as public static ints: forty-five fixed integer literals, and five
 * values taken from the generated R class when the class initializes.
 */
package com.evsaria.telsiz;

public abstract class TextIds {
    /**
     * These literals are used as they stand and are not looked up or checked at run time.
     */
    public static int textIdExtra01 = 2131755065;
    public static int textIdExtra02 = 2131755066;
    public static int textIdExtra03 = 2131755067;
    public static int textIdExtra04 = 2131755068;
    public static int textIdExtra05 = 2131755069;
    public static int textIdExtra06 = 2131755070;
    public static int textIdExtra07 = 2131755071;
    public static int textIdExtra08 = 2131755072;
    public static int textIdExtra09 = 2131755073;
    public static int textIdExtra10 = 2131755074;
    public static int textIdExtra11 = 2131755075;
    public static int textIdExtra12 = 2131755076;
    public static int textIdExtra13 = 2131755079;
    public static int textIdExtra14 = 2131755159;
    public static int textIdExtra15 = 2131755160;
    public static int textIdExtra16 = 2131755161;
    public static int textIdExtra17 = 2131755162;
    public static int textIdExtra18 = 2131755163;
    public static int textIdExtra19 = 2131755164;
    /**
     * The textId series skips some values in its range, so neighbouring fields do not always
     * differ by one; textId10 and textId11, for example, are two apart.
     */
    public static int textId01 = 2131755036;
    public static int textId02 = 2131755037;
    public static int textId03 = 2131755038;
    public static int textId04 = 2131755039;
    public static int textId05 = 2131755040;
    public static int textId06 = 2131755041;
    public static int textId07 = 2131755042;
    public static int textId08 = 2131755043;
    public static int textId09 = 2131755044;
    public static int textId10 = 2131755045;
    public static int textId11 = 2131755047;
    public static int textId12 = 2131755048;
    public static int textId13 = 2131755049;
    public static int textId14 = 2131755050;
    public static int textId15 = 2131755052;
    public static int textId16 = 2131755053;
    public static int textId17 = 2131755054;
    public static int textId18 = 2131755055;
    public static int textId19 = 2131755056;
    public static int textId20 = 2131755057;
    public static int textId21 = 2131755059;
    public static int textId22 = 2131755060;
    public static int textId23 = 2131755061;
    public static int textId24 = 2131755062;
    public static int textId25 = 2131755063;
    public static int textId26 = 2131755064;

    // Read from R, as ViewIds does.
    public static int emergencyTitle = R.string.emergency_title;
    public static int emergencyChannelDescription = R.string.emergency_channel_description;
    public static int emergencyDefaultBody = R.string.emergency_default_body;
    public static int channelEntryRequired = R.string.channel_entry_required;
    public static int channelSwitchFailed = R.string.channel_switch_failed;
}

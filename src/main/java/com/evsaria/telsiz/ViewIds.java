/*
 * Holds the app's view ids, each read from the generated R class when ViewIds is initialized.
 */
package com.evsaria.telsiz;

public abstract class ViewIds {
    public static int contentSlot = R.id.content_slot;
    public static int debugContainer = R.id.debug_container;
    public static int debugLog = R.id.debug_log;
    public static int debugScroll = R.id.debug_scroll;
    public static int noSipConfigHint = R.id.no_sip_config_hint;
    public static int telsizApplyBtn = R.id.telsiz_apply_btn;
    public static int telsizApplySpinner = R.id.telsiz_apply_spinner;
}

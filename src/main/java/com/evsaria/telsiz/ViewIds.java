package com.evsaria.telsiz;

/**
 * Read from R at class initialization, so these track the built resources.
 */
public abstract class ViewIds {
    public static int viewId01 = R.id.content_slot;
    public static int viewId02 = R.id.debug_container;
    public static int viewId03 = R.id.debug_log;
    public static int viewId04 = R.id.debug_scroll;
    public static int viewId05 = R.id.no_sip_config_hint;
    public static int viewId06 = R.id.telsiz_apply_btn;
    public static int viewId07 = R.id.telsiz_apply_spinner;
}

/*
 * Holds string constants shared as lookup anchors by other code; the private constructor keeps the
 * class from being instantiated.
 */
package com.raldeto.app.dexkit;

public final class Anchors {

    public static final String STR_START_TIME_HANDLER = "StartTimeHandler";
    public static final String STR_LAUNCH_DIALOG = "LaunchDialog";
    public static final String STR_LOADING_AD = "LoadingAdManager";
    public static final String STR_UPDATE_CONFIG = "CMUpdateConfig";
    public static final String STR_HIT_NOAD_ABTEST = "hit_noad_abtest";

    private Anchors() {
    }
}

/*
 * Holds the string sets that are passed as anchorKeys to DexKitLocator. A class or method matches
 * only when it uses every string in its set. Some entries reference constants from Anchors and the
 * others are literal strings. Several arrays hold the same string.
 */
package com.raldeto.app.dexkit;

/**
 * DexKit 查找用的字符串锚点：类名混淆后，按类中出现的字符串定位。
 */
public final class DexKitAnchors {

    public static final String[] LOADING_AD_MANAGER = {Anchors.STR_LOADING_AD};
    public static final String[] Q60_W0 = {Anchors.STR_HIT_NOAD_ABTEST};
    public static final String[] APPUPDATE_D = {Anchors.STR_UPDATE_CONFIG};
    public static final String[] FW0_E = {Anchors.STR_UPDATE_CONFIG};
    public static final String[] AD_CLOUD_REPORT_TASK = {"monitorRequest", "ADS2S"};
    public static final String[] DR_H = {"nowChannelItems"};
    public static final String[] TH0_H = {"MainPageTabApiResult"};
    public static final String[] RH0_C = {"MainPageTabApiResult"};
    public static final String[] JN = {"jn"};
    public static final String[] TT0_D = {"tt0.d"};
    public static final String[] VT0_R = {"vt0.r"};
    public static final String[] LV0_J = {"AutoPlayConfig"};

    private DexKitAnchors() {
    }
}

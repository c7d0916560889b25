package com.raldeto.app;

/**
 * 全量功能开关。key 为 Remote Preferences 中 Config.GROUP 内的布尔键。
 */
public enum Feature {

    /**
     * Keys are persisted preference names; renaming one orphans the stored value. Declaration
     * order, not id, sets the order of values(), so STARTUP_DELAY (UI-05) comes before UI-01.
     */
    SPLASH_AD("AD-01", R.string.feat_splash_ad_title, R.string.feat_splash_ad_summary, "ad_01_splash",
            true, Group.AD, null),
    LAUNCH_DIALOG("AD-02", R.string.feat_launch_dialog_title, R.string.feat_launch_dialog_summary,
            "ad_02_launch_dialog", true, Group.AD, null),
    UPDATE_DIALOG("AD-03", R.string.feat_update_dialog_title, R.string.feat_update_dialog_summary,
            "ad_03_update_dialog", true, Group.AD, null),
    FEED_AD("AD-04", R.string.feat_feed_ad_title, R.string.feat_feed_ad_summary, "ad_04_feed",
            true, Group.AD, null),
    COMMENT_AD("AD-05", R.string.feat_comment_ad_title, R.string.feat_comment_ad_summary,
            "ad_05_comment", true, Group.AD, null),
    PLAYER_AD("AD-06", R.string.feat_player_ad_title, R.string.feat_player_ad_summary,
            "ad_06_player", true, Group.AD, null),
    AUDIO_CLIP_AD("AD-07", R.string.feat_audio_clip_ad_title, R.string.feat_audio_clip_ad_summary,
            "ad_07_audio_clip", true, Group.AD, null),
    AD_REPORT_JUMP("AD-08", R.string.feat_ad_report_jump_title, R.string.feat_ad_report_jump_summary,
            "ad_08_report_jump", true, Group.AD, null),
    STARTUP_DELAY("UI-05", R.string.feat_startup_delay_title, R.string.feat_startup_delay_summary,
            "ui_05_startup_delay", true, Group.UI, null),
    HOME_BLOCKS("UI-01", R.string.feat_home_blocks_title, R.string.feat_home_blocks_summary,
            "ui_01_home_blocks", true, Group.UI, null),
    /**
     * A non-null blockedReason makes blocked() true, so anyEnabled ignores this entry even when it
     * is stored as true. Its default is also false.
     */
    TOP_CHANNELS("UI-02", R.string.feat_top_channels_title, R.string.feat_top_channels_summary,
            "ui_02_top_channel", false, Group.UI, "9.6.08 频道数据链路已定位，但渲染层无法完全屏蔽空频道，暂不启用"),
    BOTTOM_NAV("UI-03", R.string.feat_bottom_nav_title, R.string.feat_bottom_nav_summary,
            "ui_03_bottom_nav", true, Group.UI, null),
    DRAWER("UI-04", R.string.feat_drawer_title, R.string.feat_drawer_summary,
            "ui_04_drawer", false, Group.UI, "当前版本无可靠挂载点，暂不启用"),
    HINTS("UI-06", R.string.feat_hints_title, R.string.feat_hints_summary,
            "ui_06_hints", true, Group.UI, null),
    AUTOPLAY("UI-07", R.string.feat_autoplay_title, R.string.feat_autoplay_summary,
            "ui_07_autoplay", true, Group.UI, null),
    /**
     * This item is off by default but not blocked, so the user can still turn it on.
     */
    DARK_MODE("UI-08", R.string.feat_dark_mode_title, R.string.feat_dark_mode_summary,
            "ui_08_dark_mode", false, Group.UI, null),
    PENDANT("UI-09", R.string.feat_pendant_title, R.string.feat_pendant_summary,
            "ui_09_pendant", true, Group.UI, null),

    /**
     * Every PRIVACY item defaults to off.
     */
    OAID_REPORT("PV-01", R.string.feat_oaid_report_title, R.string.feat_oaid_report_summary,
            "pv_01_oaid", false, Group.PRIVACY, null),
    LOG_TASKS("PV-02", R.string.feat_log_tasks_title, R.string.feat_log_tasks_summary,
            "pv_02_log_tasks", false, Group.PRIVACY, null),
    STARTUP_BLACKLIST("PV-03", R.string.feat_startup_blacklist_title, R.string.feat_startup_blacklist_summary,
            "pv_03_startup_blacklist", false, Group.PRIVACY, null),
    APM("PV-04", R.string.feat_apm_title, R.string.feat_apm_summary,
            "pv_04_apm", false, Group.PRIVACY, null),
    STATS_OBSERVE("PV-05", R.string.feat_stats_observe_title, R.string.feat_stats_observe_summary,
            "pv_05_stats_observe", false, Group.PRIVACY, null);

    public enum Group { AD, UI, PRIVACY }

    public final String id;                 // 编号，如 "AD-01"
    public final int titleRes;
    public final int summaryRes;
    public final String key;                // Remote Preferences key
    public final boolean defaultEnabled;
    public final Group group;
    /** 非空则该项暂不可用，值为原因。 */
    public final String blockedReason;

    /**
     * blockedReason may be null; null means the feature is available.
     */
    Feature(String id, int titleRes, int summaryRes, String key, boolean defaultEnabled,
            Group group, String blockedReason) {
        this.id = id;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.key = key;
        this.defaultEnabled = defaultEnabled;
        this.group = group;
        this.blockedReason = blockedReason;
    }

    public boolean blocked() {
        return blockedReason != null;
    }
}

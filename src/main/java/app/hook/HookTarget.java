/*
 * Catalogue of every switchable feature. Each constant carries a display id, title and summary
 * resources, the persisted boolean key, a default, a group and an optional reason that blocks it.
 * The constructor derives icon once from id, so AD-01 yields "[AD-01]". Only DRAWER passes a
 * non-null blockedReason, so isBlocked() is true for that constant alone. The id prefix, the key
 * prefix and the group are independent of one another and must each be read from the constant
 * itself.
 */
package app.hook;

import io.github.yigenhuobah.raldeto.R;

/**
 * 全量功能开关。key 为 Remote Preferences 中 Config.GROUP 内的布尔键。
 */
public enum HookTarget {

    /**
     * Keys are persisted preference names; renaming one orphans the stored value. Declaration
     * order, not id, sets the order of values(), so UPDATE_DIALOG (UI-01) comes after the ads.
     */
    SPLASH_AD("AD-01", R.string.feat_splash_ad_title, R.string.feat_splash_ad_summary, "ad_01_splash",
            true, Group.AD, null),
    /**
     * Key numbers do not follow ids. FEED_AD (AD-06) stores under ad_04_feed and SEARCH_AD (AD-04)
     * under ad_04_search, so only the whole key string identifies a stored value.
     */
    LAUNCH_DIALOG("AD-02", R.string.feat_launch_dialog_title, R.string.feat_launch_dialog_summary,
            "ad_02_launch_dialog", true, Group.AD, null),
    /**
     * Its id says UI and its group is UI, but its key keeps the ad_ prefix; changing the key would
     * lose stored values.
     */
    UPDATE_DIALOG("UI-01", R.string.feat_update_dialog_title, R.string.feat_update_dialog_summary,
            "ad_03_update_dialog", true, Group.UI, null),
    FEED_AD("AD-06", R.string.feat_feed_ad_title, R.string.feat_feed_ad_summary, "ad_04_feed",
            true, Group.AD, null),
    COMMENT_AD("AD-07", R.string.feat_comment_ad_title, R.string.feat_comment_ad_summary,
            "ad_05_comment", true, Group.AD, null),
    PLAYER_AD("AD-08", R.string.feat_player_ad_title, R.string.feat_player_ad_summary,
            "ad_06_player", true, Group.AD, null),
    AUDIO_CLIP_AD("AD-09", R.string.feat_audio_clip_ad_title, R.string.feat_audio_clip_ad_summary,
            "ad_07_audio_clip", true, Group.AD, null),
    AD_REPORT_JUMP("AD-03", R.string.feat_ad_report_jump_title, R.string.feat_ad_report_jump_summary,
            "ad_08_report_jump", true, Group.AD, null),
    SEARCH_AD("AD-04", R.string.feat_search_ad_title, R.string.feat_search_ad_summary,
            "ad_04_search", true, Group.AD, null),
    AD_PRELOAD("AD-05", R.string.feat_ad_preload_title, R.string.feat_ad_preload_summary,
            "ad_05_preload", true, Group.AD, null),
    /**
     * The id is UI-02 while the key is numbered ui_05, another case where the two numbering
     * schemes differ.
     */
    START_TIME("UI-02", R.string.feat_startup_delay_title, R.string.feat_startup_delay_summary,
            "ui_05_startup_delay", true, Group.UI, null),
    HOME_BLOCKS("UI-03", R.string.feat_home_blocks_title, R.string.feat_home_blocks_summary,
            "ui_01_home_blocks", true, Group.UI, null),
    /**
     * Off by default. The tab layout now drops the pre-created tabs of filtered channels, so the
     * channel list is no longer blocked.
     */
    TOP_CHANNELS("UI-04", R.string.feat_top_channels_title, R.string.feat_top_channels_summary,
            "ui_02_top_channel", false, Group.UI, null),
    BOTTOM_NAV("UI-05", R.string.feat_bottom_nav_title, R.string.feat_bottom_nav_summary,
            "ui_03_bottom_nav", true, Group.UI, null),
    /**
     * The only blocked constant; it also defaults to off, so a stored or default value never turns
     * it on by itself.
     */
    DRAWER("UI-06", R.string.feat_drawer_title, R.string.feat_drawer_summary,
            "ui_04_drawer", false, Group.UI, "当前版本无可靠挂载点，暂不启用"),
    HINTS("UI-07", R.string.feat_hints_title, R.string.feat_hints_summary,
            "ui_06_hints", true, Group.UI, null),
    AUTOPLAY("UI-08", R.string.feat_autoplay_title, R.string.feat_autoplay_summary,
            "ui_07_autoplay", true, Group.UI, null),
    /**
     * This item is off by default but not blocked, so the user can still turn it on.
     */
    DARK_MODE("EX-01", R.string.feat_dark_mode_title, R.string.feat_dark_mode_summary,
            "ui_08_dark_mode", false, Group.UI, null),
    PENDANT("UI-09", R.string.feat_pendant_title, R.string.feat_pendant_summary,
            "ui_09_pendant", true, Group.UI, null),
    PLAYER_HINTS("UI-10", R.string.feat_player_hints_title, R.string.feat_player_hints_summary,
            "ui_10_player_hints", true, Group.UI, null),
    /**
     * These constant names do not echo their titles or keys; stored values are unaffected by the
     * constant name because storage goes through key.
     */
    HOOK_GROUP_27("UI-11", R.string.feat_search_guide_title, R.string.feat_search_guide_summary,
            "ui_11_search_guide", true, Group.UI, null),
    HOOK_GROUP_28("UI-12", R.string.feat_podcast_guide_title, R.string.feat_podcast_guide_summary,
            "ui_12_podcast_guide", true, Group.UI, null),
    HOOK_GROUP_29("UI-13", R.string.feat_widget_guide_title, R.string.feat_widget_guide_summary,
            "ui_13_widget_guide", true, Group.UI, null),
    SECONDARY_GROUP_0("UI-14", R.string.feat_lyric_hints_title, R.string.feat_lyric_hints_summary,
            "ui_14_lyric_hints", true, Group.UI, null),
    COMMUNITY_LIVE("UI-15", R.string.feat_live_promotion_title, R.string.feat_live_promotion_summary,
            "ui_15_live_promotion", true, Group.UI, null),
    /**
     * Another id outside the AD/UI/PV prefixes (EN-01) whose group is UI.
     */
    MINE_BACKGROUND("EN-01", R.string.feat_mine_background_title, R.string.feat_mine_background_summary,
            "en_01_mine_background", true, Group.UI, null),
    /**
     * Moves listed startup tasks off the UI thread; off by default like the privacy items.
     */
    STARTUP_ORCHESTRATION("EX-02", R.string.feat_startup_orchestration_title,
            R.string.feat_startup_orchestration_summary, "ex_02_startup_orchestration", false, Group.UI, null),

    /**
     * Every PRIVACY item defaults to off.
     */
    OAID_REPORT("PV-01", R.string.feat_oaid_report_title, R.string.feat_oaid_report_summary,
            "pv_01_oaid", false, Group.PRIVACY, null),
    LOG_TASKS("PV-02", R.string.feat_log_tasks_title, R.string.feat_log_tasks_summary,
            "pv_02_log_tasks", false, Group.PRIVACY, null),
    STARTUP_BLOCKLIST("PV-03", R.string.feat_startup_blacklist_title, R.string.feat_startup_blacklist_summary,
            "pv_03_startup_blacklist", false, Group.PRIVACY, null),
    STATISTIC_APM("PV-04", R.string.feat_apm_title, R.string.feat_apm_summary,
            "pv_04_apm", false, Group.PRIVACY, null),
    STATISTIC_LOG("PV-05", R.string.feat_stats_observe_title, R.string.feat_stats_observe_summary,
            "pv_05_stats_observe", false, Group.PRIVACY, null),
    CLIPBOARD("PV-06", R.string.feat_clipboard_title, R.string.feat_clipboard_summary,
            "pv_06_clipboard", false, Group.PRIVACY, null);

    /**
     * Only three groups exist, and every constant names one of them.
     */
    public enum Group { AD, UI, PRIVACY }

    public final String id;                 // 编号，如 "AD-01"
    public final int titleRes;
    public final int summaryRes;
    /**
     * Must stay unique across constants, or two features would share one stored switch.
     */
    public final String key;                // Remote Preferences key
    public final boolean defaultEnabled;
    public final Group group;
    /** 非空则该项暂不可用，值为原因。 */
    public final String blockedReason;
    /** Shown before the title in the diagnostics report. */
    public final String icon;

    /**
     * blockedReason may be null; null means the feature is available.
     */
    HookTarget(String id, int titleRes, int summaryRes, String key, boolean defaultEnabled,
            Group group, String blockedReason) {
        this.id = id;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.key = key;
        this.defaultEnabled = defaultEnabled;
        this.group = group;
        this.blockedReason = blockedReason;
        // Built once per constant, so every read returns the same string, for example "[PV-06]"
        // for CLIPBOARD.
        this.icon = "[" + id + "]";
    }

    /**
     * True only when a reason string was passed; an empty string would also count as blocked.
     */
    public boolean isBlocked() {
        return blockedReason != null;
    }
}

/*
 * A settings screen with four multi-select lists: home blocks, top channels, drawer items and
 * bottom-nav entries. Each list's shown titles and stored values come from parallel arrays here. A
 * change listener writes the chosen set to ConfigStore under the matching Config key, which the
 * hook side reads back through Config.getFilterSet. On creation and on every resume, refresh
 * builds a new ConfigStore and pushes the stored sets into the widgets, so the shown values follow
 * the current store. The top-channel list is shown but disabled.
 */
package com.raldeto.app;

import android.os.Bundle;

import io.github.yigenhuobah.raldeto.R;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Collections;

public class HomeCustomizeFragment extends PreferenceFragmentCompat {

    private ConfigStore mStore;

    // 选项定义（Keys 为内部模块标识，Titles 为显示文字）
    private static final String[] BLOCK_KEYS = {
            // 核心推荐
            "PAGE_RECOMMEND_PRIVATE_RCMD_SONG", "PAGE_RECOMMEND_RANK", "PAGE_RECOMMEND_SHORTCUT", 
            // 雷达/发现
            "PAGE_RECOMMEND_RADAR",
            // 每日推荐/新歌
            "PAGE_RECOMMEND_DAILY_RECOMMEND", "PAGE_RECOMMEND_NEW_SONG_AND_ALBUM", 
            // 运营/精选
            "PAGE_RECOMMEND_SPECIAL_CLOUD_VILLAGE_PLAYLIST", "PAGE_RECOMMEND_RED_SIMILAR_SONG", 
            "PAGE_RECOMMEND_MIXED_ARTIST_PLAYLIST", "PAGE_RECOMMEND_FEELING_PLAYLIST_LOCATION", 
            "PAGE_RECOMMEND_SCENE_PLAYLIST_LOCATION", "PAGE_RECOMMEND_STYLE_PLAYLIST_1", 
            // 问卷/VIP
            "PAGE_RECOMMEND_SURVEY", "PAGE_RECOMMEND_VIP_MODULE", "PAGE_RECOMMEND_VIP_SMALL_CARD", 
            // Banner
            "PAGE_RECOMMEND_BANNER_1", "PAGE_RECOMMEND_BANNER_6", 
            // 播客
            "PAGE_RECOMMEND_PODCAST_RADIO_PROGRAM", "PAGE_RECOMMEND_PODCAST_MUSIC_RADIO", 
            "PAGE_RECOMMEND_PODCAST_SUB_UPDATE", "PAGE_RECOMMEND_PODCAST_RELATE_PROGRAM", 
            // 艺人/FM
            "PAGE_RECOMMEND_ARTIST_TREND", "PAGE_RECOMMEND_ARTIST_FM_LIST", "PAGE_RECOMMEND_MUSIC_FM_LIST", 
            "PAGE_RECOMMEND_FANS_GROUP_LEADER", 
            // 实验/组合
            "PAGE_RECOMMEND_REAL_TIME_INTEREST_RCMD", "PAGE_RECOMMEND_COMBINATION", 
            // 其他
            "PAGE_RECOMMEND_FIRM_PLAYLIST", "PAGE_IMG_TEXT_MUSIC_PODCAST", "PAGE_IMG_TEXT_VOICELIST_RCMD_HOT"
    };
    private static final String[] BLOCK_TITLES = {
            "猜你喜欢", "排行榜", "快捷入口 (每日推荐/心动模式等)", 
            "雷达歌单", 
            "每日推荐", "新歌新碟", 
            "云村精选歌单", "红心相似推荐", "艺人/组合歌单", "心动歌单", "场景歌单", "风格歌单", 
            "调研问卷", "VIP 专属模块", "VIP 小卡片", 
            "运营 Banner 1", "运营 Banner 6", 
            "播客电台", "播客音乐电台", "播客订阅更新", "播客关联节目", 
            "艺人动态", "艺人 FM", "音乐 FM", "粉丝团卡片", 
            "实时兴趣推荐", "组合模块", 
            "品牌歌单", "音乐播客图文", "声音/视频歌单推荐"
    };

    /**
     * For these three lists, each stored value equals its shown text, so the saved set holds the
     * labels themselves.
     */
    private static final String[] CHANNEL_KEYS     = {"心动","推荐","音乐","播客","听书","AI写歌"};
    private static final String[] CHANNEL_TITLES   = {"心动","推荐","音乐","播客","听书","AI写歌"};
    private static final String[] DRAWER_KEYS      = {"我的消息","我的云贝","装扮中心","创作者中心","最近播放","定时关闭","商城","云村有票","云推歌","我的客服"};
    private static final String[] DRAWER_TITLES    = {"我的消息","我的云贝","装扮中心","创作者中心","最近播放","定时关闭","商城","云村有票","云推歌","我的客服"};
    private static final String[] BOTTOM_NAV_KEYS  = {"首页","搜索","关注","我的"};
    private static final String[] BOTTOM_NAV_TITLES= {"首页","搜索","关注","我的"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.module_prefs_home_customize, rootKey);

        mStore = new ConfigStore(requireContext());

        // Binding runs before refresh, and onResume also calls refresh, so on first display the
        // stored sets are loaded twice.
        setupPreferences();

        refresh();
    }
    
    private void setupPreferences() {
        bindMultiSelect(Config.KEY_HOME_BLOCKS_FILTER, BLOCK_TITLES, BLOCK_KEYS);
        bindMultiSelect(Config.KEY_TOP_CHANNELS_KEEP, CHANNEL_TITLES, CHANNEL_KEYS);
        bindMultiSelect(Config.KEY_DRAWER_ITEMS_FILTER, DRAWER_TITLES, DRAWER_KEYS);
        bindMultiSelect(Config.KEY_BOTTOM_NAV_KEEP, BOTTOM_NAV_TITLES, BOTTOM_NAV_KEYS);
        
        // 顶栏频道屏蔽暂不启用：保留配置入口说明，但禁用多选。
        MultiSelectPreference pref = findPreference(Config.KEY_TOP_CHANNELS_KEEP);
        if (pref != null) {
            pref.setEnabled(false);
            pref.setSummary(R.string.home_customize_channel_disabled);
        }

        Preference hint = findPreference("footer_home_custom_hint");
        if (hint != null) {
            hint.setSummary(R.string.home_customize_summary);
        }
    }

    private void bindMultiSelect(String key, String[] entries, String[] entryValues) {
        MultiSelectPreference pref = findPreference(key);
        if (pref != null) {
            // entries 为显示文字，entryValues 为写入配置的内部键
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // The lambda reads the mStore field when it runs, so it uses whichever store the last
            // refresh created.
            pref.setOnPreferenceChangeListener((p, newValue) -> {
                if (newValue instanceof java.util.Set) {
                    //noinspection unchecked
                    java.util.Set<String> selected = (java.util.Set<String>) newValue;
                    // 保存到配置
                    mStore.putStringSet(key, selected);
                    return true;
                }
                // Both branches return true and accept the change, but only a Set value is written
                // to the store.
                return true;
            });
        }
    }

    private void updatePrefValues(String key) {
        MultiSelectPreference pref = findPreference(key);
        if (pref != null) {
            // A key that was never saved yields the empty default, so nothing shows as selected.
            java.util.Set<String> values = mStore.getStringSet(key, Collections.emptySet());
            pref.setValues(values);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    // 重新读取配置并更新多选值
    public void refresh() {
        // Guards against calls after the fragment has detached, where requireContext would throw.
        if (getContext() == null) return;
        // Rebuilding the store checks remote preferences again, so a framework bound after the
        // screen opened is picked up.
        mStore = new ConfigStore(requireContext()); // 重新加载最新值

        updatePrefValues(Config.KEY_HOME_BLOCKS_FILTER);
        updatePrefValues(Config.KEY_TOP_CHANNELS_KEEP);
        updatePrefValues(Config.KEY_DRAWER_ITEMS_FILTER);
        updatePrefValues(Config.KEY_BOTTOM_NAV_KEEP);
    }
}

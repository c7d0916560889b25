/*
 * Maps each curated experiment key to a pair of string resource ids: index 0 is the title and
 * index 1 the description. ExperimentScreenBuilder reads them as text[0] and text[1] when it
 * builds the curated section. The entries cover the same 22 keys as ExperimentFilter.keys. A key
 * with no entry falls back to showing the key itself and the experiment_unlisted text.
 */
package app.hook;

import io.github.yigenhuobah.raldeto.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 精选 A/B 实验的标题/描述目录 */
public abstract class AbTestCatalog {

	/** 实验 key → {标题, 描述} 字符串资源；未登记的 key 由调用方回退显示 key */
	public static final Map<String, int[]> groups;

	static {
		// A HashMap keeps no insertion order, so the section comments below only group the source;
		// the order on screen comes from iterating ExperimentFilter.keys.
		Map<String, int[]> map = new HashMap<>();

		// Keys are looked up by exact, case-sensitive string equality against the curated key
		// list, so any spelling change here has to match there.
		map.put("tabMerge", new int[]{R.string.abtest_title_tabmerge, R.string.abtest_desc_tabmerge});

		// 首页
		map.put("home-headframe",
			new int[]{R.string.abtest_title_home_headframe, R.string.abtest_desc_home_headframe});

		// 评论页
		map.put("comment-click",
			new int[]{R.string.abtest_title_comment_click, R.string.abtest_desc_comment_click});
		map.put("reply-top",
			new int[]{R.string.abtest_title_reply_top, R.string.abtest_desc_reply_top});
		map.put("comment-loadingAndroid",
			new int[]{R.string.abtest_title_comment_loadingandroid, R.string.abtest_desc_comment_loadingandroid});

		// 搜索页
		map.put("SearchRN5android",
			new int[]{R.string.abtest_title_searchrn5android, R.string.abtest_desc_searchrn5android});
		map.put("best-search",
			new int[]{R.string.abtest_title_best_search, R.string.abtest_desc_best_search});
		map.put("Hot-search-list",
			new int[]{R.string.abtest_title_hot_search_list, R.string.abtest_desc_hot_search_list});
		// The numeric suffix is part of the experiment key itself, so it has to stay exactly as
		// written for the lookup to find this entry.
		map.put("local_search_local_sort_1020",
			new int[]{R.string.abtest_title_local_search_local_sort_1020, R.string.abtest_desc_local_search_local_sort_1020});

		// 播放链路
		map.put("aosCrossFade",
			new int[]{R.string.abtest_title_aoscrossfade, R.string.abtest_desc_aoscrossfade});
		map.put("aos-player-datasource-7",
			new int[]{R.string.abtest_title_aos_player_datasource_7, R.string.abtest_desc_aos_player_datasource_7});
		map.put("play-ring",
			new int[]{R.string.abtest_title_play_ring, R.string.abtest_desc_play_ring});

		// 系统通知
		map.put("newAudioFocusDialog",
			new int[]{R.string.abtest_title_newaudiofocusdialog, R.string.abtest_desc_newaudiofocusdialog});
		map.put("notificationReceiverAsyncRegister",
			new int[]{R.string.abtest_title_notificationreceiverasyncregister, R.string.abtest_desc_notificationreceiverasyncregister});
		map.put("AndroidNotificationOnlyForeground",
			new int[]{R.string.abtest_title_androidnotificationonlyforeground, R.string.abtest_desc_androidnotificationonlyforeground});
		map.put("messagecenter_notfication_rn_a",
			new int[]{R.string.abtest_title_messagecenter_notfication_rn_a, R.string.abtest_desc_messagecenter_notfication_rn_a});

		// 系统存储
		map.put("StorageAdjustment0321",
			new int[]{R.string.abtest_title_storageadjustment0321, R.string.abtest_desc_storageadjustment0321});
		map.put("FH-DiskScannerTree",
			new int[]{R.string.abtest_title_fh_diskscannertree, R.string.abtest_desc_fh_diskscannertree});
		map.put("FH-DiskCleanForScan2",
			new int[]{R.string.abtest_title_fh_diskcleanforscan2, R.string.abtest_desc_fh_diskcleanforscan2});

		// 本地音乐
		map.put("local-music-file-state-fix",
			new int[]{R.string.abtest_title_local_music_file_state_fix, R.string.abtest_desc_local_music_file_state_fix});

		// 推荐
		map.put("dailyRecommend-refresh",
			new int[]{R.string.abtest_title_dailyrecommend_refresh, R.string.abtest_desc_dailyrecommend_refresh});
		map.put("playlist_recommendation",
			new int[]{R.string.abtest_title_playlist_recommendation, R.string.abtest_desc_playlist_recommendation});

		// Published as an unmodifiable view, so any put or remove on groups throws
		// UnsupportedOperationException; the backing map is reachable only inside this
		// initializer.
		groups = Collections.unmodifiableMap(map);
	}
}

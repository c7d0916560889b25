/*
 * Decides which experiment keys count as curated, which observed keys are blocked from editing,
 * and which group names may be written. isBlocked checks the lowercased key against fixed prefixes
 * first, then searches the original key with a case-insensitive term pattern. isGroupName accepts
 * only exact members of groupNames.
 */
package app.hook;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 精选 Tab 白名单与屏蔽规则：22 个精选实验 key，
 * 以及按 prefix 与 term 屏蔽的规则。
 */
public abstract class ExperimentFilter {


    /** 22 个精选 key */
    public static final String[] keys = {
        "tabMerge",                        // 首页
        "home-headframe",
        "comment-click",                   // 评论页
        "reply-top",
        "comment-loadingAndroid",
        "SearchRN5android",                // 搜索页
        "best-search",
        "Hot-search-list",
        "local_search_local_sort_1020",
        "aosCrossFade",                    // 播放链路
        "aos-player-datasource-7",
        "play-ring",
        "newAudioFocusDialog",             // 系统通知
        "notificationReceiverAsyncRegister",
        "AndroidNotificationOnlyForeground",
        "messagecenter_notfication_rn_a",
        "StorageAdjustment0321",           //系统存储
        "FH-DiskScannerTree",
        "FH-DiskCleanForScan2",
        "local-music-file-state-fix",      // 本地音乐
        "dailyRecommend-refresh",          // 推荐
        "playlist_recommendation",
    };

    /** 精选 key 查询集；observed 表里不在此集内的 AB 项归"观察到的 AB"组 */
    public static final Set<String> keySet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(keys)));


	/** 合法分组名（清除实验时用 null，不在此列） */
	public static final String[] groupNames = { "c", "t", "t1", "t2", "t3", "t4" };

    /** 黑名单 term：命中任意一个的 key 标记为屏蔽（大小写不敏感）*/
    public static final Pattern filterPattern = Pattern.compile(
        "vip|svip|pay|purchas|privilege|member|album|quality|trial|rights|"
        + "copyright|order|price|subscribe|oversea|region|country|"
        + "youth|teen|minor|guardian|privacy|login|cookie|auth|token|"
        + "risk|security|encrypt|adfree|freeflow|64share|listenTogetherPurchase|"
        + "freecashier|freetscashier|rewarded[-_]?video|"
        + "ad[-_]?disable[-_]?ad[-_]?free|alipay|wxpay|xcrash|shieldenable|"
        + "androidhttps|androidnapm|androidbi|wait-task-|cold-start-|"
        + "aos[a-z]*https|tombstone|startup[_-]?task|play[_-]?process",
        Pattern.CASE_INSENSITIVE
    );

    /** 黑名单 prefix：key 转小写后以这些前缀开头即屏蔽 */
    public static final String[] prefixes = {
        "boot-",
        "kv-",
        "fh-kv-",
    };


    /**
     * key 是否被屏蔽（为空、命中黑名单 prefix 或 term）。
     */
    public static boolean isBlocked(String key) {
        // Null or empty keys count as blocked, so such an observed row is shown but not made
        // selectable.
        if (key == null || key.isEmpty()) return true;
        // Locale.ROOT keeps the lowercase mapping independent of the device locale, so prefix
        // matching does not shift under locale-specific rules such as Turkish dotted and dotless
        // i.
        String lower = key.toLowerCase(Locale.ROOT);
        // Example: "KV-cache" lowers to "kv-cache" and is blocked by the "kv-" prefix before the
        // pattern is tried.
        for (String p : prefixes) {
            if (lower.startsWith(p)) return true;
        }
        // find() matches a term anywhere in the key, so "homeVipBanner" is blocked through "vip".
        return filterPattern.matcher(key).find();
    }

	/**
	 * The comparison is exact and case-sensitive, so "T1" is rejected while "t1" is accepted.
	 */
	public static boolean isGroupName(String name) {
		if (name == null) return false;
		for (String g : groupNames) {
			//判断值是否为合法的 AB 名称
			if (g.equals(name)) return true;
		}
		return false;
	}
}

/*
 * Snapshot of the module's remote settings, built by load from the remote preferences group named
 * config. Every step has a fallback. A throw from the framework properties, a missing
 * remote-capability bit, or missing preferences all return the all-defaults snapshot. Each
 * unreadable key keeps its default, and logUnreadable warns at most once per key per load. load
 * fills featureFlags for each HookTarget, the four keep lists through loadStringSet, the static
 * selfTestEnabled flag and abTestForceMap, which is an empty or read-only map.
 */
package app.hook;

import android.content.SharedPreferences;
import android.util.Log;

import app.anchors.ModuleManager;

import com.raldeto.app.RaldeToModule;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 远程配置快照。
 * 特性总开关与 keep/map 白名单（以 Set/Map 表达）。
 */
public final class RemoteConfig {

    /**
     * Filled for every HookTarget in the constructor, so a lookup for any HookTarget never returns null.
     */
    public final EnumMap<HookTarget, Boolean> featureFlags = new EnumMap<>(HookTarget.class);
    /**
     * 白名单条目（key -> entries）。
     */
    public final HashMap<String, Set<String>> keepLists = new HashMap<>();

    /** dexkit 自检开关（dexkit_selftest）。不进特性表。 */
    public static volatile boolean selfTestEnabled = false;
    /**
     * 实验强制命中映射（{实验 key → 分组名}）。
     * 默认：{@link Collections#emptyMap()}（不可变）。
     */
    public Map<String, String> abTestForceMap = Collections.emptyMap();
    /**
     * 配置版本。当前支持版本为 1；高于此值记警告并按兼容模式继续。
     * 字段本身不是特性开关，独立于 HookTarget 枚举。
     */
    public int configVersion = 1;

    /**
     * 构造快照，特性开关取内置默认值。
     */
    public RemoteConfig() {
        // 构造时立即将默认值写入 featureFlags
        for (HookTarget f : HookTarget.values()) {
            // Seeds each HookTarget with its built-in default, which is exactly what load returns
            // on any early exit.
            featureFlags.put(f, f.defaultEnabled);
        }
    }

    /**
     * 读取远程配置快照
     *
     * @param module  模块实例（用于日志）
     * @return 远程配置快照；若无远程则返回全默认配置
     */
	public static RemoteConfig load(RaldeToModule module) {
        // Built before any check, so each early return hands back a complete default snapshot.
        final RemoteConfig cfg = new RemoteConfig();
        // 每次加载先复位自检开关
        selfTestEnabled = false;

        // capability 闸门
        final long props;
        try {
            // A throw here ends the load with defaults rather than propagating.
            props = module.getFrameworkProperties();
        } catch (Throwable t) {
            module.log(Log.WARN, "RaldeTo", "framework properties unavailable: use built-in defaults", t);
            return cfg;
        }
        // Remote preferences are read only when the bit with value 2 is set in the properties.
        if ((props & 2L) == 0L) {
            module.log(Log.WARN, "RaldeTo", "no PROP_CAP_REMOTE: use built-in defaults");
            return cfg;
        }

        SharedPreferences sp;
        try {
            sp = module.getRemotePreferences("config");
        } catch (Throwable t) {
            module.log(Log.WARN, "RaldeTo", "remote prefs unavailable: use built-in defaults", t);
            return cfg;
        }
        // A null result is handled the same way as a throw.
        if (sp == null) {
            module.log(Log.WARN, "RaldeTo", "remote prefs unavailable: use built-in defaults");
            return cfg;
        }
        // Shared by every read below, so each failing key is logged once per load.
        final HashSet<String> logged = new HashSet<>();

        // 配置版本：当前支持 v1。高于 v1 记警告并按兼容模式继续加载已知 key
        try {
            // A missing config_version reads as 1. Values above 1 only log a warning and loading
            // continues; values below 1 are kept without any warning.
            cfg.configVersion = sp.getInt("config_version", 1);
        } catch (Throwable t) {
            logUnreadable(module, logged, "config_version", t);
            cfg.configVersion = 1;
        }
        if (cfg.configVersion > 1) {
            module.log(Log.WARN, "RaldeTo",
                "配置版本 v" + cfg.configVersion + " 高于模块支持 v1，按兼容模式继续");
        }

        for (HookTarget f : HookTarget.values()) {
            // Each flag starts at its default and is replaced only when the read succeeds, so one
            // bad key never affects the others.
            boolean enabled = f.defaultEnabled;
            try {
                enabled = sp.getBoolean(f.key, enabled);
            } catch (Throwable t) {
                logUnreadable(module, logged, f.key, t);
            }
            cfg.featureFlags.put(f, enabled);
        }
        boolean selfTest = false;
        try {
            selfTest = sp.getBoolean("dexkit_selftest", false);
        } catch (Throwable t) {
            logUnreadable(module, logged, "dexkit_selftest", t);
        }
        // Assigned only after the read, so the static flag stays false after any early return
        // above.
        selfTestEnabled = selfTest;

        loadStringSet(module, sp, "home_blocks_filter", cfg.keepLists, logged);
        loadStringSet(module, sp, "top_channels_keep", cfg.keepLists, logged);
        loadStringSet(module, sp, "bottom_nav_keep", cfg.keepLists, logged);
        loadStringSet(module, sp, "startup_task_blocklist", cfg.keepLists, logged);

        // ABTest 强制映射解析。
        // 降级：解析或过滤异常 → 空 Map + 记录日志，不导致退出应用。
        Map<String, String> forceMap;
        try {
            // A missing key reads as {}, which usually parses to an empty map.
            String prefsString = sp.getString("abtest_force_map", "{}");
            LinkedHashMap<String, String> rawForceMap = ModuleManager.parseForceMap(prefsString);
            if (rawForceMap.isEmpty()) {
                // 空 Map 统一用 emptyMap()（不可变）
                forceMap = Collections.emptyMap();
            } else {
                // Holds the parsed keys absent from ExperimentFilter.keySet. For example, parsed
                // keys {x, y} with only x known give {y}, and that set is handed to ScopeFilter.
                HashSet<String> unknownKeys = new HashSet<>(rawForceMap.keySet());
                unknownKeys.removeAll(ExperimentFilter.keySet);
                Map<String, String> filtered = ModuleManager.filterMap(rawForceMap, new ScopeFilter(unknownKeys));
                // An empty result becomes the immutable emptyMap and a non-empty one is wrapped
                // read-only, so abTestForceMap can't be changed in place.
                forceMap = filtered.isEmpty()
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(filtered);
            }
        } catch (Throwable t) {
            logUnreadable(module, logged, "abtest_force_map", t);
            // Any failure while parsing or filtering leaves an empty map instead of ending the
            // load.
            forceMap = Collections.emptyMap();
        }
        cfg.abTestForceMap = forceMap;

        return cfg;
    }

    /**
     * 读取 StringSet 配置项，支持 Set 格式与字符串降级格式
     *
     * @param module      模块实例（用于日志）
     * @param sp          远程 SharedPreferences
     * @param key         配置项存储键
     * @param keepLists   目标 Map
     * @param loggedKeys  已记录过的 key，避免重复日志
     */
    public static void loadStringSet(
        RaldeToModule module,
        SharedPreferences sp,
        String key,
        Map<String, Set<String>> keepLists,
        HashSet<String> loggedKeys
    ) {
        /* 先读 StringSet；缺省或失败时回退读字符串解析。两者都无结果时记录首个异常。 */
        Throwable last = null;
        HashSet<String> result = null;
        try {
            // A stored set is copied into a new HashSet, so later edits to the result don't reach
            // the set returned by the preferences.
            Set<String> raw = sp.getStringSet(key, null);
            if (raw != null) {
                result = new HashSet<>(raw);
            }
        } catch (Throwable t) {
            last = t;
        }
        // The string read is tried only when no set was found or the set read threw. An empty
        // string counts as absent.
        if (result == null) {
            try {
                String raw = sp.getString(key, null);
                if (raw != null && !raw.isEmpty()) {
                    result = AsyncUtils.parseStringSet(raw);
                }
            } catch (Throwable t) {
                // Only the first exception is kept for the log.
                if (last == null) {
                    last = t;
                }
            }
        }
        // A key that is simply missing, with no exception, is neither logged nor stored, so
        // getKeepList returns an empty set for it.
        if (result == null && last != null) {
            try {
                logUnreadable(module, loggedKeys, key, last);
            } catch (Throwable t) {
                logUnreadable(module, loggedKeys, key, t);
                return;
            }
        }
        try {
            if (result != null) {
                // Only a successful read adds the key, replacing any existing entry for it.
                keepLists.put(key, result);
            }
        } catch (Throwable t) {
            logUnreadable(module, loggedKeys, key, t);
        }
    }



    /**
     * 记录远程配置不可读警告（同一 key 仅首次记录）。
     *
     * @param module     模块实例（用于日志）
     * @param loggedKeys 已记录过 key 的集合（原地去重）
     * @param key        配置项存储键
     * @param reason     异常原因
     */
    public static void logUnreadable(RaldeToModule module, HashSet<String> loggedKeys, String key, Throwable reason) {
        // HashSet.add returns false for a key already present, which suppresses repeat warnings.
        if (!loggedKeys.add(key)) {
            return;
        }
        // The message is appended only when it is not null. For example, this gives
        // "java.lang.ClassCastException: text", or just the class name when there is no message.
        String desc = reason.getClass().getName()
            + (reason.getMessage() != null ? ": " + reason.getMessage() : "");
        module.log(Log.WARN, "RaldeTo",
            "config key '" + key + "' unreadable (" + desc + "), use default", reason);
    }

    /** 取某 key 的白名单；未读到时返回空 Set。 */
    public final Set<String> getKeepList(String key) {
        final Set<String> v = keepLists.get(key);
        // A key that was never stored gives an immutable empty set rather than null.
        return v == null ? Collections.emptySet() : v;
    }

}

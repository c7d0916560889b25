/*
 * Builds a snapshot of hook switches and string lists for the hook side; nothing changes it after
 * load returns. load starts from each HookTarget's default, then, only when the framework reports
 * the remote preference capability bit, overwrites every switch, the unsupported-version flag and
 * five list keys from the remote group. If the read throws partway, the error is logged and values
 * already read are kept, while the rest keep their defaults. Callers then query enabled,
 * anyEnabled, allowUnsupportedVersion and getFilterSet.
 */
package com.raldeto.app;

import android.content.SharedPreferences;
import android.util.Log;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedModule;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * hook 侧配置读取：从 libxposed Remote Preferences 读取开关与名单（若框架提供），
 * 取不到时各项回落默认。
 */
public final class Config {

    private static final String TAG = "RaldeTo";

    // libxposed Remote Preferences group（框架以此 group 隔离配置）
    public static final String GROUP = "config";
    // GROUP 内同时承载非布尔的过滤/收藏偏好。
    public static final String KEY_HOME_BLOCKS_FILTER = "home_blocks_filter";
    public static final String KEY_TOP_CHANNELS_KEEP = "top_channels_keep";
    public static final String KEY_DRAWER_ITEMS_FILTER = "drawer_items_filter";
    public static final String KEY_BOTTOM_NAV_KEEP = "bottom_nav_keep";
    public static final String KEY_STARTUP_TASK_BLOCKLIST = "startup_task_blocklist";

    // allow_unsupported_version：是否放行非默认支持版本，默认 false。
    public static final String KEY_ALLOW_UNSUPPORTED = "allow_unsupported_version";
    public static final boolean DEFAULT_ALLOW_UNSUPPORTED = false;

    /**
     * The constructor fills every HookTarget, so a lookup only misses if this map is later cleared.
     */
    private final Map<HookTarget, Boolean> mEnabled = new EnumMap<>(HookTarget.class);
    private boolean mAllowUnsupported = DEFAULT_ALLOW_UNSUPPORTED;
    // 自定义名单类偏好的读取缓存，服务 hook 侧读取。
    private final Map<String, Set<String>> mCustomSets = new HashMap<>();

    private Config() {
        // Filling every target here means enabled() reports the built-in default when remote
        // preferences are skipped or fail.
        for (HookTarget f : HookTarget.values()) {
            mEnabled.put(f, f.defaultEnabled);
        }
    }

    /** 加载全部开关。优先 libxposed Remote Preferences；缺失则各取默认。 */
    public static Config load(XposedModule module) {
        Config c = new Config();
        // 0x2：框架的远程偏好能力位
        if ((module.getFrameworkProperties() & 2L) != 0) {
            try {
                SharedPreferences remote = module.getRemotePreferences(GROUP);
                if (remote != null) {
                    for (HookTarget f : HookTarget.values()) {
                        c.mEnabled.put(f, remote.getBoolean(f.key, f.defaultEnabled));
                    }
                    c.mAllowUnsupported = remote.getBoolean(KEY_ALLOW_UNSUPPORTED, DEFAULT_ALLOW_UNSUPPORTED);
                    loadSet(remote, KEY_HOME_BLOCKS_FILTER, c.mCustomSets);
                    loadSet(remote, KEY_TOP_CHANNELS_KEEP, c.mCustomSets);
                    loadSet(remote, KEY_DRAWER_ITEMS_FILTER, c.mCustomSets);
                    loadSet(remote, KEY_BOTTOM_NAV_KEEP, c.mCustomSets);
                    loadSet(remote, KEY_STARTUP_TASK_BLOCKLIST, c.mCustomSets);
                }
                // remote == null → 沿用各项默认。
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "remote prefs unavailable: use built-in defaults", t);
            }
        } else {
            module.log(Log.WARN, TAG, "no PROP_CAP_REMOTE: use built-in defaults");
        }
        return c;
    }

    /** 把字符串名单放进缓存；读不到或类型不匹配时不放入（按空集处理）。 */
    private static void loadSet(SharedPreferences remote, String key, Map<String, Set<String>> out) {
        try {
            // Android's getStringSet throws ClassCastException when the key holds a plain String,
            // which drops to the comma-split branch below. A missing key returns null and also
            // falls through.
            Set<String> set = remote.getStringSet(key, null);
            if (set != null) {
                out.put(key, new HashSet<>(set));
                return;
            }
        } catch (Throwable ignored) {
            // 继续尝试逗号分隔的字符串兜底。
        }
        try {
            String raw = remote.getString(key, null);
            if (raw != null) {
                // Example: "a, b,,c" yields {a, b, c}. An empty string stores nothing, the same as
                // an absent key.
                if (!raw.isEmpty()) {
                    Set<String> set = new HashSet<>();
                    for (String part : raw.split(",")) {
                        String value = part.trim();
                        if (!value.isEmpty()) {
                            set.add(value);
                        }
                    }
                    out.put(key, set);
                }
            }
        } catch (Throwable ignored) {
            // 非法值 → 默认空集。
        }
    }

    public boolean enabled(HookTarget f) {
        // Comparing against Boolean.TRUE treats a missing or null entry as disabled instead of
        // failing on unboxing.
        return Boolean.TRUE.equals(mEnabled.get(f));
    }

    /** 是否有任何启用且可用的功能。 */
    public boolean anyEnabled() {
        for (Map.Entry<HookTarget, Boolean> e : mEnabled.entrySet()) {
            // A target that is switched on but reports isBlocked() does not count, so this returns
            // false when every enabled target is blocked.
            if (Boolean.TRUE.equals(e.getValue()) && !e.getKey().isBlocked()) return true;
        }
        return false;
    }

    /** 是否放行非默认版本（默认 false）。 */
    public boolean allowUnsupportedVersion() {
        return mAllowUnsupported;
    }

    /** 获取指定的过滤名单（如屏蔽项、保留项）。 */
    public Set<String> getFilterSet(String key) {
        Set<String> s = mCustomSets.get(key);
        // Callers get the cached set itself, shared with other callers, or the immutable empty
        // set.
        return s != null ? s : Collections.emptySet();
    }
}

/*
 * Loads the anchors configuration once and builds version labels from its profiles, and it parses
 * and filters forced experiment-group maps. getConfig is the single entry point, and
 * supportedVersions and getTargetLabel read through it. So a missing or failed load gives empty
 * version text and a label that is only the package. parseForceMap and filterMap are pure helpers
 * that keep insertion order.
 */
package app.anchors;

import com.raldeto.app.RaldeToModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * 模块两侧共用的配置入口：anchors.json 版本配置、AB 强制映射的解析与过滤。
 */
public final class ModuleManager {

    /**
     * Set to true only after config has been assigned, so a thread that sees true also sees the
     * loaded value. A null result is cached too and is not loaded again.
     */
    private static volatile boolean configLoaded;
    private static volatile AnchorsConfig config;

    private ModuleManager() {
    }

    /** 类路径上的 anchors.json，首次调用时载入；缺失或不合法时为 null。 */
    public static AnchorsConfig getConfig() {
        if (!configLoaded) {
            synchronized (ModuleManager.class) {
                // The second test is the double check: two threads that both missed the first test
                // cannot both load.
                if (!configLoaded) {
                    config = AnchorsConfig.load(ModuleManager.class.getClassLoader());
                    configLoaded = true;
                }
            }
        }
        return config;
    }

    /** 目标应用（包名）与支持的版本，如 "com.netease.cloudmusic 9.6.13"；withCodes 时附版本号。 */
    public static String getTargetLabel(boolean withCodes) {
        String versions = supportedVersions(withCodes);
        return versions.isEmpty() ? RaldeToModule.TARGET_PACKAGE : RaldeToModule.TARGET_PACKAGE + " " + versions;
    }

    /** 支持的目标版本名，逗号分隔；withCodes 时附版本号。 */
    public static String supportedVersions(boolean withCodes) {
        AnchorsConfig anchors = getConfig();
        if (anchors == null) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        for (Object item : anchors.profiles) {
            // Each item is cast to VersionProfile. Two profiles A and B with codes 1 and 2 give "A
            // (1), B (2)" with codes and "A, B" without.
            VersionProfile profile = (VersionProfile) item;
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(profile.versionName);
            if (withCodes) {
                names.append(" (").append(profile.versionCode).append(')');
            }
        }
        return names.toString();
    }

    /**
     * 解析 {实验 key → 分组名} JSON 对象，保持 key 顺序；非字符串的值被略过。
     * null、空串或非法 JSON 得到空 Map。
     */
    public static LinkedHashMap<String, String> parseForceMap(String json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                Object group = obj.opt(key);
                if (group instanceof String) {
                    map.put(key, (String) group);
                }
            }
        } catch (JSONException e) {
            // Any JSON error gives an empty map, never a partial one.
            map.clear();
        }
        return map;
    }

    /** 只保留 filter.test(key, group) 为真的条目，顺序不变。 */
    public static LinkedHashMap<String, String> filterMap(LinkedHashMap<String, String> map,
                                                          BiPredicate<String, String> filter) {
        LinkedHashMap<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (filter.test(e.getKey(), e.getValue())) {
                kept.put(e.getKey(), e.getValue());
            }
        }
        return kept;
    }
}

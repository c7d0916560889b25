/*
 * Validates diagnostics.json and its items snapshot at the JSON level, returning null when valid
 * or the first error message found. validateFeatures and validateItems each check root keys
 * against a whitelist, then the shape of nested values, and finish with checkStringLengths over
 * the whole tree. countFailingFeatures counts a report only when its process is allowed and
 * isFresh accepts its timestamp. The static initializer fills featureNames from HookTarget
 * constant names and registers every HookTarget key with KeyRegistry.
 */
package app.hook;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import registry.KeyRegistry;

/**
 * diagnostics.json 内容校验（纯 JSON 层）。
 */
public abstract class FeatureValidator {
    // ---- 根键白名单 ----
    public static final HashSet<String> rootKeys = new HashSet<>(Arrays.asList(
            "updatedAt", "session", "process", "enabledFeatures",
            "installed", "expected", "failed",
            "noHitFeatures", "degradedFeatures", "unavailableFeatures",
            "truncated", "features", "abtest", "crashes"));

    // feature entry 子字段白名单
    public static final HashSet<String> featureFieldKeys = new HashSet<>(Arrays.asList(
            "id", "enabled", "expected", "installed", "failed", "criticalFailed",
            "entryCount", "hit", "hitCount", "degraded", "unavailable", "lastFailure"));

    // items 根键白名单
    public static final HashSet<String> itemRootKeys = new HashSet<>(Arrays.asList(
            "updatedAt", "session", "process", "items"));

    /**
     * Holds HookTarget.name() values, not the key fields registered below; validateFeatures checks
     * feature ids against it.
     */
    public static final HashSet<String> featureNames;

    static {
        Set<String> names = new LinkedHashSet<>();
        for (HookTarget f : HookTarget.values()) names.add(f.key);
        // 登记所有特性的 key
        synchronized (KeyRegistry.class) {
            // A copy of the collected keys is registered with the argument 2, under a lock on
            // KeyRegistry's class.
            KeyRegistry.register(new LinkedHashSet<>(names), 2);
        }
        HashSet<String> set = new HashSet<>();
        for (HookTarget f : HookTarget.values()) set.add(f.name());
        featureNames = set;
    }

    /**
     * 遍历所有字符串值，超过 256 字符报错。
     * 使用显式栈替代递归，避免深度嵌套 JSON 导致 StackOverflowError。
     */
    public static String checkStringLengths(JSONObject json) {
        // Every object and array is expanded and only strings are measured, so numbers, booleans
        // and nulls always pass; visiting order doesn't change the result.
        ArrayDeque<Object> stack = new ArrayDeque<>();
        stack.push(json);
        while (!stack.isEmpty()) {
            Object v = stack.pop();
            if (v instanceof JSONObject) {
                JSONObject obj = (JSONObject) v;
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    stack.push(obj.opt(it.next()));
                }
            } else if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.length(); i++) {
                    stack.push(arr.opt(i));
                }
            } else if (v instanceof String && ((String) v).length() > 256) {
                // Stops at the first overlong string; exactly 256 characters passes.
                return "string value exceeds 256 chars";
            }
        }
        return null;
    }

    /** 计算 enabled={@code true} 且存在异常的特性数；进程不符或数据过期时返回 0。 */
    public static int countFailingFeatures(JSONObject json) {
        long now = System.currentTimeMillis();
        // Another process, a timestamp outside the freshness window or a missing features object
        // all give 0.
        if (!isProcessAllowed(json)
                || !isFresh(json.optLong("updatedAt", 0L), now)) {
            return 0;
        }
        JSONObject features = json.optJSONObject("features");
        if (features == null) return 0;
        int failing = 0;
        for (Iterator<String> it = features.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject f = features.optJSONObject(id);
            if (f == null) continue;
            if (!f.optBoolean("enabled", false)) continue; // 未启用特性不计异常
            // Missing numbers read as 0, so an entry with only enabled true never fails; e.g.
            // expected 2 with installed 0 fails, while expected 2 with installed 1 passes unless
            // criticalFailed is above 0.
            int expected = f.optInt("expected", 0);
            int installed = f.optInt("installed", 0);
            int criticalFailed = f.optInt("criticalFailed", 0);
            // expected > 0 且 installed ≤ 0：hook 未装上；或 criticalFailed > 0：关键 hook 安装失败。
            if ((expected > 0 && installed <= 0) || criticalFailed > 0) failing++;
        }
        return failing;
    }

    /** updatedAt 最多比 now 超前 5 分钟，且不早于 now 10 分钟以上。 */
    public static boolean isFresh(long updatedAt, long now) {
        // updatedAt 0 or below is never fresh. With now = 1,000,000 ms, 1,300,000 (5 minutes
        // ahead) is fresh but 1,300,001 is not; 400,000 (10 minutes old) is fresh but 399,999 is
        // not.
        return updatedAt > 0 && (updatedAt <= now || updatedAt - now <= 5 * 60 * 1000L)
                && now - updatedAt <= 10 * 60 * 1000L;
    }

    public static boolean isProcessAllowed(JSONObject json) {
        // An absent or empty process is accepted; otherwise only one exact process name matches.
        String process = json.optString("process", "");
        return process.isEmpty() || "com.netease.cloudmusic".equals(process);
    }

    /** 扫描顶层 key，返回首个不在白名单内的 key 的错误信息；全部合法返回 null。 */
    public static String findUnknownKey(JSONObject json, Set<String> allowedKeys) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Only top-level keys are checked, and both whitelists report with the same "unknown
            // root key" wording.
            if (!allowedKeys.contains(key)) return "unknown root key: " + key;
        }
        return null;
    }

    /** 校验 diagnostics items 快照；合法返回 null，否则返回错误信息。 */
    public static String validateItems(JSONObject json) {
        String unknown = findUnknownKey(json, itemRootKeys);
        if (unknown != null) return unknown;
        Object itemsRaw = json.opt("items");
        // A missing items key is allowed, but a present non-array value fails.
        if (itemsRaw != null && !(itemsRaw instanceof JSONArray)) return "items is not an array";
        if (itemsRaw != null) {
            JSONArray items = (JSONArray) itemsRaw;
            // More than 800 entries fails before any element is examined; after that the first
            // non-object element fails with its index.
            if (items.length() > 800) return "too many items: " + items.length();
            for (int i = 0; i < items.length(); i++) {
                if (!(items.opt(i) instanceof JSONObject)) return "item is not an object: index " + i;
            }
        }
        // Strings anywhere in the snapshot, including inside items, are length-checked last.
        return checkStringLengths(json);
    }

    /**
     * Checks in order: root keys, process, feature ids and field names, crashes, abtest type, then
     * string lengths; the first failure's message is returned.
     */
    public static String validateFeatures(JSONObject json) {
        String unknown = findUnknownKey(json, rootKeys);
        if (unknown != null) return unknown;
        // Runs before the structural checks, so a wrong process is reported even when features is
        // malformed too.
        if (!isProcessAllowed(json)) return "unexpected process: " + json.optString("process", "");
        // 校验 features 子键名和字段名
        Object featuresRaw = json.opt("features");
        if (featuresRaw != null && !(featuresRaw instanceof JSONObject))
            return "features is not an object";
        if (featuresRaw != null) {
            JSONObject features = (JSONObject) featuresRaw;
            for (Iterator<String> it = features.keys(); it.hasNext(); ) {
                String id = it.next();
                // HookTarget ids must be HookTarget.name() values, matching describeFeature's lookup.
                if (!featureNames.contains(id)) return "unknown feature key: " + id;
                Object featureRaw = features.opt(id);
                if (!(featureRaw instanceof JSONObject))
                    return "feature entry is not an object: " + id;
                for (Iterator<String> fit = ((JSONObject) featureRaw).keys(); fit.hasNext(); ) {
                    String field = fit.next();
                    // Only field names are checked here, not the types of their values.
                    if (!featureFieldKeys.contains(field)) return "unknown feature field: " + id + "." + field;
                }
            }
        }
        // crashes 数组最多 3 条
        Object crashesRaw = json.opt("crashes");
        if (crashesRaw != null && !(crashesRaw instanceof JSONArray))
            return "crashes is not an array";
        if (crashesRaw != null) {
            JSONArray crashes = (JSONArray) crashesRaw;
            if (crashes.length() > 3) return "too many crashes: " + crashes.length();
            // Every entry must be a JSON string; the first other value fails with its index.
            for (int i = 0; i < crashes.length(); i++) {
                if (!(crashes.opt(i) instanceof String))
                    return "crash entry is not a string: index " + i;
            }
        }
        // abtest 对象
        Object abtestRaw = json.opt("abtest");
        // Only the type of abtest is checked; its inner fields have no whitelist.
        if (abtestRaw != null && !(abtestRaw instanceof JSONObject))
            return "abtest is not an object";
        // 遍历全部字符串值，防御超长字段
        return checkStringLengths(json);
    }

}

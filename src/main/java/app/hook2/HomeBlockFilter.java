/*
 * Removes home-page blocks whose codes are in the set that getKeepList("home_blocks_filter")
 * returns. It works on three inputs: a JSON array of code strings, cached block JSON, and a list
 * of resource objects. Each path returns its input unchanged when the set is empty or nothing
 * matches. When something is dropped it records a hit with the count. Otherwise it may write a
 * "no-match" sample log, limited by allowLogThrottled. Resource codes are gathered by reflection
 * and regex and cached per object. hookMmkvMethod attaches a BlockFilterHooker to an MMKV method.
 */
package app.hook2;

import app.hook.HookTarget;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HomeBlockFilter {

    /**
     * In this class it is only read, to describe the loader in no-match log lines.
     */
    public static volatile ClassLoader appClassLoader = null;


    /**
     * Drops each string element found in the set. For example, ["A","B","C"] with set {"B"}
     * returns ["A","C"]. The filtered text is returned only when at least one element was dropped.
     * Otherwise the original string comes back, with at most one throttled log line.
     */
    public static String filterBlockCodeOrder(XposedModule module, RemoteConfig remoteConfig, String json) {
        HookTarget target = HookTarget.HOME_BLOCKS;
        Set<String> keepList = remoteConfig.getKeepList("home_blocks_filter");
        if (keepList != null && !keepList.isEmpty() && !json.isEmpty()) {
            // A one-element array serves as an out-parameter, so the helper can return the string
            // and the drop count together.
            int[] dropCounter = new int[]{0};
            String filtered = filterJsonArrayByKeepList(json, keepList, dropCounter);
            if (dropCounter[0] > 0) {
                HookHelper.recordHit(module, target, "blockCodeOrderList filtered " + dropCounter[0]);
                return filtered;
            } else if (allowLogThrottled("order")) {
                StringBuilder log = new StringBuilder("UI-03 blockCodeOrderList scan len=");
                int size;
                // The array is parsed again only to report its length. If that parse fails, the
                // log shows len=0.
                try {
                    size = new JSONArray(json).length();
                } catch (Throwable th) {
                    size = 0;
                }
                log.append(size).append(" loader=").append(loaderDescription(appClassLoader)).append(" no-match");
                HookHelper.logInfoPlain(module, log.toString());
                return json;
            } else {
                return json;
            }
        }
        return json;
    }

    /**
     * Only runs when the page key or blocks key contains HOME_RECOMMEND or MIX_CONTAINER, ignoring
     * case. Input that is empty or longer than 16777216 chars (2^24) is skipped. So is input whose
     * trimmed text does not start with "{" or "[". Every other outcome, including a parse failure,
     * returns the original string.
     */
    public static String filterCachedBlocks(
        XposedModule module, RemoteConfig remoteConfig, String pageKey, String blocksKey, String blocksJson) {
        HookTarget target = HookTarget.HOME_BLOCKS;
        if (blocksJson.isEmpty() || blocksJson.length() > 16777216) {
            return blocksJson;
        }
        Set<String> keepList = remoteConfig.getKeepList("home_blocks_filter");
        if (keepList == null || keepList.isEmpty()) {
            return blocksJson;
        }
        boolean relevant = containsIgnoreCase(pageKey, "HOME_RECOMMEND")
            || containsIgnoreCase(blocksKey, "HOME_RECOMMEND")
            || containsIgnoreCase(pageKey, "MIX_CONTAINER")
            || containsIgnoreCase(blocksKey, "MIX_CONTAINER");
        if (!relevant) {
            return blocksJson;
        }
        String trimmed = blocksJson.trim();
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) {
            return blocksJson;
        }
        // Detection is by raw substring, checking both plain and backslash-escaped quotes, so JSON
        // embedded as a string value is also seen. blockCode wins when both spellings are present.
        // Only the blockCode schema goes on to filtering. positionCode and block_code caches get
        // at most a throttled log and are returned as is.
        String schema =
            blocksJson.contains("\"blockCode\"") || blocksJson.contains("\\\"blockCode\\\"")
                ? "blockCode"
                : blocksJson.contains("\"positionCode\"")
                    || blocksJson.contains("\\\"positionCode\\\"")
                    || blocksJson.contains("\"block_code\"")
                    || blocksJson.contains("\\\"block_code\\\"")
                    ? "positionCode"
                    : "none";
        if ("none".equals(schema)) {
            return blocksJson;
        }
        if (!"blockCode".equals(schema)) {
            if (allowLogThrottled("cache-schema")) {
                HookHelper.logInfoPlain(
                    module,
                    "UI-03 cache scan "
                        + truncateForLog(pageKey)
                        + "/"
                        + truncateForLog(blocksKey)
                        + " len="
                        + blocksJson.length()
                        + " schema-mismatch: positionCode/block_code cache not filterable");
                return blocksJson;
            }
            return blocksJson;
        }
        try {
            // Parsing uses the trimmed text. When blocks are dropped, the result is the
            // re-serialized tree, so its whitespace can differ from the input. With no drops, the
            // original blocksJson is returned untouched.
            Object root = trimmed.startsWith("{") ? new JSONObject(trimmed) : new JSONArray(trimmed);
            int[] dropCounter = new int[]{0};
            Object cleaned = AdHooks.stripBlockedNode(root, keepList, dropCounter, 0);
            if (dropCounter[0] > 0) {
                HookHelper.recordHit(
                    module,
                    target,
                    "cache filtered "
                        + dropCounter[0]
                        + " blocks ("
                        + truncateForLog(pageKey)
                        + "/"
                        + truncateForLog(blocksKey)
                        + ")");
                return cleaned.toString();
            } else if (allowLogThrottled("cache")) {
                HookHelper.logInfoPlain(
                    module,
                    "UI-03 cache scan "
                        + truncateForLog(pageKey)
                        + "/"
                        + truncateForLog(blocksKey)
                        + " len="
                        + blocksJson.length()
                        + " no-match");
                return blocksJson;
            } else {
                return blocksJson;
            }
        } catch (Throwable th) {
            return blocksJson;
        }
    }

    /**
     * One shared table for every category, keyed "UI-03|" plus the category, holding the
     * millisecond time of the last allowed log.
     */
    public static final ConcurrentHashMap<String, Long> throttleTimes = new ConcurrentHashMap<>();

    // Allows one log per category every 10 seconds.
    public static boolean allowLogThrottled(String category) {
        String name = "UI-03|" + category;
        // Monotonic milliseconds from nanoTime, so changes to the wall clock do not shift the
        // window.
        long now = System.nanoTime() / 1000000L;
        Long last = throttleTimes.get(name);
        if (last == null) {
            // putIfAbsent lets only one of several threads that all see null return true for the
            // first log.
            Long prev = throttleTimes.putIfAbsent(name, now);
            return prev == null;
        } else {
            long elapsed = now - last;
            // replace() succeeds only if the stored time is still the one read, so one racing
            // thread wins each window. For example, with last=5000, now=14999 gives 9999 and
            // false, while now=15000 gives true and stores 15000. A negative elapsed value also
            // resets the window.
            return elapsed < 0L || elapsed >= 10000L ? throttleTimes.replace(name, last, now) : false;
        }
    }

    

    /**
     * Non-string elements are always kept. dropCounter is written only after a successful parse,
     * so on a parse failure it stays at the caller's 0. Returning the original string when nothing
     * was dropped avoids re-serializing it.
     */
    private static String filterJsonArrayByKeepList(String json, Set<String> keepList, int[] dropCounter) {
        if (!keepList.isEmpty() && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                JSONArray out = new JSONArray();
                int dropped = 0;
                for (int i = 0; i < arr.length(); i++) {
                    Object item = arr.opt(i);
                    if (item instanceof String && keepList.contains(item)) {
                        dropped++;
                    } else {
                        out.put(item);
                    }
                }
                dropCounter[0] = dropped;
                return dropped > 0 ? out.toString() : json;
            } catch (Throwable th) {
                return json;
            }
        } else {
            return json;
        }
    }

    /**
     * Caches the codes found for each resource. Lookups use equals, not identity, and an entry
     * goes away once its key is only weakly reachable. Access is guarded by synchronizing on the
     * map itself.
     */
    public static final WeakHashMap<Object, Set<String>> filterCache = new WeakHashMap();
    /**
     * Filled in the static block below and only read afterwards, by filterResources.
     */
    public static final HashMap<String, String[]> pageAliases = new HashMap();

    // Rule keys that also match blocks whose code equals or starts with one of these.
    static {
        pageAliases.put("PAGE_RECOMMEND_SHORTCUT", new String[]{"PAGE_DAILY_REC", "template_2354454"});
        pageAliases.put("PAGE_RECOMMEND_RADAR", new String[]{"home_radar_playlist_module"});
        pageAliases.put("PAGE_RECOMMEND_RANK", new String[]{"PAGE_BLOCK_TOPLIST"});
        pageAliases.put("PAGE_RECOMMEND_BANNER_1", new String[]{"PAGE_RECOMMEND_BANNER_0"});
        pageAliases.put("PAGE_RECOMMEND_BANNER_6", new String[]{"PAGE_RECOMMEND_BANNER_0"});
        pageAliases.put("PAGE_RECOMMEND_PODCAST_SUB_UPDATE", new String[]{"PAGE_RECOMMEND_PODCAST_NARROW_SCENE"});
    }

    /**
     * An item is removed if any rule string is one of its codes, or if the rule has aliases and
     * some code equals or starts with one of them. For example, rule PAGE_RECOMMEND_RANK removes
     * an item whose code is PAGE_BLOCK_TOPLIST_2. When nothing is removed, the same list instance
     * is returned. Otherwise a new list holding the kept items in their original order is
     * returned.
     */
    public static List<?> filterResources(XposedModule module, RemoteConfig remoteConfig, List<?> list) {
        HookTarget target = HookTarget.HOME_BLOCKS;
        Set<String> keepList = remoteConfig.getKeepList("home_blocks_filter");
        if (list.isEmpty()) {
            return list;
        } else if (keepList != null && !keepList.isEmpty()) {
            ArrayList<Object> filtered = new ArrayList<>(list.size());
            int removed = 0;
            Iterator<?> iter = list.iterator();
            while (iter.hasNext()) {
                Object item = iter.next();
                Set<String> codes = getResourceCodes(item);
                boolean shouldRemove = false;
                if (!codes.isEmpty()) {
                    Iterator<String> rules = keepList.iterator();
                    while (rules.hasNext()) {
                        String rule = rules.next();
                        if (codes.contains(rule)) {
                            shouldRemove = true;
                            break;
                        }
                        String[] aliases = pageAliases.get(rule);
                        if (aliases != null && codes != null) {
                            int ai = 0;
                            while (ai < aliases.length) {
                                String alias = aliases[ai];
                                boolean aliasMatched = false;
                                Iterator<String> ci = codes.iterator();
                                while (ci.hasNext()) {
                                    String code = ci.next();
                                    if (code.equals(alias) || code.startsWith(alias)) {
                                        aliasMatched = true;
                                        break;
                                    }
                                }
                                if (aliasMatched) {
                                    shouldRemove = true;
                                    break;
                                } else {
                                    ai++;
                                }
                            }
                            if (shouldRemove) {
                                break;
                            }
                        }
                    }
                }
                if (shouldRemove) {
                    removed++;
                } else {
                    filtered.add(item);
                }
            }
            if (removed > 0) {
                // Reports removed count over original size, e.g. "resources filtered 2/10".
                HookHelper.recordHit(module, target, "resources filtered " + removed + "/" + list.size());
                return filtered;
            } else {
                logResourcesSample(module, list);
                return list;
            }
        } else {
            logResourcesSample(module, list);
            return list;
        }
    }

    /**
     * Keys by reference identity, not equals. In this class entries are only added.
     */
    public static final IdentityHashMap<Object, String> stringCache = new IdentityHashMap();

    /**
     * The lock is not held while the method is invoked, so two threads can both invoke it, and the
     * later put wins. A failed invoke returns "" and caches nothing, so the next call retries. A
     * null result is cached as the text "null".
     */
    public static String cachedStringOf(Method method, Object container) {
        if (method != null && container != null) {
            synchronized (stringCache) {
                String cached = stringCache.get(container);
                if (cached != null) {
                    return cached;
                }
            }
            String value;
            try {
                value = String.valueOf(method.invoke(container));
            } catch (Throwable th) {
                return "";
            }
            synchronized (stringCache) {
                stringCache.put(container, value);
                return value;
            }
        } else {
            return "";
        }
    }

    /**
     * For example, "home_radar_playlist_module" matches, but "home_abc" does not, because fewer
     * than six characters follow "home_".
     */
    public static final Pattern homeCodePattern = Pattern.compile("home_[a-z0-9_]{6,}");
    /**
     * Matches "PAGE_" followed by at least three uppercase letters, digits or underscores, e.g.
     * PAGE_DAILY_REC.
     */
    public static final Pattern pagePattern = Pattern.compile("PAGE_[A-Z0-9_]{3,}");

    /**
     * A JSONObject yields its positionCode, blockCode and block_code fields. Any other object is
     * probed by reflection: first through its DSL wrapper's origin and ext data, or else through
     * its native and server data. The result is an unmodifiable set in insertion order, or an
     * empty set. It is cached even when empty, so reflection is not repeated for an equal
     * resource.
     */
    private static Set<String> getResourceCodes(Object resource) {
        if (resource == null) {
            return Collections.emptySet();
        } else {
            WeakHashMap<Object, Set<String>> cache = filterCache;
            synchronized (cache) {
                Set<String> cached = (Set)cache.get(resource);
                if (cached != null) {
                    return cached;
                }
            }
            LinkedHashSet<String> codes = new LinkedHashSet();
            String primary = null;
            if (resource instanceof JSONObject) {
                JSONObject obj = (JSONObject)resource;
                addNonEmpty(codes, obj.optString("positionCode", (String)null));
                addNonEmpty(codes, obj.optString("blockCode", (String)null));
                addNonEmpty(codes, obj.optString("block_code", (String)null));
            } else {
                Object positionCodeVal = HookHelper.invokeMethodNoArgs("getPositionCode", resource);
                if (positionCodeVal instanceof String) {
                    primary = (String)positionCodeVal;
                }
                addNonEmpty(codes, primary);
                Object wrapper = HookHelper.invokeMethodNoArgs("getDslWrapperModel", resource);
                if (wrapper != null) {
                    Object originData = HookHelper.invokeMethodNoArgs("getOriginData", wrapper);
                    addNonEmpty(codes, getStringValue("blockCode", originData));
                    collectPageCodes(codes, originData);
                    Object extData = HookHelper.invokeMethodNoArgs("getExtData", wrapper);
                    addNonEmpty(codes, getStringValue("blockCode", extData));
                    collectPageCodes(codes, extData);
                    collectPageCodes(codes, HookHelper.invokeMethodNoArgs("getDslContent", wrapper));
                } else {
                    Object nativeData = HookHelper.invokeMethodNoArgs("getNativeData", resource);
                    addNonEmpty(codes, getStringValue("positionCode", nativeData));
                    addNonEmpty(codes, getStringValue("blockCode", nativeData));
                    addNonEmpty(codes, getStringValue("block_code", nativeData));
                    Object serverData = HookHelper.invokeMethodNoArgs("getOriginServerData", resource);
                    addNonEmpty(codes, getStringValue("positionCode", serverData));
                    addNonEmpty(codes, getStringValue("blockCode", serverData));
                    addNonEmpty(codes, getStringValue("block_code", serverData));
                }
            }
            // This step runs after either branch, JSONObject included. It adds at most the first
            // home_ match found in the wrapper's origin data.
            Object wrapper = HookHelper.invokeMethodNoArgs("getDslWrapperModel", resource);
            if (wrapper != null) {
                Object originData = HookHelper.invokeMethodNoArgs("getOriginData", wrapper);
                String json = asBoundedString(originData);
                if (json != null) {
                    Matcher jm = homeCodePattern.matcher(json);
                    if (jm.find()) {
                        codes.add(jm.group());
                    }
                }
            }
            Set<String> result =
                codes.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(codes);
            synchronized (cache) {
                cache.put(resource, result);
                return result;
            }
        }
    }

    public static void addNonEmpty(LinkedHashSet<String> sink, String value) {
        if (value != null && !value.isEmpty()) {
            sink.add(value);
        }
    }

    /**
     * Caps the sink at 8 entries, counting codes other callers already added. For example, a sink
     * holding 6 codes gains at most 2 page codes, however many the text contains.
     */
    public static void collectPageCodes(LinkedHashSet<String> sink, Object value) {
        if (value == null || sink.size() >= 8) {
            return;
        }
        String text = asBoundedString(value);
        if (text == null) {
            return;
        }
        Matcher m = pagePattern.matcher(text);
        while (m.find() && sink.size() < 8) {
            sink.add(m.group());
        }
    }

    /**
     * A null haystack gives false and an empty needle gives true. Each position is pre-checked
     * against both cases of the needle's first char before the full case-insensitive
     * regionMatches. For example, "home_recommend_v2" contains "HOME_RECOMMEND" at index 0.
     */
    public static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null) {
            return false;
        } else {
            int nlen = needle.length();
            if (nlen == 0) {
                return true;
            } else {
                int end = haystack.length() - nlen;
                char upper = Character.toUpperCase(needle.charAt(0));
                char lower = Character.toLowerCase(needle.charAt(0));
                int start = 0;
                // When the needle is longer than the haystack, end is negative, the loop never
                // runs, and the result is false.
                while (start <= end) {
                    char xc = haystack.charAt(start);
                    if (Character.toUpperCase(xc) == upper || Character.toLowerCase(xc) == lower)
                        if (haystack.regionMatches(true, start, needle, 0, nlen)) {
                            return true;
                        }
                    ++start;
                }
                return false;
            }
        }
    }

    /**
     * methodReason is the method name passed to findMethodAndReport. The hook is reported under a
     * name such as "MMKV#<name>(2)" for two parameters. targetMethod is not used for the lookup;
     * it is handed to the BlockFilterHooker.
     */
    public static void hookMmkvMethod(
        XposedModule module, RemoteConfig remoteConfig, Class<?> mmkvClass,
        Method targetMethod, String methodReason, Class<?>[] paramTypes) {
        String name = "MMKV#" + methodReason + "(" + paramTypes.length + ")";
        Method m = HookHelper.findMethodAndReport(
            module,
            HookTarget.HOME_BLOCKS,
            name,
            mmkvClass,
            methodReason,
            paramTypes);
        if (m != null) {
            HookHelper.hookMethod(
                module,
                HookTarget.HOME_BLOCKS,
                name,
                m,
                new BlockFilterHooker(remoteConfig, targetMethod, module, name),
                true);
        }
    }

    /**
     * Tries getString(key) first. If that result is not a String, including null, it falls back to
     * get(key) and returns the toString of any non-null value.
     */
    public static String getStringValue(String key, Object obj) {
        if (obj == null) {
            return null;
        } else {
            Object v = HookHelper.invokeMethod(
                obj,
                "getString",
                new Class[] { String.class },
                key);
            if (v instanceof String) {
                return (String)v;
            } else {
                v = HookHelper.invokeMethod(obj, "get", new Class[] { String.class }, key);
                return v != null ? v.toString() : null;
            }
        }
    }

    // Only strings and JSON/Map/Collection containers are turned into text.
    public static String asBoundedString(Object value) {
        // Uses one ceiling of 16777216 chars. Containers are first checked by element count
        // against it, and the text produced by String.valueOf is checked again. For example, a
        // 3-entry Map is converted and kept only if its text fits.
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            String text = (String)value;
            return text.length() <= 16777216 ? text : null;
        } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)
            && !(value instanceof Map) && !(value instanceof Collection)) {
            return null;
        } else {
            int size =
                value instanceof JSONObject
                    ? ((JSONObject)value).length()
                    : value instanceof JSONArray
                        ? ((JSONArray)value).length()
                        : value instanceof Map
                            ? ((Map)value).size()
                            : value instanceof Collection ? ((Collection)value).size() : 0;
            if (size > 16777216)
                return null;
            String text = String.valueOf(value);
            return text.length() <= 16777216 ? text : null;
        }
    }

    public static String truncateForLog(String value) {
        if (value == null) {
            return "";
        } else {
            // A 60-char key logs as its first 48 chars plus "…".
            return value.length() <= 48 ? value : value.substring(0, 48) + "…";
        }
    }

    public static String loaderDescription(ClassLoader loader) {
        if (loader == null) {
            return "null";
        } else {
            String text = String.valueOf(loader);
            // The loader text is capped at 200 chars plus "…" so a long class-path description
            // does not swamp the log line.
            return text.length() <= 200 ? text : text.substring(0, 200) + "…";
        }
    }

    /**
     * Throttled under its own category. The sample covers at most the first 5 items, each logged
     * with its class name and the result of getPositionCode. A non-String result shows as null.
     */
    public static void logResourcesSample(XposedModule module, List<?> list) {
        if (!allowLogThrottled("resources")) {
            return;
        }
        StringBuilder sb = new StringBuilder(192);
        sb.append("UI-03 resources scan loader=")
            .append(loaderDescription(appClassLoader))
            .append(" size=")
            .append(list.size())
            .append(" no-match");
        for (int i = 0, n = Math.min(5, list.size()); i < n; i++) {
            Object item = list.get(i);
            sb.append("; [").append(i).append("]=");
            if (item == null) {
                sb.append("null");
            } else {
                sb.append(item.getClass().getName()).append(" code=");
                Object codeValue = HookHelper.invokeMethodNoArgs("getPositionCode", item);
                sb.append(codeValue instanceof String ? (String)codeValue : null);
            }
        }
        HookHelper.logInfoPlain(module, sb.toString());
    }

    
}

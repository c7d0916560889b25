/*
 * Strips configured home-page blocks from the host app's data as it is read, by hooking three
 * independent places: the mixed-container order list and resource list, the discovery block list,
 * and string reads from MMKV stores. Each hook calls the original method first and reads the
 * home_blocks_filter set from Config on every call. It returns a filtered copy only when something
 * was removed; when nothing matches, or on any exception, the original result comes back. Cached
 * JSON is walked recursively by filterValue, while resource items are matched by codes gathered
 * through reflection plus the ALIASES table.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Config;
import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home block hook + cache interception. Only installed when `home_blocks` is enabled.
 *
 * Strategy (layered):
 *   1. MixContainerData.getBlockCodeOrderList / getResources → filter the page order list and resources.
 *   2. DiscoveryBlockData.getBlockList → drop blocks whose code is blacklisted.
 *   3. MMKV read (decodeString/getString) → for home_recommend /
 *      mix_container keys, JSON-parse the blob and strip blacklisted blocks. This
 *      cleans the persisted response cache.
 */
public final class HomeBlockHooks {
    private HomeBlockHooks() {}

    /**
     * Values or DSL text longer than 16,777,216 characters (16 * 1024 * 1024) are passed through
     * or skipped rather than parsed or scanned.
     */
    private static final int MAX_JSON_CHARS = 16 * 1024 * 1024;

    /**
     * Shared by the getBlockList, code-order-list and MMKV paths; getAndIncrement runs on every
     * no-match, so only the first eight no-match cases in the process are logged, whichever path
     * produces them.
     */
    private static final AtomicInteger scanLogCount = new AtomicInteger();

    /** Hide-target → alternative block codes / module keys that identify the same block. */
    private static final Map<String, String[]> ALIASES = new HashMap<>();
    static {
        // Only matchesHide reads this table, so aliases affect getResources filtering alone; with
        // PAGE_RECOMMEND_SHORTCUT blacklisted, a resource code equal to or starting with
        // PAGE_DAILY_REC is hidden.
        ALIASES.put("PAGE_RECOMMEND_SHORTCUT", new String[] {
            "PAGE_DAILY_REC", "template_2354454"
        });
        ALIASES.put("PAGE_RECOMMEND_RADAR", new String[] {
            "home_radar_playlist_module"
        });
        ALIASES.put("PAGE_RECOMMEND_RANK", new String[] {
            "PAGE_BLOCK_TOPLIST"
        });
    }

    /** blockCode values look like "PAGE_RADAR". */
    private static final Pattern PAGE_CODE = Pattern.compile("PAGE_[A-Z0-9_]{3,}");

    /**
     * Each group catches its own failures, so a missing class or method in one group does not stop
     * the others. The lambdas capture cfg, so the blacklist is re-read on each intercepted call,
     * not at install time.
     */
    public static void install(XposedModule module, ClassLoader cl, Config cfg) {
        Feature feature = Feature.HOME_BLOCKS;
        hookMixContainer(module, cl, feature, cfg);
        hookDiscoveryBlockList(module, cl, feature, cfg);
        hookMmkv(module, cl, feature, cfg);
    }

    /**
     * If the class is not found nothing is hooked here; each of the two getters is optional and is
     * hooked only when present.
     */
    private static void hookMixContainer(XposedModule module, ClassLoader cl, Feature feature, Config cfg) {
        try {
            Class<?> c = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.dsl.container.data.MixContainerData",
                    "MixContainerData");
            if (c == null) return;
            Method m1 = HookKit.findMethodQuiet(c, "getBlockCodeOrderList");
            if (m1 != null) {
                HookKit.install(module, feature, "MixContainerData#getBlockCodeOrderList", m1, chain -> {
                    Object result = chain.proceed();
                    try {
                        // Only String results are filtered, as a JSON array of block codes; a
                        // string that does not parse is returned unchanged by
                        // filterCodeListString.
                        if (result instanceof String) {
                            return filterCodeListString(module, feature, cfg, (String) result);
                        }
                        return result;
                    } catch (Throwable t) {
                        HookKit.error(module, feature.id + " filter blockCodeOrderList failed", t);
                        return result;
                    }
                });
            }
            Method m2 = HookKit.findMethodQuiet(c, "getResources");
            if (m2 != null) {
                HookKit.install(module, feature, "MixContainerData#getResources", m2, chain -> {
                    Object result = chain.proceed();
                    try {
                        if (result instanceof List) {
                            // A filtered result is a new ArrayList; the host's list is not
                            // modified.
                            return filterResourceList(module, feature, cfg, (List<?>) result);
                        }
                        return result;
                    } catch (Throwable t) {
                        HookKit.error(module, feature.id + " filter resources failed", t);
                        return result;
                    }
                });
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " MixContainerData hook failed", t);
        }
    }

    private static void hookDiscoveryBlockList(XposedModule module, ClassLoader cl, Feature feature, Config cfg) {
        try {
            Class<?> c = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.discovery.data.meta.DiscoveryBlockData",
                    "blockCode", "DiscoveryBlockData");
            if (c == null) return;
            Method m1 = HookKit.findMethod(module, feature, c, "getBlockList");
            HookKit.install(module, feature, "DiscoveryBlockData#getBlockList", m1, chain -> {
                Object result = chain.proceed();
                try {
                    if (!(result instanceof List)) return result;
                    // An empty or null blacklist returns the original list object untouched.
                    Set<String> blacklist = cfg.getFilterSet("home_blocks_filter");
                    if (blacklist == null || blacklist.isEmpty()) return result;
                    List<?> blocks = (List<?>) result;
                    List<Object> kept = new ArrayList<Object>(blocks.size());
                    int removed = 0;
                    String firstClass = null;
                    for (Object block : blocks) {
                        // firstClass records the class of the first non-null element, used only in
                        // the no-match diagnostic log.
                        if (block != null && firstClass == null) {
                            firstClass = block.getClass().getName();
                        }
                        // Null elements and elements without a readable getBlockCode give a null
                        // code and are kept.
                        String code = getBlockCode(block);
                        if (code != null && blacklist.contains(code)) {
                            removed++;
                            continue;
                        }
                        kept.add(block);
                    }
                    // A new list is returned only when at least one block was dropped; otherwise
                    // the host keeps its own list instance.
                    if (removed > 0) {
                        HookKit.hit(module, feature, "getBlockList filtered " + removed + " blocks");
                        return kept;
                    }
                    if (scanLogCount.getAndIncrement() < 8) {
                        HookKit.info(module, feature.id + " getBlockList scan size=" + blocks.size()
                                + " first=" + firstClass + " no-match");
                    }
                    return result;
                } catch (Throwable t) {
                    HookKit.error(module, feature.id + " intercept error getBlockList", t);
                    return result;
                }
            });
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " DiscoveryBlockData hook failed", t);
        }
    }

    private static void hookMmkv(XposedModule module, ClassLoader cl, Feature feature, Config cfg) {
        try {
            Class<?> mmkv = HookKit.findClass(module, feature, cl, "com.tencent.mmkv.MMKV");
            if (mmkv == null) return;
            Method mmapId;
            try {
                // If mmapID is missing, the store id stays empty and only the key can mark a read
                // as one to filter.
                mmapId = mmkv.getMethod("mmapID");
            } catch (Throwable ignored) {
                mmapId = null;
            }
            // Three read overloads are tried: decodeString(key, default), decodeString(key) and
            // getString(key, default); any that is not found is skipped inside hookMmkvReader.
            hookMmkvReader(module, feature, cfg, mmkv, mmapId,
                    "decodeString", new Class<?>[] {String.class, String.class});
            hookMmkvReader(module, feature, cfg, mmkv, mmapId,
                    "decodeString", new Class<?>[] {String.class});
            hookMmkvReader(module, feature, cfg, mmkv, mmapId,
                    "getString", new Class<?>[] {String.class, String.class});
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " MMKV hook failed", t);
        }
    }

    private static void hookMmkvReader(XposedModule module, Feature feature, Config cfg, Class<?> mmkv,
                                       Method mmapIdMethod, String methodName, Class<?>[] params) {
        Method m = HookKit.findMethodQuiet(mmkv, methodName, params);
        if (m == null) return;
        // The parameter count keeps the two decodeString overloads apart in logs, e.g.
        // MMKV#decodeString(2) and MMKV#decodeString(1).
        String label = "MMKV#" + methodName + "(" + params.length + ")";
        HookKit.install(module, feature, label, m, chain -> {
            Object result = chain.proceed();
            try {
                // Null and non-String results are returned as they are.
                if (!(result instanceof String)) return result;
                String str = (String) result;
                String id = "";
                if (mmapIdMethod != null) {
                    try {
                        Object mmkvInstance = chain.getThisObject();
                        if (mmkvInstance != null) {
                            // String.valueOf turns a null id into the text "null"; a failing call
                            // leaves id empty.
                            id = String.valueOf(mmapIdMethod.invoke(mmkvInstance));
                        }
                    } catch (Throwable ignored) {}
                }
                String key = "";
                List<Object> args = chain.getArgs();
                // In all three hooked overloads the first argument is the key; it stays empty if
                // it is not a String.
                if (args != null && !args.isEmpty() && args.get(0) instanceof String) {
                    key = (String) args.get(0);
                }
                Object replacement = filterMmkvString(module, feature, cfg, id, key, str);
                return replacement;
            } catch (Throwable t) {
                HookKit.error(module, feature.id + " intercept error " + label, t);
                return result;
            }
        });
    }

    /** Removes blacklisted codes from a JSON array string of block codes. */
    private static String filterCodeListString(XposedModule module, Feature feature, Config cfg, String json) {
        Set<String> blacklist = cfg.getFilterSet("home_blocks_filter");
        // A null or empty input string is returned as is.
        if (blacklist == null || blacklist.isEmpty() || json == null || json.isEmpty()) return json;
        try {
            JSONArray codes = new JSONArray(json);
            JSONArray kept = new JSONArray();
            int removed = 0;
            for (int i = 0; i < codes.length(); i++) {
                // Each element is read as text with an empty-string fallback, and kept elements
                // are written back as strings.
                String code = codes.optString(i, "");
                if (code != null && blacklist.contains(code)) {
                    removed++;
                } else {
                    kept.put(code);
                }
            }
            if (removed > 0) {
                // The log shows removed over total, e.g. 2/10 when two of ten codes were dropped.
                HookKit.hit(module, feature, "blockCodeOrderList filtered " + removed + "/" + codes.length());
                return kept.toString();
            }
            if (scanLogCount.getAndIncrement() < 8) {
                HookKit.info(module, feature.id + " blockCodeOrderList scan len=" + codes.length() + " no-match");
            }
        } catch (Throwable ignored) {}
        return json;
    }

    private static Object filterMmkvString(XposedModule module, Feature feature, Config cfg,
                                           String mmapId, String key, String value) {
        // Cheap checks run before any parsing, and each returns the original string: empty,
        // oversized, or no blacklist.
        if (value == null || value.isEmpty()) return value;
        if (value.length() > MAX_JSON_CHARS) return value;
        Set<String> blacklist = cfg.getFilterSet("home_blocks_filter");
        if (blacklist == null || blacklist.isEmpty()) return value;
        // Only uppercase markers are searched, in an uppercased id or key; e.g. key
        // home_recommend_cache qualifies because its uppercase form contains HOME_RECOMMEND.
        boolean home = containsIgnoreCase(mmapId, "HOME_RECOMMEND")
                || containsIgnoreCase(key, "HOME_RECOMMEND");
        boolean mix = containsIgnoreCase(mmapId, "MIX_CONTAINER")
                || containsIgnoreCase(key, "MIX_CONTAINER");
        if (!home && !mix) return value;

        String trimmed = value.trim();
        // Parsing proceeds only for text starting with { or [ that holds a blockCode key, either
        // plain or backslash-escaped; the escaped form appears when JSON is stored as a string
        // inside other JSON.
        if (!(trimmed.startsWith("{") || trimmed.startsWith("[")) || (!value.contains("\"blockCode\"") && !value.contains("\\\"blockCode\\\""))) {
            return value;
        }
        try {
            Object parsed;
            if (trimmed.startsWith("{")) parsed = new JSONObject(trimmed);
            else parsed = new JSONArray(trimmed);
            // A one-element array serves as a counter that every recursive filterValue call can
            // increment.
            int[] removed = new int[] {0};
            Object cleaned = filterValue(parsed, blacklist, removed, 0);
            if (removed[0] > 0) {
                HookKit.hit(module, feature,
                        "cache filtered " + removed[0] + " blocks (" + shortName(mmapId) + "/" + shortName(key) + ")");
                // The re-serialised text replaces the cached value only after a removal; otherwise
                // the original text, formatting included, is returned.
                return cleaned.toString();
            }
            if (scanLogCount.getAndIncrement() < 8) {
                HookKit.info(module, feature.id + " cache scan " + shortName(mmapId) + "/" + shortName(key)
                        + " len=" + value.length() + " no-match");
            }
        } catch (Throwable t) {
            return value;
        }
        return value;
    }

    /** Walk a parsed structure (up to depth 6) and drop blocks whose blockCode is blacklisted.
     *  JSONObjects are updated in place, JSONArrays are rebuilt; nested strings that look like
     *  JSON are recursively cleaned. */
    private static Object filterValue(Object node, Set<String> blacklist, int[] removed, int depth) {
        // Depth starts at 0 in filterMmkvString and each nested string counts as a level, so nodes
        // at depth 7 or more are returned unchanged.
        if (depth > 6) return node;
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            // Keys are copied first so that put does not change the key collection while it is
            // being walked.
            ArrayList<String> keys = new ArrayList<String>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) keys.add(it.next());
            for (String k : keys) {
                Object v = obj.opt(k);
                // Object members are never dropped themselves; only arrays remove blocks, so a
                // blacklisted object held directly under a key stays.
                if (v instanceof JSONObject || v instanceof JSONArray) {
                    try { obj.put(k, filterValue(v, blacklist, removed, depth + 1)); }
                    catch (Throwable ignored) {}
                } else if (v instanceof String) {
                    String s = (String) v;
                    String trimmed = s.trim();
                    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                        int before = removed[0];
                        String nested = filterNestedString(s, blacklist, removed, depth + 1);
                        // The string is replaced only when the nested walk removed something, so
                        // unchanged strings keep their exact text.
                        if (removed[0] > before) {
                            try { obj.put(k, nested); }
                            catch (Throwable ignored) {}
                        }
                    }
                }
            }
            return obj;
        }
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                Object el = arr.opt(i);
                if (el instanceof JSONObject) {
                    JSONObject blk = (JSONObject) el;
                    // With a null fallback, an object lacking blockCode gives null and is kept and
                    // walked further.
                    String code = blk.optString("blockCode", null);
                    if (code != null && blacklist.contains(code)) {
                        removed[0]++;
                        continue;
                    }
                    // Kept objects are walked too, so blocks nested inside other blocks are
                    // filtered as well.
                    kept.put(filterValue(blk, blacklist, removed, depth + 1));
                } else if (el instanceof JSONArray) {
                    kept.put(filterValue(el, blacklist, removed, depth + 1));
                } else if (el instanceof String) {
                    String s = (String) el;
                    String trimmed = s.trim();
                    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                        int before = removed[0];
                        String nested = filterNestedString(s, blacklist, removed, depth + 1);
                        kept.put(removed[0] > before ? nested : s);
                    } else {
                        kept.put(el);
                    }
                } else {
                    kept.put(el);
                }
            }
            // A fresh array comes back even when nothing was removed; callers serialise it only
            // when the counter grew.
            return kept;
        }
        return node;
    }

    /**
     * Text starting with { is parsed as an object and anything else as an array; on a parse
     * failure the original string is returned and the counter is not touched.
     */
    private static String filterNestedString(String s, Set<String> blacklist, int[] removed, int depth) {
        try {
            String trimmed = s.trim();
            Object parsed;
            if (trimmed.startsWith("{")) parsed = new JSONObject(trimmed);
            else parsed = new JSONArray(trimmed);
            return filterValue(parsed, blacklist, removed, depth).toString();
        } catch (Throwable ignored) {
            return s;
        }
    }

    /** Remove blacklisted modules from a getResources list. */
    private static Object filterResourceList(XposedModule module, Feature feature, Config cfg, List<?> in) {
        Set<String> blacklist = cfg.getFilterSet("home_blocks_filter");
        // An empty input list, like an empty blacklist, is returned as the same instance.
        if (blacklist == null || blacklist.isEmpty() || in.isEmpty()) return in;
        List<Object> kept = new ArrayList<Object>(in.size());
        int removed = 0;
        for (Object item : in) {
            if (matchesHide(item, blacklist)) {
                removed++;
                continue;
            }
            kept.add(item);
        }
        if (removed > 0) {
            HookKit.hit(module, feature, "resources filtered " + removed + "/" + in.size());
            // The log shows removed over total, e.g. 1/7; the returned list is new.
            return kept;
        }
        return in;
    }

    /** True if the item's codes hit a blacklist entry directly or through one of its aliases (exact or prefix). */
    private static boolean matchesHide(Object item, Set<String> blacklist) {
        // Codes from collectCodes and the first home_ module key are merged into one set before
        // matching.
        Set<String> codes = collectCodes(item);
        collectModuleKeys(item, codes);
        for (String target : blacklist) {
            if (codes.contains(target)) return true;
            String[] aliases = ALIASES.get(target);
            if (aliases == null) continue;
            for (String alias : aliases) {
                for (String code : codes) {
                    // Prefix matching lets alias PAGE_BLOCK_TOPLIST hide a code such as
                    // PAGE_BLOCK_TOPLIST_V2 when PAGE_RECOMMEND_RANK is blacklisted.
                    if (code.equals(alias) || code.startsWith(alias)) return true;
                }
            }
        }
        return false;
    }

    /** Gathers the block codes and page codes that identify a resource item. */
    private static Set<String> collectCodes(Object item) {
        Set<String> codes = new LinkedHashSet<String>();
        if (item == null) return codes;
        // JSONObject items are read only through their blockCode and block_code fields, with no
        // reflection.
        if (item instanceof JSONObject) {
            JSONObject obj = (JSONObject) item;
            addIfPresent(codes, obj.optString("blockCode", null));
            addIfPresent(codes, obj.optString("block_code", null));
            return codes;
        }
        // Other items are probed reflectively through a DSL wrapper; a getter that is missing,
        // throws or returns null yields null and is skipped.
        Object wrapper = invokeNoArg(item, "getDslWrapperModel");
        if (wrapper != null) {
            Object originData = invokeNoArg(wrapper, "getOriginData");
            addIfPresent(codes, jsonString(originData, "blockCode"));
            // PAGE_ codes found in the text form of the origin data, ext data and DSL content are
            // added until the set holds 8 entries, counting codes already gathered.
            collectPageCodes(codes, originData, 8);
            Object extData = invokeNoArg(wrapper, "getExtData");
            addIfPresent(codes, jsonString(extData, "blockCode"));
            collectPageCodes(codes, extData, 8);
            collectPageCodes(codes, invokeNoArg(wrapper, "getDslContent"), 8);
        }
        // Only when the wrapper gave nothing are the item's own getters tried, and the first
        // non-empty String among them becomes the single code.
        if (codes.isEmpty()) {
            String[] getters = {"getBlockCode", "getCode", "getBlockCodeStr"};
            for (String getter : getters) {
                String code = asString(invokeNoArg(item, getter));
                if (code != null && !code.isEmpty()) {
                    addIfPresent(codes, code);
                    return codes;
                }
            }
        }
        return codes;
    }

    /** Adds the first home_* module key found in the DSL origin data. */
    private static void collectModuleKeys(Object item, Set<String> codes) {
        Object wrapper = invokeNoArg(item, "getDslWrapperModel");
        if (wrapper == null) return;
        // Absent origin data becomes the text "null", which the pattern cannot match.
        String originData = String.valueOf(invokeNoArg(wrapper, "getOriginData"));
        // The pattern needs home_ followed by at least six lowercase letters, digits or
        // underscores; e.g. home_radar_playlist_module matches and is also an alias.
        Matcher matcher = Pattern.compile("home_[a-z0-9_]{6,}").matcher(originData);
        if (matcher.find()) {
            codes.add(matcher.group());
        }
    }

    private static void collectPageCodes(Set<String> codes, Object source, int limit) {
        // Returns early once the set already holds limit entries; text longer than MAX_JSON_CHARS
        // is not scanned.
        if (source == null || codes.size() >= limit) return;
        String text = String.valueOf(source);
        if (text.length() > MAX_JSON_CHARS) return;
        Matcher matcher = PAGE_CODE.matcher(text);
        // PAGE_CODE needs PAGE_ plus at least three of A-Z, 0-9 or underscore, so PAGE_RADAR
        // matches and PAGE_AB does not.
        while (matcher.find() && codes.size() < limit) {
            codes.add(matcher.group());
        }
    }

    private static String findPageCode(String s) {
        if (s == null || s.length() < 8) return null;
        Matcher matcher = PAGE_CODE.matcher(s);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private static void addIfPresent(Set<String> codes, String code) {
        if (code != null && !code.isEmpty()) {
            codes.add(code);
        }
    }

    /** Reads getBlockCode() via a public method, falling back to a declared one. */
    private static String getBlockCode(Object item) {
        if (item == null) return null;
        try {
            // getMethod finds public methods, inherited ones included; the fallback
            // getDeclaredMethod reaches non-public ones declared on the item's own class only.
            Method m = item.getClass().getMethod("getBlockCode");
            m.setAccessible(true);
            Object value = m.invoke(item);
            // A non-String value is turned into text with toString.
            return value != null ? value.toString() : null;
        } catch (Throwable t) {
            try {
                Method m = item.getClass().getDeclaredMethod("getBlockCode");
                m.setAccessible(true);
                Object value = m.invoke(item);
                return value != null ? value.toString() : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) return null;
        try {
            // Only public methods, inherited ones included, are found; any lookup or invocation
            // failure returns null, just as a null return does.
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Reads a string field from a JSON-like object via getString(key), falling back to get(key). */
    private static String jsonString(Object json, String key) {
        if (json == null) return null;
        try {
            Method m = json.getClass().getMethod("getString", String.class);
            m.setAccessible(true);
            Object value = m.invoke(json, key);
            // A non-String value from getString gives null without trying get.
            return value instanceof String ? (String) value : null;
        } catch (Throwable t) {
            // The fallback runs only when getString is missing or throws, e.g. on a missing key in
            // an org.json JSONObject.
            try {
                Method m = json.getClass().getMethod("get", String.class);
                m.setAccessible(true);
                Object value = m.invoke(json, key);
                return value != null ? value.toString() : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private static boolean containsIgnoreCase(String s, String sub) {
        // Only s is uppercased, with the root locale, so sub must already be uppercase; a null s
        // gives false.
        return s != null && s.toUpperCase(Locale.ROOT).contains(sub);
    }

    private static String asString(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private static String shortName(String s) {
        // Log helper: null becomes empty and text over 48 characters is cut to 48 plus an
        // ellipsis.
        if (s == null) return "";
        if (s.length() <= 48) return s;
        return s.substring(0, 48) + "…";
    }
}

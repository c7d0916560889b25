/*
 * Hooks the host app's top-tab classes so that only channels named in the "top_channels_keep"
 * filter set stay visible and selectable. The install methods locate classes and methods by
 * reflection and register hooks through HookKit. The public entry points take an
 * XposedInterface.Chain, so they run around a hooked call and either filter its result, filter or
 * replace its arguments, or refuse to run it. SEEN_TITLES is the only shared state:
 * applyTabDataListFilter fills it and applySelectGuard reads it. An empty or missing keep set
 * makes every filter pass values through unchanged.
 */
package com.raldeto.app.hooks;

import android.view.View;

import com.raldeto.app.Config;
import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TopTabHooks {
    /**
     * Titles of every tab that applyTabDataListFilter has seen, kept for the life of the process
     * and never cleared. It is synchronized because hooked calls may run on different threads.
     */
    private static final Set<String> SEEN_TITLES = Collections.synchronizedSet(new HashSet<>());

    private TopTabHooks() {
    }

    /**
     * Each public entry point only forwards to its private apply counterpart. The parameter order
     * differs between groups (Config first or XposedModule first), so match arguments by type when
     * wiring a hook to one of them.
     */
    public static Object filterTabDataArgs(Config config, XposedModule module, Feature feature, String label, XposedInterface.Chain chain) {
        return applyTabDataArgsFilter(config, module, feature, label, chain);
    }

    public static Object filterTabDataListResult(Config config, XposedModule module, Feature feature, XposedInterface.Chain chain) {
        return applyTabDataListFilter(config, module, feature, chain);
    }

    public static Object interceptCurrentRes(XposedModule module, Feature feature, Config config, Class clazz, XposedInterface.Chain chain) {
        return applyCurrentResFilter(module, feature, config, clazz, chain);
    }

    public static Object interceptNowChannelItems(XposedModule module, Feature feature, Config config, Class clazz, XposedInterface.Chain chain) {
        return applyNowChannelFilter(module, feature, config, clazz, chain);
    }

    public static Object clearTabConfigText(Config config, XposedModule module, Feature feature, String label, XposedInterface.Chain chain) {
        return applyTabConfigClear(config, module, feature, label, chain);
    }

    public static Object guardSelectTab(Config config, XposedModule module, Feature feature, String label, XposedInterface.Chain chain) {
        return applySelectGuard(config, module, feature, label, chain);
    }

    /**
     * Builds a new list of the items that shouldKeepItem accepts and leaves the original list
     * untouched. For example, with 5 items of which 2 match, it logs "filtered from 5 to 2 items"
     * and returns the new 2-item list. A value that is not a List is returned as is.
     */
    private static Object filterChannelList(XposedModule module, Feature feature, Config config, Object value, String label) {
        if (!(value instanceof List)) {
            return value;
        }
        // With no keep set configured, nothing is filtered, so the user sees the host's default
        // tabs.
        Set<String> allow = config.getFilterSet("top_channels_keep");
        if (allow == null || allow.isEmpty()) {
            return value;
        }
        List list = (List) value;
        ArrayList filtered = new ArrayList();
        for (Object item : list) {
            if (shouldKeepItem(item, allow)) {
                filtered.add(item);
            }
        }
        // If no item matches, the original list is returned so the tab bar is never left empty.
        if (filtered.isEmpty()) {
            return value;
        }
        HookKit.hit(module, feature, label + " filtered from " + list.size() + " to " + filtered.size() + " items");
        return filtered;
    }

    /**
     * Tries the public getters getTitle, getName and getTabName in that order and returns the
     * first non-null value, trimmed. A getter that is missing or throws is skipped. This list
     * differs from the one in shouldKeepItem, so a title recorded here may not be what the keep
     * check compares against.
     */
    private static String firstStringGetter(Object obj) {
        if (obj == null) {
            return null;
        }
        String[] names = {"getTitle", "getName", "getTabName"};
        for (int i = 0; i < 3; i++) {
            String name2 = names[i];
            try {
                Method m = obj.getClass().getMethod(name2);
                m.setAccessible(true);
                Object v = m.invoke(obj);
                if (v != null) return v.toString().trim();
            } catch (Throwable ignore) {}
        }
        return null;
    }

    /**
     * Hides every View held in a field declared directly on the tab object, not in inherited
     * fields. The view is hidden, made non-clickable, disabled and made fully transparent, so it
     * neither shows nor reacts to touch. Any reflection failure silently stops the loop.
     */
    private static void hideTabView(Object tabInfo) {
        if (tabInfo == null) return;
        try {
            Field[] fields = tabInfo.getClass().getDeclaredFields();
            int len = fields.length;
            for (int index = 0; index < len; index++) {
                Field f = fields[index];
                if (View.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(tabInfo);
                    if (v instanceof View) {
                        View view = (View) v;
                        // 8 is View.GONE, so the view also gives up its layout space.
                        view.setVisibility(8);
                        view.setClickable(false);
                        view.setEnabled(false);
                        view.setAlpha(0.0f);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Registers the main TOP_CHANNELS hooks. Each class group sits in its own try block, so a
     * class missing in one host build does not prevent the rest from being installed.
     */
    public static void install(XposedModule xp, ClassLoader cl, Config cfg) {
        Feature feature = Feature.TOP_CHANNELS;
        try {
            Class<?> clazz = HookKit.findClass(xp, feature, cl,
                    "com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo",
                    "HomeTopTabInfo", "canDelete");
            if (clazz != null) {
                // Forcing getCanDelete and getCanDrag to return true makes every tab deletable and
                // draggable in the host's tab editor. Each getter is hooked only if it exists.
                Method getCanDelete = HookKit.findMethodQuiet(clazz, "getCanDelete");
                if (getCanDelete != null) {
                    HookKit.install(xp, feature, "HomeTopTabInfo#getCanDelete", getCanDelete,
                            HookKit.constBool(xp, feature, "HomeTopTabInfo.getCanDelete -> true", true));
                }
                Method getCanDrag = HookKit.findMethodQuiet(clazz, "getCanDrag");
                if (getCanDrag != null) {
                    HookKit.install(xp, feature, "HomeTopTabInfo#getCanDrag", getCanDrag,
                            HookKit.constBool(xp, feature, "HomeTopTabInfo.getCanDrag -> true", true));
                }
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " HomeTopTabInfo hook failed", t);
        }
        // Two package locations are tried for TabExtra, and each one that resolves is hooked
        // independently.
        String[] tabExtraClasses = {
            "com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra",
            "com.netease.cloudmusic.discovery.view.newframework.model.TabExtra"
        };
        for (int i = 0; i < 2; i++) {
            String className = tabExtraClasses[i];
            try {
                Class<?> clazz2 = HookKit.findClass(xp, feature, cl, className, "TabExtra", "nowChannelItems");
                if (clazz2 != null) {
                    Method m2 = HookKit.findMethodQuiet(clazz2, "getNowChannelItems");
                    // The quiet exact lookup is tried first. The by-name lookup is a fallback for
                    // when the exact lookup returns null.
                    if (m2 == null) {
                        m2 = HookKit.findByNameQuiet(clazz2, "getNowChannelItems");
                    }
                    if (m2 != null) {
                        HookKit.install(xp, feature, clazz2.getSimpleName() + "#getNowChannelItems", m2, new ChannelListHook(xp, feature, cfg, clazz2, 0));
                    }
                }
            } catch (Throwable t2) {
                HookKit.error(xp, feature.id + " " + className + " hook failed", t2);
            }
        }
        // These two installers catch their own errors, so a failure inside them does not reach the
        // UserSettingDTO loop below.
        installTabDataList(xp, cl, cfg);
        installTabConfigText(xp, cl, cfg);
        String[] useSettingClasses = {
            "com.netease.cloudmusic.discovery.view.module.hometoptab.model.UserSettingDTO",
            "com.netease.cloudmusic.discovery.view.module.hometoptab.v2.UserSettingDTO"
        };
        for (int i3 = 0; i3 < 2; i3++) {
            String className2 = useSettingClasses[i3];
            try {
                Class<?> clazz3 = HookKit.findClass(xp, feature, cl, className2, "UserSettingDTO");
                if (clazz3 != null) {
                    Method m3 = HookKit.findMethodQuiet(clazz3, "getCurrentRes");
                    if (m3 != null) {
                        HookKit.install(xp, feature, clazz3.getSimpleName() + "#getCurrentRes", m3, new ChannelListHook(xp, feature, cfg, clazz3, 1));
                    }
                }
            } catch (Throwable t3) {
                HookKit.error(xp, feature.id + " " + className2 + " hook failed", t3);
            }
        }
    }

    /**
     * Hooks every declared overload named selectSubTabById, setTabByCode or selectSubTabInner.
     * Each overload gets its own ArgFilterHook and shares the same label.
     */
    public static void installSelectGuard(XposedModule xp, ClassLoader cl, Config cfg) {
        Feature feature = Feature.TOP_CHANNELS;
        try {
            Class<?> clazz = HookKit.findClass(xp, feature, cl,
                    "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment",
                    "BaseArkV3Fragment", "selectSubTab");
            if (clazz != null) {
                Method[] methods = clazz.getDeclaredMethods();
                int len = methods.length;
                for (int i = 0; i < len; i++) {
                    Method m = methods[i];
                    String name = m.getName();
                    if (name.equals("selectSubTabById") || name.equals("setTabByCode") || name.equals("selectSubTabInner")) {
                        Class<?>[] params = m.getParameterTypes();
                        // Only overloads whose first parameter is a String tab identifier are
                        // hooked, because applySelectGuard reads argument 0 as a String.
                        if (params.length != 0 && params[0] == String.class) {
                            m.setAccessible(true);
                            String label = "BaseArkV3Fragment#" + name;
                            HookKit.install(xp, feature, label, m, new ArgFilterHook(cfg, xp, feature, label, 0));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " select guard hook failed", t);
        }
    }

    /**
     * Hooks the text-setting methods on MusicTabLayout$k so that a tab whose label is not kept
     * receives empty text. No method names are hard-coded; methods are chosen by their signature.
     */
    public static void installTabConfigText(XposedModule xp, ClassLoader cl, Config cfg) {
        Feature feature = Feature.TOP_CHANNELS;
        try {
            Class<?> clazz = HookKit.findClass(xp, feature, cl,
                    "com.netease.cloudmusic.theme.ui.tab.MusicTabLayout$k",
                    "MusicTabLayout", "newTab");
            if (clazz == null) return;
            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                Class<?>[] params = m.getParameterTypes();
                // Matches methods whose first parameter is a CharSequence and that take one or two
                // parameters. The check below then requires the method to return its own class, so
                // only builder-style setters on the tab are hooked.
                if ((params.length == 1 && params[0] == CharSequence.class) || (params.length == 2 && params[0] == CharSequence.class)) {
                    Class<?> ret = m.getReturnType();
                    if (ret == clazz) {
                        m.setAccessible(true);
                        String label = "MusicTabLayout$k#" + m.getName();
                        HookKit.install(xp, feature, label, m, new ArgFilterHook(cfg, xp, feature, label, 2));
                    }
                }
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " MusicTabLayout$k text hook failed", t);
        }
    }

    /**
     * Hooks getTabDataList so that its result is filtered. If getTabDataList is not found, the
     * list setters are not hooked either, because they are installed only inside that branch.
     */
    public static void installTabDataList(XposedModule xp, ClassLoader cl, Config cfg) {
        Feature feature = Feature.TOP_CHANNELS;
        try {
            Class<?> clazz = HookKit.findClass(xp, feature, cl,
                    "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment",
                    "BaseArkV3Fragment", "tabDataList");
            if (clazz == null) return;
            Method getT = HookKit.findMethodQuiet(clazz, "getTabDataList");
            if (getT != null) {
                HookKit.install(xp, feature, "BaseArkV3Fragment#getTabDataList", getT, new ConfigHookInterceptor(cfg, xp, feature, 5));
                // Methods that receive the tab list as their first argument
                String[] listSetters = {"hc", "Tc", "Lc"};
                for (int i = 0; i < 3; i++) {
                    String name = listSetters[i];
                    // The declared methods are fetched again for each name. This allows several
                    // overloads of the same name to be hooked.
                    Method[] methods = clazz.getDeclaredMethods();
                    int len = methods.length;
                    for (int i2 = 0; i2 < len; i2++) {
                        Method m = methods[i2];
                        if (m.getName().equals(name)) {
                            Class<?>[] params = m.getParameterTypes();
                            if (params.length != 0 && params[0] == List.class) {
                                m.setAccessible(true);
                                // The label includes the parameter count to tell overloads apart.
                                // For example, a two-parameter hc is logged as "hc(2)".
                                String label = name + "(" + params.length + ")";
                                HookKit.install(xp, feature, "BaseArkV3Fragment#" + label, m, new ArgFilterHook(cfg, xp, feature, label, 1));
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " BaseArkV3Fragment hook failed", t);
        }
    }

    /**
     * The original method runs outside the try block, so its own exceptions reach the caller
     * unchanged. Only a failure while filtering is logged, and in that case the unfiltered result
     * is returned.
     */
    private static Object applyNowChannelFilter(XposedModule xp, Feature feature, Config cfg, Class clazz, XposedInterface.Chain chain) {
        Object result = chain.proceed();
        try {
            result = filterChannelList(xp, feature, cfg, result, clazz.getSimpleName() + "#getNowChannelItems");
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " intercept error getNowChannelItems", t);
        }
        return result;
    }

    private static Object applyCurrentResFilter(XposedModule xp, Feature feature, Config cfg, Class clazz, XposedInterface.Chain chain) {
        Object result = chain.proceed();
        try {
            result = filterChannelList(xp, feature, cfg, result, clazz.getSimpleName() + "#getCurrentRes");
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " intercept error getCurrentRes", t);
        }
        return result;
    }

    /**
     * Returns null without calling the original method when the tab should not be selected.
     * Otherwise, or if the checks themselves throw, the original method runs.
     */
    private static Object applySelectGuard(Config cfg, XposedModule xp, Feature feature, String label, XposedInterface.Chain chain) {
        try {
            List args = chain.getArgs();
            String tab = (args == null || args.isEmpty() || !(args.get(0) instanceof String)) ? null : (String) args.get(0);
            Set<String> keep = cfg.getFilterSet("top_channels_keep");
            if (tab != null && keep != null && !keep.isEmpty()) {
                // Taken together, the two branches block every tab that is not in the keep set;
                // they differ only in the log message. With keep = {"A"}, "A" proceeds while "B"
                // is blocked whether or not it is in SEEN_TITLES.
                if (!keep.contains(tab) && !SEEN_TITLES.contains(tab)) {
                    HookKit.hit(xp, feature, label + " blocked '" + tab + "'");
                    return null;
                }
                if (SEEN_TITLES.contains(tab) && !keep.contains(tab)) {
                    HookKit.hit(xp, feature, label + " blocked title '" + tab + "'");
                    return null;
                }
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " intercept error " + label, t);
        }
        return chain.proceed();
    }

    /**
     * When the tab text is not in the keep set, the original method runs with empty text and the
     * views of the receiving object are hidden first. Text that is kept, or a missing keep set,
     * leads to an unchanged call.
     */
    private static Object applyTabConfigClear(Config cfg, XposedModule xp, Feature feature, String label, XposedInterface.Chain chain) {
        boolean proceeded = false;
        try {
            List args = chain.getArgs();
            // The text is trimmed before comparison, so a label with padding still matches a kept
            // entry.
            String text = (args == null || args.isEmpty() || !(args.get(0) instanceof CharSequence)) ? null : args.get(0).toString().trim();
            Set<String> keep = cfg.getFilterSet("top_channels_keep");
            if (text != null && keep != null && !keep.isEmpty() && !keep.contains(text)) {
                HookKit.hit(xp, feature, label + " cleared '" + text + "'");
                Object[] next = args.toArray();
                next[0] = "";
                Object thisObj = chain.getThisObject();
                // hideTabView only inspects fields declared on the receiver's own class, so views
                // held by a superclass stay visible.
                hideTabView(thisObj);
                proceeded = true;
                return chain.proceed(next);
            }
        } catch (Throwable t) {
            // An error thrown by the original method goes to the host instead of running it again.
            if (proceeded) {
                throw t;
            }
            HookKit.error(xp, feature.id + " intercept error " + label, t);
        }
        return chain.proceed();
    }

    /**
     * Runs the original getter, records the titles of all its items, and then narrows the list to
     * the kept items. If nothing was removed, or every item would be removed, the original result
     * is returned unchanged.
     */
    private static Object applyTabDataListFilter(Config cfg, XposedModule xp, Feature feature, XposedInterface.Chain chain) {
        Object result = chain.proceed();
        try {
            if (!(result instanceof List)) {
                return result;
            }
            List list = (List) result;
            // Titles are recorded before the keep set is checked, so SEEN_TITLES fills even when
            // no filtering is configured.
            for (Object o : list) {
                String title = firstStringGetter(o);
                if (title != null) {
                    SEEN_TITLES.add(title);
                }
            }
            Set<String> keep = cfg.getFilterSet("top_channels_keep");
            if (keep == null || keep.isEmpty()) {
                return result;
            }
            ArrayList filtered = new ArrayList();
            for (Object o2 : list) {
                if (shouldKeepItem(o2, keep)) {
                    filtered.add(o2);
                }
            }
            // Returning early when filtered.size() >= list.size() avoids rewriting a list that
            // would not change.
            if (filtered.isEmpty() || filtered.size() >= list.size()) {
                return result;
            }
            HookKit.hit(xp, feature, "getTabDataList filtered from " + list.size() + " to " + filtered.size());
            try {
                // The list is rewritten in place so the host's own reference sees the filtered
                // contents. If the list cannot be modified, the separate filtered copy is returned
                // instead.
                list.clear();
                list.addAll(filtered);
                return list;
            } catch (Throwable ex) {
                return filtered;
            }
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " intercept error getTabDataList", t);
            return result;
        }
    }

    /**
     * Filters the List passed as argument 0 before the original method runs. It prefers to modify
     * the caller's list in place and then proceed with the untouched arguments. Only when that
     * modification throws does it proceed with a copied argument array holding the filtered list.
     */
    private static Object applyTabDataArgsFilter(Config cfg, XposedModule xp, Feature feature, String label, XposedInterface.Chain chain) {
        boolean proceeded = false;
        try {
            List args = chain.getArgs();
            if (args != null && !args.isEmpty() && (args.get(0) instanceof List)) {
                List list = (List) args.get(0);
                Set<String> keep = cfg.getFilterSet("top_channels_keep");
                if (keep != null && !keep.isEmpty()) {
                    ArrayList filtered = new ArrayList();
                    for (Object o : list) {
                        if (shouldKeepItem(o, keep)) {
                            filtered.add(o);
                        }
                    }
                    // As with the getter filter, nothing changes when no item matches or none
                    // would be removed.
                    if (!filtered.isEmpty() && filtered.size() < list.size()) {
                        HookKit.hit(xp, feature, label + " filtered from " + list.size() + " to " + filtered.size());
                        try {
                            list.clear();
                            list.addAll(filtered);
                        } catch (Throwable ex) {
                            // If list.clear() already succeeded before addAll failed, the caller's
                            // list may be left empty. Only the argument passed to the original
                            // method is the filtered copy.
                            Object[] next = args.toArray();
                            next[0] = filtered;
                            proceeded = true;
                            return chain.proceed(next);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // An error thrown by the original method goes to the host instead of running it again.
            if (proceeded) {
                throw t;
            }
            HookKit.error(xp, feature.id + " intercept error " + label, t);
        }
        return chain.proceed();
    }

    /**
     * Keeps an item when any of getTitle, getChannelCode, getCode or getName returns a value whose
     * trimmed string is in the keep set. The getters are checked in that order and the first match
     * wins. A null item is never kept.
     */
    private static boolean shouldKeepItem(Object obj, Set<String> keep) {
        if (obj == null) {
            return false;
        }
        String[] getters = {"getTitle", "getChannelCode", "getCode", "getName"};
        for (String name : getters) {
            try {
                // getMethod finds public methods, including inherited ones. When it fails, the
                // fallback uses getDeclaredMethod, which reaches non-public methods declared
                // directly on the item's class.
                Method m = obj.getClass().getMethod(name);
                m.setAccessible(true);
                Object v = m.invoke(obj);
                if (v != null && keep.contains(v.toString().trim())) {
                    return true;
                }
            } catch (Throwable ignore) {
                try {
                    Method m2 = obj.getClass().getDeclaredMethod(name);
                    m2.setAccessible(true);
                    Object v2 = m2.invoke(obj);
                    if (v2 != null && keep.contains(v2.toString().trim())) {
                        return true;
                    }
                } catch (Throwable ignore2) {
                }
            }
        }
        return false;
    }
}

/*
 * Controls the bottom navigation bar. It forces the two SettingActivity checks for the FM and note
 * tabs to return false, and it filters the tab lists returned by th0.h#h and rh0.c#c down to the
 * names in the bottom_nav_keep config set. Those two methods get ConfigHookInterceptor instances
 * with selectors 0 and 1. filterThTabs and filterRhTabs are the matching interceptor bodies: they
 * let the original run, then pass its result through filterBottomTabs. Any error returns the
 * original list.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Config;
import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BottomTabHooks {

    private BottomTabHooks() {
    }

    public static Object filterThTabs(Config config, XposedModule module, Feature feature,
            XposedInterface.Chain chain) {
        // Proceeds first so that filtering works on the real list; on a filter error the
        // unmodified result is returned.
        Object original = chain.proceed();
        try {
            return filterBottomTabs(module, feature, config, original, "th0.h#h");
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " intercept error th0.h#h", t);
        }
        return original;
    }

    public static Object filterRhTabs(Config config, XposedModule module, Feature feature,
            XposedInterface.Chain chain) {
        Object original = chain.proceed();
        try {
            return filterBottomTabs(module, feature, config, original, "rh0.c#c");
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " intercept error rh0.c#c", t);
        }
        return original;
    }

    private static Object filterBottomTabs(XposedModule module, Feature feature, Config config, Object value,
            String label) {
        // Non-list results, including null, are returned as they are.
        if (!(value instanceof List<?> list)) {
            return value;
        }
        Set<String> keep = config.getFilterSet("bottom_nav_keep");
        // A missing or empty keep set disables filtering entirely.
        if (keep == null || keep.isEmpty()) {
            return value;
        }
        // Builds a new list instead of changing the original in place.
        List<Object> filtered = new ArrayList<>();
        for (Object tab : list) {
            if (BottomTabHooks.shouldKeepTab(tab, keep)) {
                filtered.add(tab);
            }
        }
        // If no tab matches, the original list is kept, so a keep set that matches nothing never
        // leaves the bar empty. With 5 tabs and keep {a, b} matching two, a new 2-element list is
        // returned and logged as filtered from 5 to 2.
        if (!filtered.isEmpty()) {
            HookKit.hit(module, feature,
                    label + " filtered from " + list.size() + " to " + filtered.size() + " tabs");
            return filtered;
        }
        return value;
    }

    private static boolean shouldKeepTab(Object tab, Set<String> keepNames) {
        if (tab == null) {
            return false;
        }
        // Tried in this order; the first getter whose trimmed string value is in the set keeps the
        // tab. A title of " Home " matches a keep entry of Home.
        String[] getters = new String[]{
                "getTitle", "getTabName", "getName", "getCode", "getTabTitle", "getTabCode"
        };
        for (String getterName : getters) {
            try {
                // getMethod finds public methods, including inherited ones.
                Method m = tab.getClass().getMethod(getterName);
                m.setAccessible(true);
                Object value = m.invoke(tab);
                if (value != null && keepNames.contains(value.toString().trim())) {
                    return true;
                }
            } catch (Throwable ignored) {
                try {
                    // Fallback for non-public getters declared on the tab's own class. Inherited
                    // non-public getters are not found, and any error moves on to the next name.
                    Method m = tab.getClass().getDeclaredMethod(getterName);
                    m.setAccessible(true);
                    Object value = m.invoke(tab);
                    if (value != null && keepNames.contains(value.toString().trim())) {
                        return true;
                    }
                } catch (Throwable ignored2) {
                }
            }
        }
        // A tab is dropped when none of the six getters exists or matches.
        return false;
    }

    public static void install(XposedModule module, ClassLoader cl, Config config) {
        Feature feature = Feature.BOTTOM_NAV;
        try {
            Class<?> settingActivity = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity",
                    "showFMAtBottomTab");
            if (settingActivity != null) {
                Method t8 = HookKit.findMethodQuiet(settingActivity, "T8");
                if (t8 != null) {
                    HookKit.install(module, feature, "SettingActivity#T8", t8,
                            HookKit.constBool(module, feature,
                                    "SettingActivity.T8 (showFMAtBottomTab) -> " + false, false));
                }
                Method u8 = HookKit.findMethodQuiet(settingActivity, "U8");
                if (u8 != null) {
                    HookKit.install(module, feature, "SettingActivity#U8", u8,
                            HookKit.constBool(module, feature,
                                    "SettingActivity.U8 (showNoteAtBottomTab) -> " + false, false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " SettingActivity hook failed", t);
        }

        try {
            Class<?> thCls = HookKit.findClass(module, feature, cl,
                    "th0.h", "MainPageTabApiResult");
            if (thCls != null) {
                Method main = HookKit.findMethodQuiet(thCls, "h");
                // Installed only when h exists; the interceptor carries the config so filtering
                // reads the keep set on each call.
                if (main != null) {
                    HookKit.install(module, feature, "th0.h#h", main,
                            new ConfigHookInterceptor(module, feature, config, 0));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " th0.h hook failed", t);
        }

        try {
            Class<?> rhCls = HookKit.findClass(module, feature, cl,
                    "rh0.c", "MainPageTabApiResult");
            if (rhCls != null) {
                // Prefers the three-argument c, then any method named c.
                Method canArrange = HookKit.findByNameAndArity(rhCls, "c", 3);
                if (canArrange == null) {
                    canArrange = HookKit.findByNameQuiet(rhCls, "c");
                }
                if (canArrange != null) {
                    HookKit.install(module, feature, "rh0.c#c", canArrange,
                            new ConfigHookInterceptor(module, feature, config, 1));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " rh0.c hook failed", t);
        }
    }
}

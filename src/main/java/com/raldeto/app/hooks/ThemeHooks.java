/*
 * Hooks isNightTheme and isUiModeNightYes of ResourceRouter with HookKit.constBool and true, under
 * the DARK_MODE feature. Each method is looked up with no parameters and hooked only if found. Any
 * exception is logged once through HookKit.error.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class ThemeHooks {

    private ThemeHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.DARK_MODE;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.theme.core.ResourceRouter",
                    "ResourceRouter", "isNightTheme");
            if (clazz == null) {
                return;
            }

            Method method = HookKit.findMethodQuiet(clazz, "isNightTheme");
            if (method != null) {
                HookKit.install(module, feature,
                        "ResourceRouter#isNightTheme",
                        method,
                        HookKit.constBool(module, feature, "ResourceRouter.isNightTheme -> true", true));
            }

            // This lookup does not depend on the first one, so a missing isNightTheme does not
            // stop this hook.
            method = HookKit.findMethodQuiet(clazz, "isUiModeNightYes");
            if (method != null) {
                HookKit.install(module, feature,
                        "ResourceRouter#isUiModeNightYes",
                        method,
                        HookKit.constBool(module, feature, "ResourceRouter.isUiModeNightYes -> true", true));
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " ResourceRouter hook failed", t);
        }
    }
}

/*
 * Finds the host's LaunchDialog class and installs a HookKit.skipVoid handler on each declared
 * method whose name is on a fixed list of dialog-showing names. Any method with "Login" in its
 * name is left alone. All lookups and installs share one try block, so any failure is logged once
 * through HookKit.error and does not escape install. The number of hooked methods is logged at the
 * end.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class LaunchDialogHooks {

    private LaunchDialogHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.LAUNCH_DIALOG;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.ui.LaunchDialog",
                    "LaunchDialog");
            if (clazz == null) {
                return;
            }

            // getDeclaredMethods returns only methods declared in this class, not inherited ones,
            // so each overload with a listed name is hooked on its own.
            Method[] methods = clazz.getDeclaredMethods();
            int hooked = 0;
            for (Method method : methods) {
                String name = method.getName();
                // Login methods are skipped before the name list is checked, so a login dialog is
                // never hooked even if its name is added to the list.
                if ("showOnePassLoginDialog".equals(name)
                        || name.contains("Login")) {
                    continue;
                }
                if ("showDialog".equals(name)
                        || "showMultiModulePopUpDialog".equals(name)
                        || "showSinglePicDialog".equals(name)
                        || "showPictureDialog".equals(name)
                        || "showCompactDialog".equals(name)) {
                    Method target = method;
                    HookKit.install(module, feature,
                            "LaunchDialog#" + name + "(" + method.getParameterTypes().length + ")",
                            target,
                            HookKit.skipVoid(module, feature, "LaunchDialog." + name));
                    hooked++;
                }
            }
            // hooked counts the install calls made; it is 0 when no listed name is declared.
            HookKit.info(module, feature.id + " registered " + hooked + " LaunchDialog methods");
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " install failed", t);
        }
    }
}

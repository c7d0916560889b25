/*
 * Looks up class jn and hooks its method L with HookKit.constBool and false, under the PENDANT
 * feature. A missing class or method ends install without a hook. An exception is logged through
 * HookKit.error.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class PendantHooks {

    private PendantHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.PENDANT;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.utils.jn", "jn", "L");
            if (clazz == null) {
                return;
            }

            // The no-argument signature is tried first, then any method named L.
            Method method = HookKit.findMethodQuiet(clazz, "L");
            if (method == null) {
                method = HookKit.findByNameQuiet(clazz, "L");
            }
            if (method != null) {
                HookKit.install(module, feature,
                        "jn#L",
                        method,
                        HookKit.constBool(module, feature, "jn.L -> false", false));
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " jn hook failed", t);
        }
    }
}

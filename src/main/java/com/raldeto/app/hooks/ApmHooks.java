/*
 * Turns off APM statistics on StatisticImpl by replacing logApm and forceApmUpload with no-op
 * hooks. Each method is located through a chain of progressively looser lookups, and any failure
 * is logged under the APM feature without affecting other hook groups.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class ApmHooks {

    private ApmHooks() {
    }

    public static void install(XposedModule module, ClassLoader cl) {
        Feature feature = Feature.APM;
        try {
            Class<?> statClazz = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.core.statistic.StatisticImpl",
                    "StatisticImpl");
            if (statClazz != null) {
                // Prefers the one-argument logApm and falls back to any method of that name.
                Method method = HookKit.findByNameAndArity(statClazz, "logApm", 1);
                if (method == null) {
                    method = HookKit.findByNameQuiet(statClazz, "logApm");
                }
                if (method != null) {
                    HookKit.install(module, feature, "StatisticImpl#logApm", method,
                            HookKit.skipVoid(module, feature, "StatisticImpl.logApm"));
                }

                // Three tries, loosest last: an exact no-argument lookup, then any zero-arity
                // forceApmUpload, then any method with that name.
                Method upload = HookKit.findMethodQuiet(statClazz, "forceApmUpload");
                if (upload == null) {
                    upload = HookKit.findByNameAndArity(statClazz, "forceApmUpload", 0);
                }
                if (upload == null) {
                    upload = HookKit.findByNameQuiet(statClazz, "forceApmUpload");
                }
                if (upload != null) {
                    HookKit.install(module, feature, "StatisticImpl#forceApmUpload", upload,
                            HookKit.skipVoid(module, feature, "StatisticImpl.forceApmUpload"));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " StatisticImpl APM hook failed", t);
        }
    }
}

/*
 * Installs HookKit.skipVoid handlers on two entry points under the OAID_REPORT feature: method o
 * of MusicOaidUploadManager and init of AdOaidUploadTask. Each class is looked up and hooked in
 * its own try block. A missing class or a failed install on one side is logged and does not stop
 * the other.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class OaidHooks {

    private OaidHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.OAID_REPORT;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.oaid.MusicOaidUploadManager",
                    "MusicOaidUploadManager");
            if (clazz != null) {
                // The exact o(String) signature is tried first. If it is absent, any method named
                // o is taken through findByNameQuiet.
                Method method = HookKit.findMethodQuiet(clazz, "o", String.class);
                if (method == null) {
                    method = HookKit.findByNameQuiet(clazz, "o");
                }
                if (method != null) {
                    HookKit.install(module, feature,
                            "MusicOaidUploadManager#o",
                            method,
                            HookKit.skipVoid(module, feature, "MusicOaidUploadManager.o"));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " MusicOaidUploadManager hook failed", t);
        }

        // This block runs whether the first one hooked, skipped or failed.
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.process.task.app.create.AdOaidUploadTask",
                    "AdOaidUploadTask");
            if (clazz != null) {
                // init is looked up with no parameter types. If it is not found, nothing is hooked
                // and nothing is logged here.
                Method method = HookKit.findMethodQuiet(clazz, "init");
                if (method != null) {
                    HookKit.install(module, feature,
                            "AdOaidUploadTask#init",
                            method,
                            HookKit.skipVoid(module, feature, "AdOaidUploadTask.init"));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " AdOaidUploadTask hook failed", t);
        }
    }
}

/*
 * Stops ad reporting and ad-driven app jumps by hooking four target classes through HookKit. It
 * forces the cloud-report task's execute to return true, forces every boolean startApp on
 * StartAppHelper$b to return false, and skips the init of both deeplink exposure tasks. Each
 * target sits in its own try block, so a class or method that cannot be found only logs an error
 * and the remaining hooks are still installed.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class AdReportHooks {

    private AdReportHooks() {
    }

    public static void install(XposedModule module, ClassLoader cl) {
        Feature feature = Feature.AD_REPORT_JUMP;

        try {
            Class<?> aCloudReport = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.module.ad.AdCloudReportTask",
                    "monitorRequest", "ADS2S");
            // A null class means the lookup failed, and this hook is skipped.
            if (aCloudReport != null) {
                Method aCloudMethod = HookKit.findMethod(module, feature, aCloudReport, "execute");
                HookKit.install(module, feature, "AdCloudReportTask#execute", aCloudMethod,
                        HookKit.constBool(module, feature, "AdCloudReportTask.execute -> " + true, true));
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " AdCloudReportTask hook failed", t);
        }
        try {
            Class<?> startAppTaskClazz = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.ad.StartAppHelper$b");
            if (startAppTaskClazz != null) {
                // Scans all declared methods, so every startApp overload with a boolean or Boolean
                // return type is hooked, whatever its parameter count.
                for (Method m : startAppTaskClazz.getDeclaredMethods()) {
                    if ("startApp".equals(m.getName())
                            && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                        // The label carries the parameter count to tell overloads apart; a
                        // two-argument overload is labelled StartAppHelper$b#startApp(2).
                        HookKit.install(module, feature,
                                "StartAppHelper$b#" + m.getName() + "(" + m.getParameterTypes().length + ")", m,
                                HookKit.constBool(module, feature, "StartAppHelper$b.startApp -> " + false, false));
                    }
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " StartAppHelper$b hook failed", t);
        }
        try {
            Class<?> preRequestTaskClazz = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.process.task.app.attach.AdExposureDeeplinkPreRequestTask");

            if (preRequestTaskClazz != null) {

                // The lookup result goes straight into install, so install receives whatever
                // findMethod returns for init.
                HookKit.install(module, feature, "AdExposureDeeplinkPreRequestTask#init",
                        HookKit.findMethod(module, feature, preRequestTaskClazz, "init"),
                        HookKit.skipVoid(module, feature, "AdExposureDeeplinkPreRequestTask.init"));
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " AdExposureDeeplinkPreRequestTask hook failed", t);
        }
        try {
            Class<?> deeplinkTaskClazz = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.process.task.app.create.AdExposureDeeplinkTask");
            if (deeplinkTaskClazz != null) {
                HookKit.install(module, feature, "AdExposureDeeplinkTask#init",
                        HookKit.findMethod(module, feature, deeplinkTaskClazz, "init"),
                        HookKit.skipVoid(module, feature, "AdExposureDeeplinkTask.init"));
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " AdExposureDeeplinkTask hook failed", t);
        }
    }
}

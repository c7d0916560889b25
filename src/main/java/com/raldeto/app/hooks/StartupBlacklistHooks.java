/*
 * Hooks StartupTask.needExecute so that a startup task whose name is on a blocklist returns false,
 * while other tasks run the original method. The blocklist is built once at install from the
 * config filter set "startup_task_blocklist" and captured by the hook lambda, so the hook never
 * sees later changes to the config. On each call, blockStartupTask reads the task's taskName() and
 * its simple class name and matches either one.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Config;
import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class StartupBlacklistHooks {

    private StartupBlacklistHooks() {}

    public static void install(XposedModule module, ClassLoader classLoader,
            Config config) {
        Feature feature = Feature.STARTUP_BLACKLIST;
        Set<String> configured = config.getFilterSet("startup_task_blocklist");
        // A null or empty configured set falls back to three default task names. A non-empty set
        // replaces the defaults entirely rather than adding to them. Either way it is copied into
        // a new HashSet.
        HashSet<String> blacklist = configured == null || configured.isEmpty()
                ? new HashSet<>(Arrays.asList(
                        "AdOaidUploadTask",
                        "NBLogTask",
                        "NeedLogToFileTask"))
                : new HashSet<>(configured);
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.core.startup.StartupTask",
                    "StartupTask", "startup#");
            if (clazz == null) {
                return;
            }

            // Only the no-argument needExecute is looked up. If it is absent, the feature installs
            // nothing and logs nothing.
            Method method = HookKit.findMethodQuiet(clazz, "needExecute");
            if (method == null) {
                return;
            }
            HookKit.install(module, feature,
                    "StartupTask#needExecute",
                    method,
                    chain -> blockStartupTask(blacklist, module, feature, chain));
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " StartupTask hook failed", t);
        }
    }

    // Matches the task by its taskName() value or its simple class name.
    private static Object blockStartupTask(Set<String> blacklist, XposedModule module,
            Feature feature, XposedInterface.Chain chain) throws Throwable {
        // proceeded lets the catch block tell an exception from chain.proceed() apart from one
        // thrown by the check before it.
        boolean proceeded = false;
        try {
            Object self = chain.getThisObject();
            String className = null;
            String taskName = null;
            if (self != null) {
                className = self.getClass().getSimpleName();
                try {
                    // getMethod finds only public methods, inherited ones included. Any failure
                    // here leaves taskName null, so matching relies on the class name alone.
                    Method taskNameMethod = self.getClass().getMethod("taskName");
                    taskNameMethod.setAccessible(true);
                    Object value = taskNameMethod.invoke(self);
                    if (value != null) {
                        taskName = value.toString();
                    }
                } catch (Throwable ignored) {
                }
            }
            if ((taskName != null && blacklist.contains(taskName))
                    || (className != null && blacklist.contains(className))) {
                // The log shows taskName when present, otherwise the class name. For example, a
                // task class NBLogTask with no taskName is logged as "blocked NBLogTask".
                String displayName = taskName == null ? className : taskName;
                HookKit.hit(module, feature,
                        "StartupTask.needExecute blocked " + displayName);
                // Returning false becomes the result of needExecute, and the original method body
                // does not run.
                return false;
            }
            proceeded = true;
            return chain.proceed();
        } catch (Throwable t) {
            // An error thrown by the original method goes to the host. Any error in the check falls
            // through to the original method, so a failing check never blocks a task.
            if (proceeded) {
                throw t;
            }
            HookKit.error(module, feature.id + " intercept error StartupTask#needExecute", t);
            return chain.proceed();
        }
    }
}

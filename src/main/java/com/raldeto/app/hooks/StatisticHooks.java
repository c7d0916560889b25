/*
 * Observes calls to StatisticImpl.log and logJSON without changing them. Each hook runs the
 * original first, then writes the call's first argument to the module log for at most 100 calls
 * per method. Methods b, c, d and e of LogMonitorConfigManager are also hooked with
 * HookKit.constBool and false. The three static counters are shared by every hooked call on every
 * thread and are never reset, so the caps hold for the whole process. Errors while observing are
 * logged at most 20 times in total.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatisticHooks {

    /**
     * Counts observed log calls. Only observeLog reads and increments it.
     */
    private static final AtomicInteger sLogCount = new AtomicInteger();
    private static final AtomicInteger sLogJsonCount = new AtomicInteger();
    /**
     * Shared by both observers, so 20 is a combined cap for log and logJSON errors.
     */
    private static final AtomicInteger sErrorCount = new AtomicInteger();

    private StatisticHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.STATS_OBSERVE;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.core.statistic.StatisticImpl",
                    "StatisticImpl");
            if (clazz != null) {
                Method method = HookKit.findMethodQuiet(clazz, "log", String.class, Object[].class);
                if (method == null) {
                    // When the (String, Object[]) signature is missing, any two-parameter method
                    // named log is used instead.
                    method = HookKit.findByNameAndArity(clazz, "log", 2);
                }
                if (method != null) {
                    HookKit.install(module, feature,
                            "StatisticImpl#log",
                            method,
                            chain -> observeLog(module, feature, chain));
                }

                // Unlike log, there is no typed lookup here: arity 2 is tried first, then any
                // method with the name.
                method = HookKit.findByNameAndArity(clazz, "logJSON", 2);
                if (method == null) {
                    method = HookKit.findByNameQuiet(clazz, "logJSON");
                }
                if (method != null) {
                    HookKit.install(module, feature,
                            "StatisticImpl#logJSON",
                            method,
                            chain -> observeLogJSON(module, feature, chain));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " StatisticImpl hook failed", t);
        }

        // This block runs even if StatisticImpl was missing or its hooks failed.
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager",
                    "LogMonitorConfigManager");
            if (clazz != null) {
                String[] names = {
                        "b", "c", "d", "e"
                };
                for (String name : names) {
                    // Each name yields at most one method. A missing name is skipped and the loop
                    // goes on to the next.
                    Method method = HookKit.findByNameQuiet(clazz, name);
                    if (method != null) {
                        HookKit.install(module, feature,
                                "LogMonitorConfigManager#" + name,
                                method,
                                HookKit.constBool(module, feature, "LogMonitorConfigManager." + name + " -> false", false));
                    }
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " LogMonitorConfigManager hook failed", t);
        }
    }

    // Only the first 100 calls are logged.
    private static Object observeLog(XposedModule module, Feature feature,
            XposedInterface.Chain chain) throws Throwable {
        // The original runs before any logging, and its result is returned unchanged. An exception
        // from it reaches the caller, since the call is outside the try.
        Object result = chain.proceed();
        try {
            // The get() check stops incrementing once the cap is reached. Two threads can both
            // pass it, so the value from incrementAndGet decides who logs: with the counter at 99,
            // two callers get 100 and 101, and only the one holding 100 logs.
            if (sLogCount.get() < 100) {
                int count = sLogCount.incrementAndGet();
                if (count <= 100) {
                    List<Object> arguments = chain.getArgs();
                    // The key is the first argument's toString(), or "unknown" when there are no
                    // arguments or the first argument is null.
                    String key = arguments != null
                            && !arguments.isEmpty()
                            && arguments.get(0) != null ? arguments.get(0).toString() : "unknown";
                    HookKit.info(module, feature.id + " observe log: <" + key
                            + "> (" + count + "/100)");
                }
            }
        } catch (Throwable t) {
            logErrorLimited(module, feature.id + " observe error StatisticImpl#log", t);
        }
        return result;
    }

    // Only the first 100 calls are logged.
    private static Object observeLogJSON(XposedModule module, Feature feature,
            XposedInterface.Chain chain) throws Throwable {
        // Same order as observeLog: the original runs first and its result is returned as is.
        Object result = chain.proceed();
        try {
            // Same double check as observeLog, but on sLogJsonCount, so logJSON has its own budget
            // of 100.
            if (sLogJsonCount.get() < 100) {
                int count = sLogJsonCount.incrementAndGet();
                if (count <= 100) {
                    List<Object> arguments = chain.getArgs();
                    String key = arguments != null
                            && !arguments.isEmpty()
                            && arguments.get(0) != null ? arguments.get(0).toString() : "unknown";
                    HookKit.info(module, feature.id + " observe logJSON: <" + key
                            + "> (" + count + "/100)");
                }
            }
        } catch (Throwable t) {
            logErrorLimited(module, feature.id + " observe error StatisticImpl#logJSON", t);
        }
        return result;
    }

    private static void logErrorLimited(XposedModule module, String message, Throwable t) {
        // Same pattern as the call counters. The early return keeps the counter from growing after
        // the cap, and count <= 20 keeps racing callers from logging more than 20 errors.
        if (sErrorCount.get() >= 20) {
            return;
        }
        int count = sErrorCount.incrementAndGet();
        if (count <= 20) {
            HookKit.error(module, message, t);
        }
    }
}

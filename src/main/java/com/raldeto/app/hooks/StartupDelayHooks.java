/*
 * Removes start-up delays in StartTimeHandler with three hooks. isNeedDelayStart gets
 * HookKit.constBool with false, getStartAppRedPageDelayTime returns 0L, and checkDelayDoAction
 * runs its Runnable at once. All three are installed in one try block in that order, so an
 * exception in an early step skips the later hooks. Each replacement handler catches its own
 * failures and falls back to chain.proceed().
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.List;

public final class StartupDelayHooks {

    private StartupDelayHooks() {
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        Feature feature = Feature.STARTUP_DELAY;
        try {
            Class<?> clazz = HookKit.findClass(module, feature, classLoader,
                    "com.netease.cloudmusic.module.startup.StartTimeHandler",
                    "redPageDelayTime");
            if (clazz == null) {
                return;
            }

            Method method = HookKit.findMethod(module, feature, clazz, "isNeedDelayStart");
            HookKit.install(module, feature,
                    "StartTimeHandler#isNeedDelayStart",
                    method,
                    HookKit.constBool(module, feature, "StartTimeHandler.isNeedDelayStart -> false", false));

            // The first lookup uses return type long, a single String parameter and
            // "redPageDelayTime" as anchor. If that finds nothing, findMethodWithAnchors searches
            // by name with the same anchor.
            method = HookKit.findMethod(module, feature, clazz,
                    "getStartAppRedPageDelayTime", long.class, new Class[] {
                            String.class
                    }, "redPageDelayTime");
            if (method == null) {
                method = HookKit.findMethodWithAnchors(module, feature, clazz,
                        "getStartAppRedPageDelayTime", "redPageDelayTime");
            }
            HookKit.install(module, feature,
                    "StartTimeHandler#getStartAppRedPageDelayTime",
                    method,
                    chain -> returnZeroDelay(module, feature, chain));

            // The (Runnable, String) signature is tried first, then any method named
            // checkDelayDoAction.
            method = HookKit.findMethod(module, feature, clazz,
                    "checkDelayDoAction", Runnable.class, String.class);
            if (method == null) {
                method = HookKit.findByNameQuiet(clazz, "checkDelayDoAction");
            }
            HookKit.install(module, feature,
                    "StartTimeHandler#checkDelayDoAction",
                    method,
                    chain -> runDelayedActionNow(module, feature, chain));
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " install failed", t);
        }
    }

    private static Object returnZeroDelay(XposedModule module, Feature feature,
            XposedInterface.Chain chain) throws Throwable {
        try {
            HookKit.hit(module, feature, "StartTimeHandler.getStartAppRedPageDelayTime -> 0L");
            // 0L is boxed to a Long, which matches the long return type looked up at install. The
            // original method is not called.
            return 0L;
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " intercept error getStartAppRedPageDelayTime", t);
            return chain.proceed();
        }
    }

    // Runs the passed Runnable right away instead of letting the app delay it.
    private static Object runDelayedActionNow(XposedModule module, Feature feature,
            XposedInterface.Chain chain) throws Throwable {
        try {
            HookKit.hit(module, feature, "StartTimeHandler.checkDelayDoAction execute immediately");
            List<Object> arguments = chain.getArgs();
            // Only the first argument is used. If it is missing or is not a Runnable, nothing
            // runs, and null is still returned without calling the original method.
            if (arguments != null && !arguments.isEmpty() && arguments.get(0) instanceof Runnable) {
                ((Runnable) arguments.get(0)).run();
            }
            return null;
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " intercept error checkDelayDoAction", t);
            // This catch also covers an exception thrown by the Runnable. In that case the
            // original method is called with the same arguments.
            return chain.proceed();
        }
    }
}

/*
 * Sets up hooks in two phases. `installBootstrap` hooks `Activity.onCreate` with a `RuntimeHooker`
 * that holds the class loader. `register` collects one installer per target into a shared map.
 * `installRuntimeHooks` copies that map and runs each installer against a class loader that can
 * see the host classes. Each phase is guarded by an atomic flag that is set before the work and
 * cleared when the work fails or is deferred, so a later call can retry. Entries registered after
 * a successful install are kept but never installed in this process.
 */
package app.hook2;

import android.os.Bundle;
import android.util.Log;

import app.galnelio.ConfigRegistry;
import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.NamedThreadFactory;
import app.hook.RemoteConfig;
import ui.hooks.UiHookStage;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RuntimeHooks {

    /**
     * Set by `installBootstrap` and read by `register` for its late-registration warning. It is
     * volatile so that other threads see the assignment.
     */
    public static volatile XposedModule module;

    /**
     * Guarded by synchronizing on the map itself. It holds at most one entry per target.
     */
    public static final EnumMap<HookTarget, HookEntry> entries = new EnumMap<>(HookTarget.class);

    public static final AtomicBoolean bootstrapped = new AtomicBoolean();

    public static final AtomicBoolean runtimeInstalled = new AtomicBoolean();

    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(6));

    /**
     * Probe list: the loader counts as usable if any one of these classes loads.
     */
    public static final String[] hostClassNames = new String[]{
            "com.netease.cloudmusic.meta.virtual.UserBackgroundInfo",
            "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity",
            "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment"
    };

    public static final AtomicInteger counter = new AtomicInteger();

    /**
     * Makes sure the "loader unusable" notice is logged only once per process, however many
     * retries are deferred.
     */
    public static final AtomicBoolean deferredLogged = new AtomicBoolean();

    public static void installBootstrap(XposedModule xposedModule, ClassLoader classLoader) {
        // Null arguments return without touching the flag. Otherwise `compareAndSet` lets only the
        // first caller continue.
        if (xposedModule == null || classLoader == null || !bootstrapped.compareAndSet(false, true)) {
            return;
        }
        module = xposedModule;
        try {
            Class<?> activityClass = HookHelper.resolveClass(xposedModule, null, classLoader, "android.app.Activity", true, null);
            if (activityClass == null) {
                // Clearing the flag lets a later call try the bootstrap again.
                bootstrapped.set(false);
                return;
            }
            Method onCreate = HookHelper.findMethodAndReport(xposedModule, null, "runtime/bootstrap", activityClass, "onCreate", Bundle.class);
            if (onCreate == null) {
                bootstrapped.set(false);
                return;
            }
            RuntimeHooker hooker = new RuntimeHooker(classLoader, 2, xposedModule);
            if (!HookHelper.installHook(xposedModule, null, "RUNTIME", "runtime/bootstrap", onCreate, hooker, false)) {
                bootstrapped.set(false);
            }
        } catch (Throwable t) {
            bootstrapped.set(false);
            xposedModule.log(Log.ERROR, "RaldeTo", "runtime hooks bootstrap install failed", t);
        }
    }

    public static void register(HookTarget feature, UiHookStage installer, RemoteConfig config) {
        if (config == null) {
            return;
        }
        boolean added;
        synchronized (entries) {
            // A duplicate target is ignored, and the first installer and config stay in place.
            if (!entries.containsKey(feature)) {
                entries.put(feature, new HookEntry(feature, installer, config));
                added = true;
            } else {
                added = false;
            }
        }
        XposedModule xposedModule = module;
        // Warns only for a new entry that arrives after installation began, because the snapshot
        // has already been taken.
        if (added && runtimeInstalled.get() && xposedModule != null) {
            xposedModule.log(Log.WARN, "RaldeTo", feature.id.concat(" registered after runtime install; it will not be installed in this process"));
        }
    }

    public static void installRuntimeHooks(XposedModule xposedModule, ClassLoader classLoader) {
        // Only one caller at a time gets past this point. Empty, deferred or failed preflights
        // clear the flag again.
        if (!runtimeInstalled.compareAndSet(false, true)) {
            return;
        }
        final List<HookEntry> snapshot;
        try {
            synchronized (entries) {
                // The copy is taken under the lock, so installers run without holding it and later
                // registrations don't disturb the loop.
                snapshot = new ArrayList<>(entries.values());
            }
            if (snapshot.isEmpty()) {
                // Nothing is registered yet, so the flag is reset to let a call after registration
                // install.
                runtimeInstalled.set(false);
                return;
            }
            // The loader is usable only if at least one known host class can be loaded from it
            boolean usable = false;
            String[] hosts = hostClassNames;
            if (classLoader != null && hosts != null) {
                for (String name : hosts) {
                    if (name != null && !name.isEmpty()) {
                        try {
                            // Passing `false` loads the class without running its static
                            // initializers.
                            Class.forName(name, false, classLoader);
                            usable = true;
                            break;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (!usable) {
                if (deferredLogged.compareAndSet(false, true)) {
                    HookHelper.logNotice(xposedModule, "runtime loader unusable (no host class loadable): " + classLoader + ", deferring runtime hooks");
                }
                runtimeInstalled.set(false);
                return;
            }
            boolean hasUiV2 = false;
            Iterator<HookEntry> it = snapshot.iterator();
            // Only checks whether `TOP_CHANNELS` is registered, which changes the log prefix and
            // nothing else.
            while (true) {
                if (it.hasNext()) {
                    if (it.next().feature == HookTarget.TOP_CHANNELS) {
                        hasUiV2 = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            HookHelper.logInfoPlain(xposedModule, hasUiV2 ? "UI-04 runtime loader " + classLoader : "runtime loader " + classLoader);
            if (ConfigRegistry.activeConfig == null) {
                xposedModule.log(Log.WARN, "RaldeTo", "no active profile: runtime installers use hardcoded mounts only (DexKit fallback disabled, main-thread scan avoided)");
            }
        } catch (Throwable t) {
            runtimeInstalled.set(false);
            HookHelper.logError(xposedModule, "runtime hooks preflight failed", t);
            return;
        }
        final long start = System.currentTimeMillis();
        int installed = 0;
        int failed = 0;
        for (HookEntry entry : snapshot) {
            try {
                // Each entry is reset before install. One installer throwing does not stop the
                // rest, and `finally` runs `toggleAvailability` whether or not the install threw.
                DiagReporter.resetFeature(entry.feature);
                entry.installer.applyHooks(xposedModule, classLoader, entry.config);
                installed++;
            } catch (Throwable t) {
                failed++;
                xposedModule.log(Log.ERROR, "RaldeTo", entry.feature.id + " runtime install failed", t);
                DiagReporter.recordFlag(entry.feature, "安装异常", true);
                DiagReporter.recordMessage(entry.feature, null, "运行时安装异常");
            } finally {
                DiagReporter.toggleAvailability(entry.feature);
            }
        }
        final long duration = System.currentTimeMillis() - start;
        // Example: five entries with one throwing logs "installed: 4/5" and then "failed: 1".
        xposedModule.log(Log.INFO, "RaldeTo", "runtime hooks installed: " + installed + "/" + snapshot.size() + " in " + duration + "ms");
        if (failed > 0) {
            xposedModule.log(Log.WARN, "RaldeTo", "runtime hooks failed: " + failed);
        }
    }
}

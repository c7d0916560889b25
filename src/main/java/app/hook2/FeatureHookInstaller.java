/*
 * Maps each HookTarget to the handler that installs its hooks, then installs hooks according to
 * the remote feature flags. installAll first scans the flags. If no target is both flagged true
 * and unblocked, it installs only the AbTestHooks observer. Otherwise it visits every HookTarget
 * in enum order, logs the blocked and disabled ones, and for each enabled one marks it enabled in
 * DiagReporter, installs it, then toggles its availability. It then flushes diagnostics and
 * installs AbTestHooks last. installFeature wraps each install in its own catch, so one feature
 * that throws is logged and recorded without stopping the others.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;
import com.raldeto.app.dexkit.DexKitLocator;

import java.util.EnumMap;
import java.util.Map;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;

/** 按 HookGroup 单功能隔离安装与调度。 */
public abstract class FeatureHookInstaller {
    /**
     * Filled once by the static block below and read by installFeature. A target with no entry
     * here gets only a blocked or pending log line. EnumMap keys by enum constant, but installAll
     * walks HookTarget.values() itself, so nothing depends on this map's iteration order.
     */
    public static final EnumMap<HookTarget, HookInstaller> featureHandlers = new EnumMap<>(HookTarget.class);
    static {
        featureHandlers.put(HookTarget.SPLASH_AD,             new HookGroup(0));
        featureHandlers.put(HookTarget.LAUNCH_DIALOG,         new HookGroup(2));
        featureHandlers.put(HookTarget.UPDATE_DIALOG,         new HookGroup(14));
        featureHandlers.put(HookTarget.AD_REPORT_JUMP,        new HookGroup(17));
        featureHandlers.put(HookTarget.SEARCH_AD,             new HookGroup(18));
        featureHandlers.put(HookTarget.AD_PRELOAD,            new HookGroup(19));
        featureHandlers.put(HookTarget.FEED_AD,               new HookGroup(20));
        featureHandlers.put(HookTarget.COMMENT_AD,            new HookGroup(21));
        featureHandlers.put(HookTarget.PLAYER_AD,             new HookGroup(23));
        featureHandlers.put(HookTarget.AUDIO_CLIP_AD,         new HookGroup(24));
        featureHandlers.put(HookTarget.START_TIME,            new HookGroup(11));
        featureHandlers.put(HookTarget.HOME_BLOCKS,           new HookGroup(22));
        featureHandlers.put(HookTarget.TOP_CHANNELS,          new HookGroup(25));
        featureHandlers.put(HookTarget.PLAYER_HINTS,          new HookGroup(26));
        featureHandlers.put(HookTarget.HOOK_GROUP_27,         new HookGroup(27));
        featureHandlers.put(HookTarget.HOOK_GROUP_28,         new HookGroup(28));
        featureHandlers.put(HookTarget.HOOK_GROUP_29,         new HookGroup(29));
        // These two targets use SecondaryHookGroup and every other entry uses HookGroup. Each
        // integer is passed to the constructor as written.
        featureHandlers.put(HookTarget.SECONDARY_GROUP_0,     new SecondaryHookGroup(0));
        featureHandlers.put(HookTarget.COMMUNITY_LIVE,        new SecondaryHookGroup(1));
        featureHandlers.put(HookTarget.MINE_BACKGROUND,       new HookGroup(1));
        featureHandlers.put(HookTarget.BOTTOM_NAV,            new HookGroup(3));
        featureHandlers.put(HookTarget.HINTS,                 new HookGroup(4));
        featureHandlers.put(HookTarget.AUTOPLAY,              new HookGroup(5));
        featureHandlers.put(HookTarget.DARK_MODE,             new HookGroup(6));
        featureHandlers.put(HookTarget.PENDANT,               new HookGroup(7));
        featureHandlers.put(HookTarget.OAID_REPORT,           new HookGroup(8));
        featureHandlers.put(HookTarget.LOG_TASKS,             new HookGroup(9));
        featureHandlers.put(HookTarget.STARTUP_BLOCKLIST,     new HookGroup(10));
        featureHandlers.put(HookTarget.STATISTIC_APM,         new HookGroup(12));
        featureHandlers.put(HookTarget.STATISTIC_LOG,         new HookGroup(13));
        featureHandlers.put(HookTarget.CLIPBOARD,             new HookGroup(15));
        featureHandlers.put(HookTarget.STARTUP_ORCHESTRATION, new HookGroup(16));
    }

    public static void installAll(RaldeToModule module, ClassLoader classLoader, RemoteConfig remoteConfig) {
        // The warm-up starts before the flags are read, so it runs even when only the AB test
        // observer is installed.
        DexKitLocator.warmUpNativeAsync(classLoader);
        boolean anyEnabled = false;
        // This loop only chooses between the two paths. A true flag on a blocked target does not
        // count, so a config whose only true flags are on blocked targets takes the observer-only
        // path.
        for (Map.Entry<HookTarget, Boolean> entry : remoteConfig.featureFlags.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue()) && !entry.getKey().isBlocked()) {
                anyEnabled = true;
                break;
            }
        }
        if (!anyEnabled) {
            module.log(Log.INFO, "RaldeTo", "all features disabled, only ABTest observer");
            // The catch keeps a throwing AbTestHooks install from skipping flushPending below.
            try {
                AbTestHooks.install(module, classLoader, remoteConfig);
            } catch (Throwable t) {
                module.log(Log.ERROR, "RaldeTo", "ABTEST install threw", t);
            }
            DiagReporter.flushPending();
            return;
        }
        // The loop walks the enum rather than the flag map, so a target missing from the config
        // still gets a log line. Its get() returns null, which is not TRUE, so it is reported as
        // disabled.
        for (HookTarget feature : HookTarget.values()) {
            if (feature.isBlocked()) {
                module.log(Log.INFO, "RaldeTo", feature.key + " blocked: " + feature.blockedReason);
            } else if (!Boolean.TRUE.equals(remoteConfig.featureFlags.get(feature))) {
                module.log(Log.INFO, "RaldeTo", feature.key + " disabled");
            } else {
                // 先记 enabled，再安装，再 toggleAvailability。
                DiagReporter.enableFeature(feature);
                // installFeature catches its own Throwables, so toggleAvailability always runs
                // after it for an enabled feature.
                installFeature(module, classLoader, remoteConfig, feature);
                DiagReporter.toggleAvailability(feature);
            }
        }
        // In this path the flush runs before AbTestHooks is installed. In the observer-only path
        // it runs after.
        DiagReporter.flushPending();
        try {
            AbTestHooks.install(module, classLoader, remoteConfig);
        } catch (Throwable t) {
            module.log(Log.ERROR, "RaldeTo", "ABTEST install threw", t);
        }
    }

    /**
     * Can also be called directly for one feature. When a handler is registered, its diagnostics
     * are reset and the work is delegated to it. Otherwise only a log line is written.
     */
    public static void installFeature(RaldeToModule module, ClassLoader classLoader, RemoteConfig remoteConfig, HookTarget feature) {
        String featureName = feature.key;
        try {
            HookInstaller installer = featureHandlers.get(feature);
            if (installer != null) {
                // resetFeature runs before the handler, so whatever it clears is cleared before
                // this attempt records anything.
                DiagReporter.resetFeature(feature);
                installer.install(module, classLoader, remoteConfig, feature);
                return;
            }
            // Reached only when no handler is registered. installAll never passes blocked targets
            // here, so the blocked branch matters only to direct callers.
            if (feature.isBlocked()) {
                module.log(Log.INFO, "RaldeTo", featureName + " blocked: " + feature.blockedReason);
            } else {
                module.log(Log.INFO, "RaldeTo", featureName + " pending implementation in later phase");
            }
        } catch (Throwable t) {
            // A throw from the handler is logged here, and a fixed label is recorded both as a
            // flag and as a message for the feature.
            module.log(Log.ERROR, "RaldeTo", featureName + " install threw", t);
            DiagReporter.recordFlag(feature, "\u5b89\u88c5\u5f02\u5e38", true);
            DiagReporter.recordMessage(feature, null, "\u5b89\u88c5\u5f02\u5e38");
        }
    }
}

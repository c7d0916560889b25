/*
 * Runs inside the hooked process. onModuleLoaded records the process name. onPackageReady acts
 * only for the target package: it publishes the module package name and a fresh session id to
 * shared holders, installs a crash reporter, chooses a version profile, loads the remote config
 * and hands that config to FeatureHookInstaller. The order matters. processName must be set before
 * it is used as the diagnostic tag, and the active profile is set before any hooks are installed.
 */
package com.raldeto.app;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.anchors.AnchorsConfig;
import app.anchors.ModuleManager;
import app.anchors.VersionProfile;
import app.galnelio.ConfigRegistry;
import app.hook.CrashReporter;
import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.ModuleState;
import app.hook.RemoteConfig;
import app.hook2.ExperimentTracker;
import app.hook2.FeatureHookInstaller;

import io.github.libxposed.api.XposedModule;

import java.util.Map;
import java.util.UUID;

/**
 * hook 侧入口：框架在目标进程内创建本类；目标包就绪后选定版本配置、读取远程配置并安装各特性。
 */
public class RaldeToModule extends XposedModule {

    /** 目标应用包名（模块作用域）。 */
    public static final String TARGET_PACKAGE = "com.netease.cloudmusic";

    /** 目标包已在本进程加载。 */
    public static volatile boolean loaded;

    /** 本进程名，由框架在模块加载时给出。 */
    public volatile String processName;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        // 作用域内的其他包不处理
        if (!TARGET_PACKAGE.equals(param.getPackageName())) {
            return;
        }
        // Set before the setup below, so it stays true even if a later step throws.
        loaded = true;
        String modulePackage = getApplicationInfo().packageName;
        ModuleState.modulePackage = modulePackage;
        DiagReporter.modulePackage = modulePackage;
        ExperimentTracker.modulePackage = modulePackage;
        DiagReporter.lastTag = processName;
        DiagReporter.sessionId = UUID.randomUUID().toString();
        // The existing default handler is passed to CrashReporter, which then becomes the new
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));
        ConfigRegistry.activeConfig = profileFor(param.getApplicationInfo());
        RemoteConfig config = RemoteConfig.load(this);
        // Builds the names of enabled features, each preceded by a space, for one log line. For
        // example, with SPLASH_AD and DARK_MODE on, the text is " SPLASH_AD DARK_MODE".
        StringBuilder on = new StringBuilder();
        for (Map.Entry<HookTarget, Boolean> e : config.featureFlags.entrySet()) {
            if (e.getValue()) {
                on.append(' ').append(e.getKey().name());
            }
        }
        log(Log.INFO, "RaldeTo", processName + " config v" + config.configVersion + " on:" + on);
        FeatureHookInstaller.installAll(this, param.getClassLoader(), config);
    }

    /** anchors.json 中与目标版本号相符的配置；没有时为 null（只用代码中的默认挂载点）。 */
    private app.galnelio.VersionConfig profileFor(ApplicationInfo target) {
        long versionCode;
        try {
            // longVersionCode is read by reflection. If the field cannot be read, the exception is
            // caught, a warning is logged and no profile is used.
            versionCode = ApplicationInfo.class.getField("longVersionCode").getLong(target);
        } catch (Throwable t) {
            log(Log.WARN, "RaldeTo", "target version unreadable, no profile", t);
            return null;
        }
        AnchorsConfig anchors = ModuleManager.getConfig();
        // A missing anchors config and an unknown version code both lead to a null profile.
        VersionProfile profile = anchors == null ? null : (VersionProfile) anchors.profilesByCode.get(versionCode);
        log(Log.INFO, "RaldeTo", "target version " + versionCode + " profile "
                + (profile == null ? "none" : profile.versionName));
        return profile == null ? null : profile.profile;
    }
}

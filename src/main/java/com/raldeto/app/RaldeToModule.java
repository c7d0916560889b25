package com.raldeto.app;

import android.util.Log;

import app.hook.HookTarget;
import app.hook.ModuleState;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedModule;

import java.util.Map;

/**
 * hook 侧入口：框架在目标进程内创建本类，目标包就绪后读取远程配置。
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
        loaded = true;
        ModuleState.modulePackage = getApplicationInfo().packageName;
        RemoteConfig config = RemoteConfig.load(this);
        StringBuilder on = new StringBuilder();
        for (Map.Entry<HookTarget, Boolean> e : config.featureFlags.entrySet()) {
            if (e.getValue()) {
                on.append(' ').append(e.getKey().name());
            }
        }
        log(Log.INFO, "RaldeTo", processName + " config v" + config.configVersion + " on:" + on);
    }
}

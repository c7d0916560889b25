/*
 * Stand-in for libxposed API 101's XposedModule: the module entry class that the framework creates,
 * attaches to itself, and calls back as the module and the app packages load.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {

    /** What the framework tells a module about the process it was loaded into. */
    public interface ModuleLoadedParam {
        String getProcessName();
    }

    /** What the framework tells a module once an app package in scope is ready. */
    public interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    private XposedInterface base;

    /** Called by the framework before any callback. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    @Override
    public long getFrameworkProperties() {
        return base.getFrameworkProperties();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return base.getApplicationInfo();
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }
}

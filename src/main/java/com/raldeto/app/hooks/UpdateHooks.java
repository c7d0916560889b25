/*
 * Installs hooks that make the host app's update checks report no update and skip one update
 * routine, under the UPDATE_DIALOG feature. The four hook groups are each wrapped in their own try
 * block inside install, so a class or method missing in one host build only logs an error and the
 * remaining groups are still attempted. Boolean getters are replaced with a constant false through
 * HookKit.constBool.
 */
package com.raldeto.app.hooks;

import android.content.Context;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class UpdateHooks {
    private UpdateHooks() {
    }

    private static void hookCMUpdateConfig(XposedModule xp, ClassLoader cl, Feature feature) {
        Class<?> clazz = HookKit.findClass(xp, feature, cl, "com.netease.cloudmusic.appupdate.CMUpdateConfig", "CMUpdateConfig");
        if (clazz == null) {
            return;
        }
        // hasNewVersion is looked up with no parameters, and its result is forced to false.
        Method hasNewVersion = HookKit.findMethod(xp, feature, clazz, "hasNewVersion", new Class[0]);
        HookKit.install(xp, feature, "CMUpdateConfig#hasNewVersion", hasNewVersion,
                HookKit.constBool(xp, feature, "CMUpdateConfig.hasNewVersion -> false", false));
    }

    private static void hookFw0E(XposedModule xp, ClassLoader cl, Feature feature) {
        Class<?> clazz = HookKit.findClass(xp, feature, cl, "fw0.e");
        if (clazz == null) {
            return;
        }
        // The exact signature (Context, boolean, boolean) is tried first. If it returns null, the
        // method is looked up by name alone, so a changed parameter list can still be matched. The
        // method is then hooked with skipVoid.
        Method q = HookKit.findMethod(xp, feature, clazz, "q", Context.class, boolean.class, boolean.class);
        if (q == null) {
            q = HookKit.findByNameQuiet(clazz, "q");
        }
        HookKit.install(xp, feature, "fw0.e#q", q, HookKit.skipVoid(xp, feature, "fw0.e.q"));
    }

    private static void hookUpdateD(XposedModule xp, ClassLoader cl, Feature feature) {
        Class<?> clazz = HookKit.findClass(xp, feature, cl, "com.netease.cloudmusic.appupdate.d", "CMUpdateConfig");
        if (clazz == null) {
            return;
        }
        HookKit.install(xp, feature, "appupdate.d#B", HookKit.findMethod(xp, feature, clazz, "B", new Class[0]),
                HookKit.constBool(xp, feature, "appupdate.d.B -> false", false));
        HookKit.install(xp, feature, "appupdate.d#I", HookKit.findMethod(xp, feature, clazz, "I", new Class[0]),
                HookKit.constBool(xp, feature, "appupdate.d.I -> false", false));
    }

    private static void hookUpdateInfo(XposedModule xp, ClassLoader cl, Feature feature) {
        Class<?> clazz = HookKit.findClass(xp, feature, cl, "com.netease.cloudmusic.appupdate.meta.UpdateInfo", "UpdateInfo");
        if (clazz == null) {
            return;
        }
        // getNeedPopUp and getForceUpdate both return false, so neither the update popup flag nor
        // the forced-update flag is reported as set.
        HookKit.install(xp, feature, "UpdateInfo#getNeedPopUp", HookKit.findMethod(xp, feature, clazz, "getNeedPopUp", new Class[0]),
                HookKit.constBool(xp, feature, "UpdateInfo.getNeedPopUp -> Boolean.FALSE", false));
        HookKit.install(xp, feature, "UpdateInfo#getForceUpdate", HookKit.findMethod(xp, feature, clazz, "getForceUpdate", new Class[0]),
                HookKit.constBool(xp, feature, "UpdateInfo.getForceUpdate -> Boolean.FALSE", false));
    }

    /**
     * Runs the four hook groups in a fixed order. Each failure is logged with its group name and
     * does not stop the groups after it.
     */
    public static void install(XposedModule xp, ClassLoader cl) {
        Feature feature = Feature.UPDATE_DIALOG;
        try {
            hookCMUpdateConfig(xp, cl, feature);
        } catch (Throwable t) {
            HookKit.error(xp, feature.id + " CMUpdateConfig hook failed", t);
        }
        try {
            hookUpdateD(xp, cl, feature);
        } catch (Throwable t2) {
            HookKit.error(xp, feature.id + " appupdate.d hook failed", t2);
        }
        try {
            hookUpdateInfo(xp, cl, feature);
        } catch (Throwable t3) {
            HookKit.error(xp, feature.id + " UpdateInfo hook failed", t3);
        }
        try {
            hookFw0E(xp, cl, feature);
        } catch (Throwable t4) {
            HookKit.error(xp, feature.id + " fw0.e hook failed", t4);
        }
    }
}

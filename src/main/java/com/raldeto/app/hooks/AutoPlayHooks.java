/*
 * Disables autoplay by forcing several settings and check methods to return false and by rewriting
 * the autoplay config object. Each target class is found through HookKit and hooked in its own try
 * block, so one missing class or method only skips that hook. lv0.j#e gets a HookInterceptor with
 * selector 2. disableAutoPlayConfig is an interceptor body that lets the original run and then
 * returns a copy of the result's type built with both flags false.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class AutoPlayHooks {

    private AutoPlayHooks() {
    }

    public static void install(XposedModule module, ClassLoader cl) {
        Feature feature = Feature.AUTOPLAY;

        try {
            Class<?> settingActivity = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity",
                    "SettingActivity", "V8");
            if (settingActivity != null) {
                // Quiet lookup: a null result skips this hook without logging an error.
                Method v8 = HookKit.findMethodQuiet(settingActivity, "V8");
                if (v8 != null) {
                    HookKit.install(module, feature, "SettingActivity#V8", v8,
                            HookKit.constBool(module, feature, "SettingActivity.V8 -> " + false, false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " SettingActivity hook failed", t);
        }

        try {
            Class<?> nj = HookKit.findClass(module, feature, cl,
                    "com.netease.cloudmusic.utils.jn", "jn",
                    "m0");
            if (nj != null) {
                Method m0 = HookKit.findMethodQuiet(nj, "m0");
                if (m0 != null) {
                    HookKit.install(module, feature, "jn#m0", m0,
                            HookKit.constBool(module, feature, "jn.m0 -> " + false, false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " jn hook failed", t);
        }

        try {
            Class<?> td = HookKit.findClass(module, feature, cl,
                    "tt0.d", "tt0.d");

            if (td != null) {
                // a and d are looked up independently, so either one can be hooked without the
                // other.
                Method a = HookKit.findMethodQuiet(td, "a");
                if (a != null) {
                    HookKit.install(module, feature, "tt0.d#a", a,
                            HookKit.constBool(module, feature, "tt0.d.a -> " + false, false));
                }
                Method d = HookKit.findMethodQuiet(td, "d");
                if (d != null) {
                    HookKit.install(module, feature, "tt0.d#d", d,
                            HookKit.constBool(module, feature, "tt0.d.d -> " + false, false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " tt0.d hook failed", t);
        }

        try {
            Class<?> vt0r = HookKit.findClass(module, feature, cl,
                    "vt0.r", "vt0.r");
            if (vt0r != null) {
                Method j = HookKit.findMethodQuiet(vt0r, "j");
                if (j != null) {
                    HookKit.install(module, feature, "vt0.r#j", j,
                            HookKit.constBool(module, feature, "vt0.r.j -> " + false, false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " vt0.r hook failed", t);
        }

        try {
            Class<?> acfgClass = HookKit.findClass(module, feature, cl,
                    "lv0.j",
                    "AutoPlayConfig");
            if (acfgClass != null) {
                // Exact lookup first, then any method named e.
                Method getter = HookKit.findMethodQuiet(acfgClass, "e");
                if (getter == null) {
                    getter = HookKit.findByNameQuiet(acfgClass, "e");
                }
                if (getter != null) {
                    HookKit.install(module, feature, "lv0.j#e", getter,
                            new HookInterceptor(module, feature, 2));
                }
            }
        } catch (Throwable t) {
            HookKit.error(module, feature.id + " lv0.j hook failed", t);
        }
    }

    public static Object disableAutoPlayConfig(XposedModule module, Feature feature,
            XposedInterface.Chain chain) {
        // The original runs first, because its result's runtime class is needed to build the
        // replacement; a null result passes through unchanged.
        Object original = chain.proceed();
        if (original == null) {
            return null;
        }
        try {
            // Replace the result with a new instance built from (false, false).
            Class<?> cls = original.getClass();
            // Requires a declared constructor taking two primitive booleans; setAccessible allows
            // a private one.
            Constructor<?> ctor = cls.getDeclaredConstructor(boolean.class, boolean.class);
            ctor.setAccessible(true);
            Object disabled = ctor.newInstance(Boolean.FALSE, Boolean.FALSE);
            HookKit.hit(module, feature, "lv0.j.e -> AutoPlayConfig(false, false)");
            return disabled;
        } catch (Throwable t) {
            // The inner catch only fires if logging the construction failure itself throws.
            try {
                HookKit.error(module, feature.id + " construct AutoPlayConfig failed", t);
            } catch (Throwable t2) {
                HookKit.error(module, feature.id + " intercept error lv0.j#e", t2);
            }
        }

        // On any construction failure the caller gets the untouched original config.
        return original;
    }
}

/*
 * Suppresses pop-up hints and guide bubbles in the host app. It hooks maybeDisplayHint on a fixed
 * list of hint view classes and replaces each call with interceptDisplayHint's result. It also
 * makes checkAndShowYouthDialog on class nr2.c return false. Every class is hooked in its own try,
 * so a class or method absent from this host build is skipped without affecting the others.
 */
package com.raldeto.app.hooks;

import android.content.Context;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class HintHooks {

    private HintHooks() {
    }

    /**
     * Returns in place of the original: Boolean.FALSE when maybeDisplayHint returns boolean or
     * Boolean, otherwise null, which suits a void method. If logging or the return type check
     * throws, the error is logged and the original runs.
     */
    public static Object interceptDisplayHint(XposedModule m, Feature feat, String tag,
                                               Method method, XposedInterface.Chain chain) {
        try {
            HookKit.hit(m, feat, tag + ".maybeDisplayHint intercepted");
            Class<?> ret = method.getReturnType();
            if (ret == boolean.class || ret == Boolean.class) {
                return Boolean.FALSE;
            }
            return null;
        } catch (Throwable t) {
            HookKit.error(m, feat.id + " intercept error " + tag + "#maybeDisplayHint", t);
            return chain.proceed();
        }
    }

    /**
     * 一次性拦截多个 hint view 类的 {@code maybeDisplayHint(...)}: boolean 返回值给 false, 其余给 null.
     */
    public static void install(XposedModule m, ClassLoader cl) {
        final Feature feat = Feature.HINTS;
        final String[] hintClasses = {
                "com.netease.cloudmusic.main.hint.push.PushGuideHintView",
                "com.netease.cloudmusic.module.hint.view.ScoreHintDialogView",
                "com.netease.cloudmusic.discovery.view.module.music.v3.vipcard.HintVipNormalRenewalDialogueView",
                "com.netease.cloudmusic.module.hint.view.LiveLocalPushHintView",
                "com.netease.cloudmusic.main.hint.BottomTabGuideBubbleNativeView",
        };
        // One try per class keeps a failure in one hint view from stopping the hooks on the
        // remaining ones.
        for (String fqn : hintClasses) {
            try {
                // Keeps the text after the last dot, so "...push.PushGuideHintView" gives
                // "PushGuideHintView"; a name without a dot stays whole, since -1 + 1 is 0.
                String tag = fqn.substring(fqn.lastIndexOf('.') + 1);
                Class<?> c = HookKit.findClass(m, feat,
                        cl, fqn, tag);
                if (c == null) continue;
                // The lookup is by name alone; whichever overload it returns is the one hooked,
                // and a class without the method is skipped.
                Method mm = HookKit.findByNameQuiet(c, "maybeDisplayHint");
                if (mm == null) continue;
                String tagStr = tag;
                HookKit.install(m, feat, tag + "#maybeDisplayHint", mm, new InterceptHook(m, feat, tagStr, mm));
            } catch (Throwable t) {
                HookKit.error(m, feat.id + " " + fqn + " hook failed", t);
            }
        }

        // nr2.c.checkAndShowYouthDialog(Context) -> false
        try {
            Class<?> c = HookKit.findClass(m, feat,
                    cl, "nr2.c", "checkAndShowYouthDialog");
            if (c != null) {
                // Prefers the exact (Context) signature and falls back to a lookup by name alone
                // when that signature is absent.
                Method mm = HookKit.findMethodQuiet(c, "checkAndShowYouthDialog", Context.class);
                if (mm == null) mm = HookKit.findByNameQuiet(c, "checkAndShowYouthDialog");
                if (mm != null) {
                    HookKit.install(m, feat, "nr2.c#checkAndShowYouthDialog", mm, HookKit.constBool(m, feat, "nr2.c.checkAndShowYouthDialog -> false", false));
                }
            }
        } catch (Throwable t) {
            HookKit.error(m, feat.id + " nr2.c hook failed", t);
        }
    }
}

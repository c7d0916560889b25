/*
 * Makes the host's Banner.isAdBanner always report false, so no banner is treated as an ad.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Feature;

import io.github.libxposed.api.XposedModule;

/**
 * Feed 流广告(Banner).
 */
public final class FeedAdHooks {

    private FeedAdHooks() {
    }

    public static void install(XposedModule m, ClassLoader cl) {
        final Feature feat = Feature.FEED_AD;
        // A missing class or method is handled inside HookKit; any other exception is logged with
        // the feature id.
        try {
            Class<?> c = HookKit.findClass(m, feat, cl, "com.netease.cloudmusic.meta.Banner",
                    "isAdBanner", "adLogId", "Banner");
            if (c != null) {
                HookKit.install(m, feat, "Banner#isAdBanner", HookKit.findMethod(m, feat, c, "isAdBanner"),
                        HookKit.constBool(m, feat, "Banner.isAdBanner -> false", false));
            }
        } catch (Throwable t) {
            HookKit.error(m, feat.id + " Banner hook failed", t);
        }
    }
}

/*
 * Installs no hooks; install ignores its arguments.
 */
package com.raldeto.app.hooks;

import com.raldeto.app.Config;

import io.github.libxposed.api.XposedModule;

public final class DrawerHooks {

    private DrawerHooks() {
    }

    public static void install(XposedModule m, ClassLoader cl, Config cfg) {
        // 空实现: 当前不安装任何 hook
    }
}

/*
 * Hooker that makes a boolean host method answer true while FullScreenHooker reports a local
 * background, recording a hit labelled kc or oc. Otherwise it proceeds and returns the original
 * result unchanged.
 */
package app.hook2;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * MyMusicProxyFragment#kc()Z / #oc()Z, which tell whether the page shows a custom background:
 * true while the module has a background image, otherwise the original answer.
 */
public final class ProxyFragmentHooker implements XposedInterface.Hooker {
    public final XposedModule module;
    public final boolean isKc;

    public ProxyFragmentHooker(XposedModule module, boolean isKc) {
        this.module = module;
        this.isKc = isKc;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // The check runs on every call, so adding or removing the background takes effect without
        // hooking again.
        if (!FullScreenHooker.hasLocalBackground()) {
            return chain.proceed();
        }
        HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND, (isKc ? "proxy kc" : "proxy oc") + " -> custom background");
        return Boolean.TRUE;
    }
}

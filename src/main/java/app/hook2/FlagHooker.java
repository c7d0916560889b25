/*
 * An Xposed hooker that answers each intercepted call with a fixed boolean and returns without
 * calling chain.proceed. Every call first records a throttled hit, keyed by the target's label
 * plus the tag's first word.
 */
package app.hook2;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

public final class FlagHooker implements XposedInterface.Hooker {
    public final XposedModule module;
    public final HookTarget hookInfo;
    public final String tag;
    public final boolean returnTrue;
    public final String label;
    public final String key;

    public FlagHooker(XposedModule module, HookTarget hookInfo, String tag, boolean returnTrue) {
        this.module = module;
        this.hookInfo = hookInfo;
        this.tag = tag;
        this.returnTrue = returnTrue;
        this.label = HookHelper.tagOf(hookInfo);
        // Built once so intercept does no string work per call. Tags that share a first word share
        // one throttle key.
        this.key = this.label + "|" + HookHelper.firstWord(tag);
    }

    public final Object intercept(XposedInterface.Chain chain) {
        String tag = this.tag;
        String label = this.label;
        XposedModule module = this.module;
        try {
            HookHelper.recordHitThrottled(
                module, hookInfo, label, this.key, tag);
        } catch (Throwable th) {
            // A failure while recording is only logged, and the fixed result is still returned.
            HookHelper.logError(module, label + " intercept error " + tag, th);
        }
        return returnTrue ? Boolean.TRUE : Boolean.FALSE;
    }
}

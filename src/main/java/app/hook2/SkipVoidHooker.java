/*
 * Stops the hooked method from running: each call records a throttled hit and then returns null
 * without calling chain.proceed, so the original body never executes.
 */
package app.hook2;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * Same short-circuit as NullReturnHooker: records a throttled hit and returns null without running
 * the original method. Errors go through HookHelper.logError.
 */
public final class SkipVoidHooker implements XposedInterface.Hooker {

    public final XposedModule module;
    public final HookTarget hookInfo;
    public final String tag;

    public final String label;

    public final String key;

    public SkipVoidHooker(XposedModule xposedModule, HookTarget hookTarget, String str) {
        this.module = xposedModule;
        this.hookInfo = hookTarget;
        this.tag = str;
        this.label = HookHelper.tagOf(hookTarget);
        // The throttling key joins the label and the tag's first word with a pipe, so two tags on
        // one target that start with the same word share one key.
        this.key = this.label + "|" + HookHelper.firstWord(str);
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        String str = this.tag;
        String label = this.label;
        XposedModule xposedModule = this.module;
        // A failure while recording is logged and swallowed, so the hooked call still returns null
        // and does not throw into the host code.
        try {
            HookHelper.recordHitThrottled(
                xposedModule,
                hookInfo,
                label,
                key,
                str);
        } catch (Throwable th) {
            HookHelper.logError(xposedModule, label + " intercept error " + str, th);
        }
        return null;
    }
}

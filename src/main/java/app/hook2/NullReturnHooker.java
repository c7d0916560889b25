/*
 * Hooker that replaces the hooked call with a null result. Each interception records a throttled
 * hit for this target, keyed by the target id and the first word of the tag. Because chain.proceed
 * is never called, the original method body does not run. A failure while recording is logged at
 * ERROR and the hook still returns null.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * Short-circuits the hooked call: records a throttled hit and returns null without proceeding the
 * chain.
 */
public final class NullReturnHooker implements XposedInterface.Hooker {
    public final RaldeToModule module;
    public final HookTarget hookInfo;
    public final String tag;
    public final String label;
    public final String key;

    public NullReturnHooker(RaldeToModule xposedModule, HookTarget hookInfo, String s) {
        this.module = xposedModule;
        this.hookInfo = hookInfo;
        this.tag = s;
        // Uses the target's label field directly rather than HookHelper.tagOf.
        this.label = hookInfo.id;
        // The key joins the label and the first word of the tag with '|', so hookers on one target
        // whose tags share a first word pass the same key.
        this.key = this.label + "|" + HookHelper.firstWord(s);
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        String tag = this.tag;
        String label = this.label;
        XposedModule module = this.module;
        try {
            HookHelper.recordHitThrottled(module, hookInfo, label, this.key, tag);
        } catch (Throwable th) {
            module.log(Log.ERROR, "RaldeTo", label + " intercept error " + tag, th);
        }
        return null;
    }
}

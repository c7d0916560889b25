/*
 * Replaces or wraps three view-related methods, chosen by `caseId`. Case 0 skips the original call
 * and returns null. Case 1 hides the holder's item view and returns null without binding. Both
 * fall back to the original call only if recording or hiding throws. The default case records a
 * diagnostic failure and always runs the original, logging and rethrowing anything it throws.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;
import app.hook.DiagReporter;
import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

public final class MiscViewHooker implements XposedInterface.Hooker {

          public final RaldeToModule module;

          public final HookTarget feature;

          public final int caseId;

    public MiscViewHooker(RaldeToModule module, HookTarget feature, int caseId) {
        this.caseId = caseId;
        this.module = module;
        this.feature = feature;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {

        switch (this.caseId) {
            case 0:
                Object adFlags;
                try {
                    HookHelper.recordHit(this.module, this.feature, "utils.h2.d -> null");
                    adFlags = null;
                } catch (Throwable e) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error utils.h2#d", e);
                    // Falls back to the real method only when recording the hit failed.
                    adFlags = chain.proceed();
                }
                return adFlags;
            case 1:
                Object flagObj;
                try {
                    HookHelper.recordHit(this.module, this.feature, "CommentLiveViewHolder.onBindViewHolder suppressed");
                    // `getThisObject` is the bound view-holder instance whose item view is hidden.
                    AdHooks.hideItemView(this.module, this.feature, chain.getThisObject());
                    flagObj = null;
                } catch (Throwable t) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error CommentLiveViewHolder#onBindViewHolder", t);
                    flagObj = chain.proceed();
                }
                return flagObj;
            default:
                String failKey = this.feature.id;
                try {
                    // A failure while recording is only logged, so the original call below still
                    // runs.
                    DiagReporter.recordFailure(this.feature);
                } catch (Throwable ex) {
                    this.module.log(Log.ERROR, "RaldeTo", failKey + " intercept error RNSearchAdViewManger#hideAllViews", ex);
                }
                try {
                    return chain.proceed();
                } catch (Throwable proceedErr) {
                    this.module.log(Log.ERROR, "RaldeTo", failKey + " proceed error RNSearchAdViewManger#hideAllViews", proceedErr);
                    // Rethrowing keeps the caller's view of the original exception unchanged.
                    throw proceedErr;
                }
        }
    }
}

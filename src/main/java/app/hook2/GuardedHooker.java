/*
 * Suppresses parts of the host UI through one shared intercept that switches on the kind given at
 * construction. On their normal path, kinds 0 and 1 and the default never call the original
 * method. They record a hit through HookHelper and return an empty list or null. Kind 2 is the
 * only kind that lets the host method run, and it then closes the receiving dialog by reflection.
 * Failures are logged with the hook target's id. Only kind 0 falls back to the original call on
 * error, and kind 2 rethrows host exceptions.
 */
package app.hook2;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raldeto.app.RaldeToModule;
import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Shared hooker for several suppression hook sites, selected by {@link #kind}:
 * <ul>
 *   <li>0: LivePromotion's listFromJson returns an empty list;</li>
 *   <li>1: the hooked item view is hidden;</li>
 *   <li>2: the dialog is dismissed once onActivityCreated has run;</li>
 *   <li>any other value: onCreateView returns null.</li>
 * </ul>
 */
public final class GuardedHooker implements XposedInterface.Hooker {

    public final int kind;
    public final RaldeToModule module;
    public final HookTarget hookInfo;
    public final String hookName;

    public GuardedHooker(
        @NonNull RaldeToModule module,
        @NonNull HookTarget hookInfo,
        @NonNull String hookName,
        int kind
    ) {
        this.kind = kind;
        this.module = module;
        this.hookInfo = hookInfo;
        this.hookName = hookName;
    }

    @Override
    public @Nullable Object intercept(@NonNull XposedInterface.Chain chain) throws Throwable {
        switch (kind) {
            case 0:
                // Replace the parsed promotion list with an empty one; on error
                // fall back to the original call.
                try {
                    // If recording the hit throws, the catch runs the original listFromJson, so
                    // the host still gets its parsed list.
                    HookHelper.recordHitTagged(module, hookInfo, hookName, "LivePromotion.listFromJson -> emptyList");
                    return new ArrayList<>();
                } catch (Throwable t) {
                    module.log(Log.ERROR, "RaldeTo",
                        hookInfo.id.concat(" intercept error LivePromotion#listFromJson"), t);
                    return chain.proceed();
                }

            case 1:
                try {
                    HookHelper.recordHit(module, hookInfo, hookName + " suppressed, itemView GONE");
                    AdHooks.hideViewReceiver(module, hookInfo, chain.getThisObject());
                } catch (Throwable t) {
                    module.log(Log.ERROR, "RaldeTo", hookInfo.id + " intercept error " + hookName, t);
                }
                // Returns null whether or not hiding succeeded, so the original method is skipped
                // either way.
                return null;

            case 2:
                return dismissOnHostCreated(chain);

            default:
                try {
                    HookHelper.recordHit(module, hookInfo, hookName.concat(".onCreateView -> null"));
                } catch (Throwable t) {
                    module.log(Log.ERROR, "RaldeTo",
                        hookInfo.id + " intercept error " + hookName + "#onCreateView", t);
                }
                // onCreateView never runs here, and null is returned even when recording the hit
                // fails.
                return null;
        }
    }

    // Runs the original onActivityCreated, then calls dismissAllowingStateLoss()
    // on the dialog by reflection.
    @Nullable
    private Object dismissOnHostCreated(@NonNull XposedInterface.Chain chain) throws Throwable {
        String targetName = hookInfo.id;
        Object result = null;
        try {
            // The original onActivityCreated must finish before the dismiss. Its exception is
            // logged and rethrown, so the host sees the same failure and no dismiss is attempted.
            result = chain.proceed();
        } catch (Throwable t) {
            module.log(
                Log.ERROR,
                "RaldeTo",
                targetName + " host error in " + hookName + "#onActivityCreated",
                t
            );
            throw t;
        }
        Object host = chain.getThisObject();
        if (host != null) {
            try {
                // getMethod finds only public methods, inherited ones included. A missing method
                // therefore ends in the WARN branch below rather than failing the hook.
                Method dismiss = host.getClass().getMethod("dismissAllowingStateLoss");
                dismiss.setAccessible(true);
                dismiss.invoke(host);
                // Recorded only after the invoke returns without throwing.
                HookHelper.recordHit(module, hookInfo, hookName.concat(".dismissAllowingStateLoss"));
            } catch (Throwable t) {
                module.log(
                    Log.WARN,
                    "RaldeTo",
                    targetName + " dismiss failed " + hookName + ": " + t.getMessage()
                );
            }
        }
        // The host's own result is returned whether or not the dismiss worked.
        return result;
    }
}

/*
 * Intercepts a group lookup keyed by the call's first argument. A forced group for that key is
 * logged and returned without running the original. Otherwise the original runs, its result goes
 * to AbTestHooks.observe with the source "startup", and the result is returned unchanged.
 */
package app.hook2;

import com.raldeto.app.RaldeToModule;

import io.github.libxposed.api.XposedInterface;

/**
 * StartupABManager#getGroup(String): a forced group for the key is returned instead of the
 * original; otherwise the original result is observed and returned.
 */
public final class StartupGroupHooker implements XposedInterface.Hooker {
    public final RaldeToModule module;
    public final int mode;

    public StartupGroupHooker(RaldeToModule module, int mode) {
        this.module = module;
        this.mode = mode;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // If there are no arguments or the first is not a String, key is null and is still passed
        // to the lookup and to observe.
        Object arg = chain.getArgs().isEmpty() ? null : chain.getArg(0);
        String key = arg instanceof String ? (String) arg : null;
        String forced = AbTestHooks.lookupForcedGroup(key);
        if (forced != null) {
            AbTestHooks.logForceKey(module, key, forced);
            return forced;
        }
        Object result = chain.proceed();
        AbTestHooks.observe(module, key, result instanceof String ? (String) result : null, "startup", null);
        return result;
    }
}

/*
 * Runs the hooked host method first, then replaces a List result with the subset that
 * ChannelTabFilter.filterChannels keeps for the top_channels_keep setting. The mode fixed at
 * construction only changes how target is read. In modes 0 and 1 it is a Class whose simple name,
 * joined with the method name, labels the hit. In any other mode it is a String label. The
 * original result is returned when filterChannels returns null, the result is not a List, or
 * filtering throws. Exceptions from the host call itself are not caught.
 */
package app.hook2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Filters channel lists returned by hooked methods against the
 * {@code top_channels_keep} setting.
 *
 * <p>Mode 0 hooks {@code getNowChannelItems} and mode 1 {@code getCurrentRes};
 * in both {@link #target} is the hooked class.  In any other mode
 * {@link #target} is the hook name used for logging.</p>
 */
public final class ChannelFilterHooker implements XposedInterface.Hooker {

    /**
     * Not checked against target: the casts in intercept assume a Class for modes 0 and 1 and a
     * String for every other value.
     */
    public final int mode;
    public final XposedModule module;
    public final RemoteConfig config;
    public final Serializable target;

    public ChannelFilterHooker(@NonNull XposedModule module, @NonNull RemoteConfig config, @NonNull Serializable target, int mode) {
    this.mode = mode;
    this.module = module;
    this.config = config;
    this.target = target;
    }

    @Override
    public @Nullable Object intercept(@NonNull XposedInterface.Chain chain) throws Throwable {
        switch (mode) {
            case 0: {
                Object result = chain.proceed();
                try {
                    Set<String> keepSet = config.getKeepList("top_channels_keep");
                    // Built after proceed on every call; e.g. target Foo.class gives
                    // "Foo#getNowChannelItems" for the hit and log messages.
                    String hookName = ((Class<?>) target).getSimpleName() + "#getNowChannelItems";
                    if (result instanceof List) {
                        List<Object> replaced = ChannelTabFilter.filterChannels(
                            module, keepSet, (List<Object>) result, hookName
                        );
                        // null means filterChannels skipped the list because the keep set or list
                        // was empty, nothing matched, or nothing was removed, so the host's own
                        // list passes through.
                        if (replaced != null) return replaced;
                    }
                } catch (Throwable t) {
                    HookHelper.logError(module, "UI-04 intercept error getNowChannelItems", t);
                }
                return result;
            }
            case 1: {
                Object result = chain.proceed();
                try {
                    Set<String> keepSet = config.getKeepList("top_channels_keep");
                    String hookName = ((Class<?>) target).getSimpleName() + "#getCurrentRes";
                    if (result instanceof List) {
                        List<Object> replaced = ChannelTabFilter.filterChannels(
                            module, keepSet, (List<Object>) result, hookName
                        );
                        if (replaced != null) return replaced;
                    }
                } catch (Throwable t) {
                    HookHelper.logError(module, "UI-04 intercept error getCurrentRes", t);
                }
                return result;
            }
            default: {
                // Cast before proceed and outside the try, so in this branch a non-String target
                // throws before the host method runs.
                final String classSuffix = (String) target;
                XposedModule moduleLog = this.module;
                Object result = chain.proceed();
                try {
                    if (result instanceof List) {
                        List<Object> replaced = ChannelTabFilter.filterChannels(
                            moduleLog,
                            config.getKeepList("top_channels_keep"),
                            (List<Object>) result,
                            classSuffix
                        );
                        if (replaced != null) return replaced;
                    }
                } catch (Throwable t) {
                    HookHelper.logError(moduleLog, "UI-04 intercept error " + classSuffix, t);
                }
                return result;
            }
        }
    }
}

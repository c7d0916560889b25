/*
 * Rewrites either the string result or the first channel-list argument of a hooked host call,
 * depending on which constructor built the hooker. The Method constructor sets kind 0: intercept
 * lets the call run, then passes the string result to HomeBlockFilter.filterCachedBlocks. It
 * passes with it a key from HomeBlockFilter.cachedStringOf and the first string argument. The
 * String constructor sets kind 1: for the "hc" tag it first stores a TabLayout argument in
 * ChannelTabFilter's shared weak reference, then delegates to ChannelTabFilter.interceptFilter
 * with the top_channels_keep set.
 */
package app.hook2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Hooker with two modes.
 *
 * <p>Kind 0: {@link #target} is a {@link Method}; the string returned by the
 * hooked call is run through the {@code home_blocks_filter} block filter.</p>
 *
 * <p>Any other kind: {@link #target} is a method name of BaseArkV3Fragment; for
 * the {@code "hc"} tag the TabLayout argument is remembered, then the channel
 * list argument is filtered against {@code top_channels_keep}.</p>
 */
public final class BlockFilterHooker implements XposedInterface.Hooker {

    public final int kind;
    public final @NonNull XposedModule module;
    public final @NonNull RemoteConfig config;
    public final @NonNull String tag;
    public final @NonNull Object target;

    public BlockFilterHooker(
        @NonNull String tag,
        @NonNull XposedModule module,
        @NonNull RemoteConfig config,
        @NonNull String target
    ) {
        // Fixed at 1 here, and intercept treats every kind other than 0 as the BaseArkV3Fragment
        // path, so target must be a method-name String.
        kind = 1;
        this.tag = tag;
        this.module = module;
        this.config = config;
        this.target = target;
    }

    @Override
    public @Nullable Object intercept(@NonNull XposedInterface.Chain chain) throws Throwable {
        switch (kind) {
            case 0: {
                XposedModule moduleLog = this.module;
                RemoteConfig cfg = this.config;
                // The original call runs outside the try, so a host exception propagates unchanged
                // and only filtering errors are caught below.
                Object result = chain.proceed();
                try {
                    if (result instanceof String) {
                        Set<String> keepWords = cfg.getKeepList("home_blocks_filter");
                        // An empty keep set skips filtering and the unmodified result is returned.
                        if (!keepWords.isEmpty()) {
                            Method method = (Method) target;

                            String typeKey = HomeBlockFilter.cachedStringOf(method, chain.getThisObject());
                            List<Object> args = chain.getArgs();
                            // Falls back to an empty string when there is no first argument or it
                            // is not a String; e.g. args [42] give "".
                            Object pageCode = (args != null && !args.isEmpty() && args.get(0) instanceof String) ? args.get(0) : "";
                            return HomeBlockFilter.filterCachedBlocks(moduleLog, cfg, typeKey, pageCode instanceof String ? (String) pageCode : "", (String) result);
                        }
                    }
                } catch (Throwable t) {
                    HookHelper.logError(moduleLog, "UI-03 intercept error " + tag, t);
                }
                return result;
            }
            default: {
                if ("hc".equals(tag)) {
                    List<Object> args = chain.getArgs();
                    if (args != null) {
                        for (Object arg : args) {
                            // Matched by class-name suffix, and only the first matching argument
                            // is stored.
                            if (arg != null && arg.getClass().getName().endsWith("TabLayout")) {
                                ChannelTabFilter.tabLayoutRef = new WeakReference<>(arg);
                                break;
                            }
                        }
                    }
                }

                Set<String> keepList = config.getKeepList("top_channels_keep");

                // The String cast holds only for objects built by the tag-first constructor.
                return ChannelTabFilter.interceptFilter(
                    module, keepList, chain, "BaseArkV3Fragment#" + (String) target
                );
            }
        }
    }

    /**
     * Sets kind 0, so target is the Method handed to HomeBlockFilter.cachedStringOf in intercept.
     */
    public BlockFilterHooker(@NonNull RemoteConfig config, @NonNull Method target, @NonNull XposedModule module, @NonNull String tag) {
        kind = 0;
        this.config = config;
        this.target = target;
        this.module = module;
        this.tag = tag;
    }
}

package app.hook2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Filters home top-channel lists down to the configured keep set and keeps
 * the state needed for later cleanup: the titles of removed channels, the
 * TabLayout and the last kept list.
 */
public abstract class ChannelTabFilter {

    public ChannelTabFilter() {}

    // One-shot flags so each diagnostic is logged at most once per process.
    public static final AtomicBoolean emptyWarned = new AtomicBoolean(false);
    public static final AtomicBoolean noMatchWarned = new AtomicBoolean(false);
    public static final AtomicBoolean fallbackWarned = new AtomicBoolean(false);

    // Titles of the channels removed by the last partial filtering pass.
    public static final Set<String> removedTitles = Collections.synchronizedSet(new HashSet<>());

    // Set while a partially filtered channel list is in effect.
    public static volatile boolean filtering = false;

    // TabLayout captured from the hooked fragment, held weakly so it is not leaked.
    @SuppressWarnings("WeakerAccess")
    public static volatile WeakReference<Object> tabLayoutRef = new WeakReference<>(null);
    // The last kept channel list produced by filterChannels.
    public static volatile WeakReference<List<Object>> keptChannelsRef = new WeakReference<>(null);
    public static final AtomicBoolean titleWarned = new AtomicBoolean(false);
    public static final AtomicBoolean resetWarned = new AtomicBoolean(false);

    /**
     * Calls {@code tabLayout.removeTab(tab)} through a cached reflective lookup.
     *
     * @return {@code true} if the call succeeded.
     */
    public static boolean invokeRemoveTab(Object tabLayout, Object tab) {
        // A null layout or tab returns false without any lookup.
        if (tabLayout == null || tab == null) return false;
        Class<?> cls = tabLayout.getClass();
        Class<?> tabCls = tab.getClass();
        // The key uses the runtime class of both arguments, so each tab class gets its own entry.
        // The trailing "*" makes this key differ from the bare buildCacheKey result.
        String cacheKey = HookHelper.buildCacheKey(cls, "removeTab", new Class<?>[] {tabCls}) + "*";
        Object cached = HookHelper.memberCache.get(cacheKey);
        if (cached == null) {
            // The shared cache is emptied all at once at 512 entries rather than trimmed.
            if (HookHelper.memberCache.size() >= 512) HookHelper.memberCache.clear();
            Method found = null;
            try {
                // getMethods lists only public methods, inherited ones included. The first
                // removeTab whose parameter accepts the tab's class is used.
                for (Method m : cls.getMethods()) {
                    if (m.getName().equals("removeTab") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(tabCls)) {
                        m.setAccessible(true);
                        found = m;
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            // A miss is cached as missingSentinel so the scan is not repeated. putIfAbsent keeps
            // an entry that another thread stored first.
            HookHelper.memberCache.putIfAbsent(cacheKey, (found != null) ? found : HookHelper.missingSentinel);
            // Re-read so that this call uses whichever entry won.
            cached = HookHelper.memberCache.get(cacheKey);
        }
        if (cached != HookHelper.missingSentinel) {
            Method remove = (Method) cached;
            try {
                remove.invoke(tabLayout, tab);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Keeps only the channels whose title, channel code, code or name is in
     * {@code keepSet}.
     *
     * @return {@code null} when filtering should be skipped (caller keeps the
     *     original list); the kept channels otherwise.
     */
    public static @Nullable List<Object> filterChannels(
        XposedModule module,
        Set<String> keepSet,
        List<Object> channels,
        String hookName
    ) {
        FilterResult result;
        // A null or empty keep set, or no channels, resets all filter state and makes the caller
        // keep its list.
        if (keepSet == null || keepSet.isEmpty() || channels == null || channels.isEmpty()) {
            reset();
            // keepSetEmpty is true only for the keep-set case, so an empty channel list logs no
            // warning.
            result = new FilterResult(null, false, keepSet == null || keepSet.isEmpty(), 0);

        } else {
            ArrayList<Object> keeplist = new ArrayList<>(channels.size());
            HashSet<String> tmp = new HashSet<>();
            int resolveMiss = 0;

            for (Object item : channels) {
                String title = null;

                // Keep the item if any of its title candidates is in keepSet.
                String[] methods = {"getTitle", "getChannelCode", "getCode", "getName"};
                // Getters are tried in order and the first trimmed value found in keepSet decides.
                // Null values are skipped, and null items are never kept.
                if (item != null && keepSet != null && !keepSet.isEmpty()) {
                    for (String m : methods) {
                        Object o = HookHelper.invokeMethodNoArgs(m, item);
                        if (o != null) {
                            String t = o.toString().trim();
                            if (keepSet.contains(t)) {
                                title = t;
                                break;
                            }
                        }
                    }
                }
                if (title != null && keepSet != null && keepSet.contains(title)) {
                    keeplist.add(item);
                    continue;
                }

                // Remember the removed item's title; count items without one.
                String rt = HookHelper.readTitle(item);
                if (rt != null) tmp.add(rt); else resolveMiss++;
            }

            // If nothing matched, the original list is left alone rather than emptying the tabs,
            // and the no-match sample is logged.
            if (keeplist.isEmpty()) {
                reset();
                result = new FilterResult(null, true, false, resolveMiss);

            } else if (keeplist.size() >= channels.size()) {
                // Nothing removed.  Keep the filter state only when the host
                // passes back the list this filter produced last time.
                if (keptChannelsRef.get() != channels) {
                    reset();
                }
                // A null kept list here makes the caller keep its own list unchanged.
                result = new FilterResult(null, false, false, resolveMiss);

            } else {
                // Clear and refill under the set's lock so readers never see a
                // half-updated set.
                synchronized (removedTitles) {
                    removedTitles.clear();
                    removedTitles.addAll(tmp);
                }
                filtering = true;
                // Example: from 10 channels with 3 kept, removedTitles gets up to 7 titles and the
                // caller receives the new 3-item list. The stored list is later compared by
                // identity.
                keptChannelsRef = new WeakReference<>(keeplist);

                result = new FilterResult(keeplist, false, false, resolveMiss);
            }
        }

        // Logged once per process, on the first pass with unresolved removed items, in whichever
        // branch that occurs.
        if (result.unresolvedCount > 0 && titleWarned.compareAndSet(false, true)) {
            HookHelper.logNotice(module,
                "UI-04 " + hookName + " could not resolve title for " + result.unresolvedCount
                + " removed item(s); addTab fallback may miss them");
        }
        if (result.kept == null) {
            if (result.keepSetEmpty) {
                 if (emptyWarned.compareAndSet(false, true)) {
                     HookHelper.logInfoPlain(module, "UI-04 top_channels_keep is empty; filtering skipped");
                 }
            } else if (result.noMatch) {
                 // Log up to 8 sample titles once when nothing matched.
                 if (noMatchWarned.compareAndSet(false, true)) {
                     StringBuilder sb = new StringBuilder("[");
                     // Example: 20 channels give 8 samples and 3 channels give 3. A null title is
                     // appended as "null".
                     int lim = Math.min(channels.size(), 8);
                     for (int si = 0; si < lim; si++) {
                         if (si > 0) sb.append(',');
                         sb.append(HookHelper.readTitle(channels.get(si)));
                     }
                     HookHelper.logNotice(module, "UI-04 keepSet=" + keepSet + " matched no tab title; sample=" + sb.append(']').toString());
                 }
            }
            return null;
        } else {
            // A hit is recorded only when a filtered list is returned, for example
            // "...#getCurrentRes filtered from 10 to 3".
            HookHelper.recordHit(module, HookTarget.TOP_CHANNELS, new StringBuilder(hookName).append(" filtered from ").append(channels.size()).append(" to ").append(result.kept.size()).toString());
            return result.kept;
        }
    }

    /**
     * Filters the first argument of the hooked call when it is a channel list
     * and proceeds with the substituted arguments.  Filtering errors are logged
     * and ignored; errors from proceed are logged and rethrown.
     */
    @Nullable
    public static Object interceptFilter(
        @NonNull XposedModule module,
        Set<String> keepSet,
        XposedInterface.Chain chain,
        String hookName
    ) throws Throwable {
        Object[] substitutedArgs = null;
        try {
            List<Object> args = chain.getArgs();
            // Only the first argument is filtered; the other arguments are passed through as they
            // are.
            if (args != null && !args.isEmpty() && args.get(0) instanceof List) {
                List<Object> replaced = filterChannels(module, keepSet, (List<Object>) args.get(0), hookName);
                if (replaced != null) {
                    // toArray gives a new array, so replacing element 0 does not touch the list
                    // from getArgs.
                    substitutedArgs = args.toArray();
                    substitutedArgs[0] = replaced;
                }
            }
        } catch (Throwable t) {
            HookHelper.logError(module, "UI-04 intercept error " + hookName, t);
        }
        try {
            // proceed runs exactly once. After a filtering error it runs with the original
            // arguments.
            return (substitutedArgs != null) ? chain.proceed(substitutedArgs) : chain.proceed();
        } catch (Throwable t) {
            HookHelper.logError(module, "UI-04 proceed error " + hookName, t);
            throw t;
        }
    }

    /**
     * Clears the removed titles and the last kept list.
     */
    public static void reset() {
        // The lock keeps this clear from interleaving with the clear-and-refill in filterChannels.
        synchronized (removedTitles) { removedTitles.clear(); }
        filtering = false;
        // After a reset the identity check in filterChannels never matches, so the next pass that
        // removes nothing resets again.
        keptChannelsRef = new WeakReference<>(null);
    }

}

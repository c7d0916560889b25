/*
 * Implements one interceptor whose behaviour is chosen by `caseId` at construction:
 * bottom-navigation tabs, home-page blocks and top channel tabs are each filtered against keep
 * lists read from `RemoteConfig`. Cases 0–4 first call `DiagReporter.recordFailure` for their
 * target on every call. Case 0 rewrites the call's first argument before the original method runs.
 * The other cases let the original run and then filter its return value, or hand the chain to
 * `ChannelTabFilter`. Filter errors are caught and logged, and the unfiltered value is used
 * instead. Errors thrown by `chain.proceed` itself are not caught here.
 */
package app.hook2;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class FilterHooker implements XposedInterface.Hooker {
          public final RemoteConfig config;
          public final XposedModule module;
          public final int caseId;

    public FilterHooker(XposedModule module, RemoteConfig config, int caseId) {
        this.caseId = caseId;
        this.module = module;
        this.config = config;
    }

    /**
     * This two-argument constructor always selects case 4, the home block-list filter.
     */
    public FilterHooker(RemoteConfig config, XposedModule module) {
        this.caseId = 4;
        this.config = config;
        this.module = module;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {

        switch (this.caseId) {
            case 0:
                DiagReporter.recordFailure(HookTarget.BOTTOM_NAV);
                // Replace the tab list passed as first argument when the filter changed it
                Object[] newArgs = null;
                // Only `chain.proceed` sits outside this try, so a filter failure still runs the
                // original call with its own arguments.
                try {
                    List<?> args = chain.getArgs();
                    if (args != null && !args.isEmpty() && args.get(0) instanceof List) {
                        List<?> tabs = (List<?>) args.get(0);
                        List<?> filteredTabs = BottomNavFilter.filterTabs(this.module, this.config, tabs, "tf0.o$a#y");
                        // `filterTabs` returns the same instance when it changed nothing, so
                        // identity is enough to tell whether a replacement is needed.
                        if (filteredTabs != tabs) {
                            // The arguments are copied into a fresh array so that only index 0
                            // differs from the call's arguments.
                            newArgs = args.toArray();
                            newArgs[0] = filteredTabs;
                        }
                    }
                } catch (Throwable t) {
                    HookHelper.logError(this.module, "UI-05 intercept error tf0.o$a#y", t);
                }
                return newArgs != null ? chain.proceed(newArgs) : chain.proceed();
            case 1:
                DiagReporter.recordFailure(HookTarget.BOTTOM_NAV);
                // The original runs first. Only a `List` result is filtered, and any other return
                // type passes through unchanged.
                Object resultTabs = chain.proceed();
                if (resultTabs instanceof List) {
                    try {
                        resultTabs = BottomNavFilter.filterTabs(this.module, this.config, (List<?>) resultTabs, "th0.h#h");
                    } catch (Throwable t) {
                        HookHelper.logError(this.module, "UI-05 intercept error th0.h#h", t);
                    }
                }
                return resultTabs;
            case 2:
                DiagReporter.recordFailure(HookTarget.HOME_BLOCKS);
                Object resultA = chain.proceed();
                try {
                    if (resultA instanceof String) {
                        resultA = HomeBlockFilter.filterBlockCodeOrder(this.module, this.config, (String) resultA);
                    }
                } catch (Throwable t) {
                    HookHelper.logError(this.module, "UI-03 filter blockCodeOrderList failed", t);
                }
                return resultA;
            case 3:
                DiagReporter.recordFailure(HookTarget.HOME_BLOCKS);
                Object resultB = chain.proceed();
                try {
                    if (resultB instanceof List) {
                        resultB = HomeBlockFilter.filterResources(this.module, this.config, (List<?>) resultB);
                    }
                } catch (Throwable t) {
                    HookHelper.logError(this.module, "UI-03 filter resources failed", t);
                }
                return resultB;
            case 4:
                XposedModule xposedModule = this.module;
                HookTarget blocksFilter = HookTarget.HOME_BLOCKS;
                DiagReporter.recordFailure(blocksFilter);
                Object resultC = chain.proceed();
                try {
                    if (resultC instanceof List) {
                        // When the set is null or empty, nothing is scanned and the original list
                        // is returned.
                        Set<String> allow = this.config.getKeepList("home_blocks_filter");
                        if (allow != null && !allow.isEmpty()) {
                            List<?> listC = (List) resultC;
                            ArrayList<Object> out = new ArrayList<>(listC.size());
                            int removed = 0;
                            String firstElement = null;
                            for (Object o : listC) {
                                // Remembers the class name of the first non-null element, used
                                // only in the no-match log line.
                                if (o != null && firstElement == null) {
                                    firstElement = o.getClass().getName();
                                }
                                String code = null;
                                if (o != null) {
                                    Object rawCode = HookHelper.invokeMethodNoArgs("getBlockCode", o);
                                    if (rawCode != null) {
                                        code = rawCode.toString();
                                    }
                                }
                                // Elements whose block code is in the set are dropped and counted.
                                // Null elements and elements without a code are kept. Example:
                                // five blocks, two of whose codes are in the set, give a
                                // three-element `out` and "filtered 2 blocks".
                                if (code != null && allow.contains(code)) {
                                    removed++;
                                } else {
                                    out.add(o);
                                }
                            }
                            // A new list is returned only when something was removed. Otherwise
                            // the original instance is returned.
                            if (removed > 0) {
                                HookHelper.recordHit(xposedModule, blocksFilter, "getBlockList filtered " + removed + " blocks");
                                return out;
                            }
                            // The no-match scan log is throttled under the key "blockList" so that
                            // repeated calls don't flood the log.
                            if (HomeBlockFilter.allowLogThrottled("blockList")) {
                                HookHelper.logInfoPlain(xposedModule, "UI-03 getBlockList scan size=" + listC.size() + " first=" + firstElement + " no-match");
                            }
                        }
                    }
                } catch (Throwable t) {
                    HookHelper.logError(xposedModule, "UI-03 intercept error getBlockList", t);
                }
                return resultC;
            case 5:
                Set<String> tabAllow = this.config.getKeepList("top_channels_keep");
                // Case 5 and the default case both pass the whole chain to `ChannelTabFilter`,
                // which decides how to proceed. They differ only in the tag.
                return ChannelTabFilter.interceptFilter(this.module, tabAllow, chain, "dr.h#T0");
            case 6:
                Object resultD = chain.proceed();
                try {
                    if (resultD instanceof List) {
                        Set<String> allowTabs = this.config.getKeepList("top_channels_keep");
                        List<?> filtered = ChannelTabFilter.filterChannels(this.module, allowTabs, (List<Object>) resultD, "getTabDataList");
                        // A null from `filterChannels` means the original list is kept.
                        if (filtered != null) {
                            return filtered;
                        }
                    }
                } catch (Throwable t) {
                    HookHelper.logError(this.module, "UI-04 intercept error getTabDataList", t);
                }
                return resultD;
            default:
                Set<String> keepTabsD = this.config.getKeepList("top_channels_keep");
                return ChannelTabFilter.interceptFilter(this.module, keepTabsD, chain, "arkview.ArkFragment#refreshAdapterData");
        }
    }
}

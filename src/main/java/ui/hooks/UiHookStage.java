/*
 * Installs Xposed method hooks into a host app's classes, in groups chosen by the integer variant
 * each instance holds. applyHooks switches on that value: 13 hooks bottom-navigation targets, 14
 * hooks home block data and MMKV string reads, 15 runs five background installers, and any other
 * value hooks the home top-tab classes. For each target it resolves the class through HookHelper,
 * finds the method, and attaches a hooker object. Each class is tried in its own try/catch, so one
 * failure is logged and the remaining hooks are still attempted. Each branch ends by calling
 * DiagReporter.toggleAvailability for its HookTarget, and the same type also acts as a
 * window-insets listener.
 */
package ui.hooks;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.raldeto.app.dexkit.DexKitAnchors;

import app.galnelio.ConfigRegistry;
import app.galnelio.TargetSpec;
import app.galnelio.VersionConfig;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;

import app.hook2.BlockFilterHooker;
import app.hook2.ChannelFilterHooker;
import app.hook2.FilterHooker;
import app.hook2.FlagHooker;
import app.hook2.HomeBlockFilter;
import app.hook2.HookHelper;
import app.hook2.HookInstallTask;
import app.hook2.MineBackgroundHelper;
import app.hook2.RuntimeHooker;

import hookapi.HookProvider;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;


/**
 * Implements two unrelated callbacks: HookProvider's applyHooks, which depends on variant, and the
 * insets listener, which ignores variant.
 */
public final class UiHookStage implements OnApplyWindowInsetsListener, HookProvider {
    public static final UiHookStage HOME_TAB_HOOK;
    public static final UiHookStage HOME_TAB_HOOK_ALT;
    public static final UiHookStage HOME_TAB_HOOK_FOURTH;
    public static final UiHookStage HOME_TAB_HOOK_SECOND;
    public static final UiHookStage HOME_TAB_HOOK_THIRD;
    /**
     * Picks the branch applyHooks runs. It is fixed at construction, so one instance always
     * installs the same group of hooks.
     */
    public final int variant;

    static {
        // The five shared instances carry variants 0 through 4. The switch has no case for any of
        // these, so each of them runs the default top-tab branch.
        HOME_TAB_HOOK = new UiHookStage(0);
        HOME_TAB_HOOK_ALT = new UiHookStage(1);
        HOME_TAB_HOOK_SECOND = new UiHookStage(2);
        HOME_TAB_HOOK_THIRD = new UiHookStage(3);
        HOME_TAB_HOOK_FOURTH = new UiHookStage(4);
    }

    public UiHookStage(int i) {
        this.variant = i;
    }

    @Override
    public void applyHooks(XposedModule module, ClassLoader classLoader, RemoteConfig config) {
        // Only 13, 14 and 15 have their own cases. Every other int, including negatives, falls to
        // default, so callers that want those groups must construct an instance with that exact
        // number.
        switch (this.variant) {
            default:
                // Every hook and diagnostic in this branch is recorded under TOP_CHANNELS. The
                // closing toggleAvailability therefore covers the whole top-tab group.
                HookTarget hookTarget = HookTarget.TOP_CHANNELS;
                try {
                    Class tabInfoClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo", true, null);
                    if (tabInfoClass != null) {
                        Method canDeleteMethod = HookHelper.findMethodAndReport(module, hookTarget, "HomeTopTabInfo#getCanDelete", tabInfoClass, "getCanDelete");
                        if (canDeleteMethod != null) {
                            // FlagHooker is built with the constant true, so getCanDelete is
                            // pinned to that value. The same applies to getCanDrag below. Each is
                            // hooked separately, so a missing getCanDelete does not stop the
                            // getCanDrag hook.
                            HookHelper.hookMethod(module, hookTarget, "HomeTopTabInfo#getCanDelete", canDeleteMethod, new FlagHooker(module, hookTarget, "HomeTopTabInfo.getCanDelete -> true", true), true);
                        }
                        Method canDragMethod = HookHelper.findMethodAndReport(module, hookTarget, "HomeTopTabInfo#getCanDrag", tabInfoClass, "getCanDrag");
                        if (canDragMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, "HomeTopTabInfo#getCanDrag", canDragMethod, new FlagHooker(module, hookTarget, "HomeTopTabInfo.getCanDrag -> true", true), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 HomeTopTabInfo hook failed", error);
                }
                try {
                    Class tabExtraClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra", true, null);
                    if (tabExtraClass != null) {
                        // The lookup asks for a zero-argument getNowChannelItems. The report key
                        // is built from the resolved class's simple name, so both TabExtra classes
                        // here produce the same "TabExtra#getNowChannelItems" label.
                        Method itemsMethod = HookHelper.findMethodAndReport(module, hookTarget, tabExtraClass.getSimpleName() + "#getNowChannelItems", tabExtraClass, "getNowChannelItems", new Class[0]);
                        if (itemsMethod != null) {
                            // Mode 0 of ChannelFilterHooker is shared by both TabExtra variants.
                            // The UserSettingDTO hooks below use mode 1, and ArkFragmentV2 uses
                            // mode 2.
                            HookHelper.hookMethod(module, hookTarget, tabExtraClass.getSimpleName() + "#getNowChannelItems", itemsMethod, new ChannelFilterHooker(module, config, tabExtraClass, 0), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra hook failed", error);
                }
                try {
                    // This is a second TabExtra in another package. Both are tried independently,
                    // so whichever ones exist in the loaded app get hooked, which may be both, one
                    // or neither.
                    Class newTabExtraClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.newframework.model.TabExtra", true, null);
                    if (newTabExtraClass != null) {
                        Method itemsMethod = HookHelper.findMethodAndReport(module, hookTarget, newTabExtraClass.getSimpleName() + "#getNowChannelItems", newTabExtraClass, "getNowChannelItems", new Class[0]);
                        if (itemsMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, newTabExtraClass.getSimpleName() + "#getNowChannelItems", itemsMethod, new ChannelFilterHooker(module, config, newTabExtraClass, 0), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 com.netease.cloudmusic.discovery.view.newframework.model.TabExtra hook failed", error);
                }
                try {
                    Class settingClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.module.hometoptab.model.UserSettingDTO", true, null);
                    if (settingClass != null) {
                        Method currentResMethod = HookHelper.findMethodAndReport(module, hookTarget, settingClass.getSimpleName() + "#getCurrentRes", settingClass, "getCurrentRes", new Class[0]);
                        if (currentResMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, settingClass.getSimpleName() + "#getCurrentRes", currentResMethod, new ChannelFilterHooker(module, config, settingClass, 1), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 com.netease.cloudmusic.discovery.view.module.hometoptab.model.UserSettingDTO hook failed", error);
                }
                try {
                    // This is the v2 UserSettingDTO. It gets the same getCurrentRes hook and mode
                    // 1 as the first one, so the two packages are filtered identically.
                    Class settingV2Class = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.module.hometoptab.v2.UserSettingDTO", true, null);
                    if (settingV2Class != null) {
                        Method currentResMethod = HookHelper.findMethodAndReport(module, hookTarget, settingV2Class.getSimpleName() + "#getCurrentRes", settingV2Class, "getCurrentRes", new Class[0]);
                        if (currentResMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, settingV2Class.getSimpleName() + "#getCurrentRes", currentResMethod, new ChannelFilterHooker(module, config, settingV2Class, 1), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 com.netease.cloudmusic.discovery.view.module.hometoptab.v2.UserSettingDTO hook failed", error);
                }
                try {
                    // Unlike most lookups here, this one passes a DexKitAnchors entry instead of
                    // null as the last argument to resolveClass.
                    Class drhClass = HookHelper.resolveClass(module, hookTarget, classLoader, "dr.h", true, DexKitAnchors.DR_H);
                    if (drhClass != null) {
                        // The first attempt requires exactly one List parameter under the literal
                        // name T0. The fallback that follows accepts any single-parameter method
                        // with the mapped name and does not check its parameter type.
                        Method t0Method = HookHelper.findMethodAndReport(module, hookTarget, "dr.h#T0", drhClass, "T0", new Class[]{List.class});
                        if (t0Method == null) {
                            // Fall back to the resolved name with a single parameter
                            t0Method = HookHelper.findMethodByArity(module, hookTarget, "dr.h#T0", drhClass, HookHelper.resolveMappedName(drhClass, "T0"), 1);
                        }
                        if (t0Method != null) {
                            // FilterHooker codes differ per target (5 here, 6 and 7 for the
                            // fragment hooks). The hooker must be given the code that matches the
                            // method it wraps.
                            HookHelper.hookMethod(module, hookTarget, "dr.h#T0", t0Method, new FilterHooker(module, config, 5), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 dr.h hook failed", error);
                }
                try {
                    Class fragmentClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.newframework.BaseArkV3Fragment", true, null);
                    if (fragmentClass != null) {
                        Method tabDataListMethod = HookHelper.findMethodAndReport(module, hookTarget, "BaseArkV3Fragment#getTabDataList", fragmentClass, "getTabDataList");
                        if (tabDataListMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, "BaseArkV3Fragment#getTabDataList", tabDataListMethod, new FilterHooker(module, config, 6), true);
                        }
                        // For each of the three names, every declared overload whose first
                        // parameter is exactly List is hooked. A parameter declared as a List
                        // subtype or as Collection does not match. The label carries the arity, so
                        // two overloads become, for example, "Tc(1)" and "Tc(2)", which keeps
                        // their report keys distinct.
                        for (String name : new String[]{"Tc", "Lc", "hc"}) {
                            String resolvedName = HookHelper.resolveMappedName(fragmentClass, name);
                            for (Method method : fragmentClass.getDeclaredMethods()) {
                                if (method.getName().equals(resolvedName)) {
                                    Class<?>[] parameterTypes = method.getParameterTypes();
                                    if (parameterTypes.length != 0 && parameterTypes[0] == List.class) {
                                        // Declared methods may be non-public. Access is opened
                                        // before hooking, and this is done only for the overloads
                                        // that matched.
                                        method.setAccessible(true);
                                        String label = name + "(" + parameterTypes.length + ")";
                                        HookHelper.hookMethod(module, hookTarget, "BaseArkV3Fragment#" + label, method, new BlockFilterHooker(name, module, config, label), true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 BaseArkV3Fragment hook failed", error);
                }
                try {
                    Class fragmentV2Class = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.newframework.ArkFragmentV2", true, null);
                    if (fragmentV2Class != null) {
                        // Both getter names are tried in turn. Unlike the other
                        // ChannelFilterHooker uses, this one gets a label string instead of a
                        // Class, with mode 2.
                        for (String name : new String[]{"getTabDataList", "getTabData"}) {
                            Method tabDataMethod = HookHelper.findMethodAndReport(module, hookTarget, "ArkFragmentV2#" + name, fragmentV2Class, name);
                            if (tabDataMethod != null) {
                                HookHelper.hookMethod(module, hookTarget, "ArkFragmentV2#" + name, tabDataMethod, new ChannelFilterHooker(module, config, "ArkFragmentV2#" + name, 2), true);
                            }
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 ArkFragmentV2 hook failed", error);
                }
                try {
                    Class arkFragmentClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.discovery.view.arkview.ArkFragment", true, null);
                    if (arkFragmentClass != null) {
                        // The lookup asks for refreshAdapterData with exactly one List parameter,
                        // so overloads with other signatures are not picked up.
                        Method refreshMethod = HookHelper.findMethodAndReport(module, hookTarget, "arkview.ArkFragment#refreshAdapterData", arkFragmentClass, "refreshAdapterData", List.class);
                        if (refreshMethod != null) {
                            HookHelper.hookMethod(module, hookTarget, "arkview.ArkFragment#refreshAdapterData", refreshMethod, new FilterHooker(module, config, 7), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 arkview.ArkFragment hook failed", error);
                }
                try {
                    Class tabLayoutClass = HookHelper.resolveClass(module, hookTarget, classLoader, "com.netease.cloudmusic.theme.ui.tab.MusicTabLayout", true, null);
                    if (tabLayoutClass != null) {
                        Method fallbackAddTab = null;
                        Method exactAddTab = null;
                        // Prefer addTab(tab, int, boolean); otherwise the first (tab, boolean) or (tab) overload
                        for (Method candidate : tabLayoutClass.getDeclaredMethods()) {
                            if (candidate.getName().equals("addTab")) {
                                Class<?>[] parameterTypes = candidate.getParameterTypes();
                                // Only overloads whose first parameter type name ends in
                                // "MusicTabLayout$k" are considered. Other addTab overloads are
                                // skipped entirely.
                                if (parameterTypes.length != 0 && parameterTypes[0].getName().endsWith("MusicTabLayout$k")) {
                                    if (parameterTypes.length == 3 && parameterTypes[1] == Integer.TYPE && parameterTypes[2] == Boolean.TYPE) {
                                        exactAddTab = candidate;
                                        // The three-argument match ends the scan at once, so it
                                        // wins no matter where it appears.
                                        break;
                                    } else if (fallbackAddTab == null && parameterTypes.length == 2 && parameterTypes[1] == Boolean.TYPE) {
                                        fallbackAddTab = candidate;
                                    } else if (fallbackAddTab == null && parameterTypes.length == 1) {
                                        fallbackAddTab = candidate;
                                    }
                                }
                            }
                        }
                        Method addTab = exactAddTab != null ? exactAddTab : fallbackAddTab;
                        if (addTab == null) {
                            // When no overload qualifies, a false flag is recorded instead of a
                            // hook, and the branch continues to the toggle below.
                            DiagReporter.recordFlag(hookTarget, "MusicTabLayout#addTab target not found", false);
                        } else {
                            addTab.setAccessible(true);
                            String label = "addTab(" + addTab.getParameterTypes().length + ")";
                            // RuntimeHooker gets code 4 and the arity label, so reports show
                            // "addTab(3)", "addTab(2)" or "addTab(1)" depending on which overload
                            // was chosen.
                            HookHelper.hookMethod(module, hookTarget, "MusicTabLayout#" + label, addTab, new RuntimeHooker(module, 4, label), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-04 MusicTabLayout hook failed", error);
                }
                // This runs after all the try blocks above, whether or not any of them succeeded.
                DiagReporter.toggleAvailability(hookTarget);
                break;
            case 14:
                // The app class loader is stored in HomeBlockFilter's static field before any hook
                // in this branch is installed.
                HomeBlockFilter.appClassLoader = classLoader;
                HookTarget blockTarget = HookTarget.HOME_BLOCKS;
                try {
                    Class containerClass = HookHelper.resolveClass(module, blockTarget, classLoader, "com.netease.cloudmusic.dsl.container.data.MixContainerData", true, null);
                    if (containerClass != null) {
                        Method orderListMethod = HookHelper.findMethodAndReport(module, blockTarget, "MixContainerData#getBlockCodeOrderList", containerClass, "getBlockCodeOrderList");
                        if (orderListMethod != null) {
                            // The block order list and the resources list are hooked with
                            // different FilterHooker codes (2 and 3). Either one can be installed
                            // without the other.
                            HookHelper.hookMethod(module, blockTarget, "MixContainerData#getBlockCodeOrderList", orderListMethod, new FilterHooker(module, config, 2), true);
                        }
                        Method resourcesMethod = HookHelper.findMethodAndReport(module, blockTarget, "MixContainerData#getResources", containerClass, "getResources");
                        if (resourcesMethod != null) {
                            HookHelper.hookMethod(module, blockTarget, "MixContainerData#getResources", resourcesMethod, new FilterHooker(module, config, 3), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-03 MixContainerData hook failed", error);
                }
                try {
                    Class blockDataClass = HookHelper.resolveClass(module, blockTarget, classLoader, "com.netease.cloudmusic.discovery.data.meta.DiscoveryBlockData", true, null);
                    if (blockDataClass != null) {
                        // This uses resolveHookMethod rather than findMethodAndReport, and
                        // FilterHooker's (config, module) constructor instead of a numeric code.
                        Method blockListMethod = HookHelper.resolveHookMethod(module, blockTarget, blockDataClass, "getBlockList");
                        if (blockListMethod != null) {
                            HookHelper.hookMethod(module, blockTarget, "DiscoveryBlockData#getBlockList", blockListMethod, new FilterHooker(config, module), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-03 DiscoveryBlockData hook failed", error);
                }
                try {
                    Class mmkvClass = HookHelper.resolveClass(module, blockTarget, classLoader, "com.tencent.mmkv.MMKV", true, null);
                    if (mmkvClass != null) {
                        Method mmapIdMethod = null;
                        try {
                            // A missing mmapID method is swallowed here and null is passed on to
                            // every hookMmkvMethod call. The MMKV hooks are still attempted
                            // without it.
                            mmapIdMethod = mmkvClass.getMethod("mmapID", new Class[0]);
                        } catch (Throwable ignored) {
                        }
                        // Three separate read entry points are hooked: decodeString with a default
                        // value, decodeString without one, and getString with a default value.
                        // Each is a separate call with its own parameter list.
                        HomeBlockFilter.hookMmkvMethod(module, config, mmkvClass, mmapIdMethod, "decodeString", new Class[]{String.class, String.class});
                        HomeBlockFilter.hookMmkvMethod(module, config, mmkvClass, mmapIdMethod, "decodeString", new Class[]{String.class});
                        HomeBlockFilter.hookMmkvMethod(module, config, mmkvClass, mmapIdMethod, "getString", new Class[]{String.class, String.class});
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-03 MMKV hook failed", error);
                }
                DiagReporter.toggleAvailability(blockTarget);
                break;
            case 15:
                // This target is used only for the closing toggleAvailability. The installers
                // themselves receive just the module and class loader.
                HookTarget backgroundTarget = HookTarget.MINE_BACKGROUND;
                // Five installers run in a fixed sequence, each labelled and given its own
                // HookInstallTask code from 0 to 4.
                MineBackgroundHelper.runInstaller(module, "native", new HookInstallTask(module, classLoader, 0));
                MineBackgroundHelper.runInstaller(module, "fullScreen", new HookInstallTask(module, classLoader, 1));
                MineBackgroundHelper.runInstaller(module, "proxy", new HookInstallTask(module, classLoader, 2));
                MineBackgroundHelper.runInstaller(module, "profileModel", new HookInstallTask(module, classLoader, 3));
                MineBackgroundHelper.runInstaller(module, "contentMask", new HookInstallTask(module, classLoader, 4));
                DiagReporter.toggleAvailability(backgroundTarget);
                break;
            case 13:
                HookTarget bottomTabTarget = HookTarget.BOTTOM_NAV;
                try {
                    Class settingActivityClass = HookHelper.resolveClass(module, bottomTabTarget, classLoader, "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity", true, null);
                    if (settingActivityClass != null) {
                        Method fmTabMethod = HookHelper.findMethodAndReport(module, bottomTabTarget, "SettingActivity#T8", settingActivityClass, "T8");
                        if (fmTabMethod != null) {
                            // Both SettingActivity methods are pinned to false by FlagHooker. Each
                            // is looked up and hooked independently.
                            HookHelper.hookMethod(module, bottomTabTarget, "SettingActivity#T8", fmTabMethod, new FlagHooker(module, bottomTabTarget, "SettingActivity.T8 (showFMAtBottomTab) -> false", false), true);
                        }
                        Method noteTabMethod = HookHelper.findMethodAndReport(module, bottomTabTarget, "SettingActivity#U8", settingActivityClass, "U8");
                        if (noteTabMethod != null) {
                            HookHelper.hookMethod(module, bottomTabTarget, "SettingActivity#U8", noteTabMethod, new FlagHooker(module, bottomTabTarget, "SettingActivity.U8 (showNoteAtBottomTab) -> false", false), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-05 SettingActivity hook failed", error);
                }
                // The class name for tf0.o$a comes from the first matching entry of the active config
                VersionConfig versionConfig = ConfigRegistry.activeConfig;
                String targetClassName = null;
                if (versionConfig != null) {
                    Iterator it = versionConfig.entries.iterator();
                    while (it.hasNext()) {
                        TargetSpec spec = (TargetSpec) it.next();
                        // The first entry with this id stops the scan even if it has no class
                        // names. In that case targetClassName stays null and the hook below is
                        // skipped without logging anything.
                        if ("UI-05/tf0.o$a#y".equals(spec.id)) {
                            String[] classNames = spec.classNames;
                            if (classNames != null && classNames.length != 0) {
                                targetClassName = classNames[0];
                            }
                            break;
                        }
                    }
                }
                // If there is no active config, no matching entry, or an empty class list, this
                // hook is silently not installed. The th0.h hook after it still runs.
                if (targetClassName != null) {
                    try {
                        Class targetClass = HookHelper.resolveClass(module, bottomTabTarget, classLoader, targetClassName, true, null);
                        if (targetClass != null) {
                            // The fallback lookup is given the expected shape void y(List,
                            // boolean), so a candidate method is compared against that return type
                            // and those parameter types.
                            Method yMethod = HookHelper.findMethodWithFallbacks(module, bottomTabTarget, targetClass, "y", Void.TYPE, new Class[]{List.class, Boolean.TYPE});
                            if (yMethod != null) {
                                HookHelper.hookMethod(module, bottomTabTarget, "tf0.o$a#y", yMethod, new FilterHooker(module, config, 0), true);
                            }
                        }
                    } catch (Throwable error) {
                        HookHelper.logError(module, "UI-05 tf0.o$a#y hook failed", error);
                    }
                }
                try {
                    // Like dr.h, this class is resolved with a DexKitAnchors entry supplied.
                    Class th0hClass = HookHelper.resolveClass(module, bottomTabTarget, classLoader, "th0.h", true, DexKitAnchors.TH0_H);
                    if (th0hClass != null) {
                        Method hMethod = HookHelper.findMethodAndReport(module, bottomTabTarget, "th0.h#h", th0hClass, "h");
                        if (hMethod != null) {
                            HookHelper.hookMethod(module, bottomTabTarget, "th0.h#h", hMethod, new FilterHooker(module, config, 1), true);
                        }
                    }
                } catch (Throwable error) {
                    HookHelper.logError(module, "UI-05 th0.h hook failed", error);
                }
                // This is reached after all three bottom-navigation attempts, including when the
                // config-driven hook was skipped.
                DiagReporter.toggleAvailability(bottomTabTarget);
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Reads the insets for the type mask 519 and copies all four sides onto the view's
        // padding, replacing any padding the view had before.
        Insets systemInsets = insets.getInsets(519);
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        // The insets are returned unchanged rather than consumed, so children still receive them
        // after the parent pads itself.
        return insets;
    }
}

/*
 * Installs one numbered group of runtime method hooks into the host app's classes, and the group
 * is chosen by the index given at construction. install switches on that index and either runs the
 * steps inline or hands off to one private helper with the same four arguments. Each step resolves
 * a class, looks up a method by exact signature, then by looser fallbacks (arity, name only,
 * mapped name), and attaches a hooker such as FlagHooker, SkipVoidHooker, AdBlockHooker or
 * MiscViewHooker. Most steps sit in their own try/catch, so one failure is logged and the rest of
 * the group still runs. Some groups instead register a UiHookStage with RuntimeHooks and then call
 * installBootstrap.
 */
package app.hook2;

import android.content.ClipData;
import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.raldeto.app.RaldeToModule;
import com.raldeto.app.dexkit.DexKitAnchors;

import app.galnelio.ConfigRegistry;
import app.galnelio.HookTargets;
import app.galnelio.ProfileSpec;
import app.galnelio.VersionConfig;
import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;
import ui.hooks.UiHookStage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stateless installer apart from its index. The same instance can be installed again with a
 * different loader, config or target, and the branch it runs is fixed by hookIndex.
 */
public final class HookGroup implements HookInstaller {
    /**
     * Shared log tag for every message this class writes. The per-group codes such as "AD-01" or
     * "PV-05" are carried in the message text instead.
     */
    private static final String TAG = "RaldeTo";

    /**
     * Selects the switch branch in install. Values 0 through 28 each map to one group. Any other
     * value, negative ones included, falls to the default branch, which hooks the widget-add guide
     * and the two push-guide fragments.
     */
    public final int hookIndex;

    public HookGroup(int hookIndex) {
        this.hookIndex = hookIndex;
    }

    /**
     * Takes no action on the loader or target beyond bootstrapping. It registers the HOME_BLOCKS
     * stage with the remote config and then installs the bootstrap. Cases 1 and 3 and
     * registerMineHooks repeat this register-then-bootstrap pair, each with its own target and
     * stage number.
     */
    private void registerStartupHooks(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        RuntimeHooks.register(
            HookTarget.HOME_BLOCKS,
            new UiHookStage(14),
            config
        );
        // Runs after register, so the stage is already recorded when the bootstrap is installed
        // for this loader.
        RuntimeHooks.installBootstrap(module, loader);
    }

    /**
     * Ignores the target parameter and reports under STATISTIC_APM. Both StatisticImpl methods are
     * resolved inside one try. If hooking logApm throws, forceApmUpload is never reached.
     */
    private void hookStatisticApm(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.STATISTIC_APM;
        try {
            // The final argument is null here, while other calls pass a DexKitAnchors value in
            // that slot. The true before it is the same flag nearly every resolveClass call in
            // this class uses.
            Class<?> statisticCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.core.statistic.StatisticImpl", true, null);
            if (statisticCls != null) {
                // The one-parameter overload is tried first. If no logApm has arity 1, the lookup
                // falls back to any method of that name.
                Method method = HookHelper.findMethodByArity(module, HOOK_TARGET, "StatisticImpl#logApm", statisticCls, "logApm", 1);
                if (method == null) {
                    method = HookHelper.findMethodOrReport(module, statisticCls, "StatisticImpl#logApm", "logApm", HOOK_TARGET);
                }
                if (method != null) {
                    // The trailing true matches almost every hookMethod call in this class. Only
                    // the no-argument o() hook in case 8 passes false.
                    HookHelper.hookMethod(module, HOOK_TARGET, "StatisticImpl#logApm", method, new SkipVoidHooker(module, HOOK_TARGET, "StatisticImpl.logApm"), true);
                }
                // Reuses the variable, so the logApm result no longer matters here. forceApmUpload
                // is first looked up with an empty parameter list and then by name alone.
                method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "StatisticImpl#forceApmUpload", statisticCls, "forceApmUpload");
                if (method == null) {
                    method = HookHelper.findMethodOrReport(module, statisticCls, "StatisticImpl#forceApmUpload", "forceApmUpload", HOOK_TARGET);
                }
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "StatisticImpl#forceApmUpload", method, new SkipVoidHooker(module, HOOK_TARGET, "StatisticImpl.forceApmUpload"), true);
                }
            }
        } catch (Throwable t) {
            // One catch covers the class lookup and both hooks.
            module.log(Log.ERROR, TAG, "PV-04 StatisticImpl APM hook failed", t);
        }
    }

    /**
     * Handles two unrelated classes in separate try blocks under STATISTIC_LOG, so a failure on
     * StatisticImpl still lets the LogMonitorConfigManager hooks install.
     */
    private void hookStatisticLogs(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.STATISTIC_LOG;

        try {
            Class<?> statisticCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.core.statistic.StatisticImpl", true, null);
            if (statisticCls != null) {
                // Exact signature log(String, Object[]) first. If that misses, any two-argument
                // log is accepted.
                Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "StatisticImpl#log", statisticCls, "log", String.class, Object[].class);
                if (method == null) {
                    method = HookHelper.findMethodByArity(module, HOOK_TARGET, "StatisticImpl#log", statisticCls, "log", 2);
                }
                if (method != null) {
                    // AdBlockHooker is built from a mode number alone, with no HookTarget. log
                    // uses mode 11 and logJSON uses mode 12.
                    HookHelper.hookMethod(module, HOOK_TARGET, "StatisticImpl#log", method, new AdBlockHooker(module, 11), true);
                }
                // For logJSON the order is reversed compared with log: arity 2 is tried first and
                // the name-only lookup comes second.
                method = HookHelper.findMethodByArity(module, HOOK_TARGET, "StatisticImpl#logJSON", statisticCls, "logJSON", 2);
                if (method == null) {
                    method = HookHelper.findMethodOrReport(module, statisticCls, "StatisticImpl#logJSON", "logJSON", HOOK_TARGET);
                }
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "StatisticImpl#logJSON", method, new AdBlockHooker(module, 12), true);
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "PV-05 StatisticImpl hook failed", t);
        }

        // The active VersionConfig decides which of the four single-letter methods get hooked.
        try {
            Class<?> logMonitorCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager", true, null);
            if (logMonitorCls != null) {
                // A null activeConfig leaves classKnown false, so all four methods are hooked
                // without filtering.
                VersionConfig table = ConfigRegistry.activeConfig;
                String className = logMonitorCls.getName();
                boolean classKnown = false;
                if (table != null) {
                    // The labeled break stops at the first entry whose classNames include this
                    // class. Entries with a null classNames array are skipped, not treated as a
                    // match.
                    outer:
                    for (ProfileSpec spec : table.entries) {
                        String[] classNames = spec.classNames;
                        if (classNames == null) {
                            continue;
                        }
                        for (String name : classNames) {
                            if (className.equals(name)) {
                                classKnown = true;
                                break outer;
                            }
                        }
                    }
                }
                // 当前配置覆盖此类时，只挂钩配置中列出的方法。
                for (String m : new String[]{"b", "c", "d", "e"}) {
                    // table is non-null whenever classKnown is true, because classKnown is only
                    // set inside the table != null block. Example: the config lists the class and
                    // has entries only for "b" and "d". findEntry then returns null for "c" and
                    // "e", so only b and d are hooked. If the class is listed nowhere, all four
                    // are hooked.
                    if (classKnown && table.findEntry(logMonitorCls.getName(), m) == null) {
                        continue;
                    }
                    // Looks up each name without a parameter list, so whichever method the helper
                    // finds under that name gets hooked.
                    Method method = HookHelper.findMethodOrReport(module, logMonitorCls, "LogMonitorConfigManager#" + m, m, HOOK_TARGET);
                    if (method != null) {
                        // Each method that is hooked is forced to return false, and its label
                        // records the letter so each diagnostic stays distinct.
                        HookHelper.hookMethod(module, HOOK_TARGET, "LogMonitorConfigManager#" + m, method, new FlagHooker(module, HOOK_TARGET, "LogMonitorConfigManager." + m + " -> false", false), true);
                    }
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "PV-05 LogMonitorConfigManager hook failed", t);
        }
    }

    /**
     * Covers the update flow in four independent try blocks, all using the UPDATE_DIALOG target.
     * Each of the three AdHooks helpers takes only the module and loader and resolves its own
     * class.
     */
    private void hookUpdateDialog(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.UPDATE_DIALOG;

        try {
            Class<?> updateConfigCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.appupdate.CMUpdateConfig", true, null);
            if (updateConfigCls != null) {
                // Expects a no-argument method returning primitive boolean. The helper applies its
                // own fallbacks when that exact form is absent.
                Method method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, updateConfigCls, "hasNewVersion", Boolean.TYPE, new Class<?>[0]);
                // hasNewVersion is forced to false. Unlike most steps, this call is not guarded by
                // a null check on method.
                HookHelper.hookMethod(module, HOOK_TARGET, "CMUpdateConfig#hasNewVersion", method, new FlagHooker(module, HOOK_TARGET, "CMUpdateConfig.hasNewVersion -> false", false), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "UI-01 CMUpdateConfig hook failed", t);
        }

        try {
            // Runs even if the CMUpdateConfig block failed, because each helper call has its own
            // catch.
            AdHooks.hookAppUpdateChecker(module, loader);
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "UI-01 appupdate.d hook failed", t);
        }

        try {
            AdHooks.hookUpdateInfo(module, loader);
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "UI-01 UpdateInfo hook failed", t);
        }

        try {
            AdHooks.hookAppUpdateDialog(module, loader);
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "UI-01 fw0.e hook failed", t);
        }
    }

    /**
     * Uses the caller's target for both lookup and logging, and target.id doubles as the log
     * prefix.
     */
    private void hookClipDataItem(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        String LOG_TAG = target.id;
        try {
            Class<?> h2Cls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.utils.h2", true, null);
            if (h2Cls != null) {
                // Asks for d(Context) returning ClipData.Item. The fallbacks inside the helper can
                // return a method whose return type differs, which is why the type is checked
                // again below.
                Method method = HookHelper.findMethodWithFallbacks(module, target, h2Cls, "d", ClipData.Item.class, new Class<?>[]{Context.class});
                if (method != null) {
                    // Only an exact ClipData.Item return is hooked, with MiscViewHooker mode 0.
                    // Any other return type is logged as a warning and left untouched.
                    if (method.getReturnType() == ClipData.Item.class) {
                        HookHelper.hookMethod(module, target, "utils.h2#d", method, new MiscViewHooker(module, target, 0), true);
                    } else {
                        module.log(Log.WARN, TAG, LOG_TAG + " skip utils.h2#d: unexpected return " + method.getReturnType());
                    }
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " utils.h2 hook failed", t);
        }
    }

    /**
     * Uses the remote "startup_task_blocklist" when it is non-null and non-empty. Otherwise it
     * uses HookHelper.OPTIONAL_TASK_NAMES. config must be non-null.
     */
    private void hookStartupTasks(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        // The same keep-list key is read again in case 10, but each path falls back to a different
        // default set when the list is empty.
        Set<String> remote = config.getKeepList("startup_task_blocklist");
        Set<String> optional;
        if (remote != null && !remote.isEmpty()) {
            // Copies the remote set into a new HashSet before wrapping it. Later changes to the
            // config's set are then not seen by the four hookers that share it.
            optional = Collections.unmodifiableSet(new HashSet<String>(remote));
        } else {
            optional = HookHelper.optionalTaskNames;
        }

        try {
            // Returning early when the class is absent skips all four hooks. No warning is logged
            // here beyond what resolveClass reports.
            Class<?> taskCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.core.startup.StartupTask", true, null);
            if (taskCls == null) {
                return;
            }
            // All four hookers share the same optional set and differ only in mode 0 to 3. Each
            // method is hooked only if it has the return type passed here: boolean for
            // runOnUIThread, int for priority and runOnStage, and void for degradeInit.
            HookHelper.hookMethodIfReturns(module, target, taskCls, "runOnUIThread", "StartupTask#runOnUIThread", Boolean.TYPE, new StartupTaskHooker(module, target, optional, 0));
            HookHelper.hookMethodIfReturns(module, target, taskCls, "priority", "StartupTask#priority", Integer.TYPE, new StartupTaskHooker(module, target, optional, 1));
            HookHelper.hookMethodIfReturns(module, target, taskCls, "runOnStage", "StartupTask#runOnStage", Integer.TYPE, new StartupTaskHooker(module, target, optional, 2));
            HookHelper.hookMethodIfReturns(module, target, taskCls, "degradeInit", "StartupTask#degradeInit", Void.TYPE, new StartupTaskHooker(module, target, optional, 3));
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, target.id + " StartupTask hook failed", t);
        }
    }

    /**
     * Four independent blocks, all reported under AD_REPORT_JUMP whatever target was passed.
     */
    private void hookAdTasks(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.AD_REPORT_JUMP;

        try {
            // The only resolveClass in this helper that passes a DexKit anchor. The class can
            // therefore still be located when the name lookup fails.
            Class<?> adCloudReportTaskCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.AdCloudReportTask", true, DexKitAnchors.AD_CLOUD_REPORT_TASK);
            if (adCloudReportTaskCls != null) {
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, adCloudReportTaskCls, "execute");
                // execute is forced to return true.
                HookHelper.hookMethod(module, HOOK_TARGET, "AdCloudReportTask#execute", method, new FlagHooker(module, HOOK_TARGET, "AdCloudReportTask.execute -> true", true), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-03 AdCloudReportTask hook failed", t);
        }

        try {
            Class<?> bCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.ad.StartAppHelper$b", true, null);
            if (bCls != null) {
                // Scans declared methods only, so inherited overloads are ignored. Every overload
                // named startApp that returns boolean or Boolean is hooked and forced to false.
                for (Method m : bCls.getDeclaredMethods()) {
                    if ("startApp".equals(m.getName()) && (m.getReturnType() == Boolean.TYPE || m.getReturnType() == Boolean.class)) {
                        // Builds a distinct label per overload from simple parameter names.
                        // startApp(Context, String) becomes
                        // "StartAppHelper$b#startApp(Context,String)", and a no-argument overload
                        // becomes "...startApp()".
                        StringBuilder label = new StringBuilder("StartAppHelper$b#startApp(");
                        Class<?>[] params = m.getParameterTypes();
                        for (int i = 0; i < params.length; i++) {
                            // The comma is added before every parameter except the first, so the
                            // label has no trailing separator.
                            if (i > 0) {
                                label.append(',');
                            }
                            label.append(params[i].getSimpleName());
                        }
                        label.append(')');
                        HookHelper.hookMethod(module, HOOK_TARGET, label.toString(), m, new FlagHooker(module, HOOK_TARGET, "StartAppHelper$b.startApp -> false", false), true);
                    }
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-03 StartAppHelper$b hook failed", t);
        }

        try {
            Class<?> deeplinkPreCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.process.task.app.attach.AdExposureDeeplinkPreRequestTask", true, null);
            if (deeplinkPreCls != null) {
                // Both deeplink task classes have their init replaced by SkipVoidHooker. Each sits
                // in its own try, so one missing class does not block the other.
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, deeplinkPreCls, "init");
                HookHelper.hookMethod(module, HOOK_TARGET, "AdExposureDeeplinkPreRequestTask#init", method, new SkipVoidHooker(module, HOOK_TARGET, "AdExposureDeeplinkPreRequestTask.init"), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-03 AdExposureDeeplinkPreRequestTask hook failed", t);
        }

        try {
            Class<?> deeplinkCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.process.task.app.create.AdExposureDeeplinkTask", true, null);
            if (deeplinkCls != null) {
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, deeplinkCls, "init");
                HookHelper.hookMethod(module, HOOK_TARGET, "AdExposureDeeplinkTask#init", method, new SkipVoidHooker(module, HOOK_TARGET, "AdExposureDeeplinkTask.init"), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-03 AdExposureDeeplinkTask hook failed", t);
        }
    }

    /**
     * Uses the caller's target. newStyle and oldStyle go through hookMethodSkipVoid, while
     * hideAllViews gets a return-type check first.
     */
    private void hookSearchAdViews(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        String LOG_TAG = target.id;
        try {
            Class<?> searchAdViewMgrCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger", true, null);
            if (searchAdViewMgrCls != null) {
                HookHelper.hookMethodSkipVoid(module, searchAdViewMgrCls, "newStyle", "RNSearchAdViewManger#newStyle", target);
                HookHelper.hookMethodSkipVoid(module, searchAdViewMgrCls, "oldStyle", "RNSearchAdViewManger#oldStyle", target);

                Method method = HookHelper.resolveHookMethod(module, target, searchAdViewMgrCls, "hideAllViews");
                if (method != null) {
                    // Only a void hideAllViews is hooked, with MiscViewHooker mode 2.
                    if (method.getReturnType() == Void.TYPE) {
                        HookHelper.hookMethod(module, target, "RNSearchAdViewManger#hideAllViews", method, new MiscViewHooker(module, target, 2), true);
                    } else {
                        module.log(Log.WARN, TAG, LOG_TAG + " skip RNSearchAdViewManger#hideAllViews: unexpected return " + method.getReturnType());
                        // On a return-type mismatch, the warning log is followed by a DiagReporter
                        // entry and a message, both keyed by the same label.
                        DiagReporter.recordEntry(target, "rettype:RNSearchAdViewManger#hideAllViews", false, "RNSearchAdViewManger#hideAllViews");
                        DiagReporter.recordMessage(target, "RNSearchAdViewManger#hideAllViews", "返回类型不匹配 RNSearchAdViewManger#hideAllViews");
                    }
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " RNSearchAdViewManger hook failed", t);
        }

        // Both of these calls sit outside any try here. They still run after the block above
        // failed, but an exception they throw is not caught in this method.
        AdHooks.hookAdMethodE(module, target, loader, "com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemLargeView", "SearchAdItemLargeView");
        AdHooks.hookAdMethodE(module, target, loader, "com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemMediumView", "SearchAdItemMediumView");
    }

    /**
     * Hooks init on the first three names of AdHooks.taskClassNames. The array is indexed outside
     * the try, so it must hold at least three entries.
     */
    private void hookAdInitClasses(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        String LOG_TAG = target.id;
        String[] classNames = AdHooks.taskClassNames;

        for (int i = 0; i < 3; i++) {
            String className = classNames[i];
            try {
                // Keeps the text after the last occurrence of character code 46. When that
                // character is absent, lastIndexOf gives -1, so the offset becomes 0 and the whole
                // name is kept.
                String shortName = className.substring(className.lastIndexOf(46) + 1);
                Class<?> taskCls = HookHelper.resolveClass(module, target, loader, className, true, null);
                if (taskCls == null) {
                    // A missing class is logged as a warning and the loop moves on to the next
                    // name.
                    module.log(Log.WARN, TAG, LOG_TAG + " skip " + shortName + ": class not present in this build");
                } else {
                    HookHelper.hookMethodSkipVoid(module, taskCls, "init", shortName + "#init", target);
                }
            } catch (Throwable t) {
                module.log(Log.ERROR, TAG, LOG_TAG + " " + className + " hook failed", t);
            }
        }
    }

    /**
     * Fixed FEED_AD target. Banner.isAdBanner is forced to false.
     */
    private void hookBannerAd(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.FEED_AD;

        try {
            Class<?> bannerCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.meta.Banner", true, null);
            if (bannerCls != null) {
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, bannerCls, "isAdBanner");
                HookHelper.hookMethod(module, HOOK_TARGET, "Banner#isAdBanner", method, new FlagHooker(module, HOOK_TARGET, "Banner.isAdBanner -> false", false), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-06 Banner hook failed", t);
        }
    }

    /**
     * Four independent blocks under COMMENT_AD: adapter filtering, SpecialComment getters, Comment
     * tags and the VIP recommendation adapter.
     */
    private void hookCommentAd(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.COMMENT_AD;

        try {
            Class<?> commentAdapterCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.adapter.CommentAdapter", true, null);
            if (commentAdapterCls != null) {
                Class<?> entryCls = null;
                try {
                    // Loads the entry type without initializing it. A failure leaves entryCls
                    // null, which switches the lookup below to arity matching.
                    entryCls = Class.forName("com.netease.cloudmusic.meta.virtual.CommentListEntry", false, loader);
                } catch (Throwable ignored) {
                }
                // If the entry type resolved, y1 is matched by its exact single parameter.
                // Otherwise any one-argument y1 is used. In both cases AdBlockHooker mode 4 is
                // attached.
                Method method = entryCls != null
                        ? HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, commentAdapterCls, "y1", null, new Class<?>[]{entryCls}, null)
                        : HookHelper.findMethodByArity(module, HOOK_TARGET, "CommentAdapter#y1", commentAdapterCls, "y1", 1);
                HookHelper.hookMethod(module, HOOK_TARGET, "CommentAdapter#y1", method, new AdBlockHooker(module, 4), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-07 CommentAdapter hook failed", t);
        }

        try {
            Class<?> specialCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.meta.virtual.SpecialComment", true, null);
            if (specialCls != null) {
                // Each of the four getters is hooked through hookMethodReturnNull. A getter that
                // fails inside the helper does not stop the next call unless the helper throws.
                HookHelper.hookMethodReturnNull(module, HOOK_TARGET, specialCls, "getGeneralBanner");
                HookHelper.hookMethodReturnNull(module, HOOK_TARGET, specialCls, "getLiveRcmdList");
                HookHelper.hookMethodReturnNull(module, HOOK_TARGET, specialCls, "getVipRcmdList");
                HookHelper.hookMethodReturnNull(module, HOOK_TARGET, specialCls, "getConcertInfo");
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-07 SpecialComment hook failed", t);
        }

        try {
            Class<?> commentCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.meta.Comment", true, null);
            if (commentCls != null) {
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, commentCls, "isTagValid");
                // isTagValid is forced to false and getBottomTags returns null, so both hooks on
                // Comment share one catch.
                HookHelper.hookMethod(module, HOOK_TARGET, "Comment#isTagValid", method, new FlagHooker(module, HOOK_TARGET, "Comment.isTagValid -> false", false), true);
                HookHelper.hookMethodReturnNull(module, HOOK_TARGET, commentCls, "getBottomTags");
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-07 Comment hook failed", t);
        }

        try {
            Class<?> vipRcmdAdapterCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.adapter.CommentVipRcmdAdapter", true, null);
            if (vipRcmdAdapterCls != null) {
                // getItemCount is handed to AdBlockHooker mode 5 rather than a fixed-value hooker.
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, vipRcmdAdapterCls, "getItemCount");
                HookHelper.hookMethod(module, HOOK_TARGET, "CommentVipRcmdAdapter#getItemCount", method, new AdBlockHooker(module, 5), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-07 CommentVipRcmdAdapter hook failed", t);
        }
    }

    /**
     * Same register-then-bootstrap order as registerStartupHooks, with TOP_CHANNELS and its own
     * stage.
     */
    private void registerMineHooks(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        RuntimeHooks.register(
            HookTarget.TOP_CHANNELS,
            new UiHookStage(16),
            config
        );
        RuntimeHooks.installBootstrap(module, loader);
    }

    /**
     * Resolves meta.Ad once, without initializing it, and shares the result across three lookups
     * in two classes.
     */
    private void hookPlayerAd(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.PLAYER_AD;

        Class<?> adPojoCls;
        try {
            // Any failure, not only ClassNotFoundException, is swallowed and leaves adPojoCls
            // null.
            adPojoCls = Class.forName("com.netease.cloudmusic.meta.Ad", false, loader);
        } catch (Throwable ignored) {
            adPojoCls = null;
        }

        try {
            Class<?> delegateCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.playerjar.PlayerAdJarDelegateImpl", true, null);
            if (delegateCls != null) {
                // meta.Ad 可解析时按完整签名查找，否则按名称与参数个数降级。
                Method method;
                if (adPojoCls != null) {
                    // With Ad resolved, k is matched as (Ad, ViewGroup, ViewGroup). The fallback
                    // below instead asks for a void k taking three parameters.
                    method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, delegateCls, "k", null, new Class<?>[]{adPojoCls, ViewGroup.class, ViewGroup.class}, null);
                } else {
                    method = HookHelper.resolveMethod(module, HOOK_TARGET, delegateCls, "k", Void.TYPE, null, 3, "PlayerAdJarDelegateImpl#k");
                }
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "PlayerAdJarDelegateImpl#k", method, new SkipVoidHooker(module, HOOK_TARGET, "PlayerAdJarDelegateImpl.k"), true);
                }
                // Reuses method for q. With Ad resolved the signature is (Ad). Otherwise it is a
                // void q with one parameter.
                if (adPojoCls != null) {
                    method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, delegateCls, "q", null, new Class<?>[]{adPojoCls}, null);
                } else {
                    method = HookHelper.resolveMethod(module, HOOK_TARGET, delegateCls, "q", Void.TYPE, null, 1, "PlayerAdJarDelegateImpl#q");
                }
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "PlayerAdJarDelegateImpl#q", method, new SkipVoidHooker(module, HOOK_TARGET, "PlayerAdJarDelegateImpl.q"), true);
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-08 PlayerAdJarDelegateImpl hook failed", t);
        }

        try {
            Class<?> musicGiftModelCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.player.vinylfakelayer.musicgift.meta.MusicGiftModel", true, null);
            if (musicGiftModelCls != null) {
                // Unlike most resolveHookMethod results in this class, this one is null-checked
                // before hooking.
                Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, musicGiftModelCls, "isValid");
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "MusicGiftModel#isValid", method, new FlagHooker(module, HOOK_TARGET, "MusicGiftModel.isValid -> false", false), true);
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-08 MusicGiftModel hook failed", t);
        }

        try {
            Class<?> fullScreenHelperCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.ui.ad.player.AdPlayerFullScreenHelper", true, null);
            if (fullScreenHelperCls != null) {
                Method method;
                if (adPojoCls != null) {
                    // checkNeedExpose follows the same pattern. With Ad it is matched as (Ad), and
                    // without it as a boolean method taking one parameter. When hooked, it is
                    // forced to false.
                    method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, fullScreenHelperCls, "checkNeedExpose", null, new Class<?>[]{adPojoCls}, null);
                } else {
                    method = HookHelper.resolveMethod(module, HOOK_TARGET, fullScreenHelperCls, "checkNeedExpose", Boolean.TYPE, null, 1, "AdPlayerFullScreenHelper#checkNeedExpose");
                }
                if (method != null) {
                    HookHelper.hookMethod(module, HOOK_TARGET, "AdPlayerFullScreenHelper#checkNeedExpose", method, new FlagHooker(module, HOOK_TARGET, "AdPlayerFullScreenHelper.checkNeedExpose -> false", false), true);
                }
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-08 AdPlayerFullScreenHelper hook failed", t);
        }
    }

    private void hookAudioClipAd(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        HookTarget HOOK_TARGET = HookTarget.AUDIO_CLIP_AD;

        // AdPodcastPlayerPageHelper.h 的 meta.Ad 参数类型按 descriptor 解析，解析不到时降级 arity。
        Class<?> adCls = HookTargets.descriptorToClass(loader, "Lcom/netease/cloudmusic/meta/Ad;");
        // An unresolved type is only a warning. The AdPodcastPlayerPageHelper lookup still runs,
        // passing null parameter types so matching falls back to name and arity.
        if (adCls == null) {
            module.log(Log.WARN, TAG, "AD-09 meta.Ad type unresolved; AdPodcastPlayerPageHelper#h falls back to name+arity");
        }

        try {
            Class<?> adAudioClipManagerCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager", true, null);
            if (adAudioClipManagerCls != null) {
                // d is requested with return Object, parameters (String, int, long) and an arity
                // of 5. c gets the same return and arity with no parameter list. They use
                // AdBlockHooker modes 1 and 2.
                Method method = HookHelper.resolveMethod(module, HOOK_TARGET, adAudioClipManagerCls, "d", Object.class, new Class[]{String.class, Integer.TYPE, Long.TYPE}, 5, "AdAudioClipManager#d");
                HookHelper.hookMethod(module, HOOK_TARGET, "AdAudioClipManager#d", method, new AdBlockHooker(module, 1), true);
                method = HookHelper.resolveMethod(module, HOOK_TARGET, adAudioClipManagerCls, "c", Object.class, null, 5, "AdAudioClipManager#c");
                HookHelper.hookMethod(module, HOOK_TARGET, "AdAudioClipManager#c", method, new AdBlockHooker(module, 2), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-09 AdAudioClipManager hook failed", t);
        }

        try {
            Class<?> audioClipHelperCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.podcast.AdPodcastPlayerPageHelper", true, null);
            if (audioClipHelperCls != null) {
                // The parameter array is built only when adCls resolved. Otherwise null is passed
                // and resolveMethod relies on the void return and arity 1.
                Method method = HookHelper.resolveMethod(module, HOOK_TARGET, audioClipHelperCls, "h", Void.TYPE, adCls != null ? new Class<?>[]{adCls} : null, 1, "AdPodcastPlayerPageHelper#h");
                HookHelper.hookMethod(module, HOOK_TARGET, "AdPodcastPlayerPageHelper#h", method, new SkipVoidHooker(module, HOOK_TARGET, "AdPodcastPlayerPageHelper.h"), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-09 AdPodcastPlayerPageHelper hook failed", t);
        }

        try {
            Class<?> podcastVideoAdCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.podcast.PodcastVideoAdHelperImpl", true, null);
            if (podcastVideoAdCls != null) {
                // z is requested as void with parameters (long, long) and arity 4, then skipped
                // through SkipVoidHooker.
                Method method = HookHelper.resolveMethod(module, HOOK_TARGET, podcastVideoAdCls, "z", Void.TYPE, new Class[]{Long.TYPE, Long.TYPE}, 4, "PodcastVideoAdHelperImpl#z");
                HookHelper.hookMethod(module, HOOK_TARGET, "PodcastVideoAdHelperImpl#z", method, new SkipVoidHooker(module, HOOK_TARGET, "PodcastVideoAdHelperImpl.z"), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "AD-09 PodcastVideoAdHelperImpl hook failed", t);
        }
    }

    /**
     * Uses the caller's target throughout. The two hookMaybeDisplayHintByName calls run outside
     * any try in this method.
     */
    private void hookPlayerHints(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        String LOG_TAG = target.id;

        try {
            Class<?> hintCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.ui.hint.PlayerCommentPopView", true, null);
            if (hintCls != null) {
                // renderCommentListAndShow is expected as void taking a List.
                Method method = HookHelper.findMethodWithFallbacks(module, target, hintCls, "renderCommentListAndShow", Void.TYPE, new Class<?>[]{List.class});
                HookHelper.hookMethod(module, target, "PlayerCommentPopView#renderCommentListAndShow", method, new SkipVoidHooker(module, target, "PlayerCommentPopView.renderCommentListAndShow"), true);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " PlayerCommentPopView hook failed", t);
        }

        AdHooks.hookMaybeDisplayHintByName(module, target, loader, "com.netease.cloudmusic.module.hint.view.PlayerRecommendSongHintView", "PlayerRecommendSongHintView");

        try {
            Class<?> dialogHelperCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.ui.PlayerJankDialogHelper", true, null);
            if (dialogHelperCls != null) {
                // Both dialog methods go through hookVoidContextMethod. If the first call throws,
                // the second one is skipped.
                AdHooks.hookVoidContextMethod(module, target, dialogHelperCls, "showPlayJankNetErrorDialog", "PlayerJankDialogHelper#showPlayJankNetErrorDialog");
                AdHooks.hookVoidContextMethod(module, target, dialogHelperCls, "showNMCacheIOErrorDialog", "PlayerJankDialogHelper#showNMCacheIOErrorDialog");
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " PlayerJankDialogHelper hook failed", t);
        }

        AdHooks.hookMaybeDisplayHintByName(module, target, loader, "com.netease.cloudmusic.module.hint.view.PlayerIncentiveAdView", "PlayerIncentiveAdView");
    }

    private void hookSearchGuide(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        try {
            Class<?> searchGuideCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.meta.SearchGuide", true, null);
            if (searchGuideCls != null) {
                // SearchGuide.isValid is forced to a constant false through the HookHelper
                // shortcut.
                HookHelper.hookConstantFalse(module, searchGuideCls, "isValid", "SearchGuide#isValid", target);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, target.id + " SearchGuide hook failed", t);
        }
    }

    /**
     * Three independent blocks, each hooking guide display on a different class under the caller's
     * target.
     */
    private void hookPodcastGuides(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        String LOG_TAG = target.id;
        try {
            Class<?> guideManagerCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.music.biz.voice.home.PodcastBottomGuideManager", true, null);
            if (guideManagerCls != null) {
                // Both PodcastBottomGuideManager checks become constant false, so neither guide's
                // timing check passes.
                HookHelper.hookConstantFalse(module, guideManagerCls, "isTimeToShowFMAutoPlayGuide", "PodcastBottomGuideManager#isTimeToShowFMAutoPlayGuide", target);
                HookHelper.hookConstantFalse(module, guideManagerCls, "isTimeToShowVoiceBookGuide", "PodcastBottomGuideManager#isTimeToShowVoiceBookGuide", target);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " PodcastBottomGuideManager hook failed", t);
        }

        try {
            Class<?> switchGuideCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.ui.hint.aidj.PlayerAIDJSwitchGuideView", true, null);
            if (switchGuideCls != null) {
                // showGuide and maybeDisplayHint below go through hookMethodSkipVoid, so no return
                // type is checked here.
                HookHelper.hookMethodSkipVoid(module, switchGuideCls, "showGuide", "PlayerAIDJSwitchGuideView#showGuide", target);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " PlayerAIDJSwitchGuideView hook failed", t);
        }

        try {
            Class<?> fmAIDJSwitchCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.hint.aidj.FMAIDJSwitchView", true, null);
            if (fmAIDJSwitchCls != null) {
                HookHelper.hookMethodSkipVoid(module, fmAIDJSwitchCls, "maybeDisplayHint", "FMAIDJSwitchView#maybeDisplayHint", target);
            }
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, LOG_TAG + " FMAIDJSwitchView hook failed", t);
        }
    }

    @Override
    public void install(RaldeToModule module, ClassLoader loader, RemoteConfig config, HookTarget target) {
        // Cases 0 to 11 are written inline, and cases 12 to 28 each call one private helper. Every
        // case ends with break, so exactly one group runs per call.
        switch (hookIndex) {
            case 0: {
                // Five independent splash-ad steps. The first and last go through AdHooks helpers
                // that take only the module and loader.
                HookTarget HOOK_TARGET = HookTarget.SPLASH_AD;
                try {
                    AdHooks.hookLoadingAdManager(module, loader);
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-01 LoadingAdManager hook failed", t);
                }
                try {
                    Class<?> activityCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.activity.LoadingAdActivity", true, null);
                    if (activityCls != null) {
                        // onCreate(Bundle) is handed to AdBlockHooker mode 7.
                        Method method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, activityCls, "onCreate", null, new Class<?>[]{Bundle.class}, null);
                        HookHelper.hookMethod(module, HOOK_TARGET, "LoadingAdActivity#onCreate", method, new AdBlockHooker(module, 7), true);
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-01 LoadingAdActivity hook failed", t);
                }
                try {
                    Class<?> fragmentCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.fragment.LoadingAdFragment", true, null);
                    if (fragmentCls != null) {
                        // onViewCreated is found by name alone. If it is absent, an info-level
                        // message is logged instead of an error.
                        Method method = HookHelper.findMethodOrReport(module, fragmentCls, "LoadingAdFragment#onViewCreated", "onViewCreated", HOOK_TARGET);
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "LoadingAdFragment#onViewCreated", method, new AdBlockHooker(module, 8), true);
                        } else {
                            module.log(Log.INFO, TAG, "AD-01 LoadingAdFragment onViewCreated not found, skip");
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-01 LoadingAdFragment hook failed", t);
                }
                try {
                    Class<?> shakeCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.ad.boot.LoadingAdShakeHelper", true, null);
                    if (shakeCls != null) {
                        // onSensorChanged(SensorEvent) is skipped via SkipVoidHooker.
                        Method method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, shakeCls, "onSensorChanged", null, new Class<?>[]{SensorEvent.class}, null);
                        HookHelper.hookMethod(module, HOOK_TARGET, "LoadingAdShakeHelper#onSensorChanged", method, new SkipVoidHooker(module, HOOK_TARGET, "LoadingAdShakeHelper.onSensorChanged"), true);
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-01 LoadingAdShakeHelper hook failed", t);
                }
                try {
                    AdHooks.hookQ60W0(module, loader);
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-01 q60.w0 hook failed", t);
                }
                break;
            }
            case 1: {
                // Registers MINE_BACKGROUND with stage 15, then bootstraps, in the same order as
                // the other registration groups.
                RuntimeHooks.register(
                    HookTarget.MINE_BACKGROUND,
                    new UiHookStage(15),
                    config
                );
                RuntimeHooks.installBootstrap(module, loader);
                break;
            }
            case 2: {
                HookTarget HOOK_TARGET = HookTarget.LAUNCH_DIALOG;
                try {
                    Class<?> dialogCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.ui.LaunchDialog", true, null);
                    if (dialogCls != null) {
                        // Sums hook counts across the five names and logs the total once at the
                        // end.
                        int installed = 0;
                        for (int i = 0; i < 5; i++) {
                            String method = AdHooks.DIALOG_METHOD_NAMES[i];
                            // Passes both the plain name and the mapped key to the helper, so
                            // either form can match.
                            String key = HookHelper.resolveMappedName(dialogCls, method);
                            int count = AdHooks.hookLaunchDialogMethods(module, dialogCls, method, key);
                            // A negative count signals a failed mount. It is reported and then
                            // counted as zero. Example: counts 2, -1, 1, 0 and 3 give one missing
                            // report and a logged total of 6.
                            if (count < 0) {
                                AdHooks.reportMissingMount(module, dialogCls, method, key);
                                count = 0;
                            }
                            installed += count;
                        }
                        module.log(Log.INFO, TAG, "AD-02 registered " + installed + " LaunchDialog methods");
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "AD-02 install failed", t);
                }
                break;
            }
            case 3: {
                // Registers BOTTOM_NAV with stage 13, then bootstraps.
                RuntimeHooks.register(
                    HookTarget.BOTTOM_NAV,
                    new UiHookStage(13),
                    config
                );
                RuntimeHooks.installBootstrap(module, loader);
                break;
            }
            case 4: {
                // Five hint view classes, each processed in its own try, so a missing class only
                // skips itself.
                String[] HINT_VIEW_CLASS_NAMES = {"com.netease.cloudmusic.main.hint.push.PushGuideHintView", "com.netease.cloudmusic.module.hint.view.ScoreHintDialogView", "com.netease.cloudmusic.discovery.view.module.music.v3.vipcard.HintVipNormalRenewalDialogueView", "com.netease.cloudmusic.module.hint.view.LiveLocalPushHintView", "com.netease.cloudmusic.main.hint.BottomTabGuideBubbleNativeView"};

                for (String className : HINT_VIEW_CLASS_NAMES) {
                    try {
                        // Same short-name rule as in hookAdInitClasses: text after the last
                        // code-46 character, or the whole name when that character is absent.
                        String shortName = className.substring(className.lastIndexOf(46) + 1);
                        Class<?> hintCls = HookHelper.resolveClass(module, HookTarget.HINTS, loader, className, true, null);
                        if (hintCls != null) {
                            Method method = HookHelper.findMethodOrReport(module, hintCls, shortName + "#maybeDisplayHint", "maybeDisplayHint", HookTarget.HINTS);
                            if (method != null) {
                                String methodLabel = shortName + "#maybeDisplayHint";
                                // The hook itself is installed by
                                // AdHooks.hookMaybeDisplayHintMethod, which also receives the
                                // short name.
                                AdHooks.hookMaybeDisplayHintMethod(module, hintCls, methodLabel, method, shortName);
                            }
                        }
                    } catch (Throwable t) {
                        module.log(Log.ERROR, TAG, "UI-07 " + className + " hook failed", t);
                    }
                }

                try {
                    Class<?> nr2c = HookHelper.resolveClass(module, HookTarget.HINTS, loader, "nr2.c", true, null);
                    if (nr2c != null) {
                        // Tries checkAndShowYouthDialog(Context) first and falls back to a
                        // name-only lookup. The method found is forced to false.
                        Method method = HookHelper.findMethodAndReport(module, HookTarget.HINTS, "nr2.c#checkAndShowYouthDialog", nr2c, "checkAndShowYouthDialog", Context.class);
                        if (method == null) {
                            method = HookHelper.findMethodOrReport(module, nr2c, "nr2.c#checkAndShowYouthDialog", "checkAndShowYouthDialog", HookTarget.HINTS);
                        }
                        if (method != null) {
                            HookHelper.hookMethod(module, HookTarget.HINTS, "nr2.c#checkAndShowYouthDialog", method, new FlagHooker(module, HookTarget.HINTS, "nr2.c.checkAndShowYouthDialog -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-07 nr2.c hook failed", t);
                }
                break;
            }
            case 5: {
                // Five independent blocks under AUTOPLAY. Four of them pass a DexKit anchor, so
                // the class can still be found when its name does not resolve.
                HookTarget HOOK_TARGET = HookTarget.AUTOPLAY;
                try {
                    Class<?> settingActivityCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.music.biz.setting.activity.SettingActivity", true, null);
                    if (settingActivityCls != null) {
                        // V8 is looked up with no parameter types and forced to false when found.
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "SettingActivity#V8", settingActivityCls, "V8");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "SettingActivity#V8", method, new FlagHooker(module, HOOK_TARGET, "SettingActivity.V8 -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-08 SettingActivity hook failed", t);
                }
                try {
                    // The jn class is resolved again in case 7 with the same anchor. That case
                    // hooks L, while this one hooks m0.
                    Class<?> jnCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.utils.jn", true, DexKitAnchors.JN);
                    if (jnCls != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "jn#m0", jnCls, "m0");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "jn#m0", method, new FlagHooker(module, HOOK_TARGET, "jn.m0 -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-08 jn hook failed", t);
                }
                try {
                    Class<?> td = HookHelper.resolveClass(module, HOOK_TARGET, loader, "tt0.d", true, DexKitAnchors.TT0_D);
                    if (td != null) {
                        // Both a and d on tt0.d are forced to false. They share one catch, so a
                        // throw on a skips d.
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "tt0.d#a", td, "a");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "tt0.d#a", method, new FlagHooker(module, HOOK_TARGET, "tt0.d.a -> false", false), true);
                        }
                        method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "tt0.d#d", td, "d");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "tt0.d#d", method, new FlagHooker(module, HOOK_TARGET, "tt0.d.d -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-08 tt0.d hook failed", t);
                }
                try {
                    Class<?> vt0r = HookHelper.resolveClass(module, HOOK_TARGET, loader, "vt0.r", true, DexKitAnchors.VT0_R);
                    if (vt0r != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "vt0.r#j", vt0r, "j");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "vt0.r#j", method, new FlagHooker(module, HOOK_TARGET, "vt0.r.j -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-08 vt0.r hook failed", t);
                }
                try {
                    Class<?> lv0j = HookHelper.resolveClass(module, HOOK_TARGET, loader, "lv0.j", true, DexKitAnchors.LV0_J);
                    if (lv0j != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "lv0.j#e", lv0j, "e");
                        if (method == null) {
                            // The fallback looks up the mapped name for e instead of the plain
                            // name. The method found goes to AdBlockHooker mode 3.
                            method = HookHelper.findMethodOrReport(module, lv0j, "lv0.j#e", HookHelper.resolveMappedName(lv0j, "e"), HOOK_TARGET);
                        }
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "lv0.j#e", method, new AdBlockHooker(module, 3), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-08 lv0.j hook failed", t);
                }
                break;
            }
            case 6: {
                // Both ResourceRouter checks are forced to true rather than false.
                HookTarget HOOK_TARGET = HookTarget.DARK_MODE;
                try {
                    Class<?> resourceRouterCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.theme.core.ResourceRouter", true, null);
                    if (resourceRouterCls != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "ResourceRouter#isNightTheme", resourceRouterCls, "isNightTheme");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "ResourceRouter#isNightTheme", method, new FlagHooker(module, HOOK_TARGET, "ResourceRouter.isNightTheme -> true", true), true);
                        }
                        method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "ResourceRouter#isUiModeNightYes", resourceRouterCls, "isUiModeNightYes");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "ResourceRouter#isUiModeNightYes", method, new FlagHooker(module, HOOK_TARGET, "ResourceRouter.isUiModeNightYes -> true", true), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "EX-01 ResourceRouter hook failed", t);
                }
                break;
            }
            case 7: {
                HookTarget HOOK_TARGET = HookTarget.PENDANT;
                try {
                    // Resolves the same jn class as case 5 but reports under PENDANT. L is forced
                    // to false.
                    Class<?> pendantJn = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.utils.jn", true, DexKitAnchors.JN);
                    if (pendantJn != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "jn#L", pendantJn, "L");
                        if (method == null) {
                            method = HookHelper.findMethodOrReport(module, pendantJn, "jn#L", "L", HOOK_TARGET);
                        }
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "jn#L", method, new FlagHooker(module, HOOK_TARGET, "jn.L -> false", false), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-09 jn hook failed", t);
                }
                break;
            }
            case 8: {
                HookTarget HOOK_TARGET = HookTarget.OAID_REPORT;
                try {
                    Class<?> oaidCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.oaid.MusicOaidUploadManager", true, null);
                    if (oaidCls != null) {
                        // o(String) is tried first and then any o by name. The name-only fallback
                        // can land on a different overload.
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "MusicOaidUploadManager#o", oaidCls, "o", String.class);
                        if (method == null) {
                            method = HookHelper.findMethodOrReport(module, oaidCls, "MusicOaidUploadManager#o", "o", HOOK_TARGET);
                        }
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "MusicOaidUploadManager#o", method, new SkipVoidHooker(module, HOOK_TARGET, "MusicOaidUploadManager.o"), true);
                        }
                        // 无参 o()V 重载单独挂钩。
                        Method emptyMethod = null;
                        try {
                            // getDeclaredMethod throws when no no-argument o exists. That
                            // exception is swallowed, leaving emptyMethod null.
                            Method m = oaidCls.getDeclaredMethod("o");
                            if (m.getReturnType() == Void.TYPE) {
                                emptyMethod = m;
                            }
                        } catch (Throwable ignored) {
                        }
                        // The equals check prevents hooking the same Method twice. This happens
                        // when the name-only fallback above already picked the no-argument
                        // overload.
                        if (emptyMethod != null && !emptyMethod.equals(method)) {
                            // The only hookMethod call in this class whose final argument is
                            // false.
                            HookHelper.hookMethod(module, HOOK_TARGET, "MusicOaidUploadManager#o()V", emptyMethod, new SkipVoidHooker(module, HOOK_TARGET, "MusicOaidUploadManager.o()V"), false);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "PV-01 MusicOaidUploadManager hook failed", t);
                }
                try {
                    Class<?> oaidTask = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.process.task.app.create.AdOaidUploadTask", true, null);
                    if (oaidTask != null) {
                        // AdOaidUploadTask.init is skipped in a separate try, so it runs even if
                        // the upload manager block failed.
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "AdOaidUploadTask#init", oaidTask, "init");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "AdOaidUploadTask#init", method, new SkipVoidHooker(module, HOOK_TARGET, "AdOaidUploadTask.init"), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "PV-01 AdOaidUploadTask hook failed", t);
                }
                break;
            }
            case 9: {
                HookTarget HOOK_TARGET = HookTarget.LOG_TASKS;
                try {
                    // Both log tasks have their init replaced with SkipVoidHooker, each in its own
                    // try block.
                    Class<?> logTaskCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.process.task.app.create.NeedLogToFileTask", true, null);
                    if (logTaskCls != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "NeedLogToFileTask#init", logTaskCls, "init");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "NeedLogToFileTask#init", method, new SkipVoidHooker(module, HOOK_TARGET, "NeedLogToFileTask.init"), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "PV-02 NeedLogToFileTask hook failed", t);
                }
                try {
                    Class<?> nbLogTask = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.process.task.app.create.NBLogTask", true, null);
                    if (nbLogTask != null) {
                        Method method = HookHelper.findMethodAndReport(module, HOOK_TARGET, "NBLogTask#init", nbLogTask, "init");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "NBLogTask#init", method, new SkipVoidHooker(module, HOOK_TARGET, "NBLogTask.init"), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "PV-02 NBLogTask hook failed", t);
                }
                break;
            }
            case 10: {
                HookTarget HOOK_TARGET = HookTarget.STARTUP_BLOCKLIST;
                // The default task names used when the remote list is null or empty. This set
                // differs from the HookHelper.optionalTaskNames default in hookStartupTasks.
                String[] typeNames = {"AdOaidUploadTask", "NBLogTask", "NeedLogToFileTask"};
                Set<String> taskNames = config.getKeepList("startup_task_blocklist");
                // Always builds a new mutable HashSet. Example: with no remote list, taskKeys is
                // the three names above. With a remote list of {"X"}, it is just {"X"}.
                Set<String> taskKeys = new HashSet<>(taskNames != null && !taskNames.isEmpty() ? taskNames : Arrays.asList(typeNames));
                try {
                    Class<?> taskCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.core.startup.StartupTask", true, null);
                    if (taskCls != null) {
                        // needExecute is looked up with no parameter types and no name-only
                        // fallback.
                        Method needExecuteMethod = HookHelper.findMethodAndReport(module, HOOK_TARGET, "StartupTask#needExecute", taskCls, "needExecute");
                        if (needExecuteMethod != null) {
                            Class<?> returnType = needExecuteMethod.getReturnType();
                            // Accepts primitive or boxed boolean. Any other return type is logged,
                            // recorded to DiagReporter as a flag and a message, and then nulled so
                            // the hook below is skipped.
                            if (returnType != Boolean.TYPE && returnType != Boolean.class) {
                                module.log(Log.WARN, TAG, "PV-03 skip StartupTask#needExecute: unexpected signature " + needExecuteMethod.getReturnType().getName() + " (expected boolean/Boolean)");
                                DiagReporter.recordFlag(HOOK_TARGET, "StartupTask#needExecute 返回类型漂移", false);
                                DiagReporter.recordMessage(HOOK_TARGET, null, "needExecute 返回类型漂移，跳过安装");
                                needExecuteMethod = null;
                            }
                        }
                        if (needExecuteMethod != null) {
                            // RuntimeHooker mode 3 receives the task-key set built above.
                            HookHelper.hookMethod(module, HOOK_TARGET, "StartupTask#needExecute", needExecuteMethod, new RuntimeHooker(module, 3, taskKeys), true);
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "PV-03 StartupTask hook failed", t);
                }
                break;
            }
            case 11: {
                // START_TIME steps: force isNeedDelayStart to false, then hook the two delay
                // methods only when their full signatures match.
                HookTarget HOOK_TARGET = HookTarget.START_TIME;
                try {
                    Class<?> startTimeHandlerCls = HookHelper.resolveClass(module, HOOK_TARGET, loader, "com.netease.cloudmusic.module.startup.StartTimeHandler", true, null);
                    if (startTimeHandlerCls != null) {
                        Method method = HookHelper.resolveHookMethod(module, HOOK_TARGET, startTimeHandlerCls, "isNeedDelayStart");
                        if (method != null) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "StartTimeHandler#isNeedDelayStart", method, new FlagHooker(module, HOOK_TARGET, "StartTimeHandler.isNeedDelayStart -> false", false), true);
                        }
                        // Exact lookup first. If it misses, findUniqueMethod searches by name,
                        // which can return a method of any shape, so the check below verifies it.
                        method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, startTimeHandlerCls, "getStartAppRedPageDelayTime", Long.TYPE, new Class<?>[]{String.class});
                        if (method == null) {
                            method = HookHelper.findUniqueMethod(startTimeHandlerCls, "getStartAppRedPageDelayTime");
                        }
                        // Requires a long or Long return and exactly one String parameter.
                        // Anything else, including null, goes to logUnexpectedSignature and is not
                        // hooked.
                        if (method != null && (method.getReturnType() == Long.TYPE || method.getReturnType() == Long.class) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == String.class) {
                            // AdBlockHooker mode 9. checkDelayDoAction below uses mode 10.
                            HookHelper.hookMethod(module, HOOK_TARGET, "StartTimeHandler#getStartAppRedPageDelayTime", method, new AdBlockHooker(module, 9), true);
                        } else {
                            AdHooks.logUnexpectedSignature(module, "getStartAppRedPageDelayTime", method, "long(String)");
                            method = null;
                        }
                        method = HookHelper.findMethodWithFallbacks(module, HOOK_TARGET, startTimeHandlerCls, "checkDelayDoAction", null, new Class<?>[]{Runnable.class, String.class}, null);
                        if (method == null) {
                            method = HookHelper.findUniqueMethod(startTimeHandlerCls, "checkDelayDoAction");
                        }
                        // Requires a void return and parameters exactly (Runnable, String) in that
                        // order. A reversed or extra parameter is logged through
                        // logUnexpectedSignature and left unhooked.
                        if (method != null && method.getReturnType() == Void.TYPE && method.getParameterTypes().length == 2 && method.getParameterTypes()[0] == Runnable.class && method.getParameterTypes()[1] == String.class) {
                            HookHelper.hookMethod(module, HOOK_TARGET, "StartTimeHandler#checkDelayDoAction", method, new AdBlockHooker(module, 10), true);
                        } else {
                            AdHooks.logUnexpectedSignature(module, "checkDelayDoAction", method, "void(Runnable,String)");
                            method = null;
                        }
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, "UI-02 install failed", t);
                }
                break;
            }
            case 12: {
                // Cases 12 to 28 only delegate. Helpers that declare their own HOOK_TARGET ignore
                // the target passed in, while the others use it for lookup and logging.
                hookStatisticApm(module, loader, config, target);
                break;
            }
            case 13: {
                hookStatisticLogs(module, loader, config, target);
                break;
            }
            case 14: {
                hookUpdateDialog(module, loader, config, target);
                break;
            }
            case 15: {
                hookClipDataItem(module, loader, config, target);
                break;
            }
            case 16: {
                hookStartupTasks(module, loader, config, target);
                break;
            }
            case 17: {
                hookAdTasks(module, loader, config, target);
                break;
            }
            case 18: {
                hookSearchAdViews(module, loader, config, target);
                break;
            }
            case 19: {
                hookAdInitClasses(module, loader, config, target);
                break;
            }
            case 20: {
                hookBannerAd(module, loader, config, target);
                break;
            }
            case 21: {
                hookCommentAd(module, loader, config, target);
                break;
            }
            case 22: {
                // Index 22 registers HOME_BLOCKS, and index 25 below registers TOP_CHANNELS. Both
                // follow the same register-then-bootstrap order.
                registerStartupHooks(module, loader, config, target);
                break;
            }
            case 23: {
                hookPlayerAd(module, loader, config, target);
                break;
            }
            case 24: {
                hookAudioClipAd(module, loader, config, target);
                break;
            }
            case 25: {
                registerMineHooks(module, loader, config, target);
                break;
            }
            case 26: {
                hookPlayerHints(module, loader, config, target);
                break;
            }
            case 27: {
                hookSearchGuide(module, loader, config, target);
                break;
            }
            case 28: {
                hookPodcastGuides(module, loader, config, target);
                break;
            }
            // Reached for any index outside 0 through 28. This branch uses the caller's target.
            default: {
                try {
                    Class<?> guideCls = HookHelper.resolveClass(module, target, loader, "com.netease.cloudmusic.music.biz.appwidgets.view.WidgetAddGuideDialogHelper$a", true, null);
                    if (guideCls != null) {
                        // a on WidgetAddGuideDialogHelper$a is forced to a constant false.
                        HookHelper.hookConstantFalse(module, guideCls, "a", "WidgetAddGuideDialogHelper$a#a", target);
                    }
                } catch (Throwable t) {
                    module.log(Log.ERROR, TAG, target.id + " WidgetAddGuideDialogHelper$a hook failed", t);
                }
                // Both fragment calls sit outside any try in this branch, and they run even if the
                // widget guide block failed.
                AdHooks.hookFragmentViews(module, target, loader, "com.netease.cloudmusic.main.hint.push.PushGuideCenterDialogFragment", "PushGuideCenterDialogFragment");
                AdHooks.hookFragmentViews(module, target, loader, "com.netease.cloudmusic.main.hint.push.PushGuideBottomSheetFragment", "PushGuideBottomSheetFragment");
                break;
            }
        }
    }
}

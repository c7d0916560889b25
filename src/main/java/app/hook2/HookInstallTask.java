/*
 * Installs one group of method hooks into the host app, chosen by the integer mode given at
 * construction, all reported under HookTarget.MINE_BACKGROUND. Each branch resolves a class
 * through HookHelper.resolveClass with the given loader. It then finds methods by name, arity,
 * parameter or return type and passes each to HookHelper.hookMethod with a FullScreenHooker,
 * ProxyFragmentHooker or RuntimeHooker whose integer argument selects its variant. When a class
 * lookup returns null the branch just returns. Reflective lookups are wrapped in separate try
 * blocks, so one failure does not stop the other hooks in the same branch. Modes outside 0 to 4
 * delegate to RuntimeHooks.installRuntimeHooks.
 */
package app.hook2;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

import app.hook.DiagReporter;
import app.hook.HookTarget;

import org.json.JSONObject;

public final class HookInstallTask implements Runnable {
    public final XposedModule module;
    public final ClassLoader loader;
    /**
     * Selects the hook group in run: 0 to 4 pick a fixed branch, and any other value installs the
     * runtime hooks.
     */
    public final int mode;

    public HookInstallTask(XposedModule module, ClassLoader loader, int mode) {
        this.mode = mode;
        this.module = module;
        this.loader = loader;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Mode 0 hooks the profile header background manager: its one-argument e and its
                // parameterless onResume, with FullScreenHooker variants 1 and 2.
                Class<?> managerClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager", true, null);
                if (managerClass != null) {
                    Method bindMethod = HookHelper.findMethodByArity(module, HookTarget.MINE_BACKGROUND, "manager#e", managerClass, "e", 1);
                    // findMethodByArity is given only a name and a count, so the parameter type is
                    // checked here as well; an e that takes anything other than UserBackgroundInfo
                    // is logged as a skip rather than hooked.
                    if (bindMethod != null && bindMethod.getParameterTypes().length == 1
                            && "com.netease.cloudmusic.meta.virtual.UserBackgroundInfo".equals(bindMethod.getParameterTypes()[0].getName())) {
                        HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "manager#e", bindMethod, new FullScreenHooker(module, 1), true);
                    } else {
                        HookHelper.logNotice(module, "EN-01 skip: com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager#e(UserBackgroundInfo) not found");
                    }
                    Method resumeMethod = HookHelper.findMethodOrReport(module, managerClass, "manager#onResume", "onResume", HookTarget.MINE_BACKGROUND);
                    // Only a parameterless onResume is hooked; a null result or one with
                    // parameters is logged as a skip.
                    if (resumeMethod != null && resumeMethod.getParameterTypes().length == 0) {
                        HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "manager#onResume", resumeMethod, new FullScreenHooker(module, 2), true);
                    } else {
                        HookHelper.logNotice(module, "EN-01 skip: com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager#onResume not found");
                    }
                }
                return;
            case 1:
                // Mode 1 hooks B(JSONObject) on pc2.e$a and g(long) on pc2.f, each in its own try,
                // so a NoSuchMethodException for the first still lets the second install.
                Class<?> bgInfoParserClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "pc2.e$a", true, null);
                if (bgInfoParserClass != null) {
                    try {
                        Method parseMethod = bgInfoParserClass.getDeclaredMethod("B", JSONObject.class);
                        HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "BgInfoParser#B", parseMethod, new FullScreenHooker(module, 5), true);
                    } catch (Throwable t) {
                        LogText.warn(t, new StringBuilder("EN-01 BgInfoParser#B hook failed: "), module);
                    }
                }
                Class<?> bgStoreClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "pc2.f", true, null);
                if (bgStoreClass != null) {
                    try {
                        // Long.TYPE is the primitive long, so only g(long) matches, not g(Long).
                        Method getBgMethod = bgStoreClass.getDeclaredMethod("g", Long.TYPE);
                        HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "BgStore#g", getBgMethod, new FullScreenHooker(module, 6), true);
                    } catch (Throwable t) {
                        LogText.warn(t, new StringBuilder("EN-01 BgStore hook failed: "), module);
                    }
                }
                return;
            case 2:
                Class<?> proxyFragmentClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com.netease.cloudmusic.fragment.MyMusicProxyFragment", true, null);
                if (proxyFragmentClass != null) {
                    // Order matters: the kc mapping is tried first, so when both names resolve to
                    // a unique boolean method the kc one is chosen and isKc is true.
                    String[] candidateNames = new String[2];
                    String kcName = HookHelper.resolveMappedName(proxyFragmentClass, "kc");
                    candidateNames[0] = kcName;
                    candidateNames[1] = HookHelper.resolveMappedName(proxyFragmentClass, "oc");
                    // 依次按 kc、oc 的映射名查找唯一的无参 boolean 方法，同名不唯一则视为未找到
                    Method proxyMethod = null;
                    for (String candidateName : candidateNames) {
                        // Null or empty mapped names are skipped, so a class with neither mapping
                        // falls through to the not-found branch below.
                        if (candidateName == null || candidateName.isEmpty()) {
                            continue;
                        }
                        Method match = null;
                        for (Method declared : proxyFragmentClass.getDeclaredMethods()) {
                            if (candidateName.equals(declared.getName()) && declared.getParameterTypes().length == 0
                                    && declared.getReturnType() == boolean.class) {
                                if (match != null) {
                                    match = null;
                                    break;
                                }
                                match = declared;
                            }
                        }
                        if (match != null) {
                            proxyMethod = match;
                            break;
                        }
                    }
                    // With no match, the miss is logged, flagged and recorded through
                    // DiagReporter, and the method returns before any probe is installed.
                    if (proxyMethod == null) {
                        HookHelper.logNotice(module, "EN-01 skip: com.netease.cloudmusic.fragment.MyMusicProxyFragment#kc()Z/oc()Z not found (oc()V is a coroutine starter, not hooked)");
                        DiagReporter.recordFlag(HookTarget.MINE_BACKGROUND, "method:com.netease.cloudmusic.fragment.MyMusicProxyFragment#kc", true);
                        DiagReporter.recordMessage(HookTarget.MINE_BACKGROUND, null, "kc()Z/oc()Z \u672a\u627e\u5230");
                        return;
                    }
                    // isKc compares the chosen method's name with the kc mapping; it picks both
                    // the diagnostic label and the flag passed to ProxyFragmentHooker.
                    boolean isKc = kcName != null && kcName.equals(proxyMethod.getName());
                    String proxyLabel = isKc ? "MyMusicProxyFragment#kc" : "MyMusicProxyFragment#oc";
                    HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, proxyLabel, proxyMethod, new ProxyFragmentHooker(module, isKc), true);
                    // The sg#s and hc probes are installed only on the kc path, and with false as
                    // the last hookMethod argument, unlike the main hooks.
                    if (isKc) {
                        try {
                            Class<?> sgClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com.netease.cloudmusic.utils.sg", false);
                            if (sgClass != null) {
                                Method sgMethod = HookHelper.findMethodExact(sgClass, "s", JSONObject.class);
                                // A missing s(JSONObject) is reported as a probe miss but does not
                                // abort; the hc probe below still runs.
                                if (sgMethod == null) {
                                    HookHelper.reportProbeMiss(module, "sg#s", sgClass, "s");
                                }
                                if (sgMethod != null && sgMethod.getReturnType() == boolean.class
                                        && sgMethod.getParameterTypes().length == 1
                                        && "org.json.JSONObject".equals(sgMethod.getParameterTypes()[0].getName())) {
                                    HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "sg#s(probe)", sgMethod, new FullScreenHooker(module, 3), false);
                                }
                            }
                        } catch (Throwable t) {
                            LogText.warn(t, new StringBuilder("EN-01 sg.s probe failed: "), module);
                        }
                        try {
                            // The hc hook additionally needs an Object return type and a
                            // kotlin.coroutines.Continuation as its single parameter.
                            Method hcMethod = HookHelper.findUniqueMethodByArity(proxyFragmentClass, "hc", 1);
                            if (hcMethod == null) {
                                HookHelper.reportProbeMiss(module, "MyMusicProxyFragment#hc(probe)", proxyFragmentClass, "hc");
                            }
                            if (hcMethod != null && hcMethod.getReturnType() == Object.class
                                    && "kotlin.coroutines.Continuation".equals(hcMethod.getParameterTypes()[0].getName())) {
                                HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "MyMusicProxyFragment#hc(probe)", hcMethod, new FullScreenHooker(module, 4), false);
                            }
                            return;
                        } catch (Throwable t) {
                            LogText.warn(t, new StringBuilder("EN-01 hc probe failed: "), module);
                            return;
                        }
                    }
                }
                return;
            case 3:
                // Mode 3 hooks two Profile setters. MineBackgroundHelper.hostClass is assigned
                // whenever Profile resolves, even if the UserBackgroundValue lookup returns null.
                Class<?> profileClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com" + '.' + "netease" + '.' + "cloudmusic" + '.' + "meta" + '.' + "Profile", true, null);
                if (profileClass != null) {
                    MineBackgroundHelper.hostClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com" + '.' + "netease" + '.' + "cloudmusic" + '.' + "meta" + '.' + "virtual" + '.' + "UserBackgroundValue", true, null);
                    try {
                        Class<?> userBackgroundInfoClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com" + '.' + "netease" + '.' + "cloudmusic" + '.' + "meta" + '.' + "virtual" + '.' + "UserBackgroundInfo", true, null);
                        if (userBackgroundInfoClass != null) {
                            // getDeclaredMethod needs the exact parameter class, so the setter is
                            // looked up only after UserBackgroundInfo resolves.
                            Method setter = profileClass.getDeclaredMethod("setUserBackgroundInfo", userBackgroundInfoClass);
                            HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "Profile#setUserBackgroundInfo", setter, new FullScreenHooker(module, 7), true);
                        }
                    } catch (Throwable t) {
                        LogText.warn(t, new StringBuilder("EN-01 Profile#setUserBackgroundInfo hook failed: "), module);
                    }
                    try {
                        Class<?> mineUserBackgroundClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com" + '.' + "netease" + '.' + "cloudmusic" + '.' + "meta" + '.' + "MineUserBackground", true, null);
                        if (mineUserBackgroundClass != null) {
                            Method setter = profileClass.getDeclaredMethod("setMineUserBackground", mineUserBackgroundClass);
                            // Unlike the other hooks, this setter gets a RuntimeHooker built from
                            // the MineUserBackground class with variant 1.
                            HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "Profile#setMineUserBackground", setter, new RuntimeHooker(mineUserBackgroundClass, 1, module), true);
                        }
                    } catch (Throwable t) {
                        LogText.warn(t, new StringBuilder("EN-01 Profile#setMineUserBackground hook failed: "), module);
                    }
                }
                return;
            case 4:
                // Mode 4 hooks every declared gd with zero or one parameter, so several overloads
                // can each get FullScreenHooker variant 0; installed only records whether at least
                // one qualified.
                Class<?> profileFragmentClass = HookHelper.resolveClass(module, HookTarget.MINE_BACKGROUND, loader, "com" + '.' + "netease" + '.' + "cloudmusic" + '.' + "fragment" + '.' + "MyMusicFragmentV4", true, null);
                boolean installed = false;
                if (profileFragmentClass != null) {
                    for (Method method : profileFragmentClass.getDeclaredMethods()) {
                        if ("gd".equals(method.getName()) && method.getParameterTypes().length <= 1) {
                            HookHelper.hookMethod(module, HookTarget.MINE_BACKGROUND, "fragment#gd", method, new FullScreenHooker(module, 0), true);
                            installed = true;
                        }
                    }
                    // A diagnostic message is recorded only when the class resolved but no gd
                    // qualified; a missing class records nothing here.
                    if (!installed) {
                        DiagReporter.recordMessage(HookTarget.MINE_BACKGROUND, null, "gd \u672a\u627e\u5230\uff0c\u6574\u9875\u906e\u7f69\u589e\u5f3a\u4e0d\u751f\u6548");
                    }
                }
                return;
            default:
                try {
                    // Exceptions from installRuntimeHooks are caught and logged so they do not
                    // propagate out of run.
                    RuntimeHooks.installRuntimeHooks(module, loader);
                    return;
                } catch (Throwable t) {
                    HookHelper.logError(module, "runtime hooks install task failed", t);
                    return;
                }
        }
    }
}

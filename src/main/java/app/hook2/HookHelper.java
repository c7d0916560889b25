/*
 * Finds classes and methods in the hooked app and installs Xposed hooks on them, reporting every
 * miss or refusal to DiagReporter. Lookups go from the active per-version profile in
 * ConfigRegistry, to plain reflection, and in some paths to DexKit anchor queries, and each step
 * returns null instead of throwing. installHook is the one place hooks are registered, and it
 * first checks the hooker kind against the method's return type. Reflective calls and constructors
 * share the bounded memberCache, and hit logging is throttled per key through hitStates and clock.
 * Two fixed task-name sets feed isProtectedTask and isTargetTask, which classify task objects by
 * name.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;
import com.raldeto.app.dexkit.DexKitLocator;

import app.anchors.AnchorsConfig;
import app.anchors.ModuleManager;
import app.anchors.VersionProfile;
import app.galnelio.ClassMethodResolver;
import app.galnelio.ConfigRegistry;
import app.galnelio.HookTargets;
import app.galnelio.ProfileSpec;
import app.galnelio.VersionConfig;
import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class HookHelper {
    private static final String TAG = "RaldeTo";

    /**
     * Maps a throttle key built in recordHitTagged to a two-slot long array. Slot 0 is the time of
     * the last logged hit and slot 1 counts logged hits. The whole map is cleared once it holds
     * more than 512 keys.
     */
    public static final ConcurrentHashMap hitStates;
    /**
     * Flipped from false to true by the first hitStates clear, so the overflow notice is written
     * at most once per process.
     */
    public static final AtomicBoolean overflowLogged;
    /**
     * Read once per hit through getAsLong. The field is volatile and public, so a replacement
     * clock is seen by every thread on its next hit.
     */
    public static volatile MillisClock clock;
    /**
     * Identity marker stored in memberCache for a method lookup that failed. It is compared with
     * ==, so it can never be mistaken for a real Method.
     */
    public static final Object missingSentinel;
    /**
     * Shared by invokeMethod and getCachedConstructor. Keys come from buildCacheKey, and values
     * are a Method, a Constructor or missingSentinel.
     */
    public static final ConcurrentHashMap memberCache;

    /**
     * The method is found through resolveHookMethod, and installHook refuses the SkipVoidHooker
     * unless that method returns void. A lookup miss is recorded by resolveHookMethod and then
     * again by installHook as a null method.
     */
    public static void hookMethodSkipVoid(XposedModule module, Class clazz, String name, String label, HookTarget target) {
        Method method = resolveHookMethod(module, target, clazz, name);
        hookMethod(module, target, label, method, new SkipVoidHooker(module, target, label), true);
    }

    /**
     * Looks up a method by name and parameter types on the runtime class of target, caches the
     * result, and calls it with args. Every failure gives null: a null target, a missing method,
     * or an exception inside the call.
     */
    public static Object invokeMethod(Object target, String name, Class[] types, Object... args) {
        if (target == null) {
            return null;
        }
        // The key comes from the runtime class, so a call through a subclass instance is cached
        // apart from one through its parent, even when both resolve to the same inherited method.
        Class<Object> clazz = (Class<Object>) target.getClass();
        String cacheKey = buildCacheKey(clazz, name, types);
        Object cached = memberCache.get(cacheKey);
        if (cached == null) {
            // This caps the shared cache at 512 entries by emptying it. Constructors share the
            // cap, so one clear drops cached methods and constructors alike.
            if (memberCache.size() >= 512) {
                memberCache.clear();
            }
            Method method = null;
            try {
                // getMethod finds public methods, including inherited ones. The declared-method
                // retry adds non-public methods, but only those declared on the runtime class
                // itself, not on its superclasses.
                method = clazz.getMethod(name, types == null ? new Class[0] : types);
                method.setAccessible(true);
            }
            catch (Throwable e) {
                try {
                    method = clazz.getDeclaredMethod(name, types == null ? new Class[0] : types);
                    method.setAccessible(true);
                }
                catch (Throwable ignored) {
                    method = null;
                }
            }
            // A failed lookup is stored as missingSentinel so it is not retried on every call.
            // ConcurrentHashMap rejects null values, so null could not be cached. putIfAbsent
            // followed by get makes racing threads agree on one stored entry.
            memberCache.putIfAbsent(cacheKey, method == null ? missingSentinel : method);
            cached = memberCache.get(cacheKey);
        }
        // A cached sentinel skips reflection completely. That method is not looked up again until
        // the 512-entry clear empties the cache.
        Method method = (cached == missingSentinel) ? null : ((Method) cached);
        if (method != null) {
            try {
                return method.invoke(target, args);
            }
            catch (Throwable e) {
                // An exception from the invoked method is swallowed and gives null, the same as a
                // missing method or a real null return.
                return null;
            }
        }
        return null;
    }

    static {
        // Fields are created here, in a static block at class load, before any method runs.
        hitStates = new ConcurrentHashMap();
        overflowLogged = new AtomicBoolean(false);
        clock = new MillisClock();
        missingSentinel = new Object();
        memberCache = new ConcurrentHashMap();
    }

    /**
     * The argument order is name then target, the reverse of invokeMethod. The null types array
     * gives the same cache key as an empty one.
     */
    public static Object invokeMethodNoArgs(String name, Object target) {
        return invokeMethod(target, name, null, new Object[0]);
    }

    /**
     * Only Method instances can be flagged. A matching profile entry decides through
     * allowFallback; otherwise the class and name are checked without parameters.
     */
    public static boolean isFlaggedMethod(Executable method) {
        if (!(method instanceof Method)) {
            return false;
        }
        Method jm = (Method) method;
        try {
            // findProfileEntry can fall back to an entry for a different overload with the same
            // name, so that entry's allowFallback can decide for this method too.
            ProfileSpec entry = findProfileEntry(jm.getDeclaringClass(), jm.getName(), jm.getParameterTypes());
            if (entry != null) {
                return entry.allowFallback;
            }
        }
        catch (Throwable ignored) {
            // ignored
        }
        // Reached when there is no matching entry or the profile lookup threw. With no active
        // profile this also gives false.
        return isFlaggedClassMethod(jm.getDeclaringClass().getName(), jm.getName());
    }

    public static boolean isFlaggedClassMethod(String cls, String method) {
        if (cls == null) {
            return false;
        }
        try {
            // The config is read once into a local, so the whole check uses one profile even if
            // activeConfig is replaced meanwhile.
            VersionConfig profile = ConfigRegistry.activeConfig;
            if (profile == null) {
                return false;
            }
            // With a method name, the decision comes from a single entry lookup. With a null name,
            // the class counts as flagged if any entry listing it allows fallback.
            if (method != null) {
                ProfileSpec entry = profile.findEntry(cls, method);
                return entry != null && entry.allowFallback;
            }
            for (ProfileSpec entry : profile.entries) {
                String[] names = entry.classNames;
                if (names == null) {
                    continue;
                }
                for (String name : names) {
                    if (cls.equals(name) && entry.allowFallback) {
                        return true;
                    }
                }
            }
        }
        catch (Throwable ignored) {
            // ignored
        }
        return false;
    }

    /**
     * Matches on the entry's label instead of a class and method pair. installHook and
     * reportMethodMiss call it with their display labels. A null or empty name is never flagged.
     */
    public static boolean isFlaggedName(String method) {
        if (method == null || method.isEmpty()) {
            return false;
        }
        try {
            VersionConfig profile = ConfigRegistry.activeConfig;
            if (profile == null) {
                return false;
            }
            for (ProfileSpec entry : profile.entries) {
                if (entry.allowFallback && method.equals(entry.label)) {
                    return true;
                }
            }
        }
        catch (Throwable ignored) {
            // ignored
        }
        return false;
    }

    /**
     * Prefers the active config. Without one, it uses the manifest profile recorded for the
     * manifest's appVersion. A null cls is never flagged.
     */
    public static boolean isFlaggedInAnyProfile(String cls, String method) {
        if (ConfigRegistry.activeConfig != null) {
            return isFlaggedClassMethod(cls, method);
        }
        if (cls != null) {
            try {
                AnchorsConfig manifest = ModuleManager.getConfig();
                VersionConfig profile = null;
                // The manifest profile is found by looking up the manifest's own appVersion in
                // profilesByName. A missing manifest, a missing version entry or a null profile
                // all end in false.
                VersionProfile profileEntry = (manifest == null) ? null : (VersionProfile) manifest.profilesByName.get(manifest.appVersion);
                if (profileEntry != null) {
                    profile = profileEntry.profile;
                }
                if (profile != null) {
                    // With a null method name this repeats the class-only scan of
                    // isFlaggedClassMethod, but over the manifest profile.
                    if (method == null) {
                        for (ProfileSpec entry : profile.entries) {
                            String[] entries = entry.classNames;
                            if (entries == null) {
                                continue;
                            }
                            for (String name : entries) {
                                if (cls.equals(name) && entry.allowFallback) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                    ProfileSpec entry = profile.findEntry(cls, method);
                    return entry != null && entry.allowFallback;
                }
            }
            catch (Throwable ignored) {
                // ignored
            }
        }
        return false;
    }

    /**
     * Returns the profile's method name only when findProfileMapping sees a real rename. For
     * example, an entry mapping foo to a for this class makes foo give a, and any other name comes
     * back unchanged.
     */
    public static String resolveMappedName(Class clazz, String originalName) {
        ProfileSpec entry = findProfileMapping(clazz, originalName);
        if (entry != null) {
            return entry.methodName;
        }
        return originalName;
    }

    /**
     * A null module falls back to android.util.Log, marked " (quiet)". The levels 4, 5 and 6 used
     * in this class match Log.INFO, WARN and ERROR.
     */
    public static void logInfo(XposedModule module, HookTarget target, String message) {
        if (module != null) {
            module.log(Log.INFO, TAG, tagOf(target) + " " + message);
        }
        else {
            // Without a module the target tag is dropped from the text, and only the message is
            // written.
            Log.i(TAG, message + " (quiet)");
        }
    }

    /**
     * Unlike logInfo, module must be non-null.
     */
    public static void logInfoPlain(XposedModule module, String message) {
        module.log(Log.INFO, TAG, message);
    }

    public static void logWarn(XposedModule module, HookTarget target, String message) {
        if (module != null) {
            module.log(Log.WARN, TAG, tagOf(target) + " " + message);
        }
        else {
            // Unlike logInfo, the fallback path adds no " (quiet)" marker and also drops the
            // target tag.
            Log.w(TAG, message);
        }
    }

    /**
     * Written at WARN level. module must be non-null because there is no android.util.Log
     * fallback.
     */
    public static void logNotice(XposedModule module, String message) {
        module.log(Log.WARN, TAG, message);
    }

    /**
     * The throwable goes to module.log along with the message. module must be non-null.
     */
    public static void logError(XposedModule module, String message, Throwable t) {
        module.log(Log.ERROR, TAG, message, t);
    }

    public static String tagOf(HookTarget target) {
        // A null target is logged under the tag ABTEST.
        return (target == null) ? "ABTEST" : target.id;
    }

    /**
     * The profile mapping takes precedence over a scan by name. Overloaded names give null because
     * no single method can be chosen.
     */
    public static Method findUniqueMethod(Class cls, String name) {
        // The null module and target make a profile hit log through android.util.Log with the
        // quiet marker instead of the module log.
        Method mapped = resolveMethodFromProfile(null, null, cls, name, null, null);
        if (mapped != null) {
            return mapped;
        }
        Method match = null;
        try {
            // getDeclaredMethods covers only methods declared on cls, not inherited ones. A null
            // name throws inside the try and gives null.
            for (Method method : cls.getDeclaredMethods()) {
                if (!name.equals(method.getName())) {
                    continue;
                }
                // ambiguous overloads are treated as not found
                if (match != null) {
                    return null;
                }
                match = method;
            }
            return match;
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static void hookMethodReturnNull(RaldeToModule module, HookTarget target, Class clazz, String methodName) {
        // The simple class name builds two labels: "Simple#method" for the hook id and report, and
        // "Simple.method -> null" for the hooker's own text.
        String simple = clazz.getSimpleName();
        Method method = resolveHookMethod(module, target, clazz, methodName);
        hookMethod(module, target, simple + "#" + methodName, method, new NullReturnHooker(module, target, simple + "." + methodName + " -> null"), true);
    }

    /**
     * Resolves a method by name alone, trying the profile first with no signature limits and then
     * a unique declared method. findUniqueMethod repeats the profile lookup quietly, so a profile
     * miss is looked up twice.
     */
    public static Method resolveHookMethod(XposedModule module, HookTarget target, Class clazz, String methodName) {
        Method method = resolveMethodFromProfile(module, target, clazz, methodName, null, null);
        if (method == null) {
            method = findUniqueMethod(clazz, methodName);
        }
        if (method == null) {
            String className = clazz.getName();
            // module must be non-null here because logNotice has no fallback.
            logNotice(module, tagOf(target) + " skip: method not found " + className + "#" + methodName);
            if (target != null) {
                // The miss is recorded under the key "method:Class#name" with a flag telling
                // whether a profile marks it as allowed to fall back, followed by a message for
                // the target.
                boolean flagged = isFlaggedInAnyProfile(className, methodName);
                DiagReporter.recordFlag(target, "method:" + className + "#" + methodName, flagged);
                DiagReporter.recordMessage(target, null, "方法未找到 " + methodName);
            }
        }
        return method;
    }

    /**
     * Registers hooker on executable under the id "tag#label" with PROTECTIVE exception mode. It
     * returns false and records the reason when the executable is null, the hooker kind does not
     * fit the return type, or registration throws. report and target decide whether DiagReporter
     * hears about it; the log lines are written regardless, except in the null case.
     */
    public static boolean installHook(XposedModule module, HookTarget target, String tag, String label, Executable executable, XposedInterface.Hooker hooker, boolean report) {
        // With report false or a null target, a null executable is refused silently, with no log
        // line at all.
        if (executable == null) {
            if (report && target != null) {
                logNotice(module, tag + " skip: method null " + label);
                DiagReporter.recordEntry(target, label + ": method null", isFlaggedName(label), label);
                DiagReporter.recordMessage(target, label, "方法为空 " + label);
            }
            return false;
        }
        // This uses a non-short-circuit &, but both operands are plain booleans, so the result is
        // the same as &&.
        boolean reportToTarget = report & target != null;
        // refuse hookers whose forced result cannot fit the method's return type
        if (executable instanceof Method) {
            Class<?> returnType = ((Method) executable).getReturnType();
            // A FlagHooker is accepted only on a method returning primitive boolean or Boolean.
            // Constructors skip all of these return-type checks because only Method instances are
            // inspected.
            if (hooker instanceof FlagHooker) {
                if (returnType != Boolean.TYPE && returnType != Boolean.class) {
                    logNotice(module, tag + " return type mismatch: " + label + " -> " + returnType.getName() + " (constBool requires boolean); not installed");
                    if (reportToTarget) {
                        DiagReporter.recordEntry(target, "rettype:" + label, isFlaggedMethod(executable), label);
                        DiagReporter.recordMessage(target, label, "返回类型不匹配 " + label);
                    }
                    return false;
                }
            }
            else if ((hooker instanceof SkipVoidHooker)) {
                if (returnType != Void.TYPE) {
                    logNotice(module, tag + " return type mismatch: " + label + " -> " + returnType.getName() + " (skipVoid requires void); not installed");
                    if (reportToTarget) {
                        DiagReporter.recordEntry(target, "rettype:" + label, isFlaggedMethod(executable), label);
                        DiagReporter.recordMessage(target, label, "返回类型不匹配 " + label);
                    }
                    return false;
                }
            }
            else if (hooker instanceof NullReturnHooker && returnType.isPrimitive() && returnType != Void.TYPE) {
                logNotice(module, tag + " return type mismatch: " + label + " -> " + returnType.getName() + " (nullReturn requires reference or void); not installed");
                if (reportToTarget) {
                    DiagReporter.recordEntry(target, "rettype:" + label, isFlaggedMethod(executable), label);
                    DiagReporter.recordMessage(target, label, "返回类型不匹配 " + label);
                }
                return false;
            }
        }
        try {
            // The id is tag#label. Any failure while registering is caught below, logged, and
            // reported as a hook entry instead of being thrown.
            module.hook(executable).setId(tag + "#" + label).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(hooker);
            // A successful registration is reported through DiagReporter.recordError with just the
            // label.
            if (reportToTarget && target != null) {
                DiagReporter.recordError(target, label);
            }
            logInfoPlain(module, tag + " registered " + label);
            return true;
        }
        catch (Throwable t) {
            logError(module, tag + " hook failed " + label, t);
            if (reportToTarget && target != null) {
                DiagReporter.recordEntry(target, "hook:" + label, isFlaggedMethod(executable), label);
                DiagReporter.recordMessage(target, label, "hook 失败 " + label);
            }
            return false;
        }
    }

    /**
     * Derives the tag from the target, so a null target registers hooks under the ABTEST tag.
     */
    public static boolean hookMethod(XposedModule module, HookTarget target, String label, Method method, XposedInterface.Hooker hooker, boolean report) {
        return installHook(module, target, tagOf(target), label, method, hooker, report);
    }

    public static void hookConstantFalse(XposedModule module, Class cls, String methodName, String label, HookTarget target) {
        // The lookup requires a boolean return and no parameters; the empty fallbacks array means
        // DexKit is never tried.
        Method method = findMethodWithFallbacks(module, target, cls, methodName, Boolean.TYPE, new Class[0], new String[0]);
        // The " -> false" text goes only to the hooker. The plain label is used for the hook id
        // and for any report.
        String hookLabel = label + " -> false";
        hookMethod(module, target, label, method, new FlagHooker(module, target, hookLabel, false), true);
    }

    /**
     * Looks up a unique declared method with the given parameter count and reports a miss through
     * reportMethodMiss. No profile mapping is applied, so methodName must already be the name in
     * the loaded app.
     */
    public static Method findMethodByArity(XposedModule module, HookTarget target, String label, Class clazz, String methodName, int arity) {
        Method match = findUniqueMethodByArity(clazz, methodName, arity);
        if (match == null) {
            reportMethodMiss(module, clazz, label, methodName, target);
        }
        return match;
    }

    /**
     * Same as findUniqueMethod but restricted to one parameter count. Two candidates with equal
     * arity give null. The profile is not consulted here.
     */
    public static Method findUniqueMethodByArity(Class cls, String name, int arity) {
        Method match = null;
        try {
            for (Method method : cls.getDeclaredMethods()) {
                if (!name.equals(method.getName())) {
                    continue;
                }
                // Arity is the only filter, so two overloads with different parameter types but
                // equal counts make the result null.
                if (method.getParameterTypes().length != arity) {
                    continue;
                }
                if (match != null) {
                    return null;
                }
                match = method;
            }
            return match;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Logs and records a method miss under a display name. Example: a null label for class a.B and
     * method foo gives display "a.B#foo" and the entry key "method:a.B#foo (a.B#foo)".
     */
    public static void reportMethodMiss(XposedModule module, Class clazz, String label, String methodName, HookTarget target) {
        String className = clazz.getName();
        String display = label;
        if (display == null || display.isEmpty()) {
            display = className + "#" + methodName;
        }
        // With a null module the log line is skipped, but DiagReporter still records the miss when
        // there is a target.
        if (module != null) {
            module.log(Log.WARN, TAG, tagOf(target) + " skip: method not found " + className + "#" + methodName + " (" + display + ")");
        }
        if (target != null) {
            // An entry is flagged if either the class and method pair or the display label is
            // flagged in the active profile.
            boolean flagged = isFlaggedClassMethod(className, methodName) || isFlaggedName(display);
            DiagReporter.recordEntry(target, "method:" + className + "#" + methodName + " (" + display + ")", flagged, display);
            DiagReporter.recordMessage(target, display, "挂载点未找到 " + display);
        }
    }

    public static void reportProbeMiss(XposedModule module, String label, Class clazz, String methodName) {
        if (module == null) {
            return;
        }
        String className = clazz.getName();
        String display = label;
        // label must be non-null. Nothing is logged or recorded without a module.
        if (display.isEmpty()) {
            display = className + "#" + methodName;
        }
        // Only a log line is written, under the fixed "EN-01" prefix. DiagReporter is never told
        // about probe misses.
        module.log(Log.WARN, TAG, "EN-01 probe miss: method not found " + className + "#" + methodName + " (" + display + ")");
    }

    /**
     * Both module and target must be non-null, since target.id and module.log are used directly.
     */
    public static void reportMountMiss(RaldeToModule module, HookTarget target, String token) {
        module.log(Log.WARN, TAG, target.id + " skip: mount not found " + token);
        // Mount misses are never flagged.
        DiagReporter.recordEntry(target, "mount:" + token, false, token);
        DiagReporter.recordMessage(target, token, "挂载点未找到 " + token);
    }

    /**
     * Resolution order is: a profile class entry listing className, then Class.forName with the
     * given loader, then a DexKit query using anchorKeys. A full miss is either reported to
     * DiagReporter or logged as a probe miss, depending on report.
     */
    public static Class<?> resolveClass(XposedModule module,  HookTarget target, ClassLoader classLoader, String className, boolean report, String... anchorKeys) {
        // Self-test applies only to this one target and class pair. It skips the profile lookup
        // and Class.forName so that the DexKit path is always exercised.
        boolean selfTest = RemoteConfig.selfTestEnabled && target == HookTarget.SPLASH_AD && "com.netease.cloudmusic.module.ad.LoadingAdManager".equals(className);
        if (!selfTest) {
            try {
                VersionConfig profile = ConfigRegistry.activeConfig;
                if (profile != null) {
                    ProfileSpec matchedEntry = null;
                    if (className != null) {
                        // The labeled break stops at the first entry whose classNames contain
                        // className. If that entry resolves to null, no later entry is tried and
                        // the code goes on to Class.forName.
                        search:
                        for (ProfileSpec entry : profile.entries) {
                            String[] names = entry.classNames;
                            if (names == null) {
                                continue;
                            }
                            for (String name : names) {
                                if (className.equals(name)) {
                                    matchedEntry = entry;
                                    break search;
                                }
                            }
                        }
                    }
                    if (matchedEntry != null) {
                        // A profile hit is logged together with the entry key. A null result falls
                        // through to the plain name lookup.
                        Class resolved = ClassMethodResolver.resolveClass(matchedEntry, classLoader);
                        if (resolved != null) {
                            logInfoPlain(module, tagOf(target) + " profile class " + className + " -> " + matchedEntry.key);
                            return resolved;
                        }
                    }
                }
            }
            catch (Throwable t) {
                // A profile failure is logged but not fatal, and Class.forName is still tried
                // next.
                logNotice(module, tagOf(target) + " profile class resolve error " + className + ": " + t.getMessage());
            }
            try {
                // Passing false for initialize loads the class without running its static
                // initializers.
                return Class.forName(className, false, classLoader);
            }
            catch (Throwable t) {
                // ignored
            }
        }
        // DexKit runs only when anchor keys are given and a profile is active; self-test bypasses
        // the profile requirement.
        if (anchorKeys != null && anchorKeys.length > 0) {
            if (ConfigRegistry.activeConfig == null && !selfTest) {
                logNotice(module, tagOf(target) + " skip DexKit (no active profile) for class " + className);
            }
            else {
                if (!selfTest) {
                    logNotice(module, tagOf(target) + " slow path: class " + className + " via DexKit (exact/profile miss)");
                }
                try {
                    // The elapsed time is written to the log only on the self-test path.
                    long started = System.currentTimeMillis();
                    Class located = DexKitLocator.findClass(classLoader, className, anchorKeys);
                    long elapsed = System.currentTimeMillis() - started;
                    if (located != null) {
                        if (selfTest) {
                            logInfoPlain(module, "DexKit selftest located=" + located.getName() + " elapsed=" + elapsed + "ms");
                        }
                        logInfoPlain(module, tagOf(target) + " DexKit fallback located class " + className + " -> " + located.getName());
                        return located;
                    }
                    if (selfTest) {
                        logInfoPlain(module, "DexKit selftest located=null elapsed=" + elapsed + "ms");
                    }
                }
                catch (Throwable t) {
                    logNotice(module, tagOf(target) + " DexKit class query failed for " + className + ": " + t.getMessage());
                }
            }
        }
        else if (selfTest) {
            logNotice(module, "DexKit selftest requested but no anchors for " + className);
        }
        // With report false, a miss is logged as a probe and nothing goes to DiagReporter.
        if (report) {
            logNotice(module, tagOf(target) + " skip: class not found " + className);
            if (target != null) {
                DiagReporter.recordFlag(target, "class:" + className, isFlaggedInAnyProfile(className, null));
                DiagReporter.recordMessage(target, null, "类未找到 " + className);
            }
        }
        else {
            logNotice(module, tagOf(target) + " probe miss: class not found " + className);
        }
        return null;
    }

    /**
     * Lookup by name alone, with the profile first and then a unique declared method. label is
     * used only as the display text in the miss report.
     */
    public static Method findMethodOrReport(XposedModule module, Class clazz, String label, String methodName, HookTarget target) {
        Method method = findUniqueMethod(clazz, methodName);
        if (method == null) {
            reportMethodMiss(module, clazz, label, methodName, target);
        }
        return method;
    }

    /**
     * A null r or p skips that check. boolean and Boolean are interchangeable for the return type
     * only, never for parameters.
     */
    public static boolean matchesSignature(Method m, Class r, Class[] p) {
        // The parameter check comes first and never accepts boxed types for primitives. Only the
        // return check below allows the boolean/Boolean exception.
        if (p != null && !sameParameterTypes(m.getParameterTypes(), p)) {
            return false;
        }
        if (r != null) {
            Class returnType = m.getReturnType();
            if (!sameType(r, returnType)) {
                // boolean and Boolean are accepted for each other
                return (r == Boolean.TYPE && returnType == Boolean.class) || (r == Boolean.class && returnType == Boolean.TYPE);
            }
        }
        return true;
    }

    /**
     * Types are compared position by position with no boxing equivalence. For example, {int}
     * against {Integer} gives false.
     */
    public static boolean sameParameterTypes(Class[] actual, Class[] expected) {
        if (actual.length != expected.length) {
            return false;
        }
        for (int i = 0; i < actual.length; ++i) {
            if (!sameType(expected[i], actual[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean sameType(Class expected, Class actual) {
        // Class.equals is identity, so this amounts to ==. expected must be non-null unless actual
        // is null too, because expected.equals is called on it.
        return expected == actual || expected.equals(actual);
    }

    public static String buildCacheKey(Class owner, String name, Class[] types) {
        StringBuilder sb = new StringBuilder();
        sb.append(owner.getName());
        sb.append('@');
        // The class loader's identity hash is part of the key, so same-named classes from
        // different loaders do not share an entry. Example: owner a.B, name foo and types {int}
        // give "a.B@<hash>#foo|int". A null types array and an empty one give the same key.
        sb.append(System.identityHashCode(owner.getClassLoader()));
        sb.append('#');
        sb.append(name);
        if (types != null) {
            for (Class c : types) {
                sb.append('|');
                // A null element becomes "?", so key text cannot tell which null class was meant,
                // and all null elements key alike.
                sb.append(c == null ? "?" : c.getName());
            }
        }
        return sb.toString();
    }


    public static Constructor getCachedConstructor(Class clazz, Class... types) throws NoSuchMethodException {
        // The "#ctor" suffix keeps constructor keys apart from method keys in the shared
        // memberCache. Nothing is cached when getDeclaredConstructor throws; the exception reaches
        // the caller.
        String cacheKey = buildCacheKey(clazz, "<init>", types) + "#ctor";
        Object cached = memberCache.get(cacheKey);
        if (cached == null) {
            // The same 512-entry cap as invokeMethod applies, and clearing here also drops cached
            // methods and sentinels.
            if (memberCache.size() >= 512) {
                memberCache.clear();
            }
            Constructor constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            memberCache.putIfAbsent(cacheKey, constructor);
            cached = memberCache.get(cacheKey);
        }
        return (Constructor) cached;
    }

    /**
     * Walks up the superclass chain but stops before Object. The returned field has not been made
     * accessible.
     */
    public static Field findField(Class searchClass, String name) {
        Class<?> current = searchClass;
        while (current != null && current != Object.class) {
            try {
                // The first declaration found wins, so a field in a subclass hides a same-named
                // field further up the chain.
                return current.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries a renamed mapping first, then an entry for the name as given. A null returnType or
     * paramTypes skips that part of the check. Any exception gives null and is logged only when
     * module is non-null.
     */
    public static Method resolveMethodFromProfile(XposedModule module, HookTarget hookTarget, Class cls, String methodName, Class returnType, Class[] paramTypes) {
        if (cls == null) {
            return null;
        }
        Method method = null;
        try {
            ProfileSpec entry = findProfileMapping(cls, methodName);
            if (entry != null) {
                String key = entry.key;
                String entryName = entry.methodName;
                // The resolver gets the entry, the class and that class's own loader. A null
                // result means the mapping cannot be applied to this class.
                Method mapped = ClassMethodResolver.resolveMethod(entry, cls, cls.getClassLoader());
                // Both checks compare by identity with no boxing equivalence. A null constraint
                // counts as satisfied.
                boolean signatureOk = mapped != null && (paramTypes == null || sameParameterTypes(mapped.getParameterTypes(), paramTypes)) && (returnType == null || sameType(returnType, mapped.getReturnType()));
                if (signatureOk) {
                    logInfo(module, hookTarget, "profile mapped method " + cls.getName() + "#" + methodName + " -> " + entryName + " (" + key + ")");
                    return mapped;
                }
                if (mapped != null) {
                    // A mapped method with the wrong signature is not returned. Lookup continues
                    // with the entry found under the original name.
                    logWarn(module, hookTarget, "profile mapped signature mismatch " + cls.getName() + "#" + methodName + " -> " + entryName + " (" + key + "); fallback");
                }
            }
            // This entry is looked up by the original name and may belong to a different overload,
            // which is why the resolved method's signature is checked again below.
            ProfileSpec exact = findProfileEntry(cls, methodName, paramTypes);
            if (exact != null) {
                method = ClassMethodResolver.resolveMethod(exact, cls, cls.getClassLoader());
                if (method != null && (paramTypes == null || sameParameterTypes(method.getParameterTypes(), paramTypes)) && (returnType == null || sameType(returnType, method.getReturnType()))) {
                    logInfo(module, hookTarget, "profile method " + cls.getName() + "#" + methodName + " -> " + exact.key);
                    return method;
                }
            }
        }
        catch (Throwable t) {
            if (module != null) {
                logWarn(module, hookTarget, "profile method resolve error " + cls.getName() + "#" + methodName + ": " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Only entries whose methodName equals methodName and whose classNames include the class's
     * name can match. With null paramTypes the first such entry is returned. Otherwise the first
     * entry whose parameter descriptors resolve to exactly paramTypes wins.
     */
    public static ProfileSpec findProfileEntry(Class cls, String methodName, Class[] paramTypes) {
        // With no active profile no entry can match, and callers go on to plain reflection.
        VersionConfig profile = ConfigRegistry.activeConfig;
        if (profile == null) {
            return null;
        }
        String className = cls.getName();
        ClassLoader cl = cls.getClassLoader();
        // first entry matching class and name, used when no entry matches the parameters
        ProfileSpec firstMatch = null;
        for (ProfileSpec entry : profile.entries) {
            // methodName must be non-null, or this throws. resolveMethodFromProfile catches that
            // and returns null.
            if (!methodName.equals(entry.methodName)) {
                continue;
            }
            String[] names = entry.classNames;
            if (names == null) {
                continue;
            }
            boolean classMatched = false;
            for (String name : names) {
                if (className.equals(name)) {
                    classMatched = true;
                    break;
                }
            }
            if (!classMatched) {
                continue;
            }
            if (firstMatch == null) {
                firstMatch = entry;
            }
            // Without parameter types the first entry for the class and name is the answer,
            // whatever its descriptors are.
            if (paramTypes == null) {
                return entry;
            }
            // An entry with no descriptors, or a different count, can win only through the
            // firstMatch fallback below.
            if (entry.paramTypes == null || entry.paramTypes.length != paramTypes.length) {
                continue;
            }
            boolean paramsMatch = true;
            for (int i = 0; i < paramTypes.length; ++i) {
                // Descriptors are resolved through the target class's own loader. A descriptor
                // that cannot be resolved counts as a mismatch.
                Class<?> expected = HookTargets.descriptorToClass(cl, entry.paramTypes[i]);
                if (expected == null || !sameType(expected, paramTypes[i])) {
                    paramsMatch = false;
                    break;
                }
            }
            if (paramsMatch) {
                return entry;
            }
        }
        // If no entry matches the parameters, this falls back to the first entry for the class and
        // name even though its parameters differ. Callers recheck the signature of the resolved
        // method.
        return firstMatch;
    }

    /**
     * Without a profile hit, only methods declared on cls itself are found, not inherited ones.
     */
    public static Method findMethodExact(Class cls, String methodName, Class... paramTypes) {
        if (cls == null) {
            return null;
        }
        // The profile step here places no return-type limit. Callers that care, such as
        // findMethodWithFallbacks, check it afterwards.
        Method mapped = resolveMethodFromProfile(null, null, cls, methodName, null, paramTypes);
        if (mapped != null) {
            return mapped;
        }
        try {
            // getDeclaredMethod treats a null parameter array as empty, so a null paramTypes finds
            // only the no-argument overload.
            return cls.getDeclaredMethod(methodName, paramTypes);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Exact lookup by name and parameter types, with the profile first. A miss is reported under
     * label through reportMethodMiss.
     */
    public static Method findMethodAndReport(XposedModule module, HookTarget target, String label, Class clazz, String methodName, Class... paramTypes) {
        Method method = findMethodExact(clazz, methodName, paramTypes);
        if (method == null) {
            reportMethodMiss(module, clazz, label, methodName, target);
        }
        return method;
    }

    /**
     * Lookup order is profile, then exact declared method with a signature check, then DexKit.
     * DexKit needs fallback anchors and an active profile. A final miss is logged and recorded
     * once.
     */
    public static Method findMethodWithFallbacks(XposedModule module, HookTarget hookTarget, Class cls, String methodName, Class returnType, Class[] paramTypes, String... fallbacks) {
        // The profile step enforces both the return and parameter types by identity.
        Method method = resolveMethodFromProfile(module, hookTarget, cls, methodName, returnType, paramTypes);
        if (method == null) {
            method = findMethodExact(cls, methodName, paramTypes);
            // The exact lookup matched by parameters only. The return type is enforced here so a
            // same-named method returning something else is rejected.
            if (method != null && !matchesSignature(method, returnType, paramTypes)) {
                method = null;
            }
        }
        // A null cls, or an empty fallbacks array, skips DexKit entirely.
        if (method == null && cls != null && fallbacks != null && fallbacks.length > 0) {
            if (ConfigRegistry.activeConfig == null) {
                logNotice(module, tagOf(hookTarget) + " skip DexKit (no active profile) for method " + cls.getName() + "#" + methodName);
            }
            else {
                try {
                    // DexKit gets the class's loader and name, the requested name and signature,
                    // and the fallback anchor keys. A null return just leaves the method
                    // unresolved.
                    method = DexKitLocator.findMethod(cls.getClassLoader(), cls.getName(), methodName, returnType, paramTypes, fallbacks);
                    if (method != null) {
                        logInfoPlain(module, tagOf(hookTarget) + " DexKit fallback located method " + cls.getName() + "#" + methodName);
                    }
                }
                catch (Throwable t) {
                    logNotice(module, tagOf(hookTarget) + " DexKit method query failed: " + t.getMessage());
                }
            }
        }
        if (method == null) {
            // A null cls is shown as "?" and is passed on as a null class name, which
            // isFlaggedInAnyProfile never flags.
            String clsName = (cls == null) ? "?" : cls.getName();
            logNotice(module, tagOf(hookTarget) + " skip: method not found " + clsName + "#" + methodName);
            if (hookTarget != null) {
                DiagReporter.recordFlag(hookTarget, "method:" + clsName + "#" + methodName, isFlaggedInAnyProfile((cls == null) ? null : clsName, methodName));
                DiagReporter.recordMessage(hookTarget, null, "方法未找到 " + methodName);
            }
        }
        return method;
    }

    public static ProfileSpec findProfileMapping(Class cls, String originalName) {
        VersionConfig profile = ConfigRegistry.activeConfig;
        if (profile == null || cls == null || originalName == null) {
            return null;
        }
        try {
            // The lookup uses the class name and the requested name. Any exception from the
            // profile gives no mapping.
            ProfileSpec entry = profile.findEntryByMethodName(cls.getName(), originalName);
            // Only entries that rename the method count as a mapping. An entry keeping the same
            // name is left to findProfileEntry, so it is never treated as a rename.
            if (entry != null && entry.methodName != null && !originalName.equals(entry.methodName)) {
                return entry;
            }
        }
        catch (Throwable ignored) {
            // ignored
        }
        return null;
    }

    /**
     * Finds a method in two stages. It first tries a name scan, using the profile's mapped name,
     * either by leading parameter types or by arity. It then enforces paramCount and returnType.
     * If the name scan found nothing, it retries through the profile and an exact no-argument
     * lookup under the original name; otherwise it hands off to findMethodWithFallbacks.
     */
    public static Method resolveMethod(RaldeToModule module, HookTarget hookTarget, Class cls, String methodName, Class returnType, Class[] paramTypes, int paramCount, String anchorKey) {
        // hookTarget must be non-null because its tag is read directly.
        String tag = hookTarget.id;
        // Example: a profile entry renaming foo to a makes the scan look for a. Without such an
        // entry, foo is scanned as is.
        String effectiveName = resolveMappedName(cls, methodName);
        Method method;
        // When paramTypes is given, only the leading parameters must match, compared by identity.
        // A second match makes the result null, so overloads that share a prefix count as not
        // found.
        if (paramTypes != null) {
            // unique method whose leading parameters match paramTypes
            method = null;
            try {
                for (Method m : cls.getDeclaredMethods()) {
                    if (!effectiveName.equals(m.getName())) {
                        continue;
                    }
                    Class[] types = m.getParameterTypes();
                    // Methods with extra trailing parameters are kept. Only the given prefix must
                    // match, so foo(String, int) matches the prefix {String}.
                    if (types.length < paramTypes.length) {
                        continue;
                    }
                    boolean matches = true;
                    for (int j = 0; j < paramTypes.length; ++j) {
                        if (types[j] != paramTypes[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if (!matches) {
                        continue;
                    }
                    // A second match clears the result and stops the scan, making ambiguity the
                    // same as not found.
                    if (method != null) {
                        method = null;
                        break;
                    }
                    method = m;
                }
            }
            catch (Throwable t) {
                method = null;
            }
            if (method == null) {
                // anchorKey becomes the display label of the miss, so the miss is recorded before
                // any fallback runs.
                reportMethodMiss(module, cls, anchorKey, effectiveName, hookTarget);
            }
        }
        else {
            // The arity path reports its own miss through findMethodByArity.
            method = findMethodByArity(module, hookTarget, anchorKey, cls, effectiveName, paramCount);
        }
        // This records whether the name lookup itself failed, before the arity and return-type
        // checks clear method. That choice decides which fallback runs below.
        boolean firstAttemptMissing = method == null;
        // Example: prefix {String} with paramCount 2 keeps foo(String, int) but clears
        // foo(String). A cleared method takes the else fallback below, because it was found by the
        // name scan.
        if (method != null && method.getParameterTypes().length != paramCount) {
            method = null;
        }
        // The return type must match exactly here, with no boolean/Boolean equivalence, unlike
        // matchesSignature.
        if (method != null && returnType != null && method.getReturnType() != returnType) {
            logNotice(module, tag + " " + anchorKey + " return type mismatch: " + method.getReturnType().getName() + " (expected " + returnType.getName() + "); try profile coordinates");
            method = null;
        }
        if (method == null) {
            if (firstAttemptMissing) {
                // The profile is queried with the original methodName, not effectiveName, and
                // without parameter types.
                method = resolveMethodFromProfile(module, hookTarget, cls, methodName, returnType, null);
                if (method == null) {
                    // The null parameter array limits this to a no-argument method, and
                    // matchesSignature then checks only the return type.
                    method = findMethodExact(cls, methodName, null);
                    if (method != null && !matchesSignature(method, returnType, null)) {
                        method = null;
                    }
                }
                if (method == null) {
                    // Only a log line is written here, since the first stage already recorded this
                    // miss with DiagReporter.
                    logNotice(module, tag + " skip: method not found " + cls.getName() + "#" + methodName);
                }
            }
            else {
                // Passing null fallbacks means the DexKit step in findMethodWithFallbacks is never
                // reached from here. It still reports the miss.
                method = findMethodWithFallbacks(module, hookTarget, cls, methodName, returnType, null, null);
            }
        }
        return method;
    }

    /**
     * Blank values are skipped, and null is returned only when every getter gives null or blank
     * text.
     */
    public static String firstNonEmptyString(Object target, String... getterNames) {
        for (String getterName : getterNames) {
            Object value = invokeMethodNoArgs(getterName, target);
            if (value != null) {
                String text = value.toString().trim();
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Unlike firstNonEmptyString, the first non-null value wins even if it is blank after
     * trimming.
     */
    public static String readTitle(Object target) {
        if (target == null) {
            return null;
        }
        // The order sets priority: getTitle is tried first and getTabName last.
        String[] getterNames = {"getTitle", "getName", "getTabName"};
        for (int i = 0; i < getterNames.length; ++i) {
            Object value = invokeMethodNoArgs(getterNames[i], target);
            if (value != null) {
                return value.toString().trim();
            }
        }
        return null;
    }

    /**
     * Null gives an empty string rather than null. Example: "  foo bar" gives "foo".
     */
    public static String firstWord(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        for (int i = 0; i < trimmed.length(); ++i) {
            char c = trimmed.charAt(i);
            // Character.isWhitespace decides the break, so tabs and line breaks end the first word
            // as well as spaces.
            if (Character.isWhitespace(c)) {
                return trimmed.substring(0, i);
            }
        }
        return trimmed;
    }

    public static void recordHit(XposedModule module, HookTarget hookTarget, String hitMessage) {
        // The throttle key is only the first word, so messages that differ after it share one
        // 5-second window.
        String message = hitMessage;
        String token = firstWord(message);
        recordHitTagged(module, hookTarget, token, message);
    }

    /**
     * shortName only forms the throttle key. The last argument is the text that actually gets
     * logged.
     */
    public static void recordHitTagged(XposedModule module, HookTarget hookTarget, String shortName, String token) {
        String tag = tagOf(hookTarget);
        String logPrefix = tag;
        // Example: tag AD and shortName foo give key "AD|foo".
        String cacheKey = tag + "|" + shortName;
        String logMessage = token;
        recordHitThrottled(module, hookTarget, logPrefix, cacheKey, logMessage);
    }

    // Counts every hit but logs a given key at most once per 5 seconds
    public static void recordHitThrottled(XposedModule module, HookTarget hookTarget, String tag, String cacheKey, String logMessage) {
        // Counts every hit but writes a log line for a key at most once per 5000 ms. state[0]
        // holds the time of the last logged hit and 0 means never logged. Example: hits at 1000,
        // 3000 and 6000 log at 1000 and 6000; 3000 is only counted because its delta of 2000 is
        // under 5000.
        long now = clock.getAsLong();
        // A plain map read; the value may be null for a new key or after the overflow clear.
        long[] previous = (long[]) hitStates.get(cacheKey);
        // This is a lock-free-lookup fast path for keys already inside their window. A miss here
        // does not decide logging; the check is repeated under the lock below.
        if (previous != null) {
            synchronized (previous) {
                long last = previous[0];
                long delta = now - last;
                // Requiring delta >= 0 means a clock that steps backwards ends the quiet window
                // and logs again, rather than muting the key until the clock catches up.
                if (last != 0L && delta >= 0L && delta < 5000L) {
                    DiagReporter.recordHit(hookTarget);
                    return;
                }
            }
        }
        // This bounds the map by dropping every key once it grows past 512. The cleared keys lose
        // their window, so each may log once more right away. The notice is written only once per
        // process.
        if (hitStates.size() > 512) {
            hitStates.clear();
            if (overflowLogged.compareAndSet(false, true)) {
                logNotice(module, "HIT_STATE entries exceed 512, cleared");
            }
        }
        // computeIfAbsent makes one state array per key atomically, so threads racing on a new key
        // lock the same object.
        long[] state = (long[]) hitStates.computeIfAbsent(cacheKey, new ZeroLongPairFunction(1));
        boolean shouldLog = false;
        synchronized (state) {
            long lastValue = state[0];
            long delta = now - lastValue;
            // This re-checks under the lock, so two threads that both passed the fast path cannot
            // both log the same key in one window. Only the thread that moves state[0] forward
            // logs.
            boolean isFirst =
                    !(lastValue != 0L && delta >= 0L && delta < 5000L);
            shouldLog = isFirst;
            if (isFirst) {
                state[0] = now;
                (state)[1]++;
            }
        }
        // Every hit is counted with DiagReporter whether or not it is logged.
        DiagReporter.recordHit(hookTarget);
        if (shouldLog) {
            // module must be non-null when a log line is due.
            module.log(Log.INFO, TAG, tag + " hit " + logMessage);
        }
    }

    /**
     * Unmodifiable and filled in the second static block.
     */
    public static final Set<String> optionalTaskNames;
    /**
     * Unmodifiable and filled in the second static block. isProtectedTask reads it.
     */
    public static final Set<String> coreTaskNames;

    /**
     * Hooks only when the found method's return type matches. A boolean or int expectation also
     * accepts Boolean or Integer. A null expected type never matches. Errors are logged, not
     * thrown.
     */
    public static void hookMethodIfReturns(RaldeToModule module, HookTarget feature, Class clazz, String methodName, String displayName, Class<?> expectedReturnType, XposedInterface.Hooker hooker) {
        String featureId = feature.id;
        try {
            // Only no-argument methods qualify. The empty varargs fallbacks array means DexKit is
            // never queried, and a miss is already recorded inside this call.
            Method method = HookHelper.findMethodWithFallbacks(module, feature, clazz, methodName, expectedReturnType, new Class[0]);
            if (method == null) {
                return;
            }

            Class<?> actualReturn = method.getReturnType();
            boolean matched;
            // Primitive boolean/int expectations also accept their boxed types
            if (actualReturn != null && expectedReturnType != null) {
                Class<?> bool = Boolean.TYPE;
                if (expectedReturnType == bool) {
                    matched = actualReturn == bool || actualReturn == Boolean.class;
                } else {
                    Class<?> intType = Integer.TYPE;
                    if (expectedReturnType == intType) {
                        matched = actualReturn == intType || actualReturn == Integer.class;
                    } else {
                        matched = actualReturn == expectedReturnType;
                    }
                }
            } else {
                matched = false;
            }
            if (!matched) {
                module.log(Log.WARN, "RaldeTo", featureId + " skip " + displayName + ": unexpected return " + method.getReturnType());
                return;
            }
            // The hook id uses displayName, and report is true, so installHook records refusals
            // and failures for this feature.
            HookHelper.hookMethod(module, feature, displayName, method, hooker, true);
        } catch (Throwable t) {
            module.log(Log.ERROR, "RaldeTo", featureId + " " + displayName + " hook failed", t);
        }
    }

    /**
     * Null is never protected. Any name starting with "ServiceFacade" is protected even if it is
     * not listed.
     */
    public static boolean isProtectedTask(String taskName) {
        if (taskName == null) {
            return false;
        } else {
            return coreTaskNames.contains(taskName) || taskName.startsWith("ServiceFacade");
        }
    }

    /**
     * Runs the rest of the hook chain. A failure is logged under location and then rethrown
     * unchanged, so the caller still sees the original throwable.
     */
    public static Object proceedLogged(RaldeToModule module, HookTarget feature, String location, XposedInterface.Chain chain) throws Throwable {
        try {
            return chain.proceed();
        } catch (Throwable t) {
            module.log(Log.ERROR, "RaldeTo", feature.id + " proceed error " + location, t);
            throw t;
        }
    }

    /**
     * True only when the task's name or simple class name is in the set and neither is protected.
     * A core task listed in blockedTasks is therefore never targeted.
     */
    public static boolean isTargetTask(Object task, Set<String> blockedTasks) {
        if (task == null) {
            return false;
        }
        // taskNameOf may fall back to the simple class name, so name and simpleName can be the
        // same string.
        String name = taskNameOf(task);
        String simpleName = null;
        try {
            simpleName = task.getClass().getSimpleName();
        } catch (Throwable ignored) {
        }
        // Both the reported name and the simple class name are checked against blockedTasks, so
        // either one can select the task.
        boolean inAllowList = (name != null && blockedTasks.contains(name)) || (simpleName != null && blockedTasks.contains(simpleName));
        // A protected name wins over set membership.
        return (!inAllowList || isProtectedTask(name) || isProtectedTask(simpleName)) ? false : true;
    }

    /**
     * A non-empty taskName() result is preferred. Otherwise the simple class name is used, which
     * is empty for anonymous classes.
     */
    public static String taskNameOf(Object task) {
        if (task == null) {
            return null;
        } else {
            // Goes through invokeMethod, so a task class without taskName caches missingSentinel
            // and is not looked up again until the cache clears.
            Object raw = HookHelper.invokeMethodNoArgs("taskName", task);
            if (raw != null) {
                String text = raw.toString();
                if (!text.isEmpty()) {
                    return text;
                }
            }
            try {
                return task.getClass().getSimpleName();
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    static {
        // The second static initializer runs after the first one in source order, at class load,
        // so both sets exist before any method can read them.
        Set<String> optionals = new HashSet<>(Arrays.asList(
                "AdOaidUploadTask",
                "NBLogTask",
                "NeedLogToFileTask"
        ));
        // Wrapping the set makes it read-only, so callers cannot add or remove names at runtime.
        optionalTaskNames = Collections.unmodifiableSet(optionals);
        // Names isProtectedTask always exempts. The ServiceFacade entries are also covered by its
        // prefix check.
        Set<String> cores = new HashSet<>(Arrays.asList(
                "CoreInitTask",
                "NativeInitTask",
                "MMKVTask",
                "ServiceFacadeAllTask",
                "ServiceFacadeMainTask",
                "ServiceFacadeMainManualTask",
                "ServiceFacadeWithoutAppWidgetTask",
                "WorkPathTask",
                "SdWorkPathTask",
                "CookiePreloadTask",
                "NetworkTask",
                "SessionTask"
        ));
        // From here on isProtectedTask exempts these names, along with any name starting with
        // "ServiceFacade".
        coreTaskNames = Collections.unmodifiableSet(cores);
    }
}

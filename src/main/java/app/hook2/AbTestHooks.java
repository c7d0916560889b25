/*
 * Forces chosen experiment groups in the host app's A/B test code and records which experiments
 * the app queries. `install` copies the remote key-to-group map into immutable snapshots, resolves
 * the config classes and fields once, then hooks the experiment lookups, the `getGroupKeys`
 * methods and the startup group getter. Hookers can read the shared snapshots through
 * `lookupForcedGroup`, build stand-alone config objects with `synthesizeConfig` and report
 * sightings through `observe`. Every lookup or hook failure is logged and noted in `DiagReporter`
 * rather than thrown. Later calls never retry class resolution.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;

import app.hook.DiagReporter;
import app.hook.ExperimentFilter;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbTestHooks {

    /**
     * Set to true only as the last step inside the lock, so a thread that sees true also sees
     * every reflective field below as assigned, whether or not it resolved.
     */
    public static volatile boolean initialized;
    public static volatile Class abTestConfigClass;
    public static volatile Class libraConfigClass;
    public static volatile boolean libraIsSubclass;
    public static volatile Constructor libraConstructor;
    public static volatile Constructor baseConstructor;
    public static volatile Field nameField;
    public static volatile Field groupField;
    public static volatile Field statusField;
    public static volatile Field clientConfigField;
    public static volatile Field logField;
    public static volatile Field expInfoField;
    public static volatile Field timestampField;

    /**
     * This and `forcedKeys` are only ever replaced as whole unmodifiable collections by `install`
     * and never changed in place, so readers can safely hold a snapshot.
     */
    public static volatile Map<String, String> groupsByKey = Collections.emptyMap();
    public static volatile Set<String> forcedKeys = Collections.emptySet();

    /**
     * Process-wide set of keys seen at least once; `observeCount` counts only first sightings and
     * limits their logging to 100 lines.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> observedKeys = ConcurrentHashMap.newKeySet();
    public static final AtomicInteger observeCount = new AtomicInteger(0);

    /**
     * Per key, a two-element array of last log time in milliseconds and number of logs written;
     * the array itself serves as the lock.
     */
    public static final ConcurrentHashMap<String, long[]> forceTimestamps = new ConcurrentHashMap<>();

    public static final ThreadLocal<HashSet<String>> threadLocalState = new ThreadLocal<>();

    /**
     * Uses `HookHelper.findField` and makes the result accessible when possible; a failing
     * `setAccessible` is swallowed and the field is still returned, so every later get or set sits
     * in its own try.
     */
    public static Field findFieldQuietly(Class<?> clazz, String fieldName) {
        Field f = HookHelper.findField(clazz, fieldName);
        if (f != null) {
            try {
                f.setAccessible(true);
            } catch (Throwable ignored) {
            }
        }
        return f;
    }

    // Builds a config object (LibraABTestConfig when usable, else ABTestConfig) carrying the given name and group.
    public static Object synthesizeConfig(RaldeToModule m, ClassLoader loader, String key, String group) {
        try {
            // After the first run this returns at once, even if that run resolved nothing.
            resolveClasses(m, loader);

            Object obj = null;
            boolean isLibra = false;

            // The Libra type is only used when it extends `ABTestConfig`, because the name, group
            // and status fields were looked up on `ABTestConfig`.
            if (libraIsSubclass && libraConstructor != null) {
                try {
                    obj = libraConstructor.newInstance();
                    isLibra = true;
                } catch (Throwable ignored) {
                }
            }
            // `isLibra` is false on this path, so the Libra-only fields are not written.
            if (obj == null && baseConstructor != null) {
                try {
                    obj = baseConstructor.newInstance();
                    isLibra = false;
                } catch (Throwable ignored) {
                }
            }
            if (obj == null) {
                reportSynthesizeFailure(m, "no config constructor available");
                return null;
            }

            // Each write is read back, and the chain stops at the first failure; for key "k" and
            // group "g" both fields must afterwards equal those strings.
            if (!writeField(m, nameField, obj, key)
                    || !verifyFieldValue(m, nameField, obj, key)
                    || !writeField(m, groupField, obj, group)
                    || !verifyFieldValue(m, groupField, obj, group)) {
                reportSynthesizeFailure(m, "required name/group/status missing or write failed");
                return null;
            }

            // A missing status field fails the build just like a failed write; the read-back
            // compares the boxed value from `get` with Integer 1.
            if (statusField != null) {
                try {
                    statusField.setInt(obj, 1);
                } catch (Throwable t) {
                    m.log(Log.WARN, "RaldeTo", "ABTEST set int " + statusField.getName() + " failed: " + t.getMessage());
                    reportSynthesizeFailure(m, "required name/group/status missing or write failed");
                    return null;
                }
                if (!verifyFieldValue(m, statusField, obj, 1)) {
                    reportSynthesizeFailure(m, "required name/group/status missing or write failed");
                    return null;
                }
            } else {
                reportSynthesizeFailure(m, "required name/group/status missing or write failed");
                return null;
            }

            // `clientConfig` is optional: a missing field or a failed write is ignored.
            writeField(m, clientConfigField, obj, new HashMap<String, String>());

            // The Libra extras are also optional; each failure only logs and the object is still
            // returned.
            if (isLibra) {
                writeField(m, logField, obj, "");
                writeField(m, expInfoField, obj, new HashMap<String, Object>());
                long now = System.currentTimeMillis();
                if (timestampField != null) {
                    try {
                        timestampField.setLong(obj, now);
                    } catch (Throwable t) {
                        m.log(Log.WARN, "RaldeTo", "ABTEST set long " + timestampField.getName() + " failed: " + t.getMessage());
                    }
                }
            }
            return obj;
        } catch (Throwable t) {
            // Any other throwable, including one from `resolveClasses`, becomes a null result with
            // its message as the reason.
            reportSynthesizeFailure(m, "synthesize threw " + t.getMessage());
            return null;
        }
    }

    /**
     * Logs the reason at WARN level and also keeps it as the latest diagnostic note.
     */
    public static void reportSynthesizeFailure(RaldeToModule m, String reason) {
        String msg = "ABTEST config synthesize failed: " + reason;
        m.log(Log.WARN, "RaldeTo", msg);
        DiagReporter.setLastNote("config synthesize failed: " + reason);
    }


    /**
     * Returns the group only if the key is non-empty and mapped, the group passes `isGroupName`,
     * the key is not blocked, and the key is in `ExperimentFilter.keySet` or `forcedKeys`; for
     * example, {"k":"g"} with "k" in either set yields "g".
     */
    public static String lookupForcedGroup(String key) {
        if (key == null || key.isEmpty()) return null;
        String group = groupsByKey.get(key);
        if (group == null) return null;
        if (!ExperimentFilter.isGroupName(group)) return null;
        // A single read of the volatile field, so a concurrent `install` cannot swap the set
        // between the null check and `contains`.
        Set<String> snapshot = forcedKeys;
        if (ExperimentFilter.isBlocked(key)) return null;
        if (ExperimentFilter.keySet.contains(key) || (snapshot != null && snapshot.contains(key))) {
            return group;
        }
        return null;
    }

    /**
     * Tries the resolved group field first, then an `abtestgroup` field on the instance's own
     * class, and treats empty strings as absent; a null instance makes both attempts throw inside
     * their catches, so the result is null.
     */
    public static String readGroup(Object instance) {
        try {
            if (groupField != null) {
                Object v = groupField.get(instance);
                if (v instanceof String && !((String) v).isEmpty()) return (String) v;
            }
        } catch (Throwable ignored) {
        }
        try {
            Field f = HookHelper.findField(instance.getClass(), "abtestgroup");
            if (f != null) {
                f.setAccessible(true);
                Object v = f.get(instance);
                if (v instanceof String && !((String) v).isEmpty()) return (String) v;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void install(RaldeToModule m, ClassLoader loader, RemoteConfig config) {
        // Copies the remote map, so later changes to `config` do not reach the snapshots. For keys
        // {a,b} with b already in `ExperimentFilter.keySet`, `forcedKeys` becomes {a} while
        // `groupsByKey` keeps both.
        Map<String, String> forceMap = new HashMap<>(config.abTestForceMap);
        Set<String> forcedSet = new HashSet<>(forceMap.keySet());
        forcedSet.removeAll(ExperimentFilter.keySet);
        groupsByKey = Collections.unmodifiableMap(forceMap);
        forcedKeys = Collections.unmodifiableSet(forcedSet);
        // Resolves classes before any hook is installed, so that hookers can build config objects
        // as soon as they fire.
        resolveClasses(m, loader);

        m.log(Log.INFO, "RaldeTo", "ABTEST install observe=on forceKeys=" + forceMap.size());

        // Each target gets its own try, so one missing class or method does not stop the hooks
        // that follow.
        try {
            Class<?> clazz = HookHelper.resolveClass(m, null, loader, "com.netease.cloudmusic.abtest2.ABTestManagerImpl", true, null);
            Method method = HookHelper.findMethodWithFallbacks(m, null, clazz, "checkExperiment", null, new Class[] {String.class, boolean.class}, null);
            hookMethod(m, "ABTestManagerImpl#checkExperiment", method, new ExperimentHooker(m, loader, 0));
        } catch (Throwable t) {
            logSkip(m, "ABTestManagerImpl#checkExperiment", t);
        }

        // The same getter is hooked separately on both config types, each under its own label.
        hookGroupKeys(m, loader, "com.netease.cloudmusic.abtest2.ABTestConfig", "ABTestConfig#getGroupKeys");
        hookGroupKeys(m, loader, "com.netease.cloudmusic.abtest2.LibraABTestConfig", "LibraABTestConfig#getGroupKeys");

        try {
            Class<?> clazz = HookHelper.resolveClass(m, null, loader, "com.netease.cloudmusic.abtest2.b", true, null);
            Method method = HookHelper.findMethodWithFallbacks(m, null, clazz, "x", null, new Class[] {String.class, boolean.class}, null);
            hookMethod(m, "abtest2.b#x", method, new ExperimentHooker(m, loader, 1));
        } catch (Throwable t) {
            logSkip(m, "abtest2.b#x", t);
        }

        try {
            Class<?> clazz = HookHelper.resolveClass(m, null, loader, "com.netease.cloudmusic.module.startup.StartupABManager", true, null);
            Method method = HookHelper.findMethodWithFallbacks(m, null, clazz, "getGroup", String.class, new Class[] {String.class}, null);
            hookMethod(m, "StartupABManager#getGroup", method, new StartupGroupHooker(m, 0));
        } catch (Throwable t) {
            logSkip(m, "StartupABManager#getGroup", t);
        }
    }

    /**
     * A null method is counted as a skip; on success the event counter rises and is published, and
     * on failure the label is marked with a note.
     */
    public static void hookMethod(RaldeToModule m, String label, Method method, XposedInterface.Hooker hooker) {
        if (method == null) {
            DiagReporter.markReported(label);
            DiagReporter.setLastNote("skip " + label + ": method not found");
            return;
        }
        if (HookHelper.hookMethod(m, null, label, method, hooker, true)) {
            DiagReporter.eventCounter.incrementAndGet();
            DiagReporter.publish();
        } else {
            DiagReporter.markReported(label);
            DiagReporter.setLastNote("hook failed " + label);
        }
    }

    /**
     * Rejects a found method unless it takes no arguments and returns String; a null method is
     * still passed on to `hookMethod`, which records it as not found.
     */
    public static void hookGroupKeys(RaldeToModule m, ClassLoader loader, String className, String label) {
        try {
            Class<?> clazz = HookHelper.resolveClass(m, null, loader, className, true, null);
            Method method = HookHelper.findMethodWithFallbacks(m, null, clazz, "getGroupKeys", String.class, new Class[0], null);
            if (method != null) {
                boolean valid = HookHelper.sameParameterTypes(method.getParameterTypes(), new Class[0])
                        && HookHelper.sameType(String.class, method.getReturnType());
                if (!valid) {
                    String detail = "returnType=" + method.getReturnType().getName() + ", expected=java.lang.String";
                    DiagReporter.markReported(label);
                    DiagReporter.setLastNote("skip " + label + ": " + detail);
                    return;
                }
            }
            Method target = method;
            hookMethod(m, label, target, new RuntimeHooker(m, 0, label));
        } catch (Throwable t) {
            logSkip(m, label, t);
        }
    }

    // Logs a forced key at most once every 5 seconds.
    public static void logForceKey(RaldeToModule m, String key, String group) {
        long now = System.currentTimeMillis();
        // `computeIfAbsent` is atomic, so every thread logging a key shares one array and
        // synchronizes only on it.
        long[] state = forceTimestamps.computeIfAbsent(key, k -> new long[] {0L, 0L});
        boolean shouldLog;
        synchronized (state) {
            long count = state[1];
            // The first call always logs because the count is 0; after a log at 1000 ms, a call at
            // 5999 is skipped and one at 6000 logs. The time is updated only when a log is
            // written.
            shouldLog = (count == 0L || now - state[0] >= 5000L);
            if (shouldLog) {
                state[0] = now;
                state[1] = count + 1L;
            }
        }
        if (shouldLog) {
            m.log(Log.INFO, "RaldeTo", "ABTEST force key=" + key + " group=" + group);
        }
    }

    public static void observe(RaldeToModule m, String key, String group, String source, Set<String> observedSet) {
        // `observedSet` is the caller's own dedupe set: a key already in it returns before
        // tracking; a null set or null key skips this check.
        if (observedSet != null && key != null && !observedSet.add(key)) return;
        try {
            // Errors from the tracker are swallowed, so observing never breaks the hooked call.
            ExperimentTracker.track(key, group, source);
        } catch (Throwable ignored) {
        }
        if (key != null && !key.isEmpty() && observedKeys.add(key)) {
            // The counter keeps rising past 100, but only the first 100 new keys produce a log
            // line; a null group is shown as "c".
            int n = observeCount.incrementAndGet();
            if (n <= 100) {
                m.log(Log.INFO, "RaldeTo", "ABTEST observe key=" + key + " group=" + (group != null ? group : "c")
                        + " source=" + source + " (" + n + "/100)");
            }
        }
    }

    /**
     * Returns false for a null field or for any exception from `set`, logging the latter.
     */
    public static boolean writeField(RaldeToModule m, Field field, Object target, Object value) {
        if (field == null) return false;
        try {
            field.set(target, value);
            return true;
        } catch (Throwable t) {
            m.log(Log.WARN, "RaldeTo", "ABTEST set " + field.getName() + " failed: " + t.getMessage());
            return false;
        }
    }

    public static boolean verifyFieldValue(RaldeToModule m, Field field, Object target, Object expected) {
        try {
            // Uses `equals`, so the int status compares with the boxed Integer that `get` returns;
            // a null `expected` throws inside the try and yields false.
            return expected.equals(field.get(target));
        } catch (Throwable t) {
            m.log(Log.WARN, "RaldeTo", "ABTEST read back " + field.getName() + " failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Marks the label as reported, stores the skip message as the latest note and logs it.
     */
    public static void logSkip(RaldeToModule m, String label, Throwable t) {
        String msg = "skip " + label + ": " + t.getMessage();
        DiagReporter.markReported(label);
        DiagReporter.setLastNote(msg);
        m.log(Log.WARN, "RaldeTo", "ABTEST " + msg);
    }

    public static void resolveClasses(RaldeToModule m, ClassLoader loader) {
        // Double-checked locking: the first caller's class loader wins, and later callers with
        // another loader get the fields already resolved.
        if (initialized) return;
        synchronized (AbTestHooks.class) {
            if (initialized) return;

            try {
                // `initialize=false` loads the class without running its static initializers. Each
                // class has its own try, so a missing base still lets the Libra class resolve, and
                // fields stay null on failure.
                abTestConfigClass = Class.forName("com.netease.cloudmusic.abtest2.ABTestConfig", false, loader);
                Constructor<?> ctor = null;
                try {
                    ctor = abTestConfigClass.getDeclaredConstructor();
                    ctor.setAccessible(true);
                } catch (Throwable ignored) {
                    ctor = null;
                }
                baseConstructor = ctor;
                nameField = findFieldQuietly(abTestConfigClass, "abtestname");
                groupField = findFieldQuietly(abTestConfigClass, "abtestgroup");
                statusField = findFieldQuietly(abTestConfigClass, "status");
                clientConfigField = findFieldQuietly(abTestConfigClass, "clientConfig");
            } catch (Throwable t) {
                m.log(Log.WARN, "RaldeTo", "ABTEST ABTestConfig unavailable: " + t.getMessage());
            }

            try {
                libraConfigClass = Class.forName("com.netease.cloudmusic.abtest2.LibraABTestConfig", false, loader);
                Constructor<?> ctor = null;
                try {
                    ctor = libraConfigClass.getDeclaredConstructor();
                    ctor.setAccessible(true);
                } catch (Throwable ignored) {
                    ctor = null;
                }
                libraConstructor = ctor;
                logField = findFieldQuietly(libraConfigClass, "log");
                expInfoField = findFieldQuietly(libraConfigClass, "expInfo");
                timestampField = findFieldQuietly(libraConfigClass, "timestamp");
            } catch (Throwable t) {
                m.log(Log.WARN, "RaldeTo", "ABTEST LibraABTestConfig unavailable: " + t.getMessage());
            }

            // True only when the Libra constructor and both classes resolved and Libra extends the
            // base; otherwise `synthesizeConfig` uses the base constructor.
            libraIsSubclass = libraConstructor != null && abTestConfigClass != null && libraConfigClass != null
                    && abTestConfigClass.isAssignableFrom(libraConfigClass);
            if (libraConstructor != null && !libraIsSubclass) {
                m.log(Log.WARN, "RaldeTo", "ABTEST LibraABTestConfig is not an ABTestConfig subclass (or base unavailable); falling back to base constructor");
            }

            String resolvedSummary = "ABTEST config fields name=" + (nameField != null)
                    + " group=" + (groupField != null)
                    + " status=" + (statusField != null)
                    + " client=" + (clientConfigField != null)
                    + " libra=" + (libraConstructor != null)
                    + " log=" + (logField != null)
                    + " expInfo=" + (expInfoField != null)
                    + " timestamp=" + (timestampField != null);
            m.log(Log.INFO, "RaldeTo", resolvedSummary);
            initialized = true;
        }
    }

}

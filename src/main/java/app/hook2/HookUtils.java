package app.hook2;

import com.raldeto.app.RaldeToModule;
import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class HookUtils {
    public static final Set<String> optionalTaskNames;
    public static final Set<String> coreTaskNames;

    /**
     * Hooks only when the found method's return type matches. A boolean or int expectation also
     * accepts Boolean or Integer. A null expected type never matches. Errors are logged, not
     * thrown.
     */
    public static void hookMethodIfReturns(RaldeToModule module, HookTarget feature, Class clazz, String methodName, String displayName, Class<?> expectedReturnType, XposedInterface.Hooker hooker) {
        String featureId = feature.id;
        try {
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
                module.log(5, "RaldeTo", featureId + " skip " + displayName + ": unexpected return " + method.getReturnType());
                return;
            }
            HookHelper.hookMethod(module, feature, displayName, method, hooker, true);
        } catch (Throwable t) {
            module.log(6, "RaldeTo", featureId + " " + displayName + " hook failed", t);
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

    public static Object proceedLogged(RaldeToModule module, HookTarget feature, String location, XposedInterface.Chain chain) throws Throwable {
        try {
            return chain.proceed();
        } catch (Throwable t) {
            module.log(6, "RaldeTo", feature.id + " proceed error " + location, t);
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
        String name = taskNameOf(task);
        String simpleName = null;
        try {
            simpleName = task.getClass().getSimpleName();
        } catch (Throwable ignored) {
        }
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
        Set<String> optionals = new HashSet<>(Arrays.asList(
                "AdOaidUploadTask",
                "NBLogTask",
                "NeedLogToFileTask"
        ));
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
        coreTaskNames = Collections.unmodifiableSet(cores);
    }
}

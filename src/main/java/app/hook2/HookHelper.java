package app.hook2;

import com.raldeto.app.RaldeToModule;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * HookUtils under the name most callers use, with the members they call under other names.
 */
public abstract class HookHelper extends HookUtils {

    public static Class<?> resolveClass(XposedModule module, HookTarget target, ClassLoader classLoader,
                                        String className, boolean report, String... anchorKeys) {
        return findClass(module, target, classLoader, className, report, anchorKeys);
    }

    public static Method findMethod(XposedModule module, HookTarget target, String label, Class clazz,
                                    String methodName, Class... paramTypes) {
        return findMethodAndReport(module, target, label, clazz, methodName, paramTypes);
    }

    public static Method findMethodWithReturn(XposedModule module, HookTarget target, Class cls, String methodName,
                                              Class returnType, Class[] paramTypes) {
        return findMethodWithFallbacks(module, target, cls, methodName, returnType, paramTypes);
    }

    public static Method findMethodExact(XposedModule module, HookTarget target, Class cls, String methodName,
                                         Class returnType, Class[] paramTypes) {
        return findMethodWithFallbacks(module, target, cls, methodName, returnType, paramTypes);
    }

    public static Method findDeclaredMethod(Class cls, String methodName, Class... paramTypes) {
        return findMethodExact(cls, methodName, paramTypes);
    }

    public static Method findMethodByName(XposedModule module, HookTarget target, Class clazz, String methodName) {
        return resolveHookMethod(module, target, clazz, methodName);
    }

    public static Method findMethodByName(XposedModule module, HookTarget target, String label, Class clazz,
                                          String methodName) {
        return findMethodOrReport(module, clazz, label, methodName, target);
    }

    public static Method findMethodByParamCount(XposedModule module, HookTarget target, String label, Class clazz,
                                                String methodName, int count) {
        return findMethodByArity(module, target, label, clazz, methodName, count);
    }

    public static Method getMethodByArity(Class cls, String name, int arity) {
        return findUniqueMethodByArity(cls, name, arity);
    }

    public static void hookMethodReturnNull(RaldeToModule module, HookTarget target, Class clazz, String methodName) {
        hookNamedMethod(module, target, clazz, methodName);
    }

    public static String resolveMemberName(Class clazz, String originalName) {
        return resolveMappedName(clazz, originalName);
    }

    public static void logMethodMiss(XposedModule module, String label, Class clazz, String methodName) {
        reportProbeMiss(module, label, clazz, methodName);
    }

    public static String readFirstString(Object target, String... getterNames) {
        return firstNonEmptyString(target, getterNames);
    }

    /** The throttle key part of a hit message: its first word. */
    public static String normalizeTag(String text) {
        return firstWord(text);
    }
}

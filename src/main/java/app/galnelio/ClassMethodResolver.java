/*
 * Turns a ProfileSpec into a loaded class and an accessible declared method. It tries the
 * candidate class names in order and converts descriptor strings to classes through HookTargets. A
 * null from either step means the target cannot be resolved for this loader.
 */
package app.galnelio;

import java.lang.reflect.Method;

/**
 * 按挂载点解析类与方法。
 */
public final class ClassMethodResolver {

    private ClassMethodResolver() {
    }

    /** 第一个能加载的候选类，都不能加载时为 null。 */
    public static Class<?> resolveClass(ProfileSpec entry, ClassLoader loader) {
        for (String name : entry.classNames) {
            try {
                // initialize=false loads the class without running its static initializers. Any
                // failure, linkage errors included, moves on to the next name.
                return Class.forName(name, false, loader);
            } catch (Throwable ignored) {
                // 试下一个候选
            }
        }
        return null;
    }

    /** cls 上声明的、名称与参数描述符都相符的方法；返回类型能解析时也须相符。 */
    public static Method resolveMethod(ProfileSpec entry, Class<?> cls, ClassLoader loader) {
        Class<?>[] params = new Class<?>[entry.paramTypes.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = HookTargets.descriptorToClass(loader, entry.paramTypes[i]);
            if (params[i] == null) {
                return null;
            }
        }
        try {
            Method method = cls.getDeclaredMethod(entry.methodName, params);
            Class<?> expected = entry.returnType == null ? null : HookTargets.descriptorToClass(loader, entry.returnType);
            if (expected != null && expected != method.getReturnType()) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}

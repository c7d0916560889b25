/*
 * Wraps a single DexKitBridge that is created lazily and shared by all lookups. The first call to
 * bridge loads the native library and creates the bridge under the class lock. The outcome is
 * cached in available, so a failure is never retried. findClass and findMethod accept a result
 * only when exactly one candidate matches. Any query exception is logged and turned into null, so
 * callers always get either a unique match or null.
 */
package com.raldeto.app.dexkit;

import android.util.Log;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassDataList;
import org.luckypray.dexkit.result.MethodDataList;

import java.lang.reflect.Method;

/**
 * 类名、方法名混淆变化后的兜底查找：用 DexKit 按字符串锚点在目标应用的 dex 中定位。
 * DexKit 的 native 库载入失败时视为不可用，查找一律返回 null。
 */
public final class DexKitLocator {

    /**
     * Three states: null means loading has not been tried, true means the bridge is usable, and
     * false means loading or validation failed for the rest of the process.
     */
    private static Boolean available;
    private static DexKitBridge bridge;

    private DexKitLocator() {
    }

    /** 在后台先载入 DexKit，免得第一次查找时卡住安装。 */
    public static void warmUpNativeAsync(ClassLoader classLoader) {
        // The thread is a daemon, so it never keeps the process alive. Because bridge is
        // synchronized, a lookup made during warm-up waits for it rather than loading a second
        // time.
        Thread thread = new Thread(() -> bridge(classLoader), "RaldeTo-DexKit");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The bridge is created with the class loader of the first call. Loaders passed on later calls
     * are used only to turn results into classes and methods.
     */
    private static synchronized DexKitBridge bridge(ClassLoader classLoader) {
        if (available == null) {
            try {
                System.loadLibrary("dexkit");
                bridge = DexKitBridge.create(classLoader, true);
                // If the bridge is invalid, available is false and the bridge field, though set,
                // is never returned.
                available = bridge.isValid();
            } catch (Throwable t) {
                Log.w("RaldeTo", "DexKit unavailable: " + t);
                available = false;
            }
        }
        return available ? bridge : null;
    }

    /** 唯一使用全部锚点字符串的类；没有或不唯一时为 null。 */
    public static Class<?> findClass(ClassLoader classLoader, String className, String[] anchorKeys) {
        DexKitBridge dexKit = bridge(classLoader);
        if (dexKit == null) {
            return null;
        }
        try {
            ClassDataList found = dexKit.findClass(FindClass.create()
                    .matcher(ClassMatcher.create().usingStrings(anchorKeys)));
            // Zero or several matches both give null. For example, an anchor string used by two
            // classes gives size 2 and therefore null.
            return found.size() == 1 ? found.get(0).getInstance(classLoader) : null;
        } catch (Throwable t) {
            Log.w("RaldeTo", "DexKit class query failed for " + className, t);
            return null;
        }
    }

    /** className 中唯一使用全部锚点字符串、返回与参数类型相符（为 null 时不限）的方法。 */
    public static Method findMethod(ClassLoader classLoader, String className, String name, Class<?> returnType,
                                    Class<?>[] paramTypes, String[] anchorKeys) {
        DexKitBridge dexKit = bridge(classLoader);
        if (dexKit == null) {
            return null;
        }
        try {
            // The method must be declared in className and use every anchor string. name is used
            // only in the log message.
            MethodMatcher matcher = MethodMatcher.create().declaredClass(className).usingStrings(anchorKeys);
            // A null returnType or paramTypes leaves that part of the signature unconstrained.
            if (returnType != null) {
                matcher.returnType(returnType);
            }
            if (paramTypes != null) {
                matcher.paramTypes(paramTypes);
            }
            MethodDataList found = dexKit.findMethod(FindMethod.create().matcher(matcher));
            return found.size() == 1 ? found.get(0).getMethodInstance(classLoader) : null;
        } catch (Throwable t) {
            Log.w("RaldeTo", "DexKit method query failed for " + className + "#" + name, t);
            return null;
        }
    }
}

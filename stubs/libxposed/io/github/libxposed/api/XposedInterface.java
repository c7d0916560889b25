/*
 * Stand-in for the framework's libxposed API 101 (io.github.libxposed:api), which no registry serves.
 * Only the members this module calls; XposedFramework does the framework's side of them.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** What the framework does when a hooker throws. */
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** One call of a hooked executable, as a hooker sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the next hooker, or the original, with the current arguments. */
        Object proceed();

        /** Runs the next hooker, or the original, with other arguments. */
        Object proceed(Object[] args);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    long getFrameworkProperties();

    /** The module's own ApplicationInfo. */
    ApplicationInfo getApplicationInfo();

    SharedPreferences getRemotePreferences(String group);

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);
}

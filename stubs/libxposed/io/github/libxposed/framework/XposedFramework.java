/*
 * Stand-in for the framework itself (the host that loads modules into apps), which is not rebuilt:
 * enough of it to load this module into a process, deliver the target package, keep the hooks the
 * module registers and run them as a chain when a hooked executable is called through invoke(),
 * keep the module's remote preferences, record its log, and bind the service for the module app.
 */
package io.github.libxposed.framework;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework implements XposedInterface {

    public static final int API_VERSION = 101;
    /** Framework property bit: remote preferences are supported. */
    public static final long PROP_CAP_REMOTE = 2L;

    private final String modulePackage;
    private final List<String> scope;
    private final Map<String, RemotePreferences> groups = new ConcurrentHashMap<>();
    private final Map<Executable, List<Hook>> hooks = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Set<String> running = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile long properties = PROP_CAP_REMOTE;
    private XposedModule module;
    private String processName;

    private XposedFramework(String modulePackage, String... scope) {
        this.modulePackage = modulePackage;
        this.scope = Arrays.asList(scope);
    }

    /** Starts the framework for one module with the given scope and binds its service. */
    public static XposedFramework start(String modulePackage, String... scope) {
        XposedFramework framework = new XposedFramework(modulePackage, scope);
        XposedServiceHelper.deliver(new XposedService(framework));
        return framework;
    }

    /** The service dies, as when the framework stops; the remote preferences take no more writes. */
    public void stop() {
        setRemoteWritable(false);
        XposedServiceHelper.deliver(null);
    }

    /** Whether the framework takes writes to the remote preferences (false: every commit fails). */
    public void setRemoteWritable(boolean writable) {
        for (RemotePreferences prefs : groups.values()) {
            prefs.setWritable(writable);
        }
    }

    public void setFrameworkProperties(long properties) {
        this.properties = properties;
    }

    public List<String> scope() {
        return scope;
    }

    public List<String> runningProcesses() {
        return new ArrayList<>(running);
    }

    /** The module's log as recorded, one "priority/tag: message" line each. */
    public List<String> logLines() {
        return new ArrayList<>(log);
    }

    /** Creates nothing itself: attaches the module and tells it which process it is in. */
    public <M extends XposedModule> M loadModule(M module, String processName) {
        this.module = module;
        this.processName = processName;
        module.attachFramework(this);
        module.onModuleLoaded(() -> processName);
        return module;
    }

    /**
     * An app package of the given version is ready in the module's process; only packages in scope
     * reach the module.
     */
    public void packageReady(String packageName, long versionCode, ClassLoader classLoader) {
        if (!scope.contains(packageName)) {
            return;
        }
        running.add(processName);
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.longVersionCode = versionCode;
        module.onPackageReady(new XposedModule.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }
        });
    }

    /** Calls a method or constructor the way the app would: through every hooker on it. */
    public Object invoke(Executable executable, Object thisObject, Object... args) {
        List<Hook> chain = hooks.getOrDefault(executable, Collections.emptyList());
        return new Call(executable, thisObject, chain, 0, args).proceed();
    }

    @Override
    public long getFrameworkProperties() {
        return properties;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = modulePackage;
        return info;
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return groups.computeIfAbsent(group, g -> new RemotePreferences());
    }

    @Override
    public HookBuilder hook(Executable origin) {
        Hook hook = new Hook();
        return new HookBuilder() {
            @Override
            public HookBuilder setId(String id) {
                hook.id = id;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                hook.mode = mode;
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                hook.hooker = hooker;
                hooks.computeIfAbsent(origin, e -> new CopyOnWriteArrayList<>()).add(hook);
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        log.add(priority + "/" + tag + ": " + msg);
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    private static final class Hook {
        String id;
        ExceptionMode mode = ExceptionMode.DEFAULT;
        Hooker hooker;
    }

    /** One step of a call: the hooker at index, or the original past the last one. */
    private final class Call implements Chain {
        private final Executable executable;
        private final Object thisObject;
        private final List<Hook> chain;
        private final int index;
        private final Object[] args;
        private Throwable downstreamFailure;
        private boolean proceeded;
        private Object downstreamResult;

        Call(Executable executable, Object thisObject, List<Hook> chain, int index, Object[] args) {
            this.executable = executable;
            this.thisObject = thisObject;
            this.chain = chain;
            this.index = index;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Object proceed() {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) {
            proceeded = true;
            try {
                downstreamResult = index < chain.size() ? runHooker(newArgs) : callOriginal(newArgs);
                return downstreamResult;
            } catch (Throwable t) {
                downstreamFailure = t;
                throw sneaky(t);
            }
        }

        /** A hooker's own failure is logged and, unless PASSTHROUGH, the call goes on without it. */
        private Object runHooker(Object[] callArgs) throws Throwable {
            Hook hook = chain.get(index);
            Call next = new Call(executable, thisObject, chain, index + 1, callArgs);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable t) {
                if (t == next.downstreamFailure || hook.mode == ExceptionMode.PASSTHROUGH) {
                    throw t;
                }
                log(Log.ERROR, "XposedFramework", "hooker " + hook.id + " threw on " + executable, t);
                return next.proceeded ? next.downstreamResult : next.proceed();
            }
        }

        private Object callOriginal(Object[] callArgs) throws Throwable {
            try {
                if (executable instanceof Method) {
                    Method method = (Method) executable;
                    method.setAccessible(true);
                    return method.invoke(thisObject, callArgs);
                }
                Constructor<?> constructor = (Constructor<?>) executable;
                constructor.setAccessible(true);
                return constructor.newInstance(callArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

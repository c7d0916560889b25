package com.raldeto.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.hook2.RuntimeHooks;

import com.netease.cloudmusic.music.biz.setting.activity.SettingActivity;

import io.github.libxposed.framework.XposedFramework;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The framework's part of the hook side's start, for the example and the tests: the framework
 * binds, the module app's side writes the switches, the module loads into the target's process and
 * the target package (the stand-in, version 9.6.13) is delivered. Calls go through the framework.
 */
public final class HookSide {

    public static final long TARGET_VERSION = 9006013L;

    public final XposedFramework framework;
    public final RaldeToModule module;

    private HookSide(XposedFramework framework, RaldeToModule module) {
        this.framework = framework;
        this.module = module;
    }

    /** switches: remote "config" keys to Boolean, a string set, or any other value (stored as its text). */
    public static HookSide start(Map<String, ?> switches) {
        return start(switches, TARGET_VERSION);
    }

    /** The same, with the target at another version. */
    public static HookSide start(Map<String, ?> switches, long targetVersion) {
        return start(switches, targetVersion, HookSide.class.getClassLoader());
    }

    /** A target whose build lacks these classes: the stand-in's loader, refusing them. */
    public static ClassLoader without(String... classNames) {
        return new ClassLoader(HookSide.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (Arrays.asList(classNames).contains(name)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static HookSide start(Map<String, ?> switches, long targetVersion, ClassLoader targetLoader) {
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        AtomicReference<XposedService> bound = new AtomicReference<>();
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                bound.compareAndSet(null, service);
            }

            @Override
            public void onServiceDied(XposedService service) {
            }
        });
        SharedPreferences.Editor editor = bound.get().getRemotePreferences("config").edit();
        for (Map.Entry<String, ?> e : switches.entrySet()) {
            if (e.getValue() instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            } else if (e.getValue() instanceof Set) {
                editor.putStringSet(e.getKey(), (Set<String>) e.getValue());
            } else {
                editor.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        editor.commit();
        // A new target process: the module's process-wide runtime registry starts empty.
        synchronized (RuntimeHooks.entries) {
            RuntimeHooks.entries.clear();
        }
        RuntimeHooks.bootstrapped.set(false);
        RuntimeHooks.runtimeInstalled.set(false);
        RaldeToModule module = framework.loadModule(new RaldeToModule(), RaldeToModule.TARGET_PACKAGE);
        framework.packageReady(RaldeToModule.TARGET_PACKAGE, targetVersion, targetLoader);
        return new HookSide(framework, module);
    }

    /** Calls the method of that name and argument count declared on target's class, as the app would. */
    public Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return framework.invoke(m, target, args);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + "#" + name);
    }

    /** The target creates an activity: Activity#onCreate runs through the framework; waits for the runtime install. */
    public SettingActivity createActivity() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).get();
        framework.invoke(Activity.class.getDeclaredMethod("onCreate", Bundle.class), activity, (Object) null);
        RuntimeHooks.executor.submit(() -> { }).get();
        return activity;
    }

    public Object call(Executable executable, Object target, Object... args) {
        return framework.invoke(executable, target, args);
    }

    /** Writes the remote "config" group as the module app left it, for the hook side's start to read. */
    public static void saveRemote(SharedPreferences remote, File file) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> e : remote.getAll().entrySet()) {
            json.put(e.getKey(), e.getValue() instanceof Set ? new JSONArray((Set<?>) e.getValue()) : e.getValue());
        }
        Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** The remote "config" group saveRemote wrote (string sets as sets); empty when there is none. */
    public static Map<String, Object> loadRemote(File file) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        if (!file.isFile()) {
            return values;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                Set<String> set = new LinkedHashSet<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    set.add(((JSONArray) value).getString(i));
                }
                value = set;
            }
            values.put(key, value);
        }
        return values;
    }

    public boolean logged(String part) {
        return framework.logLines().stream().anyMatch(l -> l.contains(part));
    }

    public void stop() {
        framework.stop();
    }
}

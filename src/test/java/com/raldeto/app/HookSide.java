/*
 * Drives the module's hook side inside a Robolectric test. start writes the switches into the
 * remote "config" group through the service the framework binds, wipes the module's static
 * process-wide state, keeps the default crash handler, then loads the module and hands it the
 * target package. Tests then act as the target through call, createActivity and openMinePage,
 * which invoke methods through the framework so its hooks run, and await pumps the main looper
 * while asynchronous work settles. saveDevice, saveReport and loadDevice carry config, background
 * image and published report through a directory, and stop undoes what start changed outside the
 * framework.
 */
package com.raldeto.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.hook.DiagReporter;
import app.hook.Dispatcher;
import app.hook.HookTarget;
import app.hook.ReportState;
import app.hook2.AbTestHooks;
import app.hook2.ExperimentTracker;
import app.hook2.MineBackgroundHelper;
import app.hook2.RuntimeHooks;

import com.netease.cloudmusic.fragment.MyMusicFragmentV4;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.UserBackgroundInfo;
import com.netease.cloudmusic.music.biz.setting.activity.SettingActivity;

import io.github.libxposed.framework.XposedFramework;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The framework's part of the hook side's start, for the example and the tests: the framework
 * binds, the module app's side writes the switches, the module loads into the target's process and
 * the target package (the stand-in, version 9.6.13) is delivered. Calls go through the framework.
 */
public final class HookSide {

    /**
     * Version code the two shorter start overloads hand to packageReady; the three-argument start
     * takes any other code.
     */
    public static final long TARGET_VERSION = 9006013L;

    /**
     * Every invocation made by call, createActivity and logged goes through this framework, so the
     * hooks it holds apply to them.
     */
    public final XposedFramework framework;
    /**
     * What framework.loadModule returned for the RaldeToModule built in start.
     */
    public final RaldeToModule module;
    /** The process's crash handler before the module installed its own; put back when the process ends. */
    private Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Only start builds an instance, after the module is loaded; crashHandler is filled in
     * straight afterwards.
     */
    private HookSide(XposedFramework framework, RaldeToModule module) {
        this.framework = framework;
        this.module = module;
    }

    /** switches: remote "config" keys to Boolean, a string set, or any other value (stored as its text). */
    public static HookSide start(Map<String, ?> switches) {
        // Uses TARGET_VERSION and this class's own loader, so target classes resolve from the test
        // classpath.
        return start(switches, TARGET_VERSION);
    }

    /** The same, with the target at another version. */
    public static HookSide start(Map<String, ?> switches, long targetVersion) {
        return start(switches, targetVersion, HookSide.class.getClassLoader());
    }

    /** Writes the values as the module app does: Booleans, string sets, and anything else as its text. */
    @SuppressWarnings("unchecked")
    public static void put(SharedPreferences prefs, Map<String, ?> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            // Boolean is tested before Set; everything else goes through String.valueOf, so 5 is
            // stored as "5" and a null value as "null".
            if (e.getValue() instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            } else if (e.getValue() instanceof Set) {
                // The cast is unchecked: a set holding non-String elements is not caught here.
                editor.putStringSet(e.getKey(), (Set<String>) e.getValue());
            } else {
                editor.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        // commit writes synchronously, so the values are in place before start loads the module
        // that reads them.
        editor.commit();
    }

    /** A target whose build lacks these classes: the stand-in's loader, refusing them. */
    public static ClassLoader without(String... classNames) {
        // Every name not in classNames is delegated to HookSide's own loader.
        return new ClassLoader(HookSide.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only lookups made through this loader are refused; a class the parent loader has
                // already loaded still reaches the named classes through the parent.
                if (Arrays.asList(classNames).contains(name)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    public static HookSide start(Map<String, ?> switches, long targetVersion, ClassLoader targetLoader) {
        // The first argument is the module's package and the second the package the module
        // targets.
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        AtomicReference<XposedService> bound = new AtomicReference<>();
        // bound is read right after this call, so the service must have been handed to the
        // listener before registerListener returns; otherwise bound.get() is null and start fails
        // with a NullPointerException.
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                // compareAndSet keeps the first service if onServiceBind is called more than once.
                bound.compareAndSet(null, service);
            }

            @Override
            public void onServiceDied(XposedService service) {
            }
        });
        put(bound.get().getRemotePreferences("config"), switches);
        // A new target process: the module's process-wide state (runtime registry, diagnostics and
        // their publishing thread, A/B observations, the mine background's cache) starts empty.
        // The old process's publishing thread ends first, so that none of its late tasks reaches
        // the new one.
        endPublishing();
        // The list is cleared under its own monitor, so the clear cannot interleave with other
        // code that holds that monitor.
        synchronized (RuntimeHooks.entries) {
            RuntimeHooks.entries.clear();
        }
        // Both flags go back to false, so the module's bootstrap and runtime install are not
        // skipped for this process.
        RuntimeHooks.bootstrapped.set(false);
        RuntimeHooks.runtimeInstalled.set(false);
        // Each feature's diagnostic state is reset before the set of enabled features and the
        // recent events are emptied.
        for (HookTarget t : HookTarget.values()) {
            DiagReporter.resetFeature(t);
        }
        DiagReporter.enabledFeatures.clear();
        synchronized (DiagReporter.recentEvents) {
            DiagReporter.recentEvents.clear();
        }
        // With the throttle reset, the first report of the new process is not held back by the old
        // one's timing.
        resetThrottle(DiagReporter.publishState);
        // The context and the pending futures belong to the old process.
        Dispatcher.appContext = null;
        synchronized (Dispatcher.lock) {
            Dispatcher.pendingFutures.clear();
        }
        // Clearing the flag and the records lets the A/B hooks initialise again and start
        // observing from nothing.
        AbTestHooks.initialized = false;
        ExperimentTracker.records.clear();
        resetThrottle(ExperimentTracker.sink);
        // The cached image, its fingerprint and every in-flight flag are cleared, so no load or
        // check counts as already running.
        MineBackgroundHelper.cachedBitmap = null;
        MineBackgroundHelper.cachedFingerprint = null;
        MineBackgroundHelper.needsRefresh = false;
        MineBackgroundHelper.loadInFlight.set(false);
        MineBackgroundHelper.externalCheckInFlight.set(false);
        MineBackgroundHelper.providerCheckInFlight.set(false);
        // Read before loadModule because the module installs its own handler while loading; read
        // later, this would capture the module's handler and stop could not restore the original.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // packageReady comes after loadModule, so the module is already loaded when the target
        // package is delivered.
        RaldeToModule module = framework.loadModule(new RaldeToModule(), RaldeToModule.TARGET_PACKAGE);
        framework.packageReady(RaldeToModule.TARGET_PACKAGE, targetVersion, targetLoader);
        HookSide side = new HookSide(framework, module);
        side.crashHandler = crashHandler;
        return side;
    }

    /** Calls the method of that name and argument count declared on target's class, as the app would. */
    public Object call(Object target, String name, Object... args) {
        // getDeclaredMethods sees only the class's own methods, private ones included but not
        // inherited ones; the first one matching name and argument count wins, and parameter types
        // are not compared, so same-arity overloads go in reflection's order.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return framework.invoke(m, target, args);
            }
        }
        // No match throws with "class#name", e.g. "Profile#setUserBackgroundInfo".
        throw new IllegalArgumentException(target.getClass().getName() + "#" + name);
    }

    /** The target (version 9.6.13) is installed on the device, as the module app's status reads it. */
    public static void installTarget(Context context) {
        // Only packageName and versionName are set; versionName matches the version named in the
        // class comment.
        PackageInfo target = new PackageInfo();
        target.packageName = RaldeToModule.TARGET_PACKAGE;
        target.versionName = "9.6.13";
        Shadows.shadowOf(context.getPackageManager()).installPackage(target);
    }

    /** A PNG picture of two colours, left half and right half, in the cache dir. */
    public static Uri picture(Context context, int width, int height, int left, int right) throws Exception {
        // The whole bitmap is filled with left first; the right half is painted over it
        // afterwards.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        // With integer division the split falls at width / 2: for width 5, columns 0 and 1 stay
        // left and columns 2 to 4 become right.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        // createTempFile gives each call its own file name; the file is not deleted afterwards.
        File file = File.createTempFile("picked", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the pixels and both colours
            // come back exact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The device's shared storage as on a device: each app's media dir lies under the external storage directory. */
    public static void deviceStorage() {
        // The directory addExternalDir creates becomes the external storage root, so app media
        // directories are resolved beneath it.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
    }

    /** The target opens its mine page: the page shows, the profile's background arrives and the header binds it. */
    public com.netease.cloudmusic.activity.MainActivity openMinePage() {
        // setup takes the activity through its creation and resume steps before the background is
        // delivered.
        com.netease.cloudmusic.activity.MainActivity target =
                Robolectric.buildActivity(com.netease.cloudmusic.activity.MainActivity.class).setup().get();
        UserBackgroundInfo info = new UserBackgroundInfo();
        // A fresh Profile gets the info through the framework, so any hook on the setter sees it.
        call(new Profile(), "setUserBackgroundInfo", info);
        // The same info is passed to method "e" of target.mine.background, again through the
        // framework.
        call(target.mine.background, "e", info);
        return target;
    }

    /** The target creates an activity: Activity#onCreate runs through the framework; waits for the runtime install. */
    public SettingActivity createActivity() throws Exception {
        // get without setup: the controller has not run onCreate, so the only onCreate call is the
        // one below.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).get();
        // The (Object) cast makes null a single argument; a bare null would be taken as the
        // varargs array itself.
        framework.invoke(Activity.class.getDeclaredMethod("onCreate", Bundle.class), activity, (Object) null);
        // Waiting on an empty task returns once the executor has reached it; on a single-thread
        // executor that means earlier tasks, such as the runtime install, have finished.
        RuntimeHooks.executor.submit(() -> { }).get();
        return activity;
    }

    /**
     * For a method or constructor that the name lookup cannot reach, such as an inherited one or
     * one of several same-arity overloads.
     */
    public Object call(Executable executable, Object target, Object... args) {
        return framework.invoke(executable, target, args);
    }

    /**
     * Keeps what the module app left on the device for the hook side's start: the remote "config"
     * group (remote-config.json) and the saved mine-page background (mine_background.jpg).
     */
    public static void saveDevice(Context context, SharedPreferences remote, File dir) throws Exception {
        // Sets become JSONArrays, so loadDevice can tell them apart and rebuild them as sets;
        // Booleans and Strings keep their JSON types.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> e : remote.getAll().entrySet()) {
            json.put(e.getKey(), e.getValue() instanceof Set ? new JSONArray((Set<?>) e.getValue()) : e.getValue());
        }
        dir.mkdirs();
        // The file is indented by two spaces per level.
        Files.write(new File(dir, "remote-config.json").toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        // The image is looked up through app.hook.MineBackgroundHelper, not the hook2 class that
        // start resets.
        File image = app.hook.MineBackgroundHelper.findSavedImage(context);
        File kept = new File(dir, "mine_background.jpg");
        if (image != null) {
            Files.copy(image.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Without a saved image an older copy is deleted, so loadDevice cannot restore a stale
            // background.
            kept.delete();
        }
    }

    /** Keeps the report the hook side published, as the module app's StatusProvider stored it. */
    public static void saveReport(Context context, File dir) throws Exception {
        // A missing key reads as null, and org.json's put drops a key whose value is null, so the
        // file leaves it out.
        SharedPreferences stored = context.getSharedPreferences("hook_status", Context.MODE_PRIVATE);
        dir.mkdirs();
        Files.write(new File(dir, "hook_status.json").toPath(), new JSONObject()
                .put("state", stored.getString("state", null)).put("items", stored.getString("items", null))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts back what saveDevice and saveReport kept (the image where the module app saves it, the
     * stored report) and returns the remote group.
     */
    public static Map<String, Object> loadDevice(Context context, File dir) throws Exception {
        // Report and image are restored before the config check, so they come back even when no
        // config file exists and the map is returned empty.
        Map<String, Object> values = new LinkedHashMap<>();
        File report = new File(dir, "hook_status.json");
        if (report.isFile()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
            // optString with a null fallback gives null for a missing field, and putString with
            // null removes the key, so an absent field stays absent.
            context.getSharedPreferences("hook_status", Context.MODE_PRIVATE).edit()
                    .putString("state", json.optString("state", null)).putString("items", json.optString("items", null)).commit();
        }
        File kept = new File(dir, "mine_background.jpg");
        if (kept.isFile()) {
            // The image goes into filesDir and, when the helper names one, also into the external
            // file.
            Files.copy(kept.toPath(), new File(context.getFilesDir(), "mine_background.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
            File external = app.hook.MineBackgroundHelper.getExternalImageFile(context);
            if (external != null) {
                Files.copy(kept.toPath(), external.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File config = new File(dir, "remote-config.json");
        if (!config.isFile()) {
            return values;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // Arrays become insertion-ordered sets, e.g. ["a","b"] gives {"a","b"}; other values
            // stay as parsed, and put later stores all but Booleans as text.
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

    /** Runs the main looper until done holds (about six seconds at most), and asserts that it does. */
    public static void await(BooleanSupplier done) {
        // At most 600 rounds with a 10 ms sleep each, hence about six seconds plus looper time.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Idling before each sleep delivers results that background work has posted to the
            // main thread.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
        // One last idle lets a result posted during the final sleep still count.
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The picture the module put in the mine page's background container, or null. */
    public static ImageView injected(MyMusicFragmentV4 page) {
        // Children of page.background.a are scanned in order; the first ImageView is returned.
        ViewGroup container = page.background.a;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageView) {
                return (ImageView) container.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays the window out at width x height, draws it and writes a PNG. */
    public static void screenshot(View root, int width, int height, File out) throws Exception {
        // EXACTLY specs force the root to exactly width by height regardless of its layout params,
        // and layout places it at the origin before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    public boolean logged(String part) {
        // Matches a substring anywhere in any line the framework has logged.
        return framework.logLines().stream().anyMatch(l -> l.contains(part));
    }

    public void stop() {
        // The handler saved by start is put back before the framework stops.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        framework.stop();
        // The target process ends: no late report of it may reach the next test's module app.
        endPublishing();
    }

    /** Nothing reported yet: the next report goes out at once. */
    private static void resetThrottle(ReportState state) {
        // Locked on the state itself; -1 counts as no report sent yet, so the throttle delays
        // nothing.
        synchronized (state) {
            state.lastReportMillis = -1L;
            state.pending = false;
            state.dirty = false;
        }
    }

    /** Ends the publishing thread and its pending reports; a fresh one serves the next start. */
    private static void endPublishing() {
        // shutdownNow interrupts the running task and drops queued ones; the wait is bounded at
        // ten seconds.
        Dispatcher.scheduler.shutdownNow();
        try {
            Dispatcher.scheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The static field gets a new single-thread scheduler, so the next start publishes on a
        // fresh thread.
        Dispatcher.scheduler = Executors.newSingleThreadScheduledExecutor();
    }
}

/*
 * Reads and writes the module configuration in remote SharedPreferences named "config", obtained
 * from the Xposed service. refreshBinding must succeed before commitConfig, writeAsync or
 * readStringSet can find the preferences; otherwise they report the "not bound" case. Asynchronous
 * writes run in order on the single writeExecutor thread, and callbacks reach the main thread
 * through runOnMainThread. defaultConfig builds the default snapshot, isConfigCurrent checks
 * persisted preferences against it and writeConfig stages it on an editor.
 */
package app.hook;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;


import com.raldeto.app.dexkit.WriteTask;

import core.CodeTask;
import core.ConfigSnapshot;

import io.github.libxposed.service.XposedService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteConfigManager {
    /**
     * Created lazily by runOnMainThread; two threads racing there only create one extra Handler.
     */
    public static volatile Handler mainHandler;
    /**
     * Its single thread runs tasks one at a time in submission order; HomeCustomizeFragment also
     * submits its loads here.
     */
    public static final ExecutorService writeExecutor =
        Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    /**
     * Each method reads this once into a local, so a concurrent refreshBinding cannot change it
     * partway through a call.
     */
    public volatile PairHolder binding = null;
    public final ForceMapEditor bindListener = new ForceMapEditor(this);

    /**
     * Stages booleans first, then removals, then the version; committing is left to the caller.
     */
    public static void writeConfig(SharedPreferences.Editor editor, ConfigSnapshot snapshot) {
        for (Map.Entry<String, Boolean> booleansEntry : snapshot.booleans.entrySet()) {
            editor.putBoolean(booleansEntry.getKey(), booleansEntry.getValue());
        }
        for (String key : snapshot.removals) {
            editor.remove(key);
        }
        editor.putInt("config_version", snapshot.version);
    }

    /**
     * Maps every HookTarget key to its default flag, marks six keys for removal and sets version
     * 1.
     */
    public static ConfigSnapshot defaultConfig() {
        var snapshot = new ConfigSnapshot();
        var removals = snapshot.removals;
        for (var target : HookTarget.values()) {
            snapshot.booleans.put(target.key, target.defaultEnabled);
        }
        removals.add("home_blocks_filter");
        removals.add("top_channels_keep");
        removals.add("bottom_nav_keep");
        removals.add("startup_task_blocklist");
        removals.add("abtest_force_map");
        removals.add("dexkit_selftest");
        snapshot.version = 1;
        return snapshot;
    }

    public static boolean isConfigCurrent(SharedPreferences prefs, ConfigSnapshot snapshot) {
        for (Map.Entry<String, Boolean> entry : snapshot.booleans.entrySet()) {
            boolean expected = entry.getValue();
            // The fallback is the opposite of the expected value, so a missing key counts as a
            // mismatch: with expected true and the key absent, getBoolean returns false and the
            // method returns false.
            boolean persisted = prefs.getBoolean(entry.getKey(), !expected);
            if (persisted != expected) return false;
        }
        for (String key : snapshot.removals) {
            if (prefs.contains(key)) return false;
        }
        // A missing version returns Integer.MIN_VALUE, which cannot equal version 1 from
        // defaultConfig.
        return prefs.getInt("config_version", Integer.MIN_VALUE) == snapshot.version;
    }

    // Posts the runnable to the main thread, or runs it inline when already there
    // or when no main Handler can be created.
    public static void runOnMainThread(Runnable task) {
        if (task == null) return;
        var looper = Looper.getMainLooper();
        // With no main Looper, or when already on the main thread, the task runs inline on the
        // caller.
        if (looper == null || Looper.myLooper() == looper) {
            task.run();
            return;
        }
        var h = mainHandler;
        if (h == null) {
            try {
                h = new Handler(looper);
                mainHandler = h;
            } catch (Throwable primary) {
                h = null;
            }
        }
        if (h == null) {
            task.run();
        } else {
            h.post(task);
        }
    }

    // Returns 1 when committed, 2 when rejected, 3 when not bound, 4 on failure.
    public final int commitConfig(String key, ConfigWriter update) {
        var current = binding;
        SharedPreferences prefs = current == null ? null : (SharedPreferences) current.c;
        if (prefs == null) {
            // An unbound state returns 3 before any editor is created.
            Log.w("RaldeTo", "config write skipped (framework not bound): ".concat(key));
            return 3;
        }
        try {
            var editor = prefs.edit();
            update.write(editor);
            // Stamped after the writer runs, so a writer cannot leave a different version behind.
            editor.putInt("config_version", 1);
            // commit is synchronous, so this call blocks its thread until the result is known.
            boolean ok = editor.commit();
            if (!ok) Log.w("RaldeTo", "remote config write rejected: ".concat(key));
            return ok ? 1 : 2;
        } catch (Throwable t) {
            Log.w("RaldeTo", "remote config write failed: ".concat(key), t);
            return 4;
        }
    }

    public final boolean writeAsync(String key, ConfigWriter update,
                                    ResultCallback onDone) {
        if (binding == null) {
            Log.w("RaldeTo", "config write skipped (framework not bound): ".concat(key));
            // The callback runs on the main thread with 3, the code commitConfig uses for "not
            // bound", and the caller gets false.
            runOnMainThread(new CodeTask(3, 1, onDone));
            return false;
        }
        try {
            writeExecutor.execute(new WriteTask(this, onDone, key, update));
        } catch (Throwable enqueueFailure) {
            Log.w("RaldeTo", "config write enqueue failed: ".concat(key), enqueueFailure);
            // An executor that refuses the task reports 4, matching commitConfig's failure code.
            runOnMainThread(new CodeTask(4, 1, onDone));
            return false;
        }
        return true;
    }

    // Reads a string set, falling back to an encoded string value.
    public final Set<String> readStringSet(String key) {
        // The empty result is immutable, so callers must not add to the returned set.
        final Set<String> EMPTY_SET = Collections.emptySet();
        var current = binding;
        SharedPreferences prefs = current == null ? null : (SharedPreferences) current.c;
        if (prefs == null) return EMPTY_SET;

        Set<String> result = null;
        try {
            // When the key holds a String, getStringSet can throw; that is caught and the
            // getString fallback below is tried.
            Set<String> direct = prefs.getStringSet(key, null);
            if (direct != null) result = new HashSet<>(direct);
        } catch (Throwable ignore) {
        }
        if (result == null) {
            try {
                String encoded = prefs.getString(key, null);
                // An empty string is treated like a missing value and yields the empty set.
                if (encoded != null && !encoded.isEmpty()) result = AsyncUtils.parseStringSet(encoded);
            } catch (Throwable ignore) {
            }
        }
        return result != null ? result : EMPTY_SET;
    }

    /**
     * Returns true when a binding exists for the current service. A null service clears the
     * binding. The same service instance, compared by identity, keeps the existing binding without
     * touching preferences.
     */
    public final boolean refreshBinding() {
        var service = XposedServiceHolder.getService();
        var current = binding;
        if (service == null) {
            binding = null;
            return false;
        }
        if (current != null && current.b == service) {
            return true;
        }
        XposedService bound = (XposedService) XposedServiceHolder.serviceRef.get();
        SharedPreferences sp;
        if (bound == null) {
            Log.w("RaldeTo", "remote prefs requested before service bound");
            sp = null;
        } else {
            try {
                // Remote preferences are requested only when this capability bit, which the log
                // names PROP_CAP_REMOTE, is set.
                if ((bound.getFrameworkProperties() & 2L) != 0L) {
                    sp = bound.getRemotePreferences("config");
                } else {
                    Log.w("RaldeTo", "framework lacks PROP_CAP_REMOTE");
                    sp = null;
                }
            } catch (Throwable e) {
                Log.w("RaldeTo", "remote prefs unavailable", e);
                sp = null;
            }
        }
        // Any failure leaves the binding null, so later reads return the empty set and writes
        // report "not bound".
        binding = sp != null ? new PairHolder(service, 14, sp) : null;
        return sp != null;
    }

}

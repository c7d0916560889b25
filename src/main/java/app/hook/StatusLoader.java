/*
 * Supplier that gathers the state the settings screen shows and returns it as one ScopeSnapshot.
 * It refreshes the remote config binding and reads each HookTarget's switch from the bound
 * SharedPreferences, falling back to the target's default. It then works out whether the launcher
 * alias is hidden. Finally it fills a StatusSnapshot with the Xposed service's API version, scope
 * and running processes, whether the target package is installed and its version name, and a
 * failure count parsed from the saved hook status JSON.
 */
package app.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;


import com.raldeto.app.StatusProvider;

import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class StatusLoader implements Supplier<Object> {
    public final SettingsFragment settings;
    public final Context context;
    public final XposedService service;

    public StatusLoader(SettingsFragment settings, Context context, XposedService service) {
        this.settings = settings;
        this.context = context;
        this.service = service;
    }

    @Override
    public Object get() {
        SettingsFragment fragment = settings;
        Context ctx = context;
        XposedService svc = service;
        HookTarget[] features;
        boolean configBound;
        boolean[] enabled;
        int i;
        // The binding is refreshed first, so configBound and the reads below see the current
        // binding.
        fragment.remote.refreshBinding();
        configBound = fragment.remote.binding != null;
        features = HookTarget.values();
        enabled = new boolean[features.length];
        for (i = 0; i < features.length; i++) {
            boolean value = features[i].defaultEnabled;
            PairHolder binding = fragment.remote.binding;
            // The binding is read again on each pass, and its c field is taken as the
            // SharedPreferences to read.
            SharedPreferences prefs = binding == null ? null : (SharedPreferences) binding.c;
            if (prefs != null) {
                try {
                    // A failed read, such as a ClassCastException for a value stored under another
                    // type, keeps the default.
                    value = prefs.getBoolean(features[i].key, value);
                } catch (Throwable ignored) {
                }
            }
            enabled[i] = value;
        }

        // The launcher alias component state wins; the stored flag is only a fallback.
        Boolean aliasHidden = null;
        try {
            int state = ctx.getPackageManager().getComponentEnabledSetting(
                    new ComponentName(ctx.getPackageName(), "com.raldeto.app.LauncherEntry"));
            // Any state outside these five, or an exception, leaves aliasHidden null, so the
            // stored flag decides. For example, DISABLED_USER gives true and DEFAULT gives false.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                aliasHidden = Boolean.FALSE;
            } else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                aliasHidden = Boolean.TRUE;
            }
        } catch (Throwable t) {
            Log.w("RaldeTo", "read launcher alias state failed", t);
        }
        boolean launcherHidden;
        if (aliasHidden != null) {
            launcherHidden = aliasHidden;
        } else {
            // This falls back to the flag LauncherAliasTask writes; when nothing is stored the
            // icon counts as shown.
            launcherHidden = ctx.getApplicationContext().getSharedPreferences("launcher_icon", 0)
                    .getBoolean("hidden", false);
        }

        StatusSnapshot status = new StatusSnapshot();
        // Without a service, apiVersion, scopeContainsTarget and targetRunning keep their defaults
        // of 0 and false.
        if (svc != null) {
            try {
                status.apiVersion = svc.getApiVersion();
            } catch (Throwable ignored) {
            }
            try {
                List<String> scope = svc.getScope();
                // The scope must contain the exact package name; a null scope counts as not
                // containing it.
                status.scopeContainsTarget = scope != null && scope.contains("com.netease.cloudmusic");
            } catch (Throwable ignored) {
            }
            boolean running = false;
            try {
                List<HookedTarget> targets = svc.getRunningTargets();
                if (targets != null) {
                    Iterator<HookedTarget> iterator = targets.iterator();
                    while (iterator.hasNext()) {
                        String processName = iterator.next().getProcessName();
                        // This matches the target's main process and any of its ":"-suffixed
                        // processes. For example, the package name plus ":remote" passes, while
                        // the package name plus "x" fails both tests.
                        if (processName != null && (processName.equals("com.netease.cloudmusic")
                                || processName.startsWith("com.netease.cloudmusic:"))) {
                            running = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            status.targetRunning = running;
        }
        try {
            // getPackageInfo throws when the package is absent, which leaves targetInstalled false
            // and versionName null.
            PackageInfo info = ctx.getPackageManager().getPackageInfo("com.netease.cloudmusic", 0);
            status.targetInstalled = true;
            status.versionName = info.versionName;
        } catch (Throwable ignored) {
        }
        status.configBound = configBound;
        int providerState = StatusProvider.hookState;
        String state = null;
        try {
            state = ctx.getSharedPreferences("hook_status", 0).getString("state", null);
        } catch (Throwable ignored) {
        }
        int hookState = 0;
        // hookState stays 0 when no status is stored, the string is empty, or parsing fails.
        // Otherwise it is the number of failing features that FeatureValidator counts in the JSON.
        if (state != null && !state.isEmpty()) {
            try {
                hookState = FeatureValidator.countFailingFeatures(new JSONObject(state));
            } catch (Throwable ignored) {
            }
        }
        status.hookState = hookState;
        return new ScopeSnapshot(features, enabled, configBound, launcherHidden, status);
    }
}

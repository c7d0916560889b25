/*
 * Background job that hides or shows the launcher entry by toggling the LauncherEntry alias
 * component. When enable is true the alias is disabled, which hides it; otherwise the alias is
 * enabled. On success the choice is saved as "hidden" in the launcher_icon preferences, and
 * StatusLoader falls back to this flag when the component state gives no answer. In every case a
 * HideIconTask carrying token, success, enable and notify is posted to the main thread.
 */
package app.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public final class LauncherAliasTask implements Runnable {
    public final SettingsFragment settings;
    public final Context context;
    public final boolean enable;
    public final long token;
    public final boolean notify;

    public LauncherAliasTask(
            SettingsFragment settings,
            Context context,
            boolean enable,
            long token,
            boolean notify
    ) {
        this.settings = settings;
        this.context = context;
        this.enable = enable;
        this.token = token;
        this.notify = notify;
    }

    @Override
    public void run() {
        Context ctx = context;
        boolean enable = this.enable;
        boolean success = true;
        // enable means "hide", so true maps to DISABLED and false maps to ENABLED.
        int state = enable
                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        try {
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx.getPackageName(), "com.raldeto.app.LauncherEntry"),
                    state,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Throwable t) {
            Log.w("RaldeTo", "set launcher alias state failed", t);
            success = false;
        }
        // The flag is written only after the component change succeeds, so a failed change leaves
        // the stored flag as it was.
        if (success) {
            ctx.getApplicationContext()
                    .getSharedPreferences("launcher_icon", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("hidden", enable)
                    .apply();
        }
        // Posted even on failure, so the main-thread side learns the outcome together with the
        // token it was started with.
        RemoteConfigManager.runOnMainThread(
                new HideIconTask(settings, token, success, enable, notify));
    }
}

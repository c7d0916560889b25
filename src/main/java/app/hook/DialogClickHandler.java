/*
 * Confirm listener for dialogs. Its kind chooses which fragment class owner is cast to and what
 * work runs. Kind 0 queues an ExperimentTask for an AbTestFragment on
 * RemoteConfigManager.writeExecutor. Kind 1 queues a kind 5 TaskRunner on
 * MineBackgroundHelper.ioExecutor that reports to a MineBackgroundClickListener; if the executor
 * throws, a FailureNotice is posted to the main thread instead. Any other kind starts a reset for
 * SettingsFragment: after guarding the state, it queues a kind 3 TaskRunner on the remote config,
 * or hands the callback a failure directly.
 */
package app.hook;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import tasks.TaskRunner;

import java.util.concurrent.ExecutorService;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final PreferenceFragmentCompat owner;
    public final int kind;

    public DialogClickHandler(PreferenceFragmentCompat owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferenceFragmentCompat owner = this.owner;
        switch (kind) {
            case 0: {
                // The cast throws ClassCastException unless the creator paired this kind with an
                // AbTestFragment owner.
                AbTestFragment abTestFragment = (AbTestFragment) owner;
                RemoteConfigManager.writeExecutor.execute(new ExperimentTask(abTestFragment, 0));
                return;
            }
            case 1: {
                HomeCustomizeFragment fragment = (HomeCustomizeFragment) owner;
                // A null context means the fragment is detached, and requireContext below would
                // throw.
                if (fragment.getContext() == null) {
                    return;
                }
                Context context = fragment.requireContext();
                MineBackgroundClickListener listener = new MineBackgroundClickListener(fragment, 3);
                ExecutorService executor = MineBackgroundHelper.ioExecutor;
                Context app = context.getApplicationContext();
                // The application context outlives the fragment, so it goes to the background
                // task. The fragment's context is used only if the application context is null.
                Context target = app != null ? app : context;
                try {
                    MineBackgroundHelper.ioExecutor.execute(new TaskRunner(target, 5, listener));
                } catch (Throwable throwable) {
                    Log.w("RaldeTo", "enqueue clear mine background failed", throwable);
                    Handler mainHandler = MineBackgroundHelper.mainHandler;
                    if (mainHandler == null) {
                        // The handler is created on first failure and stored in the shared field,
                        // so later failures reuse it.
                        mainHandler = new Handler(Looper.getMainLooper());
                        MineBackgroundHelper.mainHandler = mainHandler;
                    }
                    // The listener still receives an outcome even though the task never ran.
                    mainHandler.post(new FailureNotice(9, listener));
                }
                return;
            }
            default: {
                SettingsFragment settingsFragment = (SettingsFragment) owner;
                if (!settingsFragment.isAdded()) {
                    return;
                }
                Preference preference = settingsFragment.findPreference("reset_defaults");
                if (preference == null) {
                    return;
                }
                SettingsState tracker = settingsFragment.stateHelper;
                // While a reset is marked running, further confirms do nothing. The flag is set
                // and the preference disabled before the work is queued.
                if (tracker.running) {
                    return;
                }
                tracker.running = true;
                preference.setEnabled(false);
                // The fragment's load generation is invalidated before the write, the same step
                // the other setting writers in this code take.
                settingsFragment.loadGeneration.invalidate();
                RemoteConfigManager remote = settingsFragment.remote;
                PreferenceClickHandler callback = new PreferenceClickHandler(settingsFragment, 0);
                try {
                    RemoteConfigManager.writeExecutor.execute(new TaskRunner(remote, 3, callback));
                    return;
                } catch (Throwable t) {
                    Log.w("RaldeTo", "config reset enqueue failed", t);
                    // A rejected enqueue still reaches the callback, on the main thread and with
                    // false, so the reset ends either way.
                    RemoteConfigManager.runOnMainThread(new DispatchTask(callback, false, 0));
                    return;
                }
            }
        }
    }
}

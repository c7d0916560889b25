/*
 * Handles clicks on a diagnostics fragment's preference in one of three modes fixed at
 * construction. Mode 0 reloads synchronously through triggerLoad and shows a toast with the
 * outcome. Mode 1 and every other mode start AsyncUtils.loadAsync on the fragment's executor,
 * using a StatusSupplier built on the application context. The async result goes through
 * PrefsUpdateConsumer kind 0 to a DiagnosticsConsumer.
 */
package app.hook;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.Preference;

import io.github.yigenhuobah.raldeto.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PreferenceActionListener implements b1.o_2 {
    public final int mode;
    public final DiagnosticsFragment fragment;

    public PreferenceActionListener(DiagnosticsFragment m, int mode) {
        this.mode = mode;
        this.fragment = m;
    }

    @Override
    public final void c(Preference x) {
        boolean success;
        switch (mode) {
            case 0:
                DiagnosticsFragment refreshTarget = fragment;
                // triggerLoad's boolean chooses between the refreshed toast and the refresh-failed
                // toast.
                success = refreshTarget.triggerLoad();
                Toast.makeText(refreshTarget.requireContext(),
                        success ? R.string.diag_refreshed
                                : R.string.diag_refresh_failed,
                        Toast.LENGTH_SHORT).show();
                break;
            case 1:
                DiagnosticsFragment remoteTarget = fragment;
                // When getContext() returns null, nothing is started and the failure toast is shown.
                success = remoteTarget.getContext() != null;
                if (success) {
                    Context context = remoteTarget.requireContext();
                    // The application context is not tied to the fragment's lifecycle, so the
                    // supplier does not keep the fragment's host context. The fragment's own
                    // context is used only when there is no application context.
                    Context appContext = context.getApplicationContext();
                    if (appContext == null) {
                        appContext = context;
                    }
                    // The same flag goes to RunOnceConsumer and to PrefsUpdateConsumer.
                    // PrefsUpdateConsumer sets it to true before passing the result on to
                    // DiagnosticsConsumer.
                    AtomicBoolean done = new AtomicBoolean(false);
                    success = AsyncUtils.loadAsync(remoteTarget.executor,
                            new RunOnceConsumer(new RunnableConsumer(),
                                    done,
                                    new FailureNotice(7, remoteTarget)),
                            new StatusSupplier(appContext, 2),
                            new PrefsUpdateConsumer(done, 0,
                                    new DiagnosticsConsumer(remoteTarget, 2)),
                            remoteTarget.actionGeneration);
                }
                // Shown both when getContext() was null and when runAsync returned false.
                if (!success) {
                    Toast.makeText(remoteTarget.requireContext(), R.string.diag_load_failed,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                DiagnosticsFragment testTarget = fragment;
                // This follows the same steps as mode 1. The only difference is that
                // StatusSupplier and DiagnosticsConsumer receive 0 instead of 2.
                success = testTarget.getContext() != null;
                if (success) {
                    Context context = testTarget.requireContext();
                    Context appContext = context.getApplicationContext();
                    if (appContext == null) {
                        appContext = context;
                    }
                    AtomicBoolean done = new AtomicBoolean(false);
                    success = AsyncUtils.loadAsync(testTarget.executor,
                            new RunOnceConsumer(new RunnableConsumer(),
                                    done,
                                    new FailureNotice(7, testTarget)),
                            new StatusSupplier(appContext, 0),
                            new PrefsUpdateConsumer(done, 0,
                                    new DiagnosticsConsumer(testTarget, 0)),
                            testTarget.actionGeneration);
                }
                if (!success) {
                    Toast.makeText(testTarget.requireContext(), R.string.diag_load_failed,
                            Toast.LENGTH_SHORT).show();
                }
        }
    }
}

/*
 * Runs one stored outcome on the callback that op selects, and passes along the stored success
 * flag. Op 0 reports a config reset, and a Throwable from that callback is logged and not
 * rethrown. Op 1 updates an experiment fragment. Every other op, 2 included, reports a
 * background-image pick. The target must have the type that op expects, or the cast throws
 * ClassCastException.
 */
package app.hook;

import android.util.Log;

import io.github.yigenhuobah.raldeto.R;

public final class DispatchTask implements Runnable {
    public final int op;
    public final Object target;
    public final boolean ok;

    public DispatchTask(Object callback, boolean success, int op) {
        this.op = op;
        this.target = callback;
        this.ok = success;
    }

    @Override
    public final void run() {
        switch (op) {
        case 0 -> {
            PreferenceClickHandler cb = (PreferenceClickHandler) target;
            boolean ack = this.ok;
            try {
                cb.onResetFinished(ack);
            } catch (Throwable err) {
                Log.w("RaldeTo", "config reset callback failed", err);
            }
        }
        case 1 -> {
            AbTestFragment f = (AbTestFragment) target;
            // A result that arrives after the fragment is detached changes nothing. On success the
            // list is refreshed before the toast is shown.
            if (f.isAdded()) {
                if (!ok) {
                    f.showToast(R.string.experiment_save_failed);
                } else {
                    f.refresh(false);
                    f.showToast(R.string.experiment_cancelled);
                }
            }
        }
        case 2 -> MineBackgroundHelper.showPickResult((MineBackgroundClickListener) target, ok);
        default -> MineBackgroundHelper.showPickResult((MineBackgroundClickListener) target, ok);
        }
    }
}

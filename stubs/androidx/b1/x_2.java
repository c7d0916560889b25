/*
 * Stand-in for androidx's PreferenceGroupAdapter as a Preference sees it: the handler and the
 * runnable that rebuilds the shown rows. Its fields are read under their R8 names (h, i) and
 * their plain names (handler, refreshRunnable).
 */
package b1;

import android.os.Handler;

import androidx.activity.k_2;

public final class x_2 {

    public final Handler h;
    public final Runnable i;
    public final Handler handler;
    public final k_2 refreshRunnable;

    public x_2(Handler handler, k_2 refresh) {
        this.h = handler;
        this.i = refresh;
        this.handler = handler;
        this.refreshRunnable = refresh;
    }
}

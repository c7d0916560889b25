/*
 * Stand-in for androidx's Fragment, which no registry here serves. It hands on to the platform's
 * android.app.Fragment and adds the member the code calls that the platform's lacks.
 */
package androidx.fragment.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}

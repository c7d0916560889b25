/*
 * Stand-in for androidx's PreferenceManager: what a screen built in code is attached to.
 */
package androidx.preference;

import android.content.Context;

public final class PreferenceManager {

    public final Context context;

    public PreferenceManager(Context context) {
        this.context = context;
    }
}

/*
 * Stand-in for androidx's PreferenceScreen: the root of the rows a preference fragment shows.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {

    public PreferenceManager manager;

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** onAttachedToHierarchy. */
    public void k(PreferenceManager manager) {
        this.manager = manager;
    }
}

/*
 * Stand-in for androidx's PreferenceGroup: a preference holding others, in order.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {

    public final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        // A preference already here is added again, unlike androidx, which returns true without
        // adding it twice.
        children.add(preference);
        notifyChanged();
        return true;
    }

    /** The preference with this key here or below, or null. */
    public Preference find(CharSequence key) {
        for (Preference p : children) {
            if (key.toString().equals(p.key)) {
                return p;
            }
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).find(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

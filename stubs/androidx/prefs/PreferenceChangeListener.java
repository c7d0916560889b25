/*
 * Stand-in for androidx's Preference.OnPreferenceChangeListener under the R8 name the code
 * implements: true keeps the new value.
 */
package prefs;

import androidx.preference.Preference;

public interface PreferenceChangeListener {
    boolean onPreferenceChange(Preference preference, Object newValue);
}

/*
 * Stand-in for androidx's Preference.OnPreferenceClickListener under the R8 name the code
 * implements (its result optimised away).
 */
package prefs;

import androidx.preference.Preference;

public interface PreferenceClickListener {
    void onPreferenceClick(Preference preference);
}

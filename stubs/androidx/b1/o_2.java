/*
 * Stand-in for androidx's Preference.OnPreferenceClickListener under a second R8 name.
 */
package b1;

import androidx.preference.Preference;

public interface o_2 {
    void c(Preference preference);
}

/*
 * Stand-in for androidx's Preference.OnPreferenceClickListener under the R8 name the diagnostics
 * page's actions implement; the stand-in Preference calls it on a click.
 */
package b1;

import androidx.preference.Preference;

public interface o_2 {
    void c(Preference preference);
}

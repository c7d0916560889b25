/*
 * Stand-in for androidx's PreferenceFragmentCompat under the name the decompiled settings pages
 * extend; all of it is in the plain-named stand-in.
 */
package prefs;

import androidx.preference.PreferenceFragmentCompat;

public abstract class BaseFragment extends PreferenceFragmentCompat {
}

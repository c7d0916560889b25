/*
 * Keeps a shared HashSet of chosen entry values in step with a multi-choice dialog. A check adds
 * the string form of entryValues[which] and an uncheck removes it. An index outside entryValues is
 * ignored. Because the set is shared with the caller, the caller sees each change.
 */
package app.hook;

import android.content.DialogInterface;

import com.raldeto.app.MultiSelectPreference;

import java.util.HashSet;

public final class MultiSelectClickListener implements DialogInterface.OnMultiChoiceClickListener {
    public final MultiSelectPreference preference;
    public final HashSet selected;

    public MultiSelectClickListener(MultiSelectPreference preference, HashSet selected) {
        this.preference = preference;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which < 0 || which >= preference.entryValues.length) return;

        String val = preference.entryValues[which].toString();
        if (isChecked) {
            selected.add(val);
        } else {
            selected.remove(val);
        }
    }
}

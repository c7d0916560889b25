package app.hook;

import android.widget.Toast;

import androidx.preference.Preference;

import com.raldeto.app.MaterialSwitchPreference;

import io.github.yigenhuobah.raldeto.R;

/** 设置页-应用隐藏图标 */
public final class HideIconTask implements Runnable {

    public final SettingsFragment owner;
    public final long token;
    public final boolean hidden;
    public final boolean value;
    public final boolean defaultValue;

    public HideIconTask(SettingsFragment owner, long token, boolean hidden, boolean value, boolean defaultValue) {
        this.owner = owner;
        this.token = token;
        this.hidden = hidden;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
		var fragment = owner;
        fragment.loadGeneration.invalidate();
        // finish runs even when isAdded() is false; the UI is updated only when isAdded() holds and finish
        // also returns true.
        boolean isSave = fragment.switchStore.finish(
            "app_hide_icon", token, hidden, value
        );
        if (!fragment.isAdded() || !isSave) return;

        Preference pref = fragment.findPreference("app_hide_icon");
        // A missing preference, or one of another type, ends the task silently.
        if (!(pref instanceof MaterialSwitchPreference)) return;
        var switchPref = (MaterialSwitchPreference) pref;

        // When hidden is false, the switch is reset from switchStore with defaultValue passed in, and
        // a long failure toast is shown.
        if (hidden) {
            switchPref.setChecked(value);
            int toastRes = value
                ? R.string.app_hide_icon_hidden_toast
                : R.string.app_hide_icon_shown_toast;
            Toast.makeText(fragment.requireContext(), toastRes, Toast.LENGTH_SHORT).show();
        } else {
            // The stored value must be a Boolean; any other type throws ClassCastException here.
            switchPref.setChecked((Boolean) fragment.switchStore.get(
                "app_hide_icon", defaultValue
            ));
            Toast.makeText(fragment.requireContext(), R.string.app_hide_icon_failed, Toast.LENGTH_LONG).show();
        }
    }
}

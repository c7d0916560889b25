/*
 * Completion callback for one switch write on SettingsFragment. It first reports the result to
 * switchStore.finish, which says whether this write's version should be applied. Only when the
 * fragment is still attached and the result applies does it update the switch: to the written
 * value on success, or to the store's value, defaulting to fallback, on failure. Failures show a
 * toast at most once per shared warned flag.
 */
package app.hook;

import android.widget.Toast;

import androidx.preference.Preference;

import com.raldeto.app.MaterialSwitchPreference;

import io.github.yigenhuobah.raldeto.R;

import java.util.concurrent.atomic.AtomicBoolean;

import store.PrefStore;

public final class SwitchUpdateCallback implements ResultCallback {
    public final SettingsFragment settings;
    public final String key;
    public final long version;
    public final boolean value;
    public final boolean fallback;
    public final AtomicBoolean warned;

    public SwitchUpdateCallback(
            SettingsFragment settings,
            String key,
            long version,
            boolean value,
            boolean fallback,
            AtomicBoolean warned
    ) {
        this.settings = settings;
        this.key = key;
        this.version = version;
        this.value = value;
        this.fallback = fallback;
        this.warned = warned;
    }

    @Override
    public void onResult(boolean success) {
        SettingsFragment fragment = settings;
        String key = this.key;
        PrefStore store = fragment.switchStore;
        // finish runs before the isAdded check, so the store records the outcome even after the
        // screen is gone.
        boolean applied = store.finish(key, version, success, value);
        if (!fragment.isAdded()) {
            return;
        }
        fragment.loadGeneration.invalidate();
        // When finish reports that this write no longer applies, the switch is left as it is.
        if (!applied) {
            return;
        }
        Preference preference = fragment.findPreference(key);
        if (!(preference instanceof MaterialSwitchPreference)) {
            return;
        }
        MaterialSwitchPreference switchPreference = (MaterialSwitchPreference) preference;
        if (success) {
            switchPreference.setChecked(value);
            return;
        }
        // On failure the switch shows what the store holds for the key, with fallback used when
        // the store has nothing.
        switchPreference.setChecked((Boolean) fragment.switchStore.get(key, fallback));
        // compareAndSet lets only the first failing callback among those sharing this
        // AtomicBoolean show the toast.
        if (warned.compareAndSet(false, true)) {
            Toast.makeText(fragment.requireContext(), R.string.setting_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

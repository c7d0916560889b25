/*
 * Listener used by two fragments; its fields hold different types depending on which constructor
 * built it. Built for an AbTestFragment, onPreferenceClick opens the group dialog for one
 * experiment key and looks up the current group in the map held in value. With kind 0 the key is a
 * String; with other kinds it is an ObservedEntry. Built for a HomeCustomizeFragment (kind 2),
 * onPreferenceChange checks a multi-select change and writes it asynchronously through the
 * fragment's RemoteConfigManager, and a MultiSelectCallback receives the result.
 */
package app.hook;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import prefs.PreferenceClickListener;

import com.raldeto.app.MultiSelectPreference;

import io.github.yigenhuobah.raldeto.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public final class PreferenceChangeHandler implements PreferenceClickListener, Preference.OnPreferenceChangeListener {
    public final int kind;
    public final PreferenceFragmentCompat owner;
    /**
     * Holds a LinkedHashMap of key to group for the AbTestFragment constructor, or the
     * MultiSelectPreference for the HomeCustomizeFragment one.
     */
    public final Object value;
    public final Object key;

    public PreferenceChangeHandler(AbTestFragment owner, Object key, LinkedHashMap value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    public PreferenceChangeHandler(HomeCustomizeFragment owner, MultiSelectPreference preference, String key) {
        this.kind = 2;
        this.owner = owner;
        this.value = preference;
        this.key = key;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        HomeCustomizeFragment owner = (HomeCustomizeFragment) this.owner;
        MultiSelectPreference preference = (MultiSelectPreference) value;
        String key = (String) this.key;
        // Returning false rejects the change, so the preference keeps its old selection.
        if (!(newValue instanceof Set)) {
            return false;
        }
        // The new value is copied, so the sets handed on below belong to this handler.
        HashSet<String> selected = new HashSet<>((Set<String>) newValue);
        // With no config bound, the change is refused with a toast instead of being queued.
        if (owner.configManager.binding == null) {
            Context ctx = owner.getContext();
            if (ctx != null) {
                Toast.makeText(ctx, R.string.home_customize_unavailable, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        // The selection shown before this change is captured and passed to the callback along with
        // the submitted set.
        HashSet<String> previous = new HashSet<>(Collections.unmodifiableSet(preference.values));
        owner.loadGeneration.invalidate();
        HashSet<String> submitted = new HashSet<>(selected);
        // A new token for this key goes to the callback, which ties the result to this particular
        // write.
        long version = owner.selectionStore.nextToken(key);
        RemoteConfigManager remote = owner.configManager;
        MultiSelectCallback callback = new MultiSelectCallback(owner, key, version, submitted, previous);
        boolean saved = remote.writeAsync(key, new PrefChangeHandler(submitted, key, 0), callback);
        // Returning true lets the preference take the new selection at once, before the
        // asynchronous write completes.
        if (saved) {
            return true;
        }
        Context ctx = owner.getContext();
        if (ctx != null) {
            Toast.makeText(ctx, R.string.home_customize_save_failed, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0: {
                AbTestFragment owner = (AbTestFragment) this.owner;
                String key = (String) this.key;
                // The dialog gets the key and its group from the map, which is null when the key
                // is absent.
                owner.showGroupDialog(key, (String) ((LinkedHashMap) this.value).get(key));
                return;
            }
            default: {
                AbTestFragment owner = (AbTestFragment) this.owner;
                ObservedEntry item = (ObservedEntry) this.key;
                LinkedHashMap<String, String> groups = (LinkedHashMap<String, String>) this.value;
                owner.showGroupDialog(item.key, groups.get(item.key));
                return;
            }
        }
    }
}

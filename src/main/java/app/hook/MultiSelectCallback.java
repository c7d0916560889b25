/*
 * Completes the asynchronous save of one multi-select key. selectionStore.finish records the
 * outcome for this key and token and reports whether the result still counts. Only then, and only
 * while the fragment is attached, does the preference change: on success it shows the saved set.
 * On failure it shows the stored selection again, with original as the fallback passed to get, and
 * shows a save-failed toast when a Context exists.
 */
package app.hook;

import android.widget.Toast;

import com.raldeto.app.MultiSelectPreference;

import io.github.yigenhuobah.raldeto.R;

import java.util.HashSet;
import java.util.Set;

public final class MultiSelectCallback implements ResultCallback {
    public final HomeCustomizeFragment owner;
    public final String key;
    public final long token;
    public final HashSet<String> selected;
    public final HashSet<String> original;

    public MultiSelectCallback(
        HomeCustomizeFragment owner,
        String key, long token,
        HashSet<String> selected, HashSet<String> original) {
        this.owner = owner;
        this.key = key;
        this.token = token;
        this.selected = selected;
        this.original = original;
    }

    @Override
    public final void onResult(boolean ok) {
        var o = owner;
        var savedThisGeneration =
            o.selectionStore.finish(key, token, ok, selected);
        // A stale result, or a fragment that is detached, leaves the preference as it is.
        if (o.isAdded() && savedThisGeneration) {
            if (o.findPreference(key) instanceof MultiSelectPreference mp) {
                if (ok) {
                    mp.setValues(selected);
                } else {
                    // save failed: show the stored selection again
                    mp.setValues((Set<String>) o.selectionStore.get(key, original));
                    var ctx = o.getContext();
                    if (ctx != null) {
                        Toast.makeText(ctx, R.string.home_customize_save_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}

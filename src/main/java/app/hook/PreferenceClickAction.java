/*
 * Click listener for AbTestFragment preferences. Kind 0 calls refresh(true). Any other kind opens
 * a confirmation dialog about resetting experiments. Its confirm button runs a kind 0
 * DialogClickHandler, which queues the reset work on RemoteConfigManager.writeExecutor.
 */
package app.hook;

import androidx.preference.Preference;

import dialog.DialogBuilder;
import prefs.PreferenceClickListener;

import io.github.yigenhuobah.raldeto.R;

public final class PreferenceClickAction implements PreferenceClickListener {
    public final int kind;
    public final AbTestFragment owner;

    public PreferenceClickAction(AbTestFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0: {
                owner.refresh(true);
                return;
            }
            default: {
                AbTestFragment fragment = owner;
                // requireContext throws if the fragment is detached when the click arrives.
                DialogBuilder builder = new DialogBuilder(fragment.requireContext());
                builder.setTitle(R.string.experiment_reset_title);
                builder.setMessage(R.string.experiment_reset_message);
                builder.setConfirmListener(new DialogClickHandler(fragment, 0));
                builder.addCancelButton();
                builder.show();
                return;
            }
        }
    }
}

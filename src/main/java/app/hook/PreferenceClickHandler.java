/*
 * Handles two settings clicks on a SettingsFragment, chosen by type. Type 1 opens
 * HomeCustomizeFragment in MainActivity's settings container. Any other type shows a reset
 * confirmation whose positive button is a DialogClickHandler in mode 2. onResetFinished takes a
 * reset's result, clears the fragment's running flag and re-enables the reset preference.
 */
package app.hook;

import android.widget.Toast;

import androidx.preference.Preference;

import com.raldeto.app.MainActivity;

import dialog.DialogBuilder;
import dialog.DialogParams;

import io.github.yigenhuobah.raldeto.R;

import prefs.PreferenceClickListener;

/** 设置页偏好点击：恢复默认确认框 / 进入首页定制页 */
public final class PreferenceClickHandler implements PreferenceClickListener {

    public final SettingsFragment owner;
    public final int type;

    public PreferenceClickHandler(SettingsFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

	/**
	 * 重置完成回调
     * @param isDone 重置是否成功
	*/
    public void onResetFinished(boolean isDone) {
		var fragment = owner;
		// The running flag is cleared before the isAdded check, so a detached fragment does not
		// leave later confirmations blocked.
		fragment.stateHelper.running = false;
        if (!fragment.isAdded()) {
            return;
        }
        fragment.loadGeneration.invalidate();
        var prefReset = fragment.findPreference("reset_defaults");
        if (prefReset != null) {
            // The reset preference is re-enabled on both success and failure.
            prefReset.setEnabled(true);
        }
        if (isDone) {
            // switchStore is cleared only on success; after a failed reset its entries remain.
            fragment.switchStore.clear();
            Toast.makeText(fragment.requireContext(), R.string.reset_defaults_success, Toast.LENGTH_SHORT).show();
            // Status is refreshed only after switchStore has been cleared, so it reads the reset
            // state.
            fragment.refreshStatus();
        } else {
            Toast.makeText(fragment.requireContext(), R.string.reset_defaults_failed, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * 点击事件
	 * @param preference 当前点击项
	 *
	 **/
    @Override
    public void onPreferenceClick(Preference preference) {
		switch (type) {
			default:
				var fragment = owner;
				var enable = fragment.stateHelper;
				// A new confirmation is refused while a reset is running, when isAdded() is false, or
				// when getContext() returns null.
				if (enable.running || enable.running
					|| !fragment.isAdded() || fragment.getContext() == null) {
					return;
				}

				// 弹出确认对话框
				var builder = new DialogBuilder(fragment.requireContext());
				var params = (DialogParams) builder.params;
				params.title = params.context.getText(R.string.reset_defaults_confirm_title);
				params.message = params.context.getText(R.string.reset_defaults_confirm_message);
				params.negativeText = params.context.getText(R.string.reset_defaults_cancel);
				params.negativeListener = null;
				var confirmListener = new DialogClickHandler(fragment, 2);
				params.positiveText = params.context.getText(R.string.reset_defaults_confirm);
				// Confirming hands off to DialogClickHandler mode 2; nothing is reset until that
				// button is pressed.
				params.positiveListener = confirmListener;
				builder.show();
				break;

			case 1:
				// The new page instance is created before the guards run and is dropped when any
				// of them refuses.
				var def = new HomeCustomizeFragment();
				// 仅在 MainActivity 中、返回栈为空且当前页不是首页定制页时切换
				if (owner.getActivity() instanceof MainActivity) {
					var activity = (MainActivity)owner.getActivity();
					var manager = activity.getSupportFragmentManager();
					// Switching is refused while any back-stack entry exists, so repeated taps
					// cannot stack several customize pages.
					if (manager.getBackStackEntryCount() > 0) return;
					var current = activity.currentFragment;
					// When currentFragment is null or is already a HomeCustomizeFragment, nothing
					// happens.
					if (current != null && current.getClass() != HomeCustomizeFragment.class) {
						var transaction = new androidx.fragment.app.a_2(manager);
						transaction.p = true;
						transaction.g(current);
						transaction.e(R.id.settings_container, def, HomeCustomizeFragment.class.getName(), 1);
						String name = HomeCustomizeFragment.class.getName();
						if (!transaction.h) {
							throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
						}
						transaction.g = true;
						transaction.i = name;
						transaction.d(false);
					}
				}
				break;
		}
    }
}

/*
 * Click handler for the mine-page background setting in HomeCustomizeFragment. Action 1 starts an
 * image picker. Any other action shows a dialog confirming the clear, with DialogClickHandler in
 * mode 1 as its confirm listener.
 */
package app.hook;

import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import dialog.DialogBuilder;

import io.github.yigenhuobah.raldeto.R;

import prefs.PreferenceClickListener;

/**
 * 用于处理“我的页背景”设置项的点击事件。根据动作类型决定打开图片选择还是弹出确认清除对话框。
 */
public final class MineBackgroundClickListener implements PreferenceClickListener {

    public final int action;
    public final HomeCustomizeFragment owner;

    public MineBackgroundClickListener(HomeCustomizeFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

	@Override
	public void onPreferenceClick(Preference preference) {
        switch (this.action) {
            case 1: {
                HomeCustomizeFragment homeCustomizeFragment = this.owner;

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                try {
                    // The picker's result comes back to the fragment with request code 1001. Any
                    // throw while starting it shows a short toast instead.
                    homeCustomizeFragment.startActivityForResult(intent, 1001);
                } catch (Throwable t) {
                    Toast.makeText(homeCustomizeFragment.requireContext(), R.string.mine_bg_pick_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default: {
                // Every action other than 1 ends up at this confirmation dialog.
                HomeCustomizeFragment self = this.owner;
                DialogBuilder builder = new DialogBuilder(self.requireContext());
                builder.setTitle(R.string.mine_bg_clear_title);
                builder.setMessage(R.string.mine_bg_clear_summary);
                builder.setConfirmListener(new DialogClickHandler(self, 1));
                builder.addCancelButton();
                builder.show();
                break;
            }
        }
    }
}

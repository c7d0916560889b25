/*
 * Routes a dialog button click by type: 0 queues a DispatchRunnable for an AbTestFragment and key,
 * 1 turns the chosen row into a group name and queues a BackgroundJob, and any other type applies
 * a value set to a MultiSelectPreference.
 */
package app.hook;

import android.content.DialogInterface;

import com.raldeto.app.MultiSelectPreference;

import dispatch.DispatchRunnable;

import java.io.Serializable;
import java.util.HashSet;

/** 实验相关弹框及多选偏好的按钮事件监听器 */
public final class ExperimentDialogListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final Serializable payload;
    public final int type;

    public ExperimentDialogListener(Object target, Serializable payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

	/**
	 * 按钮点击
	 * @param dialog 弹框
	 * @param which 按钮编号
	 **/
    @Override
    public void onClick(DialogInterface dialog, int which) {
		switch (type) {
			case 0:
				var fragment = (AbTestFragment)target;
				var key = (String)payload;

				// The work is queued on RemoteConfigManager.writeExecutor rather than run on the
				// thread that delivered the click.
				RemoteConfigManager.writeExecutor.execute(new DispatchRunnable(fragment, 4, key));
				break;
			case 1:
				var abTestFragment = (AbTestFragment)target;
				var experimentKey = (String)payload;

				// 分组选项为 c/t/t1/t2/t3/t4；首项用于清除手动写入
				String group = which == 0 ? null : ExperimentFilter.groupNames[which - 1];
				dialog.dismiss();
				// 仅接受清除（null）或合法分组名
				if (group == null || ExperimentFilter.isGroupName(group)) {
					RemoteConfigManager.writeExecutor.execute(new BackgroundJob(abTestFragment, group, experimentKey, 2));
				}
				break;

			default:
				var pref = (MultiSelectPreference)target;
				var values = (HashSet<String>)payload;
				// The values are stored only when the change listener accepts them.
				if (pref.callChangeListener(values)) {
					pref.setValues(values);
				}
				break;
		}
    }
}

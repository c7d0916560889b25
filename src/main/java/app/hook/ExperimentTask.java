/*
 * Runs either a full reset of forced groups or a denial toast for an AbTestFragment, chosen by
 * type.
 */
package app.hook;

import io.github.yigenhuobah.raldeto.R;

import java.util.LinkedHashMap;

/** 实验页任务：type 0 清空强制分组，其余在页面仍附着时提示 experiment_promote_denied */
public final class ExperimentTask implements Runnable {

    public final AbTestFragment owner;
    public final int type;

    public ExperimentTask(AbTestFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {
		switch (type) {
            // 一键清空所有强制分组 → 再通知主线程刷新
            case 0:
                var fragment = owner;
                fragment.remote.refreshBinding();
                // Saving an empty LinkedHashMap clears every forced group; the boolean result is
                // passed on rather than shown here.
                boolean isDone = fragment.saveForceMap(new LinkedHashMap<>());
                // The result toast and page refresh go through runOnMainThread via
                // ResetResultTask, with experiment_reset_done as the success message.
                RemoteConfigManager.runOnMainThread(new ResetResultTask(fragment,isDone,R.string.experiment_reset_done));
                break;

            default:
                if (owner.isAdded()) {
                    owner.showToast(R.string.experiment_promote_denied);
                }
                break;
        }
    }
}

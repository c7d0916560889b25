/*
 * Reports a save result on an AbTestFragment: either a failure toast, or a page refresh followed
 * by the success message the caller supplied.
 */
package app.hook;

import io.github.yigenhuobah.raldeto.R;

/** 保存结果回调：失败提示保存失败，成功则刷新页面并提示 */
public final class ResetResultTask implements Runnable {

    public final AbTestFragment owner;
    public final boolean success;
    /**
     * messageRes lets one task serve different actions, for example experiment_reset_done from
     * ExperimentTask.
     */
    public final int messageRes;

    public ResetResultTask(AbTestFragment owner, boolean success, int messageRes) {
        this.owner = owner;
        this.success = success;
        this.messageRes = messageRes;
    }

    @Override
    public void run() {
        AbTestFragment fragment = owner;
        // When isAdded() is false nothing is shown, not even the failure toast.
        if (!fragment.isAdded()) return;
        if (!success) {
            fragment.showToast(R.string.experiment_save_failed);
            return;
        }
        fragment.refresh(false);
        fragment.showToast(messageRes);
    }
}

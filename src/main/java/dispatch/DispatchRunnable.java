/*
 * Runs off the main thread to clear a forced group by writing null for key through the fragment.
 * It then posts a kind-1 DispatchTask with the boolean result to the main thread.
 */
package dispatch;

import app.hook.AbTestFragment;
import app.hook.DispatchTask;
import app.hook.RemoteConfigManager;

/**
 * 在写线程上取消一个实验的强制分组，结果回到主线程提示并刷新。
 */
public final class DispatchRunnable implements Runnable {
    public final AbTestFragment fragment;
    public final int kind;
    public final String key;

    public DispatchRunnable(AbTestFragment fragment, int kind, String key) {
        this.fragment = fragment;
        this.kind = kind;
        this.key = key;
    }

    @Override
    public void run() {
        boolean ok = fragment.writeForcedGroup(key, null);
        RemoteConfigManager.runOnMainThread(new DispatchTask(fragment, ok, 1));
    }
}

/*
 * Runs one of three background jobs chosen by kind and casts the untyped a, b and c fields
 * differently for each kind. UI results go back through RemoteConfigManager.runOnMainThread. Any
 * kind other than 2 or 3 runs the throttled-report flush.
 */
package app.hook;

import android.content.Context;
import android.net.Uri;

import app.font.compat.DumpJob;

import io.github.yigenhuobah.raldeto.R;

/**
 * 后台任务。kind 2：为一个实验写入强制分组（null 为取消）。kind 3：导入选中的图片作“我的”页背景。
 * kind 4：节流窗口结束时补发窗口内被合并的那次上报。
 */
public final class BackgroundJob implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public BackgroundJob(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // For kind 2, b holds the group and c the key, and the call passes them as (key,
                // group).
                AbTestFragment fragment = (AbTestFragment) a;
                String group = (String) b;
                String key = (String) c;
                boolean ok = fragment.writeForcedGroup(key, group);
                RemoteConfigManager.runOnMainThread(new ResetResultTask(fragment, ok, R.string.experiment_saved));
                break;
            }
            case 3: {
                boolean ok = MineBackgroundHelper.importMineBackground((Context) a, (Uri) b);
                RemoteConfigManager.runOnMainThread(new DispatchTask((MineBackgroundClickListener) c, ok, 2));
                break;
            }
            default: {
                ReportState state = (ReportState) a;
                boolean flush;
                // pending and dirty are read and changed together under the state's monitor, so
                // other code that locks the same state sees them change as one step. The report
                // itself runs outside the lock.
                synchronized (state) {
                    state.pending = false;
                    flush = state.dirty;
                    if (flush) {
                        state.dirty = false;
                        // Milliseconds from the monotonic nanoTime clock, so wall-clock changes do
                        // not move the window.
                        state.lastReportMillis = System.nanoTime() / 1_000_000L;
                        state.count++;
                    }
                }
                if (flush) {
                    Dispatcher.reportAsync((DumpJob) c, 0);
                }
                break;
            }
        }
    }
}

/*
 * Runnable that passes its TaskTarget to Dispatcher.dispatch on whichever thread runs it. Case 0
 * and the default both call dispatch with 0, so every mode behaves the same.
 */
package app.hook;

import tasks.TaskTarget;

/**
 * 在执行线程上把目标交给 Dispatcher 处理
 */
public final class ExecutorTask implements Runnable {
    public final int mode;
    public final TaskTarget ctx;

    public ExecutorTask(TaskTarget ctx, int mode) {
        this.mode = mode;
        this.ctx = ctx;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Dispatcher.dispatch(ctx, 0);
                break;
            }
            default: {
                Dispatcher.dispatch(ctx, 0);
                break;
            }
        }
    }
}

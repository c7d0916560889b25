/*
 * One runnable type that serves two jobs chosen by kind. The expected type of target depends on
 * kind, so a wrong pairing fails with a ClassCastException when the task runs.
 */
package core;

import app.font.compat.DumpJob;
import app.hook.Dispatcher;
import app.hook.ResultCallback;

/**
 * kind 1：在主线程把写入结果码交给 ResultCallback（1 成功，2 被拒，3 未绑定，4 失败）。
 * kind 2：发布重试到期，先撤下自己的待重试记录，再以下一次尝试重新上报。
 */
public final class CodeTask implements Runnable {
    public final int code;
    public final int kind;
    public final Object target;

    public CodeTask(int code, int kind, Object target) {
        this.code = code;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((ResultCallback) target).onResult(code == 1);
                break;
            // Every kind other than 1 takes this branch.
            default:
                synchronized (Dispatcher.lock) {
                    Dispatcher.pendingFutures.remove(target);
                }
                // code is the attempt number just made. For example, code 2 re-reports with
                // attempt 3.
                Dispatcher.reportAsync((DumpJob) target, code + 1);
                break;
        }
    }
}

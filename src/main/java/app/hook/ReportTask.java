/*
 * Hands its job and attempt number to Dispatcher.reportAsync unchanged when run.
 */
package app.hook;

import app.font.compat.DumpJob;

/**
 * 在发布线程上立即上报一次（节流判定放行后）。
 */
public final class ReportTask implements Runnable {
    public final DumpJob job;
    public final int attempt;

    public ReportTask(DumpJob job, int attempt) {
        this.job = job;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        Dispatcher.reportAsync(job, attempt);
    }
}

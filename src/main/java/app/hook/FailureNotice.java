/*
 * Main-thread failure callback: kind 7 treats target as a DiagnosticsFragment, and every other
 * kind treats it as a MineBackgroundClickListener reported with a false result.
 */
package app.hook;


/**
 * 主线程回调。kind 7：诊断页读取失败的提示。kind 9：清除“我的”页背景未能排队，按失败提示。
 */
public final class FailureNotice implements Runnable {
    public final int kind;
    public final Object target;

    public FailureNotice(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 7) {
            ((DiagnosticsFragment) target).showLoadFailure();
            return;
        }
        MineBackgroundHelper.showPickResult((MineBackgroundClickListener) target, false);
    }
}

package androidx.activity;

import app.hook.MineBackgroundClickListener;
import app.hook.MineBackgroundHelper;

/**
 * 主线程回调。kind 9：清除“我的”页背景未能排队，按失败提示。
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        MineBackgroundHelper.showPickResult((MineBackgroundClickListener) target, false);
    }
}

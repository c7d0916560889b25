package androidx.emoji2.text;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步加载的代数：每次发起加载或调用 s() 都换一代，之前发起、尚未交付的结果随之作废。
 */
public final class n_2 {
    public final int kind;
    private final AtomicInteger generation = new AtomicInteger();

    public n_2(int kind) {
        this.kind = kind;
    }

    /** 作废所有尚未交付的结果。 */
    public void s() {
        generation.incrementAndGet();
    }

    /** 一次新加载的编号。 */
    public int next() {
        return generation.incrementAndGet();
    }

    public boolean isCurrent(int loadId) {
        return generation.get() == loadId;
    }
}

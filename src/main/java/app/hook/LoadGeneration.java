/*
 * Stamps loads with a shared atomic counter. next() returns a new id, and a caller keeps a result
 * only while isCurrent(id) holds. For example, next() gives 3, then invalidate() moves the counter
 * to 4, so isCurrent(3) becomes false.
 */
package app.hook;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步加载的代数：每次发起加载或调用 invalidate() 都换一代，之前发起、尚未交付的结果随之作废。
 */
public final class LoadGeneration {
    public final int kind;
    private final AtomicInteger generation = new AtomicInteger();

    public LoadGeneration(int kind) {
        this.kind = kind;
    }

    /** 作废所有尚未交付的结果。 */
    public void invalidate() {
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

/*
 * Wraps each task so that onMiss runs right after it whenever done is still false. Both run inside
 * the same posted Runnable, on whatever thread poster uses. onMiss can run once per accepted task.
 */
package app.hook;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 经 poster 投递结果任务；任务运行后 done 仍为 false（结果被丢弃或未送达）时运行一次 onMiss。
 */
public final class RunOnceConsumer implements Consumer<Runnable> {
    public final Consumer poster;
    public final AtomicBoolean done;
    public final Runnable onMiss;

    public RunOnceConsumer(Consumer poster, AtomicBoolean done, Runnable onMiss) {
        this.poster = poster;
        this.done = done;
        this.onMiss = onMiss;
    }

    @Override
    public void accept(Runnable task) {
        poster.accept((Runnable) () -> {
            task.run();
            if (!done.get()) {
                onMiss.run();
            }
        });
    }
}

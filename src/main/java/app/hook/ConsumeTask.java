/*
 * Holds a finished load's value. When run, it passes the value to onResult only if loadId is still
 * the generation's current id, and a null value is passed like any other.
 */
package app.hook;


import java.util.function.Consumer;

/**
 * 在主线程交付一次异步加载的结果；加载发起后若代数已变（页面销毁、有更新的加载或写入），结果被丢弃。
 */
public final class ConsumeTask implements Runnable {
    public final LoadGeneration generation;
    public final int loadId;
    public final Consumer onResult;
    public final Object value;

    public ConsumeTask(LoadGeneration generation, int loadId, Consumer onResult, Object value) {
        this.generation = generation;
        this.loadId = loadId;
        this.onResult = onResult;
        this.value = value;
    }

    @Override
    public void run() {
        if (generation.isCurrent(loadId)) {
            onResult.accept(value);
        }
    }
}

/*
 * Runs the supplier on the calling thread, then passes its value to the consumer inside a
 * ConsumeTask together with the load generation, load id and error consumer. An exception from get
 * propagates, so the consumer is not called.
 */
package app.hook;


import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SupplyThenConsume implements Runnable {
    public final Supplier supplier;
    public final Consumer consumer;
    public final LoadGeneration self;
    public final int loadId;
    public final Consumer onError;

    public SupplyThenConsume(Supplier supplier,
            Consumer consumer,
            LoadGeneration self,
            int loadId,
            Consumer onError) {
        this.supplier = supplier;
        this.consumer = consumer;
        this.self = self;
        this.loadId = loadId;
        this.onError = onError;
    }

    @Override
    public final void run() {
        var value = supplier.get();
        consumer.accept(new ConsumeTask(self, loadId, onError, value));
    }
}

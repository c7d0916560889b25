/*
 * Casts each accepted value to Runnable and passes it to RemoteConfigManager.runOnMainThread; a
 * non-Runnable value throws ClassCastException.
 */
package app.hook;

import java.util.function.Consumer;

public final class RunnableConsumer implements Consumer {
    @Override
    public final void accept(Object task) {
        RemoteConfigManager.runOnMainThread((Runnable) task);
    }
}

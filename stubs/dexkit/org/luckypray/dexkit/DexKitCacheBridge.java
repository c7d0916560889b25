/*
 * Stand-in for DexKit's DexKitCacheBridge, which DexKit 2.0.1 does not have: the one member the
 * module calls, a thread factory for the tasks it is handed.
 */
package org.luckypray.dexkit;

public final class DexKitCacheBridge {

    private DexKitCacheBridge() {
    }

    public static Thread a(Runnable runnable) {
        return new Thread(runnable);
    }
}

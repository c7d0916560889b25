/*
 * ThreadFactory whose mode selects a fixed thread name. Modes 0 to 6 each create a new daemon
 * thread named for its task. Any other mode returns whatever DexKitCacheBridge.a gives for the
 * runnable. SettingsFragment uses mode 4 for its status executor.
 */
package app.hook;

import java.util.concurrent.ThreadFactory;

import org.luckypray.dexkit.DexKitCacheBridge;

/**
 * 命名线程工厂：按编号创建命名守护线程，其余编号交给 DexKitCacheBridge
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;
    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

	@Override
	public final Thread newThread(Runnable r) {
        switch (this.mode) {
            case 0: {
                Thread t = new Thread(r, "RaldeTo-Config");
                // Daemon threads do not keep the JVM alive by themselves, so work still pending on
                // them can be cut off when the process exits.
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "RaldeTo-Diagnostics");
                t.setDaemon(true);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "RaldeTo-MineBackground");
                t.setDaemon(true);
                return t;
            }
            case 3: {
                Thread t = new Thread(r, "cmt-service-poke");
                t.setDaemon(true);
                return t;
            }
            case 4: {
                Thread t = new Thread(r, "RaldeTo-Status");
                t.setDaemon(true);
                return t;
            }
            case 5: {
                Thread t = new Thread(r, "RaldeTo-HookState");
                t.setDaemon(true);
                return t;
            }
            case 6: {
                Thread t = new Thread(r, "cmt-runtime-hooks");
                t.setDaemon(true);
                return t;
            }
            default: {
                // Every mode outside 0 to 6 lands here.
                return DexKitCacheBridge.a(r);
            }
        }
    }
}

package app.hook;

import java.util.concurrent.ThreadFactory;

import org.luckypray.dexkit.DexKitCacheBridge;

/**
 * 命名线程工厂：按编号创建命名守护线程，其余编号交给 DexKitCacheBridge
 */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Selects the thread name; 0 to 6 give named daemon threads, and any other value goes to
     * DexKitCacheBridge.a.
     */
    public final int mode;
    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

	@Override
	public final Thread newThread(Runnable r) {
        switch (this.mode) {
            case 0: {
                Thread t = new Thread(r, "RaldeTo-Config");
                // Daemon, so a pending task never keeps the process alive.
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t2 = new Thread(r, "RaldeTo-Diagnostics");
                t2.setDaemon(true);
                return t2;
            }
            case 2: {
                Thread t3 = new Thread(r, "RaldeTo-MineBackground");
                t3.setDaemon(true);
                return t3;
            }
            case 3: {
                Thread t4 = new Thread(r, "cmt-service-poke");
                t4.setDaemon(true);
                return t4;
            }
            case 4: {
                // SettingsFragment creates its status executor with mode 4.
                Thread t5 = new Thread(r, "RaldeTo-Status");
                t5.setDaemon(true);
                return t5;
            }
            case 5: {
                Thread t6 = new Thread(r, "RaldeTo-HookState");
                t6.setDaemon(true);
                return t6;
            }
            case 6: {
                Thread t7 = new Thread(r, "cmt-runtime-hooks");
                t7.setDaemon(true);
                return t7;
            }
            default: {
                // No name or daemon flag is set here.
                return DexKitCacheBridge.a(r);
            }
        }
    }
}

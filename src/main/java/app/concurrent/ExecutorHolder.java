/*
 * getInstance lazily builds a single type 0 holder under double-checked locking. Its constructor
 * nests a type 1 holder in lock, and the type 1 constructor creates a plain lock object and calls
 * newFixedThreadPool for four threads from ExecutorThreadFactory.
 */
package app.concurrent;

import executor.ExecutorBase;

import java.util.concurrent.Executors;

/** 单例执行器：type 0 为对外实例（lock 持有一个 type 1 实例），type 1 持有锁对象并创建 4 线程的线程池 */
public final class ExecutorHolder extends ExecutorBase {

    public static volatile ExecutorHolder instance;

    public final Object lock;

    public ExecutorHolder(int type) {
        switch (type) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, new ExecutorThreadFactory());
                return;
            default:
                // type 0 时 lock 持有一个 type 1 的内部实例
                lock = new ExecutorHolder(1);
        }
    }

    public static ExecutorHolder getInstance() {
        // Once the instance exists, this reads the volatile field without taking any lock.
        if (instance != null) return instance;

        synchronized (ExecutorHolder.class) {
            // Rechecked under the class lock so two threads that both saw null still create only
            // one instance.
            if (instance == null) {
                instance = new ExecutorHolder(0);
            }
            return instance;
        }
    }
}

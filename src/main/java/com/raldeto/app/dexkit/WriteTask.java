/*
 * Runs on whatever thread executes it and calls commitConfig synchronously. It then posts a kind-1
 * CodeTask to the main thread, so the callback receives the result there.
 */
package com.raldeto.app.dexkit;

import app.hook.ConfigWriter;
import app.hook.RemoteConfigManager;
import app.hook.ResultCallback;

import core.CodeTask;

/**
 * 在写线程上提交一次远程配置写入，再把结果码送回主线程。
 */
public final class WriteTask implements Runnable {
    public final RemoteConfigManager manager;
    public final ResultCallback callback;
    public final String key;
    public final ConfigWriter writer;

    public WriteTask(RemoteConfigManager manager, ResultCallback callback, String key, ConfigWriter writer) {
        this.manager = manager;
        this.callback = callback;
        this.key = key;
        this.writer = writer;
    }

    @Override
    public void run() {
        int code = manager.commitConfig(key, writer);
        // The code is passed on unchanged. CodeTask kind 1 reports success only when the code
        // equals 1.
        RemoteConfigManager.runOnMainThread(new CodeTask(code, 1, callback));
    }
}

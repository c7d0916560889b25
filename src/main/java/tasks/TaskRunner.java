/*
 * One runnable for two background jobs chosen by kind. target is a RemoteConfigManager for kind 3
 * and a Context otherwise, and callback is passed on untouched. Both jobs end by posting a
 * DispatchTask with the boolean result to the main thread: kind 0 for the reset and kind 2 for the
 * delete.
 */
package tasks;

import android.content.Context;
import android.content.SharedPreferences;

import app.hook.DispatchTask;
import app.hook.MineBackgroundHelper;
import app.hook.RemoteConfigManager;

import core.ConfigSnapshot;

import java.io.File;

/**
 * 后台任务。kind 3：把远程配置恢复为默认并核对，结果交给恢复默认回调。
 * 其余 kind：删除“我的”页背景的全部文件，结果交给清除回调。
 */
public final class TaskRunner implements Runnable {
    public final Object target;
    public final int kind;
    public final Object callback;

    public TaskRunner(Object target, int kind, Object callback) {
        this.target = target;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                RemoteConfigManager remote = (RemoteConfigManager) target;
                boolean ok = false;
                try {
                    // The binding is refreshed first. A null binding or null preferences leave ok
                    // false, and nothing is written.
                    remote.refreshBinding();
                    SharedPreferences prefs = remote.binding == null ? null : (SharedPreferences) remote.binding.c;
                    if (prefs != null) {
                        ConfigSnapshot snapshot = RemoteConfigManager.defaultConfig();
                        SharedPreferences.Editor editor = prefs.edit();
                        RemoteConfigManager.writeConfig(editor, snapshot);
                        // Success requires both a committed write and a re-read that matches the
                        // defaults. Because commit is synchronous, the check reads the state that
                        // was just written.
                        ok = editor.commit() && RemoteConfigManager.isConfigCurrent(prefs, snapshot);
                    }
                } catch (Throwable ignored) {
                    // 写入异常按失败处理
                }
                // The result is posted even after an exception, so the callback is always called.
                RemoteConfigManager.runOnMainThread(new DispatchTask(callback, ok, 0));
                break;
            }
            default: {
                Context context = (Context) target;
                File dir = context.getFilesDir();
                // The external file may be null, and its temp file is then passed as null too.
                File external = MineBackgroundHelper.getExternalImageFile(context);
                // All five candidate files are handled in one call, and the single boolean it
                // returns is what gets reported.
                boolean ok = MineBackgroundHelper.deleteMineFiles(
                        new File(dir, "mine_background.jpg"),
                        new File(dir, "mine_background.tmp"),
                        external,
                        external == null ? null : MineBackgroundHelper.tempFileOf(external),
                        new File(dir, "mine_background.jpg.bak"));
                RemoteConfigManager.runOnMainThread(new DispatchTask(callback, ok, 2));
                break;
            }
        }
    }
}

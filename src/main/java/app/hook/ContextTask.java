/*
 * One object serves two roles. get() reads the stored state JSON through StatusProvider whatever
 * the kind, and run() refreshes the external background copy.
 */
package app.hook;

import android.content.Context;

import com.raldeto.app.StatusProvider;

import java.io.File;
import java.util.function.Supplier;

/**
 * kind 3，后台任务：把已保存的“我的”页背景补齐到外部媒体目录的副本（hook 侧从那里读取），
 * 副本缺失或与原图不一致时重新复制。kind 1，取值：hook 侧发布、StatusProvider 存下的诊断报告，没有时为 null。
 */
public final class ContextTask implements Runnable, Supplier<String> {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public String get() {
        return StatusProvider.readStateJson(context);
    }

    @Override
    public void run() {
        File saved = MineBackgroundHelper.findSavedImage(context);
        File external = MineBackgroundHelper.getExternalImageFile(context);
        if (saved == null || external == null) {
            return;
        }
        // Copies when the file is absent, when its size differs, or when it is older than the
        // saved image. A copy with the same size and a newer or equal timestamp is left alone.
        if (!external.isFile() || external.length() != saved.length()
                || external.lastModified() < saved.lastModified()) {
            MineBackgroundHelper.copyToExternal(saved, external);
        }
    }
}

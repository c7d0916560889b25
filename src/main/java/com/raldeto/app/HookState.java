package com.raldeto.app;

import android.util.Log;

import app.hook.HookTarget;

/**
 * 功能 hook 状态记录：启用与说明信息输出到 logcat，其余状态回调当前为空实现。
 */
public final class HookState {

    private static final String TAG = "RaldeTo";

    /**
     * Static helpers only.
     */
    private HookState() {}

    /** 功能的 hook 已安装（当前为空实现）。 */
    public static void installed(HookTarget f, String tag) {
    }

    /** reason 非空时输出一条功能说明日志。 */
    public static void note(HookTarget f, String reason) {
        // A null reason logs nothing.
        if (reason != null) Log.i(TAG, f.id + " " + reason);
    }

    /** 输出功能启用日志。 */
    public static void enable(HookTarget f) {
        // Logs whenever called; callers decide whether the feature is on.
        Log.i(TAG, f.id + " enabled");
    }

    /** 功能的 hook 目标未找到（当前为空实现）。 */
    public static void markNotFound(HookTarget f) {
    }

    /** 功能的 hook 被命中（当前为空实现）。 */
    public static void hit(HookTarget f) {
    }
}

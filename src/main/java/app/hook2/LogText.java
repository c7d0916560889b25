/*
 * String-building helpers for log lines: prefix starts a builder, text finishes it, and warn
 * appends an exception message and logs it at WARN.
 */
package app.hook2;

import android.util.Log;

import io.github.libxposed.api.XposedModule;

/**
 * 拼接与日志的公用小段。
 */
public final class LogText {

    private LogText() {
    }

    /** 记一条警告：前缀加异常信息。 */
    public static void warn(Throwable t, StringBuilder prefix, XposedModule module) {
        // This appends into the caller's builder, so a prefix reused after this call still carries
        // the earlier message.
        module.log(Log.WARN, "RaldeTo", prefix.append(t.getMessage()).toString());
    }

    public static StringBuilder prefix(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static String text(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}

package androidx.activity;

/**
 * 一次状态上报的内容：类型（b，特性转储为 null）、JSON（c）、是否同步落盘（a，崩溃时）。
 */
public final class r_2 {
    public final boolean a;
    public final Object b;
    public final Object c;

    public r_2(String type, String json, boolean sync) {
        this.b = type;
        this.c = json;
        this.a = sync;
    }
}

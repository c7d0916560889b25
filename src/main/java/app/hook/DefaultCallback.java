/*
 * A Runnable that does nothing; kind is stored but run ignores it.
 */
package app.hook;

/**
 * 服务绑定后的默认重绘回调：界面尚未登记自己的回调时无事可做。
 */
public final class DefaultCallback implements Runnable {
    public final int kind;

    public DefaultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}

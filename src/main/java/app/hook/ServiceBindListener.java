/*
 * Keeps XposedServiceHolder.serviceRef pointing at the live service and runs
 * XposedServiceHolder.callback after each change, logging any callback failure. A bind below API
 * 101 is ignored; a valid bind replaces any earlier service. On death the reference is cleared
 * only if it still holds that service, and the callback runs either way.
 */
package app.hook;

import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/** LSPosed 服务绑定回调：绑定 / 死亡各 1 个方法，调用方均为 libxposed 框架。 */
public final class ServiceBindListener implements XposedServiceHelper.OnServiceListener {
    @Override
    public final void onServiceBind(XposedService service) {
        int api = 0;
        // A throwing version query leaves api at 0, so that binder is ignored as well.
        try { api = service.getApiVersion(); } catch (Throwable ignored) {}
        if (api < 101) { // api 低于 101 视为占位 binder，忽略
            Log.i("RaldeTo", "ignoring placeholder binder, api=" + api);
            return;
        }
        XposedService old = XposedServiceHolder.serviceRef.getAndSet(service);
        Log.i("RaldeTo", "service bound, api=" + api + " replaced=" + (old != null));
        try { XposedServiceHolder.callback.run(); }
        catch (Throwable t) { Log.w("RaldeTo", "pending render failed after service bound", t); }
    }

    @Override
    public final void onServiceDied(XposedService service) {
        // 仅当当前持有的就是这个服务时才清空
        if (XposedServiceHolder.serviceRef.compareAndSet(service, null)) {
            Log.w("RaldeTo", "service died");
        }
        try { XposedServiceHolder.callback.run(); }
        catch (Throwable t) { Log.w("RaldeTo", "pending render failed after service died", t); }
    }
}

/*
 * Checks whether a background source changed, in two phases picked by the constructor used. The
 * first constructor (mode 1) reads the uri's fingerprint with readFingerprint and posts a mode-0
 * task to mainHandler. That task carries the old ids and the new fingerprint. Mode 0 clears
 * providerCheckInFlight and calls startBackgroundLoad only when fingerprintChanged reports a
 * difference.
 */
package app.hook2;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

/** 后台读取背景来源指纹，回到主线程比对后决定是否重新加载。 */
public final class MineBackgroundLoadTask implements Runnable {
    public final Context context;
    public final Uri uri;
    public final long[] ids;
    public final int mode;
    public final XposedModule module;
    public final Object host;
    /**
     * Holds the host ViewGroup in mode 1 and the newly read fingerprint in mode 0; run casts it
     * according to mode.
     */
    public final Object payload;

    public MineBackgroundLoadTask(Context context, Uri uri, long[] fingerprint, XposedModule module, Object host, ViewGroup hostGroup) {
        this.mode = 1;
        this.context = context;
        this.uri = uri;
        this.ids = fingerprint;
        this.module = module;
        this.host = host;
        this.payload = hostGroup;
    }

    public MineBackgroundLoadTask(long[] fingerprint, long[] currentFingerprint, XposedModule module, Object host, ViewGroup hostGroup, Context context, Uri uri) {
        this.mode = 0;
        this.ids = fingerprint;
        this.payload = currentFingerprint;
        this.module = module;
        this.host = host;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void run() {
        if (mode == 0) {
            long[] current = (long[]) payload;
            boolean changed;
            MineBackgroundHelper.providerCheckInFlight.set(false);
            changed = MineBackgroundHelper.fingerprintChanged(ids, current);
            if (changed) {
                HookHelper.logInfoPlain(module, "EN-01 background source changed, reloading");
                MineBackgroundHelper.startBackgroundLoad(module, host, context, uri);
            }
            return;
        }
        long[] fingerprint = null;
        // success stays false if readFingerprint or post throws, letting finally clear
        // providerCheckInFlight and log while the exception still propagates.
        boolean success = false;
        try {
            fingerprint = MineBackgroundHelper.readFingerprint(context, uri);
            MineBackgroundHelper.mainHandler.post(new MineBackgroundLoadTask(ids, fingerprint, module, host, (ViewGroup) payload, context, uri));
            success = true;
        } finally {
            if (!success) {
                MineBackgroundHelper.providerCheckInFlight.set(false);
                HookHelper.logNotice(module, "EN-01 provider fingerprint check aborted before main post");
            }
        }
    }
}

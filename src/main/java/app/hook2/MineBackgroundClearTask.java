/*
 * Finishes a background load started through MineBackgroundHelper. The result is applied only if
 * its token still equals the helper's loadGeneration counter, so output from a superseded load is
 * dropped. Once the token matches, the in-flight flag and start time are reset. A null or recycled
 * bitmap clears the cached background and, if the container is attached, removes the tagged image
 * and scrim views and adjusts the header. A usable bitmap is cached with its fingerprint and
 * applied, after which a different host queued in pendingTarget is served.
 */
package app.hook2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;

import app.galnelio.ConfigRegistry;
import app.galnelio.VersionConfig;

public final class MineBackgroundClearTask implements Runnable {
    public final Bitmap background;
    public final Object host;
    public final XposedModule module;
    public final long token;
    public final boolean keepScrim;
    public final long[] ids;

    public MineBackgroundClearTask(long token, Bitmap background, Object host, XposedModule module, long[] ids, boolean keepScrim) {
        this.token = token;
        this.background = background;
        this.host = host;
        this.module = module;
        this.ids = ids;
        this.keepScrim = keepScrim;
    }

    @Override
    public void run() {
        long currentToken = MineBackgroundHelper.loadGeneration.get();
        // A token of 0 is never applied, even when loadGeneration is also 0.
        if (token == 0L || token != currentToken) {
            return;
        }
        // Reset before the bitmap check so both the clear and apply paths release the in-flight
        // state.
        MineBackgroundHelper.loadStartTime = 0L;
        MineBackgroundHelper.loadInFlight.set(false);
        if (background == null || background.isRecycled()) {
            // The queued host is dropped, not served, since there is no bitmap to give it.
            MineBackgroundHelper.pendingTarget.set(null);
            Object replacementHost = null;
            ViewGroup hostGroup = MineBackgroundHelper.getManagerContainer(host);
            MineBackgroundHelper.cachedBitmap = null;
            MineBackgroundHelper.cachedFingerprint = null;
            MineBackgroundHelper.needsRefresh = false;
            if (hostGroup != null && hostGroup.isAttachedToWindow()) {
                try {
                    android.view.View image = MineBackgroundHelper.findTaggedChild(hostGroup, "raldeto.mine.bg.image", android.view.View.class);
                    if (image != null) {
                        hostGroup.removeView(image);
                    }
                    android.view.View scrim = MineBackgroundHelper.findTaggedChild(hostGroup, "raldeto.mine.bg.scrim", android.view.View.class);
                    if (scrim != null) {
                        hostGroup.removeView(scrim);
                    }
                    MineBackgroundHelper.cachedBitmap = null;
                    MineBackgroundHelper.cachedFingerprint = null;
                    MineBackgroundHelper.needsRefresh = false;
                    Object state = HookHelper.invokeMethodNoArgs("c", host);
                    // When c() returns 4, dark is true, and the header alpha and full-screen
                    // revert below are skipped.
                    boolean dark = state instanceof Integer && (Integer) state == 4;
                    VersionConfig versionConfig = ConfigRegistry.activeConfig;
                    // The full-screen revert runs only when no config is loaded or its versionCode
                    // is below 9006013, the helper had forced full screen, and the state is not
                    // dark.
                    boolean supportsBestFullScreen = versionConfig != null && versionConfig.versionCode >= 9006013L;
                    if (!supportsBestFullScreen && MineBackgroundHelper.fullScreenForced && !dark) {
                        Object fragment = MineBackgroundHelper.findMineFragment(MineBackgroundHelper.findActivity(hostGroup.getContext()));
                        if (fragment != null) {
                            replacementHost = HookHelper.invokeMethodNoArgs("pe", fragment);
                        }
                        if (replacementHost != null) {
                            // fullScreenForced is cleared only after a replacement host was
                            // obtained through pe and W1(false) was invoked on it.
                            MineBackgroundHelper.invokeQuietly(replacementHost, "W1", new Class<?>[]{Boolean.TYPE}, false);
                            MineBackgroundHelper.fullScreenForced = false;
                        }
                    }
                    android.view.View header = MineBackgroundHelper.findHeaderView(hostGroup);
                    if (header != null && !dark) {
                        header.setAlpha(0.0f);
                    }
                    MineBackgroundHelper.requestHostRestyle(hostGroup);
                    HookHelper.logInfoPlain(module, "EN-01 local background cleared");
                    return;
                } catch (Throwable t) {
                    LogText.warn(t, new StringBuilder("EN-01 clearApplied failed: "), module);
                    return;
                }
            }
            return;
        }
        MineBackgroundHelper.cachedBitmap = background;
        MineBackgroundHelper.cachedFingerprint = ids;
        MineBackgroundHelper.needsRefresh = keepScrim;
        Object replacementHost = null;
        ViewGroup hostGroup = MineBackgroundHelper.getManagerContainer(host);
        // The bitmap is cached above even when the container is detached, so it stays in
        // cachedBitmap while nothing is drawn.
        if (hostGroup != null && hostGroup.isAttachedToWindow()) {
            MineBackgroundHelper.applyBitmap(module, hostGroup, background);
        }
        // getAndSet(null) consumes the queued request once; a collected weak reference yields
        // null, and the original host is skipped because applyBitmap above already targeted its
        // container.
        WeakReference<Object> pendingRef = MineBackgroundHelper.pendingTarget.getAndSet(null);
        if (pendingRef != null) {
            replacementHost = pendingRef.get();
        }
        if (replacementHost != null && replacementHost != host) {
            MineBackgroundHelper.applyMineBackground(module, replacementHost);
        }
    }
}

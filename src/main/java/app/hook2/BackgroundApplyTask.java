/*
 * Runs on the main handler once FingerprintCheckTask has finished, and completes one external-file
 * check. It first clears externalCheckInFlight so a later check can start. If the file was found
 * changed, it restarts the background load. Otherwise it reapplies a bitmap to the manager
 * container, but only if that container is still attached to a window.
 */
package app.hook2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

public final class BackgroundApplyTask implements Runnable {
  public final boolean reload;
  public final XposedModule module;
  public final Object target;
  public final Context context;
  public final Uri uri;
  public final Bitmap bitmap;

  public BackgroundApplyTask(
    boolean reload,
    XposedModule module,
    Object target,
    ViewGroup container,
    Context context,
    Uri uri,
    Bitmap bitmap
  ) {
    this.reload = reload;
    this.module = module;
    this.target = target;
    this.context = context;
    this.uri = uri;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    // The flag is cleared before branching, so both outcomes release the in-flight guard.
    MineBackgroundHelper.externalCheckInFlight.set(false);
    if (reload) {
      HookHelper.logInfoPlain(module, "EN-01 external background source changed, reloading");
      MineBackgroundHelper.startBackgroundLoad(module, target, context, uri);
      return;
    }
    ViewGroup fresh = MineBackgroundHelper.getManagerContainer(target);
    // The container is looked up again rather than kept from the constructor, which does not store
    // its container argument; a null or detached container is skipped.
    if (fresh != null && fresh.isAttachedToWindow()) {
      // cachedBitmap as read at run time takes precedence over the bitmap captured when the task
      // was built; the captured one is used only when the cache is null.
      Bitmap source = MineBackgroundHelper.cachedBitmap;
      MineBackgroundHelper.applyBitmap(module, fresh, source != null ? source : bitmap);
    }
  }
}

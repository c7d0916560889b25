/*
 * Checks off the main thread whether the external background file has changed since its bitmap was
 * loaded, then posts a BackgroundApplyTask to the main handler with the verdict. The stored
 * fingerprint is compared against the file's current {lastModified, length}. When the path no
 * longer names a regular file, EMPTY_FINGERPRINT is compared instead. If posting throws, this task
 * clears externalCheckInFlight itself, because no BackgroundApplyTask will run to clear it.
 */
package app.hook2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

import java.io.File;

public final class FingerprintCheckTask implements Runnable {
  /**
   * Passed to getBackgroundFile to locate the file being checked.
   */
  public final String path;
  public final long[] fingerprint;
  public final XposedModule module;
  public final Object target;
  public final ViewGroup container;
  public final Context context;
  public final Uri uri;
  public final Bitmap bitmap;

  public FingerprintCheckTask(
    String path,
    long[] fingerprint,
    XposedModule module,
    Object target,
    ViewGroup container,
    Context context,
    Uri uri,
    Bitmap bitmap
  ) {
    this.path = path;
    this.fingerprint = fingerprint;
    this.module = module;
    this.target = target;
    this.container = container;
    this.context = context;
    this.uri = uri;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    boolean changed = false;

    try {
      // A null fingerprint or an unresolvable file leaves changed false, so the current bitmap is
      // reapplied rather than reloaded.
      if (fingerprint != null) {
        File background = null;
        try {
          background = MineBackgroundHelper.getBackgroundFile(path);
        } catch (Throwable ignored) {
        }
        if (background != null) {
          long[] currentFingerprint = null;
          boolean readable = false;
          try {
            // If the path is not a regular file, EMPTY_FINGERPRINT is used as its current state
            // and fingerprintChanged decides whether that differs.
            currentFingerprint = background.isFile()
              ? new long[]{background.lastModified(), background.length()}
              : MineBackgroundHelper.EMPTY_FINGERPRINT;
            readable = true;
          } catch (Throwable ignored) {
          }

          // A file whose state cannot be read counts as unchanged
          if (readable) {
            changed = MineBackgroundHelper.fingerprintChanged(fingerprint, currentFingerprint);
          }
        }
      }
      MineBackgroundHelper.mainHandler.post(new BackgroundApplyTask(
        changed,
        module,
        target,
        container,
        context,
        uri,
        bitmap
      ));
    } catch (Throwable error) {
      MineBackgroundHelper.externalCheckInFlight.set(false);
      HookHelper.logNotice(module, "EN-01 external fingerprint check aborted before main post");
      throw error;
    }
  }
}

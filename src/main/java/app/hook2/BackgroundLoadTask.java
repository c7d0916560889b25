/*
 * Decodes the background bitmap off the main thread and posts the result to the main handler as a
 * MineBackgroundClearTask. It tries the file from getBackgroundFile first and records its
 * modification time and length as a fingerprint. It falls back to decoding the provider uri when
 * that file is missing, empty or undecodable. Decode failures are logged and the task is still
 * posted, with a null bitmap. Only when posting itself throws does it reset the shared load state,
 * and then only if its token is still the current loadGeneration.
 */
package app.hook2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import io.github.libxposed.api.XposedModule;

import java.io.File;

import app.hook.DiagReporter;

public final class BackgroundLoadTask implements Runnable {
  public final XposedModule module;
  public final Context context;
  public final Uri uri;
  /**
   * Generation captured when this load was started; it is compared against loadGeneration to tell
   * whether this load is still the current one.
   */
  public final long token;
  public final Object target;

  public BackgroundLoadTask(XposedModule module, Context context, Uri uri, long token, Object target) {
    this.module = module;
    this.context = context;
    this.uri = uri;
    this.token = token;
    this.target = target;
  }

  @Override
  public void run() {
    Bitmap loaded = null;
    long[] fingerprint = null;
    // True only when both the bitmap and its fingerprint came from the provider uri
    boolean fromProvider = false;
    try {
      try {
        String modulePackage = DiagReporter.modulePackage;
        File file = null;
        try {
          file = MineBackgroundHelper.getBackgroundFile(modulePackage);
        } catch (Throwable ignored) {
        }
        // A zero-length file counts as absent and goes straight to the uri fallback.
        if (file != null && file.isFile() && file.length() > 0L) {
          loaded = MineBackgroundHelper.decodeBitmapFromFile(file);
          if (loaded == null) {
            HookHelper.logNotice(module, "EN-01 external background unreadable, fallback provider");
          } else {
            try {
              // Fingerprint layout is {lastModified, length}; a failure here leaves the bitmap
              // loaded but the fingerprint null.
              fingerprint = new long[]{file.lastModified(), file.length()};
            } catch (Throwable ignored) {
            }
          }
        }
        if (loaded == null) {
          loaded = MineBackgroundHelper.decodeBitmapFromUri(context, uri);
          if (loaded != null) {
            fingerprint = MineBackgroundHelper.readFingerprint(context, uri);
            // A provider bitmap without a readable fingerprint is still posted, but with
            // fromProvider false.
            fromProvider = fingerprint != null;
          }
        }
      } catch (Throwable error) {
        HookHelper.logNotice(module, "EN-01 background decode failed: " + error.getMessage());
      }
      MineBackgroundHelper.mainHandler.post(new MineBackgroundClearTask(
        token,
        loaded,
        target,
        module,
        fingerprint,
        fromProvider
      ));
    } catch (Throwable error) {
      long currentToken = MineBackgroundHelper.loadGeneration.get();
      // A zero token, or one superseded by a newer generation, must not clear state owned by
      // another load; the error is rethrown either way.
      if (token != 0L && token == currentToken) {
        MineBackgroundHelper.loadStartTime = 0L;
        MineBackgroundHelper.loadInFlight.set(false);
        HookHelper.logNotice(module, "EN-01 background load aborted before main post");
      }
      throw error;
    }
  }
}

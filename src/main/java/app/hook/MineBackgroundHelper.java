/*
 * Turns a picked image into a stored JPEG background. The image is decoded from a content Uri with
 * ImageDecoder, or with a two-pass BitmapFactory fallback that limits it to 1440x2560. It is
 * compressed into mine_background.tmp under the files directory, then moved over
 * mine_background.jpg, using mine_background.jpg.bak as a restore point. A copy is also placed in
 * external media storage when a usable directory exists. findSavedImage reads the primary image
 * first and then the backup, so a backup left behind by a failed restore stays usable.
 * deleteMineFiles removes the whole set, and showPickResult reports the outcome to the owning
 * fragment.
 */
package app.hook;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import ui.hooks.UiHookStage;

import io.github.yigenhuobah.raldeto.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MineBackgroundHelper {
    /**
     * With a single worker thread, tasks submitted here run one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    /**
     * Declared volatile so that a Handler stored by one thread is seen by reads on other threads
     * without locking.
     */
    public static volatile Handler mainHandler;

    /**
     * Returns true when target holds the new image and no external file is left that differs from
     * it. A failed external copy whose leftover file was deleted still counts as success. The
     * stage argument is not read by this method.
     */
    public static boolean replaceImageFile(File tmpFile, File target, File backupFile,
                                    File externalTarget, UiHookStage stage) {
        // If the first rename succeeds, the whole backup path is skipped. renameTo can fail when
        // target already exists, which is why a second attempt follows.
        if (!tmpFile.renameTo(target)) {
            // Move the old image aside so it can be restored if the second rename fails.
            boolean hadOld = target.exists();
            // If the old image cannot be moved aside, the method stops before tmpFile is touched.
            // Target still holds the old image, and importMineBackground's finally block deletes
            // the tmp file.
            if (hadOld && !target.renameTo(backupFile)) {
                Log.w("RaldeTo", "backup mine background failed");
                Log.w("RaldeTo", "rename mine background failed");
                return false;
            }
            if (!tmpFile.renameTo(target)) {
                // The second rename failed, so the old image is put back, first by rename and then
                // by copying bytes. If the copy works, the backup is deleted. If it fails, the
                // backup is kept, and with importMineBackground's .bak name findSavedImage can
                // still fall back to it.
                if (hadOld && !backupFile.renameTo(target)) {
                    if (!copyFile(backupFile, target)) {
                        Log.w("RaldeTo",
                                "restore mine background failed; old image kept in backup " + backupFile.getPath());
                    } else if (backupFile.exists() && !backupFile.delete()) {
                        Log.w("RaldeTo", "delete mine background backup failed");
                    }
                }
                // Returns false even when the old image was restored, because the new image was
                // not installed.
                Log.w("RaldeTo", "rename mine background failed");
                return false;
            }
            // The new image is in place and the backup is no longer needed. A failed delete is
            // only logged and does not change the true result.
            if (backupFile.exists() && !backupFile.delete()) {
                Log.w("RaldeTo", "delete mine background backup failed");
            }
        }

        // A null externalTarget skips the external copy entirely.
        if (externalTarget != null && !copyToExternal(target, externalTarget)) {
            File externalTmp = tempFileOf(externalTarget);
            if (externalTmp.exists() && !externalTmp.delete()) {
                Log.w("RaldeTo", "delete mine background external tmp failed");
            }
            // A failed copy is accepted only if no external file remains, since an older copy
            // would no longer match target. If that file cannot be removed, the method reports
            // false even though target was already replaced.
            if (externalTarget.exists() && !externalTarget.delete()) {
                Log.w("RaldeTo", "delete stale external mine background failed");
                Log.w("RaldeTo",
                        "import mine background: stale external copy remains, report failure");
                return false;
            }
        }
        return true;
    }

    /**
     * Writes to target.tmp next to target and renames it into place, so target changes in one step
     * when the rename works. If the rename fails, it copies straight onto target. If that copy
     * also fails, replaceImageFile deletes the partial external file.
     */
    public static boolean copyToExternal(File source, File target) {
        File tmp = tempFileOf(target);
        if (!copyFile(source, tmp)) {
            if (tmp.exists() && !tmp.delete()) {
                Log.w("RaldeTo", "delete mine background external tmp failed");
            }
            return false;
        }
        if (tmp.renameTo(target)) return true;
        Log.w("RaldeTo",
                "rename mine background external failed, fallback to direct copy");
        if (tmp.exists() && !tmp.delete()) {
            Log.w("RaldeTo", "delete mine background external tmp failed");
        }
        return copyFile(source, target);
    }

    /**
     * Copies in 8 KB chunks. Any Throwable, including a missing source, is logged and returns
     * false. FileOutputStream creates or truncates target, so a failed copy can leave target
     * partly written.
     */
    public static boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (Throwable t) {
            Log.w("RaldeTo", "copy mine background failed", t);
            return false;
        }
    }

    /**
     * Decoding errors are logged and yield null instead of being thrown. ImageDecoder is tried
     * first. If it throws or returns null, a two-pass BitmapFactory decode follows, and that path
     * is limited to 1440x2560.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Bitmap decoded = null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(resolver, uri);
            decoded = ImageDecoder.decodeBitmap(source, new ScaledHeaderListener());
        } catch (Throwable t) {
            Log.w("RaldeTo", "ImageDecoder failed, fallback to BitmapFactory", t);
        }
        if (decoded != null) return decoded;
        try {
            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // The first pass reads only the header, so outWidth and outHeight are filled without
            // allocating pixels. The stream is then opened again because this pass has consumed
            // it.
            boundsOptions.inJustDecodeBounds = true;
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) {
                    Log.w("RaldeTo", "open mine background source failed");
                    return null;
                }
                BitmapFactory.decodeStream(input, null, boundsOptions);
            }
            int width = boundsOptions.outWidth;
            int height = boundsOptions.outHeight;
            // A stream that BitmapFactory cannot read as an image leaves non-positive dimensions
            // and is rejected here.
            if (width <= 0 || height <= 0) {
                Log.w("RaldeTo", "mine background source is not an image");
                return null;
            }
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The sample size is computed from the source size against the 1440x2560 limit. Any
            // bitmap still larger after sampling is resized in the step below.
            decodeOptions.inSampleSize = AsyncUtils.calculateInSampleSize(width, height, 1440, 2560);
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) {
                    Log.w("RaldeTo", "open mine background source failed");
                    return null;
                }
                decoded = BitmapFactory.decodeStream(input, null, decodeOptions);
            }
            if (decoded == null) {
                Log.w("RaldeTo", "BitmapFactory decode failed");
                return null;
            }
            int decodedWidth = decoded.getWidth();
            int decodedHeight = decoded.getHeight();
            if (decodedWidth > 1440 || decodedHeight > 2560) {
                try {
                    // The smaller ratio keeps the aspect ratio and fits both limits. For example,
                    // 2000x3000 gives min(0.72, 0.853) = 0.72, so the output is 1440x2160.
                    // Math.max(1, ...) stops very thin images from reaching zero: 1x10000 scales
                    // by 0.256, so its width rounds to 0 and is raised to 1.
                    float scale = Math.min(1440f / decodedWidth, 2560f / decodedHeight);
                    int outputWidth = Math.max(1,
                            Math.round(decodedWidth * scale));
                    int outputHeight = Math.max(1,
                            Math.round(decodedHeight * scale));
                    Bitmap scaled = Bitmap.createScaledBitmap(
                            decoded, outputWidth, outputHeight, true);
                    // createScaledBitmap can return the same instance, so the original is recycled
                    // only when a new bitmap was actually made.
                    if (scaled != decoded) decoded.recycle();
                    decoded = scaled;
                } catch (Throwable t) {
                    Log.w("RaldeTo", "scale mine background failed", t);
                }
            }
            return decoded;
        } catch (Throwable t) {
            Log.w("RaldeTo", "BitmapFactory fallback failed", t);
            return null;
        }
    }

    /**
     * Attempts every file even after one delete fails. Returns false if any existing file could
     * not be deleted. Missing files count as deleted, and the two external arguments may be null.
     */
    public static boolean deleteMineFiles(File target, File tmpFile,
                                   File externalTarget, File externalTmpFile,
                                   File backupFile) {
        boolean ok = true;
        if (target.exists() && !target.delete()) {
            ok = false;
            Log.w("RaldeTo", "delete mine background failed");
        }
        if (backupFile.exists() && !backupFile.delete()) {
            ok = false;
            Log.w("RaldeTo", "delete mine background backup failed");
        }
        if (tmpFile.exists() && !tmpFile.delete()) {
            ok = false;
            Log.w("RaldeTo", "delete mine background tmp failed");
        }
        if (externalTmpFile != null && externalTmpFile.exists()
                && !externalTmpFile.delete()) {
            ok = false;
            Log.w("RaldeTo", "delete external mine background tmp failed");
        }
        if (externalTarget != null && externalTarget.exists() && !externalTarget.delete()) {
            ok = false;
            Log.w("RaldeTo", "delete external mine background failed");
        }
        return ok;
    }

    /**
     * Returns mine_background.jpg inside the first external media directory that exists or can be
     * created. Null entries in the array are skipped. Returns null when there is no usable
     * directory or the lookup throws.
     */
    public static File getExternalImageFile(Context context) {
        try {
            File[] candidates = context.getExternalMediaDirs();
            if (candidates != null) {
                for (File directory : candidates) {
                    if (directory != null && (directory.exists() || directory.mkdirs())) {
                        return new File(directory, "mine_background.jpg");
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("RaldeTo", "external media dir unavailable", t);
        }
        return null;
    }

    /**
     * Runs decode, then compress into tmp, then replaceImageFile, and returns false if any step
     * fails. The application context is used when it is available.
     */
    public static boolean importMineBackground(Context context, Uri uri) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) context = appContext;
        File tmp = new File(context.getFilesDir(), "mine_background.tmp");
        Bitmap bitmap = null;
        try {
            bitmap = decodeBitmapFromUri(context, uri);
            if (bitmap == null) {
                Log.w("RaldeTo", "mine background decode failed");
                return false;
            }

            boolean compressed;
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(tmp);
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                        outputStream);
                // Flushing inside the try means a flush error is treated as a failed write.
                outputStream.flush();
                if (!compressed) {
                    Log.w("RaldeTo", "compress mine background failed");
                }
            } catch (Throwable t) {
                Log.w("RaldeTo", "write mine background failed", t);
                compressed = false;
            } finally {
                // Errors on close are ignored. The result depends only on compress and flush,
                // which have already run.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A failed write can leave part of the data in tmp; the finally block deletes it.
            if (!compressed) {
                return false;
            }

            File target = new File(context.getFilesDir(), "mine_background.jpg");
            File externalTarget = getExternalImageFile(context);
            // The .bak name matches the fallback checked in findSavedImage.
            return replaceImageFile(tmp, target,
                    new File(context.getFilesDir(), "mine_background.jpg.bak"),
                    externalTarget,
                    new UiHookStage(7));
        } catch (Throwable t) {
            Log.w("RaldeTo", "import mine background failed", t);
            return false;
        } finally {
            // The bitmap is needed only to produce tmp, so it is recycled on every path, including
            // decode success followed by a failure.
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                } catch (Throwable ignored) {
                }
            }
            // After a successful rename tmp no longer exists, so this delete only clears what
            // failed paths leave behind.
            if (tmp.exists() && !tmp.delete()) {
                Log.w("RaldeTo", "delete mine background tmp failed");
            }
        }
    }

    /**
     * Action 0 reports a pick, any other action a clear. Nothing is shown or synced when owner.isAdded()
     * is false. Throwables are logged, not rethrown.
     */
    public static void showPickResult(MineBackgroundClickListener listener, boolean success) {
        if (listener == null) return;
        try {
            switch (listener.action) {
                case 0:
                    HomeCustomizeFragment pickTarget = listener.owner;
                    if (!pickTarget.isAdded()) break;
                    Toast.makeText(pickTarget.requireContext(),
                            success ? R.string.mine_bg_pick_success
                                    : R.string.mine_bg_pick_failed,
                            Toast.LENGTH_SHORT).show();
                    listener.owner.syncConfig();
                    break;
                default:
                    HomeCustomizeFragment clearTarget = listener.owner;
                    if (!clearTarget.isAdded()) break;
                    Toast.makeText(clearTarget.requireContext(),
                            success ? R.string.mine_bg_cleared : R.string.setting_save_failed,
                            Toast.LENGTH_SHORT).show();
                    listener.owner.syncConfig();
                    break;
            }
        } catch (Throwable t) {
            Log.w("RaldeTo", "mine background callback failed", t);
        }
    }

    /**
     * Files that are empty or not regular files count as absent. The backup is returned only when
     * the primary image is unusable, for example after replaceImageFile could not restore it.
     */
    public static File findSavedImage(Context context) {
        File primary = new File(context.getFilesDir(), "mine_background.jpg");
        File backup = new File(context.getFilesDir(), "mine_background.jpg.bak");
        if (primary.isFile() && primary.length() > 0) return primary;
        if (backup.isFile() && backup.length() > 0) return backup;
        return null;
    }

    /**
     * For example, /x/mine_background.jpg maps to /x/mine_background.jpg.tmp. Keeping it in the
     * same directory lets renameTo stay on one filesystem. A target with no parent gives a path
     * relative to the current directory.
     */
    public static File tempFileOf(File target) {
        return new File(target.getParentFile(), target.getName() + ".tmp");
    }

}

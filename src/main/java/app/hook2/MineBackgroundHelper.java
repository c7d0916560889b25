/*
 * Places a locally stored picture behind the host's mine-page header and switches the host into
 * its full-screen background mode. applyMineBackground is the entry point: it reads the manager's
 * container and flag by reflection, then either starts a thread to check an outside fingerprint,
 * paints the bitmap held in static fields, or starts a fresh load. applyBitmap adds tagged image
 * and scrim views, shows the header, moves the fragment into full-screen state and makes the
 * content mask translucent. The static fields are shared across threads; atomic flags gate apply,
 * load and check work, and a generation counter tags each load. forceFullScreen and
 * applyFullScreenConfig rewrite host config data to the full-screen type, pointing at the file
 * path from getBackgroundFile.
 */
package app.hook2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.galnelio.ConfigRegistry;
import app.galnelio.VersionConfig;
import app.hook.AsyncUtils;
import app.hook.HookTarget;
import app.hook.ModuleState;

import org.json.JSONObject;

/**
 * EN-01 helper - mine-page background: loads the local background image, places it behind the
 * host's header manager and switches the host into its full-screen background mode.
 */
public abstract class MineBackgroundHelper {

    /** Start time (ms) of the current background load. */
    public static volatile long loadStartTime;
    /** Local decoded background. */
    public static volatile Bitmap cachedBitmap;
    /**
     * The {lastModified, length} pair of the image behind cachedBitmap; while it is null neither
     * fingerprint check in applyMineBackground or startProviderFingerprintCheck can start.
     */
    public static volatile long[] cachedFingerprint;
    /**
     * When set, applyMineBackground skips the outside check, paints the cached bitmap at once and
     * then starts a provider fingerprint check.
     */
    public static volatile boolean needsRefresh;
    /**
     * Set by applyCustomBgState once it has called W1(true) after D1 returned exactly false.
     */
    public static volatile boolean fullScreenForced;
    public static volatile Class hostClass;
    /** Cached {@code flHeaderImage} id. */
    public static volatile int headerImageId;
    /** Cached {@code bottomAreaMask} id. */
    public static volatile int bottomAreaMaskId;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a load thread holds the load; startBackgroundLoad sets it and clears it again
     * only if the thread cannot start or the load is stale.
     */
    public static final AtomicBoolean loadInFlight = new AtomicBoolean(false);
    /**
     * Incremented for each load that starts; the first value handed out is 1, so
     * startBackgroundLoad uses 0 to mean that no load was started.
     */
    public static final AtomicLong loadGeneration = new AtomicLong();
    /**
     * Makes a second applyMineBackground call, on any thread, return at once while one is running;
     * its finally block clears it.
     */
    public static final AtomicBoolean applyInProgress = new AtomicBoolean(false);
    /**
     * Set before a provider check thread starts; cleared here only when starting the thread
     * throws, so a later apply can try again.
     */
    public static final AtomicBoolean providerCheckInFlight = new AtomicBoolean(false);
    /**
     * Same gate for the outside fingerprint check thread started by applyMineBackground.
     */
    public static final AtomicBoolean externalCheckInFlight = new AtomicBoolean(false);
    /** Manager waiting for a background load that could not start yet. */
    public static final AtomicReference<WeakReference<Object>> pendingTarget = new AtomicReference<>();
    /**
     * One-shot log guards: the first compareAndSet(false, true) logs and later failures of the
     * same kind stay silent for the life of the process.
     */
    public static final AtomicBoolean peFailureLogged = new AtomicBoolean();
    public static final AtomicBoolean installWarnLogged = new AtomicBoolean();
    public static final AtomicBoolean restyleFailureLogged = new AtomicBoolean();
    /**
     * Shared zero-length array that readFingerprint returns when the query has no row;
     * fingerprintChanged counts it as a change.
     */
    public static final long[] EMPTY_FINGERPRINT = new long[0];
    /** Fragments on which {@code pe(Activity)} already succeeded. */
    public static final WeakHashMap pePatchedObjects = new WeakHashMap<>();
    public static final AtomicBoolean configWarnLogged = new AtomicBoolean();
    public static final AtomicBoolean bitmapWarnLogged = new AtomicBoolean();
    public static final AtomicBoolean providerWarnLogged = new AtomicBoolean();
    public static final AtomicBoolean guestNoteLogged = new AtomicBoolean();
    public static final AtomicBoolean findFragmentLogged = new AtomicBoolean();

    /** Matches the host's full-screen background valid type. */
    private static final int FULL_SCREEN_VALID_TYPE = 4;

    /** Translucent white used for the light scrim and the content mask. */
    private static final int TRANSPARENT_BG_COLOR = 0x1AFFFFFF;

    /**
     * Tagged children are looked up first so repeated applies update one image and one scrim
     * instead of stacking views; the image is appended before the scrim, so the scrim draws over
     * it. Layout params of -1 fill the parent in both directions. Errors are logged, not thrown.
     */
    public static void addImageToContainer(XposedModule module, ViewGroup group, Bitmap bitmap) {
        try {
            Context context = group.getContext();
            if (context == null) {
                return;
            }
            ImageView image = (ImageView) findTaggedChild(group, "raldeto.mine.bg.image", ImageView.class);
            if (image == null) {
                image = new ImageView(context);
                image.setTag("raldeto.mine.bg.image");
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            }
            // A child found by tag already has this parent, so only a newly made view is added
            // here.
            if (image.getParent() == null) {
                group.addView(image);
            }
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            View scrim = findTaggedChild(group, "raldeto.mine.bg.scrim", View.class);
            if (scrim == null) {
                scrim = new View(context);
                scrim.setTag("raldeto.mine.bg.scrim");
                scrim.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            }
            if (scrim.getParent() == null) {
                group.addView(scrim);
            }
            // Dark scrim in night mode, translucent white otherwise.
            scrim.setBackgroundColor((context.getResources().getConfiguration().uiMode & 0x30) == 32 ? 855638016
                    : TRANSPARENT_BG_COLOR);
        } catch (Throwable t) {
            LogText.warn(t, new StringBuilder("EN-01 addImageToContainer failed: "), module);
        }
    }

    public static void applyMineBackground(XposedModule module, Object manager) {
        // A null manager returns before the flag is touched; otherwise the flag is held until the
        // finally block below.
        if (manager == null || !applyInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            ViewGroup group = getManagerContainer(manager);
            if (group == null) {
                return;
            }
            // The manager's boolean field "b" marks an active custom background.
            boolean active;
            try {
                Field field = HookHelper.findField(manager.getClass(), "b");
                if (field != null && field.getType() == boolean.class) {
                    field.setAccessible(true);
                    active = field.getBoolean(manager);
                } else {
                    active = false;
                }
            } catch (Throwable t) {
                active = false;
            }
            // If the flag is missing, not a boolean, unreadable or false, nothing is drawn or
            // loaded.
            if (!active) {
                return;
            }
            Context context = group.getContext();
            String modulePackage = ModuleState.modulePackage;
            if (context == null || modulePackage == null || modulePackage.isEmpty()) {
                return;
            }
            Bitmap bitmap = cachedBitmap;
            // The provider address is the module package plus ".status/mine_background"; every
            // load and check below reads from it.
            Uri uri = Uri.parse("content://" + modulePackage + ".status/mine_background");
            boolean hasBitmap = bitmap != null && !bitmap.isRecycled();
            boolean refresh = needsRefresh;
            long[] fingerprint = cachedFingerprint;
            // Path one: a live bitmap, no refresh request and a known fingerprint hand the bitmap
            // to a check thread and return without painting here. If a check is already running
            // the compareAndSet fails and the code falls through to paint the cached bitmap
            // directly.
            if (hasBitmap && !refresh && fingerprint != null && externalCheckInFlight.compareAndSet(false, true)) {
                String currentPackage = ModuleState.modulePackage;
                long[] currentFingerprint = cachedFingerprint;
                try {
                    new Thread(new FingerprintCheckTask(currentPackage, currentFingerprint, module, manager, group,
                            context, uri, bitmap), "RaldeTo-MineBgCheck").start();
                } catch (Throwable t) {
                    // Clearing the gate lets the next apply start a check again.
                    externalCheckInFlight.set(false);
                    LogText.warn(t,
                            new StringBuilder("EN-01 external fingerprint check thread start failed: "), module);
                }
                return;
            }
            // Path two: paint the cached bitmap now and, if a refresh was asked for, check the
            // provider afterwards on a separate thread.
            if (hasBitmap) {
                applyBitmap(module, group, bitmap);
                if (needsRefresh) {
                    startProviderFingerprintCheck(module, manager, group, context, uri);
                }
                return;
            }
            // Path three: the bitmap is null or recycled, so a load is started; if one is already
            // running the manager is parked in pendingTarget instead.
            startBackgroundLoad(module, manager, context, uri);
        } catch (Throwable t) {
            HookHelper.logNotice(module, "EN-01 apply error: " + t.getMessage());
        } finally {
            applyInProgress.set(false);
        }
    }

    /**
     * Steps run in order: image and scrim, header made visible and fully opaque, full-screen
     * switch on the fragment, then the content mask. The full-screen step has its own try, so a
     * failure there still lets the mask and the hit record run. forceContentMask reads
     * cachedBitmap rather than the bitmap passed in here.
     */
    public static void applyBitmap(XposedModule module, ViewGroup group, Bitmap bitmap) {
        HookTarget target = HookTarget.MINE_BACKGROUND;
        try {
            if (group.getContext() == null) {
                return;
            }
            addImageToContainer(module, group, bitmap);
            View header = findHeaderView(group);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                header.setAlpha(1.0F);
            }
            try {
                Activity activity = findActivity(group.getContext());
                if (activity != null) {
                    Object fragment = findMineFragment(activity);
                    if (fragment != null) {
                        // Newer host versions switch to full screen through pe(Activity).
                        VersionConfig config = ConfigRegistry.activeConfig;
                        // A null config or a version code below 9006013 goes to
                        // applyCustomBgState, which receives the fragment as its argument.
                        if (config != null && config.versionCode >= 9006013L) {
                            callPeWithActivity(fragment, activity);
                        } else {
                            applyCustomBgState(fragment);
                        }
                    }
                }
            } catch (Throwable t) {
                HookHelper.logNotice(module, "EN-01 full-screen state failed: " + t.getMessage());
            }
            forceContentMask(module, group);
            HookHelper.recordHit(module, target, "manager applied local background");
        } catch (Throwable t) {
            LogText.warn(t, new StringBuilder("EN-01 applyBitmap failed: "), module);
        }
    }

    /**
     * The result of pe() gets W1(true) only when D1 returns Boolean.FALSE, so a null or true
     * answer leaves it alone. kd("custom_bg") is then called on the passed object either way;
     * invokeQuietly ignores missing methods and exceptions.
     */
    public static void applyCustomBgState(Object manager) {
        Object pe = HookHelper.invokeMethodNoArgs("pe", manager);
        if (pe != null) {
            Object before = HookHelper.invokeMethodNoArgs("D1", pe);
            if (Boolean.FALSE.equals(before)) {
                invokeQuietly(pe, "W1", new Class[]{boolean.class}, Boolean.TRUE);
                fullScreenForced = true;
            }
        }
        invokeQuietly(manager, "kd", new Class[]{String.class}, "custom_bg");
    }

    /**
     * Each fragment gets at most one successful pe(Activity) call: success is stored in the weak
     * map, so the entry goes away with the fragment. A failure is not stored, so the next apply
     * retries, though only the first failure is logged. The call runs under the map's lock, which
     * also guards the unsynchronized WeakHashMap.
     */
    public static void callPeWithActivity(Object fragment, Activity activity) {
        Method method = findDeclaredMethod(fragment.getClass(), "pe", new Class[]{Activity.class});
        if (method == null) {
            return;
        }
        WeakHashMap patched = pePatchedObjects;
        synchronized (patched) {
            if (patched.containsKey(fragment)) {
                return;
            }
            try {
                method.setAccessible(true);
                method.invoke(fragment, activity);
            } catch (Throwable t) {
                if (peFailureLogged.compareAndSet(false, true)) {
                    Log.w("RaldeTo", "EN-01 pe(Activity) failed, will retry: " + t.getMessage());
                }
                return;
            }
            patched.put(fragment, Boolean.TRUE);
        }
    }

    /**
     * Decodes in two passes: bounds only, then a sampled decode, opening the stream twice because
     * the first pass reads it to the end. Example: a 1080x2400 display gives maxWidth min(1440,
     * 1080) = 1080 and maxHeight min(2560, 4800) = 2560. RGB_565 stores two bytes per pixel with
     * no alpha. A null stream, unknown size or any read error yields null.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return null;
            }
            BitmapFactory.decodeStream(is, null, bounds);
        } catch (Throwable t) {
            return null;
        }
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            int maxWidth = 1440;
            int maxHeight = 2560;
            try {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int widthPixels = metrics.widthPixels;
                if (widthPixels > 0) {
                    maxWidth = Math.min(1440, widthPixels);
                }
                int heightPixels = metrics.heightPixels;
                if (heightPixels > 0) {
                    maxHeight = Math.min(2560, heightPixels * 2);
                }
            } catch (Throwable ignored) {
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = AsyncUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is != null) {
                    return BitmapFactory.decodeStream(is, null, opts);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Uses the same two-pass decode as decodeBitmapFromUri, but with fixed 1440x2560 limits
     * whatever the screen size; an unreadable file or unknown size yields null.
     */
    public static Bitmap decodeBitmapFromFile(File bgFile) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = new FileInputStream(bgFile)) {
            BitmapFactory.decodeStream(is, null, bounds);
        } catch (Throwable t) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = AsyncUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight, 1440, 2560);
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        try (InputStream is = new FileInputStream(bgFile)) {
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Activity from context, walking up the ContextWrapper chain.
     */
    public static Activity findActivity(Context ctx) {
        Context c = ctx;
        // Stops at the first context that is not a wrapper and returns null if no Activity was
        // met; a null ctx also yields null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Header image view by its resolved id; the literal id is the fallback when the lookup fails.
     */
    public static View findHeaderView(ViewGroup group) {
        try {
            // The resolved id is kept in headerImageId, so the resource lookup runs only until a
            // non-zero id has been stored.
            int id = headerImageId;
            if (id == 0) {
                id = group.getResources().getIdentifier("flHeaderImage", "id", "com.netease.cloudmusic");
                if (id == 0) {
                    id = 2131301230;
                }
                headerImageId = id;
            }
            // The search starts at the root view, so the header can sit anywhere in the window,
            // not only under group.
            return group.getRootView().findViewById(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Declared method lookup through the class hierarchy, cached with a miss marker. */
    public static Method findDeclaredMethod(Class cls, String name, Class[] paramTypes) {
        Object missing = HookHelper.missingSentinel;
        // Appending "#decl" keeps these lookups apart from other entries in the shared
        // memberCache.
        String key = LogText.text(new StringBuilder(), HookHelper.buildCacheKey(cls, name, paramTypes), "#decl");
        ConcurrentHashMap cache = HookHelper.memberCache;
        Object cached = cache.get(key);
        if (cached == null) {
            // The whole cache is dropped at 512 entries, which bounds its size at the cost of
            // repeating later lookups.
            if (cache.size() >= 512) {
                cache.clear();
            }
            Object found = null;
            // The walk stops before Object, so methods declared only on Object are never found.
            while (cls != null && cls != Object.class) {
                try {
                    Method declared = cls.getDeclaredMethod(name, paramTypes);
                    found = declared;
                    declared.setAccessible(true);
                } catch (Throwable t) {
                    cls = cls.getSuperclass();
                    continue;
                }
                break;
            }
            // putIfAbsent followed by a fresh get makes racing callers return whichever value was
            // stored first.
            cache.putIfAbsent(key, found == null ? missing : found);
            cached = cache.get(key);
        }
        return cached != missing ? (Method) cached : null;
    }

    /**
     * Looks up the support fragment manager and its fragment list by reflection and returns the
     * first fragment whose class name matches exactly, so subclasses do not match. The guest
     * fragment is never returned and is only logged once. Any reflective failure is logged once
     * and yields null.
     */
    public static Object findMineFragment(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            Object fm = activity.getClass().getMethod("getSupportFragmentManager").invoke(activity);
            if (fm == null) {
                return null;
            }
            Object fragments = fm.getClass().getMethod("getFragments").invoke(fm);
            if (!(fragments instanceof List)) {
                return null;
            }
            for (Object f : (List<?>) fragments) {
                if (f == null) continue;
                String cn = f.getClass().getName();
                if ("com.netease.cloudmusic.fragment.MyMusicFragmentV4".equals(cn)) return f;
                if ("com.netease.cloudmusic.fragment.MyMusicGuestFragmentV4".equals(cn)
                        && guestNoteLogged.compareAndSet(false, true)) {
                    Log.i("RaldeTo", "EN-01 note: MyMusicGuestFragmentV4 shares the header-bg manager; non-self page behavior unchanged");
                }
            }
        } catch (Throwable t) {
            if (findFragmentLogged.compareAndSet(false, true)) {
                Log.w("RaldeTo", "EN-01 findMineFragment failed; background hook may not apply", t);
            }
        }
        return null;
    }

    public static View findTaggedChild(ViewGroup group, String tag, Class type) {
        // Only direct children are checked, and both the tag and the view type must match; the
        // first match wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (tag.equals(child.getTag()) && type.isInstance(child)) {
                return child;
            }
        }
        return null;
    }

    /** Fingerprints are {lastModified, length}; an empty new fingerprint counts as changed. */
    public static boolean fingerprintChanged(long[] oldFp, long[] newFp) {
        // If either side is null, no change is reported. Examples: old {1000, 5} and new {1000, 6}
        // give true; old {} and new {1, 2} give true because the old side has fewer than two
        // values.
        if (oldFp != null && newFp != null) {
            if (newFp.length == 0) {
                return true;
            }
            if (oldFp.length < 2) {
                return true;
            }
            return oldFp[0] != newFp[0] || oldFp[1] != newFp[1];
        }
        return false;
    }

    public static void forceContentMask(XposedModule module, View view) {
        try {
            Bitmap bitmap = cachedBitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                View root = view.getRootView();
                int cid = bottomAreaMaskId;
                // A zero id is stored as well, so the resource lookup repeats on every call until
                // it resolves.
                if (cid == 0) {
                    try {
                        cid = view.getResources().getIdentifier("bottomAreaMask", "id", "com.netease.cloudmusic");
                        bottomAreaMaskId = cid;
                    } catch (Throwable ignored) {
                        cid = 0;
                    }
                }
                View mask = root.findViewById(cid);
                if (mask != null) {
                    // A fresh ColorDrawable replaces whatever background the host gave the mask,
                    // on every call.
                    mask.setBackground(new ColorDrawable(TRANSPARENT_BG_COLOR));
                    HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND, "content mask translucent (full page)");
                }
            }
        } catch (Throwable t) {
            LogText.warn(t, new StringBuilder("EN-01 forceContentMask failed: "), module);
        }
    }

    /** Rewrites a background config JSON to full-screen; returns whether it was changed. */
    public static boolean forceFullScreen(XposedModule module, JSONObject object) {
        boolean alreadyFull;
        try {
            // When a "data" object is present it is edited instead of the top level; the edits
            // change the passed object in place.
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                object = data;
            }
            // Example: {"data": {"validType": 1}} gets validType 4 and a new backgroundValue whose
            // fullPicValue comes from backgroundPicUri, and the method returns true. A non-empty
            // fullPicValue is kept as it is.
            alreadyFull = object.optInt("validType", 0) == FULL_SCREEN_VALID_TYPE;
            if (!alreadyFull) {
                object.put("validType", FULL_SCREEN_VALID_TYPE);
                JSONObject backgroundValue = object.optJSONObject("backgroundValue");
                if (backgroundValue == null) {
                    backgroundValue = new JSONObject();
                    object.put("backgroundValue", backgroundValue);
                }
                if (backgroundValue.optString("fullPicValue", "").isEmpty()) {
                    backgroundValue.put("fullPicValue", backgroundPicUri());
                }
            }
        } catch (Throwable t) {
            LogText.warn(t, new StringBuilder("EN-01 forceFullScreen failed: "), module);
            return false;
        }
        try {
            // The time stamp is written whenever backgroundValue exists, even when the config was
            // already full-screen; the return value reports only the validType change.
            JSONObject backgroundValue = object.optJSONObject("backgroundValue");
            if (backgroundValue != null) {
                backgroundValue.put("latestSetPicTime", System.currentTimeMillis());
            }
        } catch (Throwable ignored) {
        }
        return !alreadyFull;
    }

    public static String backgroundPicUri() {
        // With a known module package the result is a file URI for the getBackgroundFile path,
        // whether or not that file exists; otherwise, or on error, it is the fixed content URI.
        String uri = "content://local/raldeto/mine_background";
        try {
            String modulePackage = ModuleState.modulePackage;
            if (modulePackage != null && !modulePackage.isEmpty()) {
                File file = getBackgroundFile(modulePackage);
                if (file == null) {
                    return "content://local/raldeto/mine_background";
                }
                uri = "file://" + file.getAbsolutePath();
            }
        } catch (Throwable ignored) {
        }
        return uri;
    }

    /** The manager's container view, held in its field "a". */
    public static ViewGroup getManagerContainer(Object manager) {
        // Returns null when field "a" is missing, unreadable or holds something other than a
        // ViewGroup.
        try {
            Field field = HookHelper.findField(manager.getClass(), "a");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object value = field.get(manager);
            if (value instanceof ViewGroup) {
                return (ViewGroup) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Runs three setters in order and stops at the first one that is missing or throws; setters
     * that already ran stay applied. Returns true only when all three ran.
     */
    public static boolean applyFullScreenConfig(Object config, Object backgroundValue) {
        if (config != null && backgroundValue != null) {
            if (!tryInvoke(config, "setValidType", new Class[]{int.class}, FULL_SCREEN_VALID_TYPE)) {
                return false;
            }
            if (!tryInvoke(backgroundValue, "setFullPicValue", new Class[]{String.class}, backgroundPicUri())) {
                return false;
            }
            return tryInvoke(backgroundValue, "setLatestSetPicTime", new Class[]{long.class},
                    System.currentTimeMillis());
        }
        return false;
    }

    /**
     * Missing methods and thrown exceptions are both swallowed, and the method's return value is
     * discarded.
     */
    public static void invokeQuietly(Object target, String name, Class[] paramTypes, Object... args) {
        Method method = findDeclaredMethod(target.getClass(), name, paramTypes);
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(target, args);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True only when the method was found and invoke returned without throwing; the invoked
     * method's own return value is ignored.
     */
    public static boolean tryInvoke(Object target, String name, Class[] paramTypes, Object... args) {
        if (target != null) {
            Method method = findDeclaredMethod(target.getClass(), name, paramTypes);
            if (method != null) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }
        }
        return false;
    }

    public static void startBackgroundLoad(XposedModule module, Object target, Context context, Uri uri) {
        // Milliseconds are taken from nanoTime, so changes to the wall clock do not affect the
        // staleness test below.
        long now = System.nanoTime() / 1000000L;
        AtomicBoolean inFlight = loadInFlight;
        long generation;
        if (inFlight.compareAndSet(false, true)) {
            loadStartTime = now;
            generation = loadGeneration.incrementAndGet();
        } else {
            // A load running for 30 s or more is treated as stale and replaced.
            long started = loadStartTime;
            // Example: a load started at 10,000 ms and now is 41,000 ms; 31,000 is at least
            // 30,000, so the gate is reset and claimed with a new generation. At 25,000 ms elapsed
            // the target is parked instead. A start time of 0 is never treated as stale.
            if (started != 0L && now - started >= 30000L) {
                inFlight.set(false);
                // Another thread can claim the gate between the reset and this compareAndSet; this
                // call then gets generation 0 and parks its target.
                if (inFlight.compareAndSet(false, true)) {
                    loadStartTime = now;
                    generation = loadGeneration.incrementAndGet();
                } else {
                    generation = 0L;
                }
            } else {
                generation = 0L;
            }
        }
        if (generation == 0L) {
            // Only the latest waiting manager is kept, and only weakly, so it does not keep the
            // manager alive.
            pendingTarget.set(target == null ? null : new WeakReference<>(target));
            return;
        }
        try {
            new Thread(new BackgroundLoadTask(module, context, uri, generation, target), "RaldeTo-MineBg").start();
        } catch (Throwable t) {
            long current = loadGeneration.get();
            // The gate is released only if no newer load has taken over since this generation was
            // handed out.
            if (generation != 0L && generation == current) {
                loadStartTime = 0L;
                loadInFlight.set(false);
            }
            LogText.warn(t, new StringBuilder("EN-01 background load thread start failed: "), module);
        }
    }

    /**
     * Builds the path under external storage as Android/media/<package>/mine_background.jpg; it is
     * null only for a null or empty package.
     */
    public static File getBackgroundFile(String modulePackage) {
        if (modulePackage == null || modulePackage.isEmpty()) return null;
        File external = Environment.getExternalStorageDirectory();
        File androidDir = new File(external, "Android");
        File mediaDir = new File(androidDir, "media");
        File bgDir = new File(mediaDir, modulePackage);
        return new File(bgDir, "mine_background.jpg");
    }

    /** {lastModified, length} of the provider's image; empty when the provider has no row. */
    public static long[] readFingerprint(Context context, Uri uri) {
        // Null means unknown: a null uri or cursor, a missing or null column, or any error. An
        // empty array means the query returned no row. The pair is returned as {last_modified,
        // length}, the reverse of the projection order. The cursor is always closed.
        if (uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, new String[]{"length", "last_modified"}, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return EMPTY_FINGERPRINT;
            }
            int lengthIndex = cursor.getColumnIndex("length");
            int modifiedIndex = cursor.getColumnIndex("last_modified");
            if (lengthIndex < 0 || modifiedIndex < 0 || cursor.isNull(lengthIndex)
                    || cursor.isNull(modifiedIndex)) {
                return null;
            }
            return new long[]{cursor.getLong(modifiedIndex), cursor.getLong(lengthIndex)};
        } catch (Throwable t) {
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * gd() with no arguments is preferred; if it is missing, gd(String) is called with
     * "raldeto_clear"; if neither exists nothing happens. Only the first failure is logged.
     */
    public static void requestHostRestyle(ViewGroup group) {
        try {
            Object fragment = findMineFragment(findActivity(group.getContext()));
            if (fragment != null) {
                Method method = findDeclaredMethod(fragment.getClass(), "gd", new Class[0]);
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(fragment);
                    return;
                }
                Method withReason = findDeclaredMethod(fragment.getClass(), "gd", new Class[]{String.class});
                if (withReason != null) {
                    withReason.setAccessible(true);
                    withReason.invoke(fragment, "raldeto_clear");
                }
            }
        } catch (Throwable t) {
            if (restyleFailureLogged.compareAndSet(false, true)) {
                Log.w("RaldeTo", "EN-01 requestHostRestyle failed: " + t.getMessage());
            }
        }
    }

    /**
     * Any throwable from the runnable is logged with the installer name and not rethrown, so the
     * caller carries on.
     */
    public static void runInstaller(XposedModule module, String name, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            LogText.warn(t, LogText.prefix("EN-01 installer ", name, " failed: "), module);
        }
    }

    /**
     * Starts only when a fingerprint is known and no provider check is running; the cached
     * fingerprint at this moment is handed to the task thread, and the gate is cleared here only
     * if starting the thread throws.
     */
    public static void startProviderFingerprintCheck(XposedModule module, Object target, ViewGroup group,
            Context context, Uri uri) {
        long[] fingerprint = cachedFingerprint;
        if (fingerprint != null && providerCheckInFlight.compareAndSet(false, true)) {
            try {
                new Thread(new MineBackgroundLoadTask(context, uri, fingerprint, module, target, group),
                        "RaldeTo-MineBgCheck").start();
            } catch (Throwable t) {
                providerCheckInFlight.set(false);
                LogText.warn(t, new StringBuilder("EN-01 provider fingerprint check thread start failed: "),
                        module);
            }
        }
    }
}

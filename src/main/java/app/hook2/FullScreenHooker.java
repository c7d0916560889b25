/*
 * Hooks that make the host's My music page show the module's own background. Modes 1 and 2 apply
 * it after the host calls, and mode 0 masks the content. Modes 5 to 7 rewrite the background
 * config at three points so it reads as full screen. Those rewrites first check
 * hasLocalBackground(), which accepts a live cached bitmap or a non-empty file at the module's
 * published path. Probe modes 3 and 4 return the result unchanged.
 */
package app.hook2;

import android.graphics.Bitmap;
import android.view.View;

import app.hook.HookTarget;
import app.hook.ModuleState;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.File;

import org.json.JSONObject;

/**
 * EN-01 hooks of the "My music" page; mode picks the site. 0 fragment#gd: mask the content area;
 * 1 manager#e and 2 manager#onResume: apply the background; 3 sg#s and 4 hc probes: observe;
 * 5 parser#B: force the parsed config to full screen; 6 store#g: same for the stored config;
 * 7 Profile#setUserBackgroundInfo: same for the bean. Nothing changes while the module has no
 * background image.
 */
public final class FullScreenHooker implements XposedInterface.Hooker {
    public final XposedModule module;
    public final int mode;

    public FullScreenHooker(XposedModule module, int mode) {
        this.module = module;
        this.mode = mode;
    }

    /** A background image is cached or saved where the module app publishes it. */
    public static boolean hasLocalBackground() {
        Bitmap cached = MineBackgroundHelper.cachedBitmap;
        // A recycled bitmap is ignored, because drawing it would fail, and the saved file is
        // checked instead.
        if (cached != null && !cached.isRecycled()) {
            return true;
        }
        File file = MineBackgroundHelper.getBackgroundFile(ModuleState.modulePackage);
        // The file must exist as a regular file and hold more than zero bytes.
        return file != null && file.isFile() && file.length() > 0;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        switch (mode) {
            case 0: {
                Object result = chain.proceed();
                // The view is fetched after proceed, when the host method has finished.
                Object view = HookHelper.invokeMethodNoArgs("getView", chain.getThisObject());
                if (view instanceof View) {
                    MineBackgroundHelper.forceContentMask(module, (View) view);
                }
                return result;
            }
            case 1:
            case 2: {
                Object result = chain.proceed();
                MineBackgroundHelper.applyMineBackground(module, chain.getThisObject());
                return result;
            }
            case 3:
            case 4: {
                Object result = chain.proceed();
                HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND,
                        (mode == 3 ? "probe sg.s -> " : "probe hc -> ") + result);
                return result;
            }
            case 5: {
                Object config = chain.getArg(0);
                // The argument is edited in place before proceed, so the host parser reads the
                // forced values; a hit is recorded only when forceFullScreen reports a change.
                if (config instanceof JSONObject && hasLocalBackground()
                        && MineBackgroundHelper.forceFullScreen(module, (JSONObject) config)) {
                    HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND, "parsed config -> fullScreen");
                }
                return chain.proceed();
            }
            case 6: {
                Object result = chain.proceed();
                // Results that are not strings, and any call made while there is no background,
                // pass through untouched.
                if (!(result instanceof String) || !hasLocalBackground()) {
                    return result;
                }
                try {
                    JSONObject config = new JSONObject((String) result);
                    if (MineBackgroundHelper.forceFullScreen(module, config)) {
                        HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND, "stored config -> fullScreen");
                        // Only a changed config is serialized again; otherwise the original string
                        // is returned with its exact formatting.
                        return config.toString();
                    }
                } catch (Throwable t) {
                    // A stored value that is not JSON is logged and returned as it was.
                    HookHelper.logNotice(module, "EN-01 stored config not JSON: " + t.getMessage());
                }
                return result;
            }
            default: {
                Object info = chain.getArg(0);
                if (info != null && hasLocalBackground()) {
                    Object value = HookHelper.invokeMethodNoArgs("getBackgroundValue", info);
                    Class<?> valueClass = MineBackgroundHelper.hostClass;
                    // When the bean has no background value, a new hostClass instance is built and
                    // set on it, so applyFullScreenConfig has an object to edit; if hostClass is
                    // null, value stays null.
                    if (value == null && valueClass != null) {
                        value = valueClass.getDeclaredConstructor().newInstance();
                        MineBackgroundHelper.tryInvoke(info, "setBackgroundValue", new Class[] {valueClass}, value);
                    }
                    if (MineBackgroundHelper.applyFullScreenConfig(info, value)) {
                        HookHelper.recordHit(module, HookTarget.MINE_BACKGROUND, "profile background -> fullScreen");
                    }
                }
                // The bean is changed before proceed, so the host setter receives it already set
                // to full screen.
                return chain.proceed();
            }
        }
    }
}

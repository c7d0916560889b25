/*
 * Xposed hooker whose single intercept serves twelve host methods, with mode fixed at construction
 * choosing the branch. Some branches skip the original call and return a replacement value. Others
 * call the original and then adjust its result, its arguments or the calling object. The
 * statistics branches only log around the call. Each replacement records a hit through HookHelper
 * under its HookTarget, so the diagnostics can count it.
 */
package app.hook2;

import android.app.Activity;
import android.view.View;

import com.raldeto.app.RaldeToModule;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * One hooker for the ad, autoplay, startup-delay and statistics sites; mode picks the site.
 * 1 audio clip callback, 2 audio clip playback, 3 autoplay config, 4 comment ad fields,
 * 5 VIP recommend count, 6 splash black list, 7 splash activity, 8 splash fragment,
 * 9 red-page delay, 10 delayed action, 11 statistics log, 12 statistics JSON log.
 */
public final class AdBlockHooker implements XposedInterface.Hooker {
    public final RaldeToModule module;
    public final int mode;

    public AdBlockHooker(RaldeToModule module, int mode) {
        this.module = module;
        this.mode = mode;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        switch (mode) {
            // The original is skipped only when invokeCallbackWithNull reports success; otherwise
            // proceed keeps the normal path.
            case 1:
                // The caller's continuation still hears back, with null, so it does not wait.
                if (!AdHooks.invokeCallbackWithNull(module, chain.getArg(3))) {
                    return chain.proceed();
                }
                HookHelper.recordHit(module, HookTarget.AUDIO_CLIP_AD, "AdAudioClipManager.d -> skip");
                return null;
            case 2:
                // Returns false without calling the original method at all.
                HookHelper.recordHit(module, HookTarget.AUDIO_CLIP_AD, "AdAudioClipManager.c -> false");
                return Boolean.FALSE;
            case 3: {
                // The original builds the config first, so the replacement can use that object's
                // exact host class.
                Object config = chain.proceed();
                if (config == null) {
                    return null;
                }
                try {
                    // The class needs a (boolean, boolean) constructor; if it is missing or fails,
                    // the error is logged and the original config is returned.
                    Constructor<?> off = config.getClass().getDeclaredConstructor(boolean.class, boolean.class);
                    off.setAccessible(true);
                    Object replaced = off.newInstance(false, false);
                    HookHelper.recordHit(module, HookTarget.AUTOPLAY, "lv0.j.e -> AutoPlayConfig(false, false)");
                    return replaced;
                } catch (Throwable t) {
                    HookHelper.logError(module, "UI-08 AutoPlayConfig rebuild failed", t);
                    return config;
                }
            }
            case 4: {
                Object entry = chain.getArg(0);
                if (entry != null) {
                    for (String field : new String[] {"ad", "commentGeneralBanner", "vipRcmdList", "liveRcmdList"}) {
                        // The fields are cleared on the argument before proceed, so the original
                        // method receives the entry without them.
                        AdHooks.clearField(module, entry, field);
                    }
                    HookHelper.recordHit(module, HookTarget.COMMENT_AD, "CommentAdapter.y1 ad fields cleared");
                }
                return chain.proceed();
            }
            case 5:
                HookHelper.recordHit(module, HookTarget.COMMENT_AD, "CommentVipRcmdAdapter.getItemCount -> 0");
                // The literal 0 is boxed to Integer on return.
                return 0;
            case 6:
                HookHelper.recordHit(module, HookTarget.SPLASH_AD, "LoadingAdManager.o -> empty");
                // Returns a new mutable empty list on each call instead of calling the original.
                return new ArrayList<>();
            case 7: {
                // super.onCreate has to run before the activity may finish.
                Object result = chain.proceed();
                Object self = chain.getThisObject();
                if (self instanceof Activity) {
                    ((Activity) self).finish();
                    HookHelper.recordHit(module, HookTarget.SPLASH_AD, "LoadingAdActivity.onCreate -> finish");
                }
                return result;
            }
            case 8: {
                // The view is hidden only after the original onViewCreated has finished its setup.
                Object result = chain.proceed();
                Object view = chain.getArg(0);
                if (view instanceof View) {
                    ((View) view).setVisibility(View.GONE);
                    HookHelper.recordHit(module, HookTarget.SPLASH_AD, "LoadingAdFragment.onViewCreated -> hidden");
                }
                return result;
            }
            case 9:
                HookHelper.recordHit(module, HookTarget.START_TIME, "StartTimeHandler.getStartAppRedPageDelayTime -> 0");
                // The long literal is boxed to Long on return.
                return 0L;
            case 10: {
                Object action = chain.getArg(0);
                if (!(action instanceof Runnable)) {
                    return chain.proceed();
                }
                ((Runnable) action).run();
                HookHelper.recordHit(module, HookTarget.START_TIME, "StartTimeHandler.checkDelayDoAction -> run now");
                return null;
            }
            case 11: {
                // The statistics branches never alter the call; they log after proceed, so the
                // observation sees the completed call.
                Object result = chain.proceed();
                StatisticLogHooks.logObserved(module, chain);
                return result;
            }
            // Every mode outside 1 to 11 lands here, not only 12.
            default: {
                Object result = chain.proceed();
                StatisticLogHooks.logJsonObserved(module, chain);
                return result;
            }
        }
    }
}

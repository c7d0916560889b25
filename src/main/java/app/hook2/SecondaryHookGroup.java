/*
 * Installs a group of hooks on the host's class loader, chosen by kind: kind 0 targets lyrics-page
 * hints, and every other kind targets live promotions, guide hints and the comment live holder.
 * Each class is resolved through HookHelper.resolveClass and hooked only when the result is
 * non-null. Most sections sit in their own try, so a failure is logged under the target id and
 * installation moves on. A host method that cannot be intercepted is reported both to the module
 * log and to DiagReporter.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook.RemoteConfig;


import java.lang.reflect.Method;
import java.util.List;

/**
 * Kind 0 installs the lyrics hint hooks; any other value takes the default branch. Each hook sits
 * in its own try so one failure does not prevent the rest.
 */
public final class SecondaryHookGroup implements HookInstaller {
    /**
     * Selects the branch in install: only 0 is distinct, and every other value, negatives
     * included, runs the default branch.
     */
    public final int kind;

    public SecondaryHookGroup(int kind) {
        this.kind = kind;
    }

    @Override
    public final void install(RaldeToModule module, ClassLoader classLoader,
                              RemoteConfig config, HookTarget target) {
        switch (kind) {
            case 0:
                try {
                    Class<?> lyricsHintClass = HookHelper.resolveClass(
                        module,
                        target,
                        classLoader,
                        "com.netease.cloudmusic.module.hint.view.LyricsBottomHintView",
                        true,
                        null);
                    // A null class skips this hook with no error logged here.
                    if (lyricsHintClass != null) {
                        HookHelper.hookMethodSkipVoid(
                            module,
                            lyricsHintClass,
                            "maybeDisplayHint",
                            "LyricsBottomHintView#maybeDisplayHint",
                            target);
                    }
                } catch (Throwable th) {
                    // The throwable is logged with the message so its stack trace reaches the
                    // module log, and then case 0 continues with the notice below.
                    module.log(
                        Log.ERROR,
                        "RaldeTo",
                        target.id + " LyricsBottomHintView hook failed",
                        th);
                }
                // There is no condition on this notice, so it is logged on every kind-0 install;
                // the text says the host method only returns void and leaves nothing to intercept.
                module.log(
                    Log.WARN,
                    "RaldeTo",
                    target.id + " unsupported: com.netease.cloudmusic.ui.LyricViewContainer#checkAndShowLrcOptionHint 宿主方法仅 return-void，无可拦截逻辑");
                // Also records the unsupported method in diagnostics so it shows up in reports,
                // not only in the log.
                DiagReporter.recordMessage(
                    target,
                    null,
                    "unsupported: com.netease.cloudmusic.ui.LyricViewContainer#checkAndShowLrcOptionHint 宿主方法仅 return-void，无可拦截逻辑");
                // This runs whether or not the first hook succeeded, because that section's
                // failure was already caught.
                try {
                    Class<?> lyricVideoTipsDialogClass = HookHelper.resolveClass(
                        module,
                        target,
                        classLoader,
                        "com.netease.cloudmusic.fragment.LyricVideoTipsDialog",
                        true,
                        null);
                    if (lyricVideoTipsDialogClass != null) {
                        HookHelper.hookMethodSkipVoid(
                            module,
                            lyricVideoTipsDialogClass,
                            "oc",
                            "LyricVideoTipsDialog#oc",
                            target);
                    }
                    // Both this return and the one in the catch end case 0; without them execution
                    // would fall through into the default branch.
                    return;
                } catch (Throwable th) {
                    module.log(
                        Log.ERROR,
                        "RaldeTo",
                        target.id + " LyricVideoTipsDialog hook failed",
                        th);
                    return;
                }
            default:
                try {
                    // When LivePromotion cannot be resolved, the whole listFromJson search is
                    // skipped, including the not-found flag.
                    Class<?> livePromotionClass = HookHelper.resolveClass(
                        module,
                        target,
                        classLoader,
                        "com.netease.play.livepage.promotion.LivePromotion",
                        true,
                        null);
                    if (livePromotionClass != null) {
                        // getDeclaredMethods covers private methods declared on LivePromotion
                        // itself but not inherited ones.
                        Method[] methods = livePromotionClass.getDeclaredMethods();
                        int hooked = 0;
                        for (Method method : methods) {
                            // Relies on the description starting with "LivePromotion#"; the
                            // substring removes those 14 characters.
                            String methodName = AdHooks.describeListFromJson(method).substring("LivePromotion#".length());
                            // Example: the description LivePromotion#listFromJson leaves
                            // listFromJson. If resolveMappedName returns that name unchanged, the
                            // literal-name test below applies. If it returns another name such as
                            // b, only a method named b matches.
                            String resolvedName = HookHelper.resolveMappedName(livePromotionClass, methodName);
                            // When the mapped name equals the unmapped one, methods are matched by
                            // the literal name listFromJson; otherwise by the mapped name.
                            boolean matched = resolvedName.equals(methodName)
                                ? "listFromJson".equals(method.getName())
                                : resolvedName.equals(method.getName());
                            if (matched) {
                                // Counts every name match, even those skipped for a non-List
                                // return, so the diagnostic flag below is raised only when no
                                // method name matched.
                                hooked++;
                                // Only matches whose return type is List or a subtype of List are
                                // hooked, and each one gets its own GuardedHooker carrying its
                                // description.
                                if (List.class.isAssignableFrom(method.getReturnType())) {
                                    // The description is recomputed because methodName had the
                                    // LivePromotion# prefix removed, and the hook label keeps that
                                    // prefix.
                                    String describe = AdHooks.describeListFromJson(method);
                                    HookHelper.hookMethod(module, target, describe, method,
                                        new GuardedHooker(module, target, describe, 0), true);
                                }
                            }
                        }
                        // The loop has to finish before this check can tell that no declared
                        // method matched.
                        if (hooked == 0) {
                            DiagReporter.recordFlag(target, "LivePromotion#listFromJson 未找到", true);
                        }
                    }
                } catch (Throwable th) {
                    module.log(
                        Log.ERROR,
                        "RaldeTo",
                        target.id + " LivePromotion hook failed",
                        th);
                }
                // These two calls have no local try, so any exception they let escape ends install
                // before the CommentLiveViewHolder section runs.
                AdHooks.hookMaybeDisplayHint(
                    module,
                    target,
                    classLoader,
                    "com.netease.cloudmusic.music.biz.mlog.consume.social.homepage.ui.NotesPublishGuideHint",
                    "NotesPublishGuideHint");
                AdHooks.hookMaybeDisplayHint(
                    module,
                    target,
                    classLoader,
                    "com.netease.cloudmusic.music.biz.mlog.consume.social.homepage.ui.NotesSearchGuideHint",
                    "NotesSearchGuideHint");
                try {
                    Class<?> commentLiveHolderClass = HookHelper.resolveClass(
                        module,
                        target,
                        classLoader,
                        "com.netease.cloudmusic.module.comment.CommentLiveViewHolder",
                        true,
                        null);
                    if (commentLiveHolderClass != null) {
                        // The requested void return is not taken for granted: the result's return
                        // type is checked again below, and a null result skips both branches
                        // without logging.
                        Method onBindViewHolderMethod = HookHelper.findMethodWithFallbacks(
                            module,
                            target,
                            commentLiveHolderClass,
                            "onBindViewHolder",
                            void.class,
                            new Class[] { Object.class, int.class, int.class });
                        // Only a void onBindViewHolder is hooked; a match with any other return
                        // type is logged and skipped.
                        if (onBindViewHolderMethod != null && onBindViewHolderMethod.getReturnType() == void.class) {
                            HookHelper.hookMethod(
                                module,
                                target,
                                "CommentLiveViewHolder#onBindViewHolder",
                                onBindViewHolderMethod,
                                new MiscViewHooker(module, target, 1),
                                true);
                        } else if (onBindViewHolderMethod != null) {
                            module.log(
                                Log.WARN,
                                "RaldeTo",
                        target.id + " skip CommentLiveViewHolder#onBindViewHolder: unexpected return "
                            + onBindViewHolderMethod.getReturnType());
                        }
                    }
                } catch (Throwable th) {
                    module.log(
                        Log.ERROR,
                        "RaldeTo",
                        target.id + " CommentLiveViewHolder hook failed",
                        th);
                }
                // This ends the default branch; every failure caught above has been logged, and
                // none of them leaves install.
                return;
        }
    }
}

/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.audioclip;

import com.netease.cloudmusic.meta.ad.audioclip.AudioClipData;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/** Plays audio ads between songs. */
public class AdAudioClipManager {
    public int clipsPlayed;

    /** Plays the clip, then tells onFinish which clip played. */
    public Object d(String clipId, int position, long delay, Function1 onFinish, Continuation continuation) {
        clipsPlayed++;
        onFinish.invoke(clipId);
        return clipId;
    }

    /** Whether the clip will play. */
    public Object c(Object scope, AudioClipData data, long delay, Function1 onFinish, Continuation continuation) {
        return Boolean.TRUE;
    }
}

/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.podcast;

import android.view.ViewGroup;

import com.netease.cloudmusic.meta.Ad;

/** Video ads in podcasts. */
public class PodcastVideoAdHelperImpl {
    public int adsShown;

    public void z(long start, long end, Ad ad, ViewGroup container) {
        adsShown++;
    }
}

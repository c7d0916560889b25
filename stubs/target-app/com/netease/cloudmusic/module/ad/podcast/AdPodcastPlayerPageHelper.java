/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.podcast;

import com.netease.cloudmusic.meta.Ad;

/** Ads on the podcast player page. */
public class AdPodcastPlayerPageHelper {
    public int adsShown;

    public void h(Ad ad) {
        adsShown++;
    }
}

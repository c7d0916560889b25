/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ui.ad.player;

import com.netease.cloudmusic.meta.Ad;

/** Whether a full-screen player ad is shown. */
public class AdPlayerFullScreenHelper {
    public boolean checkNeedExpose(Ad ad) {
        return ad != null;
    }
}

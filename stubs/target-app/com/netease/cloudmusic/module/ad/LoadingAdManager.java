/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad;

import android.app.Activity;

import com.netease.cloudmusic.module.ad.meta.AdInfo;

import java.util.ArrayList;
import java.util.Arrays;

/** Decides whether a splash ad starts, and shows it. */
public class LoadingAdManager {
    public int adsShown;

    /** Whether the ad may start. */
    public boolean E(AdInfo ad) {
        return ad != null;
    }

    /** Whether the ad may be shown again. */
    public boolean F(AdInfo ad) {
        return ad != null;
    }

    public void G(Activity activity) {
        adsShown++;
    }

    /** The splash ads waiting to be shown. */
    public ArrayList<AdInfo> o(boolean refresh) {
        return new ArrayList<>(Arrays.asList(new AdInfo("splash-1"), new AdInfo("splash-2")));
    }
}

/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.playerjar;

import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.meta.Ad;

/** Shows ads on the player page. */
public class PlayerAdJarDelegateImpl {
    public int adsShown;

    public void k(Ad ad, ViewGroup container, ViewGroup overlay) {
        adsShown++;
        container.setVisibility(View.VISIBLE);
    }

    public void q(Ad ad) {
        adsShown++;
    }
}

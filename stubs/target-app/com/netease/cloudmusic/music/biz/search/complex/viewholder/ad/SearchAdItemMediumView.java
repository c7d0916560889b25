/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.search.complex.viewholder.ad;

import android.content.Context;
import android.view.View;

import com.netease.cloudmusic.meta.Ad;

import kotlin.jvm.functions.Function1;

/** An ad in the search results. */
public class SearchAdItemMediumView extends View {
    public Ad ad;

    public SearchAdItemMediumView(Context context) {
        super(context);
    }

    public void e(Ad ad, int position, Function1 onClick, Function1 onClose) {
        this.ad = ad;
        setVisibility(View.VISIBLE);
    }
}

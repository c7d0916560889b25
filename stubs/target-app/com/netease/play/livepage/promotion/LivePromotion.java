/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.play.livepage.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import java.util.ArrayList;
import java.util.List;

/** A live promotion. */
public class LivePromotion {
    public final String title;

    public LivePromotion(String title) {
        this.title = title;
    }

    /** Parses a JSON array of titles. */
    public static List<LivePromotion> listFromJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<LivePromotion> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new LivePromotion(array.getString(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return title;
    }
}

/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.oaid;

import java.util.ArrayList;
import java.util.List;

/** Uploads the device's advertising id. */
public class MusicOaidUploadManager {
    public final List<String> uploaded = new ArrayList<>();

    public void o(String oaid) {
        uploaded.add(oaid);
    }

    public void o() {
        uploaded.add("report");
    }
}

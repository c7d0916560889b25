/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.boot;

import android.hardware.SensorEvent;

/** Opens the splash ad when the phone is shaken. */
public class LoadingAdShakeHelper {
    public int shakes;

    public void onSensorChanged(SensorEvent event) {
        shakes++;
    }
}

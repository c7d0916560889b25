/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ad;

import android.app.Activity;
import android.content.Intent;

/** Opens other apps from ads. */
public class StartAppHelper {

    public interface StartAppListener {
    }

    public static class b {
        public int appsStarted;

        /** True when another app was started. */
        public boolean startApp(Activity activity, Intent intent, StartAppListener listener, boolean fromAd) {
            appsStarted++;
            return true;
        }
    }
}

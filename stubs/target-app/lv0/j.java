/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package lv0;

import com.netease.cloudmusic.module.strategy.meta.AutoPlayConfig;

/** Gives the autoplay config. */
public class j {
    public AutoPlayConfig e() {
        return new AutoPlayConfig(true, true);
    }
}

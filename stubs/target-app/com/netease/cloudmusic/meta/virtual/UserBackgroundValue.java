/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta.virtual;

/** The picture of a user's background. */
public class UserBackgroundValue {
    public String fullPicValue;
    public long latestSetPicTime;

    public void setFullPicValue(String fullPicValue) {
        this.fullPicValue = fullPicValue;
    }

    public void setLatestSetPicTime(long latestSetPicTime) {
        this.latestSetPicTime = latestSetPicTime;
    }
}

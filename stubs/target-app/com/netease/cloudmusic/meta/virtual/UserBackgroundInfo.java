/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta.virtual;

/** A user's background as the server gives it: its type (4: full screen) and picture. */
public class UserBackgroundInfo {
    public int validType;
    public UserBackgroundValue backgroundValue;

    public void setValidType(int validType) {
        this.validType = validType;
    }

    public UserBackgroundValue getBackgroundValue() {
        return backgroundValue;
    }

    public void setBackgroundValue(UserBackgroundValue backgroundValue) {
        this.backgroundValue = backgroundValue;
    }
}

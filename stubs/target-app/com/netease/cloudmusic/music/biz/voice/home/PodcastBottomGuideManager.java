/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.voice.home;

/** Podcast guides. */
public class PodcastBottomGuideManager {
    public boolean isTimeToShowFMAutoPlayGuide() {
        return true;
    }

    public boolean isTimeToShowVoiceBookGuide() {
        return true;
    }
}

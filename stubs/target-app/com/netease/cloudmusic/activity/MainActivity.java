/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.os.Bundle;

import com.netease.cloudmusic.fragment.MyMusicFragmentV4;

import java.util.Collections;
import java.util.List;

/** The target's main activity, showing the mine page. */
public class MainActivity extends Activity {
    public final MyMusicFragmentV4 mine = new MyMusicFragmentV4();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(mine.onCreateView(this));
    }

    public Fragments getSupportFragmentManager() {
        return new Fragments(Collections.singletonList(mine));
    }

    /** The activity's fragments. */
    public static class Fragments {
        private final List<Object> fragments;

        Fragments(List<Object> fragments) {
            this.fragments = fragments;
        }

        public List<Object> getFragments() {
            return fragments;
        }
    }
}

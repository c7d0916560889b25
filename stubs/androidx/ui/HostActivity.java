/*
 * Stand-in for androidx's FragmentActivity under the name the decompiled code calls: a platform
 * Activity whose fragment manager is reached through m().
 */
package ui;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class HostActivity extends Activity {

    /** getSupportFragmentManager. */
    public FragmentManager m() {
        return new FragmentManager(getFragmentManager());
    }
}

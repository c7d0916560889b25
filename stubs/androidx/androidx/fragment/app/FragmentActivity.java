/*
 * Stand-in for androidx's FragmentActivity: a platform Activity whose fragment manager hands on to
 * the platform's.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Each call gives a new wrapper, unlike androidx, which keeps one manager.
        return new FragmentManager(getFragmentManager());
    }
}

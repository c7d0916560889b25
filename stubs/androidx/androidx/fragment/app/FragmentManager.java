/*
 * Stand-in for androidx's FragmentManager: hands on to the platform's.
 */
package androidx.fragment.app;

public final class FragmentManager {

    public final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public int getBackStackEntryCount() {
        return platform.getBackStackEntryCount();
    }
}

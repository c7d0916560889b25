/*
 * Stand-in for androidx's FragmentManager: hands on to the platform's, with the member the code
 * calls under its R8 name.
 */
package androidx.fragment.app;

public final class FragmentManager {

    public final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    /** getBackStackEntryCount. */
    public int D() {
        return platform.getBackStackEntryCount();
    }
}

/*
 * Stand-in for androidx's BackStackRecord (a fragment transaction) under its R8 name, with the
 * fields and methods the code sets; commit hands the steps on to a platform FragmentTransaction.
 */
package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

public final class a_2 {

    private final FragmentTransaction transaction;
    /** setReorderingAllowed. */
    public boolean p;
    /** Whether this transaction may be added to the back stack. */
    public boolean h = true;
    /** addToBackStack was asked for, under the name i. */
    public boolean g;
    public String i;

    public a_2(FragmentManager manager) {
        transaction = manager.platform.beginTransaction();
    }

    /** hide. */
    public void g(Fragment fragment) {
        transaction.hide(fragment);
    }

    /** add, op 1. */
    public void e(int containerViewId, Fragment fragment, String tag, int op) {
        // The op argument is ignored and every call adds, unlike androidx, which records the op it
        // is given.
        transaction.add(containerViewId, fragment, tag);
    }

    /** commit, or commitAllowingStateLoss. */
    public int d(boolean allowStateLoss) {
        transaction.setReorderingAllowed(p);
        if (g) {
            transaction.addToBackStack(i);
        }
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}

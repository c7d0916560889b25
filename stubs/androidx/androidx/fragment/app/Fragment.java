/*
 * Stand-in for androidx's Fragment, which no registry here serves. It hands on to the platform's android.app.Fragment and adds the members the
 * code calls under their R8 and plain names.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    /** mCalled under its R8 name; overrides that skip the super call set it instead. */
    public boolean C;
    /** mCalled under its plain name, set by overrides of onStartLoading. */
    public boolean mCalled;

    /** onStart, under the name the diagnostics page overrides. */
    public void onStartLoading() {
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartLoading();
    }

    /** onCreateView without the saved state. */
    public View y(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** onResume, under its R8 name. */
    public void D() {
    }

    /** onDestroy, under its R8 name. */
    public void z() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return y(inflater, container);
    }

    /** onViewCreated, under its R8 name. */
    public void H(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        H(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        D();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        z();
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    /** getActivity, under its R8 name. */
    public final FragmentActivity g() {
        return (FragmentActivity) getActivity();
    }

    public final void R(int requestCode, Intent intent) {
        startActivityForResult(intent, requestCode);
    }
}

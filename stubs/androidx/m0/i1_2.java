/*
 * Stand-in for androidx.core's WindowInsetsCompat under its R8 name: its impl (a) answers
 * getInsets(typeMask) (f) from the platform's WindowInsets.
 */
package m0;

import android.graphics.Insets;
import android.view.WindowInsets;

import e0.b_2;

public final class i1_2 {

    public final Impl a;
    public final WindowInsets platform;

    public i1_2(WindowInsets platform) {
        this.platform = platform;
        this.a = new Impl();
    }

    public final class Impl {
        /** getInsets. */
        public b_2 f(int typeMask) {
            Insets insets = platform.getInsets(typeMask);
            return new b_2(insets.left, insets.top, insets.right, insets.bottom);
        }
    }
}

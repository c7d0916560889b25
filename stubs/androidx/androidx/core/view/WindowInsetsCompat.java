/*
 * Stand-in for androidx.core's WindowInsetsCompat: answers getInsets(typeMask) from the platform's
 * WindowInsets.
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {

    private final WindowInsets platform;

    private WindowInsetsCompat(WindowInsets platform) {
        this.platform = platform;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        // Null is kept here and fails only later in getInsets; androidx throws at once.
        return new WindowInsetsCompat(insets);
    }

    public Insets getInsets(int typeMask) {
        android.graphics.Insets insets = platform.getInsets(typeMask);
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }
}

/*
 * Stand-in for androidx.core's OnApplyWindowInsetsListener under its R8 name.
 */
package m0;

import android.view.View;

public interface m_2 {
    i1_2 d(View view, i1_2 insets);
}

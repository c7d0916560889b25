/*
 * Exposes one slot of a drawable's corner array as a float property. Writing a new value stores
 * it, resizes a field on the attached button from the drawable's shape scale, then redraws the
 * drawable.
 */
package app.font.compat;

import com.google.android.material.button.MaterialButton;

import app.hook.AsyncUtils;
import app.hook.ForceMapEditor;

public final class CornerProperty extends AsyncUtils {

    // Which entry of the drawable's corner array this property reads and writes
    public final int index;

    public CornerProperty(int index) {
        this.index = index;
    }

    @Override
    public final void setCornerValue(BackgroundSettingsFragment drawable, float value) {
        ViewLifecycleHook offset = (ViewLifecycleHook) drawable;
        // Nothing happens when the drawable has no corner array or the slot already holds the
        // value, so repeated writes cause no redraw.
        if (offset.corners != null && offset.corners[index] != value) {
            offset.corners[index] = value;
            ForceMapEditor editor = offset.forceEditor;
            if (editor != null) {
                float scale = offset.getShapeScale();
                MaterialButton button = (MaterialButton) editor.target;
                // The size is 11% of the shape scale, truncated; for example a scale of 100 gives
                // 11, and 9 gives 0.
                int size = (int) (scale * 0.11F);
                if (button.F != size) {
                    button.F = size;
                    button.w();
                    button.invalidate();
                }
            }
            offset.invalidateSelf();
        }
    }

    @Override
    public final float getCornerValue(BackgroundSettingsFragment drawable) {
        // Reads 0 when the drawable has no corner array, so the getter never fails on null.
        return (((ViewLifecycleHook) drawable).corners != null) ? ((ViewLifecycleHook) drawable).corners[index] : 0f;
    }

}

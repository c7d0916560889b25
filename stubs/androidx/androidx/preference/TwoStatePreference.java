/*
 * Stand-in for androidx's TwoStatePreference: a row with an on/off state that a click toggles
 * when the change listener accepts the new value.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class TwoStatePreference extends Preference {

    private boolean checked;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Nothing is persisted here, and it re-renders even when unchanged, unlike androidx.
        this.checked = checked;
        notifyChanged();
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }
}

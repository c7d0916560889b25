/*
 * A two-state preference that adds no behavior of its own. It has only the attribute constructor,
 * so it is created with attributes, as XML inflation does.
 */
package com.raldeto.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.TwoStatePreference;

/**
 * 设置页的开关项。
 */
public class MaterialSwitchPreference extends TwoStatePreference {

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

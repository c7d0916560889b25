/*
 * A preference that holds a set of selected values. A click opens a multi-choice dialog checked
 * from values. The edits are collected in a copy, and the OK listener decides whether to adopt
 * them. entries and entryValues are parallel arrays, and both must be set before a click does
 * anything.
 */
package com.raldeto.app;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.hook.ExperimentDialogListener;
import app.hook.MultiSelectClickListener;

import java.util.HashSet;
import java.util.Set;

/**
 * 多选项：点击弹出勾选列表，确定后交给变更监听，监听接受才采用新的选择。
 */
public class MultiSelectPreference extends Preference {

    /** 显示的标题。 */
    public CharSequence[] entries;
    /** 与 entries 按下标对应的保存值。 */
    public CharSequence[] entryValues;
    /** 当前选中的保存值。 */
    public Set<String> values = new HashSet<>();

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public void setValues(Set<String> values) {
        // Copies the set so later changes to the caller's set do not reach this preference, then
        // calls notifyChanged so the preference's view is rebound.
        this.values = new HashSet<>(values);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        // Without both arrays the click is ignored.
        if (entries == null || entryValues == null) {
            return;
        }
        // checked is sized by entryValues, so entries needs at least as many items. A box starts
        // checked when its value's text is in values.
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = values.contains(entryValues[i].toString());
        }
        // The dialog works on a copy, so cancelling leaves values unchanged.
        HashSet<String> selected = new HashSet<>(values);
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setMultiChoiceItems(entries, checked, new MultiSelectClickListener(this, selected))
                .setPositiveButton(android.R.string.ok, new ExperimentDialogListener(this, selected, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

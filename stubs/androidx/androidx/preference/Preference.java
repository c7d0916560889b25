/*
 * Stand-in for androidx's Preference, which no registry here serves: one row of a preference
 * screen. Members under the R8 names the decompiled code calls and the plain names the older code
 * calls. A change re-renders the row through the adapter holder H.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import b1.o_2;
import b1.x_2;

import prefs.PreferenceClickListener;

public class Preference implements Comparable<Preference> {

    /** The plain-name click listener; true means the click was handled. */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    /** True keeps the new value. */
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public final Context a;
    public String key;
    public CharSequence title;
    public CharSequence summary;
    public boolean enabled = true;
    public boolean selectable = true;
    public boolean iconSpaceReserved = true;
    /** visible. */
    public boolean x = true;
    /** The adapter that shows this row; set once the row is on screen. */
    public x_2 H;
    /** Change listener. */
    public OnPreferenceChangeListener e;
    /** Click listener. */
    public PreferenceClickListener f_2;
    public OnPreferenceClickListener clickListener;
    /** Click listener under the second R8 interface (b1.o_2). */
    public o_2 g;

    public Preference(Context context, AttributeSet attrs) {
        // attrs is ignored here; androidx reads the key, title and the rest from it, which this
        // fragment's inflate does instead.
        this.a = context;
    }

    /** Re-renders the shown rows, if this one is on screen. */
    public void notifyChanged() {
        x_2 holder = H;
        if (holder != null) {
            holder.h.removeCallbacks(holder.i);
            holder.h.post(holder.i);
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(int resId) {
        setTitle(a.getString(resId));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public void setSummary(int resId) {
        setSummary(a.getString(resId));
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyChanged();
    }

    public void setIconSpaceReserved(boolean iconSpaceReserved) {
        // No re-render follows here, unlike androidx, which calls notifyChanged.
        this.iconSpaceReserved = iconSpaceReserved;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        e = listener;
    }

    /** True when there is no change listener or it accepts the value. */
    public boolean callChangeListener(Object newValue) {
        return e == null || e.onPreferenceChange(this, newValue);
    }

    /** What a subclass does on a click, before the listeners. */
    protected void onClick() {
    }

    public void performClick() {
        if (!enabled || !selectable) {
            return;
        }
        onClick();
        if (f_2 != null) {
            f_2.onPreferenceClick(this);
        }
        // Every listener runs and results are ignored, unlike androidx, which stops once its click
        // listener returns true.
        if (clickListener != null) {
            clickListener.onPreferenceClick(this);
        }
        if (g != null) {
            g.c(this);
        }
    }

    @Override
    public int compareTo(Preference other) {
        // Only titles are compared, case-sensitively, and a null title sorts as the text "null";
        // androidx compares order first, then titles ignoring case, with null titles last.
        return String.valueOf(title).compareTo(String.valueOf(other.title));
    }
}

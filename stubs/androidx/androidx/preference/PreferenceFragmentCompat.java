/*
 * Stand-in for androidx's PreferenceFragmentCompat, which no registry here serves. It inflates a
 * screen from R.xml (tag = class name; android:key, title, summary, enabled, selectable and
 * app:isPreferenceVisible) or takes one built in code, and shows its visible preferences as rows
 * in its view: a category as a header, a two-state preference with a switch. A click on a row runs
 * the preference's click. Members under the R8 names and plain names the code calls.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.k_2;
import androidx.fragment.app.Fragment;

import b1.x_2;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PreferenceFragmentCompat extends Fragment {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String APP = "http://schemas.android.com/apk/res-auto";

    private PreferenceManager preferenceManager;
    private PreferenceScreen screen;
    private LinearLayout rows;
    private x_2 adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getContext());
        adapter = new x_2(new Handler(Looper.getMainLooper()), new k_2(this::render));
        // rootKey is always null here; androidx takes it from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences(rootKey);
    }

    /** onCreatePreferences without the saved state. */
    public void onCreatePreferences(String rootKey) {
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void setPreferencesFromResource(int xmlResId, String rootKey) {
        // rootKey is ignored and the whole file is shown, unlike androidx, which shows the
        // sub-screen with that key.
        setPreferenceScreen(inflate(xmlResId));
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        screen = preferenceScreen;
        render();
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        return screen == null ? null : (T) screen.find(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All rows are built at once as plain views in a ScrollView, and any change rebuilds them
        // all; androidx shows them in a RecyclerView.
        ScrollView scroll = new ScrollView(getContext());
        rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        render();
        return scroll;
    }

    private PreferenceScreen inflate(int xmlResId) {
        Context context = getContext();
        PreferenceScreen root = null;
        Deque<Preference> open = new ArrayDeque<>();
        try (XmlResourceParser parser = getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    open.pop();
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                Class<?> type = Class.forName(name.contains(".") ? name : "androidx.preference." + name);
                Preference p = (Preference) type.getConstructor(Context.class, AttributeSet.class)
                        .newInstance(context, attrs);
                p.key = attrs.getAttributeValue(ANDROID, "key");
                p.title = text(attrs, "title");
                p.summary = text(attrs, "summary");
                p.enabled = attrs.getAttributeBooleanValue(ANDROID, "enabled", true);
                p.selectable = attrs.getAttributeBooleanValue(ANDROID, "selectable", true);
                p.x = attrs.getAttributeBooleanValue(APP, "isPreferenceVisible", true);
                if (open.isEmpty()) {
                    root = (PreferenceScreen) p;
                } else {
                    ((PreferenceGroup) open.peek()).addPreference(p);
                }
                open.push(p);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot inflate preferences " + xmlResId, e);
        }
        return root;
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return res != 0 ? getText(res) : attrs.getAttributeValue(ANDROID, name);
    }

    /** Rebuilds the rows from the screen; every shown preference re-renders through the adapter. */
    private void render() {
        if (rows == null || screen == null || getContext() == null) {
            return;
        }
        rows.removeAllViews();
        addRows(screen);
    }

    private void addRows(PreferenceGroup group) {
        for (Preference p : group.children) {
            p.H = adapter;
            if (!p.x) {
                continue;
            }
            // Every group, a nested PreferenceScreen too, is laid out inline here; androidx shows
            // a nested screen as one row that opens it.
            if (p instanceof PreferenceGroup) {
                if (p.title != null) {
                    TextView header = label(p.title, 14, true);
                    header.setPadding(dp(16), dp(20), dp(16), dp(4));
                    header.setTextColor(0xFF1565C0);
                    rows.addView(header);
                }
                addRows((PreferenceGroup) p);
                continue;
            }
            rows.addView(row(p));
        }
    }

    private View row(Preference p) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setEnabled(p.enabled);
        row.setAlpha(p.enabled ? 1f : 0.5f);
        row.setTag(p.key);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        if (p.title != null) {
            texts.addView(label(p.title, 16, false));
        }
        if (p.summary != null) {
            TextView summary = label(p.summary, 13, false);
            summary.setTextColor(0xFF616161);
            texts.addView(summary);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (p instanceof TwoStatePreference) {
            Switch toggle = new Switch(getContext());
            toggle.setChecked(((TwoStatePreference) p).isChecked());
            toggle.setEnabled(p.enabled);
            toggle.setClickable(false);
            row.addView(toggle);
        }
        if (p.enabled && p.selectable) {
            row.setOnClickListener(v -> p.performClick());
        }
        return row;
    }

    private TextView label(CharSequence text, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(0xFF212121);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

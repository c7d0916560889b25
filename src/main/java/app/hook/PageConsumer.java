/*
 * A consumer whose role is picked by kind. Kind 1 pushes a HomeState into a HomeCustomizeFragment:
 * three multi-select lists, the unavailable notice, the footer and the clear-background button.
 * Any other kind posts the received Runnable to the target Activity's UI thread.
 */
package app.hook;

import android.app.Activity;

import androidx.preference.Preference;


import io.github.yigenhuobah.raldeto.R;

import java.util.function.Consumer;

/**
 * kind 1：把首页定制页的加载结果填进页面。kind 2：把任务投递到 Activity 的主线程。
 */
public final class PageConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public PageConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 1: {
                HomeCustomizeFragment fragment = (HomeCustomizeFragment) target;
                HomeState state = (HomeState) value;
                // A result that arrives after the fragment detached is dropped before any
                // preference is touched.
                if (!fragment.isAdded()) {
                    return;
                }
                fragment.applySelection("home_blocks_filter", state.blocks, state.available);
                fragment.applySelection("top_channels_keep", state.channels, state.available);
                fragment.applySelection("bottom_nav_keep", state.nav, state.available);
                Preference unavailable = fragment.findPreference("home_customize_unavailable");
                // x is written and notifyChanged is called only when x equals available, so x ends
                // as !available and an unchanged value causes no redraw.
                if (unavailable != null && unavailable.x == state.available) {
                    unavailable.x = !state.available;
                    unavailable.notifyChanged();
                }
                Preference footer = fragment.findPreference("footer_home_custom_hint");
                if (footer != null) {
                    // setSummary receives a string resource id chosen by available.
                    footer.setSummary(state.available ? R.string.home_customize_summary : R.string.home_customize_unavailable);
                }
                Preference clear = fragment.findPreference("mine_bg_clear");
                if (clear != null) {
                    clear.setEnabled(state.hasBackground);
                }
                break;
            }
            // Every kind except 1 lands here; target must be an Activity and value a Runnable, or
            // the casts throw ClassCastException.
            default:
                ((Activity) target).runOnUiThread((Runnable) value);
                break;
        }
    }
}

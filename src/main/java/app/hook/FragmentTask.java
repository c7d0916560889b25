/*
 * Parses the report text into JSON and shows the fragment's report plus the crash records in
 * diag_report; nothing happens once the fragment is detached.
 */
package app.hook;

import androidx.preference.Preference;

import io.github.yigenhuobah.raldeto.R;

import java.util.function.Consumer;

/**
 * kind 1：把读到的诊断报告文本显示在诊断页（特性、崩溃记录）；显示失败时提示读取失败。
 */
public final class FragmentTask implements Consumer<String> {
    public final DiagnosticsFragment fragment;
    public final int kind;

    public FragmentTask(DiagnosticsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void accept(String text) {
        Preference report = fragment.findPreference("diag_report");
        if (!fragment.isAdded() || report == null) {
            return;
        }
        try {
            org.json.JSONObject payload = DiagnosticsFragment.parseJson(text);
            report.setSummary(fragment.buildReport(payload)
                    + DiagnosticsFragment.formatCrashes(payload, fragment.getString(R.string.diag_crashes)));
        } catch (Throwable t) {
            fragment.showLoadFailure();
        }
    }
}

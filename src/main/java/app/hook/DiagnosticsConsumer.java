/*
 * Fills the diag_report preference from a finished DiagSnapshot, with kind choosing the layout.
 * Kind 0 shows only a pass or fail line built from lastError. Any other kind joins four parts: the
 * fragment's report text, a session line, the crash records and the top items. If the snapshot
 * carries no JSON, it shows the fragment's load-failure notice instead.
 */
package app.hook;

import androidx.preference.Preference;

import io.github.yigenhuobah.raldeto.R;

import java.util.function.Consumer;

/**
 * 在诊断页显示 StatusSupplier 的结果。kind 2：报告、会话与进程、崩溃记录和观察到的实验；
 * kind 0：报告检查的结论。
 */
public final class DiagnosticsConsumer implements Consumer<DiagSnapshot> {
    public final DiagnosticsFragment fragment;
    public final int kind;

    public DiagnosticsConsumer(DiagnosticsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void accept(DiagSnapshot snapshot) {
        Preference report = fragment.findPreference("diag_report");
        // A result that arrives after the fragment detached, or while the preference is absent, is
        // dropped, because getString needs an attached fragment.
        if (!fragment.isAdded() || report == null) {
            return;
        }
        if (kind == 0) {
            report.setSummary(snapshot.lastError == null ? fragment.getString(R.string.diag_check_ok)
                    : fragment.getString(R.string.diag_check_failed, snapshot.lastError));
            return;
        }
        if (snapshot.json == null) {
            fragment.showLoadFailure();
            return;
        }
        report.setSummary(fragment.buildReport(snapshot.json)
                + fragment.getString(R.string.diag_session, snapshot.updatedAt, snapshot.session, snapshot.process)
                + DiagnosticsFragment.formatCrashes(snapshot.json, fragment.getString(R.string.diag_crashes))
                + DiagnosticsFragment.formatTopItems(snapshot.itemsJson, fragment.getString(R.string.diag_items)));
    }
}

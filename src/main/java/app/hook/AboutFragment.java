/*
 * Builds the About screen: the layout is inflated, then six text views get the header, this app's
 * version, the target label from ModuleManager, and rows of clickable source, module and license
 * links. appendLink assembles each link row in a SpannableStringBuilder and covers the appended
 * text with a LinkSpan that carries the URL and a color. Each TextView that shows links then gets
 * a LinkMovementMethod so taps reach the spans, and a transparent highlight color so no pressed
 * background shows.
 */
package app.hook;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.anchors.ModuleManager;

import io.github.yigenhuobah.raldeto.R;

public class AboutFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        TextView header = view.findViewById(R.id.about_header);
        TextView versionText = view.findViewById(R.id.about_version);
        TextView targetText = view.findViewById(R.id.about_target);
        TextView sourceText = view.findViewById(R.id.about_source);
        TextView modulesText = view.findViewById(R.id.about_modules);
        TextView licenseText = view.findViewById(R.id.about_license);

        header.setText(R.string.about_header);

        // These defaults are shown if the lookup below fails: "?" for the name and 0 for the code.
        // A null versionName also keeps "?".
        String versionName = "?";
        long versionCode = 0L;
        // Any throwable from the package lookup or the version reads is swallowed, so the screen
        // still renders with the defaults.
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
            versionCode = info.getLongVersionCode();
        } catch (Throwable ignored) {
        }
        versionText.setText(getString(R.string.about_version, versionName, versionCode));

        String target = ModuleManager.getTargetLabel(false);
        targetText.setText(getString(R.string.about_target, target));

        SpannableStringBuilder source = new SpannableStringBuilder(getString(R.string.about_source_label));
        appendLink(source, getString(R.string.about_source_text), getString(R.string.about_source_url), false);
        sourceText.setText(source);
        // Without LinkMovementMethod the spans would be drawn, but taps would never reach them.
        sourceText.setMovementMethod(LinkMovementMethod.getInstance());
        sourceText.setHighlightColor(Color.TRANSPARENT);

        SpannableStringBuilder modules = new SpannableStringBuilder();
        // Only the first module passes current as true, so only its title is followed by the
        // current mark, inside the same link span.
        appendLink(modules,
                getString(R.string.about_module_raldeto),
                getString(R.string.about_module_raldeto_url),
                true);
        // Each entry is its own span, and these newlines sit outside every span, so each entry is
        // on its own line and only the titles are clickable.
        modules.append('\n');
        appendLink(modules,
                getString(R.string.about_module_quietbox),
                getString(R.string.about_module_quietbox_url),
                false);
        modules.append('\n');
        appendLink(modules,
                getString(R.string.about_module_quietmap),
                getString(R.string.about_module_quietmap_url),
                false);
        modules.append('\n');
        appendLink(modules,
                getString(R.string.about_module_tiebaquiet),
                getString(R.string.about_module_tiebaquiet_url),
                false);
        modulesText.setText(modules);
        modulesText.setMovementMethod(LinkMovementMethod.getInstance());
        modulesText.setHighlightColor(Color.TRANSPARENT);

        SpannableStringBuilder license = new SpannableStringBuilder();
        appendLink(license, getString(R.string.about_license_name), getString(R.string.about_license_url), false);
        licenseText.setText(license);
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Appends title, plus the current mark when current is true, and spans exactly that appended
     * range with a LinkSpan for url. For example, with a builder already holding an 8-character
     * label and the title "GitHub", start is 8 and end is 14, so the label stays plain.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends, such as the newline separators, out of the
     * span.
     */
    public final void appendLink(
            SpannableStringBuilder builder,
            String title,
            String url,
            boolean current
    ) {
        int start = builder.length();
        builder.append(title);
        if (current) {
            builder.append(getString(R.string.about_current_mark));
        }
        int end = builder.length();
        // The color is resolved through requireContext, so this throws if the fragment is not
        // attached.
        int color = requireContext().getColor(R.color.about_link);
        builder.setSpan(new LinkSpan(this, url, color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}

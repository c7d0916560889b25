/*
 * Builds the about screen from a preference XML, then patches two entries found by key: the
 * version entry gets a summary made from the installed package's version name and code, and the
 * source entry opens a URL from string resources in an outside app. If either entry is absent from
 * the XML, it is skipped.
 */
package com.raldeto.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import io.github.yigenhuobah.raldeto.R;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * 关于页（PreferenceScreen）。版本名 / 版本码运行时填入 summary；点"开源地址"以外部浏览器打开；
 * 其余本页静态声明。
 */
public class AboutFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.module_prefs_about, rootKey);

        Preference version = findPreference("about_version");
        if (version != null) {
            String name = "?";
            long code = 0;
            try {
                PackageInfo pi = requireContext().getPackageManager()
                        .getPackageInfo(requireContext().getPackageName(), 0);
                // If getLongVersionCode throws after this line, the summary shows the real name
                // with code 0. If getPackageInfo throws, both placeholders remain.
                name = pi.versionName;
                code = pi.getLongVersionCode();
            } catch (Throwable ignored) {
                // 包信息读不到时沿用占位
            }
            version.setSummary(getString(R.string.about_version_summary, name, code));
        }

        // 开源地址：点击以外部浏览器打开仓库
        Preference source = findPreference("about_source");
        if (source != null) {
            source.setOnPreferenceClickListener(preference -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_source_url))));
                } catch (Throwable ignored) {
                    // 无法打开链接时忽略
                }
                // Returning true marks the click as handled, even when no activity could open the
                // link.
                return true;
            });
        }
    }

}

/*
 * Tests the module app's MainActivity against a framework started directly, without
 * HookSide.start. open installs the target, starts the framework, launches the activity, waits
 * until the status has loaded and returns the remote "config" group the switches write to. Tests
 * click preference rows by tag, confirm dialogs, and use HookSide.await on toasts or remote values
 * because writes finish asynchronously. Failure paths turn remote writes off with
 * setRemoteWritable(false); stale-result paths take two tokens for one key and then call a
 * callback with the older one. close tears down the activity, then the framework, after each test.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;

import app.hook.AboutFragment;
import app.hook.HomeCustomizeFragment;
import app.hook.HookTarget;
import app.hook.MultiSelectCallback;
import app.hook.SettingsFragment;
import app.hook.SwitchUpdateCallback;

import io.github.libxposed.framework.XposedFramework;
import io.github.yigenhuobah.raldeto.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stays null in tests that call only launch, so close skips it there.
     */
    private XposedFramework framework;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        // The activity is torn down before the framework stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (framework != null) {
            framework.stop();
        }
    }

    /** The framework runs with the target (9.6.13) installed; the app opens once its status is in. */
    private SharedPreferences open() {
        // The target is installed before launch, so the status the page reads already has its
        // version.
        HookSide.installTarget(RuntimeEnvironment.getApplication());
        framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        launch();
        // The splash switch becomes enabled only once the status is in and the switches are
        // unlocked.
        HookSide.await(() -> settings().findPreference(HookTarget.SPLASH_AD.key).enabled);
        return framework.getRemotePreferences("config");
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SettingsFragment settings() {
        // The settings page is found in the platform fragment manager under the tag NAMES[0].
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.NAMES[0]);
    }

    private MaterialSwitchPreference switchOf(String key) {
        return (MaterialSwitchPreference) settings().findPreference(key);
    }

    private void click(String key) {
        // Rows are found by a tag equal to the preference key; performClick returns true only when
        // a click listener is attached, so a locked row fails the assertion.
        View row = activity.findViewById(R.id.settings_container).findViewWithTag(key);
        assertTrue(key + " clickable", row.performClick());
    }

    @Test
    public void opensOnTheSettingsPageWithTheModuleStatus() {
        open();
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        Preference status = settings().findPreference("status");
        assertEquals("已连接", status.title.toString());
        // The summary must carry both the framework API level and the installed target's version.
        assertTrue(status.summary.toString(), status.summary.toString().contains("框架 API 101 · 目标版本 9.6.13"));
        assertTrue(switchOf(HookTarget.SPLASH_AD.key).isChecked());
        assertFalse(switchOf(HookTarget.DARK_MODE.key).isChecked());
        // DRAWER's row is disabled even while connected.
        assertFalse("blocked feature stays locked", switchOf(HookTarget.DRAWER.key).enabled);
    }

    @Test
    public void withoutTheServiceTheSwitchesAreDisabled() {
        // No framework is started here, so the page stays in its connecting state and the switches
        // stay disabled.
        launch();
        HookSide.await(() -> settings().findPreference("status").title != null);
        assertEquals("正在连接框架", settings().findPreference("status").title.toString());
        assertFalse(switchOf(HookTarget.SPLASH_AD.key).enabled);
    }

    @Test
    public void aSwitchIsWrittenToTheRemoteConfig() {
        SharedPreferences remote = open();
        click(HookTarget.FEED_AD.key);
        // The first click turns the default-on switch off, so the key appears holding false.
        HookSide.await(() -> remote.contains(HookTarget.FEED_AD.key));
        assertFalse(remote.getBoolean(HookTarget.FEED_AD.key, true));
        assertFalse(switchOf(HookTarget.FEED_AD.key).isChecked());
        click(HookTarget.FEED_AD.key);
        // A second click writes true back.
        HookSide.await(() -> remote.getBoolean(HookTarget.FEED_AD.key, false));
        assertTrue(switchOf(HookTarget.FEED_AD.key).isChecked());
    }

    @Test
    public void aFailedWritePutsTheSwitchBack() {
        open();
        // With writes refused, the click's result comes back false and the switch returns to
        // checked.
        framework.setRemoteWritable(false);
        click(HookTarget.FEED_AD.key);
        HookSide.await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(switchOf(HookTarget.FEED_AD.key).isChecked());
    }

    @Test
    public void aStaleWriteResultIsIgnored() {
        open();
        SettingsFragment page = settings();
        String key = HookTarget.FEED_AD.key;
        // Two tokens for one key: the callback below carries the older one, so its failure must
        // neither warn nor touch the switch.
        long older = page.switchStore.nextToken(key);
        page.switchStore.nextToken(key);
        AtomicBoolean warned = new AtomicBoolean();
        new SwitchUpdateCallback(page, key, older, false, true, warned).onResult(false);
        assertFalse(warned.get());
        assertTrue(switchOf(key).isChecked());
    }

    @Test
    public void resetPutsEverySwitchBackToItsDefault() {
        SharedPreferences remote = open();
        // Non-default values, including a home filter set, are written straight to the remote
        // group; refreshStatus pulls them into the page.
        remote.edit().putBoolean(HookTarget.SPLASH_AD.key, false).putBoolean(HookTarget.DARK_MODE.key, true)
                .putStringSet("home_blocks_filter", Collections.singleton("PAGE_RECOMMEND_RANK")).commit();
        settings().refreshStatus();
        HookSide.await(() -> !switchOf(HookTarget.SPLASH_AD.key).isChecked());

        click("reset_defaults");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reset runs only after the confirm dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HookSide.await(() -> "已恢复默认设置".equals(ShadowToast.getTextOfLatestToast()));
        HookSide.await(() -> switchOf(HookTarget.SPLASH_AD.key).isChecked());
        for (HookTarget t : HookTarget.values()) {
            // The fallback is the opposite of the default, so a missing key fails the assertion as
            // well as a wrong value.
            assertEquals(t.key, t.defaultEnabled, remote.getBoolean(t.key, !t.defaultEnabled));
        }
        // Reset removes the set-valued key rather than writing an empty set.
        assertFalse(remote.contains("home_blocks_filter"));
        assertFalse(switchOf(HookTarget.DARK_MODE.key).isChecked());
    }

    @Test
    public void aFailedResetSaysSoAndLeavesTheSwitches() {
        SharedPreferences remote = open();
        remote.edit().putBoolean(HookTarget.SPLASH_AD.key, false).commit();
        settings().refreshStatus();
        HookSide.await(() -> !switchOf(HookTarget.SPLASH_AD.key).isChecked());
        // Writes are refused after the non-default value is shown, so a failed reset must leave
        // SPLASH_AD off and the reset row usable.
        framework.setRemoteWritable(false);
        click("reset_defaults");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HookSide.await(() -> "恢复默认失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(switchOf(HookTarget.SPLASH_AD.key).isChecked());
        assertTrue(settings().findPreference("reset_defaults").enabled);
    }

    @Test
    public void theLauncherIconIsHiddenAndShown() {
        open();
        PackageManager pm = activity.getPackageManager();
        // The launcher entry is an alias component; hiding disables it and showing enables it.
        ComponentName alias = new ComponentName(activity, "com.raldeto.app.LauncherEntry");
        click("app_hide_icon");
        HookSide.await(() -> "桌面图标已隐藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertTrue(switchOf("app_hide_icon").isChecked());
        click("app_hide_icon");
        HookSide.await(() -> "桌面图标已显示".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
    }

    @Test
    public void homeCustomizeOpensInTheContainer() {
        open();
        click("page_home_customize");
        HookSide.await(() -> activity.currentFragment instanceof HomeCustomizeFragment);
        HomeCustomizeFragment page = (HomeCustomizeFragment) activity.currentFragment;
        assertTrue(page.isVisible());
        assertTrue(settings().isHidden());
        // What the back key does with the platform's fragments.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        HookSide.await(() -> activity.currentFragment instanceof SettingsFragment);
    }

    private MultiSelectPreference choiceOf(String key) {
        return (MultiSelectPreference) ((HomeCustomizeFragment) activity.currentFragment).findPreference(key);
    }

    private HomeCustomizeFragment homeCustomize(boolean bound) {
        click("page_home_customize");
        HookSide.await(() -> activity.currentFragment instanceof HomeCustomizeFragment);
        // Waits until the bottom-nav choice's enabled state matches bound and the footer no longer
        // shows its loading text; String.valueOf turns a null summary into "null".
        HookSide.await(() -> bound == choiceOf("bottom_nav_keep").enabled
                && !"正在读取配置…".equals(String.valueOf(((HomeCustomizeFragment) activity.currentFragment)
                        .findPreference("footer_home_custom_hint").summary)));
        return (HomeCustomizeFragment) activity.currentFragment;
    }

    private void choose(String key, int... items) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int item : items) {
            // Each index toggles one item of the dialog's multi-choice list before the positive
            // button saves.
            shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void homeCustomizeSavesTheChoices() {
        SharedPreferences remote = open();
        homeCustomize(true);
        // Items 1 and 4 map to the two block values expected below, and item 2 of the channel list
        // to the single channel.
        choose("home_blocks_filter", 1, 4);
        choose("top_channels_keep", 2);
        HookSide.await(() -> remote.contains("home_blocks_filter") && remote.contains("top_channels_keep"));
        assertEquals(new HashSet<>(Arrays.asList("PAGE_RECOMMEND_RANK", "PAGE_RECOMMEND_RADAR")),
                remote.getStringSet("home_blocks_filter", null));
        assertEquals(Collections.singleton("音乐"), remote.getStringSet("top_channels_keep", null));
        assertEquals(Collections.singleton("音乐"), choiceOf("top_channels_keep").values);
    }

    @Test
    public void aFailedOrSupersededSavePutsThePreviousChoiceBack() {
        SharedPreferences remote = open();
        // A stored choice that the first failed save must come back to.
        remote.edit().putStringSet("bottom_nav_keep", Collections.singleton("我的")).commit();
        HomeCustomizeFragment page = homeCustomize(true);
        assertEquals(Collections.singleton("我的"), choiceOf("bottom_nav_keep").values);
        framework.setRemoteWritable(false);
        choose("bottom_nav_keep", 0);
        HookSide.await(() -> "保存失败，已恢复原来的选择".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singleton("我的"), choiceOf("bottom_nav_keep").values);
        assertEquals(Collections.singleton("我的"), remote.getStringSet("bottom_nav_keep", null));
        // The toast count is taken before the stale callback, so any toast it shows would be
        // caught.
        int toasts = ShadowToast.shownToastCount();
        long older = page.selectionStore.nextToken("bottom_nav_keep");
        page.selectionStore.nextToken("bottom_nav_keep");
        // The older token makes this result stale: no toast, and the stored choice stays.
        new MultiSelectCallback(page, "bottom_nav_keep", older, new HashSet<>(Collections.singleton("首页")),
                new HashSet<>()).onResult(false);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Collections.singleton("我的"), choiceOf("bottom_nav_keep").values);
    }

    @Test
    public void withoutTheServiceHomeCustomizeSaysItIsUnavailable() {
        // Without a framework, the home page opens with its choices disabled and an unavailable
        // notice.
        launch();
        HookSide.await(() -> settings().findPreference("status").title != null);
        HomeCustomizeFragment page = homeCustomize(false);
        assertTrue(page.findPreference("home_customize_unavailable").x);
        assertEquals("远程配置不可用，暂不能修改", page.findPreference("footer_home_custom_hint").summary.toString());
    }

    private TextView aboutLine(int id) {
        // Menu item 3 opens the about page; the wait also needs the asked view to exist.
        shadowOf(activity).clickMenuItem(3);
        HookSide.await(() -> activity.currentFragment instanceof AboutFragment && activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    private static ClickableSpan[] links(TextView line) {
        // Every ClickableSpan over the whole text is returned, in span order.
        Spanned text = (Spanned) line.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void aboutShowsTheVersionTheTargetAndTheLinks() {
        open();
        assertEquals("版本 1.0（1）", aboutLine(R.id.about_version).getText().toString());
        assertEquals("目标应用：com.netease.cloudmusic 9.6.13", aboutLine(R.id.about_target).getText().toString());
        assertEquals("源代码：GitHub", aboutLine(R.id.about_source).getText().toString());
        TextView modules = aboutLine(R.id.about_modules);
        assertEquals("RaldeTo（本模块）\nQuietBox\nQuietMap\nTiebaQuiet", modules.getText().toString());
        // One link per module line, four in all.
        assertEquals(4, links(modules).length);
        assertEquals(1, links(aboutLine(R.id.about_license)).length);
    }

    @Test
    public void aLinkOpensWithAViewIntent() {
        open();
        TextView source = aboutLine(R.id.about_source);
        links(source)[0].onClick(source);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A link starts an ACTION_VIEW intent carrying its address as data.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://github.com/yigenhuobah/RaldeTo", started.getDataString());
        TextView license = aboutLine(R.id.about_license);
        links(license)[0].onClick(license);
        assertEquals("https://github.com/yigenhuobah/RaldeTo/blob/main/LICENSE", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkNothingCanOpenSaysSo() {
        open();
        TextView modules = aboutLine(R.id.about_modules);
        // With activity checking on, starting an intent no activity resolves fails, so the link
        // must report that it cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        links(modules)[1].onClick(modules);
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast());
    }
}

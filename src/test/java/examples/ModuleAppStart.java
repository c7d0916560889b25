/*
 * Walks the module app's own UI under Robolectric. It installs the target, restores what earlier
 * starts kept in target/device into the framework's remote "config" group, then moves through
 * MainActivity's pages by menu and by tapping tagged rows, printing each page's text and switches
 * and saving screenshots. Choices made in the dialogs land in the remote group. saveDevice then
 * writes that group and the picked background to DEVICE for HookSideStart. The framework is
 * started and seeded before the activity is built, so the first page already sees the restored
 * values.
 */
package examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.raldeto.app.HookSide;
import com.raldeto.app.MainActivity;
import com.raldeto.app.RaldeToModule;

import io.github.libxposed.framework.XposedFramework;
import io.github.yigenhuobah.raldeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The module app's start (README): the framework is running with the target (9.6.13) installed
 * and in scope, and MainActivity starts under Robolectric, its host. Prints what the page shows and writes a
 * screenshot to target/module-app.png; then the diagnostics page (target/diagnostics.png), with the
 * report the hook side's start kept in target/device, if it has run; then the A/B page
 * (target/abtest.png), where it forces group t2 for the observed experiment exp-a; then the about
 * page (target/about.png) and a tap on its source link. Then it opens the home customize page, hides two home blocks,
 * keeps one top channel and two bottom tabs, picks a two-colour picture as the mine page's
 * background, and keeps the remote "config" group and the saved picture in target/device for the
 * hook side's start.
 * Run: mvn -q test -Dtest=ModuleAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleAppStart {

    /** What this start leaves on the device (the remote "config" group, the saved background); the hook side's start reads it. */
    public static final File DEVICE = new File("target/device");

    @Test
    public void start() throws Exception {
        // The target is installed before the framework starts with its package in scope.
        HookSide.installTarget(RuntimeEnvironment.getApplication());
        // What the earlier starts left on the device: the remote "config" group, the report the hook side published.
        Map<String, Object> remoteConfig = HookSide.loadDevice(RuntimeEnvironment.getApplication(), DEVICE);
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        // Copies the loaded values into the remote group the pages read.
        HookSide.put(framework.getRemotePreferences("config"), remoteConfig);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.findViewById(R.id.settings_container), "");
        File out = new File("target/module-app.png");
        HookSide.screenshot(root, 1080, 2400, out);
        System.out.println("screenshot: " + out.getAbsolutePath());

        // The diagnostics page, from the menu.
        openFromMenu(activity, 1, "target/diagnostics.png");

        // The A/B page, from the menu: the experiments the hook side observed; force one.
        openFromMenu(activity, 2, "target/abtest.png");
        // This tag exists only when a loaded report contains exp-a.
        View observed = activity.currentFragment.getView().findViewWithTag("observed_exp-a");
        if (observed == null) {
            System.out.println("no experiment exp-a observed yet: run HookSideStart, then this start again");
        } else {
            observed.performClick();
            // Item index 4 of the group list is the one this start reports as t2.
            Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
            idle();
            System.out.println("forced exp-a to t2: " + ShadowToast.getTextOfLatestToast() + "; abtest_force_map="
                    + framework.getRemotePreferences("config").getString("abtest_force_map", null));
        }

        // The about page, from the menu; a tap on the source link, then on a link nothing can open.
        openFromMenu(activity, 3, "target/about.png");
        TextView source = activity.findViewById(R.id.about_source);
        Spanned sourceText = (Spanned) source.getText();
        // Taps the first ClickableSpan in the about page's source text.
        sourceText.getSpans(0, sourceText.length(), ClickableSpan.class)[0].onClick(source);
        System.out.println("tap on the source link started: " + Shadows.shadowOf(activity).getNextStartedActivity());
        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // second tap therefore takes the no-app path, and the setting is reset afterwards.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sourceText.getSpans(0, sourceText.length(), ClickableSpan.class)[0].onClick(source);
        System.out.println("with no app to open it: toast " + ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Back to page 0, where settings_container holds the rows tapped below.
        activity.showPage(0);
        idle();

        // Home customization, as a user would: hide two home blocks, keep one channel and two tabs.
        activity.findViewById(R.id.settings_container).findViewWithTag("page_home_customize").performClick();
        idle();
        // The numbers are indices into each dialog's list. choose only ticks items not ticked yet
        // and never unticks any, so restored choices stay ticked.
        choose(activity, "home_blocks_filter", 1, 4);
        choose(activity, "top_channels_keep", 2);
        choose(activity, "bottom_nav_keep", 2, 3);
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.currentFragment.getView(), "");
        SharedPreferences remote = framework.getRemotePreferences("config");
        System.out.println("remote config: home_blocks_filter=" + remote.getStringSet("home_blocks_filter", null)
                + " top_channels_keep=" + remote.getStringSet("top_channels_keep", null)
                + " bottom_nav_keep=" + remote.getStringSet("bottom_nav_keep", null));

        // The mine page's background: pick a picture made here (red left, blue right) through the page.
        activity.findViewById(R.id.settings_container).findViewWithTag("mine_bg_pick").performClick();
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("picker asked for: " + request.getAction() + " " + request.getType());
        // No picker runs, so the result is delivered by hand. Request code 1001 and RESULT_OK
        // carry a 400x200 picture, red on the left half and blue on the right.
        activity.currentFragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(HookSide.picture(activity, 400, 200, Color.RED, Color.BLUE)));
        idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "; saved: "
                + app.hook.MineBackgroundHelper.findSavedImage(activity));
        // Saves the remote group and the saved picture for HookSideStart to load.
        HookSide.saveDevice(activity, remote, DEVICE);
        System.out.println("kept for the hook side's start: " + DEVICE.getAbsolutePath());
        // The activity is torn down before the framework stops.
        controller.pause().stop().destroy();
        framework.stop();
    }

    /** Opens the menu's page, prints what it shows and writes a screenshot. */
    private static void openFromMenu(MainActivity activity, int item, String png) throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(item);
        idle();
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.currentFragment.getView(), "");
        File out = new File(png);
        HookSide.screenshot(activity.getWindow().getDecorView(), 1080, 2400, out);
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Twenty rounds of idling the main looper with a 50 ms sleep between them, about one second,
     * so work posted from other threads reaches the main looper.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Taps the row, ticks the items in its dialog (those not ticked yet) and confirms. */
    private static void choose(MainActivity activity, String key, int... items) throws InterruptedException {
        activity.findViewById(R.id.settings_container).findViewWithTag(key).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int item : items) {
            if (!dialog.getListView().isItemChecked(item)) {
                Shadows.shadowOf(dialog).clickOnItem(item);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Switch is tested before TextView because Switch is a TextView subclass. Otherwise switches
     * would print their label instead of their state.
     */
    private static void print(View view, String indent) {
        if (view instanceof Switch) {
            System.out.println(indent + "[" + (((Switch) view).isChecked() ? "on " : "off") + "]"
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

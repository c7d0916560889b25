package examples;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The module app's start (README): the framework is running with the target (9.6.13) installed
 * and in scope, and MainActivity starts under Robolectric, its host. Prints what the page shows and writes a
 * screenshot to target/module-app.png. Then it opens the home customize page, hides two home blocks,
 * keeps one top channel and two bottom tabs, and saves the remote "config" group to
 * target/remote-config.json for the hook side's start.
 * Run: mvn -q test -Dtest=ModuleAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleAppStart {

    /** The remote "config" group as this start leaves it; the hook side's start reads it. */
    public static final File REMOTE_CONFIG = new File("target/remote-config.json");

    @Test
    public void start() throws Exception {
        PackageInfo target = new PackageInfo();
        target.packageName = RaldeToModule.TARGET_PACKAGE;
        target.versionName = "9.6.13";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(target);
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.findViewById(R.id.settings_container), "");
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/module-app.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());

        // Home customization, as a user would: hide two home blocks, keep one channel and two tabs.
        activity.findViewById(R.id.settings_container).findViewWithTag("page_home_customize").performClick();
        idle();
        choose(activity, "home_blocks_filter", 1, 4);
        choose(activity, "top_channels_keep", 2);
        choose(activity, "bottom_nav_keep", 2, 3);
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.currentFragment.getView(), "");
        SharedPreferences remote = framework.getRemotePreferences("config");
        System.out.println("remote config: home_blocks_filter=" + remote.getStringSet("home_blocks_filter", null)
                + " top_channels_keep=" + remote.getStringSet("top_channels_keep", null)
                + " bottom_nav_keep=" + remote.getStringSet("bottom_nav_keep", null));
        HookSide.saveRemote(remote, REMOTE_CONFIG);
        System.out.println("saved for the hook side's start: " + REMOTE_CONFIG.getAbsolutePath());
        controller.pause().stop().destroy();
        framework.stop();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Taps the row, ticks the items in its dialog and confirms. */
    private static void choose(MainActivity activity, String key, int... items) throws InterruptedException {
        activity.findViewById(R.id.settings_container).findViewWithTag(key).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int item : items) {
            Shadows.shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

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

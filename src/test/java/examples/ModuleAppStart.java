package examples;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.raldeto.app.MainActivity;
import com.raldeto.app.RaldeToModule;

import io.github.libxposed.framework.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The module app's start (README): the framework is running with the target (9.6.13) installed
 * and in scope, and MainActivity starts under Robolectric, its host. Prints what the page shows and writes a
 * screenshot to target/module-app.png.
 * Run: mvn -q test -Dtest=ModuleAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleAppStart {

    @Test
    public void start() throws Exception {
        PackageInfo target = new PackageInfo();
        target.packageName = RaldeToModule.TARGET_PACKAGE;
        target.versionName = "9.6.13";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(target);
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("page: " + activity.currentFragment.getClass().getSimpleName());
        print(activity.findViewById(io.github.yigenhuobah.raldeto.R.id.settings_container), "");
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
        controller.pause().stop().destroy();
        framework.stop();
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

package examples;

import app.hook.HookTarget;

import com.raldeto.app.RaldeToModule;

import io.github.libxposed.framework.XposedFramework;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hook side's start (README): the framework's part and no more. The framework binds and the
 * module app's side writes some switches; then the framework loads the module into the target's
 * process, delivers the target package, and the module's log is printed.
 * Run: mvn -q test -Dtest=HookSideStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HookSideStart {

    @Test
    public void start() {
        XposedFramework framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                service.getRemotePreferences("config").edit()
                        .putBoolean(HookTarget.SPLASH_AD.key, false)
                        .putBoolean(HookTarget.DARK_MODE.key, true)
                        .putString(HookTarget.LAUNCH_DIALOG.key, "unreadable")
                        .commit();
                System.out.println("module app wrote: " + service.getRemotePreferences("config").getAll());
            }

            @Override
            public void onServiceDied(XposedService service) {
            }
        });

        framework.loadModule(new RaldeToModule(), RaldeToModule.TARGET_PACKAGE);
        framework.packageReady(RaldeToModule.TARGET_PACKAGE, RaldeToModule.class.getClassLoader());

        System.out.println("module log:");
        for (String line : framework.logLines()) {
            System.out.println("  " + line.split("\n")[0]);
        }
        framework.stop();
    }
}

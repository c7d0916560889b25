/*
 * Tests the mine-page background from picking to display, under Robolectric with native graphics
 * so that real pixels can be read back. In the module app, the home customize page sends an
 * open-document request, scales the result, saves it to mine_background.jpg and enables the clear
 * entry. On the hook side, started with the MINE_BACKGROUND switch, the saved image is injected
 * into the target's mine page. The injected view is removed after the files are deleted, and the
 * image is reloaded only when the external copy changes. Each test starts its own controller,
 * framework or hook side, and close() stops whichever of them were set.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import app.hook.HomeCustomizeFragment;
import app.hook.HookTarget;
import app.hook2.MineBackgroundHelper;

import com.netease.cloudmusic.fragment.MyMusicFragmentV4;
import com.netease.cloudmusic.fragment.MyMusicProxyFragment;
import com.netease.cloudmusic.meta.virtual.UserBackgroundInfo;

import io.github.libxposed.framework.XposedFramework;
import io.github.yigenhuobah.raldeto.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

/** The mine-page background: picked and cleared in the module app, shown behind the target's mine page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineBackgroundTest {

    /**
     * Application context: the saved file, the temporary pictures and the import helpers all
     * resolve their paths against its files and cache directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private XposedFramework framework;
    private ActivityController<MainActivity> controller;
    private HookSide side;

    /**
     * A field stays null unless a test started it, so only what was started gets stopped; the
     * activity is taken through pause, stop and destroy in lifecycle order.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (framework != null) {
            framework.stop();
        }
        if (side != null) {
            side.stop();
        }
    }

    /**
     * The file the module app writes the scaled background to; tests decode it or check that it no
     * longer exists.
     */
    private File saved() {
        return new File(context.getFilesDir(), "mine_background.jpg");
    }

    /** The module app on its home customize page, with the target installed and the framework bound. */
    private HomeCustomizeFragment homeCustomize() {
        // The target is installed and the framework bound before MainActivity is set up. The first
        // wait keeps the click from happening before the home customize entry exists, and the
        // second keeps the cast from running before that fragment is current.
        HookSide.installTarget(context);
        framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View container = activity.findViewById(R.id.settings_container);
        HookSide.await(() -> container.findViewWithTag("page_home_customize") != null);
        container.findViewWithTag("page_home_customize").performClick();
        HookSide.await(() -> activity.currentFragment instanceof HomeCustomizeFragment);
        return (HomeCustomizeFragment) activity.currentFragment;
    }

    /** Taps "pick" and hands the picker's result to the page. */
    private void pick(HomeCustomizeFragment page, Uri picked) {
        // The click must start an ACTION_OPEN_DOCUMENT request; its result is then handed straight
        // back with request code 1001, RESULT_OK and the picked Uri as data.
        page.getView().findViewWithTag("mine_bg_pick").performClick();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        page.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void aPickedImageIsStoredWithinTheLimits() throws Exception {
        HomeCustomizeFragment page = homeCustomize();
        // A 3000 by 1000 picture whose left side is red and right side blue, as the pixel checks
        // below confirm.
        pick(page, HookSide.picture(context, 3000, 1000, Color.RED, Color.BLUE));
        HookSide.await(() -> "背景已保存".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap stored;
        try (FileInputStream in = new FileInputStream(saved())) {
            stored = BitmapFactory.decodeStream(in);
        }
        // The stored size shows the limit: the width of 3000 comes down to 1440, a factor of 0.48,
        // and the height follows at 1000 × 0.48 = 480, so the aspect ratio is kept.
        assertEquals(1440, stored.getWidth());
        assertEquals(480, stored.getHeight());
        // nearest reduces each pixel to pure red or blue so JPEG noise cannot fail the check;
        // x=100 lies in the left half and x=1300 in the right half of the 1440 width.
        assertEquals(Color.RED, nearest(stored.getPixel(100, 240)));
        assertEquals(Color.BLUE, nearest(stored.getPixel(1300, 240)));
        HookSide.await(() -> page.findPreference("mine_bg_clear").enabled);
    }

    @Test
    public void anUnreadableImageSaysItFailed() throws Exception {
        HomeCustomizeFragment page = homeCustomize();
        // The name ends in .png but the contents are text, so the failure has to come from
        // decoding and not from the extension, and no file may be written.
        File text = File.createTempFile("notes", ".png", context.getCacheDir());
        Files.write(text.toPath(), "not an image".getBytes());
        pick(page, Uri.fromFile(text));
        HookSide.await(() -> "背景设置失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved().exists());
    }

    @Test
    public void clearingAfterTheConfirmRemovesTheSavedFiles() throws Exception {
        HomeCustomizeFragment page = homeCustomize();
        pick(page, HookSide.picture(context, 40, 20, Color.RED, Color.BLUE));
        // Waiting for both the file and the enabled clear entry keeps the clear click from landing
        // before the save has finished.
        HookSide.await(() -> saved().exists() && page.findPreference("mine_bg_clear").enabled);
        // Clearing asks for confirmation first; only the positive button of the latest dialog goes
        // on to delete.
        page.getView().findViewWithTag("mine_bg_clear").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HookSide.await(() -> "已清除背景".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved().exists());
        // The helper in app.hook must also find no saved image, so the page and the helper agree
        // that nothing is left.
        assertNull(app.hook.MineBackgroundHelper.findSavedImage(context));
    }

    /**
     * Picks whichever of pure red or pure blue has the larger channel; for example (200, 0, 30)
     * becomes red, and a tie goes to blue.
     */
    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    /**
     * Prepares device storage, starts the hook side with only MINE_BACKGROUND set to on, creates
     * its activity, and keeps the side in the field so close() stops it.
     */
    private HookSide hookSide(boolean on) throws Exception {
        HookSide.deviceStorage();
        side = HookSide.start(Collections.singletonMap(HookTarget.MINE_BACKGROUND.key, on));
        side.createActivity();
        return side;
    }

    @Test
    public void theMinePageShowsThePickedImage() throws Exception {
        // The image is imported in both rounds, so the off round shows that the switch alone keeps
        // the injection out.
        for (boolean on : new boolean[] {true, false}) {
            HookSide.deviceStorage();
            assertTrue(app.hook.MineBackgroundHelper.importMineBackground(context, HookSide.picture(context, 40, 20, Color.RED, Color.BLUE)));
            HookSide s = hookSide(on);
            MyMusicFragmentV4 page = s.openMinePage().mine;
            if (on) {
                // The view is injected asynchronously. Its bitmap keeps the picture's layout, with
                // red at x=5 and blue at x=35 of the 40-pixel width, and the header image stays
                // fully opaque.
                HookSide.await(() -> HookSide.injected(page) != null);
                Bitmap shown = ((BitmapDrawable) HookSide.injected(page).getDrawable()).getBitmap();
                assertEquals(Color.RED, nearest(shown.getPixel(5, 10)));
                assertEquals(Color.BLUE, nearest(shown.getPixel(35, 10)));
                assertEquals(1f, page.view.findViewById(MyMusicFragmentV4.HEADER_IMAGE_ID).getAlpha(), 0f);
            } else {
                assertNull(HookSide.injected(page));
            }
            assertEquals(on, page.fullScreen);
            assertEquals(on, s.call(new MyMusicProxyFragment(), "kc"));
            // The field is cleared after this stop so that close() does not stop the same side a
            // second time.
            s.stop();
            side = null;
        }
    }

    @Test
    public void afterAClearTheInjectedViewsGo() throws Exception {
        HookSide.deviceStorage();
        assertTrue(app.hook.MineBackgroundHelper.importMineBackground(context, HookSide.picture(context, 40, 20, Color.RED, Color.BLUE)));
        HookSide s = hookSide(true);
        MyMusicFragmentV4 page = s.openMinePage().mine;
        HookSide.await(() -> HookSide.injected(page) != null);
        // The jpg, the tmp file, the external copy, a null entry and a backup path are all passed
        // in, and the test goes on past the null entry.
        app.hook.MineBackgroundHelper.deleteMineFiles(saved(), new File(context.getFilesDir(), "mine_background.tmp"),
                app.hook.MineBackgroundHelper.getExternalImageFile(context), null, new File(context.getFilesDir(), "x.bak"));
        // Deleting the files changes nothing on screen by itself; the next onResume of the
        // background part removes the injected view, and restyled rising above zero shows the page
        // was styled again.
        s.call(page.background, "onResume");
        HookSide.await(() -> HookSide.injected(page) == null);
        assertTrue(page.restyled > 0);
    }

    @Test
    public void aChangedImageIsReloadedAndAnUnchangedOneIsNot() throws Exception {
        HookSide.deviceStorage();
        assertTrue(app.hook.MineBackgroundHelper.importMineBackground(context, HookSide.picture(context, 40, 20, Color.RED, Color.BLUE)));
        HookSide s = hookSide(true);
        MyMusicFragmentV4 page = s.openMinePage().mine;
        HookSide.await(() -> HookSide.injected(page) != null);
        // The first decoded bitmap is kept so that object identity, not pixel content, shows
        // whether a reload happened.
        Bitmap first = MineBackgroundHelper.cachedBitmap;
        // With nothing changed, onResume runs the external check. Once externalCheckInFlight
        // drops, no change may be logged and the very same bitmap must still be cached.
        s.call(page.background, "onResume");
        HookSide.await(() -> !MineBackgroundHelper.externalCheckInFlight.get());
        assertFalse(s.logged("external background source changed"));
        assertTrue(first == MineBackgroundHelper.cachedBitmap);
        File external = app.hook.MineBackgroundHelper.getExternalImageFile(context);
        // After an all-blue import, the external file's modification time is pushed 5000 ms
        // forward so it clearly differs from the one seen at the first load.
        assertTrue(app.hook.MineBackgroundHelper.importMineBackground(context, HookSide.picture(context, 40, 20, Color.BLUE, Color.BLUE)));
        assertTrue(external.setLastModified(external.lastModified() + 5000));
        s.call(page.background, "onResume");
        // The wait needs both a new cached bitmap and a re-injected view; the EN-01 line is then
        // logged and the left pixel reads blue.
        HookSide.await(() -> MineBackgroundHelper.cachedBitmap != first && HookSide.injected(page) != null);
        assertTrue(s.logged("EN-01 external background source changed, reloading"));
        assertEquals(Color.BLUE, nearest(((BitmapDrawable) HookSide.injected(page).getDrawable()).getBitmap().getPixel(5, 10)));
    }

    @Test
    public void withoutSharedStorageTheImageComesFromTheModulesProvider() throws Exception {
        // deviceStorage() is not prepared in this test, so there is no external file and the image
        // has to reach the page without shared storage.
        assertTrue(app.hook.MineBackgroundHelper.importMineBackground(context, HookSide.picture(context, 40, 20, Color.RED, Color.BLUE)));
        assertNull(app.hook.MineBackgroundHelper.getExternalImageFile(context));
        side = HookSide.start(Collections.singletonMap(HookTarget.MINE_BACKGROUND.key, true));
        side.createActivity();
        // The target's own MainActivity is built directly, and the background part's e is called
        // with a UserBackgroundInfo of validType 4 before the test waits for the injection.
        MyMusicFragmentV4 page = Robolectric.buildActivity(com.netease.cloudmusic.activity.MainActivity.class).setup().get().mine;
        UserBackgroundInfo info = new UserBackgroundInfo();
        info.validType = 4;
        side.call(page.background, "e", info);
        HookSide.await(() -> HookSide.injected(page) != null);
        // needsRefresh is left set on this path, and the right half of the shown image still reads
        // blue.
        assertTrue(MineBackgroundHelper.needsRefresh);
        assertEquals(Color.BLUE, nearest(((BitmapDrawable) HookSide.injected(page).getDrawable()).getBitmap().getPixel(35, 10)));
    }

    @Test
    public void theHookSideSamplesALargeImageDown() throws Exception {
        // A 3000 by 6000 image decodes to 1500 by 3000, half in each dimension, so
        // decodeBitmapFromFile samples a large image down.
        Bitmap large = Bitmap.createBitmap(3000, 6000, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("large", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            large.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = MineBackgroundHelper.decodeBitmapFromFile(file);
        assertNotNull(decoded);
        assertEquals(1500, decoded.getWidth());
        assertEquals(3000, decoded.getHeight());
    }
}

/*
 * Opens ActivityMediaEdit under Robolectric with a MediaSource in the "bean" extra and drains the
 * main looper before checking anything. Helpers tap a view or a list item and then drain the
 * looper again. The tests cover how a photo differs from a video in the preview and player, the
 * canvas panel's ratio and background, and blur filters replacing one another on the preview's GL
 * thread. They also cover the back-press quit popup and its ad. Checks of work done on the GL
 * thread poll with short sleeps, because draining the looper does not run it.
 */
package com.pelvenia.color.paint.filto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.viewmodel.EventViewModel;
import com.pelvenia.color.paint.filto.bean.MediaSource;
import app.ads.core.NativeAdManager;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.pelvenia.color.paint.filto.view.ViewNativeAdHolder;
import java.lang.reflect.Field;
import org.robolectric.android.controller.ActivityController;
import com.pelvenia.color.paint.filto.media.VideoView;
import com.video.editor.filto.cn.R;
import gpu.filter.BlurFilter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor opened with a photo or a video, its canvas panel, and its quit popup. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMediaEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity to resumed, and the extra idle runs whatever the start posted to
     * the main looper.
     */
    private ActivityMediaEdit open(MediaSource source) {
        ActivityMediaEdit editor = Robolectric.buildActivity(ActivityMediaEdit.class,
            new Intent(app, ActivityMediaEdit.class).putExtra("bean", source)).setup().get();
        idle();
        return editor;
    }

    /**
     * The PNG is 60x30, so the editor should read a 2:1 ratio from the file itself; the
     * MediaSource passes -1 for both width and height.
     */
    private MediaSource photo() throws Exception {
        File file = new File(app.getCacheDir(), "edit.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new MediaSource(file.getPath(), "photo", 0, 0, -1, -1, 0, "normal");
    }

    /**
     * idle() runs everything queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ActivityMediaEdit editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /**
     * A RecyclerView binds no items until it is measured and laid out, and
     * findViewHolderForAdapterPosition returns null until then, so the list gets an exact 2000x200
     * layout first.
     */
    private static void clickItem(ActivityMediaEdit editor, int listId, int position) {
        RecyclerView list = editor.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void aPhotoGoesToThePreviewAsAnImage() throws Exception {
        ActivityMediaEdit editor = open(photo());
        VideoView preview = editor.findViewById(R.id.vv_media);
        assertEquals(1, preview.getSourceType());
        // A photo gets no player, and the trim button is gone.
        assertNull(editor.getPlayer());
        assertEquals(View.GONE, editor.findViewById(R.id.tv_edit_trim).getVisibility());
        // The canvas takes the photo's own 2:1 ratio (its size is read from the file, not the store's -1).
        assertEquals(2f, preview.getLayoutParams().width / (float) preview.getLayoutParams().height, 0.02f);
    }

    @Test
    public void aVideoPlaysIntoThePreviewSurface() {
        // The test creates no clip file; the MediaSource carries a 3000 duration at 320x240.
        ActivityMediaEdit editor = open(new MediaSource(new File(app.getCacheDir(), "clip.mp4").getPath(),
            "video", 0, 3000, 320, 240, 0, "normal"));
        VideoView preview = editor.findViewById(R.id.vv_media);
        assertEquals(0, preview.getSourceType());
        assertNotNull(editor.getPlayer());
        // Playback must already be requested right after opening.
        assertTrue(editor.getPlayer().getPlayer().getPlayWhenReady());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_edit_trim).getVisibility());
        // The player's position reaches the panels and the preview's frame time.
        editor.onPosition(1_500_000L);
        assertEquals(1_500_000L, preview.getFrameTimeUs());
        // A panel's event reaches the player through the activity's PlayerEventHandler.
        new ViewModelProvider(editor).get(EventViewModel.class).sendEvent(null, "event_pause_media");
        assertFalse(editor.getPlayer().getPlayer().getPlayWhenReady());
    }

    @Test
    public void aRatioAndABackgroundColourReachThePreview() throws Exception {
        ActivityMediaEdit editor = open(photo());
        VideoView preview = editor.findViewById(R.id.vv_media);
        click(editor, R.id.tv_edit_canvas);
        clickItem(editor, R.id.rv_ratio, 1); // "1:1"
        assertTrue(preview.getLayoutParams().width > 0);
        // The 1:1 ratio item must give a square, non-empty preview.
        assertEquals(preview.getLayoutParams().width, preview.getLayoutParams().height);

        click(editor, R.id.tv_title_bg);
        clickItem(editor, R.id.rl_bg, 2); // "000000"
        // The colour is set on the GL thread.
        for (int i = 0; i < 100 && preview.getBgR() != 0f; i++) Thread.sleep(20);
        // The loop allows up to 100 waits of 20 ms for the colour to arrive.
        assertEquals(0f, preview.getBgR(), 0f);
        assertEquals(0f, preview.getBgB(), 0f);
        // A plain colour background leaves no blur filter set.
        assertNull(preview.getBlurFilter());

        // Tapping the canvas button again closes the panel.
        click(editor, R.id.tv_edit_canvas);
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("canvas").isHidden());
    }

    /**
     * This polls for up to 2 s (100 x 20 ms) and returns whatever is current then; on a timeout
     * that is still old, so the caller's assertions fail.
     */
    private static BlurFilter awaitBlurOtherThan(VideoView preview, BlurFilter old) throws Exception {
        for (int i = 0; i < 100 && preview.getBlurFilter() == old; i++) Thread.sleep(20);
        return preview.getBlurFilter();
    }

    @Test
    public void aBlurBackgroundIsDrawnOnlyOnceReadyAndReplacesTheOldOne() throws Exception {
        VideoView preview = open(photo()).findViewById(R.id.vv_media);
        CountDownLatch glBusy = new CountDownLatch(1);
        // The task blocks the GL thread on the latch, so the blur setup queued by applyBackground
        // waits behind it.
        preview.runOnGlThread(() -> {
            try { glBusy.await(); } catch (InterruptedException ignored) { }
        });
        try {
            preview.applyBackground("blur", 0);
            // The GL thread, still drawing, sees no blur until it has set one up.
            assertNull(preview.getBlurFilter());
        } finally {
            // Releasing the latch in finally keeps the GL thread from staying blocked if the null
            // check fails.
            glBusy.countDown();
        }
        BlurFilter first = awaitBlurOtherThan(preview, null);
        assertTrue(first.isInitialized());

        // A second blur request must install a new filter, which awaitBlurOtherThan waits for.
        preview.applyBackground("blur", 0);
        assertNotNull(awaitBlurOtherThan(preview, first));
        assertFalse(first.isInitialized()); // destroyed
    }

    @Test
    public void theQuitPopupsAdIsDestroyedWithTheEditor() throws Exception {
        // Native ads are switched on before the editor is built, so it has a back ad to load.
        NativeAdManager.INSTANCE.updateNativeEnabled(app);
        ActivityController<ActivityMediaEdit> controller = Robolectric.buildActivity(ActivityMediaEdit.class,
            new Intent(app, ActivityMediaEdit.class).putExtra("bean", photo())).setup();
        idle(); // the back ad loads
        controller.get().onBackPressed();
        View quit = shadowOf(app).getLatestPopupWindow().getContentView();
        // The quit popup's ad holder must hold the loaded ad.
        TTNativeExpressAd ad = ((ViewNativeAdHolder) quit.findViewById(R.id.fl_edit_quit_ad_holder)).getNativeAd();
        assertNotNull(ad);
        quit.findViewById(R.id.tv_cancel).performClick();
        // Back again before the next ad has loaded: the popup shows the same ad.
        controller.get().onBackPressed();
        // The full teardown must destroy the ad that the popup still shows.
        controller.pause().stop().destroy();
        // The ad object's private boolean destroyed is read by reflection.
        Field destroyed = ad.getClass().getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(ad));
    }

    @Test
    public void backAsksBeforeQuittingThenGoesHome() throws Exception {
        ActivityMediaEdit editor = open(photo());
        editor.onBackPressed();
        PopupWindow quit = shadowOf(app).getLatestPopupWindow();
        assertTrue(quit.isShowing());
        quit.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(quit.isShowing());
        // Cancelling closes the popup and keeps the editor open.
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_quit).performClick();
        // Quitting starts ActivitySplash and finishes the editor.
        Intent home = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), home.getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }
}

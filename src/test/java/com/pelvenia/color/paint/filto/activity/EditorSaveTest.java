/*
 * Exercises saving from the media editor under Robolectric against a fake media store. A content
 * provider registered under the media authority records, in a static list, each path the scanner
 * hands over. The helpers poll that list while idling the main looper until the exporter's
 * background thread and the scan have finished. Photo tests open a small red PNG and check the
 * saved file's folder, signature and watermark flag. The video test feeds in a fake one-second
 * track and waits for the preview to share its EGL context before exporting. Further tests cover
 * mime types, a scan that completes synchronously, and the pro dialog.
 */
package com.pelvenia.color.paint.filto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.display.util.DisplayMetricsUtil;
import com.pelvenia.color.paint.filto.utils.SingleMediaScanner;
import com.pelvenia.color.paint.filto.view.MaxHeightPlayerView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.PopupWindow;
import app.media.thumbnail.AppUtils;
import app.prefs.AppInfo;
import com.pelvenia.color.paint.filto.StartApp;
import com.pelvenia.color.paint.filto.bean.MediaSource;
import com.pelvenia.color.paint.filto.media.VideoView;
import com.video.editor.filto.cn.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Saving from the editor: the save button, the watermark hint's reward video, the pro dialog. */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest {
    /**
     * Static because Robolectric creates the provider instance, which has no reference to the test
     * object; the copy-on-write list lets the scan's thread append while the test thread polls.
     * Saving tests clear it first, so index 0 is their own file.
     */
    static final List<String> scanned = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's media store, as far as the media scanner calls it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The scanner passes the file path as the call's argument; recording it is how the tests
         * learn that a scan happened and for which file.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { scanned.add(arg); return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations return null or 0 because the tests depend only on call.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityMediaEdit openPhoto() throws Exception {
        scanned.clear();
        // Registered under the media store's authority so the scanner's calls reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 64×48 solid red bitmap is written as PNG (PNG ignores the quality value) so the editor
        // has a real file to decode; 64 and 48 are passed again as the source's size.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaSource source = new MediaSource(photo.getPath(), "photo", 0, 0, 64, 48, 0, "normal");
        // The source travels in the "bean" extra; the idle afterwards lets work posted during
        // opening run, including the hint popup that the reward test reads.
        ActivityMediaEdit editor = Robolectric.buildActivity(ActivityMediaEdit.class,
            new Intent(app, ActivityMediaEdit.class).putExtra("bean", source)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Waits for the exporter's thread and the media scan; returns the saved file. */
    private File awaitScanned(ActivityMediaEdit editor) throws Exception {
        // Polls at most 600 times with 50 ms sleeps, about 30 s, idling the main looper each time
        // so callbacks posted back from the background thread can run; if nothing was scanned by
        // then, get(0) throws and the test fails.
        for (int i = 0; i < 600 && scanned.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        File saved = new File(editor.getSavedPath());
        // Compared in canonical form because that is the form the recorded path takes.
        assertEquals(saved.getCanonicalPath(), scanned.get(0));
        return saved;
    }

    /**
     * Reads only the first four bytes and compares them with the start of the PNG file signature;
     * a file shorter than four bytes already fails the read-count check.
     */
    private static void assertPng(File saved) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    private boolean watermarkLeftOut(ActivityMediaEdit editor) {
        // The exporter's paused flag is what these tests treat as the watermark being left out:
        // false after a plain save, true after the reward video.
        return ((VideoView) editor.findViewById(R.id.vv_media)).getMediaSaveUtil().getPaused();
    }

    @Test
    public void saveWritesPngIntoExportFolderAndScansIt() throws Exception {
        ActivityMediaEdit editor = openPhoto();
        editor.findViewById(R.id.tv_edit_save).performClick();

        File saved = awaitScanned(editor);
        assertPng(saved);
        assertTrue(saved.getName().endsWith(".png"));
        // Exports land in a folder named Filto.
        assertEquals("Filto", saved.getParentFile().getName());
        assertFalse(watermarkLeftOut(editor));
    }

    @Test
    public void scansTakeStandardMimeTypes() {
        // The mime type follows the file extension.
        assertEquals("image/jpeg", AppUtils.getMimeType("a.jpg"));
        assertEquals("image/png", AppUtils.getMimeType("a.png"));
    }

    @Test
    public void rewardVideoSavesWithoutWatermark() throws Exception {
        ActivityMediaEdit editor = openPhoto();
        PopupWindow hint = shadowOf(app).getLatestPopupWindow();
        // The hint popup shown on opening offers a reward option; clicking it opens a second popup
        // whose action button runs the reward flow and then the save.
        hint.getContentView().findViewById(R.id.fl_edit_pro_sub_reward).performClick();
        PopupWindow reward = shadowOf(app).getLatestPopupWindow();
        reward.getContentView().findViewById(R.id.tv_reward_action).performClick();

        assertPng(awaitScanned(editor));
        assertTrue(watermarkLeftOut(editor));
        // The hint is dismissed once the reward save has run.
        assertFalse(hint.isShowing());
    }

    /** A video goes through the exporter on the EGL context that the preview hands over once shown. */
    @Test
    @Config(shadows = StartApp.WindowEgl.class)
    public void videoSaveExportsOnThePreviewsContextAndClosesTheProgress() throws Exception {
        scanned.clear();
        // Registered here again because this test does not go through openPhoto.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String clip = new File(app.getCacheDir(), "clip.mp4").getPath();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // KEY_DURATION is in microseconds, so 1_000_000 is one second; the 512 zero bytes are the
        // track's sample data.
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), video, new byte[512]);
        MediaSource source = new MediaSource(clip, "video", 0, 1000, 320, 240, 0, "normal");
        ActivityMediaEdit editor = Robolectric.buildActivity(ActivityMediaEdit.class,
            new Intent(app, ActivityMediaEdit.class).putExtra("bean", source)).setup().get();
        // Before the preview has its surface there is no context to export on: the save fails and
        // its progress closes.
        editor.findViewById(R.id.tv_edit_save).performClick();
        // Idling lets the failed save close its progress before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.getProgressDialog().isShowing());

        // Surfaces are given to the views under the decor view so the preview's onSurfaceCreated
        // can run.
        StartApp.giveSurfaces(editor.getWindow().getDecorView(), new HashSet<>());
        // The preview's GL thread hands its context to the exporter in onSurfaceCreated: wait for it.
        Object exporter = ((VideoView) editor.findViewById(R.id.vv_media)).getMediaSaveUtil();
        // Reads the exporter's private shareContext by reflection up to 200 times at 50 ms
        // intervals, about 10 s, before the second save is tried.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(exporter, "shareContext") == null; i++) Thread.sleep(50);
        editor.findViewById(R.id.tv_edit_save).performClick();
        // With a context available, the progress shows as soon as save is clicked.
        assertTrue(editor.getProgressDialog().isShowing());

        File saved = awaitScanned(editor);
        // Robolectric's encoder gets nothing from its input surface: the muxer makes the file, empty.
        assertTrue(saved.getName().endsWith(".mp4") && saved.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // 100%, its animation, then closed
        assertFalse(editor.getProgressDialog().isShowing());
    }

    @Test
    public void aScanThatCompletesAtOnceRunsItsCallback() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        SingleMediaScanner scanner = new SingleMediaScanner(app);
        // The connection is replaced by one that reports itself connected and completes inside
        // scanFile, so completion arrives before scan returns.
        scanner.connection = new MediaScannerConnection(app, scanner) {
            @Override public boolean isConnected() { return true; }
            @Override public void scanFile(String path, String mimeType) { scanner.onScanCompleted(path, null); }
        };
        // A one-element array lets the lambda set the flag.
        boolean[] ran = {false};
        scanner.scan(new File(app.getCacheDir(), "photo.png").getPath(), () -> ran[0] = true);
        // Checked without idling the looper: the callback must have run during scan itself.
        assertTrue(ran[0]);
    }

    @Test
    public void unlockDialogTakesAPlanAndStaysUnpaid() throws Exception {
        ActivityMediaEdit editor = openPhoto();
        // The click count lives in a shared instance, so the test compares against its value
        // before the click rather than against a fixed number.
        int clicks = AppInfo.Companion.getInstance().getPurchaseBtnClickCount();
        editor.showUnlockDialog();
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        // A weekly plan is selected before the buy button is pressed.
        pro.findViewById(R.id.ll_sub_week).performClick();
        pro.findViewById(R.id.fl_sub_action).performClick();

        // No billing: the buy button reaches the editor, nothing is bought, the dialog stays.
        assertEquals(clicks + 1, AppInfo.Companion.getInstance().getPurchaseBtnClickCount());
        assertTrue(pro.isShowing());

        // A touch during one of its steps halts the self-scrolling strip.
        RecyclerView strip = pro.findViewById(R.id.rv_sub_auto_scroll);
        // smoothScrollBy starts a 20 px horizontal step, and the down and up touches arrive while
        // it is running.
        strip.smoothScrollBy(20, 0);
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, strip.getScrollState());

        // Its player view keeps to 258 dp where a parent leaves the height open.
        MaxHeightPlayerView player = new MaxHeightPlayerView(pro.getContext());
        // The child asks for 2000 px under an UNSPECIFIED height, so the expected height is the
        // 258 dp limit converted to pixels by the same helper, not the child's height.
        player.addView(new View(pro.getContext()), new FrameLayout.LayoutParams(-1, 2000));
        player.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals((int) DisplayMetricsUtil.INSTANCE.dpToPx(258f), player.getMeasuredHeight());
        // Cancel closes the dialog.
        pro.findViewById(R.id.iv_sub_cancel).performClick();
        assertFalse(pro.isShowing());
    }
}

/*
 * Robolectric tests that drive the media editor activity through its filter, effect, canvas and
 * trim panels with real clicks and touch events, then check the player, preview and view-model
 * state. A local backend, started once per class, supplies the server data. Small helpers open the
 * editor on a generated 64x48 image, pump the main looper, wait on conditions and tap list rows.
 * The download tests point a filter at a throwaway loopback HTTP server that serves a hand-built
 * zip.
 */
package app.editor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.adapter.EffectAdapter;
import app.editor.viewmodel.DurationViewModel;
import app.editor.viewmodel.EffectViewModel;
import app.editor.viewmodel.EventViewModel;
import app.media.thumbnail.AppUtils;
import app.prefs.BaseConfig;
import backend.BackendServer;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.pelvenia.color.paint.filto.activity.ActivityMediaEdit;
import com.pelvenia.color.paint.filto.bean.Content;
import com.pelvenia.color.paint.filto.bean.Item;
import com.pelvenia.color.paint.filto.bean.MediaSource;
import com.pelvenia.color.paint.filto.component.ExoPlayerWrapper;
import com.pelvenia.color.paint.filto.media.VideoView;
import com.pelvenia.color.paint.filto.view.ViewMediaClip;
import com.sun.net.httpserver.HttpServer;
import com.video.editor.filto.cn.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The editor's filter, effect and trim panels, from the editor's buttons down to the preview and player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPanelsTest {
    /**
     * The Robolectric test application; its cache directory holds the generated media file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend and media URLs both point to the same local server and are set before any
        // activity is built.
        String url = BackendServer.start();
        System.setProperty("backend.url", url);
        System.setProperty("media.url", url);
    }

    private ActivityMediaEdit open(String type, long duration) throws Exception {
        // The file name follows the type, but both kinds are written as the same PNG bitmap.
        File media = new File(app.getCacheDir(), "video".equals(type) ? "clip.mp4" : "photo.png");
        try (FileOutputStream out = new FileOutputStream(media)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 64 and 48 match the bitmap written above. The trim test's 10_000 duration is shown as
        // 00:10, so durations are in milliseconds.
        MediaSource source = new MediaSource(media.getPath(), type, 0, duration, 64, 48, 0, "normal");
        ActivityMediaEdit editor = Robolectric.buildActivity(ActivityMediaEdit.class,
            new Intent(app, ActivityMediaEdit.class).putExtra("bean", source)).setup().get();
        // A short idle lets posted startup work run before the test touches any views.
        idle(20);
        return editor;
    }

    private static void idle(long ms) {
        // idleFor advances the looper's virtual clock and runs the tasks that fall due, without
        // sleeping in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while the network, IO and GL threads work, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances 20 ms of looper time and sleeps 20 ms of real time for the
        // background threads. After 300 rounds, about 6 real seconds, the wait stops and the
        // assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(20);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which ends
        // in a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a node of the filter page (taps closer than 350 ms are dropped by the page). */
    private static void tap(RecyclerView list, BaseNode node) throws InterruptedException {
        // 400 ms of real time is above the page's 350 ms gap, so back-to-back taps are not
        // dropped.
        Thread.sleep(400);
        EffectAdapter adapter = (EffectAdapter) list.getAdapter();
        // Adapter data positions exclude the headers, so the header count is added to reach the
        // row's list position.
        row(list, adapter.getHeaderLayoutCount() + adapter.getItemPosition(node)).performClick();
        idle(20);
    }

    /** Opens the filter panel, waits for the first category's page and expands a group with a server-only filter. */
    private RecyclerView openFilterGroup(ActivityMediaEdit editor) throws Exception {
        BaseConfig.Companion.setServerDataTimeStamp(0L);
        editor.findViewById(R.id.tv_edit_filter).performClick();
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            Fragment panel = editor.getSupportFragmentManager().findFragmentByTag("filter");
            // The panel is found by the tag "filter" and its first page by "f0". Either may still
            // be missing while being created, so nulls count as not ready.
            Fragment page = panel == null ? null : panel.getChildFragmentManager().findFragmentByTag("f0");
            list[0] = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rl_filter_sub);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 1;
        });
        EffectAdapter adapter = (EffectAdapter) list[0].getAdapter();
        for (BaseNode node : new ArrayList<>(adapter.getData())) {
            // A group qualifies when any of its contents is not a local resource and so has to
            // come from the server.
            if (node instanceof Item && ((Item) node).getContent().stream().anyMatch(c -> !c.isLocalRes())) {
                tap(list[0], node);
                return list[0];
            }
        }
        throw new AssertionError("no group with a server filter");
    }

    private static Content serverFilter(RecyclerView list) {
        // Returns the first non-local content shown as its own row; such a row exists only once a
        // group has been expanded.
        for (BaseNode node : ((EffectAdapter) list.getAdapter()).getData()) {
            if (node instanceof Content && !((Content) node).isLocalRes()) return (Content) node;
        }
        throw new AssertionError("group not expanded");
    }

    @Test
    public void chosenFilterIsDownloadedUnzippedAndAppliedThenRemoved() throws Exception {
        ActivityMediaEdit editor = open("photo", 0);
        VideoView video = editor.findViewById(R.id.vv_media);
        RecyclerView list = openFilterGroup(editor);
        Content filter = serverFilter(list);
        EffectAdapter adapter = (EffectAdapter) list.getAdapter();
        // A bundled filter is selected first, so a later check can see its settings row closed
        // after the server filter takes over.
        Content bundled = (Content) adapter.getData().stream().filter(n -> n instanceof Content && ((Content) n).isLocalRes()).findFirst().get();
        tap(list, bundled);
        assertTrue(bundled.isSelect());

        // the server's filter of the same group, under the server's name for it
        tap(list, filter);
        // Waiting on both the preview's common filter and the selection covers the download, unzip
        // and apply steps.
        await(() -> video.getCommonFilter() != null && filter.isSelect());
        // filter.json in the content's cache folder shows the archive was unpacked into that
        // folder.
        assertTrue(new File(AppUtils.getContentCacheDir(filter), "filter.json").exists());
        View bundledRow = row(list, adapter.getHeaderLayoutCount() + adapter.getItemPosition(bundled));
        assertEquals(View.GONE, bundledRow.findViewById(R.id.fl_node_child_setting).getVisibility());

        // the "remove" header
        ((EffectAdapter) list.getAdapter()).getHeaderLayout().getChildAt(0).performClick();
        // Removal is asynchronous too, so the test waits for the preview to drop its filter.
        await(() -> video.getCommonFilter() == null);
        assertFalse(filter.isSelect());
    }

    @Test
    public void brokenDownloadIsReportedAsFailedAndNotSelected() throws Exception {
        // a zip cut short: the download completes, the unzip fails
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("broken/filter.json"));
            byte[] noise = new byte[4096];
            new Random(1).nextBytes(noise);
            zip.write(noise);
        }
        // Keeping only the first half loses the zip's central directory at the end of the archive.
        // The whole body downloads but cannot be unpacked.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        // The cut length is sent as Content-Length, so the download looks complete.
        HttpServer server = serve(cut, cut.length);
        try {
            ActivityMediaEdit editor = open("photo", 0);
            RecyclerView list = openFilterGroup(editor);
            Content filter = serverFilter(list);
            // The URL on the content object is swapped before the tap, so the download goes to
            // this local server.
            filter.setContentUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/broken.zip");

            tap(list, filter);
            await(filter::getDownLoadFailed);
            assertFalse(filter.isSelect());
            // A failed download must leave no chosen content in the view model and no filter on
            // the preview.
            assertNull(new ViewModelProvider(editor).get(EffectViewModel.class).getContentLiveData().getValue());
            assertNull(((VideoView) editor.findViewById(R.id.vv_media)).getCommonFilter());
        } finally {
            server.stop(0);
        }
    }

    /** A server that answers every request with body, sent with the given length (0: chunked, no length). */
    private static HttpServer serve(byte[] body, long length) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, length);
            // The same bytes are written for every request, whatever its path.
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void chunkedDownloadWithADeeperFolderIsUnzippedAndSelected() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("deep/filter.json"));
            // The archive's files sit one folder down, under deep/, and a nested extra/note.txt
            // follows.
            zip.write("[{\"name\": \"dynamic\", \"params\": [{\"effect\": \"GPUImageTVFilter\"}]}]".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("deep/extra/note.txt"));
            zip.write("x".getBytes("UTF-8"));
        }
        HttpServer server = serve(bytes.toByteArray(), 0);
        try {
            ActivityMediaEdit editor = open("photo", 0);
            RecyclerView list = openFilterGroup(editor);
            Content filter = serverFilter(list);
            filter.setContentUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/deep.zip");

            tap(list, filter);
            await(filter::isSelect);
            // extra/note.txt directly under the content's cache folder shows the leading deep/
            // folder was dropped while its subfolders were kept.
            assertTrue(new File(AppUtils.getContentCacheDir(filter), "extra/note.txt").exists());
            // with no length the progress is not known, and none below 0 is shown
            assertTrue(filter.getProgress() >= 0f);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void canvasPanelWithoutARatioKeepsTheBackgroundTabOnARatioTap() throws Exception {
        ActivityMediaEdit editor = open("photo", 0);
        // 0f is the no-ratio case named by the method, and the path is the photo written by open.
        EditTabsFragment tabs = EditTabsFragment.Companion.create(0f, new File(app.getCacheDir(), "photo.png").getPath());
        editor.getSupportFragmentManager().beginTransaction().add(R.id.fl_edit_panel, tabs).commitNow();
        idle(20);
        View ratioTitle = tabs.requireView().findViewById(R.id.tv_title_ratio);
        tabs.requireView().findViewById(R.id.tv_title_bg).performClick();
        idle(20);
        ratioTitle.performClick();
        idle(20);
        // After the ratio tap, the background page is still shown and the ratio title is not
        // selected.
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag("bg").isVisible());
        assertFalse(ratioTitle.isSelected());
    }

    @Test
    public void heldEffectGetsItsWindowAndUndoRemovesIt() throws Exception {
        ActivityMediaEdit editor = open("photo", 0);
        VideoView video = editor.findViewById(R.id.vv_media);
        editor.findViewById(R.id.tv_edit_effect).performClick();
        idle(20);
        RecyclerView list = editor.findViewById(R.id.rl_effect);
        await(() -> list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        View effect = row(list, 1);
        // The duration is set to 2,000,000 before the press, and the effect window is expected to
        // start at that value.
        new ViewModelProvider(editor).get(DurationViewModel.class).getDurationLiveData().setValue(2_000_000L);

        // press and hold the effect, move a little, lift
        float x = effect.getLeft() + effect.getWidth() / 2f, y = effect.getTop() + effect.getHeight() / 2f;
        // Only the down event is sent, and one virtual second passes before the move, so the list
        // sees the press held.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        await(() -> video.getEffectFilters().size() == 1);
        long[] window = video.getEffectFilters().getLast().getFrameTimes().getFirst();
        assertEquals(2_000_000L, window[0]);
        // Long.MIN_VALUE marks a window with no end yet while the effect is held.
        assertEquals(Long.MIN_VALUE, window[1]);
        // This new duration is expected to become the window's end once the pause event arrives.
        new ViewModelProvider(editor).get(DurationViewModel.class).getDurationLiveData().setValue(3_000_000L);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x + 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x + 2, y, 0));
        idle(20);
        assertTrue(editor.findViewById(R.id.ll_effect_undo).isClickable());
        // the player reports the pause that the release asked for
        new ViewModelProvider(editor).get(EventViewModel.class).sendEvent(null, "event_media_effect_pause");
        // The array fetched above is read again on each round, so the wait sees the end written
        // into it.
        await(() -> window[1] == 3_000_000L);

        editor.findViewById(R.id.ll_effect_undo).performClick();
        // Undo takes the single held effect away again.
        await(() -> video.getEffectFilters().isEmpty());
    }

    private static void drag(ViewMediaClip clip, float from, float to) {
        // Drags along the vertical middle with one down, one move and one up event, 10 ms apart in
        // event time.
        float y = clip.getHeight() / 2f;
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
        idle(20);
    }

    @Test
    public void trimConfirmAppliesTheDraggedClipAndCancelDropsIt() throws Exception {
        ActivityMediaEdit editor = open("video", 10_000);
        ExoPlayerWrapper player = editor.getPlayer();
        TimeZone zone = TimeZone.getDefault();
        // Only the click that opens the panel runs in the shifted zone, and finally restores the
        // old one. The label check below then expects 00:10 for 10,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +5:30 must not shift the minutes
        try {
            editor.findViewById(R.id.tv_edit_trim).performClick();
            idle(50);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Duration 00:10", ((TextView) editor.findViewById(R.id.tv_media_clip_duration)).getText().toString());
        ViewMediaClip clip = editor.findViewById(R.id.view_media_clip);
        float handle = clip.getBorderLeftBitmap().getWidth();
        // More than four handle widths keeps the drag targets used below clear of both handles.
        assertTrue(clip.getWidth() > 4 * handle);

        // the right handle to the middle, then OK
        drag(clip, clip.getWidth() - handle / 2, clip.getWidth() / 2f);
        editor.findViewById(R.id.fl_clip_confirm).performClick();
        idle(20);
        long end = player.getClipEnd();
        // Dragging the right handle to the middle of a 10,000 ms clip should end it near 5000. The
        // 3000 to 6000 range allows for the handle widths.
        assertTrue(end > 3000 && end < 6000);
        assertEquals(0L, player.getClipStart());

        // the left handle to the middle, then cancel
        editor.findViewById(R.id.tv_edit_trim).performClick();
        idle(50);
        drag(clip, handle / 2, clip.getWidth() / 3f);
        editor.findViewById(R.id.fl_clip_cancel).performClick();
        idle(20);
        assertEquals(0L, player.getClipStart());
        // Cancel must keep the confirmed end and leave the start at 0.
        assertEquals(end, player.getClipEnd());
    }
}

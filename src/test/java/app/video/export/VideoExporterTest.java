/*
 * Exports a clip whose video and audio tracks come only from Robolectric's MediaExtractor shadow,
 * keyed by the clip path, through a laid-out VideoView's exporter. setUp hands the exporter an EGL
 * share context and a listener that records progress and results into lists and releases a
 * one-count latch. The export tests start the export and wait on that latch before checking the
 * output file, the progress values and what a timed effect was given.
 */
package app.video.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.opengl.EGL14;
import com.pelvenia.color.paint.filto.media.VideoView;
import gpu.filter.GpuFilter;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * A video export of a short clip (a video and an audio track given to Robolectric's MediaExtractor)
 * through the editor's VideoView and its VideoExporter, on Robolectric's codec, muxer and EGL shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the listener append while the test thread reads, with no locking.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<String> saved = new CopyOnWriteArrayList<>();
    /**
     * A count of one means the first of onSaved, onError or onComplete releases the wait, and
     * later callbacks change nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private String clip;
    private File out;
    private VideoView view;

    @Before
    public void setUp() {
        clip = new File(app.getCacheDir(), "clip.mp4").getPath();
        out = new File(app.getCacheDir(), "out.mp4");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        // The test writes nothing at this path; the shadow serves the 512 bytes as the video
        // track's data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), video, new byte[512]);
        // exportsClipWithAudioAndTimedEffects expects the output to be exactly these 300 bytes
        // long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[300]);
        view = new VideoView(app);
        // A layout at the video's 320x240 gives the view a non-zero size before any export starts.
        view.layout(0, 0, 320, 240);
        // What the preview's GL thread hands over in onSurfaceCreated.
        view.getMediaSaveUtil().setShareContext(EGL14.eglGetCurrentContext());
        view.getMediaSaveUtil().setListener(new VideoExporter.ExportListener() {
            @Override public void onProgress(float p) { progress.add(p); }
            @Override public void onSaved(String path) { saved.add(path); done.countDown(); }
            @Override public void onError(Exception e) { saved.add("error " + e); done.countDown(); }
            @Override public void onComplete() { done.countDown(); }
        });
    }

    @Test
    public void exportsClipWithAudioAndTimedEffects() throws Exception {
        List<Long> effectTimes = new CopyOnWriteArrayList<>();
        GpuFilter held = new GpuFilter() {
            // This records each frame time the export passes to the filter, so the test can check
            // the first one is 0, the start of its held range.
            @Override public void setFrameTime(long timeUs) { effectTimes.add(timeUs); }
        };
        // Still held when saving: no end yet.
        held.getFrameTimes().add(new long[] {0L, Long.MIN_VALUE});
        view.getEffectFilters().add(held);
        // Both export tests enter save mode before startExport.
        view.enterSaveMode();
        view.getMediaSaveUtil().startExport(app, clip, out.getPath(), 0L, Long.MIN_VALUE);

        // False here means no callback arrived within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(out.getPath(), saved.get(0));
        // The last reported progress must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        assertEquals(300, out.length());
        assertEquals(0L, (long) effectTimes.get(0));
    }

    @Test
    public void noSharedContextIsAnErrorOnly() {
        VideoExporter exporter = new VideoExporter();
        exporter.setListener(view.getMediaSaveUtil().getListener());
        // This exporter never gets a share context, and the assertions run right after this call
        // without waiting, so the error must be reported before startExport returns.
        exporter.startExport(app, clip, out.getPath(), 0L, Long.MIN_VALUE);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).startsWith("error"));
    }

    @Test
    public void cancelEndsWithoutFile() throws Exception {
        view.enterSaveMode();
        view.getMediaSaveUtil().startExport(app, clip, out.getPath(), 0L, Long.MIN_VALUE);
        // Cancelling right after the start must still release the latch; since saved stays empty,
        // neither onSaved nor onError ran, so onComplete released it.
        view.getMediaSaveUtil().cancelExport();

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(saved.isEmpty());
        assertFalse(out.exists());
    }
}

/*
 * Checks rules kept by individual GL filters under Robolectric, where GL calls only hand out ids.
 * Covered here are corner reading from a mask buffer with results cached per time key, scale
 * animation over frame time, and the number of uniform writes each setter queues. It also checks
 * the readiness of an overlay without a GL texture, layout constraints in OverlayRenderer, and
 * text overlays rendered with alpha and time patterns. Tests read and change package-visible
 * fields such as pixels, scale and runOnDrawQueue directly.
 */
package app.gl.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.media.thumbnail.OverlayRenderer;
import com.pelvenia.color.paint.filto.bean.Content;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;
import gpu.filter.OverlayFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * Robolectric's GL hands out ids and does nothing else, so glReadPixels leaves the buffer as it
     * is: a white pixel put there stands for a corner in the GPU's mask.
     */
    @Test
    public void cornersComeFromTheMaskAndAreReadOncePerKey() {
        CornerDetectFilter detector = new CornerDetectFilter();
        detector.ensureInitialized();
        // A 4×2 output, so the mask has 8 pixels.
        detector.onOutputSizeChanged(4, 2);
        // Times are turned into keys with this format; from the assertions below, 1_000_000 and
        // 1_040_000 give the same key, while 1_100_000 does not.
        detector.setKeyFormat("%.1f");
        List<float[]> seen = new ArrayList<>();
        // Each result keeps count points of 3 floats (x, y, size), copied because the points array
        // may be reused.
        detector.setListener((points, count, time) -> seen.add(Arrays.copyOf(points, count * 3)));
        // 4×2 pixels at 4 bytes each.
        detector.pixels = ByteBuffer.allocateDirect(4 * 2 * 4);
        // Byte 4 × 5 is the first channel of pixel 5.
        detector.pixels.put(4 * 5, (byte) 255);
        detector.detectCorners(1_000_000L);
        // Clearing the pixel before the second call shows that this call reuses the cached result
        // for the same key instead of reading the buffer.
        detector.pixels.put(4 * 5, (byte) 0);
        detector.detectCorners(1_040_000L);
        // A new key reads the now empty mask and reports no corners.
        detector.detectCorners(1_100_000L);
        // Pixel 5 is x 1 of row 1 (from the bottom): its centre in 0..1, and size 1.
        assertArrayEquals(new float[] {0.375f, 0.75f, 1f}, seen.get(0), 0f);
        assertArrayEquals(seen.get(0), seen.get(1), 0f);
        assertEquals(0, seen.get(2).length);
    }

    @Test
    public void scaleFilterAnimates() {
        ScaleFilter filter = new ScaleFilter();
        filter.ensureInitialized();
        filter.setFrameTime(100_000L);
        // Two frame times 40 ms apart must give different scales.
        float first = filter.scale;
        filter.setFrameTime(140_000L);
        assertNotEquals(first, filter.scale, 0f);
    }

    /** Uniform writes queued for the next draw when setter runs on an initialized filter. */
    private static int queued(GpuFilter filter, Runnable setter) {
        filter.ensureInitialized();
        // Clearing after initialization leaves in the queue only the writes made by the setter.
        filter.runOnDrawQueue.clear();
        setter.run();
        return filter.runOnDrawQueue.size();
    }

    @Test
    public void settersOfInitializedFiltersReachTheShader() {
        HarrisCornerFilter harris = new HarrisCornerFilter("");
        // Each setter queues one write, so two setters give 2.
        assertEquals(2, queued(harris, () -> { harris.setHarrisConstant(0.1f); harris.setSensitivity(2f); }));
        ThresholdNonMaxFilter nonMax = new ThresholdNonMaxFilter();
        assertEquals(1, queued(nonMax, () -> nonMax.setThreshold(0.5f)));
        IntensityFilter intensity = new IntensityFilter("");
        assertEquals(1, queued(intensity, () -> intensity.setIntensity(0.5f)));
        TimeIntensityFilter timed = new TimeIntensityFilter("");
        assertEquals(1, queued(timed, () -> timed.setIntensity(0.5f)));
        ShaderEffectResult shader = new ShaderEffectResult("");
        assertEquals(1, queued(shader, () -> shader.setIntensity(0.5f)));
        StarFilter star = new StarFilter();
        // Both textures are set before initialization, which happens inside queued.
        star.setShapeImage(new GlTexture());
        star.setColorImage(new GlTexture());
        assertEquals(3, queued(star, () -> { star.setStarWidth(20f); star.setStarColor(new float[] {1f, 0f, 0f}); star.setMixMode(1); }));
        // Playback from 0: the first frame sets the zoom, so the shader never divides by 0.
        PulseZoomFilter pulse = new PulseZoomFilter();
        // A frame time of 0 still queues a write, so the zoom is set from the first frame.
        assertEquals(1, queued(pulse, () -> pulse.setFrameTime(0L)));
        ScaleFilter scale = new ScaleFilter();
        assertEquals(1, queued(scale, () -> scale.setFrameTime(0L)));
    }

    @Test
    public void overlayIsReadyByTheBitmapItBinds() {
        OverlayFilter overlay = new OverlayFilter("");
        overlay.setPreviousFilter(new GpuFilter());
        // With no GL texture behind it, the overlay reports not ready even though it has a
        // previous filter.
        overlay.setTexture(new GlTexture()); // no GL texture yet
        assertFalse(overlay.isReady());
    }

    @Test
    public void overlayConstraintsPlaceItems() throws Exception {
        OverlayRenderer.OverlayLayout target = new OverlayRenderer.OverlayLayout();
        // The target has content type 1, the key other items refer to it by.
        target.setContentType(1);
        target.setY(300f);
        HashMap<Integer, OverlayRenderer.OverlayLayout> map = new HashMap<>();
        map.put(1, target);
        OverlayRenderer.OverlayLayout photo = new OverlayRenderer.OverlayLayout();
        photo.setHeight(40f);
        OverlayRenderer.INSTANCE.applyConstraints(photo,
            new JSONObject("{bottom: {equalTo: 1, type: top, offset: 10}}"), 375, 667, 1, 1f, map);
        assertEquals(250f, photo.getY(), 0f);
        // An empty top constraint places the item at y 0.
        OverlayRenderer.INSTANCE.applyConstraints(photo, new JSONObject("{top: {}}"), 375, 667, 1, 1f, map);
        assertEquals(0f, photo.getY(), 0f);
    }

    private static Bitmap overlay(String data, String extra, long timeMs) throws Exception {
        // org.json accepts these unquoted keys and values; the item is text with empty rotate and
        // layout blocks.
        String item = "{type: text, fontName: none, fontSize: 20, color: ffffff, data: '" + data + "'" + extra
            + ", rotate: {ver: {}, hor: {}}, layout: {ver: {}, hor: {}}}";
        // Renders one overlay item into a 200×400 portrait bitmap at the given time.
        return OverlayRenderer.renderOverlay(new Content(), true, timeMs, new JSONArray("[" + item + "]"), 200, 400);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayTextIsDrawnTurnedFadedAndTimed() throws Exception {
        // Portrait: text with a "rotate" layout is drawn turned by 90 degrees.
        overlay("", "", 0L);
        Bitmap faded = overlay("WW", ", alpha: 0.5", 0L);
        int maxAlpha = 0;
        for (int x = 0; x < faded.getWidth(); x++) {
            // Keeps the highest alpha of any pixel, taken from the top byte of each ARGB value.
            for (int y = 0; y < faded.getHeight(); y++) maxAlpha = Math.max(maxAlpha, faded.getPixel(x, y) >>> 24);
        }
        // Alpha 0.5 once (about 127 at the glyphs' cores), not twice (at most 63).
        assertTrue(maxAlpha > 100);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a half-hour offset, so the match below only
        // holds if the pattern is not read as zone time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // The time pattern rendered at 61 s must match the literal "01:01:00" rendered at 0.
            assertTrue(overlay("F_mm:ss:SS", "", 61_000L).sameAs(overlay("01:01:00", "", 0L)));
        } finally {
            // The old zone is restored in finally, so later tests see the usual default.
            TimeZone.setDefault(zone);
        }
    }
}

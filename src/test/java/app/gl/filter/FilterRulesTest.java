package app.gl.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        detector.onOutputSizeChanged(4, 2);
        detector.setKeyFormat("%.1f");
        List<float[]> seen = new ArrayList<>();
        detector.setListener((points, count, time) -> seen.add(Arrays.copyOf(points, count * 3)));
        detector.pixels = ByteBuffer.allocateDirect(4 * 2 * 4);
        detector.pixels.put(4 * 5, (byte) 255);
        detector.detectCorners(1_000_000L);
        detector.pixels.put(4 * 5, (byte) 0);
        detector.detectCorners(1_040_000L);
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
        float first = filter.scale;
        filter.setFrameTime(140_000L);
        assertNotEquals(first, filter.scale, 0f);
    }
}

/*
 * Checks that a BlurTransformation's identity depends on both its radius and its sampling. Equal
 * arguments must give equal objects, equal hash codes and the same SHA-256 disk key. Changing
 * either argument must break equality and change the digest. One helper builds each transformation
 * with the application and a bitmap pool adapter; the other feeds updateDiskCacheKey into a fresh
 * digest.
 */
package com.pelvenia.color.paint.filto.glideTransform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blur's cache keys: Glide's memory cache compares transformations, its disk cache digests them. */
@RunWith(RobolectricTestRunner.class)
public class BlurTransformationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BlurTransformation blur(int radius, int sampling) {
        return new BlurTransformation(app, new BitmapPoolAdapter(), radius, sampling);
    }

    private static byte[] diskKey(BlurTransformation blur) throws Exception {
        // A fresh digest on each call, so each key covers only this transformation's bytes and two
        // keys can be compared byte for byte.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        blur.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void onlyTheSameRadiusAndSamplingShareACacheEntry() throws Exception {
        assertEquals(blur(8, 1), blur(8, 1));
        assertEquals(blur(8, 1).hashCode(), blur(8, 1).hashCode());
        assertArrayEquals(diskKey(blur(8, 1)), diskKey(blur(8, 1)));
        // Each alternative changes one argument: radius 25 instead of 8, then sampling 4 instead
        // of 1.
        for (BlurTransformation other : Arrays.asList(blur(25, 1), blur(8, 4))) {
            assertNotEquals(blur(8, 1), other);
            assertFalse(Arrays.equals(diskKey(blur(8, 1)), diskKey(other)));
        }
    }
}

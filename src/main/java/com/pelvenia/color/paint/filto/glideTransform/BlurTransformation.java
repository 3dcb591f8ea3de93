/*
 * Glide bitmap transformation that shrinks an image by the sampling factor and then blurs it with
 * the given radius. transform draws the source scaled down into a pooled ARGB_8888 bitmap and
 * blurs it with RenderScript, switching to a software blur if RenderScript throws. equals,
 * hashCode and updateDiskCacheKey all depend on radius and sampling, so Glide keeps results for
 * different settings apart.
 */
package com.pelvenia.color.paint.filto.glideTransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import jp.wasabeef.glide.transformations.internal.FastBlur;
import jp.wasabeef.glide.transformations.internal.RSBlur;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    public static Charset CHARSET = Charset.forName("UTF-8");

    public static int DEFAULT_RADIUS = 25;
    public static int DEFAULT_SAMPLING = 1;

    public Context appContext;
    public BitmapPool bitmapPool;
    public int radius;
    public int sampling;

    /**
     * Uses Glide's shared bitmap pool with radius 25 and sampling 1, which keeps the image at full
     * size.
     */
    public BlurTransformation(Context context) {
        this(context, Glide.get(context).getBitmapPool(), DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }
    public BlurTransformation(Context context, int radius, int sampling) {
        this(context, Glide.get(context).getBitmapPool(), radius, sampling);
    }
    public BlurTransformation(Context context, BitmapPool pool, int radius, int sampling) {
        appContext = context.getApplicationContext();
        bitmapPool = pool;
        this.radius = radius;
        this.sampling = sampling;
    }
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
            int width = source.getWidth();
            int height = source.getHeight();
            // Integer division truncates, so a 1001 x 600 source with sampling 4 gives a 250 x 150
            // bitmap. A sampling of 0 throws ArithmeticException here.
            int scaledWidth = width / sampling;
            int scaledHeight = height / sampling;

            Bitmap bitmap = bitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas by 1/sampling (0.25 for sampling 4) draws the whole source into
            // the smaller bitmap, and the filter flag smooths the downscale.
            canvas.scale(1 / (float) sampling, 1 / (float) sampling);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(source, 0, 0, paint);

            try {
                RSBlur.blur(appContext, bitmap, radius);
            } catch (RSRuntimeException e) {
                // RenderScript unavailable: fall back to the software blur
                bitmap = FastBlur.blur(bitmap, radius, true);
            }

            return bitmap;
    }

    /**
     * Instances compare equal only with the same radius and sampling, so cache entries for
     * different settings are kept apart.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        // Matches the equals rule above: the settings take part in the hash.
        return -1101041951 + radius * 1000 + sampling * 10;
    }
    public static final byte[] ID_BYTES = "com.example.glidetest.BlurTransformation".getBytes(CHARSET);
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The cache key depends on this constant string, radius and sampling.
        messageDigest.update(ID_BYTES);
        // Radius and sampling are written as two 4-byte big-endian ints, which fill the 8
        // allocated bytes exactly.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(sampling).array());
    }

}

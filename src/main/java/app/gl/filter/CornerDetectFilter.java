/*
 * Finds corners with a chain of GPU passes, then reads the last result back to the CPU. The
 * constructor builds the derivative and response shaders, sets the default Harris constant,
 * sensitivity and threshold, and adds the stages. Each setter forwards its value to the stage that
 * owns it. draw feeds the group the current input, and detectCorners, called for that frame
 * afterwards, reads the mask back when keyFormat allows and passes the points to the listener.
 */
package app.gl.filter;

import android.opengl.GLES30;
import android.text.TextUtils;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.BlurFilter;
import gpu.filter.FilterGroup;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Harris corner detector: luminance derivatives (scaled by the sharpness), a Gaussian blur of
 * them (blur size), the Harris response (smoothing is the Harris constant k, plus the
 * sensitivity), then non-maximum suppression above the threshold. detectCorners reads the corner
 * mask back and hands the listener x, y (0..1, origin bottom left) and a size factor per corner.
 */
public class CornerDetectFilter extends FilterGroup {

    public interface OnCornersDetected {
        /**
         * points holds pointCount triples of x, y and size. Every frame that shares a key gets the
         * same array object, and a new array replaces it on the next readback.
         */
        void onCorners(float[] points, int pointCount, long timestampUs);
    }

    public GlFilter derivativeFilter;
    public BlurFilter blurFilter = new BlurFilter();
    public HarrisCornerFilter harrisFilter;
    public ThresholdNonMaxFilter nonMaxFilter = new ThresholdNonMaxFilter();
    public int edgeStrengthLocation;
    /**
     * Kept in Java so onInitialized can upload it again. It scales both derivatives before
     * squaring, so doubling it quadruples the stored squares.
     */
    public float edgeStrength = 1.0f;
    public OnCornersDetected listener;
    /**
     * Formats the frame time in seconds into a key; the corners are read back only when the key
     * changes ("%.1f" refreshes them ten times a second). Empty reads them every frame.
     */
    public String keyFormat;
    /**
     * lastKey starts null. With a non-empty keyFormat, the first call therefore always reads,
     * since no formatted key equals null.
     */
    public String lastKey;
    public float[] points = new float[0];
    /**
     * A direct buffer, reused across readbacks and replaced only when width * height * 4 changes.
     */
    public ByteBuffer pixels;

    public CornerDetectFilter() {
        derivativeFilter = new GlFilter("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float edgeStrength;\n" +
                "\n" +
                "float luminance(vec2 coordinate) {\n" +
                "    return dot(texture2D(inputImageTexture, coordinate).rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    float topLeft = luminance(topLeftTextureCoordinate);\n" +
                "    float topRight = luminance(topRightTextureCoordinate);\n" +
                "    float bottomLeft = luminance(bottomLeftTextureCoordinate);\n" +
                "    float bottomRight = luminance(bottomRightTextureCoordinate);\n" +
                "    float vertical = (bottomLeft + luminance(bottomTextureCoordinate) + bottomRight - topLeft - luminance(topTextureCoordinate) - topRight) * edgeStrength;\n" +
                "    float horizontal = (bottomRight + luminance(rightTextureCoordinate) + topRight - bottomLeft - luminance(leftTextureCoordinate) - topLeft) * edgeStrength;\n" +
                "    // x*y is moved into 0..1 so its sign survives the 8-bit framebuffer.\n" +
                "    gl_FragColor = vec4(horizontal * horizontal, vertical * vertical, (vertical * horizontal + 1.0) / 2.0, 1.0);\n" +
                "}\n");
        harrisFilter = new HarrisCornerFilter("" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform mediump float sensitivity;\n" +
                "uniform mediump float harrisConstant;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec3 derivatives = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
                "    mediump float derivativeSum = derivatives.x + derivatives.y;\n" +
                "    mediump float z = derivatives.z * 2.0 - 1.0;\n" +
                "    mediump float cornerness = derivatives.x * derivatives.y - z * z - harrisConstant * derivativeSum * derivativeSum;\n" +
                "    gl_FragColor = vec4(vec3(cornerness * sensitivity), 1.0);\n" +
                "}\n");
        // Defaults: Harris constant 0.04, response scaled by 5, and a suppression threshold of
        // 0.2.
        harrisFilter.setHarrisConstant(0.04f);
        harrisFilter.setSensitivity(5.0f);
        nonMaxFilter.setThreshold(0.2f);
        // Stages are added in the order the class comment gives: derivatives, blur, response,
        // suppression.
        addFilter(derivativeFilter);
        addFilter(blurFilter);
        addFilter(harrisFilter);
        addFilter(nonMaxFilter);
    }

    public void setListener(OnCornersDetected listener) {
        this.listener = listener;
    }

    /**
     * Detects on the draw's input (previousTexture), as a single filter would.
     */
    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        super.draw(previousFramebuffer, previousTexture, previousTexture, vertexBuffer, textureBuffer);
    }

    public void detectCorners(long frameTimeUs) {
        // Example with "%.1f": 1,210,000 µs and 1,240,000 µs both give "1.2" and share one
        // readback, while 1,260,000 µs gives "1.3" and reads again. Locale.US fixes the decimal
        // point, so keys compare the same in any locale.
        String key = TextUtils.isEmpty(keyFormat) ? null : String.format(Locale.US, keyFormat, TimeUnitsKt.microsToSeconds(frameTimeUs));
        // A null key, from an empty keyFormat, never matches the skip test, so every call reads
        // and lastKey stays null.
        if (key == null || !key.equals(lastKey)) {
            lastKey = key;
            points = readCorners();
        }
        if (listener != null) {
            // The listener is called on every call, even when no readback happened; it then
            // receives the cached points.
            listener.onCorners(points, points.length / 3, frameTimeUs);
        }
    }

    /**
     * Reads the corner mask and returns 3 floats per white pixel: its centre in 0..1 and size 1.
     */
    public float[] readCorners() {
        int width = getOutputWidth();
        int height = getOutputHeight();
        // Four bytes per RGBA pixel. A size change, or the first call, allocates a matching
        // buffer.
        if (pixels == null || pixels.capacity() != width * height * 4) {
            pixels = ByteBuffer.allocateDirect(width * height * 4);
        }
        pixels.position(0);
        // glReadPixels reads whatever framebuffer is bound, so getFramebuffer() is bound first.
        // Afterwards framebuffer 0 is restored so later drawing does not land in it.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, getFramebuffer());
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        int count = 0;
        // First pass counts pixels whose red byte exceeds 127, so the array can be sized exactly.
        // & 0xff turns the signed byte into 0..255 before the comparison.
        for (int i = 0; i < width * height; i++) {
            if ((pixels.get(i * 4) & 0xff) > 127) count++;
        }
        float[] found = new float[count * 3];
        // The loop stops once found is full rather than at the last pixel, since the count
        // guarantees that many matches.
        for (int i = 0, j = 0; j < found.length; i++) {
            if ((pixels.get(i * 4) & 0xff) > 127) {
                // Example: width 4 and i = 6 give column 2 and row 1, so x = 2.5/4 = 0.625 and y =
                // 1.5/height. Row 0 is the first row glReadPixels returns, hence the bottom-left
                // origin.
                found[j++] = (i % width + 0.5f) / width;
                found[j++] = (i / width + 0.5f) / height;
                found[j++] = 1.0f;
            }
        }
        return found;
    }

    @Override
    public void onInit() {
        super.onInit();
        // edgeStrength is a uniform of derivativeFilter's own program, so its location is looked
        // up there and set through derivativeFilter.
        edgeStrengthLocation = GLES30.glGetUniformLocation(derivativeFilter.getProgram(), "edgeStrength");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored edgeStrength, so a sharpness chosen before initialisation reaches
        // the shader.
        setSharpness(edgeStrength);
    }

    public void setSharpness(float edgeStrength) {
        this.edgeStrength = edgeStrength;
        derivativeFilter.setFloat(edgeStrengthLocation, edgeStrength);
    }

    public void setBlurSize(float blurSize) {
        blurFilter.setBlurSize(blurSize);
    }

    public void setSensitivity(float sensitivity) {
        harrisFilter.setSensitivity(sensitivity);
    }

    public void setSmoothing(float harrisConstant) {
        harrisFilter.setHarrisConstant(harrisConstant);
    }

    public void setThreshold(float threshold) {
        nonMaxFilter.setThreshold(threshold);
    }

    public void setKeyFormat(String keyFormat) {
        this.keyFormat = keyFormat;
    }
}

/*
 * Pulses a zoom about the image centre. Each accepted setFrameTime step moves a phase through [-1,
 * 1] and sends a zoom factor between 1 and 1.5 as the scale uniform. The fragment shader divides
 * centred texture coordinates by that factor, so larger values enlarge the middle of the image.
 * Frames less than 0.028 apart after microsToSeconds conversion are skipped.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class ScaleFilter extends GpuFilter {

    public int scaleLocation;
    /**
     * This is the phase, not the value the shader sees; the shader receives the factor derived
     * from it below.
     */
    public float scale;
    // Starts at Long.MIN_VALUE so the first frame always updates and sets the scale uniform.
    public long lastTime = Long.MIN_VALUE;

    public ScaleFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " precision highp float;\n" +
                " varying highp vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform float scale;\n" +
                " void main() {\n" +
                "     vec2 uv = textureCoordinate.xy;\n" +
                "     // 将纹理坐标中心转成(0.0, 0.0)再做缩放\n" +
                "     vec2 center = vec2(0.5, 0.5);\n" +
                "     uv -= center;\n" +
                "     uv = uv / scale;\n" +
                "     uv += center;\n" +
                "     \n" +
                "     gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }


    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        float lastTime = TimeUnitsKt.microsToSeconds(this.lastTime);
        if (currentTime - lastTime < 0.028 && currentTime - lastTime >= 0) {
            return;
        }
        // Each applied update steps scale by 0.2 through [-1, 1], then it wraps. Outside that range
        // the cosine turns negative and pow with exponent 3.5 returns NaN.
        scale += 0.2f;
        if (scale > 1) {
            scale = -1;
        }
        // Example: scale 0.2 gives cos(0.1π) ≈ 0.951, raised to 3.5 ≈ 0.839, halved plus 1 ≈ 1.42.
        // Texture coordinate 1.0 then samples 0.5/1.42 + 0.5 ≈ 0.85. Scale 0 gives 1.5, and ±1
        // gives about 1.
        float res = (float) ((Math.pow(Math.cos(scale * Math.PI / 2), 3.5) * 0.5) + 1);
        setFloat(scaleLocation, res);
        // lastTime moves only on applied updates, so the 0.028 gap is measured from the last
        // change rather than from the last frame.
        this.lastTime = frameTimeUs;
    }
}

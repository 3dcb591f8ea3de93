/*
 * Animates a horizontal red/blue split that grows towards the image edges, and darkens those edges
 * with a vignette. Each accepted setFrameTime call adds 0.04 to a phase and sends it as the scale
 * uniform, which the fragment shader turns into an oscillating blur width. Frames less than 0.028
 * apart after microsToSeconds conversion are ignored. Because each accepted update adds the same
 * step, the animation advances by update count, not by the time elapsed between updates.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class ChromaticalFilter extends GpuFilter {

    public int scaleLocation;
    /**
     * Worked example with scale 0: the blur is 0.5, times 1, cubed to 0.125, times 0.05 to
     * 0.00625, then times d. At a corner d ≈ 0.707, so red and blue shift by about 0.0044 in
     * opposite directions and brightness is scaled to about 0.65.
     */
    public static String fragmentSource = " precision highp float;\n" +
            " varying vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform float scale;\n" +
            " \n" +
            " void main()\n" +
            "{\n" +
            "    // distance from center of image, used to adjust blur\n" +
            "    vec2 uv = textureCoordinate.xy;\n" +
            "    float d = length(uv - vec2(0.5,0.5));\n" +
            "    \n" +
            "    // blur amount\n" +
            "    float blur = 0.0;\n" +
            "    blur = (1.0 + sin(scale*6.0)) * 0.5;\n" +
            "    blur *= 1.0 + sin(scale*16.0) * 0.5;\n" +
            "    blur = pow(blur, 3.0);\n" +
            "    blur *= 0.05;\n" +
            "    // reduce blur towards center\n" +
            "    blur *= d;\n" +
            "    \n" +
            "    // final color\n" +
            "    vec3 col;\n" +
            "    col.r = texture2D( inputImageTexture, vec2(uv.x+blur,uv.y) ).r;\n" +
            "    col.g = texture2D( inputImageTexture, uv ).g;\n" +
            "    col.b = texture2D( inputImageTexture, vec2(uv.x-blur,uv.y) ).b;\n" +
            "    \n" +
            "    // scanline\n" +
            "//    float scanline = sin(uv.y*800.0)*0.04;\n" +
            "//    col -= scanline;\n" +
            "    \n" +
            "    // vignette\n" +
            "    col *= 1.0 - d * 0.5;\n" +
            "    \n" +
            "    gl_FragColor = vec4(col,1.0);\n" +
            "}";

    public ChromaticalFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", fragmentSource);
    }

    public float phase = 0;
    public long lastTime = 0;

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }


    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        float lastTime =TimeUnitsKt.microsToSeconds(this.lastTime);
        // lastTime starts at 0, so frames in the first 0.028 after conversion are skipped. A frame
        // earlier than lastTime, as after seeking back, makes the difference negative and is
        // accepted.
        if (currentTime - lastTime < 0.028 && currentTime - lastTime >= 0) {
            return;
        }
        this.lastTime = frameTimeUs;
        phase += 0.04;
        setFloat(scaleLocation, phase);
    }
}

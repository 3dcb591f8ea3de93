/*
 * Pulses a zoomed copy of the input over the original, paced by accepted frames rather than by
 * exact frame times. setFrameTime throttles updates, advances phase and writes the scale uniform
 * whose location onInit looked up. The shader samples at uv/scale around the centre and blends
 * that with the plain sample, with weight 0.6 when fract(scale) is 0 and falling to 0 at 0.5.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class PulseZoomFilter extends GpuFilter {

    /**
     * phase moves in steps of 0.08 per accepted frame and cycles between -1 and just under 0.5.
     * lastTime holds the microsecond time of the last accepted frame; it starts at Long.MIN_VALUE so
     * the first frame is accepted and sets the scale uniform.
     */
    public float phase;
    public long lastTime = Long.MIN_VALUE;
    public int scaleLocation;

    public PulseZoomFilter() {
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                " precision highp float;\n" +
                " varying highp vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform float scale;\n" +
                " void main() {\n" +
                "     vec2 uv = textureCoordinate.xy;\n" +
                "     // 输入纹理\n" +
                "     vec4 sourceColor = texture2D(inputImageTexture, fract(uv));\n" +
                "     // 将纹理坐标中心转成(0.0, 0.0)再做缩放\n" +
                "     vec2 center = vec2(0.5, 0.5);\n" +
                "     uv -= center;\n" +
                "     uv = uv / scale;\n" +
                "     uv += center;\n" +
                "     // 缩放纹理\n" +
                "     vec4 scaleColor = texture2D(inputImageTexture, fract(uv));\n" +
                "     // 线性混合\n" +
                "     gl_FragColor = mix(sourceColor, scaleColor, 0.6 * (0.5 - fract(scale))/0.5);\n" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();

        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        double phaseSpeed = 0.08;

        // Scale is computed from the phase before this frame's step. Phase -1 gives 1 +
        // 0.5*cos(-pi/2) = 1.0, and phase -0.04 gives about 1.4996, so negative phases ramp the
        // zoom from 1.0 toward 1.5.
        float scale = (float) (1f + 0.5f * Math.pow(Math.cos(phase * Math.PI / 2f), 1f));

        // Because lastTime starts at Long.MIN_VALUE, the first difference is hugely positive and
        // that frame passes the check below.
        float deltaFrame = TimeUnitsKt.microsToSeconds(time) - TimeUnitsKt.microsToSeconds(lastTime);

        // 限制设置的频率
        if (deltaFrame < 0.028f && deltaFrame >= 0f) {
            // A frame less than 0.028 s after the last accepted one leaves the uniform as it was.
            // A negative gap, such as after jumping back in time, is accepted.
            return;
        }

        lastTime = time;

        phase = (float) (phase + phaseSpeed);
        // Any positive phase forces scale 1, where the two samples match and the image looks
        // unzoomed. Once the step reaches 0.5 or more, phase wraps to -1, so roughly seven
        // accepted frames hold at 1 before the ramp restarts.
        if (phase > 0) {
            scale = 1f;
            if (phase < 0.5) {

            } else {
                phase = -1f;
            }
        }

        setFloat(scaleLocation, scale);
    }
}

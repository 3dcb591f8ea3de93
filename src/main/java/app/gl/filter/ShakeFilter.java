/*
 * Drives a short zoom-and-split pulse. setFrameTime steps a phase from -1 by 0.2 and turns it into
 * a zoom factor of at most about 1.15, sent as scale. The fragment shader zooms the image and
 * takes green and red from opposite diagonal offsets proportional to scale − 1. Once the phase
 * passes 1 the factor is held at 1 until the phase is no longer below 1.8, which gives a rest
 * between pulses.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class ShakeFilter extends GpuFilter {

    public int scaleLocation;
    public float scale = -1;
    public long lastTime = 0;

    public ShakeFilter() {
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
                " void main()\n" +
                "{\n" +
                "    \n" +
                "    vec2 newTextureCoordinate = vec2((scale - 1.0) *0.5 + textureCoordinate.x / scale ,(scale - 1.0) *0.5 + textureCoordinate.y /scale);\n" +
                "    \n" +
                "    vec4 textureColor = texture2D(inputImageTexture, newTextureCoordinate);\n" +
                "    \n" +
                "    vec4 shiftColor1 = texture2D(inputImageTexture, newTextureCoordinate+vec2(0.04 * (scale - 1.0), 0.04 *(scale - 1.0)));\n" +
                "    \n" +
                "    vec4 shiftColor2 = texture2D(inputImageTexture, newTextureCoordinate+vec2(-0.04 * (scale - 1.0), - 0.04 *(scale - 1.0)));\n" +
                "    \n" +
                "    vec3 blendFirstColor = vec3(textureColor.r , shiftColor1.g, textureColor.b);\n" +
                "    \n" +
                "    vec3 blend3DColor = vec3(shiftColor2.r, blendFirstColor.g, blendFirstColor.b);\n" +
                "    \n" +
                "    gl_FragColor = vec4(blend3DColor, textureColor.a);\n" +
                "    \n" +
                "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }


    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);

        // res uses the phase from before this step's increment. It is computed even on skipped
        // frames, where the early return discards it. Phase 0 gives 1 + 0.15 = 1.15, and -0.8
        // gives about 1.026.
        float res = (float) (Math.pow(Math.cos(scale * Math.PI / 2), 1.5) * 0.15 + 1);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        float lastTime =TimeUnitsKt.microsToSeconds(this.lastTime);
        if (currentTime - lastTime < 0.028 && currentTime - lastTime >= 0) {
            return;
        }
        scale += 0.2;
        if (scale > 1) {
            // Any step whose new phase exceeds 1 sends 1. This also covers every case where the
            // phase used for res was above 1 and its cosine negative.
            if (!(scale < 1.8)) {
                scale = -1;
            }
            res = 1;
        }
        this.lastTime = frameTimeUs;
        setFloat(scaleLocation, res);
    }
}

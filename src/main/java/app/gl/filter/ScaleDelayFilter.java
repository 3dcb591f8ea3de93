/*
 * Looks up the scale uniform in onInit and refreshes it in each setFrameTime call; the shader
 * needs nothing else from the Java side.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

/**
 * Sets a "scale" uniform to seconds elapsed since previousProgress; the shader zooms red and blue
 * apart from green by a pulse of that time, a colour aberration around the centre.
 */
public class ScaleDelayFilter extends GpuFilter {

    public int scaleLocation;

    public ScaleDelayFilter() {
        // s = 0.04*|sin(3*scale)| repeats every pi/3 ≈ 1.05 s. At scale 0.5236, s reaches 0.04, so
        // red samples at 96% and blue at 104% of each pixel's distance from the centre, green
        // stays put, and alpha is forced to 1.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scale;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate - 0.5;\n" +
                "    float s = 0.04 * abs(sin(scale * 3.0));\n" +
                "    gl_FragColor = vec4(texture2D(inputImageTexture, 0.5 + uv * (1.0 - s)).r,\n" +
                "            texture2D(inputImageTexture, textureCoordinate).g,\n" +
                "            texture2D(inputImageTexture, 0.5 + uv * (1.0 + s)).b, 1.0);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();

        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        float realTime = TimeUnitsKt.microsToSeconds(time);
        // Clamped at 0, so a frame time before previousProgress gives s = 0 and an image with no
        // channel split.
        float deltaProgress = Math.max(realTime - previousProgress, 0f);
        setFloat(scaleLocation, deltaProgress);
    }
}

package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

/**
 * A white flash that peaks twice a second and fades quickly.
 */
public class PulseFlashFilter extends GpuFilter {
    public int timeLocation;

    public PulseFlashFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float flash = pow(abs(sin(iTime * 3.14159)), 8.0);\n" +
                "    gl_FragColor = vec4(mix(color.rgb, vec3(1.0), flash * 0.7), color.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);
        // Seconds since previousProgress, as in the other animated filters.
        setFloat(timeLocation, Math.abs(TimeUnitsKt.microsToSeconds(time) - previousProgress));
    }
}

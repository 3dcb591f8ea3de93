package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

/**
 * Round vignette: darkens towards the edges by the distance from the centre in units of the
 * shorter side, so it stays a circle on any frame shape.
 */
public class VignetteFilter extends GpuFilter {
    public int resolutionLocation;

    public VignetteFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform vec2 iResolution;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec2 d = (textureCoordinate - 0.5) * iResolution / min(iResolution.x, iResolution.y);\n" +
                "    gl_FragColor = vec4(color.rgb * (1.0 - 0.8 * smoothstep(0.3, 0.9, length(d))), color.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[] {width, height});
    }
}

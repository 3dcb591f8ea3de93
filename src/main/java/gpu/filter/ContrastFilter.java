/*
 * Stretches or compresses each colour channel around 0.5 by a factor fixed at construction,
 * leaving alpha unchanged. The factor is sent in onInitialized, after onInit has found its
 * uniform.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Scales each channel's distance from mid grey by the contrast (1 keeps the image, above 1 adds
 * contrast, below 1 flattens it).
 */
public class ContrastFilter extends GpuFilter {
    public float contrast;
    public int contrastLocation;

    public ContrastFilter(float contrast) {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp float contrast;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    gl_FragColor = vec4((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5), textureColor.w);\n" +
                "}\n");
        // Example: contrast 2 maps a channel of 0.8 to (0.8 - 0.5) * 2 + 0.5 = 1.1, and 0.3 to
        // 0.1.
        this.contrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        contrastLocation = GLES30.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(contrastLocation, contrast);
    }
}

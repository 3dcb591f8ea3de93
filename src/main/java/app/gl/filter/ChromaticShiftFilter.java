/*
 * Tape-style colour bleed done in one fragment pass. Public fields hold the current values, and
 * each setter stores its value and uploads it. onInit looks up the uniform locations and
 * onInitialized re-sends the stored values. onOutputSizeChanged supplies iResolution, which turns
 * the pixel counts into texture steps.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

/**
 * Compressed tape look: red and blue are pulled apart by offset pixels and the colour is smeared
 * sideways over blurRadius pixels, while the brightness stays sharp. intensity (0..1) mixes the
 * result with the image.
 */
public class ChromaticShiftFilter extends GpuFilter {
    /**
     * The shader clamps intensity to 0..1, so 1.5 acts as 1 and 0 shows the unchanged image.
     */
    public float intensity = 1.0f;
    /**
     * offset and blurRadius are in pixels. At a width of 1080, offset 2 samples red 2/1080 of the
     * width to the left and blue the same distance to the right.
     */
    public float offset = 2.0f;
    public float blurRadius = 2.0f;
    public int intensityLocation;
    public int offsetLocation;
    public int blurRadiusLocation;
    public int resolutionLocation;

    public ChromaticShiftFilter() {
        // The smear averages two horizontal samples with the channel-shifted centre. Adding back
        // the luminance gap between source and smear keeps brightness sharp while the colour stays
        // blurred.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform vec2 iResolution;\n" +
                "uniform float intensity;\n" +
                "uniform float offset;\n" +
                "uniform float blurRadius;\n" +
                "const vec3 W = vec3(0.299, 0.587, 0.114);\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    vec2 px = vec2(1.0 / iResolution.x, 0.0);\n" +
                "    vec4 source = texture2D(inputImageTexture, uv);\n" +
                "    vec3 shifted = vec3(texture2D(inputImageTexture, uv - px * offset).r, source.g, texture2D(inputImageTexture, uv + px * offset).b);\n" +
                "    vec3 smear = (texture2D(inputImageTexture, uv - px * blurRadius).rgb + shifted + texture2D(inputImageTexture, uv + px * blurRadius).rgb) / 3.0;\n" +
                "    vec3 tape = smear + (dot(source.rgb, W) - dot(smear, W));\n" +
                "    gl_FragColor = vec4(mix(source.rgb, tape, clamp(intensity, 0.0, 1.0)), source.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES30.glGetUniformLocation(getProgram(), "intensity");
        offsetLocation = GLES30.glGetUniformLocation(getProgram(), "offset");
        blurRadiusLocation = GLES30.glGetUniformLocation(getProgram(), "blurRadius");
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values set before initialisation reach the shader here, because the stored fields are
        // uploaded again.
        setIntensity(intensity);
        setOffset(offset);
        setBlurRadius(blurRadius);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The shader uses only the width of iResolution: px is 1/width, one output pixel.
        setFloatVec2(resolutionLocation, new float[] {width, height});
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    public void setOffset(float offset) {
        this.offset = offset;
        setFloat(offsetLocation, offset);
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
        setFloat(blurRadiusLocation, blurRadius);
    }
}

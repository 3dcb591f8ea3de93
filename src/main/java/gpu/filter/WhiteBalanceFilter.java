/*
 * Adjusts white balance in one fragment pass. tint shifts the pixel along one chroma axis in YIQ
 * space, then temperature mixes the result with a warm-coloured overlay of itself. setIntensity
 * maps kelvin to that mix factor and setTint scales the tint. onInitialized resends both after
 * onInit finds their uniforms.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * White balance: the temperature in kelvin (5000 keeps the image, higher warms it through a warm
 * overlay, lower cools it) and the tint (-200..200, green to magenta) on the YIQ colour axis.
 */
public class WhiteBalanceFilter extends GpuFilter {
    /**
     * The raw kelvin value; only the mapped factor goes to the shader.
     */
    public float temperature = 5000f;
    public float tint;
    public int temperatureLocation;
    public int tintLocation;

    public WhiteBalanceFilter() {
        // GLSL fills each mat3 column by column, and the colour multiplies from the left, so each
        // listed triple acts as one row; the first gives Y from rgb. The tint shift is capped at
        // ±0.5226 on the third component. A negative temperature factor extrapolates away from the
        // warm overlay.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp float temperature;\n" +
                "uniform lowp float tint;\n" +
                "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
                "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
                "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec3 yiq = source.rgb * RGBtoYIQ;\n" +
                "    yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n" +
                "    lowp vec3 rgb = yiq * YIQtoRGB;\n" +
                "    lowp vec3 warm = mix(2.0 * rgb * warmFilter, 1.0 - 2.0 * (1.0 - rgb) * (1.0 - warmFilter), step(0.5, rgb));\n" +
                "    gl_FragColor = vec4(mix(rgb, warm, temperature), source.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        temperatureLocation = GLES30.glGetUniformLocation(getProgram(), "temperature");
        tintLocation = GLES30.glGetUniformLocation(getProgram(), "tint");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(temperature);
        setTint(tint);
    }

    /**
     * The temperature in kelvin; below 5000 the shader gets a negative warmth, which cools.
     */
    public void setIntensity(float temperature) {
        this.temperature = temperature;
        // Example: 4000 K gives 0.0004 * -1000 = -0.4, 7000 K gives 0.00006 * 2000 = 0.12, and
        // 5000 K gives 0.
        setFloat(temperatureLocation, temperature < 5000 ? 0.0004f * (temperature - 5000f) : 0.00006f * (temperature - 5000f));
    }

    public void setTint(float tint) {
        this.tint = tint;
        // Divided by 100, so a tint of 200 sends 2, which the shader turns into a shift of 0.1045
        // before clamping.
        setFloat(tintLocation, tint / 100f);
    }
}

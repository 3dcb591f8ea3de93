/*
 * Brightens or darkens an image on the GPU by adding one uniform value to the red, green and blue
 * of each sampled pixel, keeping its alpha. onInit looks up that uniform in the linked program,
 * onInitialized pushes the stored value, and setIntensity keeps the field and the uniform in step.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Adds the brightness (-1..1, 0 keeps the image) to every colour channel.
 */
public class BrightnessFilter extends GpuFilter {
    public float brightness;
    public int brightnessLocation;

    public BrightnessFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp float brightness;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    gl_FragColor = vec4(textureColor.rgb + vec3(brightness), textureColor.w);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        brightnessLocation = GLES30.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(brightness);
    }

    /**
     * Example: 0.25 turns a channel of 0.5 into 0.75, and -0.25 turns it into 0.25; the shader
     * itself does no clamping.
     */
    public void setIntensity(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, brightness);
    }
}

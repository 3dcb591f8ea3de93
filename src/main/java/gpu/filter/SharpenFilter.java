/*
 * Sharpens the input with a four-neighbour kernel whose strength comes from one uniform, while a
 * second uniform holds the size of one texel. onInit finds both locations and onInitialized
 * resends the sharpness. onOutputSizeChanged recomputes the texel size, so neighbours are sampled
 * one pixel apart at the current output size.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Sharpens by subtracting the four direct neighbours times sharpness (-4..4, 0 keeps the image)
 * from the centre pixel.
 */
public class SharpenFilter extends GpuFilter {
    /**
     * Defaults to 0, which leaves the image as it is.
     */
    public float sharpness;
    public int sharpnessLocation;
    public int texelSizeLocation;

    public SharpenFilter() {
        // In a flat area of colour c the result is c(1 + 4s) - 4cs = c. Only where a pixel differs
        // from its neighbours is that difference scaled up.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp vec2 texelSize;\n" +
                "uniform highp float sharpness;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec3 edges = texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb +\n" +
                "            texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb +\n" +
                "            texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb +\n" +
                "            texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb;\n" +
                "    gl_FragColor = vec4(textureColor.rgb * (1.0 + 4.0 * sharpness) - edges * sharpness, textureColor.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        sharpnessLocation = GLES30.glGetUniformLocation(getProgram(), "sharpness");
        texelSizeLocation = GLES30.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(sharpness);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Example: an output 720 wide gives a step of 1/720, about 0.0014. A size of 0 makes the
        // float division yield infinity.
        setFloatVec2(texelSizeLocation, new float[] {1.0f / width, 1.0f / height});
    }

    public void setIntensity(float sharpness) {
        this.sharpness = sharpness;
        setFloat(sharpnessLocation, sharpness);
    }
}

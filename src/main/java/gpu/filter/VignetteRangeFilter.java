/*
 * Fades pixels toward a colour by their distance from the texture centre, using smoothstep between
 * a start and an end radius. onInit finds the three uniforms, and onInitialized pushes the stored
 * colour, start and end. Each setter updates its field and its uniform together.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Fades the image into the vignette colour (rgb 0..1, black by default) between the distances
 * start and end from the centre, in texture units (0.3 and 0.75 by default).
 */
public class VignetteRangeFilter extends GpuFilter {
    /**
     * Holds red, green and blue. The array itself is stored by setColor, so later edits to it
     * change the field but not the uniform.
     */
    public float[] color = {0f, 0f, 0f};
    public float start = 0.3f;
    public float end = 0.75f;
    public int colorLocation;
    public int startLocation;
    public int endLocation;

    public VignetteRangeFilter() {
        // Example with the defaults: the centre (distance 0) keeps its colour, a point 0.5 away is
        // faded by about 0.42, and a corner at about 0.707 stays short of the 0.75 end. No pixel
        // is therefore fully replaced.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp vec3 vignetteColor;\n" +
                "uniform highp float vignetteStart;\n" +
                "uniform highp float vignetteEnd;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 sourceImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp float d = distance(textureCoordinate, vec2(0.5, 0.5));\n" +
                "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
                "    gl_FragColor = vec4(mix(sourceImageColor.rgb, vignetteColor, percent), sourceImageColor.a);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        colorLocation = GLES30.glGetUniformLocation(getProgram(), "vignetteColor");
        startLocation = GLES30.glGetUniformLocation(getProgram(), "vignetteStart");
        endLocation = GLES30.glGetUniformLocation(getProgram(), "vignetteEnd");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setColor(color);
        setStart(start);
        setEnd(end);
    }

    public void setColor(float[] color) {
        this.color = color;
        setFloatVec3(colorLocation, color);
    }

    public void setStart(float start) {
        this.start = start;
        setFloat(startLocation, start);
    }

    /**
     * end should stay above start, since GLSL leaves smoothstep undefined when its edges are equal
     * or reversed.
     */
    public void setEnd(float end) {
        this.end = end;
        setFloat(endLocation, end);
    }
}

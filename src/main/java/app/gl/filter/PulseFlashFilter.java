package app.gl.filter;

/**
 * A white flash that peaks twice a second and fades quickly.
 */
public class PulseFlashFilter extends ShaderEffectResult {

    public PulseFlashFilter() {
        super("" +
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
}

/*
 * Draws an interference glitch in the fragment shader alone; the Java side only hands the source
 * to ShaderEffectResult. The randomness is a hash of block position and stepped time, so a given
 * time always yields the same pattern.
 */
package app.gl.filter;

/**
 * Electromagnetic interference: random blocks of the frame jump sideways with their colour
 * channels split and striped, new blocks 12 times a second.
 */
public class BlockNoiseFilter extends ShaderEffectResult {

    public BlockNoiseFilter() {
        // The frame is cut into 8 columns by 16 rows, and a block is hit when its random value
        // passes 0.85, about 15% of blocks per step. A hit block shifts by up to ±0.05 of the
        // width: red moves 1.5 times as far and blue moves the opposite way. Half of its 120
        // stripes also gain 0.15.
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "float rand(vec2 co) {\n" +
                "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    float frame = floor(iTime * 12.0);\n" +
                "    vec2 block = floor(uv * vec2(8.0, 16.0));\n" +
                "    float hit = step(0.85, rand(block + frame));\n" +
                "    float shift = (rand(block.yx + frame) - 0.5) * 0.1 * hit;\n" +
                "    vec3 color;\n" +
                "    color.r = texture2D(inputImageTexture, uv + vec2(shift * 1.5, 0.0)).r;\n" +
                "    color.g = texture2D(inputImageTexture, uv + vec2(shift, 0.0)).g;\n" +
                "    color.b = texture2D(inputImageTexture, uv - vec2(shift, 0.0)).b;\n" +
                "    color += hit * 0.15 * step(0.5, fract(uv.y * 120.0));\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}

/*
 * Warps the image into repeated polar sectors with a fixed fragment shader. The texture coordinate
 * is remapped from 0..1 to -1..1, which puts the origin at the centre. The angle atan(y, x) is
 * folded into repeating sectors with fract and abs, and the shader samples at 0.4 times the radius
 * from the origin. At the exact centre the radius is 0, so that pixel samples texel coordinate (0,
 * 0).
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class PolarWarpFilter extends GpuFilter {
    public int timeLocation;
    public int resolutionLocation;

    public PolarWarpFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                " precision highp float;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " uniform sampler2D inputImageTexture;     // 当前输入纹理\n" +
                        " uniform vec2 iResolution;\n" +
                        " uniform float iTime;\n" +
                        " \n" +
                        " void main() {\n" +
                        "     vec2 R = iResolution.xy;\n" +
                        "     vec2 U = textureCoordinate+textureCoordinate - 1.0;\n" +
                        "     gl_FragColor = texture2D(inputImageTexture,.4 * length( U ) * cos( abs( fract( atan(U.y,U.x)*.637 - .5 ) - .5 )/.637 +vec2(0,11)) );\n" +
                        "}"
        );

    }

    @Override
    public void onInit() {
        super.onInit();
        // Both locations are resolved after the base program exists, so the later uploads in
        // onOutputSizeChanged and setFrameTime have a target.
        this.timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        this.resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Width and height go into iResolution as floats each time the output size changes, so 720
        // by 1280 becomes vec2(720.0, 1280.0).
        setFloatVec2(resolutionLocation, new float[] {width, height} );
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float time = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // iTime is the absolute difference in seconds between the frame time and previousProgress.
        // For example, 3,000,000 microseconds with previousProgress 1.0 gives 2.0.
        this.setFloat(timeLocation, Math.abs(time - previousProgress));
    }

}

/*
 * Splits the frame with a straight line through its centre and shows the input unchanged on one
 * side and mirrored across the line on the other. The line's angle grows with elapsed time. onInit
 * looks up both uniforms, and onOutputSizeChanged sends the output size as iResolution.
 * setFrameTime sends, as iTime, the absolute gap in seconds between the frame time and
 * previousProgress.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class BorderWarpFilter extends GpuFilter {

    /**
     * Uniform locations for iTime and iResolution; both hold 0 until onInit looks them up.
     */
    public int timeLocation;
    public int resolutionLocation;

    public BorderWarpFilter() {
        // The fragment shader works in pixels. border() is a line through the frame centre with
        // slope tan(phi), where phi = iTime/2. perpetDistance is the signed perpendicular distance
        // to that line, and perpetPoint mirrors a pixel across it. isPrimary keeps pixels on or
        // below the line, but inverts that while mod(phi + pi/2, 2pi) is under pi, so the kept
        // half switches as the line passes vertical. At iTime 0 the line is horizontal at h/2 and
        // the test is inverted: pixels above h/2 sample themselves, and the rest sample their
        // mirror.
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                " precision highp float;\n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;     // 当前输入纹理\n" +
                " uniform vec2 iResolution;\n" +
                " uniform float iTime;\n" +
                " \n" +
                "#define MPI 3.1415926535897932384626433832795\n" +
                " \n" +
                " float borderPhi() {\n" +
                "     return iTime/2.0;\n" +
                " }\n" +
                " \n" +
                " float border(in float x) {\n" +
                "     return tan(borderPhi())*(x - iResolution.x/2.0) + iResolution.y/2.0;\n" +
                " }\n" +
                " \n" +
                " float perpetDistance(in vec2 point) {\n" +
                "     return cos(borderPhi())*(border(point.x) - point.y);\n" +
                " }\n" +
                " \n" +
                " vec2 perpetPoint(in vec2 point) {\n" +
                "     float d = perpetDistance(point);\n" +
                "     float phi = borderPhi();\n" +
                "     return vec2(point.x - 2.0*d*sin(phi), point.y + 2.0*d*cos(phi));\n" +
                " }\n" +
                " \n" +
                " int isPrimary(in vec2 point) {\n" +
                "     int result;\n" +
                "     if (point.y <= border(point.x)) {\n" +
                "         result = 1;\n" +
                "     }\n" +
                "     else {\n" +
                "         result = 0;\n" +
                "     }\n" +
                "     if (mod(borderPhi() + MPI/2.0, 2.0*MPI) < MPI) {\n" +
                "         return 1 - result;\n" +
                "     }\n" +
                "     return result;\n" +
                " }\n" +
                " \n" +
                " void main() {\n" +
                "     vec2 fragCoord = textureCoordinate * iResolution;\n" +
                "     if (isPrimary(fragCoord) == 1) {\n" +
                "         gl_FragColor = texture2D(inputImageTexture, fragCoord / iResolution.xy);\n" +
                "     } else {\n" +
                "         gl_FragColor = texture2D(inputImageTexture, perpetPoint(fragCoord) / iResolution.xy);\n" +
                "     }\n" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();

        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // Sent on every size change because the shader turns texture coordinates into pixels with
        // it and pivots the line at half of it.
        setFloatVec2(resolutionLocation, new float[] {width, height});
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        float realTime = TimeUnitsKt.microsToSeconds(time);
        // The absolute value keeps iTime non-negative when the frame time is earlier than
        // previousProgress. A frame at 3.0 s with previousProgress 1.0 gives iTime 2.0, so phi is
        // 1.0 radian and the line's slope is tan(1.0) ≈ 1.56.
        float deltaProgress = Math.abs(realTime - previousProgress);
        setFloat(timeLocation, deltaProgress);
    }
}

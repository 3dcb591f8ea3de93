/*
 * Tiles the input six times: three across and two down for landscape output, or three down and two
 * across otherwise. Each tile shows the middle two-thirds of the source along the axis split into
 * three. onOutputSizeChanged derives the layout from the aspect ratio and sends it as the integer
 * uniform ratio.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

public class SixAreaFilter extends GpuFilter {

    /**
     * setRatio only ever sends 0 or 1 through this location.
     */
    public int ratioLocation;

    /**
     * Landscape example: uv.x 0.5 falls in the middle column and maps to 0.668 × 0.167/0.333 +
     * 0.166 ≈ 0.501, while uv.y 0.75 maps to 0.5. fract wraps an edge result such as (1.0 − 0.5) ×
     * 2 = 1.0 back to 0.
     */
    public SixAreaFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " varying highp vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform lowp int ratio; // 0:hor 1:ver\n" +
                " void main()\n" +
                "{\n" +
                "    highp vec2 uv = textureCoordinate;\n" +
                "    lowp float length = 0.834 - 0.166;\n" +
                "    if (ratio == 0) {\n" +
                "        if (uv.x <= 0.333) {\n" +
                "            uv.x = length * uv.x / 0.333 + 0.166;\n" +
                "        } else if (uv.x <= 0.666){\n" +
                "            uv.x = length * (uv.x - 0.333) / 0.333 + 0.166;\n" +
                "        } else {\n" +
                "            uv.x = length * (uv.x - 0.666) / 0.334 + 0.166;\n" +
                "        }\n" +
                "        \n" +
                "        if (uv.y <= 0.5) {\n" +
                "            uv.y = uv.y * 2.0;\n" +
                "        } else {\n" +
                "            uv.y = (uv.y - 0.5) * 2.0;\n" +
                "        }\n" +
                "        \n" +
                "    } else {\n" +
                "        if (uv.y <= 0.333) {\n" +
                "            uv.y = length * uv.y / 0.333 + 0.166;\n" +
                "        } else if (uv.y <= 0.666){\n" +
                "            uv.y = length * (uv.y - 0.333) / 0.333 + 0.166;\n" +
                "        } else {\n" +
                "            uv.y = length * (uv.y - 0.666) / 0.334 + 0.166;\n" +
                "        }\n" +
                "        \n" +
                "        if (uv.x <= 0.5) {\n" +
                "            uv.x = uv.x * 2.0;\n" +
                "        } else {\n" +
                "            uv.x = (uv.x - 0.5) * 2.0;\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, fract(uv));\n" +
                "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        ratioLocation = GLES30.glGetUniformLocation(getProgram(), "ratio");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setRatio((float) width / height);
    }

    /**
     * Any ratio above 1 selects layout 0, and square output at 1.0 gets layout 1. A zero height
     * gives Infinity for a non-zero width, choosing 0. For 0/0 it gives NaN, which fails the test
     * and chooses 1.
     */
    public void setRatio(float ratio) {
        if (ratio > 1) {
            setInteger(ratioLocation, 0);
        } else {
            setInteger(ratioLocation, 1);
        }
    }

}

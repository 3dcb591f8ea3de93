/*
 * Imitates worn videotape playback: rows jitter sideways, bands shift, colour channels separate,
 * scanline brightness ripples, noisy white lines appear and the borders darken. A noise bitmap is
 * decoded once in the constructor, recreated in onInit and bound on unit 3 as inputImageTexture2
 * on every bind. The uniform second comes from setFrameTime and textureSize from
 * onOutputSizeChanged. Inside the shader, textureSize converts between pixel and texture
 * coordinates.
 */
package app.gl.filter;

import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import com.pelvenia.color.paint.filto.ZApp;
import com.video.editor.filto.cn.R;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

public class SimpleVCRFilter extends GpuFilter {

    public int timeLocation;
    public int resolutionLocation;
    /**
     * Destroyed in onDestroy after the base cleanup.
     */
    public GlTexture noiseTexture;
    public int textureLocation;

    /**
     * tan_off keeps min(0, tan(...)), so only bands where the tangent is negative shift, by
     * wobbl.x times that value. In the noise-line step, a − (a/b)·b is the integer remainder of a
     * by b, and floor(a_b/ival) is 1 only at the top of that range. With textureSize.y 1080, ival
     * is 270 and b is 271, so only remainder 270 lights up: about one row in 271 gets noise,
     * offset each frame by second × r × 1000. vig is 0 at the centre and 1 along every edge, so
     * the borders lose up to 0.15.
     */
    public SimpleVCRFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " precision highp float;\n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D inputImageTexture2;\n" +
                " uniform vec2 textureSize;\n" +
                " uniform float second;\n" +
                " \n" +
                " const float PI = 3.14159265;\n" +
                " \n" +
                " float rand(vec2 co) {\n" +
                "     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
                " }\n" +
                " \n" +
                " float sample_noise(vec2 fragCoord) {\n" +
                "     vec2 uv = mod(fragCoord + vec2(0.0, 100. * second), vec2(110.0, 62.0));\n" +
                "    float value = texture2D(inputImageTexture2, uv / textureSize.xy).r;\n" +
                "    return pow(value, 7.); //  sharper ramp\n" +
                "}\n" +
                " \n" +
                " \n" +
                " void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    vec2 fragCoord = textureCoordinate * textureSize;\n" +
                "    //  wobble\n" +
                "    vec2 wobbl = vec2(0.003 * rand(vec2(second, fragCoord.y)), 0.);\n" +
                "    \n" +
                "    //  band distortion\n" +
                "    float t_val = tan(0.25 * second + uv.y * PI * .67);\n" +
                "    vec2 tan_off = vec2(wobbl.x * min(0., t_val), 0.);\n" +
                "    \n" +
                "    //  chromab\n" +
                "    vec4 color1 = texture2D(inputImageTexture, uv + wobbl + tan_off);\n" +
                "    vec4 color2 = texture2D(inputImageTexture, (uv + (wobbl * 1.5) + (tan_off * 1.3)) * 1.005);\n" +
                "    //  combine + grade\n" +
                "    vec4 color = vec4(color2.rg, pow(color1.b, .67), 1.);\n" +
                "    color.rgb = mix(texture2D(inputImageTexture, uv + tan_off).rgb, color.rgb, 0.5);\n" +
                "    \n" +
                "    //  scanline sim\n" +
                "    float s_val = ((sin(2. * PI * uv.y + second * 20.) + sin(2. * PI * uv.y)) / 2.)\n" +
                "    * .015 * sin(second);\n" +
                "    color += s_val;\n" +
                "    \n" +
                "    //  noise lines\n" +
                "    float ival = textureSize.y / 4.;\n" +
                "    float r = rand(vec2(second, fragCoord.y));\n" +
                "    //  dirty hack to avoid conditional\n" +
                "     int a = int(fragCoord.y + (second * r * 1000.));\n" +
                "     int b = int(ival + 1.);\n" +
                "     float a_b = float(a - (a / b) * b);\n" +
                "    float on = floor(a_b / ival);\n" +
                "    float wh = sample_noise(fragCoord) * on;\n" +
                "    color = vec4(min(1., color.r + wh),\n" +
                "                 min(1., color.g + wh),\n" +
                "                 min(1., color.b + wh), 1.);\n" +
                "    \n" +
                "    float vig = 1. - sin(PI * uv.x) * sin(PI * uv.y);\n" +
                "    \n" +
                "    gl_FragColor = color - (vig * 0.15);\n" +
                "}");
        // Decoding goes through the application instance's resources, so that static instance must
        // be set before this filter is constructed.
        noiseTexture = new GlTexture(BitmapFactory.decodeResource(ZApp.instance.getResources(), R.drawable.noisy4));
    }

    @Override
    public void bindAdditionalTextures() {
        super.bindAdditionalTextures();
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, noiseTexture.getTextureId());
        GLES30.glUniform1i(textureLocation, 3);
    }


    @Override
    public void onInit() {
        super.onInit();
        noiseTexture.recreate();
        textureLocation = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
        timeLocation = GLES30.glGetUniformLocation(getProgram(), "second");
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "textureSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Besides giving pixel coordinates, textureSize scales the noise lookups. The wrapped
        // pixel coordinate is divided by it, so the noise texture's apparent scale follows the
        // output size.
        setFloatVec2(resolutionLocation, new float[] {width, height });
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // second is the distance from previousProgress, as in ShaderEffectResult. It drives the
        // wobble seed, the band scroll, the scanline phase and the noise offset.
        setFloat(timeLocation, Math.abs(currentTime - previousProgress));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        noiseTexture.destroy();
    }
}

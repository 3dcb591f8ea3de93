/*
 * Overlays a time-driven glitch on the input. The fragment shader sometimes wraps the image
 * vertically, adds moving scan lines and adds grain read from a second noise texture. The noise
 * bitmap is decoded from a drawable when the filter object is built. It is recreated in onInit,
 * bound to texture unit 3 in bindAdditionalTextures and destroyed in onDestroy. textureSize
 * follows the output size and iTime follows the frame time.
 */
package app.gl.filter;

import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import com.pelvenia.color.paint.filto.ZApp;
import com.video.editor.filto.cn.R;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

public class NoisyGlitchFilter extends GpuFilter {
    public int inputTexture2Location;
    public int textureSizeLocation;
    public int timeLocation;
    /**
     * The bitmap is decoded at construction through the static application instance's resources,
     * so that instance must already be set when the filter is created. recreate is called on the
     * texture later, in onInit.
     */
    public GlTexture noiseTexture = new GlTexture(BitmapFactory.decodeResource(ZApp.instance.getResources(), R.drawable.noisy4));

    public NoisyGlitchFilter() {
        // In the shader, hash and noise build smooth value noise at a time-based point. When that
        // noise times the cosine-shaped glitch factor exceeds 0.22, the sampled y is shifted and
        // wrapped into 0..1 with mod. lines draws a band where the scrolling value y lies in
        // [0.55, 0.6), fading from 1 toward 0 and scaled by texture noise; y = 0.575 gives fact
        // 0.5 and a line value of 0.5 before noise. GetNoise squares the red channel of the noise
        // texture. Half of it, sampled at doubled uv, is added as grain.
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
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform sampler2D inputImageTexture2;\n" +
                        " uniform vec2 textureSize;\n" +
                        " uniform float iTime;\n" +
                        " \n" +
                        " float hash(vec2 p) {\n" +
                        "     float h = dot(p,vec2(127.1,311.7));\n" +
                        "     return -1.0 + 2.0*fract(sin(h)*43758.5453123);\n" +
                        " }\n" +
                        "\n" +
                        " float noise(vec2 p) {\n" +
                        "     vec2 i = floor(p);\n" +
                        "     vec2 f = fract(p);\n" +
                        "\n" +
                        "     vec2 u = f*f*(3.0-2.0*f);\n" +
                        "\n" +
                        "     return mix(mix(hash( i + vec2(0.0,0.0) ),\n" +
                        "         hash( i + vec2(1.0,0.0) ), u.x),\n" +
                        "     mix( hash( i + vec2(0.0,1.0) ),\n" +
                        "         hash( i + vec2(1.0,1.0) ), u.x), u.y);\n" +
                        " }\n" +
                        " \n" +
                        " float GetNoise(vec2 p)\n" +
                        "{\n" +
                        "    float s = texture2D(inputImageTexture2,vec2(1.,2.*cos(iTime))*iTime*5. + p*0.8).x;\n" +
                        "    s *= s;\n" +
                        "    return s;\n" +
                        "}\n" +
                        " \n" +
                        " \n" +
                        " float lines(vec2 uv)\n" +
                        "{\n" +
                        "    \n" +
                        "    float noi = GetNoise(uv*vec2(0.4,1.) + vec2(1.,3.));\n" +
                        "    \n" +
                        "    \n" +
                        "    float y = mod(uv.y*6. + iTime/2.+sin(iTime + sin(iTime*0.63)),1.);\n" +
                        "    float start = 0.55;\n" +
                        "    float end = 0.6;\n" +
                        "    float insideLine = step(start,y) - step(end,y);\n" +
                        "    float fact = (y-start)/(end-start)*insideLine;\n" +
                        "    float lineColor =  (1.-fact) * insideLine;\n" +
                        "    \n" +
                        "    return lineColor*noi;\n" +
                        "}\n" +
                        " \n" +
                        " \n" +
                        " \n" +
                        " void main()\n" +
                        "{\n" +
                        "    vec2 uv = textureCoordinate;\n" +
                        "    \n" +
                        "    vec2 videoUVs = uv;\n" +
                        "    float glitch = pow(cos(iTime*0.5)*1.2+1.0, 1.2);\n" +
                        "    if(noise(iTime+vec2(0.0, 0.0))*glitch > 0.22){\n" +
                        "        videoUVs.y = mod(videoUVs.y+noise(vec2(iTime*4.0, 0.0)),1.0);\n" +
                        "    }\n" +
                        "//    videoUVs.x = mod(videoUVs.x + vShift, 1.);\n" +
                        "    vec3 video = vec3(texture2D(inputImageTexture,videoUVs));\n" +
                        "    \n" +
                        "    video += lines(uv);\n" +
                        "    video += GetNoise(uv*2.)/2.;\n" +
                        "    \n" +
                        "    gl_FragColor = vec4(video,1.0);\n" +
                        "}");
    }


    @Override
    public void bindAdditionalTextures() {
        super.bindAdditionalTextures();
        // The sampler uniform receives the unit index 3, not the texture id, and it must match the
        // unit activated here.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, noiseTexture.getTextureId());
        GLES30.glUniform1i(inputTexture2Location, 3);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The noise texture is recreated in the same initialization pass that builds the program
        // and looks up the uniforms below.
        noiseTexture.recreate();
        this.inputTexture2Location = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
        this.textureSizeLocation = GLES30.glGetUniformLocation(getProgram(), "textureSize");
        this.timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(textureSizeLocation, new float[] {width, height} );
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        // The argument is in microseconds; 2,500,000 becomes 2.5 seconds.
        float time = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // Frame time arrives in microseconds and iTime is the absolute gap to previousProgress in
        // seconds.
        this.setFloat(timeLocation, Math.abs(time - previousProgress));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The noise texture is freed after the base teardown. onInit calls recreate on it again if
        // the filter is initialized once more.
        noiseTexture.destroy();
    }

}

/*
 * Produces an analogue-tape look. The fragment shader curves the picture, jitters, rolls and tears
 * it with noise, and offsets the colour channels of a near-grey image. It then adds scanlines,
 * flicker, a vignette and grain. All motion follows the scale uniform, which setFrameTime advances
 * by a fixed 0.03 per accepted frame; textureSize, sent on each output size change, sets the
 * scanline spacing. Both uniform locations are 0 until onInit looks them up.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

/**
 * In the shader, snoise maps smoothed value noise to -1..1. threshold keeps only the part beyond a
 * cut, rescaled to 0..1 with its sign: threshold(0.9, 0.85) = 0.05/0.15 ≈ 0.33, and anything
 * within ±0.85 gives 0. Jitter, channel ghosting and strip tearing therefore appear only in bursts
 * when the noise of scale peaks.
 */
public class VhsGlitchFilter extends GpuFilter {

    public int textureSizeLocation;
    public int scaleLocation;
    /**
     * lastTime starts at 0, so frames at under 0.028 s are skipped until one at or beyond it
     * arrives; offset grows by 0.03 per accepted frame.
     */
    public long lastTime;
    public float offset;

    public VhsGlitchFilter() {
        // main bends uv with uv_curve (about 4% stretch at the corners, 1 + (1/5)^2) and jitters
        // it by up to 0.05. uv_ybug then rolls it by clamp(noise*14, 0, 2) mod 1: no shift once
        // noise reaches 1/7, and 0.4 at noise 0.1. t = int(scale*11) steps about every three
        // accepted frames and reseeds the per-pixel random terms. color() greys each sample 95%
        // and raises it to power 1.5 (1.4 for green), so 0.5 becomes about 0.35.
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
                " uniform sampler2D inputImageTexture;\n" +
                " uniform float scale;\n" +
                " uniform vec2 textureSize;\n" +
                " \n" +
                " float FREQUENCY = 11.0;\n" +
                " \n" +
                " float rand2d(vec2 co) {\n" +
                "     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
                " }\n" +
                " \n" +
                " float rand(float n) {\n" +
                "     return fract(sin(n) * 43758.5453123);\n" +
                " }\n" +
                " \n" +
                " float noise(float p) {\n" +
                "     float fl = floor(p);\n" +
                "     float fc = fract(p);\n" +
                "     return mix(rand(fl), rand(fl + 1.0), fc);\n" +
                " }\n" +
                " \n" +
                " float map(float val, float amin, float amax, float bmin, float bmax) {\n" +
                "     float n = (val - amin) / (amax-amin);\n" +
                "     float m = bmin + n * (bmax-bmin);\n" +
                "     return m;\n" +
                " }\n" +
                " \n" +
                " float snoise(float p){\n" +
                "     return map(noise(p),0.0,1.0,-1.0,1.0);\n" +
                " }\n" +
                " \n" +
                " float threshold(float val,float cut){\n" +
                "     float v = clamp(abs(val)-cut,0.0,1.0);\n" +
                "     v = sign(val) * v;\n" +
                "     float scale = 1.0 / (1.0 - cut);\n" +
                "     return v * scale;\n" +
                " }\n" +
                " \n" +
                " vec2 uv_curve(vec2 uv) {\n" +
                "     uv = (uv - 0.5) * 2.0;\n" +
                "//     uv *= 1.2;\n" +
                "     uv.x *= 1.0 + pow((abs(uv.y) / 5.0), 2.0);\n" +
                "     uv.y *= 1.0 + pow((abs(uv.x) / 5.0), 2.0);\n" +
                "//     uv /= 1.15;\n" +
                "     uv  = (uv / 2.0) + 0.5;\n" +
                "     return uv;\n" +
                " }\n" +
                " \n" +
                " vec3 color(sampler2D tex, vec2 uv){\n" +
                "     vec3 color = texture2D(inputImageTexture,uv).rgb;\n" +
                "     float bw = (color.r + color.g + color.b) / 3.0;\n" +
                "     color = mix(color,vec3(bw,bw,bw),.95);\n" +
                "     float p = 1.5;\n" +
                "     color.r = pow(color.r,p);\n" +
                "     color.g = pow(color.g,p-0.1);\n" +
                "     color.b = pow(color.b,p);\n" +
                "     return color;\n" +
                " }\n" +
                " \n" +
                " vec3 ghost(sampler2D tex, vec2 uv){\n" +
                "     float n1 = threshold(snoise(scale*10.),.85);\n" +
                "     float n2 = threshold(snoise(2000.0+scale*10.),.85);\n" +
                "     float n3 = threshold(snoise(3000.0+scale*10.),.85);\n" +
                "     \n" +
                "     vec2 or = vec2(0.0,0.0);\n" +
                "     vec2 og = vec2(0.0,0.);\n" +
                "     vec2 ob = vec2(0.,0.0);\n" +
                "     \n" +
                "     float os = .05;\n" +
                "     or += vec2(n1*os,0.0);\n" +
                "     og += vec2(n2*os,0.0);\n" +
                "     ob += vec2(0.0,n3*os);\n" +
                "     \n" +
                "     float r = color(inputImageTexture,uv + or).r;\n" +
                "     float g = color(inputImageTexture,uv + og).g;\n" +
                "     float b = color(inputImageTexture,uv + ob).b;\n" +
                "     vec3 color = vec3(r,g,b);\n" +
                "     return color;\n" +
                " }\n" +
                " \n" +
                " vec2 uv_ybug(vec2 uv){\n" +
                "     float n4 = clamp(noise(200.0+scale*2.)*14.,0.,2.);\n" +
                "     uv.y += n4;\n" +
                "     uv.y = mod(uv.y,1.);\n" +
                "     return uv;\n" +
                " }\n" +
                " \n" +
                " vec2 uv_hstrip(vec2 uv){\n" +
                "     float vnoise = snoise(scale*6.);\n" +
                "     float hnoise = threshold(snoise(scale*10.),.5);\n" +
                "     \n" +
                "     float line = (sin(uv.y*10.+vnoise)+1.)/2.;\n" +
                "     line = (clamp(line,.9,1.)-.9)*10.;\n" +
                "     \n" +
                "     uv.x += line * 0.03 * hnoise;\n" +
                "     uv.x = mod(uv.x,1.);\n" +
                "     return uv;\n" +
                " }\n" +
                " \n" +
                " void main()\n" +
                "{\n" +
                "    float t = float(int(scale * FREQUENCY));\n" +
                "    \n" +
                "    vec2 uv = textureCoordinate.xy;\n" +
                "    \n" +
                "    uv = uv_curve(uv);\n" +
                "    \n" +
                "    vec2 ouv = uv;\n" +
                "    \n" +
                "    float xn = threshold(snoise(scale*10.),.7) * 0.05;\n" +
                "    float yn = threshold(snoise((500.0+scale)*10.),.7) * 0.05;\n" +
                "    \n" +
                "    float r = rand2d(uv+(t+100.0)*.01);\n" +
                "    uv = uv + vec2(xn,yn) * r;\n" +
                "    \n" +
                "    uv = uv_ybug(uv);\n" +
                "    \n" +
                "    uv = uv_hstrip(uv);\n" +
                "    \n" +
                "    \n" +
                "    vec2 onePixel = vec2(0.0, 1.0) / textureSize.xy * 3.;\n" +
                "\n" +
                "    vec3 fragColor = ghost(inputImageTexture,uv);\n" +
                "    \n" +
                "    //color = colorC;\n" +
                "    \n" +
                "    float scanA = (sin(uv.y*3.1415*textureSize.y/2.7)+1.)/2.;\n" +
                "    float scanB = (sin(uv.y*3.1415*1.)+1.)/2.;\n" +
                "\n" +
                "    fragColor *= .75 + scanA * .25;\n" +
                "    \n" +
                "    float blink = .96 + .04*(sin(scale*100.)+1.)/2.;\n" +
                "    fragColor *= blink;\n" +
                "    \n" +
                "    float vig = 44.0 * (ouv.x * (1.0-ouv.x) * ouv.y * (1.0-ouv.y));\n" +
                "    vig *= mix( 0.7, 1.0, rand(t + 0.5));\n" +
                "    fragColor *= .6 + .4*vig;\n" +
                "    \n" +
                "\n" +
                "    fragColor *= 1.0 + rand2d(uv+t*.01) * 0.2;\n" +
                "    \n" +
                "//    vec3 backColor = vec3(.4,.4,.4);\n" +
                "//    if (ouv.x < 0.0 || ouv.x > 1.0)\n" +
                "//        fragColor = backColor;\n" +
                "//    if (ouv.y < 0.0 || ouv.y > 1.0)\n" +
                "//        fragColor = backColor;\n" +
                "    \n" +
                "    gl_FragColor = vec4(fragColor,1.0);\n" +
                "}");
    }

    @Override
    public void onInit() {
        super.onInit();

        textureSizeLocation = GLES30.glGetUniformLocation(getProgram(), "textureSize");
        // scale feeds every noise call. ghost shifts red and green sideways and blue vertically by
        // up to 0.05 of the texture, blink varies brightness between 0.96 and 1.0 through
        // sin(scale*100), and grain multiplies by 1.0 to 1.2.
        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // The scanline term (sin(uv.y*π*h/2.7)+1)/2 repeats every 5.4 pixels of height and scales
        // brightness from 0.75 to 1.0. The vignette 44*x(1-x)y(1-y) is 2.75 at the centre, giving
        // up to 0.6 + 0.4*2.75 = 1.7 there before its random 0.7 to 1 weight, and 0.6 at the
        // edges.
        setFloatVec2(textureSizeLocation, new float[] {width, height});
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        double phaseSpeed = 0.03;

        float deltaFrame = TimeUnitsKt.microsToSeconds(time) - TimeUnitsKt.microsToSeconds(lastTime);

        // 限制设置的频率
        if (deltaFrame < 0.028f && deltaFrame >= 0f) {
            // Skips frames less than 0.028 s after the last accepted one, while a backwards jump
            // is accepted. At 60 fps every second frame passes and at 30 fps every frame does, so
            // scale gains about 0.9 per second in both cases, but 0.72 per second at 24 fps.
            return;
        }

        lastTime = time;

        // The uniform counts accepted frames times 0.03, whatever the exact gap between them.
        offset = (float) (offset + phaseSpeed);

        setFloat(scaleLocation, offset);
    }
}

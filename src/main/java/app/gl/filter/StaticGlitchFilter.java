/*
 * Renders a glitch look in one shader pass. The fragment shader mixes a tinted and possibly
 * shifted copy of the frame, a red/cyan split copy and samples of a noise bitmap, and picks
 * effects from the iTime uniform. The constructor decodes the bitmap into noiseTexture. onInit
 * rebuilds that texture and looks up the uniform locations, and onOutputSizeChanged and
 * setFrameTime push textureSize and iTime. bindAdditionalTextures attaches the noise on unit 3,
 * and onDestroy releases it.
 */
package app.gl.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import com.pelvenia.color.paint.filto.ZApp;
import com.video.editor.filto.cn.R;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

/**
 * Each effect in the shader is chosen by comparing mod(log(mod(iTime, P)), 1.0) with a threshold.
 * P is 20, 14, 17 and 23.3 for the up shift, the right shift, the tinted frame and the grey frame.
 * Example: iTime 2.5 gives log 2.5 ≈ 0.916, which is above 0.1, 0.5, 0.7 and 0.1, so none of the
 * four fires and the plain frame is used.
 */
public class StaticGlitchFilter extends GpuFilter {
    /**
     * Noise image that the shader reads as inputImageTexture2; it is built from a drawable in the
     * constructor and released in onDestroy.
     */
    public GlTexture noiseTexture;
    /**
     * These three uniform locations are filled in onInit; until then they hold Java's default of
     * 0.
     */
    public int inputImageTexture2Location;
    public int textureSizeLocation;
    public int iTimeLocation;
    /**
     * Reference time in seconds that setFrameTime subtracts from each frame time; at its default
     * of 0 the frame time is sent unchanged.
     */
    public float time;
    /**
     * In the tinted branch the loop adds textureCol(MT) 10 × 16 = 160 times and divides by 160.0,
     * so the result is that one sample with red and blue scaled by 1.8 and green by 1.0. noisyCol
     * snaps coordinates to a 400 × 400 grid and reseeds with floor(iTime / 0.01), so its noise
     * pattern changes with every 0.01 step of iTime.
     */
    public StaticGlitchFilter() {
        // The final colour comes from two mixes. prob = mod(rand, 0.1) - 0.2 lies in [-0.2, -0.1).
        // With prob -0.15, the effect copy gets weight 0.35 and the split copy 0.65; that result
        // then keeps 0.75 and the noise sample gets 0.25. The split copy takes red from a sample
        // 0.01 to the left and green and blue from 0.01 to the right, because each side has its
        // other channels set to 1.0 before the product. Rows with MT.y below 0.01 skip the first
        // mix.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "precision highp float;\n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D inputImageTexture2;\n" +
                " uniform vec2 textureSize;\n" +
                " uniform float iTime;\n" +
                " \n" +
                " \n" +
                " float rand(vec2 co){\n" +
                "     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
                " }\n" +
                "\n" +
                " vec4 noisyCol(vec2 uv)\n" +
                " {\n" +
                "     vec2 kkk;\n" +
                "     float m = 400.0;\n" +
                "     float n = 400.0;\n" +
                "     //if(mod(rand(vec2(uv.x, uv.y)), 5.0) < 0.1)\n" +
                "    // {\n" +
                "     kkk.x = floor(uv.x * m) / m;\n" +
                "     kkk.y = floor(uv.y * n) / n;\n" +
                "     vec2 ran;\n" +
                "     ran.x = rand(vec2(floor(iTime / 0.01) * kkk.x, kkk.y));\n" +
                "     ran.y = rand(vec2(floor(iTime / 0.01) * kkk.y, kkk.x));\n" +
                "     ran.x = kkk.x;\n" +
                "     ran.x = rand(vec2(floor(iTime / 0.01) * ran.x, ran.y));\n" +
                "     ran.y = rand(vec2(floor(iTime / 0.01) * ran.y, ran.x));\n" +
                "     vec4 exit1 = texture2D(inputImageTexture2, ran);\n" +
                "     return texture2D(inputImageTexture2, ran);\n" +
                " }\n" +
                " \n" +
                " vec4 textureCol(vec2 uv)\n" +
                " {\n" +
                "     float amount_of_pixels =3.0; //Set This to the Blur in the image\n" +
                "     float s1 = textureSize.x;\n" +
                "     float s2 = textureSize.y;\n" +
                "     float m = s1/amount_of_pixels;\n" +
                "     \n" +
                "     float n = m*s2/s1;\n" +
                "   \n" +
                "     vec2 xy;\n" +
                "     xy.x = floor(m * uv.x) / m;\n" +
                "     xy.y = floor(n * uv.y) / n;\n" +
                "  \n" +
                "   \n" +
                "    vec4 average;\n" +
                "     average = texture2D(inputImageTexture, uv);\n" +
                "    return average;\n" +
                " }\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "     float Red_Extension = 1.8; //How Much Red Tint is applied to the frame\n" +
                "     float Green_Extension = 1.0; //How much Green Tint is applied to the frame\n" +
                "     float Blue_Extension = 1.8; //How much Blue tint is applied to the frame\n" +
                "     float MaxProbability = 0.1; //Max Probability that the stripes are more visible than the image\n" +
                "     float ProbabilityDeviation = 0.2; //Deviation of that probability\n" +
                "     float PercentageOfWickedFrames = 0.7; //Percentage of Frames with stripes on them\n" +
                "     float BarsAboveScreen = 17.0; //Amount of stripes above the screen\n" +
                "     float BarsBelowScreen = 5.0; //Amount of stripes below the screen\n" +
                "     float BarsToTheRight = 1.234; //Amount of stripes to the right of the screen\n" +
                "     \n" +
                "     float ProBarsRight = 0.05; float PBRAdd = 5.0; //Probability that more stripes are added to the right of the screen. How many.\n" +
                "     float ProBarsAbove = 0.0; float PBAAdd = 3.0; // \"\" \"\" Above the screen \"\" \"\"\n" +
                "     float ProBarsBelow = 0.0; float PBBAdd = 1.0; // \"\" \"\" Below the screen \"\" \"\"\n" +
                "    \n" +
                "     float ScreenUp = 0.1; float HUP = 0.2; //Probability to glitch the screen up. By how much\n" +
                "     float ScreenRight = 0.5; float HRIGHT = 0.1; //Probabiliy to glitch the screen to the right. By How much.\n" +
                "     \n" +
                "     float BWPROB = 0.1; //Probability that a frame is BlackAndWhite\n" +
                "     float Whiteness = 1.0; //How much Whiteness is applied to the Black and White Frame. 0 is Black. 1 leaves the image still\n" +
                "     \n" +
                "     float static_percentage = 0.4; //Amount of static present.\n" +
                "     \n" +
                "     float Multiplier = 1.0; //How much the colours are multiplied for in the end result.\n" +
                "     //Configuration\n" +
                "     \n" +
                "     float thinLine = 0.01; //Size of Thin line of non covered by layers at the bottom\n" +
                "     \n" +
                "     float D3D = 0.01;\n" +
                "     float AmountOf3D = 1.0;\n" +
                "     //////////////////// Create N Vertical Lines\n" +
                "    \n" +
                "     \n" +
                "     //RandomCalls\n" +
                "     \n" +
                "     vec2 MT = textureCoordinate;\n" +
                "     \n" +
                "     if(mod(rand(vec2(iTime, 2)),1.0) < ProBarsRight)\n" +
                "     {\n" +
                "         BarsToTheRight += PBRAdd;\n" +
                "     }\n" +
                "     if(mod(rand(vec2(iTime, 3)),1.0) < ProBarsAbove)\n" +
                "     {\n" +
                "         BarsAboveScreen += PBAAdd;\n" +
                "     }\n" +
                "     if(mod(rand(vec2(iTime, 4)),1.0) < ProBarsBelow)\n" +
                "     {\n" +
                "         BarsBelowScreen += PBBAdd;\n" +
                "     }\n" +
                "     if(mod(log(mod(iTime, 20.0)),1.0) < ScreenUp)\n" +
                "     {\n" +
                "         MT.y += HUP;\n" +
                "     }\n" +
                "     if(mod(log(mod(iTime, 14.0)),1.0) < ScreenRight)\n" +
                "     {\n" +
                "         MT.x += HRIGHT;\n" +
                "     }\n" +
                "     \n" +
                "     \n" +
                "     float m = BarsToTheRight;\n" +
                "     float n = BarsAboveScreen;\n" +
                "     if(textureCoordinate.y < 0.5)\n" +
                "         n = BarsBelowScreen;\n" +
                "     vec2 kkk;\n" +
                "     kkk.x = floor(MT.x * m) / m;\n" +
                "     kkk.y = floor(MT.y * n) / n;\n" +
                "     \n" +
                "     \n" +
                "     /////////// In Each Vertical line, average the color and create a line that will cover the screen\n" +
                "    \n" +
                "    vec4 fragColor = vec4(1.0);\n" +
                "     vec4 average = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "     if(mod(log(mod(iTime, 17.0)),1.0) < PercentageOfWickedFrames)\n" +
                "     {\n" +
                "         for(int i = 0; i < 20;i += 2)\n" +
                "         {\n" +
                "             for(int j = 0; j < 128; j += 8)\n" +
                "                 {\n" +
                "                     average += textureCol(MT);\n" +
                "                 }\n" +
                "         }\n" +
                "     \n" +
                "         average = average / (10.0 * 16.0);\n" +
                "         average.x = average.x * Red_Extension;\n" +
                "         average.y = average.y * Green_Extension;\n" +
                "         average.z = average.z * Blue_Extension;\n" +
                "     \n" +
                "                                  \n" +
                "         fragColor = average;\n" +
                "     }\n" +
                "     else\n" +
                "     {\n" +
                "         fragColor = textureCol(MT);\n" +
                "         //fragColor = texture(iChannel1, MT); //add this to mix some frames from other video\n" +
                "         //You will need to set iChannel1 in Image to the image you want some small frames of\n" +
                "         //And set iChannel1 in BufC to the Main Resource\n" +
                "     }\n" +
                "    \n" +
                "     \n" +
                "     \n" +
                "     float prob = mod(rand(vec2(iTime, iTime)), MaxProbability) - ProbabilityDeviation;\n" +
                "     vec4 OriginalVideo = textureCol(textureCoordinate);\n" +
                "     vec4 IM1 = textureCol(vec2(MT.x + D3D, MT.y));\n" +
                "     vec4 IM2 = textureCol(vec2(MT.x - D3D, MT.y));\n" +
                "     IM1.x = 1.0;\n" +
                "     IM2.yz = vec2(1.0);\n" +
                "     OriginalVideo = OriginalVideo*(1.0 - AmountOf3D) + AmountOf3D*vec4(IM1.xyz * IM2.xyz, 1.0);\n" +
                "\n" +
                "     if(mod(log(mod(iTime, 23.3)),1.0) < BWPROB)\n" +
                "     {\n" +
                "         float Avg = Whiteness * (OriginalVideo.x + OriginalVideo.y + OriginalVideo.z)/3.0;\n" +
                "         OriginalVideo.xyz = vec3(Avg, Avg, Avg);\n" +
                "     }\n" +
                "\n" +
                "     fragColor = fragColor*(0.5 + prob) + (0.5 - prob)*OriginalVideo; //mix both screens with a certain randomness\n" +
                "\n" +
                "     if(MT.y < thinLine) //leave thin line underneath\n" +
                "         fragColor = textureCol(MT);\n" +
                "     fragColor = fragColor*(1.0 - static_percentage - prob) + (static_percentage + prob)*noisyCol( MT);\n" +
                "     fragColor = fragColor * Multiplier;\n" +
                "    gl_FragColor = fragColor;\n" +
                " }");

        // Reads from the resources of the application-wide instance, so ZApp.instance must be set
        // before this constructor runs.
        Bitmap bitmap = BitmapFactory.decodeResource(ZApp.instance.getResources(),
                R.drawable.noisy3);
        // Wraps the bitmap; onInit later calls recreate() on it, and bindAdditionalTextures binds
        // its id.
        noiseTexture = new GlTexture(bitmap);
    }

    @Override
    public void bindAdditionalTextures() {
        // Base textures are bound first, then the noise texture is added on unit 3.
        super.bindAdditionalTextures();
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, noiseTexture.getTextureId());
        // The value 3 must match the GL_TEXTURE3 unit activated above, or the sampler reads
        // whatever texture sits on another unit.
        GLES30.glUniform1i(inputImageTexture2Location, 3);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Runs on every onInit call, so each initialisation of the filter also sets up its noise
        // texture again.
        noiseTexture.recreate();

        // The lookups query getProgram(), so they come after super.onInit(). A name the linked
        // program lacks yields -1, and GL ignores uniform writes to location -1.
        inputImageTexture2Location = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
        textureSizeLocation = GLES30.glGetUniformLocation(getProgram(), "textureSize");
        iTimeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Example: a 1280 × 720 output sends (1280.0, 720.0) to textureSize.
        setFloatVec2(textureSizeLocation, new float[] {width, height});
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float time = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // Math.abs keeps iTime non-negative, which the shader's log(mod(iTime, P)) needs because
        // log is undefined below zero. With the time field at 0, a converted time of 2.5 is sent
        // as 2.5.
        setFloat(iTimeLocation, Math.abs(time - this.time));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the GL texture behind noiseTexture once the base filter has done its own cleanup.
        noiseTexture.destroy();
    }
}

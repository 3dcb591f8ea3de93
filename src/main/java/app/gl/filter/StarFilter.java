/*
 * Draws point sprites at positions that an inner CornerDetectFilter finds in each frame, using
 * shape and colour textures and additive blending. On draw, the detector gets a callback, renders
 * the frame and runs detection. The callback copies the reported points into direct float buffers,
 * builds a colour buffer for the points and calls drawStars, which renders them as GL_POINTS into
 * this filter's framebuffer. Size, colour, rotation, mix mode and texture-colour uniforms are
 * uploaded in onInitialized and by the setters. The output is scaled to a processing size that the
 * detector also adopts.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public class StarFilter extends GpuFilter {
    /**
     * Rebuilt from the detector's point array in each callback. drawStars reads it as three floats
     * per vertex.
     */
    public FloatBuffer vertexBuffer;
    /**
     * Holds four floats (RGBA) per point and is rebuilt in each callback.
     */
    public FloatBuffer colorBuffer;
    public CornerDetectFilter starGenerator;
    public Random random;
    public int processWidth;
    public int processHeight;
    /**
     * The current star rotation in degrees. The starRotation uniform gets it converted to radians.
     */
    public volatile float rotationDeg;

    public int colorLocation;
    public GlTexture shapeImage;
    public GlTexture colorImage;
    /**
     * Degrees added to rotationDeg on every drawStars call while autoRotation is on.
     */
    public volatile float rotationSpeed;
    /**
     * Sent as the y component of shapeParam. When it is above 0 the fragment shader masks per
     * channel; otherwise it uses only the red channel of the shape texture.
     */
    public int mixMode;

    public int starBufferSizeLocation;
    public int starWidthLocation;
    /**
     * RGB values in 0..1. They are multiplied into a point's colour only when useTextureColor is
     * off.
     */
    public float[] starColor;
    public float starWidth;
    public float starBufferSize;
    public int starRotationLocation;
    public int shapeParamLocation;
    public int texture2Location;
    public int textureLocation;
    public int starColorLocation;
    public boolean autoRotation;
    public volatile boolean randomColorEnabled;
    public int useTextureColorLocation;
    /**
     * Defaults to true, so points take the input image's colour at their position. onInitialized
     * is the only place this value is uploaded, so a change has to be made before then.
     */
    public boolean useTextureColor = true;

    public StarFilter() {
        // In the vertex shader, position.xy in 0..1 maps to clip space as xy*2-1, so 0.25 becomes
        // -0.5. Point size is starWidth times starBufferSize times position.z, which is 100 pixels
        // per unit of z with the defaults. The colour is premultiplied by alpha and then
        // multiplied by either the input texture at the point or starColor. In the fragment
        // shader, the sprite coordinate is centred, scaled, rotated by position.w plus
        // starRotation and used to sample both the shape and colour textures. The output alpha
        // comes from the shape texture.
        super(" attribute vec4 position;\n" +
                        " attribute vec4 color;\n" +
                        " uniform highp float starWidth;\n" +
                        " uniform highp float starBufferSize;\n" +
                        " uniform highp float starRotation;\n" +
                        " uniform mediump vec3 starColor;\n" +
                        " uniform highp vec4 shapeParam;\n" +
                        " uniform int useTextureColor;\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " varying vec4 starTransform;\n" +
                        " varying vec4 pointColor;\n" +
                        " attribute vec4 inputTextureCoordinate;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " \n" +
                        " void main() {\n" +
                        "    gl_Position = vec4(((position.xy * 2.0) - 1.0), 0.0, 1.0);\n" +
                        "    gl_PointSize = starWidth * starBufferSize * position.z;\n" +
                        "    pointColor = color;\n" +
                        "    pointColor.rgb *= pointColor.a;\n" +
                        "\n" +
                        "    if (useTextureColor > 0) {\n" +
                        "        vec3 backgroundColor = texture2D(inputImageTexture, position.xy).rgb;\n" +
                        "        pointColor.rgb *= backgroundColor.rgb;\n" +
                        "    }\n" +
                        "    else {\n" +
                        "        pointColor.rgb *= starColor.rgb;\n" +
                        "    }\n" +
                        "    int shapeType = int(shapeParam.y);\n" +
                        "//    pointColor.rgb *= starColor.rgb;\n" +
                        "    starTransform.xy = position.xy;\n" +
                        "    highp float rotation = position.w + starRotation;\n" +
                        "    lowp float angleX = cos(rotation);\n" +
                        "    lowp float angleY = sin(rotation);\n" +
                        "    starTransform.zw = vec2(angleX, angleY);\n" +
                        "}",
                " varying highp vec4 starTransform;\n" +
                        " varying highp vec4 pointColor;\n" +
                        " uniform highp vec4 shapeParam;\n" +
                        " uniform mediump vec3 starColor;\n" +
                        " uniform sampler2D texture;\n" +
                        " uniform sampler2D texture2;\n" +
                        "\n" +
                        " void main() {\n" +
                        "    highp vec2 texcoord = vec2(0.0);\n" +
                        "    highp vec2 pointCoordOffset = gl_PointCoord.xy - vec2(0.5, 0.5);\n" +
                        "    pointCoordOffset *= 0.71;\n" +
                        "    lowp vec2 rotation = starTransform.zw;\n" +
                        "    texcoord.x = dot(pointCoordOffset.xy, rotation);\n" +
                        "    rotation.y = -rotation.y;\n" +
                        "    texcoord.y = dot(pointCoordOffset.yx, rotation);\n" +
                        "    highp vec2 finalTexcoord = texcoord + vec2(0.5, 0.5);\n" +
                        "    highp vec2 texCoord = finalTexcoord.xy;\n" +
                        "    lowp vec4 finalColor = texture2D(texture2, texCoord);\n" +
                        "    lowp vec4 shapeMasks = texture2D(texture, finalTexcoord.xy);\n" +
                        "    lowp float shapeMask;\n" +
                        "    int shapeType = int(shapeParam.y);\n" +
                        "    if(shapeType > 0){\n" +
                        "        lowp vec3 mask = step(vec3(0), pointColor.rgb);\n" +
                        "        shapeMask = dot(shapeMasks.rgb, mask);\n" +
                        "        finalColor.rgb *= abs(pointColor.rgb);\n" +
                        "    } else{\n" +
                        "        shapeMask = shapeMasks.r;\n" +
                        "        finalColor.rgb *= abs(pointColor.rgb);\n" +
                        "    }\n" +
                        "    finalColor.rgb *= shapeMask;\n" +
                        "    gl_FragColor = finalColor;\n" +
                        "    gl_FragColor.a = shapeMasks.a;\n" +
                        "}");
        // 设置默认值
        this.autoRotation = true;
        this.random = new Random();
        this.starColor = new float[] {1.0f, 1.0f, 1.0f};
        this.starWidth = 10.0f;
        this.starBufferSize = 10.0f;

        // Created together with the filter, so the forwarding setters below reach the detector
        // even before onInit.
        starGenerator = new CornerDetectFilter();
    }

    @Override
    public void draw(int previousFramebuffer, int previousTexture,
                     int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The inherited draw is never called, so this filter's output comes only from drawStars
        // inside the callback.
        if (!isInitialized()) return;
        if (starGenerator != null) {
            // The listener is replaced on every frame, so the lambda captures this frame's
            // textureId.
            starGenerator.setListener(null);
            starGenerator.setListener((pointsBuffer, pointCount, timestampUs) -> {
                // Each callback allocates a direct buffer in native byte order at 4 bytes per
                // float, because glVertexAttribPointer reads client memory from direct buffers.
                StarFilter.this.vertexBuffer = ByteBuffer.allocateDirect(pointsBuffer.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                StarFilter.this.vertexBuffer.put(pointsBuffer).position(0);

                // Four colour floats per point, so 5 points need 20 floats.
                final int floatCount = pointCount * 4;
                float[] colorBufferData = new float[floatCount];
                for (int i = 0; i < floatCount; i++) {
                    // With random colours on, every index divisible by 3 is set to 1 and the other
                    // indexes get random values in 0..1. Otherwise every component is 1, which
                    // leaves the tint to starColor or the texture colour alone.
                    if (randomColorEnabled) {
                        if (i % 3 == 0) {
                            colorBufferData[i] = 1;
                        } else {
                            colorBufferData[i] = random.nextFloat();
                        }
                    } else {
                        colorBufferData[i] = 1;
                    }
                }
                StarFilter.this.colorBuffer = ByteBuffer.allocateDirect(floatCount * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                StarFilter.this.colorBuffer.put(colorBufferData).position(0);

                drawStars(textureId, StarFilter.this.vertexBuffer,
                        StarFilter.this.colorBuffer, pointCount, timestampUs);
            });
            // The detector first renders this frame with the same inputs, then detectCorners runs
            // for this filter's frame time. Points reach drawStars only through the listener
            // installed above.
            starGenerator.draw(previousFramebuffer, previousTexture, textureId, vertexBuffer, textureBuffer);
            starGenerator.detectCorners(getFrameTime());
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // The detector is initialized together with this program. color is a vertex attribute, so
        // it is resolved with glGetAttribLocation instead of glGetUniformLocation.
        starGenerator.ensureInitialized();
        this.colorLocation = GLES30.glGetAttribLocation(getProgram(), "color");
        this.starBufferSizeLocation = GLES30.glGetUniformLocation(getProgram(), "starBufferSize");
        this.starWidthLocation = GLES30.glGetUniformLocation(getProgram(), "starWidth");
        this.starRotationLocation = GLES30.glGetUniformLocation(getProgram(), "starRotation");
        this.texture2Location = GLES30.glGetUniformLocation(getProgram(), "texture2");
        this.shapeParamLocation = GLES30.glGetUniformLocation(getProgram(), "shapeParam");
        this.useTextureColorLocation = GLES30.glGetUniformLocation(getProgram(), "useTextureColor");
        this.textureLocation = GLES30.glGetUniformLocation(getProgram(), "texture");
        this.starColorLocation = GLES30.glGetUniformLocation(getProgram(), "starColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Uploads every stored value now that the program is ready, so values set earlier through
        // the setters reach the shader. The rotation is uploaded in radians: 90 degrees becomes
        // about 1.5708.
        setInteger(useTextureColorLocation, useTextureColor ? 1 : 0);
        float[] shapeParams = new float[] {0.0f, mixMode, 0.0f, 0.0f};
        setFloatVec4(shapeParamLocation, shapeParams);
        setFloat(starWidthLocation, starWidth);
        setFloat(starBufferSizeLocation, starBufferSize);
        setFloatVec3(starColorLocation, starColor);
        setFloat(starRotationLocation, (float) ((rotationDeg * Math.PI) / 180));

        // Both textures are recreated here, so setShapeImage and setColorImage have to be called
        // before initialization.
        shapeImage.recreate();
        colorImage.recreate();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Picks a processing size that keeps the output's aspect ratio. Without a process size,
        // the long side is 640: 1920x1080 gives 640x360 and 1080x1920 gives 360x640. With a
        // process size, landscape uses processWidth and derives the height, while portrait and
        // square use processHeight and derive the width. The base filter and the detector both get
        // w and h, never the real output size.
        float aspectRatio = (float)width / height;
        int baseSize = 640;
        int w = baseSize;
        int h = baseSize;
        if (processWidth == 0 || processHeight == 0) {
            if (width > height) {
                h = (int)(w / aspectRatio);
            } else {
                w = (int)(h * aspectRatio);
            }
        } else {
            h = processHeight;
            if (width > height) {
                w = processWidth;
                h = (int)(w / aspectRatio);
            } else {
                h = processHeight;
                w = (int)(h * aspectRatio);
            }
        }

        super.onOutputSizeChanged(w, h);
        starGenerator.onOutputSizeChanged(w, h);
    }

    public void drawStars(final int textureId,
                          final FloatBuffer vertexBuffer, final FloatBuffer colorBuffer,
                          final int pointCount, long timestampUs) {
        // 在这里更新旋转角度
        if (autoRotation) {
            // The angle grows by rotationSpeed on each callback, so the spin rate follows the
            // frame rate. Past +360 or -360 only the field is reset to 0; the uniform keeps the
            // value past the limit until the next update.
            setRotationDeg(rotationDeg + rotationSpeed);
            if (rotationDeg > 360.0f) {
                rotationDeg = 0.0f;
            } else if (rotationDeg < -360.0f) {
                rotationDeg = 0.0f;
            }
        }

        // Additive blending with GL_ONE, GL_ONE sums the colours of overlapping stars.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);

        // The framebuffer is cleared to transparent black, so the output holds only this frame's
        // stars and not the input image.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, getFramebuffer());
        GLES30.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(getProgram());
        // Queued tasks run after glUseProgram, with this program current.
        runPendingOnDrawTasks();

        vertexBuffer.position(0);
        GLES30.glEnableVertexAttribArray(getPositionAttrib());
        GLES30.glVertexAttribPointer(getPositionAttrib(), 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        colorBuffer.position(0);
        GLES30.glEnableVertexAttribArray(colorLocation);
        GLES30.glVertexAttribPointer(colorLocation, 4, GLES30.GL_FLOAT, false, 0, colorBuffer);

        // Units 2, 3 and 4 hold the input image, the shape texture and the colour texture. Each
        // sampler uniform receives its unit index.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(getInputTextureUniform(), 2);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shapeImage.getTextureId());
        GLES30.glUniform1i(textureLocation, 3);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, colorImage.getTextureId());
        GLES30.glUniform1i(texture2Location, 4);

        // Draws one point per detected position; a pointCount of 0 draws nothing.
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, pointCount);
        GLES30.glDisableVertexAttribArray(getPositionAttrib());
        GLES30.glDisableVertexAttribArray(colorLocation);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // clear only resets position and limit. The buffers are replaced in the next callback
        // anyway.
        vertexBuffer.clear();
        colorBuffer.clear();

        // Blending is switched off again so that later passes draw without it.
        GLES30.glDisable(GLES30.GL_BLEND);
    }


    /**
     * These setters only forward to the detector, and several land on a detector property with a
     * different name: default scale becomes its threshold, edge strength its sharpness, and
     * threshold its smoothing.
     */
    public void setBlurRadius(float blurRadius) {
        starGenerator.setBlurSize(blurRadius);
    }

    public void setDefaultScale(float defaultScale) {
        starGenerator.setThreshold(defaultScale);
    }

    public void setEdgeStrength(float edgeStrength) {
        starGenerator.setSharpness(edgeStrength);
    }

    public void setAutoRotation(boolean autoRotation) {
        this.autoRotation = autoRotation;
    }

    public void setFormat(String format) {
        starGenerator.setKeyFormat(format);
    }

    /**
     * Only onOutputSizeChanged reads this, so a new value takes effect at the next size change.
     */
    public void setProcessHeight(int processHeight) {
        this.processHeight = processHeight;
    }

    public void setProcessWidth(int processWidth) {
        this.processWidth = processWidth;
    }

    /**
     * Readiness is left entirely to the detector.
     */
    @Override
    public boolean isReady() {
        return starGenerator.isReady();
    }

    public void setRandomColorEnabled(boolean randomColorEnabled) {
        this.randomColorEnabled = randomColorEnabled;
    }

    public void setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
    }

    @Override
    public void destroyFramebuffers() {
        super.destroyFramebuffers();
        // The detector's framebuffers are released together with this filter's.
        starGenerator.destroyFramebuffers();
    }

    public void setSensitivity(float sensitivity) {
        starGenerator.setSensitivity(sensitivity);
    }

    public void setMixMode(int mixMode) {
        this.mixMode = mixMode;
        // Uploaded right away as the y component of shapeParam, the slot that the fragment shader
        // reads as the shape type.
        setFloatVec4(shapeParamLocation, new float[] {0.0f, mixMode, 0.0f, 0.0f});
    }

    public void setColorImage(GlTexture colorImage) {
        // Only stores the texture. It is recreated in onInitialized and destroyed in onDestroy, so
        // this filter owns it.
        this.colorImage = colorImage;
    }

    public void setStarColor(float[] starColor) {
        this.starColor = starColor;
        setFloatVec3(starColorLocation, starColor);
    }

    public void setRotationDeg(float rotationDeg) {
        this.rotationDeg = rotationDeg;
        // Converts degrees to radians for the uniform, so 180 gives about 3.1416.
        setFloat(starRotationLocation, (float) ((rotationDeg * Math.PI) / 180));
    }

    public void setShapeImage(GlTexture shapeImage) {
        this.shapeImage = shapeImage;
    }

    public void setStarWidth(float starWidth) {
        this.starWidth = starWidth;
        setFloat(starWidthLocation, starWidth);
    }

    public void setThreshold(float threshold) {
        starGenerator.setSmoothing(threshold);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (starGenerator != null) starGenerator.onDestroy();
        // The null checks let teardown run even when the textures were never set.
        if (shapeImage != null) shapeImage.destroy();
        if (colorImage != null) colorImage.destroy();
    }

}

/*
 * Wraps one GLSL program that draws a full-screen quad sampling an input texture, and can own an
 * offscreen framebuffer sized by onOutputSizeChanged. Programs are built lazily through
 * ensureInitialized, and uniform setters queue GL calls in runOnDrawQueue so any thread can call
 * them; the queue is drained on the GL thread in draw after the program is bound. Subclasses
 * extend onInit, bindAdditionalTextures and onDestroy to add inputs. The default shaders copy the
 * input texture unchanged.
 */
package gpu.filter;

import android.graphics.PointF;
import android.opengl.GLES30;

import app.media.thumbnail.AppUtils;
import app.media.thumbnail.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class GpuFilter {
    public int program;
    public final String vertexShaderSource;
    public final String fragmentShaderSource;
    public int positionAttrib;
    public int inputTextureUniform;
    public int textureCoordAttrib;
    public int framebufferId;
    public int textureId;
    public int[] framebuffers;
    public int[] textures;
    public int outputWidth;
    public int outputHeight;
    public boolean initialized = false;
    public long frameTime;
    public float previousProgress;
    public volatile LinkedList<long[]> frameTimes = new LinkedList<>();

    /**
     * Guarded by its own monitor; filled by runOnDraw from any thread and emptied by
     * runPendingOnDrawTasks.
     */
    public final LinkedList<Runnable> runOnDrawQueue = new LinkedList<>();

    /**
     * Passes positions through and forwards the texture coordinate; its attribute names are the
     * ones onInit looks up.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public GpuFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    public GpuFilter() {
        this(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    /**
     * Draws previousTexture through this program onto whatever framebuffer is bound;
     * previousFramebuffer and texture are not used here. Both buffers hold two floats per vertex
     * for a four-vertex strip, so at least eight floats each.
     */
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GLES30.glUseProgram(this.program);
        // Queued uniform writes run after glUseProgram so they land in this program.
        runPendingOnDrawTasks();
        ((Buffer) vertexBuffer).position(0);
        GLES30.glVertexAttribPointer(this.positionAttrib, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(this.positionAttrib);
        ((Buffer) textureBuffer).position(0);
        GLES30.glVertexAttribPointer(this.textureCoordAttrib, 2, GLES30.GL_FLOAT, false, 0, textureBuffer);
        GLES30.glEnableVertexAttribArray(this.textureCoordAttrib);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, previousTexture);
        // The input sampler reads texture unit 0.
        GLES30.glUniform1i(this.inputTextureUniform, 0);
        // Hook for subclasses to bind further samplers and attributes before the draw call.
        bindAdditionalTextures();
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glDisableVertexAttribArray(this.positionAttrib);
        GLES30.glDisableVertexAttribArray(this.textureCoordAttrib);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    public void bindAdditionalTextures() {
    }

    /**
     * Needs a current GL context; a name the shader doesn't use yields location -1.
     */
    public void onInit() {
        int programId = GlUtil.createProgram(this.vertexShaderSource, this.fragmentShaderSource);
        this.program = programId;
        this.positionAttrib = GLES30.glGetAttribLocation(programId, "position");
        this.inputTextureUniform = GLES30.glGetUniformLocation(this.program, "inputImageTexture");
        this.textureCoordAttrib = GLES30.glGetAttribLocation(this.program, "inputTextureCoordinate");
        this.initialized = true;
    }

    public void onInitialized() {
    }
    public void setFrameTime(long frameTimeUs) {
        this.frameTime = frameTimeUs;
    }
    /**
     * Width and height are stored before createFramebuffer because it sizes the texture from them.
     */
    public void onOutputSizeChanged(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        createFramebuffer();
    }

    public int getProgram() {
        return this.program;
    }

    public int getFramebuffer() {
        return this.framebufferId;
    }

    public int getTexture() {
        return this.textureId;
    }

    public int getInputTextureUniform() {
        return this.inputTextureUniform;
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (this.runOnDrawQueue) {
            this.runOnDrawQueue.addLast(runnable);
        }
    }

    public int getOutputWidth() {
        return this.outputWidth;
    }

    public int getOutputHeight() {
        return this.outputHeight;
    }

    /**
     * Replaces any earlier pair: the RGBA texture starts without data, is attached as color
     * attachment 0, and both bindings are reset to 0. The ids go to framebufferId and textureId,
     * which getFramebuffer and getTexture return.
     */
    public void createFramebuffer() {
        destroyFramebuffers();
        this.framebuffers = new int[1];
        this.textures = new int[1];

        GLES30.glGenFramebuffers(1, this.framebuffers, 0);
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, this.textures);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textures[0]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, getOutputWidth(), getOutputHeight(), 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebuffers[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.textures[0], 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

        framebufferId = framebuffers[0];
        textureId = textures[0];
    }

    public void ensureInitialized() {
        if (!this.initialized) {
            initialize();
        }
    }

    /**
     * Final so onInit always precedes the onInitialized hook, which subclasses use to send
     * uniforms once their locations exist.
     */
    public final void initialize() {
        onInit();
        onInitialized();
    }

    /**
     * Runs the tasks in insertion order while holding the lock.
     */
    public void runPendingOnDrawTasks() {
        synchronized (this.runOnDrawQueue) {
            while (!this.runOnDrawQueue.isEmpty()) {
                this.runOnDrawQueue.removeFirst().run();
            }
        }
    }

    /**
     * The location is taken when this is called, so call it after onInit has set it; the value is
     * sent on the next draw.
     */
    public void setFloat(int location, float value) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniform1f(location, value);
        });
    }

    /**
     * The array is wrapped when the task runs, so its contents at draw time are what get sent.
     */
    public void setFloatVec2(int location, float[] values) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniform2fv(location, 1, FloatBuffer.wrap(values));
        });
    }

    public void setFloatVec3(int location, float[] values) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniform3fv(location, 1, FloatBuffer.wrap(values));
        });
    }

    public void setFloatVec4(int location, final float[] values) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniform4fv(location, 1, FloatBuffer.wrap(values));
        });
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setInteger(int location, int value) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniform1i(location, value);
        });
    }

    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    /**
     * pointF is read when the task runs, so changes made to it before the next draw are seen.
     */
    public void setPoint(int location, final PointF pointF) {
        runOnDraw(() -> {
            ensureInitialized();
            float[] point = new float[2];
            point[0] = pointF.x;
            point[1] = pointF.y;
            GLES30.glUniform2fv(location, 1, point, 0);
        });
    }

    public void setUniformMatrix4f(int location, float[] matrix) {
        runOnDraw(() -> {
            ensureInitialized();
            GLES30.glUniformMatrix4fv(location, 1, false, matrix, 0);
        });
    }

    /**
     * Clears initialized first so a later ensureInitialized rebuilds the program.
     */
    public final void destroy() {
        AppUtils.logDefault("destroy filter");
        this.initialized = false;
        GLES30.glDeleteProgram(this.program);
        onDestroy();
    }

    public void onDestroy() {
        destroyFramebuffers();
    }

    /**
     * Null arrays are skipped and nulled after deletion, so repeated calls delete nothing further.
     */
    public void destroyFramebuffers() {
        int[] textureIds = this.textures;
        if (textureIds != null) {
            GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
            this.textures = null;
        }
        int[] framebufferIds = this.framebuffers;
        if (framebufferIds != null) {
            GLES30.glDeleteFramebuffers(framebufferIds.length, framebufferIds, 0);
            this.framebuffers = null;
        }
    }

    public int getPositionAttrib() {
        return this.positionAttrib;
    }

    public int getTextureCoordAttrib() {
        return this.textureCoordAttrib;
    }


    public LinkedList<long[]> getFrameTimes() {
        return frameTimes;
    }

    public long getFrameTime() {
        return frameTime;
    }

    /**
     * Subclasses that wait on resources override this; the base is always ready.
     */
    public boolean isReady() {
        return true;
    }
}

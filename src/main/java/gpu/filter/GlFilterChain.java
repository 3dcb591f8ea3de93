package gpu.filter;

import android.opengl.GLES30;

import java.nio.FloatBuffer;

/**
 * Runs its filter on the input it is drawn with, then adds that filter's output layer (unit 3)
 * onto the chain's source image (the draw's texture argument) in its own framebuffer. It is not a
 * FilterGroup, so a parent group does not flatten it.
 */
public class GlFilterChain extends GpuFilter {
    public GpuFilter filter;
    public int layerLocation;

    public GlFilterChain() {
        // Additive composite: each channel is base plus layer, capped at 1, so 0.7 + 0.6 gives
        // 1.0. Alpha comes from the base alone.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D layerTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec4 layer = texture2D(layerTexture, textureCoordinate);\n" +
                "    gl_FragColor = vec4(min(base.rgb + layer.rgb, vec3(1.0)), base.a);\n" +
                "}\n");
    }

    public void setFilter(GpuFilter filter) {
        this.filter = filter;
    }

    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The inner filter gets the chain's arguments unchanged. Its result is read back through
        // filter.getTexture() in bindAdditionalTextures.
        filter.draw(previousFramebuffer, previousTexture, texture, vertexBuffer, textureBuffer);
        // The filter draws into its own framebuffer, so this one is bound again for the composite.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, getFramebuffer());
        GLES30.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        // texture is passed as both the previous and the current input, so the composite's base is
        // the chain's source, not the inner filter's output.
        super.draw(previousFramebuffer, texture, texture, vertexBuffer, textureBuffer);
    }

    @Override
    public void bindAdditionalTextures() {
        // The layer goes on unit 3, and layerTexture is pointed at that same unit below.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, filter.getTexture());
        GLES30.glUniform1i(layerLocation, 3);
    }

    @Override
    public void onInit() {
        super.onInit();
        layerLocation = GLES30.glGetUniformLocation(getProgram(), "layerTexture");
        // The inner filter is initialised after this program, so setFilter must come before init;
        // a null filter throws here.
        filter.ensureInitialized();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);
        filter.setFrameTime(time);
    }

    @Override
    public boolean isReady() {
        // Readiness follows the inner filter only.
        return filter.isReady();
    }

    @Override
    public void destroyFramebuffers() {
        super.destroyFramebuffers();
        filter.destroyFramebuffers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        filter.destroy();
    }
}

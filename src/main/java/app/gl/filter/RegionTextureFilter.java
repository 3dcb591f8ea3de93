/*
 * Renders one media source, either a FrameSource (sourceType 0) or a still-image GlTexture
 * (sourceType 1), into this filter's framebuffer. It samples only the rectangle region, given in
 * 0..1 texture coordinates. setRegion and setAlignedRegion rewrite the texture-coordinate quad in
 * vertexBuffer, and onOutputSizeChanged shrinks the framebuffer by the same fractions. onInit sets
 * up the source on the GL side, setFrameTime moves a frame source to the frame time, draw binds
 * the source sourceType selects, and onDestroy frees it.
 */
package app.gl.filter;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.util.Size;

import app.media.source.FrameSource;
import app.media.thumbnail.AppUtils;
import app.media.thumbnail.MediaThumbnailHelper;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RegionTextureFilter extends GpuFilter {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Texture coordinates for the four triangle-strip vertices as x,y pairs; updateQuadCoords
     * overwrites them from the region and copies them into vertexBuffer.
     */
    public float quadCoords[] = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    };

    /**
     * 0 draws from textureSource and 1 from imageTexture; draw binds no texture for any other
     * value.
     */
    public int sourceType;

    public FloatBuffer vertexBuffer;

    public GlTexture imageTexture;

    public FrameSource textureSource;

    public RectF region;
    public Size sourceSize;

    // 为 true 时不更新也不释放外部传入的 textureSource
    public boolean frozen;

    public RegionTextureFilter(String mediaUri) {
        this(new RectF(0f, 0f, 1f, 1f), mediaUri, 0);
    }

    public RegionTextureFilter(String mediaUri, int mediaType) {
        this(new RectF(0f, 0f, 1f, 1f), mediaUri, mediaType);
    }

    /**
     * Takes a FrameSource built elsewhere; here the URI is used only to look up the media size.
     */
    public RegionTextureFilter(String mediaUri, FrameSource frameSource) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        sourceType = 0;
        frozen = true;
        // 4 bytes per float times 8 floats holds the four x,y pairs. Native byte order matters
        // because GL reads the direct buffer as raw memory.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.clear();
        vertexBuffer.put(quadCoords).position(0);

        textureSource = frameSource;

        // The size is looked up as type 0, the same type the FrameSource path uses, and the region
        // starts as the whole frame.
        sourceSize = MediaThumbnailHelper.getMediaSize(sourceType, mediaUri);
        region = new RectF(0f, 0f, 1f, 1f);
        setRegion(region);
    }

    public RegionTextureFilter(RectF region, String mediaUri, int mediaType) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        sourceType = mediaType;
        vertexBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.clear();
        vertexBuffer.put(quadCoords).position(0);

        // Type 1 loads the URI as an image texture; any other type opens a FrameSource, though
        // draw binds it only for type 0.
        if (mediaType == 1) {
            imageTexture = new GlTexture(mediaUri);
        } else {
            textureSource = new FrameSource(mediaUri);
        }

        this.region = region;
        sourceSize = MediaThumbnailHelper.getMediaSize(sourceType, mediaUri);
        setRegion(region);
    }

    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Draws into this filter's own framebuffer at its region-reduced size, cleared to opaque
        // black. The picture comes from the filter's own source, not from the texture argument.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, getFramebuffer());
        GLES30.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(getProgram());
        // Queued tasks run after glUseProgram so that any uniforms they set apply to this program.
        runPendingOnDrawTasks();

        // The vertexBuffer parameter, which shadows the field, supplies positions; the field,
        // reached through this, supplies the region's texture coordinates.
        vertexBuffer.position(0);
        GLES30.glEnableVertexAttribArray(getPositionAttrib());
        GLES30.glVertexAttribPointer(getPositionAttrib(), 2, GLES30.GL_FLOAT, false, 0, vertexBuffer);

        this.vertexBuffer.position(0);
        GLES30.glEnableVertexAttribArray(getTextureCoordAttrib());
        GLES30.glVertexAttribPointer(getTextureCoordAttrib(), 2, GLES30.GL_FLOAT, false, 0, this.vertexBuffer);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        if (sourceType == 0) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureSource.getTextureId());
        } else if (sourceType == 1) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, imageTexture.getTextureId());
        }

        GLES30.glUniform1i(getInputTextureUniform(), 0);

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glDisableVertexAttribArray(getPositionAttrib());
        GLES30.glDisableVertexAttribArray(getTextureCoordAttrib());
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onInit() {
        super.onInit();

        // GL-side setup of both sources happens here rather than in the constructor; a frozen
        // external source is prepared as well.
        if (imageTexture != null) {
            imageTexture.recreate();
        }
        if (textureSource != null) {
            textureSource.prepare();
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    public void setAlignedRegion(int width, int height, String gravity) {
        Size windowSize = new Size(width, height);
        Size videoSize = sourceSize;
        RectF scaledVideoBounds = new RectF(0f, 0f, videoSize.getWidth(), videoSize.getHeight());
        // resultBounds is in the source's pixel units, so each edge is divided by the source width
        // or height to give a 0..1 fraction. For a 1000x500 source with resultBounds left 250,
        // width 500 and height 500, top gravity gives region (0.25, 0, 0.75, 1).
        RectF resultBounds = AppUtils.fitRectToSize(windowSize, scaledVideoBounds);

        RectF printRegion = new RectF();

        // Gravity is compared ignoring case and must not be null. Top pins region.top to 0, bottom
        // pins region.bottom to 1, and any other value keeps resultBounds.top.
        if (gravity.equalsIgnoreCase("top")) {
            printRegion.set(
                    resultBounds.left / videoSize.getWidth(), 0f,
                    resultBounds.left / videoSize.getWidth() + resultBounds.width() / videoSize.getWidth(),
                    resultBounds.height() / videoSize.getHeight()
            );
        } else if (gravity.equalsIgnoreCase("bottom")) {
            printRegion.set(
                    resultBounds.left / videoSize.getWidth(),
                    1f - resultBounds.height() / videoSize.getHeight(),
                    resultBounds.left / videoSize.getWidth() + resultBounds.width() / videoSize.getWidth(),
                    1f
            );
        } else {
            printRegion.set(
                    resultBounds.left / videoSize.getWidth(),
                    resultBounds.top / videoSize.getHeight(),
                    resultBounds.left / videoSize.getWidth() + resultBounds.width() / videoSize.getWidth(),
                    resultBounds.top / videoSize.getHeight() + resultBounds.height() / videoSize.getHeight()
            );
        }

        setRegion(printRegion);
    }

    public final void updateQuadCoords(RectF region) {
        // Vertices 0 and 1 take the bottom edge y2 and vertices 2 and 3 the top edge y1, paired by
        // index with the caller's position buffer. Region (0.25, 0, 0.75, 1) gives 0.25,1, 0.75,1,
        // 0.25,0, 0.75,0.
        float x1, y1, x2, y2;
        x1 = region.left;
        y1 = region.top;
        x2 = region.right;
        y2 = region.bottom;

        // 映射方向
        quadCoords[0] = x1;
        quadCoords[1] = y2;
        quadCoords[2] = x2;
        quadCoords[3] = y2;
        quadCoords[4] = x1;
        quadCoords[5] = y1;
        quadCoords[6] = x2;
        quadCoords[7] = y1;

        // clear and put refill all eight floats, and position(0) rewinds so the attribute pointer
        // reads from the first one.
        vertexBuffer.clear();
        vertexBuffer.put(quadCoords).position(0);
    }

    /**
     * 渲染的区域
     */
    public void setRegion(RectF region) {
        // region must be non-null because updateQuadCoords reads its edges. The output size
        // follows a new region only at the next onOutputSizeChanged.
        this.region = region;
        updateQuadCoords(region);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The output is cut to the region's share of the requested size and truncated by the int
        // cast. A width fraction of 0.5 of 1080 gives 540, and 0.333 of 1080 gives 359.
        if (region == null) {
            super.onOutputSizeChanged(width, height);
        } else {
            // 按照区域裁剪输出图片
            int newWidth = (int)(region.width() * width);
            int newHeight = (int)(region.height() * height);
            super.onOutputSizeChanged(newWidth, newHeight);
        }
    }

    @Override
    public boolean isReady() {
        // A frame source counts as ready at once; an image is ready only when its texture exists
        // and is valid.
        boolean ready = true;

        if (sourceType == 1) {
            ready = imageTexture != null && imageTexture.isValid();
        }

        return ready;
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        if (!frozen) {
            if (textureSource != null) {
                textureSource.updateTime(time);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageTexture != null) {
            imageTexture.destroy();
        }

        if (!frozen) {
            if (textureSource != null) {
                textureSource.release();
            }
        }
    }
}

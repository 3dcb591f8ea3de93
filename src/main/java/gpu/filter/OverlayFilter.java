/*
 * Draws the primary input on texture unit 0 together with a second image on unit 3 that has its
 * own texture-coordinate attribute. The second image comes, in priority order, from a set bitmap
 * texture, the output of a preceding filter, or an overlay texture that setFrameTime redraws from
 * a JSON config each frame. The preceding filter is initialized, resized, timed and destroyed
 * along with this one, and drawn just before it.
 */
package gpu.filter;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import app.media.thumbnail.GlGeometry;
import app.media.thumbnail.OverlayRenderer;
import app.media.thumbnail.TimeUnitsKt;

import com.pelvenia.color.paint.filto.bean.Content;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayFilter extends GpuFilter
{
    /**
     * Coordinates for the second image only; the primary ones arrive through draw.
     */
    public FloatBuffer textureBuffer;
    public int inputTextureCoordinate2Attrib;
    public int inputImageTexture2Uniform;
    public GlTexture bitmapTexture;

    public GlTexture overlayTexture;
    public JSONObject overlayConfig;
    public GpuFilter previousFilter;
    public Content content;
    /**
     * Flips roughly once per second of frame time and is passed to the overlay renderer.
     */
    public boolean overlayToggle = true;

    public OverlayFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public OverlayFilter(String fragmentShader) {
        this("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", fragmentShader);
    }

    /**
     * Unlike the base, binds the given framebuffer, sets the viewport to this filter's size and
     * clears it before drawing.
     */
    public void draw(int framebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        // The preceding filter draws first with the same arguments, so its output is current when
        // bindAdditionalTextures samples it.
        if (this.previousFilter != null) {
            this.previousFilter.draw(framebuffer, previousTexture, texture, vertexBuffer, textureBuffer);
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
        GLES30.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        super.draw(framebuffer, previousTexture, texture, vertexBuffer, textureBuffer);
        // The base draw disables only its own two attributes.
        GLES30.glDisableVertexAttribArray(this.inputTextureCoordinate2Attrib);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }



    /**
     * The first non-null source wins; with none, unit 3 keeps whatever was bound before.
     */
    @Override
    public void bindAdditionalTextures() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        if (this.bitmapTexture != null) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.bitmapTexture.getTextureId());
        } else if (this.previousFilter != null) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.previousFilter.getTexture());
        } else if (this.overlayTexture != null) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.overlayTexture.getTextureId());
        }
        GLES30.glUniform1i(this.inputImageTexture2Uniform, 3);
        ((Buffer) this.textureBuffer).position(0);
        GLES30.glEnableVertexAttribArray(this.inputTextureCoordinate2Attrib);
        GLES30.glVertexAttribPointer(this.inputTextureCoordinate2Attrib, 2, GLES30.GL_FLOAT, false, 0, this.textureBuffer);
    }


    /**
     * A buffer set earlier by setBitmap, setTexture or setOverlay is kept; otherwise a default is
     * made. The bitmap texture is re-uploaded and the overlay texture given an id at the current
     * output size, so both exist in the current context.
     */
    public void onInit() {
        super.onInit();
        if (this.textureBuffer == null) {
            this.textureBuffer = GlGeometry.createFragmentBuffer(0, false, false);
        }
        this.inputTextureCoordinate2Attrib = GLES30.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        this.inputImageTexture2Uniform = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
        if (this.previousFilter != null) {
            this.previousFilter.ensureInitialized();
        }
        if (this.bitmapTexture != null) {
            this.bitmapTexture.recreate();
        }
        if (this.overlayTexture != null) {
            this.overlayTexture.initTexture(getOutputWidth(), getOutputHeight());
        }
    }

    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (this.previousFilter != null) {
            this.previousFilter.onOutputSizeChanged(width, height);
        }
    }

    public void setInitialized(boolean initialized) {
        super.setInitialized(initialized);
        if (this.previousFilter != null) {
            this.previousFilter.setInitialized(initialized);
        }
    }

    /**
     * 动图滤镜
     * @param overlayConfig
     */

    public void setOverlay(Content content, JSONObject overlayConfig) {
        this.overlayConfig = overlayConfig;
        this.content = content;
        // Only an empty holder is made here; onInit generates its id and setFrameTime fills it.
        overlayTexture = new GlTexture();
        textureBuffer = GlGeometry.createFragmentBuffer(0, true, false);
    }

    /**
     * The upload waits for onInit, so isReady stays false until then; the bitmap is recycled when
     * this filter is destroyed.
     */
    public void setBitmap(Bitmap bitmap) {
        bitmapTexture = new GlTexture(bitmap);
        this.textureBuffer = GlGeometry.createFragmentBuffer(0, true, false);
    }

    /**
     * onInit calls recreate on it, which re-uploads only if it carries a bitmap.
     */
    public void setTexture(GlTexture glTexture) {
        bitmapTexture = glTexture;
        textureBuffer = GlGeometry.createFragmentBuffer(0, true, false);
    }

    public void setPreviousFilter(GpuFilter previousFilter) {
        this.previousFilter = previousFilter;
    }

    /**
     * Decided by the first source present, matching the bind priority; with none set it depends on
     * whether an overlay config was given.
     */
    public boolean isReady() {
        if (this.bitmapTexture != null) {
            return this.bitmapTexture.isValid();
        }
        if (this.previousFilter != null) {
            return this.previousFilter.isReady();
        }
        return overlayConfig != null;
    }

    public void destroyFramebuffers() {
        super.destroyFramebuffers();
        if (this.previousFilter != null) {
            this.previousFilter.destroyFramebuffers();
        }
    }

    /**
     * Propagates the time, then redraws the overlay when an "overlayUI" array is present;
     * overlayConfig must be non-null whenever overlayTexture is set, as setOverlay arranges.
     */
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        if (this.previousFilter != null) {
            this.previousFilter.setFrameTime(frameTimeUs);
        }
        if (this.overlayTexture!=null ) {
            JSONArray jsonArray = overlayConfig.optJSONArray("overlayUI");
            if (jsonArray != null) {
                float p = TimeUnitsKt.microsToSeconds(frameTimeUs);
                // Flips when progress moves over one second either way from the last flip: from 0,
                // a frame at 1.5 s flips and records 1.5, the next flip comes after 2.5 s, and
                // seeking back to 0.2 s also flips.
                if (Math.abs(p - previousProgress) > 1) {
                    overlayToggle = !overlayToggle;
                    previousProgress = p;
                }
                // frameTimeUs/1000 converts microseconds to milliseconds; the bitmap rendered here is
                // recycled by uploadBitmap.
                Bitmap  overlayBitmap = OverlayRenderer.renderOverlay(content, overlayToggle, frameTimeUs/1000,jsonArray,getOutputWidth(),getOutputHeight());
                this.overlayTexture.uploadBitmap(overlayBitmap);
            }
        }
    }

    /**
     * The bitmap texture with its bitmap and the preceding filter are released together with this
     * filter.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.bitmapTexture != null) {
            this.bitmapTexture.destroy();
        }
        if (this.previousFilter != null) {
            this.previousFilter.destroy();
        }
        if (overlayTexture != null) {
            overlayTexture.destroy();
        }
        if (overlayConfig != null) {
            overlayConfig = null;
        }
    }
}

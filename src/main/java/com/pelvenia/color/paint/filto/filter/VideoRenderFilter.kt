/*
 * Draws an external OES texture, such as a decoded video frame, into an offscreen RGBA texture
 * through a framebuffer object (FBO), and returns that texture's id. With a current GL context,
 * call setupProgram once to compile the shaders and look up their locations. Then call setSize to
 * create the FBO and texture at the output size, and call draw once per frame. release frees the
 * FBO and texture but keeps the program, so setSize can rebuild them later.
 */
package com.pelvenia.color.paint.filto.filter

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import app.media.thumbnail.GlUtil
import com.video.editor.filto.cn.R
import java.nio.FloatBuffer

open class VideoRenderFilter @JvmOverloads constructor(
    private val context: Context,
    private val vertexSource: Int = R.raw.video_render_vert,
    private val fragSource: Int = R.raw.video_render_frag
) {

    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Single-element arrays holding GL object names, null until setSize runs and again after
     * release.
     */
    private var frameBuffers: IntArray? = null
    private var textures: IntArray? = null

    private var program = -1

    private var positionHandle = -1
    private var coordHandle = -1
    private var matrixHandle = -1
    private var textureHandle = -1

    private var matrix: FloatArray = FloatArray(16)

    /**
     * 释放FBO和纹理
     */
    fun release() {
        // Nulling the fields after deleting makes a second release call a no-op.
        textures?.apply {
            GLES30.glDeleteTextures(1, this, 0)
            textures = null
        }
        frameBuffers?.apply {
            GLES30.glDeleteFramebuffers(1, this, 0)
            frameBuffers = null
        }
    }

    /**
     * Must run before draw. Any location whose name is missing from the shaders comes back as -1.
     */
    fun setupProgram() {
        program = GlUtil.createProgram(
            GlUtil.readRawResource(context, vertexSource),
            GlUtil.readRawResource(context, fragSource)
        )
        positionHandle = GLES30.glGetAttribLocation(program, "vPosition")
        coordHandle = GLES30.glGetAttribLocation(program, "vCoord")
        matrixHandle = GLES30.glGetUniformLocation(program, "vMatrix")
        // 获取纹理的位置
        textureHandle = GLES30.glGetUniformLocation(program, "vTexture")
        Matrix.setIdentityM(matrix, 0)
    }

    fun draw(
        oesMatrix: FloatArray,
        textureId: Int,
        cubeBuffer: FloatBuffer,
        fragBuffer: FloatBuffer
    ): Int {
        // Throws NullPointerException if setSize has not been called, because frameBuffers is
        // still null.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffers!![0])
        GLES30.glViewport(0, 0, viewWidth, viewHeight)
        GLES30.glClearColor(0F, 0F, 0F, 1F)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        // 把顶点数据传给vPosition ,将坐标点给到OpenGL
        GLES30.glUseProgram(program)

        // glVertexAttribPointer reads from the buffer's current position, so rewinding keeps
        // earlier reads from shifting the vertices.
        cubeBuffer.position(0)
        // Two floats per vertex, tightly packed (stride 0).
        GLES30.glVertexAttribPointer(
            positionHandle,
            2,
            GLES30.GL_FLOAT,
            false,
            0, cubeBuffer
        )
        // 使能顶点属性~
        GLES30.glEnableVertexAttribArray(positionHandle)

        fragBuffer.position(0)
        GLES30.glVertexAttribPointer(
            coordHandle,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            fragBuffer
        )
        GLES30.glEnableVertexAttribArray(coordHandle)
        // 给 vMatrix 赋值
        GLES30.glUniformMatrix4fv(matrixHandle, 1, false, oesMatrix, 0)

        // The sampler is bound to unit 0 with the OES target, so textureId must be an external
        // texture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // 绑定 vTexture 纹理
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // 让 vTexture 默认使用 vTexture0 纹理层
        GLES30.glUniform1i(textureHandle, 0)

        // Four vertices as a triangle strip form one quad, so each buffer needs at least 8 floats.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)

        // Unbinding restores the default framebuffer, so later drawing reaches the screen rather
        // than this FBO.
        GLES30.glDisableVertexAttribArray(positionHandle)
        GLES30.glDisableVertexAttribArray(coordHandle)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        // Returns the FBO's color attachment, which now holds the rendered frame.
        return textures!![0]
    }

    /**
     * Calling release first keeps a resize from leaking the previous FBO and texture.
     */
    fun setSize(width: Int, height: Int) {
        this.viewWidth = width
        this.viewHeight = height
        release()

        //3 生成FrameBuffer
        frameBuffers = IntArray(1)
        GLES30.glGenFramebuffers(
            frameBuffers!!.size,
            frameBuffers,
            0
        )

        //4.1 生成纹理
        textures = IntArray(1)
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, textures!!)
        //4.2 绑定纹理
        GLES30.glBindTexture(
            GLES30.GL_TEXTURE_2D, textures!![0]
        )

        //4.3 设置纹理参数
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_RGBA,
            viewWidth,
            viewHeight,
            0,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )
        //5.1 绑定FBO
        GLES30.glBindFramebuffer(
            GLES30.GL_FRAMEBUFFER,
            frameBuffers!![0]
        )

        //5.2 将纹理绑定到FBO的颜色区域
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            textures!![0],
            0
        )

        // The texture was allocated empty at viewWidth×viewHeight, matching draw's viewport.
        // Unbinding the texture and FBO leaves this global GL state unchanged for other code.
        GLES30.glBindTexture(
            GLES30.GL_TEXTURE_2D, 0
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }
}

/*
 * Builds the two float buffers for drawing a full-screen quad in OpenGL, clip-space positions and
 * texture coordinates, each four x,y pairs. Both pass through transform, which reorders the pairs
 * to rotate by 90, 180 or 270 degrees and can mirror 0/1 texture coordinates.
 */
package app.media.thumbnail

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GlGeometry {

    @JvmStatic
    fun createVertexBuffer(angle: Int = 0): FloatBuffer {

        // Eight floats of four bytes each go in a direct, native-order buffer as GL vertex
        // pointers need; the position is reset to 0 so reads start at the first vertex.
        val mBuffer =
            ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Corners run bottom-left, bottom-right, top-left, top-right, the order a triangle strip
        // needs.
        val mVertex = floatArrayOf(
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
        )
        val vertex = transform(angle, mVertex)
        mBuffer.clear()
        mBuffer.put(vertex)
        mBuffer.position(0)
        return mBuffer
    }

    @JvmStatic
    @JvmOverloads
    fun createFragmentBuffer(angle: Int = 0, flipVertical: Boolean = false, flipHorizontal: Boolean = false): FloatBuffer {

        val mBuffer =
            ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val mFragment = floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f)
        val fragment = transform(angle, mFragment, flipVertical, flipHorizontal)
        mBuffer.clear()
        mBuffer.put(fragment)
        mBuffer.position(0)
        return mBuffer
    }

    fun transform(angle: Int, coords: FloatArray, flipVertical: Boolean = false, flipHorizontal: Boolean = false): FloatArray {
        var array = coords
        // Any other angle, including negatives or 360, keeps the order. At 90 the texture pairs
        // (0,0),(1,0),(0,1),(1,1) become (0,1),(0,0),(1,1),(1,0).
        array = when (angle) {
            90 -> floatArrayOf(coords[4], coords[5], coords[0], coords[1], coords[6], coords[7], coords[2], coords[3])
            180 -> floatArrayOf(coords[6], coords[7], coords[4], coords[5], coords[2], coords[3], coords[0], coords[1])
            270 -> floatArrayOf(coords[2], coords[3], coords[6], coords[7], coords[0], coords[1], coords[4], coords[5])
            else -> coords
        }

        // Flips run after rotation; vertical inverts the y values at odd indices, horizontal the x
        // values at even ones.
        if (flipVertical) {
            array = floatArrayOf(
                array[0], flip(array[1]),
                array[2], flip(array[3]),
                array[4], flip(array[5]),
                array[6], flip(array[7])
            )
        }
        if (flipHorizontal) {
            array = floatArrayOf(
                flip(array[0]), array[1],
                flip(array[2]), array[3],
                flip(array[4]), array[5],
                flip(array[6]), array[7]
            )
        }

        return array
    }

    // Maps 0 to 1 and every other value to 0.
    fun flip(value: Float): Float {
        return if (value == 0.0f) 1.0f else 0.0f
    }

}

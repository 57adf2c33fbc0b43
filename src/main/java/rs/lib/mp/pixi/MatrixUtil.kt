/*
 * Builds and edits matrices kept in flat FloatArrays. The 2D affine methods share a row-major
 * layout in slots 0 to 5, a c tx then b d ty, as setValues shows, and change the caller's array in
 * place. toMat4 copies that layout into a 4x4 array, the kind that multiply and transposeInto work
 * on.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object MatrixUtil {
    /**
     * A new 4x4 identity matrix.
     */
    fun create(): FloatArray = identity4x4()

    fun identity3x3(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f
        )
    }

    fun identity4x4(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Only slots 0 to 5 are reset; any later slots keep their values.
     */
    fun resetAffine(m: FloatArray) {
        m[0] = 1f
        m[1] = 0f
        m[2] = 0f
        m[3] = 0f
        m[4] = 1f
        m[5] = 0f
    }

    /**
     * Arrays are read column-major: each pass weights the columns of lhs by one column of rhs and
     * writes that column of r, so r = lhs times rhs; r may be the same array as rhs but not lhs.
     */
    fun multiply(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        var x = 0
        var y = 0

        while (y < 4) {
            val d00 = rhs[x++]
            var d01 = lhs[0] * d00
            var d02 = lhs[1] * d00
            var d03 = lhs[2] * d00
            var d04 = lhs[3] * d00

            var i = 1
            while (i < 4) {
                val dn0 = rhs[x++]
                d01 += lhs[i * 4] * dn0
                d02 += lhs[i * 4 + 1] * dn0
                d03 += lhs[i * 4 + 2] * dn0
                d04 += lhs[i * 4 + 3] * dn0
                i++
            }
            r[y++] = d01
            r[y++] = d02
            r[y++] = d03
            r[y++] = d04
        }
    }

    /**
     * Left-multiplies by [[dy, -dx], [dx, dy]] with the translation included, so dx = sin θ and dy
     * = cos θ turns about the origin after the existing transform.
     */
    fun rotate(m: FloatArray, dx: Float, dy: Float) {
        val a1 = m[0]
        val c1 = m[3]
        val a2 = m[1]
        val c2 = m[4]
        val a3 = m[2]
        val c3 = m[5]
        m[0] = a1 * dy - c1 * dx
        m[3] = a1 * dx + c1 * dy
        m[1] = a2 * dy - c2 * dx
        m[4] = a2 * dx + c2 * dy
        m[2] = a3 * dy - c3 * dx
        m[5] = a3 * dx + c3 * dy
    }

    /**
     * Row 0 is scaled by dx and row 1 by dy, translation included, so tx 10 with dx 2 becomes 20.
     */
    fun scale(m: FloatArray, dx: Float, dy: Float) {
        m[0] *= dx
        m[3] *= dy
        m[1] *= dx
        m[4] *= dy
        m[2] *= dx
        m[5] *= dy
    }

    fun setValues(m: FloatArray, a: Float, b: Float, c: Float, d: Float, dx: Float, dy: Float) {
        m[0] = a
        m[3] = b
        m[1] = c
        m[4] = d
        m[2] = dx
        m[5] = dy
    }

    /**
     * Angles are in radians; the matrix is left-multiplied by [[cos skewY, -sin skewX], [sin
     * skewY, cos skewX]], so 0 and 0 change nothing.
     */
    fun skew(m: FloatArray, skewX: Float, skewY: Float) {
        val sinX = sin(skewX)
        val cosX = cos(skewX)
        val sinY = sin(skewY)
        val cosY = cos(skewY)

        val a1 = m[0]
        val c1 = m[3]
        val a2 = m[1]
        val c2 = m[4]
        val a3 = m[2]
        val c3 = m[5]

        setValues(
            m,
            a1 * cosY - c1 * sinX,
            a1 * sinY + c1 * cosX,
            a2 * cosY - c2 * sinX,
            a2 * sinY + c2 * cosX,
            a3 * cosY - c3 * sinX,
            a3 * sinY + c3 * cosX
        )
    }

    /**
     * The result has rows a c 0 tx, b d 0 ty, 0 0 1 0 and 0 0 0 1.
     */
    fun toMat4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = mat3[5]
        mat4[6] = 0f
        mat4[5] = mat3[4]
        mat4[4] = mat3[3]
        mat4[3] = mat3[2]
        mat4[2] = 0f
        mat4[1] = mat3[1]
        mat4[0] = mat3[0]
    }

    fun translate(m: FloatArray, dx: Float, dy: Float) {
        m[2] += dx
        m[5] += dy
    }

    /**
     * Helper that copies m into mTrans, transposing as it goes
     */
    fun transposeInto(mTrans: FloatArray, mTransOffset: Int, m: FloatArray, mOffset: Int) {
        // Entry i*4+k of m lands at k*4+i of mTrans, so m and mTrans must not overlap.
        for (i in 0 until 4) {
            val mi = i * 4 + mOffset
            mTrans[i + mTransOffset] = m[mi]
            mTrans[i + 4 + mTransOffset] = m[mi + 1]
            mTrans[i + 8 + mTransOffset] = m[mi + 2]
            mTrans[i + 12 + mTransOffset] = m[mi + 3]
        }
    }
}

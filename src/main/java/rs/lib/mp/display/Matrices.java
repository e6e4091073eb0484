/*
 * Stateless helpers that build or update float-array matrices in place. 2D affine transforms use
 * six row-major entries a, b, tx, c, d, ty, so x' = a*x + b*y + tx and y' = c*x + d*y + ty.
 * Rotate, scale, skew and translate each apply after the existing transform, and toMat4 carries
 * the 2D layout into a sixteen-entry array.
 */
package rs.lib.mp.display;

public final class Matrices {
    public static final Matrices INSTANCE = new Matrices();

    private Matrices() {
    }

    public final float[] createIdentity3x3() {
        return new float[] {
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f
        };
    }

    public final float[] createIdentity4x4() {
        return new float[] {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        };
    }

    /**
     * Only indices 0 to 5 are reset; any later entries keep their values.
     */
    public final void setIdentity2d(float[] m) {
        m[0] = 1f;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;
        m[4] = 1f;
        m[5] = 0f;
    }

    /**
     * Works on sixteen entries as four groups of four: r[4i+k] is the sum over j of lhs[4j+k] *
     * rhs[4i+j], i.e. lhs times rhs when groups are columns.
     */
    public final void multiply3x3(float[] r, float[] lhs, float[] rhs) {
        for (var row = 0; row < 4; row++) {
            int base = 4 * row;
            float rhs0 = rhs[base];
            float lhsRow0 = lhs[0] * rhs0;
            float lhsRow1 = lhs[1] * rhs0;
            float lhsRow2 = lhs[2] * rhs0;
            float lhsRow3 = lhs[3] * rhs0;
            for (var j = 1; j < 4; j++) {
                float rhsJ = rhs[base + j];
                int lhsBase = 4 * j;
                lhsRow0 += lhs[lhsBase] * rhsJ;
                lhsRow1 += lhs[lhsBase + 1] * rhsJ;
                lhsRow2 += lhs[lhsBase + 2] * rhsJ;
                lhsRow3 += lhs[lhsBase + 3] * rhsJ;
            }
            // Each group is written only after its rhs entries are read, so r may be rhs; it must
            // not be lhs, whose groups later rows read again.
            r[base + 0] = lhsRow0;
            r[base + 1] = lhsRow1;
            r[base + 2] = lhsRow2;
            r[base + 3] = lhsRow3;
        }
    }

    /**
     * Reads only the scales and translations; the result's off-diagonals are zero. Example: a=2,
     * tx=10 gives 0.5 and -5.
     */
    public final void invert2d(float[] src, float[] dst) {
        // Translations are computed before the scales are overwritten, so src and dst may be the
        // same array; a zero scale gives infinite or NaN entries, not an exception.
        dst[2] = -src[2] / src[0];
        dst[0] = 1.0f / src[0];
        dst[1] = 0.0f;
        dst[3] = 0.0f;
        dst[5] = -src[5] / src[4];
        dst[4] = 1.0f / src[4];
    }

    /**
     * Left-multiplies by [[cos, -sin], [sin, cos]], so the translation rotates too.
     */
    public final void rotate(float[] m, float sinAngle, float cosAngle) {
        float m00 = m[0];
        float m10 = m[3];
        float m01 = m[1];
        float m11 = m[4];
        float m02 = m[2];
        float m12 = m[5];
        m[0] = m00 * cosAngle - m10 * sinAngle;
        m[3] = m00 * sinAngle + m10 * cosAngle;
        m[1] = m01 * cosAngle - m11 * sinAngle;
        m[4] = m01 * sinAngle + m11 * cosAngle;
        m[2] = m02 * cosAngle - m12 * sinAngle;
        m[5] = m02 * sinAngle + m12 * cosAngle;
    }

    public final void scale(float[] m, float sx, float sy) {
        m[0] *= sx;
        m[3] *= sy;
        m[1] *= sx;
        m[4] *= sy;
        m[2] *= sx;
        m[5] *= sy;
    }

    /**
     * Arguments arrive in column order a, c, b, d, tx, ty.
     */
    public final void setValues(float[] m, float v0, float v1, float v2, float v3, float v4, float v5) {
        m[0] = v0;
        m[3] = v1;
        m[1] = v2;
        m[4] = v3;
        m[2] = v4;
        m[5] = v5;
    }

    /**
     * Angles are radians; rows are left-multiplied by [[cos sy, -sin sx], [sin sy, cos sx]].
     */
    public final void skew(float[] m, float sx, float sy) {
        float sinX = (float)Math.sin(sx);
        float cosX = (float)Math.cos(sx);
        float sinY = (float)Math.sin(sy);
        float cosY = (float)Math.cos(sy);
        float a00 = m[0];
        float a10 = m[3];
        float a01 = m[1];
        float a11 = m[4];
        float a02 = m[2];
        float a12 = m[5];
        float b00 = a00 * cosY - a10 * sinX;
        float b10 = a00 * sinY + a10 * cosX;
        float b01 = a01 * cosY - a11 * sinX;
        float b11 = a01 * sinY + a11 * cosX;
        float b02 = a02 * cosY - a12 * sinX;
        float b12 = a02 * sinY + a12 * cosX;
        setValues(m, b00, b10, b01, b11, b02, b12);
    }

    /**
     * All sixteen entries are written: rows a, b, 0, tx and c, d, 0, ty, with z passed through.
     */
    public final void toMat4(float[] mat3, float[] mat4) {
        mat4[15] = 1f; mat4[14] = 0f; mat4[13] = 0f; mat4[12] = 0f;
        mat4[11] = 0f; mat4[10] = 1f; mat4[9] = 0f; mat4[8] = 0f;
        mat4[7] = mat3[5]; mat4[6] = 0f; mat4[5] = mat3[4]; mat4[4] = mat3[3];
        mat4[3] = mat3[2]; mat4[2] = 0f; mat4[1] = mat3[1]; mat4[0] = mat3[0];
    }

    public final void translate(float[] m, float x, float y) {
        m[2] += x;
        m[5] += y;
    }

    /**
     * Group row of m becomes stride-4 column row of mTrans; the loop ends after row 3.
     */
    public final void copyTransposed(float[] mTrans, int offsetTrans, float[] m, int offsetMat) {
        var row = 0;
        while (true) {
            int i = row + 1;
            int value = 4 * row + offsetMat;
            mTrans[row + offsetTrans] = m[value + 0];
            mTrans[row + 4 + offsetTrans] = m[value + 1];
            mTrans[row + 8 + offsetTrans] = m[value + 2];
            mTrans[row + 12 + offsetTrans] = m[value + 3];
            if (i > 3) {
                return;
            }
            row = i;
        }
    }
}

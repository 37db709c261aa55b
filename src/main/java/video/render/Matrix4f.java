/*
 * Holds a 4×4 float matrix as a flat array of 16 and changes it in place. translate, rotate and
 * frustum combine a new transform with the stored values, and perspective derives a symmetric
 * frustum from a field of view. A new instance starts as all zeros, so loadIdentity must run
 * before the other edits give a usable result. getBuffer hands the current values to GL through
 * one reused direct buffer.
 */
package video.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Matrix4f
{
    /**
     * multiply replaces this array rather than editing it, so an array taken earlier from
     * getMatrix keeps the old values.
     */
    private float[] matrix = new float[16];

    /**
     * A native-order direct buffer of 16 floats (64 bytes), the form glUniformMatrix4fv reads.
     */
    private FloatBuffer matrixBuffer = ByteBuffer.allocateDirect(64).order( ByteOrder.nativeOrder() ).asFloatBuffer();

    /**
     * Adds x, y and z times the first three columns (slots 0-3, 4-7 and 8-11) to slots 12-15.
     * Starting from the identity, translate(0, 0, -1) only sets slot 14 to -1.
     */
    public void translate( float x, float y, float z )
    {
        matrix[12] += matrix[0] * x + matrix[4] * y + matrix[8] * z;
        matrix[13] += matrix[1] * x + matrix[5] * y + matrix[9] * z;
        matrix[14] += matrix[2] * x + matrix[6] * y + matrix[10] * z;
        matrix[15] += matrix[3] * x + matrix[7] * y + matrix[11] * z;
    }

    /**
     * The angle is in degrees and the axis is normalised first, so (0, 0, 0.1) acts as (0, 0, 1).
     * A zero-length axis leaves the matrix unchanged.
     */
    public void rotate( float angle, float x, float y, float z )
    {
        float mag = (float) Math.sqrt( x * x + y * y + z * z );
        double radians = angle * Math.PI / 180f;
        float sin = (float) Math.sin( radians );
        float cos = (float) Math.cos( radians );
        if (mag > 0)
        {
            x /= mag;
            y /= mag;
            z /= mag;
            float xsin = x * sin;
            float ysin = y * sin;
            float zsin = z * sin;
            float mcos = 1f - cos;
            float xymcos = x * y * mcos;
            float zxmcos = z * x * mcos;
            float yzmcos = y * z * mcos;

            multiply( new float[] {
                    x * x * mcos + cos, xymcos - zsin, zxmcos + ysin, 0,
                    xymcos + zsin, y * y * mcos + cos, yzmcos - xsin, 0,
                    zxmcos - ysin, yzmcos + xsin, mcos * (z * z) + cos, 0, 0, 0, 0,
                    1 }, matrix );
        }
    }

    public void loadIdentity()
    {
        for (int i = 0; i < 16; i++)
        {
            matrix[i] = 0f;
        }
        matrix[0] = 1f;
        matrix[5] = 1f;
        matrix[10] = 1f;
        matrix[15] = 1f;
    }

    public void frustum( float left, float right, float bottom, float top, float near, float far )
    {
        float width = right - left;
        float height = top - bottom;
        float depth = far - near;

        float[] mat = new float[16];
        // Invalid bounds return before multiply and leave the matrix unchanged. This includes near
        // equal to far, which gives a depth of 0.
        if (near <= 0 || far <= 0 || width <= 0 || height <= 0 || depth <= 0)
            return;

        float near2 = 2f * near;

        mat[0] = near2 / width;
        mat[1] = 0.0f;
        mat[2] = 0.0f;
        mat[3] = 0.0f;

        mat[4] = 0.0f;
        mat[5] = near2 / height;
        mat[6] = 0.0f;
        mat[7] = 0.0f;

        mat[8] = (right + left) / width;
        mat[9] = (top + bottom) / height;
        mat[10] = -(near + far) / depth;
        mat[11] = -1.0f;

        mat[12] = 0.0f;
        mat[13] = 0.0f;
        mat[14] = near * -2f * far / depth;
        mat[15] = 0.0f;

        multiply( mat, matrix );
    }

    public void perspective( float fov, float aspect, float near, float far )
    {
        // fov is in degrees and spans top to bottom. For example, fov 90 with near 1 gives top 1
        // and bottom -1, and aspect 2 widens left and right to -2 and 2.
        float top = (float) Math.tan( (fov / 360.0) * Math.PI ) * near;
        float bottom = -top;
        float left = aspect * bottom;
        float right = aspect * top;
        frustum( left, right, bottom, top, near, far );
    }

    /**
     * Sets result[r*4+c] to the sum over k of lhs[r*4+k]*rhs[k*4+c] and stores that result. The
     * current matrix takes part only when it is passed as an argument.
     */
    public void multiply( float[] lhs, float[] rhs )
    {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++)
        {
            result[row * 4 + 0] = (lhs[row * 4 + 0] * rhs[0]) + (lhs[row * 4 + 1] * rhs[4]) + (lhs[row * 4 + 2] * rhs[8]) + (lhs[row * 4 + 3] * rhs[12]);
            result[row * 4 + 1] = (lhs[row * 4 + 0] * rhs[1]) + (lhs[row * 4 + 1] * rhs[5]) + (lhs[row * 4 + 2] * rhs[9]) + (lhs[row * 4 + 3] * rhs[13]);
            result[row * 4 + 2] = (lhs[row * 4 + 0] * rhs[2]) + (lhs[row * 4 + 1] * rhs[6]) + (lhs[row * 4 + 2] * rhs[10]) + (lhs[row * 4 + 3] * rhs[14]);
            result[row * 4 + 3] = (lhs[row * 4 + 0] * rhs[3]) + (lhs[row * 4 + 1] * rhs[7]) + (lhs[row * 4 + 2] * rhs[11]) + (lhs[row * 4 + 3] * rhs[15]);
        }
        matrix = result;
    }

    public FloatBuffer getBuffer()
    {
        // put leaves the position at 16, so the buffer is rewound for GL to read from the start.
        // Every call overwrites the same buffer.
        matrixBuffer.put( matrix ).position( 0 );
        return matrixBuffer;
    }

    public float[] getMatrix()
    {
        return matrix;
    }
}

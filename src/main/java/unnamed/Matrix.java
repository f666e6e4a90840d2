/*
 * A 4 by 4 matrix, identity by default, which toFloatArray writes column by column for
 * glUniformMatrix4fv without transposing.
 */
package unnamed;

public final class Matrix {

	public float m00 = 1, m01 = 0, m02 = 0, m03 = 0;
	public float m10 = 0, m11 = 1, m12 = 0, m13 = 0;
	public float m20 = 0, m21 = 0, m22 = 1, m23 = 0;
	public float m30 = 0, m31 = 0, m32 = 0, m33 = 1;

	public final float[] toFloatArray() {
		return new float[]{
				m00, m10, m20, m30,
				m01, m11, m21, m31,
				m02, m12, m22, m32,
				m03, m13, m23, m33
		};
	}
}

// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.MathUtils, only the members the mod calls.
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.matrix.MatrixStack;

/** Applies parts of an OpenMatrix4f to a MatrixStack. */
public class MathUtils {
	/** Translates the stack by the matrix's translation (m30, m31, m32). */
	public static void translateStack(MatrixStack mat, OpenMatrix4f openMatrix) {
		mat.func_227861_a_(openMatrix.m30, openMatrix.m31, openMatrix.m32);
	}

	/** Rotates the stack by the matrix's rotation. */
	public static void rotateStack(MatrixStack mat, OpenMatrix4f openMatrix) {
		OpenMatrix4f unscaled = new OpenMatrix4f(openMatrix);
		float sx = length(unscaled.m00, unscaled.m01, unscaled.m02), sy = length(unscaled.m10, unscaled.m11, unscaled.m12),
				sz = length(unscaled.m20, unscaled.m21, unscaled.m22);
		unscaled.scale(sx == 0 ? 1 : 1 / sx, sy == 0 ? 1 : 1 / sy, sz == 0 ? 1 : 1 / sz);
		mat.func_227863_a_(unscaled.toQuaternion());
	}

	/** Scales the stack by the lengths of the matrix's first three columns. */
	public static void scaleStack(MatrixStack mat, OpenMatrix4f openMatrix) {
		mat.func_227862_a_(length(openMatrix.m00, openMatrix.m01, openMatrix.m02), length(openMatrix.m10, openMatrix.m11, openMatrix.m12),
				length(openMatrix.m20, openMatrix.m21, openMatrix.m22));
	}

	private static float length(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
}

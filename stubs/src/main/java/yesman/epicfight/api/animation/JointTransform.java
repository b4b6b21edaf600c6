// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.JointTransform, only the members the mod calls.
package yesman.epicfight.api.animation;

import net.minecraft.util.math.vector.Quaternion;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/** A joint's pose relative to its bind transform: translation, rotation and scale, with real arithmetic. */
public class JointTransform {
	private final Vec3f translation;
	private final Quaternion rotation;
	private final Vec3f scale;

	public JointTransform(Vec3f translation, Quaternion rotation, Vec3f scale) {
		this.translation = translation;
		this.rotation = rotation;
		this.scale = scale;
	}

	public static JointTransform empty() {
		return new JointTransform(new Vec3f(0, 0, 0), new Quaternion(0, 0, 0, 1), new Vec3f(1, 1, 1));
	}

	public static JointTransform translationRotation(Vec3f translation, Quaternion rotation) {
		return new JointTransform(translation, rotation, new Vec3f(1, 1, 1));
	}

	public Vec3f translation() { return translation; }

	public JointTransform copy() {
		return new JointTransform(new Vec3f(translation.x, translation.y, translation.z), new Quaternion(rotation),
				new Vec3f(scale.x, scale.y, scale.z));
	}

	/** translation x rotation x scale. */
	public OpenMatrix4f toMatrix() {
		OpenMatrix4f m = OpenMatrix4f.fromQuaternion(rotation);
		m.m30 = translation.x; m.m31 = translation.y; m.m32 = translation.z;
		return m.scale(scale.x, scale.y, scale.z);
	}

	/** parentTransform x joint's local (bind) transform x this transform. */
	public OpenMatrix4f getAnimationBindedMatrix(Joint joint, OpenMatrix4f parentTransform) {
		OpenMatrix4f result = OpenMatrix4f.mul(parentTransform, joint.getLocalTrasnform(), null);
		return OpenMatrix4f.mul(result, toMatrix(), result);
	}

	/** Translation and rotation of a matrix; its scale is taken as 1. */
	public static JointTransform fromMatrixNoScale(OpenMatrix4f matrix) {
		return translationRotation(matrix.toTranslationVector(), matrix.toQuaternion());
	}

	/** Linear blend of translation and scale, normalised linear blend (shortest way) of rotation. */
	public static JointTransform interpolate(JointTransform prev, JointTransform next, float progression) {
		if (prev == null) return next;
		if (next == null) return prev;
		Quaternion a = prev.rotation, b = next.rotation;
		float dot = a.func_195889_a() * b.func_195889_a() + a.func_195891_b() * b.func_195891_b()
				+ a.func_195893_c() * b.func_195893_c() + a.func_195894_d() * b.func_195894_d();
		float sign = dot < 0 ? -1.0F : 1.0F, p = progression, q = 1.0F - progression;
		float x = q * a.func_195889_a() + p * sign * b.func_195889_a();
		float y = q * a.func_195891_b() + p * sign * b.func_195891_b();
		float z = q * a.func_195893_c() + p * sign * b.func_195893_c();
		float w = q * a.func_195894_d() + p * sign * b.func_195894_d();
		float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		Quaternion rotation = len == 0.0F ? new Quaternion(0, 0, 0, 1) : new Quaternion(x / len, y / len, z / len, w / len);
		return new JointTransform(lerp(prev.translation, next.translation, p), rotation, lerp(prev.scale, next.scale, p));
	}

	private static Vec3f lerp(Vec3f a, Vec3f b, float p) {
		return new Vec3f(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p);
	}
}

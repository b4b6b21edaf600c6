/*
 * Computes a thrower's arm pose and hand position through a raise and a throw. Phases 0 and 1 ease
 * the arm up over age, phase 6 plays the throw, and other phases hold the fully raised pose.
 * localHand turns the angle methods' results into a body-relative hand offset, and handPosition
 * rotates that offset into the world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class RasenshurikenPoseMath {
	private RasenshurikenPoseMath() {
	}

	/**
	 * Smoothstep on input clamped to 0..1, with zero slope at both ends. For example, 0.5 gives
	 * 0.25*(3-1)=0.5.
	 */
	public static double smooth(double value) {
		double clampedValue = MathHelper.func_151237_a(value, 0.0D, 1.0D);
		return clampedValue * clampedValue * (3.0D - 2.0D * clampedValue);
	}

	/**
	 * Smootherstep 6t^5-15t^4+10t^3, flat in both slope and curvature at each end, so the throw
	 * starts and stops without a jolt.
	 */
	private static double smoothThrow(double value) {
		double clampedValue = MathHelper.func_151237_a(value, 0.0D, 1.0D);
		return clampedValue * clampedValue * clampedValue * (clampedValue * (clampedValue * 6.0D - 15.0D) + 10.0D);
	}

	/**
	 * Phase 0 stays down and phase 1 eases up over 40 age units. Any other phase counts as fully
	 * raised.
	 */
	public static double raise(int phase, float age) {
		if (phase == 0)
			return 0.0D;
		if (phase == 1)
			return smooth(age / 40.0F);
		return 1.0D;
	}

	/**
	 * Non-zero only in phase 6, where it completes after 4 age units.
	 */
	public static double throwing(int phase, float age) {
		return phase == 6 ? smoothThrow(age / 4.0F) : 0.0D;
	}

	/**
	 * At phase 6, age 2, the shoulder angle is 35*1*(1-0.5)=17.5 degrees.
	 */
	public static float shoulder(int phase, float age) {
		// The shoulder lift eases out as the throw progresses.
		return (float) (35.0D * raise(phase, age) * (1.0D - throwing(phase, age)));
	}

	/**
	 * Phase 0 turns in from 15 to 45 by age 20. Phase 1 starts at that same 45, reaches 30 by age
	 * 10 and returns to 0 by age 28.
	 */
	public static float inward(int phase, float age) {
		if (phase == 0)
			return (float) (15.0D + 30.0D * smooth(age / 20.0F));
		if (phase == 1)
			return age <= 10.0F ? (float) (45.0D - 15.0D * smooth(age / 10.0D))
					: (float) (30.0D * (1.0D - smooth((age - 10.0F) / 18.0D)));
		return 0.0F;
	}

	public static float arm(int phase, float age) {
		// Phase 1 reaches 115 at age 10 and 175 at age 40, so it joins phase 0's 90 and the later
		// phases' 175 without a jump.
		double gather = phase == 0 ? 90.0D
				: phase == 1 ? (age <= 10.0F ? 90.0D + 25.0D * smooth(age / 10.0D)
						: 115.0D + 60.0D * smooth((age - 10.0F) / 30.0D))
						: 175.0D;
		// Blends the raised arm angle toward 110 degrees during the throw.
		return (float) (gather * (1.0D - throwing(phase, age)) + 110.0D * throwing(phase, age));
	}

	public static float elbow(int phase, float age) {
		// Phase 1 goes from 60 to 65 by age 10, then down to 10 by age 40. The throw then takes it
		// to 0.
		double bend = phase == 0 ? 60.0D
				: phase == 1 ? (age <= 10.0F ? 60.0D + 5.0D * smooth(age / 10.0D)
						: 65.0D - 55.0D * smooth((age - 10.0F) / 30.0D))
						: 10.0D;
		// Straightens the elbow slightly further during the throw.
		return (float) (bend - 10.0D * throwing(phase, age));
	}

	/**
	 * A finite releaseAge overrides phase and age, fading from 1 to 0 over 6 units.
	 * Float.POSITIVE_INFINITY or NaN means no release: phase 0 fades in over 4 units and other
	 * phases return 1.
	 */
	public static double weight(int phase, float age, float releaseAge) {
		if (releaseAge < Float.POSITIVE_INFINITY)
			return 1.0D - smoothThrow(releaseAge / 6.0F);
		return phase == 0 ? smooth(age / 4.0D) : 1.0D;
	}

	public static Vector3d localHand(int phase, float age) {
		double shoulderAngle = Math.toRadians(shoulder(phase, age));
		double armAngle = Math.toRadians(arm(phase, age));
		// Forearm angle: upper arm plus elbow bend, less a fixed offset.
		double forearmAngle = armAngle + Math.toRadians(elbow(phase, age) - 6.31D);
		// Hand offset from the body origin: sideways, up and forward.
		double x = 0.375D * Math.cos(shoulderAngle) + 0.12D * Math.sin(shoulderAngle);
		double y = 1.514D + 0.375D * Math.sin(shoulderAngle) - 0.12D * Math.cos(shoulderAngle)
				- 0.300D * Math.cos(armAngle) - 0.273D * Math.cos(forearmAngle) + 0.12D;
		double z = 0.300D * Math.sin(armAngle) + 0.273D * Math.sin(forearmAngle);
		double inwardAngle = Math.toRadians(inward(phase, age));
		// Swings the forward reach sideways by the inward angle. Its sine part moves to -x, its
		// cosine part stays in z, and the original x is unchanged.
		x -= z * Math.sin(inwardAngle);
		z *= Math.cos(inwardAngle);
		return new Vector3d(x, y, z);
	}

	public static Vector3d handPosition(LivingEntity owner, int phase, float age) {
		Vector3d local = localHand(phase, age);
		double bodyYaw = Math.toRadians(owner.field_70761_aq);
		// Rotates the local x and z by body yaw in degrees. At 90 degrees, the world x offset is
		// -z and the world z offset is x.
		return owner.func_213303_ch().func_72441_c(
				local.field_72450_a * Math.cos(bodyYaw) - local.field_72449_c * Math.sin(bodyYaw),
				local.field_72448_b - crouchOffset(owner),
				local.field_72450_a * Math.sin(bodyYaw) + local.field_72449_c * Math.cos(bodyYaw));
	}

	public static double crouchOffset(LivingEntity owner) {
		// The hand sits 0.3 lower while the owner crouches.
		return owner.func_213453_ef() ? 0.3D : 0.0D;
	}
}

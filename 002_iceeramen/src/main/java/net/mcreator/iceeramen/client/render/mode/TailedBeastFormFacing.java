/*
 * Yaw helpers for form facing: interpolate blends two yaws by a clamped partial tick, directionYaw
 * turns a movement delta into a yaw, and approach eases one yaw toward another.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.util.math.MathHelper;

public final class TailedBeastFormFacing {
	private TailedBeastFormFacing() {
	}

	public static float interpolate(float previousYaw, float yaw, float partialTick) {
		return MathHelper.func_219805_h(MathHelper.func_76131_a(partialTick, 0.0F, 1.0F),
				previousYaw, yaw);
	}

	public static float directionYaw(double dx, double dz, float fallback) {
		// Moves under 0.005 (0.000025 squared) keep the fallback yaw.
		return dx * dx + dz * dz < 0.000025D ? fallback
				: (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	/** Snap sub-pixel residue, then glide with a bounded angular velocity. */
	public static float approach(float previousYaw, float targetYaw) {
		// A 100-degree gap turns by at most 12 degrees per tick (25 clamped), while a 2-degree gap
		// turns 0.5.
		float delta = MathHelper.func_76142_g(targetYaw - previousYaw);
		if (Math.abs(delta) < 0.05F) return previousYaw + delta;
		return previousYaw + MathHelper.func_76131_a(delta * 0.25F, -12.0F, 12.0F);
	}
}

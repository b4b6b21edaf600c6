/*
 * Writes a given yaw into six fields of a living entity and zeroes two others; a null entity or a
 * NaN or infinite yaw leaves it untouched.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;

public final class TsukuyomiFacingLock {
	private TsukuyomiFacingLock() {
	}

	public static void apply(LivingEntity entity, float yaw) {
		if (entity == null || !Float.isFinite(yaw))
			return;
		entity.field_70126_B = yaw;
		entity.field_70177_z = yaw;
		entity.field_70760_ar = yaw;
		entity.field_70761_aq = yaw;
		entity.field_70758_at = yaw;
		entity.field_70759_as = yaw;
		entity.field_70127_C = 0.0F;
		entity.field_70125_A = 0.0F;
	}
}

package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Finds a grounded point around a target, starting from the bearing opposite its horizontal look
 * direction and scanning through fixed angle offsets. Returns {@code null} when no ground is found.
 */
public final class BehindTargetSpot {
	/** Scan offsets in degrees from the base bearing; 0 = the base bearing itself. */
	static final double[] OFFSETS_DEGREES = {0.0, 40.0, -40.0, 90.0, -90.0};

	private BehindTargetSpot() {
	}

	/**
	 * Bearing opposite the target's horizontal look direction; when the look is nearly vertical, the
	 * bearing toward the attacker, or one derived from the target's yaw when there is no attacker.
	 */
	public static double behindAngle(LivingEntity target, @Nullable Entity attacker) {
		Vector3d look = target.func_70040_Z();
		// A horizontal look length below 0.01 (squared 1.0e-4) counts as looking straight up or
		// down.
		if (look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c < 1.0e-4) {
			if (attacker == null)
				return Math.toRadians(target.field_70177_z - 90.0F);
			// The bearing uses the same convention as find: cos for x and sin for z.
			return Math.atan2(attacker.func_226281_cx_() - target.func_226281_cx_(),
					attacker.func_226277_ct_() - target.func_226277_ct_());
		}
		// Negating both components points opposite the horizontal look.
		return Math.atan2(-look.field_72449_c, -look.field_72450_a);
	}

	@Nullable
	public static Vector3d find(ServerWorld world, LivingEntity target, @Nullable Entity attacker, double distance) {
		double base = behindAngle(target, attacker);
		// Offsets are tried in order and the first grounded spot wins. Directly behind is
		// preferred, then 40 degrees to each side, then 90.
		for (double offset : OFFSETS_DEGREES) {
			double angle = base + Math.toRadians(offset);
			Vector3d spot = NpcSubstitutionReaction.groundAt(world, target.func_226277_ct_() + Math.cos(angle) * distance,
					target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(angle) * distance);
			if (spot != null)
				return spot;
		}
		return null;
	}

	/** Like {@link #find}, but keeps the computed horizontal point and takes only the ground height. */
	@Nullable
	public static Vector3d findExact(ServerWorld world, LivingEntity target, @Nullable Entity attacker,
			double distance) {
		double base = behindAngle(target, attacker);
		for (double offset : OFFSETS_DEGREES) {
			double angle = base + Math.toRadians(offset);
			double x = target.func_226277_ct_() + Math.cos(angle) * distance;
			double z = target.func_226281_cx_() + Math.sin(angle) * distance;
			Vector3d ground = NpcSubstitutionReaction.groundAt(world, x, target.func_226278_cu_(), z);
			if (ground != null)
				return new Vector3d(x, ground.field_72448_b, z);
		}
		return null;
	}
}

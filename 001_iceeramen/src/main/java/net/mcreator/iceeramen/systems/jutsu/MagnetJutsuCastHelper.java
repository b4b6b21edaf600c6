/*
 * Casts the two Magnet Release moves, Black Iron and Iron Sand Gathering Assault, by spawning
 * their entities from MagnetJutsuEntities into the caster's world. Player casts go through
 * JutsuCastContext for the requirement check, chakra cost and cooldown. The NPC variants only
 * check target validity and range, pass slot 0 and charge nothing. Black Iron locks onto a living
 * target, while the assault aims at a fixed point: frozen at cast time for players, and taken from
 * the target's mid-height for NPCs.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class MagnetJutsuCastHelper {
	public static final String BLACK_IRON_REQUIREMENT_ID = "magnet_black_iron";
	public static final String GATHERING_ASSAULT_REQUIREMENT_ID = "magnet_iron_sand_gathering_assault";

	public static final String BLACK_IRON_SELECTED_MOVE = "Black Iron";
	public static final String GATHERING_ASSAULT_SELECTED_MOVE = "Iron Sand Gathering Assault";
	public static final String BLACK_IRON_UNLOCK_ID = "iceeramen:black_iron_unlock";
	public static final String GATHERING_ASSAULT_UNLOCK_ID = "iceeramen:iron_sand_gathering_assault_unlock";
	public static final String MAGNET_RELEASE_UNLOCK_ID = "iceeramen:magnet_release";

	public static final double BLACK_IRON_CHAKRA_COST = 45.0D;
	public static final double GATHERING_ASSAULT_CHAKRA_COST = 75.0D;
	/**
	 * Cooldowns are in ticks: 360 for Black Iron and 240 for the assault.
	 */
	public static final int BLACK_IRON_COOLDOWN_TICKS = 12 * 30;
	public static final int GATHERING_ASSAULT_COOLDOWN_TICKS = 8 * 30;
	/**
	 * Ranges are in blocks; NPC casts compare them, squared, against squared distance.
	 */
	public static final double BLACK_IRON_LOCK_RANGE = 20.0D;
	public static final double GATHERING_ASSAULT_RANGE = 16.0D;

	private MagnetJutsuCastHelper() {
	}

	public static boolean castBlackIron(JutsuCastContext castContext) {
		JutsuCastContext context = JutsuCastContext.require(castContext, "Black Iron cast",
				BLACK_IRON_REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		LivingEntity target = RinneganJutsuCastHelper.findLookTarget(player, BLACK_IRON_LOCK_RANGE);
		if (!isValidTarget(player, target)) {
			// A missed lock-on fails quietly and costs no chakra and no cooldown.
			context.suppressFailureMessage();
			return false;
		}
		// Chakra is spent only once a valid target is locked, so a failed lock-on costs nothing.
		if (!context.spendChakra(BLACK_IRON_CHAKRA_COST)) {
			return false;
		}
		MagnetJutsuEntities.BlackIronEntity projectile = new MagnetJutsuEntities.BlackIronEntity(
				MagnetJutsuEntities.BLACK_IRON, player.field_70170_p);
		projectile.configure(player, target, context.getSlot());
		player.field_70170_p.func_217376_c(projectile);
		context.setCooldown(BLACK_IRON_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castGatheringAssault(JutsuCastContext castContext) {
		JutsuCastContext context = JutsuCastContext.require(castContext, "Iron Sand Gathering Assault cast",
				GATHERING_ASSAULT_REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		// Chakra is spent before aiming, because this move needs no target and snapshotAimEndpoint
		// always returns a point.
		if (!context.spendChakra(GATHERING_ASSAULT_CHAKRA_COST)) {
			return false;
		}
		// Frozen here through snapshotAimEndpoint and handed to the controller as a fixed point.
		Vector3d endpoint = snapshotAimEndpoint(player, GATHERING_ASSAULT_RANGE);
		MagnetJutsuEntities.IronSandAssaultEntity controller = new MagnetJutsuEntities.IronSandAssaultEntity(
				MagnetJutsuEntities.IRON_SAND_ASSAULT, player.field_70170_p);
		controller.configure(player, endpoint, context.getSlot());
		player.field_70170_p.func_217376_c(controller);
		context.setCooldown(GATHERING_ASSAULT_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castBlackIronNpc(LivingEntity caster, LivingEntity target) {
		// Range is measured squared between the two entity positions, so 20 blocks becomes 400.
		if (!isValidTarget(caster, target) || caster.func_70068_e(target) > BLACK_IRON_LOCK_RANGE * BLACK_IRON_LOCK_RANGE) {
			return false;
		}
		MagnetJutsuEntities.BlackIronEntity projectile = new MagnetJutsuEntities.BlackIronEntity(
				MagnetJutsuEntities.BLACK_IRON, caster.field_70170_p);
		// NPC casts use slot 0 and bypass chakra and cooldown.
		projectile.configure(caster, target, 0);
		caster.field_70170_p.func_217376_c(projectile);
		return true;
	}

	public static boolean castGatheringAssaultNpc(LivingEntity caster, LivingEntity target) {
		if (!isValidTarget(caster, target)
				|| caster.func_70068_e(target) > GATHERING_ASSAULT_RANGE * GATHERING_ASSAULT_RANGE) {
			return false;
		}
		Vector3d origin = caster.func_174824_e(1.0F);
		// Aims from the caster's eye at the target's mid-height.
		Vector3d endpoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
		Vector3d offset = endpoint.func_178788_d(origin);
		// The position check above and this eye-to-centre offset can differ, so the endpoint is
		// pulled back to 16 blocks. An offset of 18 blocks becomes 16 along the same direction,
		// with the look vector as safeNormalize's fallback.
		if (offset.func_189985_c() > GATHERING_ASSAULT_RANGE * GATHERING_ASSAULT_RANGE) {
			endpoint = origin.func_178787_e(KekkeiJutsuEntities
					.safeNormalize(offset, caster.func_70040_Z()).func_186678_a(GATHERING_ASSAULT_RANGE));
		}
		MagnetJutsuEntities.IronSandAssaultEntity controller = new MagnetJutsuEntities.IronSandAssaultEntity(
				MagnetJutsuEntities.IRON_SAND_ASSAULT, caster.field_70170_p);
		controller.configure(caster, endpoint, 0);
		caster.field_70170_p.func_217376_c(controller);
		return true;
	}

	/**
	 * Freezes the caster's aim point: the first block hit along the look ray, or
	 * the full-range endpoint if nothing is hit.
	 */
	static Vector3d snapshotAimEndpoint(LivingEntity caster, double range) {
		// Throws instead of returning a point when the caster or its world is missing or the range
		// is non-finite or not positive.
		if (caster == null || caster.field_70170_p == null || !Double.isFinite(range) || range <= 0.0D) {
			throw new IllegalArgumentException(
					"Magnet Release aim snapshot requires a valid caster and positive finite range.");
		}
		Vector3d eye = caster.func_174824_e(1.0F);
		// Falls back to +Z when the look vector cannot be normalized.
		Vector3d direction = KekkeiJutsuEntities.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d maximumEnd = eye.func_178787_e(direction.func_186678_a(range));
		// Traces against block collision shapes and ignores fluids, so water does not stop the
		// aim.
		BlockRayTraceResult hit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, maximumEnd,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
		return hit != null && hit.func_216346_c() != RayTraceResult.Type.MISS ? hit.func_216347_e() : maximumEnd;
	}

	private static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
		// Requires a living, non-removed caster in a server world and a target in the same world
		// before the shared target rules in KekkeiJutsuEntities apply.
		return caster != null && caster.field_70170_p instanceof ServerWorld && caster.func_70089_S()
				&& !caster.field_70128_L && target != null && target.field_70170_p == caster.field_70170_p
				&& KekkeiJutsuEntities.isValidTarget(caster, target);
	}
}

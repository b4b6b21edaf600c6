/*
 * Runs the Laser Circus and Black Panther player casts, plus the target selection shared by storm
 * release projectiles. A cast passes through JutsuCastContext.require, the canStart gate, target
 * and aim selection, chakra spending and the Darui casting call. A cooldown is set only when every
 * step succeeds. Targeting prefers the crosshair entity, then the best candidate inside an 18
 * degree cone, then the nearest unobstructed one. retainOrReacquire keeps homing on a target out
 * to 48 blocks but picks new ones only within 32.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class StormReleaseCastHelper {
	public static final String STORM_RELEASE_UNLOCK_ID = "iceeramen:storm_release";
	public static final String RELEASE_KEY = "storm";

	public static final String LASER_CIRCUS_REQUIREMENT_ID = "storm_laser_circus";
	public static final String LASER_CIRCUS_SELECTED_MOVE = "Laser Circus";
	public static final String LASER_CIRCUS_UNLOCK_ID = "iceeramen:storm_laser_circus_unlock";
	public static final double LASER_CIRCUS_CHAKRA_COST = 80.0D;
	public static final int LASER_CIRCUS_COOLDOWN_TICKS = 320;
	public static final int LASER_CIRCUS_BEAMS = 9;
	public static final float LASER_CIRCUS_DAMAGE_PER_BEAM = 8.0F;
	public static final double LASER_CIRCUS_RANGE = 32.0D;

	public static final String BLACK_PANTHER_REQUIREMENT_ID = "storm_black_panther";
	public static final String BLACK_PANTHER_SELECTED_MOVE = "Black Panther";
	public static final String BLACK_PANTHER_UNLOCK_ID = "iceeramen:storm_black_panther_unlock";
	public static final double BLACK_PANTHER_CHAKRA_COST = 90.0D;
	public static final int BLACK_PANTHER_COOLDOWN_TICKS = 400;
	public static final float BLACK_PANTHER_DAMAGE = 45.0F;
	public static final int BLACK_PANTHER_PARALYSIS_TICKS = 20;
	public static final double BLACK_PANTHER_RANGE = 32.0D;

	/**
	 * Half-angle of the assist cone. coneTarget accepts candidates whose direction lies within 18
	 * degrees of the look vector, since cos 18 is about 0.951.
	 */
	static final double ASSIST_CONE_DEGREES = 18.0D;
	public static final double HOMING_ACQUIRE_RANGE = 32.0D;
	/**
	 * Retention reaches further than acquisition, so a target picked at up to 32 blocks stays
	 * tracked until it moves past 48.
	 */
	public static final double HOMING_RETAIN_RANGE = 48.0D;
	public static final int HOMING_RETARGET_INTERVAL_TICKS = 5;

	static final String STORM_CONTROL_SOURCE = "storm_release_black_panther";

	private StormReleaseCastHelper() {
	}

	public static boolean castLaserCircus(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Laser Circus cast",
				LASER_CIRCUS_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// These checks run before chakra is spent, so a refused start costs nothing and sets no
		// cooldown.
		if (!canStart(player))
			return false;
		LivingEntity target = acquireTarget(player, LASER_CIRCUS_RANGE);
		// Without a target, the beams aim at the first block collider along the look ray, or at
		// the ray's end 32 blocks out.
		Vector3d aim = target != null ? DaruiLaserCircus.chest(target) : lookPoint(player, LASER_CIRCUS_RANGE);
		if (!cast.spendChakra(LASER_CIRCUS_CHAKRA_COST))
			return false;
		// Chakra has already been spent when castPlayer fails here; the failure message is
		// suppressed and no cooldown is set.
		if (!DaruiLaserCircus.castPlayer(player, target, aim, LASER_CIRCUS_BEAMS)) {
			cast.suppressFailureMessage();
			return false;
		}
		cast.setCooldown(LASER_CIRCUS_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castBlackPanther(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Black Panther cast",
				BLACK_PANTHER_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player))
			return false;

		LivingEntity target = acquireTarget(player, BLACK_PANTHER_RANGE);
		// Ground is searched from 0.6 above the player's position. A null result, or ground more
		// than 4 below the value from func_226278_cu_, refuses the cast silently. Example: at 70,
		// ground at 65.5 is below 66 and refused, while 66.0 passes.
		Double ground = KitsuchiSandwich.groundBelow((ServerWorld) player.field_70170_p,
				player.func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D));
		if (ground == null || ground < player.func_226278_cu_() - 4.0D) {
			cast.suppressFailureMessage();
			return false;
		}

		// The ground check comes first, so a refused height costs no chakra.
		if (!cast.spendChakra(BLACK_PANTHER_CHAKRA_COST))
			return false;
		if (!DaruiBlackPanther.castPlayer(player, target, ground)) {
			cast.suppressFailureMessage();
			return false;
		}
		cast.setCooldown(BLACK_PANTHER_COOLDOWN_TICKS);
		return true;
	}

	static boolean isPlayerCast(@Nullable Entity owner) {
		return owner instanceof ServerPlayerEntity;
	}

	private static boolean canStart(ServerPlayerEntity player) {
		// All conditions must hold. The player must be non-null, pass func_70089_S and not
		// func_175149_v, and be in a ServerWorld. It must not be anchored by Deep Forest Emergence
		// or silenced, and must hold no Chidori technique or active Rasengan. The ServerWorld test
		// is what makes the ServerWorld cast in castBlackPanther valid.
		return player != null && player.func_70089_S() && !player.func_175149_v()
				&& player.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(player)
				&& !CombatControlStatusSystem.isJutsuSilenced(player)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(player)
				&& !UzumakiJutsuEntities.hasActiveRasengan(player);
	}

	@Nullable
	static LivingEntity acquireTarget(ServerPlayerEntity player, double range) {
		// A crosshair target is used only when legalHit accepts it. Otherwise the cone search is
		// tried, then the nearest unobstructed candidate from the eye, so null means all three
		// found nothing.
		LivingEntity direct = RinneganJutsuCastHelper.findLookTarget(player, range);
		if (direct != null && YugitoMouseHairball.legalHit(player, direct))
			return direct;
		LivingEntity coned = coneTarget(player, range);
		return coned != null ? coned : nearestTarget(player, player.func_174824_e(1.0F), range);
	}

	@Nullable
	static LivingEntity retainOrReacquire(LivingEntity owner, @Nullable LivingEntity current, Vector3d from, int age) {
		if (owner == null)
			return null;
		// The current target is kept while it passes func_70089_S, shares the owner's world, is
		// still a legal hit, and its chest is within 48 blocks. That distance is compared squared,
		// against 2304.
		if (current != null && current.func_70089_S() && current.field_70170_p == owner.field_70170_p
				&& YugitoMouseHairball.legalHit(owner, current)
				&& DaruiLaserCircus.chest(current).func_72436_e(from) <= HOMING_RETAIN_RANGE * HOMING_RETAIN_RANGE)
			return current;
		// A target that fails retention is replaced at once. With no target, the search runs only
		// on ages divisible by 5: age 10 searches, age 7 returns null.
		if (current != null || age % HOMING_RETARGET_INTERVAL_TICKS == 0)
			return nearestTarget(owner, from, HOMING_ACQUIRE_RANGE);
		return null;
	}

	@Nullable
	static LivingEntity nearestTarget(LivingEntity owner, Vector3d from, double range) {
		LivingEntity best = null;
		// Starting from range squared drops anything beyond range. A later candidate at exactly
		// the best distance replaces the earlier one, because only greater distances are skipped.
		double bestDistance = range * range;
		// A cube of half-size range around the point; its corners beyond the sphere are removed by
		// the distance test.
		AxisAlignedBB box = new AxisAlignedBB(from, from).func_186662_g(range);
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(owner.field_70170_p, box,
				entity -> entity != owner && YugitoMouseHairball.legalHit(owner, entity))) {
			Vector3d chest = DaruiLaserCircus.chest(candidate);
			double distance = chest.func_72436_e(from);
			if (distance > bestDistance)
				continue;
			// Any block collider between the point and the chest disqualifies the candidate;
			// fluids are ignored.
			BlockRayTraceResult wall = owner.field_70170_p.func_217299_a(new RayTraceContext(from, chest,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
			if (wall != null && wall.func_216346_c() == RayTraceResult.Type.BLOCK)
				continue;
			best = candidate;
			bestDistance = distance;
		}
		return best;
	}

	@Nullable
	private static LivingEntity coneTarget(ServerPlayerEntity player, double range) {
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d look = player.func_70040_Z();
		double minDot = Math.cos(Math.toRadians(ASSIST_CONE_DEGREES));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		// The box grows the player's bounding box, so each candidate is rechecked against its true
		// distance from the eye.
		AxisAlignedBB box = player.func_174813_aQ().func_186662_g(range);
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(player.field_70170_p, box,
				entity -> entity != player && YugitoMouseHairball.legalHit(player, entity))) {
			Vector3d to = DaruiLaserCircus.chest(candidate).func_178788_d(eye);
			double distance = Math.sqrt(to.func_189985_c());
			// Near-zero distances are skipped because the next line divides by distance.
			if (distance < 0.001D || distance > range)
				continue;
			double dot = to.func_186678_a(1.0D / distance).func_72430_b(look);
			if (dot < minDot || !player.func_70685_l(candidate))
				continue;
			// Angle dominates the score. Dot 0.99 at 16 of 32 blocks scores 0.4 + 0.5 = 0.9, which
			// beats dot 0.96 at 4 blocks scoring 1.6 + 0.125 = 1.725.
			double score = (1.0D - dot) * 40.0D + distance / range;
			if (score < bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	static Vector3d lookPoint(ServerPlayerEntity player, double range) {
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(range));
		BlockRayTraceResult hit = player.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		// Yields the block hit position if the ray stops on a collider, else the full-range end
		// point.
		return hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK ? hit.func_216347_e() : end;
	}
}

/*
 * Starts two elemental jutsu for players, Earth Release Sandwich and Water Colliding Wave, and
 * provides helpers for their hits. Each cast passes the shared readiness check in canStart and
 * confirms chakra without spending it. It then places its effect and spends chakra only once
 * placement succeeds, undoing the effect if spending fails. crushForPlayer applies the sandwich's
 * damage and root to a body. hitBarriersOnce, waveFrontTouches and gapTouches decide which durable
 * barriers an effect strikes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NatureStoryPortCastHelper {
	public static final String EARTH_RELEASE_UNLOCK_ID = "iceeramen:earth_release";
	public static final String WATER_RELEASE_UNLOCK_ID = "iceeramen:water_release";

	public static final String SANDWICH_REQUIREMENT_ID = "earth_release_sandwich";
	public static final String SANDWICH_SELECTED_MOVE = "Sandwich Technique";
	public static final String SANDWICH_UNLOCK_ID = "iceeramen:earth_sandwich_unlock";
	public static final double SANDWICH_CHAKRA_COST = 90.0D;
	public static final int SANDWICH_COOLDOWN_TICKS = 600;
	public static final float SANDWICH_DAMAGE = 55.0F;
	public static final int SANDWICH_ROOT_TICKS = 20;
	public static final double SANDWICH_RANGE = 18.0D;
	static final String SANDWICH_CONTROL_SOURCE = "earth_release_sandwich";

	public static final String WAVE_REQUIREMENT_ID = "water_release_colliding_wave";
	public static final String WAVE_SELECTED_MOVE = "Water Colliding Wave";
	public static final String WAVE_UNLOCK_ID = "iceeramen:colliding_wave_unlock";
	public static final double WAVE_CHAKRA_COST = 100.0D;
	public static final int WAVE_COOLDOWN_TICKS = 480;
	public static final float WAVE_DAMAGE = 40.0F;
	public static final double WAVE_AIM_RANGE = 14.0D;

	static final double WAVE_PLANT_DRIFT = 0.30D;
	/**
	 * Furthest the ground may lie below the player's feet for the wave to start.
	 */
	static final double WAVE_MAX_GROUND_DROP = 2.0D;

	private NatureStoryPortCastHelper() {
	}

	public static boolean castSandwich(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context,"Sandwich Technique cast", SANDWICH_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player, SANDWICH_REQUIREMENT_ID)) {
			return false;
		}
		// Check affordability first, but spend only once the sandwich has been placed.
		if (!JutsuCombatService.hasMoveChakra(player, SANDWICH_CHAKRA_COST, "affordability")) {
			return false;
		}
		LivingEntity target = StormReleaseCastHelper.acquireTarget(player, SANDWICH_RANGE);
		// With no target in range, the sandwich goes to the point the player looks at, up to 18
		// blocks away.
		Vector3d spot = target != null ? target.func_213303_ch() : StormReleaseCastHelper.lookPoint(player, SANDWICH_RANGE);
		Double ground = KitsuchiSandwich.groundBelow((ServerWorld) player.field_70170_p, spot);
		// No ground under the spot, or a failed placement, ends the cast quietly: no failure
		// message and no chakra spent.
		if (ground == null) {
			cast.suppressFailureMessage();
			return false;
		}
		KitsuchiSandwich.SandwichEntity sandwich = KitsuchiSandwich.castPlayer(player, target, spot, ground);
		if (sandwich == null) {
			cast.suppressFailureMessage();
			return false;
		}
		if (!cast.spendChakra(SANDWICH_CHAKRA_COST)) {
			// Chakra could not be spent after placement, so the placed sandwich is removed and the
			// failed cast leaves nothing behind.
			sandwich.func_70106_y();
			return false;
		}
		cast.setCooldown(SANDWICH_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castWave(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context,"Water Colliding Wave cast", WAVE_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// A player riding another entity cannot start the wave.
		if (!canStart(player, WAVE_REQUIREMENT_ID) || player.func_184218_aH()) {
			return false;
		}
		// A wave already in progress makes a repeat cast fail silently.
		if (AoCollidingWave.isCasting(player)) {
			cast.suppressFailureMessage();
			return false;
		}
		// The wave needs ground no further than the allowed drop below the player.
		Double ground = KitsuchiSandwich.groundBelow((ServerWorld) player.field_70170_p, player.func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D));
		// The probe starts 0.6 above the feet. Example: feet at Y 64 need ground at 62 or higher,
		// so ground at 61.5 rejects the cast.
		if (ground == null || ground < player.func_226278_cu_() - WAVE_MAX_GROUND_DROP) {
			cast.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(player, WAVE_CHAKRA_COST,"affordability")) {
			return false;
		}
		LivingEntity target = StormReleaseCastHelper.acquireTarget(player, WAVE_AIM_RANGE);
		// Aims at a target within 14 blocks, otherwise uses the player's current facing.
		float yaw = target != null ? RockLeeTaijutsu.yawToward(player.func_213303_ch(),target.func_213303_ch()) : player.field_70177_z;
		if (!AoCollidingWave.castPlayer(player, yaw)) {
			cast.suppressFailureMessage();
			return false;
		}
		// Chakra is spent only after the wave starts; if spending fails, the wave is force-ended.
		if (!cast.spendChakra(WAVE_CHAKRA_COST)) {
			AoCollidingWave.forceEndPlayer(player);
			return false;
		}
		// The lockout and then the cooldown are applied only on a fully successful cast.
		JutsuLockoutSystem.activateJutsuLockout(player, WAVE_REQUIREMENT_ID, WAVE_SELECTED_MOVE);
		cast.setCooldown(WAVE_COOLDOWN_TICKS);
		return true;
	}

	public static boolean hasLiveWaveVortex(ServerPlayerEntity player) {
		return AoCollidingWave.inVortex(player);
	}

	private static boolean canStart(ServerPlayerEntity player, String requirementId) {
		// Requires a live, non-spectator player in a server world who is not anchored by Deep
		// Forest Emergence, not silenced, not blocked by another live exclusive lockout, and not
		// holding an active held technique or Rasengan.
		return player != null && player.func_70089_S() && !player.func_175149_v() && player.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(player)
				&& !CombatControlStatusSystem.isJutsuSilenced(player)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, requirementId)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(player)
				&& !UzumakiJutsuEntities.hasActiveRasengan(player);
	}

	static void crushForPlayer(LivingEntity owner, LivingEntity body) {
		// Interception by a wood clone is tried only when the body would actually gain root and
		// silence, otherwise it is NOT_APPLICABLE; if it consumes the attempt, no damage or
		// control follows.
		YamatoWoodClonePassiveSystem.HardControlInterception interception =
				CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(owner, body, SANDWICH_ROOT_TICKS,
						SANDWICH_CONTROL_SOURCE)
						? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner, body,
						SANDWICH_CONTROL_SOURCE)
						: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
		if (interception.consumesControlAttempt()) {
			return;
		}
		DamageSource source = ElementalJutsuDamage.forRequirement(SANDWICH_CONTROL_SOURCE, owner);
		// Invulnerability ticks are zeroed so the crush lands even right after another hit, and
		// restored if the attack is rejected so a refused hit changes nothing.
		int previous = body.field_70172_ad;
		body.field_70172_ad = 0;
		if (!ShinobiDamageFeedbackAttribution.attack(owner, body, source, SANDWICH_DAMAGE)) {
			body.field_70172_ad = previous;
			return;
		}
		// Root and silence for 20 ticks are applied only after the damage was accepted, anchored
		// at the body's position.
		CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, body, SANDWICH_ROOT_TICKS,
				body.func_213303_ch(), SANDWICH_CONTROL_SOURCE, source);
	}

	/** Damages live durable barriers touched by the area; with a struck set, each at most once. */
	static void hitBarriersOnce(ServerWorld world, LivingEntity owner, AxisAlignedBB area,
			Predicate<AxisAlignedBB> shellTest, DamageSource source, float damage, @Nullable Set<UUID> struck) {
		// The search box is grown by 8 blocks so barriers whose entity lies outside the area but
		// whose shell reaches into it are still found; the exact shell overlap is tested below.
		for (Entity entity : world.func_175647_a(Entity.class, area.func_186662_g(8.0D),
				candidate -> candidate instanceof DurableJutsuBarrier && candidate.func_70089_S())) {
			DurableJutsuBarrier barrier = (DurableJutsuBarrier) entity;
			if (!barrier.isDurableBarrierDamageActive()) {
				continue;
			}
			AxisAlignedBB shell = barrier.getDurableBarrierSearchBounds();
			if (shell == null || !shell.func_72326_a(area) || !shellTest.test(shell)) {
				continue;
			}
			UUID barrierOwner = barrier.getJutsuOwnerUuid();
			// Unowned barriers are hit; the caster's own and those of holders it may not hit are skipped.
			if (barrierOwner != null) {
				if (barrierOwner.equals(owner.func_110124_au())) {
					continue;
				}
				Entity holder = world.func_217461_a(barrierOwner);
				if (holder instanceof LivingEntity && !YugitoMouseHairball.legalHit(owner, (LivingEntity) holder)) {
					continue;
				}
			}
			// Set.add returns false for a UUID already present, so a barrier struck on an earlier
			// call sharing the same set is skipped.
			if (struck != null && !struck.add(entity.func_110124_au())) {
				continue;
			}
			barrier.attackDurableBarrier(source, damage);
		}
	}

	/** True when the shell lies in the wave's height band and within its forward arc of the given radius. */
	static boolean waveFrontTouches(Vector3d origin, float yaw, double radius, AxisAlignedBB shell) {
		Vector3d center = shell.func_189972_c();
		double dx = center.field_72450_a - origin.field_72450_a;
		double dz = center.field_72449_c - origin.field_72449_c;
		// Reach is half the shell's larger horizontal size, used as a rough radius for the shell.
		double reach = Math.max(shell.func_216364_b(), shell.func_216362_d()) * 0.5D;
		double distance = Math.sqrt(dx * dx + dz * dz);
		// Height band: the shell's top must reach origin Y minus 1.6 and its bottom must start no
		// higher than origin Y plus 2.8.
		if (shell.field_72337_e < origin.field_72448_b - 1.6D || shell.field_72338_b > origin.field_72448_b + 2.8D) {
			return false;
		}
		// A shell whose reach covers the origin always counts; otherwise its near edge must lie
		// within radius and its center must pass the 110-degree arc test around yaw. Example:
		// shell 4 wide, center 10 away, radius 8 gives 10 − 2 = 8, so it passes if inside the arc.
		return distance <= reach || (distance - reach <= radius && AoKitMath.inArc(yaw, dx, dz, 110.0D));
	}

	/** Tests the shell center's offset along and across the sandwich axes. */
	static boolean gapTouches(Vector3d base, Vector3d along, Vector3d across, AxisAlignedBB shell) {
		Vector3d offset = shell.func_189972_c().func_178788_d(base);
		// The shell center's offset from base is projected onto both axes by dot products, with
		// the shell's larger horizontal size passed as its width.
		return KitsuchiSandwich.caughtBetween(offset.func_72430_b(along), offset.func_72430_b(across),
				Math.max(shell.func_216364_b(), shell.func_216362_d()));
	}
}

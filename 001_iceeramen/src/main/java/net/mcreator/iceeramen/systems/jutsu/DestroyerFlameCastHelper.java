/*
 * Casts the Destroyer Flame fire jutsu. cast checks the requirement through JutsuCastContext and
 * spends chakra; only then does it spawn a DestroyerFlameWave along the caster's look direction,
 * set the cooldown, play two sounds and send a mouth-flash burst. castNpc performs the same spawn,
 * sounds and burst without any chakra, cooldown or requirement step. spawnContactImpact sends
 * impact bursts either to the whole world or only to a hunt's private viewer. safeNormalize and
 * the aim and origin helpers are the geometry these paths share.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class DestroyerFlameCastHelper {

	public static final String REQUIREMENT_ID = "fire_destroyer_flame";
	public static final double CHAKRA_COST = 80.0D;
	public static final int COOLDOWN_TICKS = 50;
	public static final float DAMAGE = 24.0F;
	public static final int BURN_SECONDS = 8;
	public static final int WAVE_DURATION_TICKS = 22;
	public static final double WAVE_RANGE = 15.0D;
	public static final double WAVE_START_RADIUS = 1.35D;
	public static final double WAVE_END_RADIUS = 5.6D;
	public static final double FRONT_THICKNESS = 4.25D;
	/**
	 * Used twice in getWaveOrigin: it lowers the origin below func_70047_e height and pushes it
	 * the same distance forward.
	 */
	private static final double WAVE_ORIGIN_FORWARD = 0.22D;
	private static final double TWO_PI = Math.PI * 2.0D;

	private DestroyerFlameCastHelper() {}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(
			context,
			"Destroyer Flame cast",
			REQUIREMENT_ID
		);
		ServerPlayerEntity player = castContext.getPlayer();
		// Chakra is spent first; if that fails, the method returns false with no wave, cooldown or
		// sound.
		if (!castContext.spendChakra(CHAKRA_COST)) {
			return false;
		}

		spawnWave((ServerWorld) player.field_70170_p, player, player.func_70681_au().nextInt());
		castContext.setCooldown(COOLDOWN_TICKS);
		// Pitch falls in [0.68, 0.80) for this sound and in [0.58, 0.70) for the next one.
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(),
			SoundEvents.field_187606_E, SoundCategory.PLAYERS, 1.1F,
			0.68F + player.func_70681_au().nextFloat() * 0.12F);
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(),
			SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.78F,
			0.58F + player.func_70681_au().nextFloat() * 0.12F);
		spawnMouthIgnition((ServerWorld) player.field_70170_p, player);
		return true;
	}

	public static DestroyerFlameProjectiles.DestroyerFlameWave spawnWave(
		ServerWorld world,
		LivingEntity caster,
		int visualSeed
	) {
		if (world == null) {
			throw new IllegalArgumentException("Destroyer Flame wave spawn requires a server world.");
		}
		if (caster == null) {
			throw new IllegalArgumentException("Destroyer Flame wave spawn requires a caster.");
		}
		// The wave is added to world, so a caster in another world would create a wave detached
		// from its caster; it throws instead.
		if (caster.field_70170_p != world) {
			throw new IllegalStateException("Destroyer Flame wave spawn requires caster and wave worlds to match.");
		}
		if (!caster.func_70089_S()) {
			throw new IllegalStateException("Destroyer Flame wave spawn requires a live caster.");
		}

		Vector3d direction = getWaveAimDirection(caster);
		Vector3d origin = getWaveOrigin(caster, direction);
		// The direction is unit length, so the wave always ends WAVE_RANGE (15 blocks) past its
		// origin.
		Vector3d end = origin.func_178787_e(direction.func_186678_a(WAVE_RANGE));
		DestroyerFlameProjectiles.DestroyerFlameWave wave =
			new DestroyerFlameProjectiles.DestroyerFlameWave(
				DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE,
				world
			);
		// Configured before func_217376_c, so the entity enters the world with its caster, path
		// and duration already set.
		wave.configure(caster, origin, end, visualSeed, WAVE_DURATION_TICKS);
		world.func_217376_c(wave);
		return wave;
	}

	public static boolean castNpc(ServerWorld world, LivingEntity npc, LivingEntity target) {
		// Only null and client-side checks are made here. A caster failing func_70089_S still
		// reaches spawnWave and makes it throw IllegalStateException.
		if (world == null || npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
			return false;
		}
		spawnWave(world, npc, npc.func_70681_au().nextInt());
		npc.field_70170_p.func_184148_a((PlayerEntity) null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(),
			SoundEvents.field_187606_E, SoundCategory.PLAYERS, 1.1F,
			0.68F + npc.func_70681_au().nextFloat() * 0.12F);
		npc.field_70170_p.func_184148_a((PlayerEntity) null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(),
			SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.78F,
			0.58F + npc.func_70681_au().nextFloat() * 0.12F);
		spawnMouthIgnition(world, npc);
		return true;
	}

	public static void spawnContactImpact(
		ServerWorld world,
		double x,
		double y,
		double z,
		Vector3d direction,
		float scale
	) {
		// Delegates with a null source entity.
		spawnContactImpact(world, x, y, z, direction, scale, null);
	}

	public static void spawnContactImpact(
		ServerWorld world,
		double x,
		double y,
		double z,
		Vector3d direction,
		float scale,
		Entity source
	) {
		if (world == null) {
			return;
		}
		final Random random = world.field_73012_v;
		// A null or near-zero direction sprays straight up.
		Vector3d sprayDirection = safeNormalize(direction, new Vector3d(0.0D, 1.0D, 0.0D));
		ServerPlayerEntity privateViewer = ClanMissionSystem.getHuntPrivateViewer(source);
		// Hunt jutsu impacts are shown only to the hunt's private viewer.
		if (ClanMissionSystem.isHuntJutsuEntity(source)) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(
					privateViewer,
					10,
					new Vector3d(x, y, z),
					sprayDirection,
					scale,
					0,
					random.nextInt()
				);
			}
			return;
		}
		JutsuVisualBurstNetwork.send(
			world,
			10,
			new Vector3d(x, y, z),
			sprayDirection,
			scale,
			0,
			random.nextInt(),
			96.0D
		);
	}

	/**
	 * The mouth point sits 0.12 below func_226280_cw_ and 0.76 forward along the aim. Looking
	 * along +Z from x 10, z 20 gives x 10, z 20.76.
	 */
	private static void spawnMouthIgnition(ServerWorld world, LivingEntity caster) {
		Vector3d direction = getWaveAimDirection(caster);
		Vector3d mouth = new Vector3d(
			caster.func_226277_ct_(),
			caster.func_226280_cw_() - 0.12D,
			caster.func_226281_cx_()
		).func_178787_e(direction.func_186678_a(0.76D));
		JutsuVisualBurstNetwork.send(
			world,
			11,
			mouth,
			direction,
			1.0F,
			0,
			world.field_73012_v.nextInt(),
			64.0D
		);
	}

	public static Vector3d getWaveAimDirection(LivingEntity caster) {
		// A null caster or a near-zero look vector aims along +Z.
		return safeNormalize(caster == null ? null : caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
	}

	public static Vector3d getWaveOrigin(LivingEntity caster, Vector3d direction) {
		if (caster == null) {
			throw new IllegalArgumentException("Destroyer Flame wave origin requires a caster.");
		}
		Vector3d safeDirection = safeNormalize(direction, getWaveAimDirection(caster));
		// Worked example: position y 64, func_70047_e 1.62, direction (0,0,1) gives an origin of y
		// 65.40 and z plus 0.22.
		return caster.func_213303_ch()
			.func_72441_c(0.0D, caster.func_70047_e() - WAVE_ORIGIN_FORWARD, 0.0D)
			.func_178787_e(safeDirection.func_186678_a(WAVE_ORIGIN_FORWARD));
	}

	public static DamageSource fireDamage(Entity owner) {
		return ElementalJutsuDamage.destroyerFlame(owner);
	}

	public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		// A value whose func_189985_c is below 1.0E-6 counts as zero. Its fallback is normalized,
		// and if the fallback is also that short the result is +Z.
		if (value == null || value.func_189985_c() < 1.0E-6D) {
			return fallback == null || fallback.func_189985_c() < 1.0E-6D
				? new Vector3d(0.0D, 0.0D, 1.0D)
				: fallback.func_72432_b();
		}
		return value.func_72432_b();
	}

	/**
	 * Lifts direction by upwardBias, then scatters it by a random offset on a disc of radius
	 * coneRadius. The offset uses axes side and cross, built with func_72431_c; each axis falls
	 * back to a fixed vector when too short, as when base points straight up. The square root
	 * spreads points evenly over the disc rather than bunching them at the center. Speed falls in
	 * [minSpeed, minSpeed + speedJitter).
	 */
	private static Vector3d impactSprayVelocity(
		Random random,
		Vector3d direction,
		double minSpeed,
		double speedJitter,
		double coneRadius,
		double upwardBias
	) {
		Vector3d base = safeNormalize(
			direction.func_72441_c(0.0D, upwardBias, 0.0D),
			new Vector3d(0.0D, 1.0D, 0.0D)
		);
		Vector3d side = safeNormalize(base.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d cross = safeNormalize(side.func_72431_c(base), new Vector3d(0.0D, 0.0D, 1.0D));
		double angle = random.nextDouble() * TWO_PI;
		double radius = Math.sqrt(random.nextDouble()) * coneRadius;
		Vector3d scatter = side.func_186678_a(Math.cos(angle) * radius)
			.func_178787_e(cross.func_186678_a(Math.sin(angle) * radius));
		return safeNormalize(base.func_178787_e(scatter), base)
			.func_186678_a(minSpeed + random.nextDouble() * speedJitter);
	}

}

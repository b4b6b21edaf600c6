/*
 * Fires the Shark Bullet barrage, a cone of water pulses, and applies its per-pulse hits. A player
 * cast (cast) or an NPC cast (castNpc) goes through spawnBarrage, which clamps the aim, clips the
 * range against blocks, spawns the barrage entity and plays the launch sound. The barrage entity
 * then calls refreshBarrageAim and applyBarragePulse. Those find targets with a padded box query
 * followed by an exact lane test (isInsideBarrage), then damage, push and splash each target.
 * Sounds and splashes reach a single private viewer when ClanMissionSystem reports one for the
 * source, are suppressed when the source is private but has no viewer, and are broadcast
 * otherwise.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class SharkBulletCastHelper {
	public static final String REQUIREMENT_ID = "water_release_shark_bullet";
	public static final double CHAKRA_COST = 50.0D;
	public static final int COOLDOWN_TICKS = 20 * 4;
	public static final int STARTUP_TICKS = 6;
	public static final int FIRING_TICKS = 32;
	public static final int FADE_TICKS = 8;
	/**
	 * 6 + 32 + 8 = 46 ticks of visuals; the 32 firing ticks at one pulse per 4 ticks give
	 * PULSE_COUNT = 8.
	 */
	public static final int TOTAL_VISUAL_TICKS = STARTUP_TICKS + FIRING_TICKS + FADE_TICKS;
	public static final int PULSE_INTERVAL_TICKS = 4;
	public static final int PULSE_COUNT = FIRING_TICKS / PULSE_INTERVAL_TICKS;
	public static final float DAMAGE_PER_PULSE = 2.0F;
	public static final double RANGE = 20.0D;
	public static final double CONE_DOT = 0.62D;
	private static final double ORIGIN_FORWARD = 0.18D;
	private static final double ORIGIN_UP = 1.05D;
	private static final double POINT_BLANK_RADIUS = 0.42D;
	private static final double PUSH_FORWARD = 0.16D;
	private static final double PUSH_UP = 0.035D;
	private static final double MAX_AIM_Y = 0.6427876096865394D;

	/**
	 * Starts at -1 as an "uncomputed" marker, because every computed value is at least 0.25.
	 * Volatile so a value written by one thread is seen by others. Threads that race may each
	 * compute it, but they store the same result.
	 */
	private static volatile double registeredTargetSizeAllowance = -1.0D;

	private SharkBulletCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext safeContext = JutsuCastContext.require(context, "Shark Bullet cast", REQUIREMENT_ID);
		ServerPlayerEntity player = safeContext.getPlayer();
		// When chakra cannot be spent, nothing spawns and no cooldown is set. The cooldown is set
		// only after the barrage is spawned.
		if (!safeContext.spendChakra(CHAKRA_COST))
			return false;
		spawnBarrage(player.field_70170_p, player, player.func_70040_Z(), player.func_70681_au().nextInt());
		safeContext.setCooldown(COOLDOWN_TICKS);
		return true;
	}

	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		// Does nothing where field_72995_K is set, and spends no chakra and sets no cooldown. With
		// a target, it aims from a point 0.82 of func_70047_e above the caster to a point 0.52 of
		// the target's func_213302_cg above the target. Without one, it uses the caster's
		// func_70040_Z.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K)
			return false;
		Vector3d direction = target == null ? caster.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D)
						.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.82F, 0.0D));
		spawnBarrage(caster.field_70170_p, caster, direction, caster.func_70681_au().nextInt());
		return true;
	}

	public static SharkBulletBarrageEntity.CustomEntity spawnBarrage(World world, LivingEntity caster, Vector3d castDirection, int seed) {
		if (world == null || world.field_72995_K || caster == null)
			return null;
		Vector3d direction = aimedDirection(castDirection);
		Vector3d origin = getBarrageOrigin(caster, direction);
		float clippedRange = (float) clipRange(world, caster, origin, direction, RANGE);
		SharkBulletBarrageEntity.CustomEntity barrage = new SharkBulletBarrageEntity.CustomEntity(SharkBulletBarrageEntity.entity, world);
		barrage.configure(caster, direction, clippedRange, TOTAL_VISUAL_TICKS, seed);
		world.func_217376_c(barrage);
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(caster);
		// The pitch falls between 0.82 and 1.00.
		float pitch = 0.82F + caster.func_70681_au().nextFloat() * 0.18F;
		// A private viewer hears the sound by packet alone. A private source with no viewer plays
		// nothing. Any other source plays the sound to the world.
		if (privateViewer != null)
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187806_ee,
					SoundCategory.PLAYERS, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.9F, pitch));
		else if (!ClanMissionSystem.isItachiNightPrivateSource(caster))
			world.func_184148_a(null, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
					SoundEvents.field_187806_ee, SoundCategory.PLAYERS, 0.9F, pitch);
		return barrage;
	}

	/**
	 * Uses only the horizontal part of the aim, so pitch never moves the origin. The vertical
	 * offset works out to func_70047_e - 0.18 + 1.05 - 1.0 = func_70047_e - 0.13, and the origin
	 * then moves 0.18 forward.
	 */
	public static Vector3d getBarrageOrigin(LivingEntity caster, Vector3d direction) {
		Vector3d safeDirection = horizontalDirection(direction);
		return caster.func_213303_ch()
				.func_72441_c(0.0D, caster.func_70047_e() - 0.18D + ORIGIN_UP - 1.0D, 0.0D)
				.func_178787_e(safeDirection.func_186678_a(ORIGIN_FORWARD));
	}

	public static void refreshBarrageAim(SharkBulletBarrageEntity.CustomEntity barrage, LivingEntity caster) {
		// Skips the update when the caster has moved to another world than the barrage. Otherwise
		// it re-aims from the caster's current func_70040_Z and re-clips the range each time it is
		// called.
		if (barrage == null || caster == null || caster.field_70170_p != barrage.field_70170_p)
			return;
		Vector3d direction = aimedDirection(caster.func_70040_Z());
		Vector3d origin = getBarrageOrigin(caster, direction);
		float clippedRange = (float) clipRange(barrage.field_70170_p, caster, origin, direction, RANGE);
		barrage.updateBarrageAim(origin, direction, clippedRange);
	}

	public static void applyBarragePulse(World world, LivingEntity owner, Vector3d origin, Vector3d direction,
			double range, int seed, int pulseIndex) {
		applyBarragePulse(world, owner, origin, direction, range, seed, pulseIndex, null);
	}

	public static void applyBarragePulse(World world, LivingEntity owner, Vector3d origin, Vector3d direction,
			double range, int seed, int pulseIndex, Entity source) {
		if (!(world instanceof ServerWorld) || owner == null)
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		Vector3d safeDirection = aimedDirection(direction);
		Vector3d end = origin.func_178787_e(safeDirection.func_186678_a(range));
		// The padding is built from the same terms as the lane radius in isInsideBarrage, with the
		// widest registered hitbox standing in for the target size, so the box query can reach
		// entities the lane test would accept. For range 20: 0.72 + 1.8 + allowance = 2.52 +
		// allowance.
		double lanePadding = 0.72D + range * 0.09D + registeredTargetSizeAllowance();
		AxisAlignedBB bounds = new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a),
				Math.min(origin.field_72448_b, end.field_72448_b), Math.min(origin.field_72449_c, end.field_72449_c),
				Math.max(origin.field_72450_a, end.field_72450_a), Math.max(origin.field_72448_b, end.field_72448_b),
				Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(lanePadding);
		Entity damageSource = source == null ? owner : source;
		// The cheap box query runs first and the exact cone test runs per candidate. Friendly
		// targets and targets that ClanMissionSystem says the source cannot affect are filtered
		// out before damage.
		List<LivingEntity> targets = world.func_175647_a(LivingEntity.class, bounds,
				target -> isValidTarget(owner, target) && ClanMissionSystem.canAffect(damageSource, target)
						&& isInsideBarrage(origin, safeDirection, range, target));
		for (LivingEntity target : targets) {
			applyPulseDamage(owner, target);
			Vector3d push = safeDirection.func_186678_a(PUSH_FORWARD).func_72441_c(0.0D, PUSH_UP, 0.0D);
			target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
			target.field_70133_I = true;
			// Seeds differ per pulse, e.g. seed 100 at pulse 3 gives 193 here and 319 for the
			// impact splash.
			spawnTargetSplash(serverWorld, target, safeDirection, seed + pulseIndex * 31, source);
		}
		// A range below 19.65 means the range was clipped short, so every pulse splashes at the
		// hit point, e.g. range 8.0 splashes at max(0.5, 7.88) = 7.88. An unclipped range splashes
		// only on even pulses, at a smaller scale, at 0.82 to 0.90 of the range (16.4 to 18.0 for
		// 20).
		if (range < 19.65D) {
			Vector3d impact = origin.func_178787_e(safeDirection.func_186678_a(Math.max(0.5D, range - 0.12D)));
			spawnImpactSplash(serverWorld, impact.field_72450_a, impact.field_72448_b, impact.field_72449_c,
					safeDirection, 1.0F, seed + pulseIndex * 73, source);
		} else if (pulseIndex % 2 == 0) {
			Vector3d impact = origin.func_178787_e(safeDirection
					.func_186678_a(range * (0.82D + random01(seed, pulseIndex, 9) * 0.08D)));
			spawnImpactSplash(serverWorld, impact.field_72450_a, impact.field_72448_b, impact.field_72449_c,
					safeDirection, 0.65F, seed + pulseIndex * 89, source);
		}
	}

	// Largest hitbox allowance over all registered entity types, computed once and cached.
	static double registeredTargetSizeAllowance() {
		double cached = registeredTargetSizeAllowance;
		if (cached >= 0.0D)
			return cached;
		// The allowance is max(width, width * 0.5 + height * 0.12) over every registered type,
		// which covers the size terms of the lane radius. It is seeded from field_200729_aH and
		// floored at 0.25.
		double maximumAllowance = Math.max(EntityType.field_200729_aH.func_220333_h(),
				EntityType.field_200729_aH.func_220333_h() * 0.5D
						+ EntityType.field_200729_aH.func_220344_i() * 0.12D);
		for (EntityType<?> type : ForgeRegistries.ENTITIES.getValues())
			maximumAllowance = Math.max(maximumAllowance,
					Math.max(type.func_220333_h(),
							type.func_220333_h() * 0.5D + type.func_220344_i() * 0.12D));
		cached = Math.max(0.25D, maximumAllowance);
		registeredTargetSizeAllowance = cached;
		return cached;
	}

	public static void spawnImpactSplash(World world, double x, double y, double z, Vector3d direction,
			float scale, int seed) {
		spawnImpactSplash(world, x, y, z, direction, scale, seed, null);
	}

	private static void spawnImpactSplash(World world, double x, double y, double z, Vector3d direction,
			float scale, int seed, Entity source) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		Vector3d safeDirection = aimedDirection(direction);
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(source);
		// The scale is clamped to the range 0.05 to 32.
		if (privateViewer != null)
			JutsuVisualBurstNetwork.sendTo(privateViewer, 24,
					new Vector3d(x, y, z), safeDirection, MathHelper.func_76131_a(scale, 0.05F, 32.0F), 0, seed);
		else if (!ClanMissionSystem.isItachiNightPrivateSource(source))
			JutsuVisualBurstNetwork.send(serverWorld, 24,
					new Vector3d(x, y, z), safeDirection, MathHelper.func_76131_a(scale, 0.05F, 32.0F), 0, seed, 96.0D);
	}

	private static void spawnTargetSplash(ServerWorld world, LivingEntity target, Vector3d direction, int seed,
			Entity source) {
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D);
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(source);
		if (privateViewer != null)
			JutsuVisualBurstNetwork.sendTo(privateViewer, 24, center,
					aimedDirection(direction), 0.65F, 1, seed);
		else if (!ClanMissionSystem.isItachiNightPrivateSource(source))
			JutsuVisualBurstNetwork.send(world, 24, center, aimedDirection(direction),
					0.65F, 1, seed, 64.0D);
	}

	private static void applyPulseDamage(LivingEntity owner, LivingEntity target) {
		// field_70172_ad is zeroed only for this damage call and then restored, so each pulse
		// lands every 4 ticks and the hit leaves the target's value as it was before.
		int previousHurtTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		DamageSource source = ElementalJutsuDamage.sharkBullet(owner);
		target.func_70097_a(source, DAMAGE_PER_PULSE);
		target.field_70172_ad = previousHurtTime;
		target.func_70066_B();
	}

	private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		// Rejects a null target, the owner itself, a target for which func_70089_S is false, and a
		// target for which func_184191_r with the owner is true.
		return target != null && target != owner && target.func_70089_S() && !owner.func_184191_r(target);
	}

	private static boolean isInsideBarrage(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
		Vector3d safeDirection = aimedDirection(direction);
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D);
		Vector3d offset = center.func_178788_d(origin);
		// forward is the target centre's distance along the aim axis. Anything behind -0.42, or
		// beyond range plus the target's func_213311_cf, is out.
		double forward = offset.func_72430_b(safeDirection);
		if (forward < -POINT_BLANK_RADIUS || forward > range + target.func_213311_cf())
			return false;
		double distanceSq = offset.func_189985_c();
		// Anything within 0.42 of the origin counts as a hit whatever its direction.
		if (distanceSq <= POINT_BLANK_RADIUS * POINT_BLANK_RADIUS)
			return true;
		Vector3d closest = origin.func_178787_e(safeDirection.func_186678_a(Math.max(0.0D, forward)));
		double sideSq = center.func_178788_d(closest).func_189985_c();
		double laneRadius = 0.72D + forward * 0.09D + target.func_213311_cf() * 0.5D + target.func_213302_cg() * 0.12D;
		// The lane widens with distance. For forward 10, width 0.6 and height 1.8, the radius is
		// 0.72 + 0.9 + 0.3 + 0.216 = 2.136. Points with forward of 0 or less outside the
		// point-blank sphere are rejected.
		return forward > 0.0D && sideSq <= laneRadius * laneRadius;
	}

	private static double clipRange(World world, Entity caster, Vector3d origin, Vector3d direction, double maxRange) {
		Vector3d safeDirection = aimedDirection(direction);
		BlockRayTraceResult result = world.func_217299_a(new RayTraceContext(origin,
				origin.func_178787_e(safeDirection.func_186678_a(maxRange)), RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, caster));
		// A block hit at 8.3 returns 8.3, a hit at 0.4 is raised to 0.75, and no block hit returns
		// the full maxRange. Fluids are ignored.
		if (result != null && result.func_216346_c() == RayTraceResult.Type.BLOCK)
			return Math.max(0.75D, origin.func_72438_d(result.func_216347_e()));
		return maxRange;
	}

	public static Vector3d horizontalDirection(Vector3d vector) {
		if (vector == null)
			return new Vector3d(0.0D, 0.0D, 1.0D);
		// Drops the vertical part and normalizes, e.g. (3, 5, 4) becomes (0.6, 0, 0.8). A null or
		// vertical input falls back to (0, 0, 1).
		Vector3d planar = new Vector3d(vector.field_72450_a, 0.0D, vector.field_72449_c);
		if (planar.func_189985_c() < 1.0E-6D)
			return new Vector3d(0.0D, 0.0D, 1.0D);
		return planar.func_72432_b();
	}

	public static Vector3d aimedDirection(Vector3d vector) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D)
			return new Vector3d(0.0D, 0.0D, 1.0D);
		Vector3d normalized = vector.func_72432_b();
		Vector3d planar = new Vector3d(normalized.field_72450_a, 0.0D, normalized.field_72449_c);
		// A straight-up or straight-down input has no horizontal heading, so +Z or -Z is used
		// depending on the sign of y.
		if (planar.func_189985_c() < 1.0E-6D)
			planar = new Vector3d(0.0D, 0.0D, normalized.field_72448_b >= 0.0D ? 1.0D : -1.0D);
		planar = planar.func_72432_b();
		// Clamps the vertical part to within MAX_AIM_Y and rescales the horizontal part by sqrt(1
		// - y²) to keep unit length. For example, (0, 1, 0) becomes (0, MAX_AIM_Y, sqrt(1 -
		// MAX_AIM_Y²)).
		double y = Math.max(-MAX_AIM_Y, Math.min(MAX_AIM_Y, normalized.field_72448_b));
		double planarScale = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
		return new Vector3d(planar.field_72450_a * planarScale, y, planar.field_72449_c * planarScale).func_72432_b();
	}

	private static Vector3d safeNormalize(Vector3d vector) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D)
			return new Vector3d(0.0D, 0.0D, 1.0D);
		return vector.func_72432_b();
	}

	// Deterministic pseudo-random value in [0, 1] derived from the seed and indices.
	private static double random01(int seed, int index, int salt) {
		int value = seed ^ index * 73428767 ^ salt * 912931;
		value ^= value << 13;
		value ^= value >>> 17;
		value ^= value << 5;
		// Three xorshift steps mix the bits. The low 24 bits divided by 2^24 - 1 map 0xFFFFFF to
		// exactly 1.0.
		return (value & 0x00FFFFFF) / 16777215.0D;
	}
}

/*
 * Spawns a burst of smoke particles around an entity whose Susanoo is being dismissed. The
 * snapshot overload passes on only dismissing snapshots to the detailed overload. That overload
 * allows one burst per entity per game tick, tracked in a shared map capped at 256 entries. It
 * then scatters particles over a seeded ellipsoid shell around the anchor's vertical center.
 * Because mix64 and unit derive every random value, the same seed, tick and index always give the
 * same particle.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.entity.Entity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooDismissalParticleEmitter
{
	private static final int MAX_TRACKED = 256;
	private static final double EARLY_STAGE_BASE_RADIUS = 0.55D;
	private static final double EARLY_STAGE_RADIUS_STEP = 0.12D;
	private static final double EARLY_STAGE_BASE_HEIGHT = 1.35D;
	private static final double EARLY_STAGE_HEIGHT_STEP = 0.30D;
	/**
	 * Maps entity id to the last game tick it emitted. The map is access-ordered (third
	 * constructor argument true), so its first key is the least recently used one and is evicted
	 * first.
	 */
	private static final Map<Integer, Long> LAST_EMIT = new LinkedHashMap<>(32, 0.75F, true);
	private SusanooDismissalParticleEmitter() {}
	static void clearAll() { LAST_EMIT.clear(); }
	static double earlyStageWidthForStage(int stage)
	{
		// Stage is clamped to 1..3. For example, stage 0 becomes 1, giving radius 0.67 and width
		// 1.34, and stage 7 becomes 3, giving radius 0.91 and width 1.82.
		int boundedStage = Math.max(1, Math.min(3, stage));
		double radius = EARLY_STAGE_BASE_RADIUS + EARLY_STAGE_RADIUS_STEP * boundedStage;
		return radius * 2.0D;
	}
	static double earlyStageHeightForStage(int stage)
	{
		int boundedStage = Math.max(1, Math.min(3, stage));
		// Uses the same 1..3 clamp, so stage 2 gives 1.35 + 0.60 = 1.95.
		return EARLY_STAGE_BASE_HEIGHT + EARLY_STAGE_HEIGHT_STEP * boundedStage;
	}
	static void observe(Entity anchor, PlayerSusanooVisualState.Snapshot snapshot, double width, double height)
	{
		if (snapshot == null || !snapshot.isDismissing()) return;
		observe(anchor, snapshot.getColor(), snapshot.getStage(), width, height, snapshot.getVisualSeed(),
				snapshot.getDismissalStartGameTick());
	}
	static void observe(Entity anchor, SusanooColorValue color, int stage, double width, double height,
	                    long seed, long dismissalStartTick)
	{
		Minecraft minecraft = Minecraft.func_71410_x();
		// Stage 5 and the MINIMAL particle setting produce no burst.
		if (anchor == null || color == null || stage == 5 || minecraft == null || minecraft.field_71441_e == null
				|| minecraft.field_71439_g == null || minecraft.field_71474_y.field_74362_aa == ParticleStatus.MINIMAL) return;
		// Compares squared distance against 96 blocks squared, so no square root is needed.
		if (minecraft.field_71439_g.func_70068_e(anchor) > 96D * 96D) return;
		long now = minecraft.field_71441_e.func_82737_E();
		Long last = LAST_EMIT.get(anchor.func_145782_y());
		// A repeat call for the same entity within one tick is dropped.
		if (last != null && last.longValue() == now) return;
		// Marks this entity as most recent, so the loop below evicts the least recently seen
		// entities until 256 remain.
		LAST_EMIT.put(anchor.func_145782_y(), now);
		while (LAST_EMIT.size() > MAX_TRACKED) LAST_EMIT.remove(LAST_EMIT.keySet().iterator().next());

		// Count is 6 + 4 per stage, never below 6. For example, stage 3 gives 18, and DECREASED
		// particles halves that to 9 (minimum 2).
		int count = Math.max(6, 6 + stage * 4);
		if (minecraft.field_71474_y.field_74362_aa == ParticleStatus.DECREASED) count = Math.max(2, count / 2);
		// The floors keep the shell from collapsing when width or height is zero or tiny.
		double safeWidth = Math.max(1.0D, width), safeHeight = Math.max(1.5D, height);
		// Emit around the anchor's vertical center.
		Vector3d center = anchor.func_213303_ch().func_72441_c(0.0D, safeHeight * 0.5D, 0.0D);
		// Ramps from 0 to 1 over the first 5 ticks after dismissal starts. For example, 2 ticks in
		// gives 0.4, and ticks before the start clamp to 0.
		double burstProgress = Math.max(0.0D, Math.min(1.0D, (now - dismissalStartTick) / 5.0D));
		for (int i = 0; i < count; i++)
		{
			// Mixes seed, tick and index with odd multipliers so each particle gets its own hash.
			// The +17, +31 and +47 offsets derive further values from it.
			long mixed = mix64(seed ^ now * -7046029254386353131L ^ i * -3335678366873096957L);
			double angle = unit(mixed) * Math.PI * 2.0D, vertical = unit(mix64(mixed + 17L)) * 2.0D - 1.0D;
			// The horizontal factor of a unit sphere at this height, so scaling by half-width and
			// half-height turns the sphere into an ellipsoid.
			double ring = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
			// A spherical shell whose radius grows with the burst progress.
			double radius = 0.30D + burstProgress * 0.10D + unit(mix64(mixed + 31L)) * 0.55D;
			Vector3d offset = new Vector3d(Math.cos(angle) * ring * safeWidth * 0.5D * radius,
					vertical * safeHeight * 0.5D * radius, Math.sin(angle) * ring * safeWidth * 0.5D * radius);
			Vector3d point = center.func_178787_e(offset);
			// Falls back to straight up so a near-zero offset is never normalised.
			Vector3d outward = offset.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : offset.func_72432_b();

			// Base speed is 0.035 per block of the larger dimension, clamped to 0.24..0.72. For
			// example, a height of 10 gives 0.35.
			double sizeSpeed = Math.min(0.72D, Math.max(0.24D, Math.max(safeWidth, safeHeight) * 0.035D));
			double speed = sizeSpeed + burstProgress * 0.08D + unit(mix64(mixed + 47L)) * 0.28D;
			Vector3d motion = outward.func_186678_a(speed);
			// The finally block resets scale to 1 and motion to null even if the spawn call
			// throws.
			ChakraChargeSmokeParticle.setNextScale((float)Math.min(8.0D, Math.max(0.80D, safeWidth * 0.12D)));
			ChakraChargeSmokeParticle.setNextMotion(motion);
			BasicParticleType particle = color.isBlack() ? ChakraChargeSmokeParticle.blackParticle : ChakraChargeSmokeParticle.whiteParticle;
			// Tinted colors send red (through auraTintPayloadRed), green and blue in the three
			// extra arguments. Pure black or white instead send the motion vector.
			double xParticlePayload = !color.isBlack() && !color.isWhite()
					? ChakraChargeSmokeParticle.auraTintPayloadRed(color.getRed()) : motion.field_72450_a;
			double yParticlePayload = !color.isBlack() && !color.isWhite() ? color.getGreen() : motion.field_72448_b;
			double zParticlePayload = !color.isBlack() && !color.isWhite() ? color.getBlue() : motion.field_72449_c;
			try { minecraft.field_71441_e.func_195590_a(particle, true, point.field_72450_a, point.field_72448_b, point.field_72449_c,
					xParticlePayload, yParticlePayload, zParticlePayload); }
			finally { ChakraChargeSmokeParticle.setNextScale(1.0F); ChakraChargeSmokeParticle.setNextMotion(null); }
		}
	}
	/**
	 * Uses the top 53 bits to make a double in [0, 1).
	 */
	private static double unit(long value) { return (value >>> 11) * (1.0D / (1L << 53)); }
	/**
	 * Scrambles bits with xor-shifts and odd multipliers so that nearby inputs give unrelated
	 * outputs.
	 */
	private static long mix64(long value)
	{
		value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27; value *= 0x94D049BB133111EBL;
		return value ^ value >>> 31;
	}
}

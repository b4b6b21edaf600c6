/*
 * Maps ages in ticks to animation values for the Scorching Stream Rock visuals. One set covers
 * spawn, spit, crust heat, the landed pool, the impact splash, rays, ring, steam and a scorch
 * scar; a separate set covers an eruption with geyser, ring and steam. Each value is read from a
 * fixed ExplosionBlastTimeline.Track of age/value keyframe pairs. Each getter either clamps the
 * age or returns a constant outside its track's key range.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class LavaScorchingVisualTimeline {
	/**
	 * Matches the cutoff in scarScale, which returns 0 from age 48 on.
	 */
	public static final int EXPLOSION_TICKS = 48;
	/**
	 * Matches the 24-tick cutoffs in geyserHeight and eruptionSteam.
	 */
	public static final int ERUPTION_TICKS = 24;
	public static final int IMPACT_WHITE_BEAT = 0;
	public static final int IMPACT_INVERT_BEAT = 1;
	public static final int SPLASH_START_BEAT = 2;

	private static final ExplosionBlastTimeline.Track SPAWN = new ExplosionBlastTimeline.Track(
			0.0F, 0.55F, 1.5F, 0.85F, 3.0F, 1.0F);
	private static final ExplosionBlastTimeline.Track SPIT = new ExplosionBlastTimeline.Track(
			0.0F, 1.0F, 2.0F, 0.8F, 5.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track HEAT = new ExplosionBlastTimeline.Track(
			0.0F, 1.0F, 3.0F, 0.72F, 8.0F, 0.38F, 14.0F, 0.24F);
	private static final ExplosionBlastTimeline.Track POOL = new ExplosionBlastTimeline.Track(
			0.0F, 0.3F, 3.0F, 0.75F, 8.0F, 1.0F);
	private static final ExplosionBlastTimeline.Track SPLASH = new ExplosionBlastTimeline.Track(
			0.0F, 0.5F, 1.0F, 0.75F, 2.0F, 0.86F, 4.0F, 1.0F,
			8.0F, 1.06F, 12.0F, 0.88F, 16.0F, 0.58F, 20.0F, 0.26F, 24.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track RAY = new ExplosionBlastTimeline.Track(
			0.0F, 0.8F, 1.0F, 1.0F, 3.0F, 1.0F, 4.0F, 0.6F, 6.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track RING = new ExplosionBlastTimeline.Track(
			1.0F, 0.3F, 2.0F, 0.55F, 3.0F, 0.74F, 4.0F, 0.87F,
			5.0F, 0.95F, 6.0F, 1.0F, 8.0F, 1.0F);
	private static final ExplosionBlastTimeline.Track RING_HALF = new ExplosionBlastTimeline.Track(
			1.0F, 0.1F, 2.0F, 0.08F, 3.0F, 0.065F, 4.0F, 0.05F,
			5.0F, 0.04F, 6.0F, 0.03F, 7.0F, 0.018F, 8.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track STEAM_GROW = new ExplosionBlastTimeline.Track(
			7.0F, 0.0F, 10.0F, 0.45F, 14.0F, 0.75F, 18.0F, 0.92F, 24.0F, 1.04F);
	/**
	 * Its keys start at -2 because it is sampled relative to each puff's shrink start. Its first
	 * value, 1.04, equals STEAM_GROW's last value, so the hand-over has no jump.
	 */
	private static final ExplosionBlastTimeline.Track STEAM_SHRINK = new ExplosionBlastTimeline.Track(
			-2.0F, 1.04F, 0.0F, 0.82F, 3.0F, 0.55F, 6.0F, 0.28F, 9.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track SCAR_HEAT = new ExplosionBlastTimeline.Track(
			1.0F, 1.0F, 8.0F, 0.85F, 18.0F, 0.5F, 30.0F, 0.12F, 40.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track SCAR_SIZE = new ExplosionBlastTimeline.Track(
			1.0F, 0.4F, 3.0F, 0.85F, 6.0F, 1.0F, 40.0F, 1.0F, 48.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track GEYSER = new ExplosionBlastTimeline.Track(
			0.0F, 0.0F, 2.0F, 0.75F, 4.0F, 1.0F, 8.0F, 0.92F, 14.0F, 0.45F, 20.0F, 0.12F, 24.0F, 0.0F);
	private static final ExplosionBlastTimeline.Track ERUPTION_RING = new ExplosionBlastTimeline.Track(
			0.0F, 0.15F, 2.0F, 0.5F, 5.0F, 0.85F, 8.0F, 1.0F);
	private static final ExplosionBlastTimeline.Track ERUPTION_STEAM = new ExplosionBlastTimeline.Track(
			2.0F, 0.0F, 6.0F, 0.7F, 12.0F, 1.0F, 18.0F, 0.7F, 24.0F, 0.0F);

	private LavaScorchingVisualTimeline() {
	}

	public static float smooth(float t) {
		return ExplosionBlastTimeline.smooth(t);
	}

	public static float spawnScale(float age) {
		// Ages at or past the last key return that key's value directly, and negative ages clamp
		// to 0. Most getters below follow the same pattern.
		return age >= 3.0F ? 1.0F : SPAWN.at(Math.max(0.0F, age));
	}

	public static float spitStream(float age) {
		return age >= 5.0F ? 0.0F : SPIT.at(Math.max(0.0F, age));
	}

	public static float crustHeat(float age) {
		return age >= 14.0F ? 0.24F : HEAT.at(Math.max(0.0F, age));
	}

	public static float poolScale(float sinceLanded) {
		return sinceLanded >= 8.0F ? 1.0F : POOL.at(Math.max(0.0F, sinceLanded));
	}

	public static float poolFlare(float sinceLanded, int flareIntervalTicks) {
		if (flareIntervalTicks <= 0 || sinceLanded < 0.0F) {
			return 0.0F;
		}
		// The flare repeats every interval. For example, an interval of 20 at 25 ticks since
		// landing gives phase 5 and a smooth input of 5/12. A non-positive interval or a negative
		// time returns 0.
		float phase = sinceLanded % flareIntervalTicks;
		return 1.0F - smooth(phase / (flareIntervalTicks * 0.6F));
	}

	public static float splashScale(float impactAge) {
		return impactAge >= 24.0F ? 0.0F : SPLASH.at(Math.max(0.0F, impactAge));
	}

	public static float rayLength(float impactAge) {
		return impactAge >= 6.0F ? 0.0F : RAY.at(Math.max(0.0F, impactAge));
	}

	public static float ringRadius(float impactAge) {
		// Returns -1 to mean "no ring" outside ages 1 up to just under 8, whereas ringWidth
		// returns 0 in that range.
		return impactAge < 1.0F || impactAge >= 8.0F ? -1.0F : RING.at(impactAge);
	}

	public static float ringWidth(float impactAge) {
		return impactAge < 1.0F || impactAge >= 8.0F ? 0.0F : RING_HALF.at(impactAge);
	}

	public static float steamScale(float impactAge, int index) {
		if (impactAge < 7.0F) {
			return 0.0F;
		}
		// floorMod keeps the stagger in 0..2 for any index, including negative ones, so puffs
		// start shrinking at 33, 35.5 or 38.
		float shrinkStart = 33.0F + Math.floorMod(index, 3) * 2.5F;
		float grow = STEAM_GROW.at(impactAge);
		// The switch happens 2 ticks before shrinkStart, where the shrink track begins, and after
		// that the smaller of the two curves is used. For index 1 the switch is at 33.5, and at
		// age 38.5 the shrink track is read at 3, giving 0.55.
		return impactAge < shrinkStart - 2.0F
				? grow : Math.min(grow, Math.max(0.0F, STEAM_SHRINK.at(impactAge - shrinkStart)));
	}

	public static float steamRise(float impactAge) {
		// The rise starts 5 ticks after impact and then grows linearly with no cap.
		return Math.max(0.0F, impactAge - 5.0F);
	}

	public static float scarHeat(float impactAge) {
		// Heat is full before age 1. The age is capped at 40, the last key, whose value is 0.
		return impactAge < 1.0F ? 1.0F : SCAR_HEAT.at(Math.min(impactAge, 40.0F));
	}

	public static float scarScale(float impactAge) {
		return impactAge < 1.0F || impactAge >= 48.0F ? 0.0F : SCAR_SIZE.at(impactAge);
	}

	public static float geyserHeight(float eruptionAge) {
		return eruptionAge >= 24.0F ? 0.0F : GEYSER.at(Math.max(0.0F, eruptionAge));
	}

	public static float eruptionRing(float eruptionAge) {
		// The age is clamped to 0..8, so from age 8 onward the ring holds its final value of 1.0
		// instead of vanishing.
		return ERUPTION_RING.at(Math.max(0.0F, Math.min(eruptionAge, 8.0F)));
	}

	public static float eruptionSteam(float eruptionAge) {
		// Returns 0 before age 2, where the track's first key sits, and again from age 24.
		return eruptionAge >= 24.0F || eruptionAge < 2.0F ? 0.0F : ERUPTION_STEAM.at(eruptionAge);
	}
}

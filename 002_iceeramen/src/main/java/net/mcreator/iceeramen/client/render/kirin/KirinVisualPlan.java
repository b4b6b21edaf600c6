/*
 * Pure, stateless functions that turn an entity state, an attack technique phase, an age in ticks,
 * a seed and a squared camera distance into render parameters: clip names, alpha curves,
 * level-of-detail budgets, and per-slot emission, cloud and halo placements. All variation comes
 * from the integer hash `mix`, so the same inputs always give the same output and a renderer can
 * recompute everything each frame without stored state. A caller picks an `AuraLod` or
 * `AtmosphereLod` by squared distance, then loops over slot indexes and calls `emission`,
 * `cloudSlot` or `surfaceHalo` for each one. The alpha and intensity methods share one attack
 * timeline: the dragon fades over phase 40–46 and authored effects fade over 44–56.
 */
package net.mcreator.iceeramen.client.render.kirin;

public final class KirinVisualPlan {
	/**
	 * Every region ordinal from `emission` and `cloudSlot` is reduced modulo this, so it lies in
	 * 0..6.
	 */
	public static final int SEMANTIC_REGION_COUNT = 7;
	/**
	 * Length of one emission cycle in ticks; `emission` also draws a per-slot start offset in 0..3
	 * from it.
	 */
	public static final int EMISSION_PHASE_TICKS = 4;
	/**
	 * Cloud anchors step to a new pair every 12 ticks of age and blend between them within the
	 * step.
	 */
	public static final int CLOUD_ANCHOR_MORPH_TICKS = 12;
	/**
	 * One full drift and breathing revolution (2π radians) takes 32 ticks of age.
	 */
	public static final int CLOUD_DRIFT_TICKS = 32;
	/**
	 * State codes are handled differently for unknown values: `clipForState` treats them as
	 * spawning, `cloudIntensity` takes its attack curve, and `auraIntensity` gives them the
	 * following value.
	 */
	public static final int SPAWNING = 0;
	public static final int FOLLOWING = 1;
	public static final int ATTACKING = 2;

	public static final float PRESENTATION_SCALE = 7.5F;
	public static final double PRESENTATION_CORRECTION_ALLOWANCE = 12.0D;
	public static final float BODY_TEXTURE_OPACITY = 0.4F;
	public static final float DOMINANT_WIDTH = 0.110F;
	public static final float CONTOUR_WIDTH = 0.042F;
	public static final float FINE_WIDTH = 0.019F;
	public static final float RETURN_WIDTH = 0.017F;
	public static final float EXTERIOR_REACH_MIN = 0.35F;
	public static final float EXTERIOR_REACH_MAX = 0.60F;
	public static final float FINE_REACH_MIN = 0.08F;
	public static final float FINE_REACH_MAX = 0.20F;
	public static final int PRIMARY_CLOUD_RED = 68;
	public static final int PRIMARY_CLOUD_GREEN = 160;
	public static final int PRIMARY_CLOUD_BLUE = 205;
	public static final int PRIMARY_CLOUD_ALPHA = 60;
	public static final int SECONDARY_CLOUD_RED = 117;
	public static final int SECONDARY_CLOUD_GREEN = 208;
	public static final int SECONDARY_CLOUD_BLUE = 235;
	public static final int SECONDARY_CLOUD_ALPHA = 36;
	public static final int SURFACE_HALO_RED = 132;
	public static final int SURFACE_HALO_GREEN = 228;
	public static final int SURFACE_HALO_BLUE = 255;
	/**
	 * Breathing scales cloud size by 1 ± 0.08, so between 0.92 and 1.08.
	 */
	public static final float CLOUD_BREATH_VARIATION = 0.08F;

	private KirinVisualPlan() {}

	/**
	 * Any value other than FOLLOWING or ATTACKING falls through to "on_spawn".
	 */
	public static String clipForState(int state) {
		if (state == FOLLOWING)
			return "walking";
		if (state == ATTACKING)
			return "prosperity";
		return "on_spawn";
	}

	/**
	 * True only for FOLLOWING, so spawn and attack clips are reported as non-looping.
	 */
	public static boolean loops(int state) {
		return state == FOLLOWING;
	}

	/**
	 * Thresholds are squared distances: 576 = 24² and 2304 = 48². Arguments are positional in the
	 * `AuraLod` constructor order, first the seven element counts and then the eight segment
	 * counts.
	 */
	public static AuraLod auraLod(double squaredDistance) {
		if (squaredDistance <= 576.0D)
			return new AuraLod(7, 1, 3, 4, 2, 1, 0, 5, 7, 3, 3, 2, 2, 4, 3);
		if (squaredDistance <= 2304.0D)
			return new AuraLod(5, 1, 2, 3, 1, 1, 0, 4, 6, 3, 3, 2, 2, 4, 3);
		return new AuraLod(3, 1, 1, 2, 1, 0, 0, 3, 5, 2, 2, 1, 1, 3, 2);
	}

	/**
	 * Total cloud and halo counts shrink with distance while the large counts stay at 7, so the
	 * first seven slots of each kind are always large.
	 */
	public static AtmosphereLod atmosphereLod(double squaredDistance) {
		if (squaredDistance <= 576.0D)
			return new AtmosphereLod(35, 28, 7, 7);
		if (squaredDistance <= 2304.0D)
			return new AtmosphereLod(28, 21, 7, 7);
		return new AtmosphereLod(21, 14, 7, 7);
	}

	/**
	 * Worked example: age 9.5 with offset 2 gives phase 11.5, cycle 2 and local 3.5. A duration of
	 * 2.0 then leaves pulse at 0, because each 4-tick cycle lights only for its first 1.70–2.95
	 * ticks.
	 */
	public static Emission emission(int seed, EmissionFamily family, int slot, float ageTicks) {
		int base = mix(seed ^ (family.ordinal() * 0x632BE5AB) ^ (slot * 0x9E3779B9));
		// The hashed offset in 0..3 staggers slots so they do not all restart on the same tick.
		int offset = Math.floorMod(mix(base ^ 0x51ED270B), EMISSION_PHASE_TICKS);
		// Negative ages are clamped to 0, so the first cycle index is never negative.
		float phase = Math.max(0.0F, ageTicks) + offset;
		int cycle = (int) Math.floor(phase / EMISSION_PHASE_TICKS);
		float local = phase - cycle * EMISSION_PHASE_TICKS;
		int cycleSeed = mix(base ^ (cycle * 0x85EBCA6B));
		float duration = 1.70F + 1.25F * hash01(cycleSeed ^ 0x27D4EB2D);
		float pulse = 0.0F;
		// Since every duration of at least 1.70 exceeds the 0.32 fade-in plus the 0.52 fade-out,
		// each pulse reaches a full 1.0 before fading.
		if (local < duration) {
			float fadeIn = clamp01(local / 0.32F);
			float fadeOut = clamp01((duration - local) / 0.52F);
			pulse = smoothstep(Math.min(fadeIn, fadeOut));
		}
		int region = Math.floorMod(mix(base ^ 0x394A4D57), SEMANTIC_REGION_COUNT);
		// Adding `cycle` moves the region up by one each cycle, so a slot visits all seven regions
		// in seven cycles; `slot * 3` spreads slots that share a hash.
		region = Math.floorMod(region + cycle + slot * 3, SEMANTIC_REGION_COUNT);
		// Anchor lies in 0..63 and advances by 9 per cycle; 9 and 64 share no factor, so 64
		// consecutive cycles visit every anchor once.
		int anchor = Math.floorMod(mix(base ^ 0x165667B1) + cycle * 9, 64);
		// `cycleSeed` is returned as the topology seed, so shape changes between cycles but stays
		// fixed within one.
		return new Emission(region, anchor, cycleSeed, pulse, cycle);
	}

	/**
	 * Only ATTACKING fades, with a smoothstep from 1 at phase 40 to 0 at phase 46; phase 43 gives
	 * progress 0.5 and alpha 0.5.
	 */
	public static float dragonAlpha(int state, float techniquePhase) {
		if (state == ATTACKING && techniquePhase > 40.0F) {
			if (techniquePhase >= 46.0F)
				return 0.0F;
			float progress = clamp01((techniquePhase - 40.0F) / 6.0F);
			return 1.0F - (progress * progress * (3.0F - 2.0F * progress));
		}
		return 1.0F;
	}

	/**
	 * Scales the dragon fade by 0.4, so phase 43 of an attack gives 0.2.
	 */
	public static float bodyTextureAlpha(int state, float techniquePhase) {
		return BODY_TEXTURE_OPACITY * dragonAlpha(state, techniquePhase);
	}

	public static float masterAlpha(int state, float techniquePhase) {
		return dragonAlpha(state, techniquePhase);
	}

	/**
	 * Starts fading at 44 and reaches 0 at 56, outlasting the dragon fade by ten ticks; phase 50
	 * gives 1 − smoothstep(0.5) = 0.5.
	 */
	public static float authoredVfxAlpha(int state, float techniquePhase) {
		if (state != ATTACKING || techniquePhase <= 44.0F)
			return 1.0F;
		if (techniquePhase >= 56.0F)
			return 0.0F;
		return 1.0F - smoothstep((techniquePhase - 44.0F) / 12.0F);
	}

	/**
	 * Is 0 only from phase 56 on. At phase 45 dragon alpha is about 0.074 and VFX alpha about
	 * 0.98, so the result is 0.98.
	 */
	public static float maximumRenderAlpha(int state, float techniquePhase) {
		return Math.max(dragonAlpha(state, techniquePhase), authoredVfxAlpha(state, techniquePhase));
	}

	/**
	 * A non-spawning, non-following state ramps from 0.82 at phase 0 (also for negative phases) to
	 * 1.0 at 36 and holds until 40. After that it follows `dragonAlpha`, which fades only when the
	 * state is ATTACKING.
	 */
	public static float cloudIntensity(int state, float techniquePhase) {
		if (state == SPAWNING)
			return 0.62F;
		if (state == FOLLOWING)
			return 0.72F;
		if (techniquePhase <= 36.0F)
			return 0.82F + 0.18F * clamp01(techniquePhase / 36.0F);
		if (techniquePhase <= 40.0F)
			return 1.0F;
		return dragonAlpha(state, techniquePhase);
	}

	/**
	 * Uses the small size ranges.
	 */
	public static AtmosphereSlot cloudSlot(int seed, int slot, float ageTicks) {
		return cloudSlot(seed, slot, ageTicks, false);
	}

	public static AtmosphereSlot cloudSlot(int seed, int slot, float ageTicks, boolean large) {
		int topology = mix(seed ^ (slot * 0x9E3779B9) ^ 0x6E624EB7);
		// Region depends on seed and slot only, not topology, so slots 0..6 fall in seven
		// consecutive regions, wrapping modulo 7.
		int region = Math.floorMod(mix(seed ^ 0x394A4D57) + slot, SEMANTIC_REGION_COUNT);
		float normalizedAge = Math.max(0.0F, ageTicks);
		// Example: age 30 gives frame 2, phase 6 and blend smoothstep(0.5) = 0.5, halfway from
		// `from` to `to`.
		int frame = (int) Math.floor(normalizedAge / CLOUD_ANCHOR_MORPH_TICKS);
		float phase = normalizedAge - frame * (float) CLOUD_ANCHOR_MORPH_TICKS;
		float blend = smoothstep(phase / CLOUD_ANCHOR_MORPH_TICKS);
		// The low bit of topology sets the direction, so some slots walk anchor indexes upward and
		// others downward.
		int direction = (topology & 1) == 0 ? 1 : -1;
		int base = mix(topology ^ 0x51ED270B);
		// `to` for frame k equals `from` for frame k+1, and blend restarts at 0 there, so the
		// anchor moves without a jump. These are raw hashed ints, not reduced to any range here,
		// unlike the anchor from `emission`.
		int from = base + frame * direction;
		int to = base + (frame + 1) * direction;
		double cycle = (normalizedAge / CLOUD_DRIFT_TICKS) * Math.PI * 2.0D;
		// Hashed phase offsets keep the two drift angles and the breathing of each slot out of
		// step with other slots, while all of them share the 32-tick period.
		double angleA = cycle + hash01(topology ^ 0x27D4EB2D) * Math.PI * 2.0D;
		double angleB = cycle + hash01(topology ^ 0x165667B1) * Math.PI * 2.0D;
		double breath = cycle + hash01(topology ^ 0x85EBCA6B) * Math.PI * 2.0D;
		float breathing = 1.0F + CLOUD_BREATH_VARIATION * (float) Math.sin(breath);
		// Sizes depend only on topology, so they stay fixed for a slot at any age; for example,
		// small primary width is 0.72–1.05 and large is 1.15–1.55.
		return new AtmosphereSlot(region, from, to, topology, blend,
				(float) Math.sin(angleA), (float) Math.cos(angleA),
				(float) Math.sin(angleB), (float) Math.cos(angleB),
				breathing,
				range(large ? 1.15F : 0.72F, large ? 1.55F : 1.05F, topology ^ 0x1B873593),
				range(large ? 0.72F : 0.46F, large ? 1.00F : 0.72F, topology ^ 0xCC9E2D51),
				range(large ? 0.78F : 0.52F, large ? 1.12F : 0.78F, topology ^ 0x632BE5AB),
				range(large ? 0.52F : 0.36F, large ? 0.76F : 0.56F, topology ^ 0x7F4A7C15));
	}

	public static SurfaceHalo surfaceHalo(int seed, int slot, float ageTicks) {
		return surfaceHalo(seed, slot, ageTicks, false);
	}

	public static SurfaceHalo surfaceHalo(int seed, int slot, float ageTicks, boolean large) {
		// XOR-ing the seed makes the halo anchor differ from the cloud slot with the same seed and
		// slot. This inner call always uses the small cloud ranges, so `large` changes only the
		// halo width and height.
		AtmosphereSlot cloud = cloudSlot(seed ^ 0x4CF5AD43, slot, ageTicks);
		int topology = mix(cloud.getTopologySeed() ^ (slot * 0x27D4EB2D));
		return new SurfaceHalo(cloud,
				range(large ? 0.95F : 0.55F, large ? 1.35F : 0.82F, topology ^ 0x51ED270B),
				range(large ? 0.64F : 0.38F, large ? 0.92F : 0.58F, topology ^ 0x632BE5AB),
				range(24.0F, 40.0F, topology ^ 0x165667B1));
	}

	/**
	 * Example: clip 1.5 times VFX 1.0 is clamped to 1, then multiplied by the clamped technique
	 * alpha.
	 */
	public static float finalOpacity(float clipAlpha, float vfxAlpha, float techniqueAlpha) {
		return clamp01(clipAlpha * vfxAlpha) * clamp01(techniqueAlpha);
	}

	public static float auraTopologyAge(int state, float techniquePhase) {
		// During an attack the age stops at 40, so aura shapes freeze while the dragon fades out.
		return state == ATTACKING ? Math.min(40.0F, techniquePhase) : techniquePhase;
	}

	/**
	 * Values can exceed 1. An attack ramps from 1.20 to 1.38 over phase 0–37, then from 1.38 to
	 * 1.70 over 37–40 and holds there; phase 38.5 gives 1.54.
	 */
	public static float auraIntensity(int state, float techniquePhase) {
		if (state != ATTACKING)
			return state == SPAWNING ? 0.84F : 1.0F;
		if (techniquePhase < 37.0F)
			return 1.20F + 0.18F * clamp01(techniquePhase / 37.0F);
		return 1.38F + 0.32F * clamp01((techniquePhase - 37.0F) / 3.0F);
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	private static float smoothstep(float value) {
		float clamped = clamp01(value);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	private static float hash01(int value) {
		// Keeps the low 24 bits and divides by 2²⁴ − 1, giving a value in [0, 1] with both ends
		// reachable, exact in float precision.
		return (mix(value) & 0x00FFFFFF) / 16_777_215.0F;
	}

	/**
	 * The result lies between `min` and `max` inclusive, fixed for a given seed.
	 */
	private static float range(float min, float max, int seed) {
		return min + (max - min) * hash01(seed);
	}

	/**
	 * An xor-shift and odd-multiply finalizer with wrapping int arithmetic; every step is
	 * invertible, so distinct inputs always give distinct outputs.
	 */
	private static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		value ^= value >>> 16;
		return value;
	}

	/**
	 * Each ordinal is mixed into the emission hash, so reordering these constants changes every
	 * emission pattern.
	 */
	public enum EmissionFamily {
		CONTOUR, DOMINANT, FORK, CORONA, EXTERIOR
	}

	public static final class Emission {
		private final int regionOrdinal;
		private final int anchorIndex;
		private final int topologySeed;
		private final float pulse;
		private final int cycle;

		private Emission(int regionOrdinal, int anchorIndex, int topologySeed, float pulse, int cycle) {
			this.regionOrdinal = regionOrdinal;
			this.anchorIndex = anchorIndex;
			this.topologySeed = topologySeed;
			this.pulse = pulse;
			this.cycle = cycle;
		}

		public int getRegionOrdinal() {
			return regionOrdinal;
		}

		public int getAnchorIndex() {
			return anchorIndex;
		}

		public int getTopologySeed() {
			return topologySeed;
		}

		public float getPulse() {
			return pulse;
		}

		public int getCycle() {
			return cycle;
		}
	}

	public static final class AuraLod {
		private final int contours;
		private final int dominantSurges;
		private final int forks;
		private final int corona;
		private final int exteriorArcs;
		private final int haze;
		private final int glow;
		private final int contourSegments;
		private final int dominantSegments;
		private final int dominantReturnSegments;
		private final int forkTrunkSegments;
		private final int forkBranchSegments;
		private final int coronaSegments;
		private final int exteriorSegments;
		private final int exteriorReturnSegments;

		private AuraLod(int contours, int dominantSurges, int forks, int corona, int exteriorArcs, int haze, int glow,
			int contourSegments, int dominantSegments, int dominantReturnSegments, int forkTrunkSegments,
			int forkBranchSegments, int coronaSegments, int exteriorSegments, int exteriorReturnSegments) {
			this.contours = contours;
			this.dominantSurges = dominantSurges;
			this.forks = forks;
			this.corona = corona;
			this.exteriorArcs = exteriorArcs;
			this.haze = haze;
			this.glow = glow;
			this.contourSegments = contourSegments;
			this.dominantSegments = dominantSegments;
			this.dominantReturnSegments = dominantReturnSegments;
			this.forkTrunkSegments = forkTrunkSegments;
			this.forkBranchSegments = forkBranchSegments;
			this.coronaSegments = coronaSegments;
			this.exteriorSegments = exteriorSegments;
			this.exteriorReturnSegments = exteriorReturnSegments;
		}

		public int getContours() {
			return contours;
		}

		public int getDominantSurges() {
			return dominantSurges;
		}

		public int getForks() {
			return forks;
		}

		public int getCorona() {
			return corona;
		}

		public int getExteriorArcs() {
			return exteriorArcs;
		}

		public int getHaze() {
			return haze;
		}

		public int getGlow() {
			return glow;
		}

		public int getContourSegments() {
			return contourSegments;
		}

		public int getDominantSegments() {
			return dominantSegments;
		}

		public int getDominantReturnSegments() {
			return dominantReturnSegments;
		}

		public int getForkTrunkSegments() {
			return forkTrunkSegments;
		}

		public int getForkBranchSegments() {
			return forkBranchSegments;
		}

		public int getCoronaSegments() {
			return coronaSegments;
		}

		public int getExteriorSegments() {
			return exteriorSegments;
		}

		public int getExteriorReturnSegments() {
			return exteriorReturnSegments;
		}

		/**
		 * Near tier example: 420 contour, 140 dominant (ceil(7 × 0.58) = 5 visible segments), 36
		 * return, 252 fork, 192 corona and 168 exterior, which with one haze quad gives 1212.
		 */
		public int estimatedMaximumVertices() {
			int dominantVisibleSegments = (int) Math.ceil(dominantSegments * 0.58);
			int total = contours * contourSegments * 12;
			total += dominantSurges * dominantVisibleSegments * 28;
			total += dominantSurges * dominantReturnSegments * 12;
			total += forks * (forkTrunkSegments + forkBranchSegments * 2) * 12;
			total += corona * coronaSegments * 2 * 12;
			total += exteriorArcs * (exteriorSegments + exteriorReturnSegments) * 12;
			// haze and glow are drawn as one quad each
			return total + (haze + glow) * 4;
		}

		public int getSurfaceAnchorBudget() {
			// Never below 28; the near tier sums to 7 + 3 + 2 = 12, so it returns 28.
			return Math.max(28, contours + forks + exteriorArcs);
		}
	}

	public static final class SurfaceHalo {
		private final AtmosphereSlot anchor;
		private final float width, height, alpha;

		private SurfaceHalo(AtmosphereSlot anchor, float width, float height, float alpha) {
			this.anchor = anchor;
			this.width = width;
			this.height = height;
			this.alpha = alpha;
		}

		public AtmosphereSlot getAnchor() {
			return anchor;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public float getAlpha() {
			return alpha;
		}
	}

	public static final class AtmosphereLod {
		private final int cloudSlots;
		private final int surfaceHalos;
		private final int largeCloudSlots;
		private final int largeSurfaceHalos;

		private AtmosphereLod(int cloudSlots, int surfaceHalos, int largeCloudSlots, int largeSurfaceHalos) {
			this.cloudSlots = cloudSlots;
			this.surfaceHalos = surfaceHalos;
			this.largeCloudSlots = largeCloudSlots;
			this.largeSurfaceHalos = largeSurfaceHalos;
		}

		public int getCloudSlots() {
			return cloudSlots;
		}

		public int getSurfaceHalos() {
			return surfaceHalos;
		}

		public int getLargeCloudSlots() {
			return largeCloudSlots;
		}

		public int getLargeSurfaceHalos() {
			return largeSurfaceHalos;
		}

		/**
		 * A slot is large only if it is below both the total and the large count, so out-of-range
		 * slots are never large.
		 */
		public boolean isLargeCloudSlot(int slot) {
			return slot >= 0 && slot < cloudSlots && slot < largeCloudSlots;
		}

		public boolean isLargeSurfaceHalo(int slot) {
			return slot >= 0 && slot < surfaceHalos && slot < largeSurfaceHalos;
		}

		/**
		 * Near tier gives 35 + 28 = 63.
		 */
		public int getSurfaceAnchorBudget() {
			return cloudSlots + surfaceHalos;
		}

		public int estimatedMaximumVertices() {
			// Each cloud slot draws two quads, primary and secondary, and each halo draws one; the
			// near tier gives (70 + 28) × 4 = 392.
			int maximumQuads = cloudSlots * 2 + surfaceHalos;
			return maximumQuads * 4;
		}
	}

	public static final class AtmosphereSlot {
		private final int regionOrdinal, fromAnchorIndex, toAnchorIndex, topologySeed;
		private final float anchorBlend;
		/**
		 * Each drift pair holds the sine and cosine of one angle from `cloudSlot`: A is the sine
		 * and B the cosine.
		 */
		private final float primaryDriftA, primaryDriftB, secondaryDriftA, secondaryDriftB;
		private final float breathing, primaryWidth, primaryHeight, secondaryWidth, secondaryHeight;

		private AtmosphereSlot(int regionOrdinal, int fromAnchorIndex, int toAnchorIndex, int topologySeed,
			float anchorBlend, float primaryDriftA, float primaryDriftB,
			float secondaryDriftA, float secondaryDriftB,
			float breathing, float primaryWidth, float primaryHeight,
			float secondaryWidth, float secondaryHeight) {
			this.regionOrdinal = regionOrdinal;
			this.fromAnchorIndex = fromAnchorIndex;
			this.toAnchorIndex = toAnchorIndex;
			this.topologySeed = topologySeed;
			this.anchorBlend = anchorBlend;
			this.primaryDriftA = primaryDriftA;
			this.primaryDriftB = primaryDriftB;
			this.secondaryDriftA = secondaryDriftA;
			this.secondaryDriftB = secondaryDriftB;
			this.breathing = breathing;
			this.primaryWidth = primaryWidth;
			this.primaryHeight = primaryHeight;
			this.secondaryWidth = secondaryWidth;
			this.secondaryHeight = secondaryHeight;
		}

		public int getRegionOrdinal() {
			return regionOrdinal;
		}

		public int getFromAnchorIndex() {
			return fromAnchorIndex;
		}

		public int getToAnchorIndex() {
			return toAnchorIndex;
		}

		public int getTopologySeed() {
			return topologySeed;
		}

		public float getAnchorBlend() {
			return anchorBlend;
		}

		public float getPrimaryDriftA() {
			return primaryDriftA;
		}

		public float getPrimaryDriftB() {
			return primaryDriftB;
		}

		public float getSecondaryDriftA() {
			return secondaryDriftA;
		}

		public float getSecondaryDriftB() {
			return secondaryDriftB;
		}

		public float getBreathing() {
			return breathing;
		}

		public float getPrimaryWidth() {
			return primaryWidth;
		}

		public float getPrimaryHeight() {
			return primaryHeight;
		}

		public float getSecondaryWidth() {
			return secondaryWidth;
		}

		public float getSecondaryHeight() {
			return secondaryHeight;
		}
	}
}

package net.mcreator.iceeramen.systems.jutsu;

/**
 * The pure timing law of the water burst family.
 *
 * <p>Each profile freezes the shape and timing of one burst variant. The class imports
 * nothing from Minecraft. Ages are floored to the whole 2-tick clock step, so every
 * value is taken at a step boundary, never at a partial between-steps value.
 */
public final class WaterBurstTimeline {

	public static final int DRAGON_IMPACT = 0;
	public static final int DRAGON_EMERGE = 1;
	public static final int SHARK_SPLASH = 2;
	public static final int SHARK_BITE = 3;
	public static final int SHARK_LEAP = 4;

	/**
	 * Each row's columns follow the Profile constructor's parameter order, and each row's position
	 * must equal its id constant. Reordering either silently shifts values.
	 */
	private static final Profile[] PROFILES = {
			// radius, height, flare, spikes, jets, jetH, jetBase, lean, drops, spd, vy, size, hold, fall, flash, shock, skirt, mist, decal, cracks, rocks, end
			// DRAGON_IMPACT
			new Profile(0.30, 0.80, 0.55, 10, 8, 1.15, 0.080, 0.450, 16, 0.080, 0.400, 0.050, 8, 8, true, true, true, 0, true, 0, 0, 56),
			// DRAGON_EMERGE
			new Profile(0.42, 0.95, 0.35, 8, 6, 1.35, 0.090, 0.250, 12, 0.060, 0.420, 0.050, 14, 8, true, true, true, 0, true, 9, 6, 54),
			// SHARK_SPLASH
			new Profile(0.28, 0.70, 0.60, 7, 4, 0.95, 0.090, 0.500, 7, 0.070, 0.300, 0.070, 3, 5, false, false, false, 0, false, 0, 0, 18),
			// SHARK_BITE
			new Profile(0.20, 0.55, 0.80, 6, 3, 0.80, 0.100, 0.700, 6, 0.100, 0.260, 0.070, 2, 4, true, false, false, 0, false, 0, 0, 14),
			// SHARK_LEAP
			new Profile(0.25, 0.60, 0.60, 6, 3, 0.80, 0.100, 0.550, 4, 0.060, 0.240, 0.070, 2, 4, false, false, false, 0, false, 0, 0, 12),
	};

	/** Gravity applied to droplet arcs. */
	public static final double DROP_GRAVITY = 0.075;

	private WaterBurstTimeline() {
	}

	/** Whether the profile id is a known family timing. */
	public static boolean valid(int profile) {
		// This check relies on the ids running contiguously from 0 with no gaps.
		return profile >= DRAGON_IMPACT && profile < PROFILES.length;
	}

	/** The frozen timing of the given profile; an unknown id throws. */
	public static Profile of(int profile) {
		if (!valid(profile)) {
			throw new IllegalArgumentException("Unknown water burst profile " + profile);
		}
		return PROFILES[profile];
	}

	/** The 2-tick clock step an age quantizes to. Negatives floor to 0. */
	public static int step(float age) {
		// For example, age 5.9 gives 2.95, which floors to step 2. Ages 4.0 through 5.99 all share
		// that step.
		return (int) Math.floor(Math.max(0f, age) / 2f);
	}

	/** Upward travel of the inner water stem: 0.62 during the first step, then 1.0. */
	public static float crownGrowth(float age) {
		if (age < 0f) {
			return 0f;
		}
		return step(age) == 0 ? 0.62f : 1f;
	}

	/**
	 * Descent of the crown, 0 until the hold lapses, then stepped 0..1 over the
	 * profile's fall window.
	 */
	public static float crownFall(Profile p, float age) {
		// The fall starts one step plus the hold after birth. For DRAGON_IMPACT (hold 8, fall 8)
		// it leaves 0 at age 12 and reaches 1 at age 18, which hides the crown.
		float since = age - 2f - p.holdTicks;
		if (since < 0f) {
			return 0f;
		}
		float stepped = step(since) * 2f;
		// Clamping the divisor to at least 1 keeps a zero fall window from dividing by zero; the
		// crown then vanishes at the first step of the fall.
		return Math.min(1f, stepped / Math.max(1, p.fallTicks));
	}

	/** Whether the crown is still visible (risen and not fully fallen). */
	public static boolean crownVisible(Profile p, float age) {
		return age >= 0f && crownFall(p, age) < 1f;
	}

	/** The local age at which the crown's tip breaks: one step plus the hold. */
	public static float tipBreakTick(Profile p) {
		return 2f + p.holdTicks;
	}

	/** A droplet's stepped scale: full while at least 6 ticks of life remain, then shrinking. */
	public static float dropletScale(float age, float life) {
		if (age < 0f || age > life) {
			return 0f;
		}
		// With life 10, age 5 steps to 4, leaving 6, so the scale is 1. Age 6 leaves 4, so the
		// scale is about 0.67.
		float stepped = step(age) * 2f;
		float left = life - stepped;
		return left >= 6f ? 1f : Math.max(0f, left / 6f);
	}

	/** The detonation shock ring: expands ease-out over 6 ticks, vanishes after. */
	public static float shockRadius(float age) {
		if (age < 0f || age > 6f) {
			return 0f;
		}
		// Unlike most curves here this one is not stepped. At age 3, u is 0.5 and the radius is
		// 0.30 + 0.85 * 0.75 = 0.9375.
		float u = age / 6f;
		return 0.30f + 0.85f * (1f - (1f - u) * (1f - u));
	}

	/** The shock's alpha: full through the first 3 ticks, then thins to nothing. */
	public static float shockAlpha(float age) {
		if (age < 0f || age > 6f) {
			return 0f;
		}
		return age < 3f ? 1f : 1f - (age - 3f) / 3f;
	}

	/**
	 * The skirt's stepped scale, starting one tick in: grows from 0.55 to full over
	 * 4 ticks, holds, then fades over its last 6 ticks. 0 for any profile without a skirt.
	 */
	public static float skirtScale(Profile p, float age) {
		if (!p.skirt || age < 1f) {
			return 0f;
		}
		float s = step(age - 1f) * 2f;
		// For DRAGON_IMPACT, end is 8 + 8 + 8 = 24. The scale is 0.55 at s 0, 0.775 at s 2 and 1
		// from s 4, then fades once fewer than 6 ticks remain.
		float end = p.holdTicks + p.fallTicks + 8f;
		if (s >= end) {
			return 0f;
		}
		if (s < 4f) {
			return 0.55f + 0.45f * s / 4f;
		}
		float tail = end - s;
		return tail >= 6f ? 1f : tail / 6f;
	}

	/**
	 * One lobe's mist scale, starting three ticks in: stepped growth to full, held until
	 * the lobe's break point, then shrinking over 6 ticks.
	 */
	public static float mistScale(Profile p, float age, int lobe) {
		if (p.mist <= 0 || age < 3f) {
			return 0f;
		}
		float s = step(age - 3f) * 2f;
		// The scale is 0.40 at s 0, about 0.73 at s 2 and 1 from s 4.
		float grow = Math.min(1f, 0.40f + s / 6f);
		// Each further lobe breaks 2 ticks later, staggering the shrink.
		float breakAt = p.holdTicks + p.fallTicks + 2f + 2f * lobe;
		if (s < breakAt) {
			return grow;
		}
		float shrink = 1f - (s - breakAt) / 6f;
		return Math.max(0f, grow * shrink);
	}

	/** The decal's stepped 4-level alpha over the profile's lifetime. */
	public static float stainAlpha(Profile p, float age) {
		// Because age >= end returns early, an end of 0 never reaches the division.
		if (!p.decal || age < 0f || age >= p.end) {
			return 0f;
		}
		// The raw age is used here, not the stepped one. With end 56 the bands change at about
		// 25.2, 39.2 and 49.3 ticks.
		float share = age / p.end;
		return share < 0.45f ? 1f : share < 0.70f ? 0.66f : share < 0.88f ? 0.33f : 0.15f;
	}

	/** The crack mark's spread fraction, stepped from 0.5 to full over 2 steps. */
	public static float crackSpread(float age) {
		if (age < 0f) {
			return 0f;
		}
		// Step 0 gives 0.5, step 1 gives 0.75, and step 2 onward gives 1.
		return Math.min(1f, 0.50f + step(age) * 0.25f);
	}

	/** The impact flash: full for the first tick, then 0.55 until the second tick ends. */
	public static float flashScale(Profile p, float age) {
		if (!p.flash || age < 0f || age >= 2f) {
			return 0f;
		}
		return age < 1f ? 1f : 0.55f;
	}

	/**
	 * The charge tell's ramp (0..1) before the eruption: starts at 0.35 and climbs
	 * toward full; 0 outside the charge window or without an eruption time.
	 */
	public static float tellStrength(float age, float eruption) {
		if (eruption <= 0f || age < 0f || age >= eruption) {
			return 0f;
		}
		// With eruption 20 and age 10 the ramp is 0.35 + 0.5 * 0.65 = 0.675.
		return Math.min(1f, 0.35f + (age / Math.max(1f, eruption)) * 0.65f);
	}

	/** An immutable set of shape and timing values for one burst variant. */
	public static final class Profile {
		public final double wallRing;
		public final double wallHeight;
		public final double wallFlare;
		public final int spikes;
		public final int jets;
		public final double jetHeight;
		public final double jetBase;
		public final double lean;
		public final int droplets;
		public final double dropSpeed;
		public final double dropVy;
		public final double dropSize;
		public final int holdTicks;
		public final int fallTicks;
		public final boolean flash;
		public final boolean shock;
		public final boolean skirt;
		public final int mist;
		public final boolean decal;
		public final int cracks;
		public final int rocks;
		public final int end;

		Profile(double wallRing, double wallHeight, double wallFlare, int spikes, int jets,
				double jetHeight, double jetBase, double lean, int droplets, double dropSpeed,
				double dropVy, double dropSize, int holdTicks, int fallTicks, boolean flash,
				boolean shock, boolean skirt, int mist, boolean decal, int cracks, int rocks, int end) {
			this.wallRing = wallRing;
			this.wallHeight = wallHeight;
			this.wallFlare = wallFlare;
			this.spikes = spikes;
			this.jets = jets;
			this.jetHeight = jetHeight;
			this.jetBase = jetBase;
			this.lean = lean;
			this.droplets = droplets;
			this.dropSpeed = dropSpeed;
			this.dropVy = dropVy;
			this.dropSize = dropSize;
			this.holdTicks = holdTicks;
			this.fallTicks = fallTicks;
			this.flash = flash;
			this.shock = shock;
			this.skirt = skirt;
			this.mist = mist;
			this.decal = decal;
			this.cracks = cracks;
			this.rocks = rocks;
			this.end = end;
		}
	}
}

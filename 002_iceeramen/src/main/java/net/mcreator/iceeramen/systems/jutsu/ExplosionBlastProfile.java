package net.mcreator.iceeramen.systems.jutsu;

/**
 * One named explosion tier: radii, damage, knockback and camera shake.
 *
 * Damage is flat inside the core radius and falls linearly to the rim value by
 * the blast edge ({@link #damageAt(double)}).
 */
public final class ExplosionBlastProfile {
	public enum Style {
		/** Level 1 spider pop. */
		C1_SPIDER,
		/** Level 1 bird pop, a notch heavier than the spider. */
		C1_BIRD,
		/** Level 2 missile. */
		C2_MISSILE,
		/** Level 2 mine. */
		C2_MINE,
		/** Level 2 dive. */
		C2_DIVE,
		/** Level 3. */
		C3,
		/** Level 4 Katsu pop. */
		C4_KATSU,
		/** Level 4 burst. */
		C4_BURST
	}

	public final Style style;
	public final double radius;
	public final double coreRadius;
	public final float coreDamage;
	public final float rimDamage;
	public final double horizontalKnockback;
	public final double upwardKnockback;
	/** Camera shake reach/strength handed to {@code JutsuCameraShake}. */
	public final double shakeReach;
	public final float shakeStrength;
	public final int shakeTicks;

	public ExplosionBlastProfile(Style style, double radius, double coreRadius, float coreDamage, float rimDamage,
			double horizontalKnockback, double upwardKnockback, double shakeReach, float shakeStrength, int shakeTicks) {
		if (style == null) {
			throw new IllegalArgumentException("Explosion blast style is required.");
		}
		// The negated test rejects a zero or NaN radius. coreRadius may equal radius.
		if (!(radius > 0.0) || coreRadius < 0.0 || coreRadius > radius) {
			throw new IllegalArgumentException("Explosion blast radii are invalid: " + coreRadius + " / " + radius);
		}
		// The rim may not exceed the core, so damage never rises with distance. The rim may be 0,
		// as for C4_BURST.
		if (!(coreDamage > 0.0F) || rimDamage < 0.0F || rimDamage > coreDamage) {
			throw new IllegalArgumentException("Explosion blast damage is invalid: " + rimDamage + " / " + coreDamage);
		}
		this.style = style;
		this.radius = radius;
		this.coreRadius = coreRadius;
		this.coreDamage = coreDamage;
		this.rimDamage = rimDamage;
		this.horizontalKnockback = horizontalKnockback;
		this.upwardKnockback = upwardKnockback;
		this.shakeReach = shakeReach;
		this.shakeStrength = shakeStrength;
		this.shakeTicks = shakeTicks;
	}

	/** Flat core damage, linear falloff to the rim, zero beyond the radius. */
	public float damageAt(double distance) {
		// A distance exactly at the radius still takes rimDamage.
		if (distance > radius) {
			return 0.0F;
		}
		// A negative distance also gets full core damage.
		if (distance <= coreRadius) {
			return coreDamage;
		}

		// Example for C3 at 9 blocks: t = (9 - 4) / 10 = 0.5, giving 360 + (120 - 360) * 0.5 =
		// 240. The floor on the divisor avoids dividing by zero.
		double t = (distance - coreRadius) / Math.max(0.0001, radius - coreRadius);
		return (float) (coreDamage + (rimDamage - coreDamage) * t);
	}

	// Level 1: compact pops; C1_BIRD is a little heavier than C1_SPIDER.
	public static final ExplosionBlastProfile C1_SPIDER =
			new ExplosionBlastProfile(Style.C1_SPIDER, 2.5, 0.9, 21.0F, 9.0F, 0.45, 0.30, 14.0, 0.70F, 5);
	public static final ExplosionBlastProfile C1_BIRD =
			new ExplosionBlastProfile(Style.C1_BIRD, 3.0, 1.0, 24.0F, 10.0F, 0.55, 0.34, 16.0, 0.80F, 6);

	// Level 2.
	public static final ExplosionBlastProfile C2_MISSILE =
			new ExplosionBlastProfile(Style.C2_MISSILE, 4.5, 1.4, 52.0F, 20.0F, 0.95, 0.48, 26.0, 1.30F, 9);
	public static final ExplosionBlastProfile C2_MINE =
			new ExplosionBlastProfile(Style.C2_MINE, 3.5, 1.2, 34.0F, 14.0F, 0.75, 0.62, 20.0, 1.00F, 7);
	public static final ExplosionBlastProfile C2_DIVE =
			new ExplosionBlastProfile(Style.C2_DIVE, 7.0, 2.5, 112.0F, 40.0F, 1.30, 0.62, 40.0, 1.70F, 14);

	// Level 3.
	public static final ExplosionBlastProfile C3 =
			new ExplosionBlastProfile(Style.C3, 14.0, 4.0, 360.0F, 120.0F, 1.90, 0.90, 80.0, 2.00F, 40);

	// Level 4 burst: almost no damage or knockback, but a wide, strong shake.
	public static final ExplosionBlastProfile C4_BURST =
			new ExplosionBlastProfile(Style.C4_BURST, 10.0, 5.0, 1.0F, 0.0F, 0.0, 0.0, 72.0, 1.90F, 40);
}

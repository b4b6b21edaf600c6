/*
 * Holds the tuning numbers of the tailed beast bomb and the damage falloff by stage, for stages 2,
 * 3 and 4 only.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class PlayerTailedBeastBombBalance {
	public static final String ID = "tailed_beast_mode_bomb";
	public static final double COST = 1_000D;
	public static final double RADIUS = 12D;
	public static final double SPEED = 1.56D;
	public static final double VISUAL_RADIUS = 0.85D;
	public static final double AREA_SCALE = 1.75D;
	public static final int COOLDOWN = 3_600;
	public static final int RELEASE = 80;
	public static final int DURATION = 112;
	public static final int FLIGHT = 62;
	public static final int IMPACT = 100;

	private PlayerTailedBeastBombBalance() {
	}

	public static float center(int stage) {
		if (stage != 2 && stage != 3 && stage != 4)
			throw new IllegalArgumentException("Bomb requires a later beast form");
		// Stage 2 gives a center damage of 300, and stages 3 and 4 give 400.
		return stage == 2 ? 300F : 400F;
	}

	public static float damage(int stage, double distance) {
		return damage(center(stage), blastRadius(stage), distance);
	}

	public static double radius(int stage) {
		// Called only for its check, so an unsupported stage throws here too.
		center(stage);
		return stage == 4 ? 36D : RADIUS;
	}

	public static double blastRadius(int stage) {
		// The damage area is larger than the radius: 12 * 1.75 = 21 for stages 2 and 3, and 36 *
		// 1.75 = 63 for stage 4.
		return radius(stage) * AREA_SCALE;
	}

	public static float damage(float center, double radius, double distance) {
		if (!Double.isFinite(distance) || distance < 0D)
			throw new IllegalArgumentException("Invalid bomb distance");
		if (!Float.isFinite(center) || center < 0F || !Double.isFinite(radius) || radius <= 0D)
			throw new IllegalArgumentException("Invalid bomb profile");
		double remaining = Math.max(0D, 1D - distance / radius);
		// One third of the center damage always applies inside the radius, and the rest falls off
		// with the square of the remaining fraction; stage 2 at distance 10.5 of 21 gives 100 +
		// 200 * 0.25 = 150.
		return distance > radius ? 0F : (float) (center / 3F + center * 2F / 3F * remaining * remaining);
	}
}

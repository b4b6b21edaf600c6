/*
 * Turns an effect's age into a 0..1 dissipation progress and derives smoothstep-eased radius
 * growth, overall fade and a per-fragment fade from it.
 */
package net.mcreator.iceeramen.client.render.jutsu;

public final class RasenshurikenDissipation {
	private RasenshurikenDissipation() {
	}

	public static float progress(float age, int lifetime) {
		// max(1, lifetime) keeps a lifetime of zero or less from dividing by zero; such a lifetime
		// behaves as 1.
		return Math.max(0.0F, Math.min(1.0F, age / Math.max(1, lifetime)));
	}

	public static float smooth(float progress) {
		return progress * progress * (3.0F - 2.0F * progress);
	}

	public static double radiusScale(float progress) {
		// Grows the radius from 1x at progress 0 to 2.25x at progress 1.
		return 1.0 + 1.25 * smooth(progress);
	}

	public static float opacity(float progress) {
		return 1.0F - smooth(progress);
	}

	public static float fragmentOpacity(float progress, double normalizedRadius, int grid, int index) {
		double phase = (index & 0xffff) * 0.001 + grid * 2.399963;
		double spiral = 0.5
				+ 0.3 * Math.sin(normalizedRadius * Math.PI * 6.0 + phase)
				+ 0.2 * Math.sin(normalizedRadius * Math.PI * 10.0 - phase);
		// spiral spans 0..1, so a fragment starts fading between progress 0.12 and 0.62. Each fade
		// lasts 0.36 of progress, so every fragment is gone by 0.98.
		double start = 0.12 + 0.50 * spiral;
		float local = (float) Math.max(0.0, Math.min(1.0, (progress - start) / 0.36));
		return 1.0F - smooth(local);
	}
}

/*
 * Pure functions of ticks since impact that shape the stationary detonation. Twelve wind streams
 * start five ticks apart and grow over 45 ticks, while the core, shake and debris fade out at
 * fixed ages. Callers pass an age and a stream or debris index and get radii, gains or fades back.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Timings and scalar envelopes of the stationary detonation.
 */
public final class PlayerTailedBeastBombImpactPlan {
	public static final int WIND_STREAMS = 12;
	public static final int WIND_INTERVAL = 5;
	public static final int WIND_LIFE = 45;
	public static final int SHAKE_LIFE = 80;
	public static final int DEBRIS = 72;

	private PlayerTailedBeastBombImpactPlan() {}

	/**
	 * Stream 3 at age 20 has a stream age of 5, and negative values mean the stream has not
	 * started yet.
	 */
	public static double streamAge(int stream, double age) { return age - stream * WIND_INTERVAL; }

	public static double burstProgress(double streamAge) {
		return Math.max(0.0D, Math.min(1.0D, streamAge / WIND_LIFE));
	}

	/** Fast initial rush that decelerates toward its cap at stream end. */
	public static double burstRadius(double streamAge) {
		// Halfway through a stream, p is 0.5 and the radius is 0.85 + 7 × 0.875 = 6.975.
		double p = burstProgress(streamAge);
		return 0.85D
			+ 7.0D * (1.0D - (1.0D - p) * (1.0D - p) * (1.0D - p));
	}

	public static double windGain(double streamAge, double age) {
		return 0.50D * PlayerTailedBeastBombVisualPlan.smooth(streamAge / WIND_INTERVAL) * coreFade(age);
	}

	/** Full strength until age 80, then fades out to zero at age 100. */
	public static double coreFade(double age) {
		return age < 0.0D || age >= 100.0D ? 0.0D : 1.0D
			- PlayerTailedBeastBombVisualPlan.smooth((age - 80.0D) / 20.0D);
	}

	public static double coreRadius(double age) {
		double swell = PlayerTailedBeastBombVisualPlan.smooth(age / 12.0D);
		return (0.85D
			+ swell * (0.17D + 0.015D * Math.sin(age * 0.13D))) * coreFade(age);
	}

	/** A grounded front that widens and decelerates. */
	public static double groundFrontRadius(double streamAge) {
		double p = burstProgress(streamAge);
		// At p 0.5, the front reaches 0.85 + 20 × 0.75 = 15.85.
		return 0.85D
			+ 20.0D * (1.0D - (1.0D - p) * (1.0D - p));
	}

	public static double shake(double age) {
		if (age < 0.0D || age >= SHAKE_LIFE) return 0.0D;
		// At age 40, the shake is 1.65 × 0.5^1.7, about 0.51.
		return 1.65D * Math.pow(1.0D - age / SHAKE_LIFE, 1.7D);
	}

	public static double debrisAge(int index, double age) { return age - index * 0.5D; }

	public static double debrisFade(double age) {
		return age < 0.0D || age >= 76.0D ? 0.0D
			: 1.0D - PlayerTailedBeastBombVisualPlan.smooth((age - 60.0D) / 16.0D);
	}
}

/*
 * Picks one of 8 smoke frames from age, particle index and the seed's low three bits.
 */
package net.mcreator.iceeramen.systems.jutsu;

/** Smoke animation frame selection. */
public final class SkilledMistSmokeAnimation {
	public static final int FRAME_COUNT = 8;
	public static final float FRAME_RATE = 0.34F;
	public static final float FRAME_INDEX_PHASE = 1.19F;

	private SkilledMistSmokeAnimation() {}

	public static int frame(int seed, float age, int index) {
		int frame = (int) Math.floor(age * FRAME_RATE + index * FRAME_INDEX_PHASE + (seed & 7));
		// Example: seed 3, age 10, index 1 gives floor(7.59) = 7.
		return Math.floorMod(frame, FRAME_COUNT);
	}
}

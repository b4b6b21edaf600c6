/*
 * Maps a state and tick count to how much of the Wood Arm is drawn, and to an age value for older
 * visuals.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Purely visual extension timeline of the Wood Arm.
 */
final class WoodArmVisualTimeline {
	private WoodArmVisualTimeline() {
	}

	// State 0 is hidden, state 1 extends over 20 ticks, any other state is fully shown
	static float reveal(int state, int phaseTicks, float partialTicks) {
		if (state == 0) {
			return 0.0F;
		}
		if (state == 1) {
			// With phaseTicks 5 and partialTicks 0.5 this gives 0.275, and from tick 20 on it
			// stays at 1.
			return MathHelper.func_76131_a((phaseTicks + partialTicks) / 20.0F, 0.0F, 1.0F);
		}
		return 1.0F;
	}

	static Vector3d visibleEnd(Vector3d start, Vector3d end, int state, int phaseTicks, float partialTicks) {
		if (start == null || end == null) {
			throw new IllegalArgumentException("Wood Arm visual endpoints are required.");
		}
		// Interpolates from start toward end: a reveal of 0 yields start and 1 yields end.
		return start.func_178787_e(end.func_178788_d(start).func_186678_a(reveal(state, phaseTicks, partialTicks)));
	}

	static int legacyVisualAge(int state, int phaseTicks) {
		if (state == 0) {
			return phaseTicks;
		}
		if (state == 1) {
			return 4 + phaseTicks;
		}
		if (state == 2) {
			return 24 + phaseTicks;
		}
		if (state == 4) {
			return 44 + phaseTicks;
		}
		// State 3 and any unlisted state land here; state 3 at tick 5 gives 89.
		return 84 + phaseTicks;
	}
}

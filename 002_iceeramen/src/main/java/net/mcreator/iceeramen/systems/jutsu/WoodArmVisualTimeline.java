/*
 * Maps a Wood Arm's phase and tick count to the fraction of the arm drawn, the visible end point,
 * and an age counter that runs on across phases.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

final class WoodArmVisualTimeline {
	private WoodArmVisualTimeline() {}

	static float reveal(int phase, int visualTick, float partialTick) {
		if (phase == 0) {
			return 0.0F;
		}
		if (phase == 1) {
			// Grows over 20 ticks.
			return MathHelper.func_76131_a((visualTick + partialTick) / 20.0F, 0.0F, 1.0F);
		}
		// Any phase other than 0 or 1 shows the full arm.
		return 1.0F;
	}

	static Vector3d visibleEnd(Vector3d start, Vector3d end, int phase, int visualTick,
			float partialTick) {
		if (start == null || end == null) {
			throw new IllegalArgumentException("Wood Arm visual endpoints are required.");
		}
		return start.func_178787_e(
				end.func_178788_d(start).func_186678_a(reveal(phase, visualTick, partialTick)));
	}

	static int legacyVisualAge(int phase, int visualTick) {
		if (phase == 0) {
			return visualTick;
		}
		if (phase == 1) {
			return 4 + visualTick;
		}
		if (phase == 2) {
			return 24 + visualTick;
		}
		if (phase == 4) {
			return 64 + visualTick;
		}
		// Phase 3 and every unlisted phase use this last offset.
		return 104 + visualTick;
	}
}

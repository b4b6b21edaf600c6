/*
 * Emits the silver wind particle cone of the Tenseigan rebirth controller. Each call draws up to
 * three nested layers, and each layer gets two parts: helical rope segments that spiral along the
 * jutsu direction and rings of chord segments across the cone. A per-particle budget check decides
 * which candidates are spawned. Position, spin and size come from the controller's fade, progress,
 * age, range and seed. samplePoint, coneRadius and safeRight supply the cone geometry and a
 * right/up frame around the forward axis.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

final class TenseiganRebirthVisualEffects {
	private static final double TWO_PI = Math.PI * 2.0;

	static final int SILVER_RADIAL_LAYERS = 3;
	static final int SILVER_HELIX_LANES = 8;
	static final int SILVER_HELIX_SAMPLES = 6;
	static final int SILVER_RING_SLICES = 4;
	static final int SILVER_RING_POINTS = 12;
	/**
	 * The number of candidate particles per call before any skipping: 3 × (8 × 6 + 4 × 12) = 288.
	 * NPC casts try 96 of them: two layers, each with 24 helix and 24 ring candidates.
	 */
	static final int SILVER_BOUNDED_ATTEMPTS_PER_TICK =
			SILVER_RADIAL_LAYERS * (SILVER_HELIX_LANES * SILVER_HELIX_SAMPLES
					+ SILVER_RING_SLICES * SILVER_RING_POINTS);

	/**
	 * Fractions of the cone radius for each layer, so layer 0 hugs the axis and layer 2 sits near
	 * the cone wall.
	 */
	private static final double[] SILVER_RADIAL_SCALES = {0.040D, 0.500D, 0.940D};

	static final float SILVER_HELIX_MIN_WIDTH = 0.52F;
	static final float SILVER_HELIX_MAX_WIDTH = 0.88F;
	static final float SILVER_RING_MIN_WIDTH = 0.44F;
	static final float SILVER_RING_MAX_WIDTH = 0.76F;
	static final float SILVER_MAX_SEGMENT_LENGTH = 3.80F;
	static final float NPC_SILVER_WIND_ALPHA = 0.50F;

	private TenseiganRebirthVisualEffects() {
	}

	static void emitSilverWind(TenseiganRebirthEntities.SilverWheelControllerEntity controller) {
		// Returns without emitting when the controller or its field_70170_p is null, or when
		// field_72995_K is false.
		if (controller == null || controller.field_70170_p == null
				|| !controller.field_70170_p.field_72995_K) {
			return;
		}
		float fade = controller.getFadeAlpha(0.0F);
		float progress = controller.getVisualProgress(0.0F);
		// A nearly faded or barely started effect emits nothing.
		if (fade <= 0.025F || progress <= 0.025F) {
			return;
		}
		Vector3d origin = controller.func_213303_ch();
		Vector3d forward = TenseiganRebirthEntities.safeNormalize(
				controller.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d right = safeRight(forward);
		// Crossing right with forward gives an up vector perpendicular to both, which completes
		// the frame the cone is drawn in.
		Vector3d up = TenseiganRebirthEntities.safeNormalize(
				right.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
		double range = controller.getActiveRange();
		double age = controller.getVisualAge(0.0F);
		int seed = controller.getVisualSeed();
		Random random = controller.field_70170_p.field_73012_v;
		LivingEntity ownerLiving = controller.getOwnerLiving();
		boolean npcCast = ownerLiving != null && !(ownerLiving instanceof PlayerEntity);
		// NPC casts draw fewer, fainter particles
		float strength = npcCast ? NPC_SILVER_WIND_ALPHA : 1.0F;
		for (int layer = 0; layer < SILVER_RADIAL_LAYERS; layer++) {
			if (npcCast && layer == 0) {
				continue;
			}
			double radialScale = SILVER_RADIAL_SCALES[layer];
			double layerPhase = layer * 0.71D;
			for (int lane = 0; lane < SILVER_HELIX_LANES; lane++) {
				double phase = lane * TWO_PI / SILVER_HELIX_LANES + layerPhase;
				// Even lanes spin one way and odd lanes the other, so the helices cross each
				// other.
				double direction = (lane & 1) == 0 ? 1.0D : -1.0D;
				for (int sample = 0; sample < SILVER_HELIX_SAMPLES; sample++) {
					// Keeps the candidates where sample + lane is even, which is half of each NPC
					// layer, in a checkerboard pattern.
					if (npcCast && ((sample + lane) & 1) != 0) {
						continue;
					}
					// layer × 1200 spaces the layers apart, and lane × 6 + sample spans 0 to 47,
					// so each helix candidate in a call gets its own key.
					int budgetKey = seed * 31 + layer * 1200
							+ lane * SILVER_HELIX_SAMPLES + sample;
					if (!JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, origin, budgetKey)) {
						continue;
					}
					// Samples sit at t = 0.075 to 0.908 along the cone. The segment end is 0.2
					// further on but capped at 0.995, so for sample 5 it becomes 0.995 instead of
					// 1.108.
					double t = (sample + 0.45D) / SILVER_HELIX_SAMPLES;
					double next = Math.min(0.995D, t + 0.20D);
					Vector3d start = samplePoint(origin, forward, right, up, range,
							age, phase, direction, radialScale, t);
					Vector3d end = samplePoint(origin, forward, right, up, range,
							age, phase, direction, radialScale, next);
					Vector3d segment = end.func_178788_d(start);
					Vector3d position = start.func_178787_e(end).func_186678_a(0.5D);
					// Moves along the segment direction, faster toward the far end of the cone.
					Vector3d velocity = TenseiganRebirthEntities.safeNormalize(segment, forward)
							.func_186678_a(0.58D + t * 0.44D);
					// The alpha range scales with fade and strength. For a full fade on an NPC
					// cast, min is 22 and max is 52. Max stays at least min + 1 so the range is
					// never empty.
					int minAlpha = Math.max(8, (int) (44.0F * fade * strength));
					int maxAlpha = Math.max(minAlpha + 1, (int) (105.0F * fade * strength));
					float length = (float) MathHelper.func_151237_a(
							segment.func_72433_c() * 1.28D, 1.80D, SILVER_MAX_SEGMENT_LENGTH);
					controller.field_70170_p.func_195594_a(WindReleaseCastHelper.randomWindRope(random,
							minAlpha, maxAlpha, SILVER_HELIX_MIN_WIDTH, SILVER_HELIX_MAX_WIDTH,
							length * 1.04F, length * 1.18F, 9, 13, 0, 0.0F, 0.001F), position.field_72450_a,
						position.field_72448_b, position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
				}
			}
			for (int ring = 0; ring < SILVER_RING_SLICES; ring++) {
				// The ring slices sit at t = 0.145, 0.395, 0.645 and 0.895. Their radius wobbles
				// by up to 6 percent over time.
				double t = (ring + 0.58D) / SILVER_RING_SLICES;
				double radius = coneRadius(t) * radialScale
						* (0.94D + 0.06D * Math.sin(age * 0.22D + ring + layerPhase));
				double phase = age * (0.66D + ring * 0.07D)
						+ ring * 0.81D + layerPhase;
				for (int point = 0; point < SILVER_RING_POINTS; point++) {
					if (npcCast && ((point + ring) & 1) != 0) {
						continue;
					}
					// The 6000 offset is more than any helix key offset (at most 2 × 1200 + 47),
					// so ring keys never collide with helix keys from the same seed.
					int budgetKey = seed * 31 + 6000 + layer * 1200
							+ ring * SILVER_RING_POINTS + point;
					if (!JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, origin, budgetKey)) {
						continue;
					}
					double angle = phase + point * TWO_PI / SILVER_RING_POINTS;
					double nextAngle = phase + (point + 1) * TWO_PI / SILVER_RING_POINTS;
					Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
							.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
					Vector3d nextRadial = right.func_186678_a(Math.cos(nextAngle) * radius)
							.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
					// The particle sits at the midpoint of the chord between this ring point and
					// the next one.
					Vector3d position = origin.func_178787_e(forward.func_186678_a(range * t))
							.func_178787_e(radial.func_178787_e(nextRadial).func_186678_a(0.5D));
					Vector3d tangent = TenseiganRebirthEntities.safeNormalize(nextRadial.func_178788_d(radial), right);
					// The velocity is mostly forward, with a push along the chord and a slight
					// pull back toward the axis.
					Vector3d velocity = forward.func_186678_a(0.62D + t * 0.38D)
							.func_178787_e(tangent.func_186678_a(0.18D))
							.func_178787_e(radial.func_186678_a(-0.015D));
					float length = (float) MathHelper.func_151237_a(radial.func_72438_d(nextRadial) * 1.32D,
							1.00D, SILVER_MAX_SEGMENT_LENGTH);
					controller.field_70170_p.func_195594_a(WindReleaseCastHelper.randomWindRope(random,
							Math.max(7, (int) (32.0F * fade * strength)),
							Math.max(8, (int) (82.0F * fade * strength)),
							SILVER_RING_MIN_WIDTH, SILVER_RING_MAX_WIDTH,
							length * 1.04F, length * 1.18F, 9, 13, 0, 0.0F, 0.001F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
		}
	}

	private static Vector3d samplePoint(Vector3d origin, Vector3d forward, Vector3d right, Vector3d up,
			double range, double age, double phase, double direction, double radialScale, double t) {
		// The radius wobbles by up to 7 percent, with seven cycles along the cone, offset by the
		// lane phase.
		double radius = coneRadius(t) * radialScale
				* (0.93D + 0.07D * Math.sin(t * Math.PI * 7.0D + phase));
		// Over the full length the helix winds through 7.4 turns, and it keeps turning as age
		// grows.
		double angle = phase + direction * (age * 0.94D + t * TWO_PI * 7.4D);
		Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
				.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
		return origin.func_178787_e(forward.func_186678_a(range * t)).func_178787_e(radial);
	}

	private static double coneRadius(double t) {
		double eased = MathHelper.func_151237_a(t, 0.0D, 1.0D);
		// The radius grows linearly from 1.44 at the origin to 8.3 at full range. For example, t =
		// 0.5 gives 4.87. t is clamped first, so out-of-range values give the end radii.
		return 1.44D + 6.860000000000001D * eased;
	}

	private static Vector3d safeRight(Vector3d direction) {
		Vector3d right = direction.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		// When the direction is vertical or nearly so, crossing it with the vertical axis gives
		// almost nothing, so the X axis is used instead.
		if (right.func_189985_c() < 1.0E-6D) {
			right = direction.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
		}
		return TenseiganRebirthEntities.safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
	}
}

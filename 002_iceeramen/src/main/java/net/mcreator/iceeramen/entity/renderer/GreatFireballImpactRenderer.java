/*
 * Draws the Great Fireball impact blast on the client from the entity's beat counter, timing each
 * visual layer with GreatFireballVisualTimeline and emitting the geometry through
 * GreatFireballCel. For each frame, render builds one Blast context holding the detail tier, blast
 * size, travel direction and whether ground lies below the origin, with the ground probe cached
 * per entity in GROUND. It then calls the layers in a fixed order: flash or dome, rays, ground or
 * air ring, smoke, sparks, and last a scorch decal on a second buffer. Shape variation comes from
 * hash01 and stepHash, keyed by the visual seed, a piece index and a fixed channel number.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.FireStyleVfxEntity;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballVisualTimeline;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders the Great Fireball impact blast. */
@OnlyIn(Dist.CLIENT)
final class GreatFireballImpactRenderer {
	/**
	 * Each row belongs to one detail tier (row 0 for tier 0) and holds the first two arguments
	 * passed to buildBlob. Blast.tier selects the row.
	 */
	private static final int[][] FIRE_RES = {{12, 20}, {9, 14}, {6, 10}};
	private static final int[][] PUFF_RES = {{7, 11}, {5, 8}, {4, 6}};
	private static final int[][] SMOKE_RES = {{8, 13}, {6, 9}, {4, 7}};
	/**
	 * Segment count for flat and billboard rings, one entry per tier.
	 */
	private static final int[] RING_SEGMENTS = {48, 32, 24};

	/**
	 * Multiplier on the fire radius that sets how far the ground probe in groundDrop reaches. For
	 * example, R = 2 gives a probe length of 2.7.
	 */
	private static final double GROUND_REACH = 1.35;
	/**
	 * Ground probe results per entity, including NaN when the probe found nothing, so each entity
	 * is ray traced only once. Weak keys let an entry go once its entity is no longer referenced
	 * elsewhere.
	 */
	private static final Map<FireStyleVfxEntity.CustomEntity, Double> GROUND =
			new WeakHashMap<FireStyleVfxEntity.CustomEntity, Double>();

	private GreatFireballImpactRenderer() {
	}

	static void render(FireStyleVfxEntity.CustomEntity entity, Vector3d camera, MatrixStack stack, IRenderTypeBuffer buffer,
			int packedLight, float partialTicks) {
		// The entity's field_70173_aa value is the beat that indexes every timeline curve below.
		int beat = entity.field_70173_aa;
		// Nothing is drawn from beat 56 on, or earlier if the entity's duration is shorter.
		if (beat >= Math.min(entity.getDurationTicks(), 56)) return;
		Blast c = new Blast(entity, camera, stack, packedLight, partialTicks, beat);
		// Every layer except the scorch writes into the SOLID buffer.
		c.b = buffer.getBuffer(GreatFireballCel.SOLID);

		// Flash beats replace the blast wholesale: a pop of pure white, then a pitch-black silhouette.
		if (beat == 0) {
			drawImpactWhite(c);
		} else if (beat == 1) {
			drawImpactInverted(c);
		} else {
			drawDome(c);
		}
		// Rays, rings, smoke and sparks are drawn on the flash beats as well as during the dome.
		drawRays(c);
		if (c.grounded) {
			drawShockRing(c);
			drawFlameSea(c);
			drawGroundFlames(c);
		} else {
			drawAirRing(c);
		}
		drawSmoke(c);
		drawSparks(c);
		float scorch = GreatFireballVisualTimeline.scorchAlpha(c.beatF);
		if (c.grounded && scorch > 0f) {
			// The buffer is switched only here, so the scorch has to stay the last draw. Any layer
			// added after it would land in the DECAL buffer.
			c.b = buffer.getBuffer(GreatFireballCel.DECAL);
			drawScorch(c, scorch);
		}
	}

	private static void drawImpactWhite(Blast c) {
		// The core is placed with scale fireScale(0) and step 0, the same placement the dome
		// starts from.
		double[] core = domePuff(c, 0, GreatFireballVisualTimeline.fireScale(0), 0f);
		// Starburst behind the core: a jagged flash ring facing the camera.
		double[] f = GreatFireballCel.toward(c, core[0], core[1], core[2]);
		// The starburst centre moves 0.7 R from the core, against the vector that toward returns
		// for the core.
		double back = c.R * 0.7;
		GreatFireballCel.starburst(c, core[0] - f[0] * back, core[1] - f[1] * back, core[2] - f[2] * back,
				c.R * 1.6, c.R * 1.05, 12, 16773288, 3803668, c.seed);
		// A small white fireball for the flash to grow out of.
		sphere(c, core, FIRE_RES, 0, 6, 0f, 16776688, 16755240, 1.5f, 0);
		if (c.grounded) {
			// The disc sits 0.03 above the ground so that it lies over the scorch height of
			// groundY + 0.012.
			double y = c.groundY + 0.03;
			GreatFireballCel.flatDisc(c, y, c.D * 0.38, RING_SEGMENTS[c.tier], 16776688);
			GreatFireballCel.flatRing(c, y - 0.004, c.D * 0.38, c.D * 0.045, RING_SEGMENTS[c.tier], 16755240);
		}
	}

	private static void drawImpactInverted(Blast c) {
		// Uses the same core and puff layout as the dome but with mode 0, row 6 and swapped
		// colours. Keys 10 + k give these blobs seeds separate from the dome's 20 + k.
		float scale = GreatFireballVisualTimeline.fireScale(1);
		int puffs = topPuffCount(c);
		// The loop is inclusive: k = 0 is the core and k = 1..puffs are the puffs, so 6 or 8
		// spheres are drawn.
		for (int k = 0; k <= puffs; k++) {
			sphere(c, domePuff(c, k, scale, 1f), k == 0 ? FIRE_RES : PUFF_RES, 0, 6, 0f,
					1836554, 16776688, 2.3f, 10 + k);
		}
	}

	// --- Fire dome ------------------------------------------------------------------------------

	private static void drawDome(Blast c) {
		int beat = c.beat;
		float scale = GreatFireballVisualTimeline.fireScale(c.beatF);
		int palette = GreatFireballVisualTimeline.firePalette(beat);
		// Maps timeline palette 0 to row 2, palette 1 to row 1, and any other palette to row 3.
		int row = palette == 0 ? 2 : palette == 1 ? 1 : 3;
		float bias = GreatFireballVisualTimeline.fireBias(c.beatF);
		float step = GreatFireballVisualTimeline.shapeStep(c.beatF);

		// The core is never placed smaller than scale 0.45, which keeps the mass anchored while
		// the dome grows in or collapses.
		double[] core = domePuff(c, 0, Math.max(scale, 0.45f), step);
		double massR = c.R * Math.max(scale, 0.45f);
		// Grounded, the mass spans from the ground up. Airborne, it starts one mass radius below
		// the core; both cases extend 2.1 mass radii.
		c.mass(core[0], core[1], core[2], 0.85f, c.grounded ? c.groundY : core[1] - massR, massR * 2.1);
		// Puffs are skipped entirely at scale 0, though the mass call above still runs.
		if (scale > 0f) {
			int puffs = topPuffCount(c);
			for (int k = 0; k <= puffs; k++) {
				// Puffs get 0.03 less bias than the core.
				sphere(c, domePuff(c, k, scale, step), k == 0 ? FIRE_RES : PUFF_RES, 1, row, k == 0 ? bias : bias - 0.03f,
						16777215, 3803668, 1f, 20 + k);
			}
		}
		// Satellite flames spilling out around the dome, reaching farther toward the travel direction.
		float spill = GreatFireballVisualTimeline.satelliteScale(c.beatF);
		// Satellites are drawn only on tiers 0 and 1.
		if (spill > 0f && c.tier < 2) {
			int count = 6;
			for (int i = 0; i < count; i++) {
				// For hash values from 0 to 1, the radius spans 0.44 R · spill · (0.85..1.15) ·
				// (0.92..1.08).
				double radius = c.R * 0.44 * spill
						* (0.85 + 0.30 * GreatFireballCel.hash01(c.seed, i, 31))
						* (0.92 + 0.16 * GreatFireballCel.stepHash(c.seed, i, 400, step));
				// The six slots are spread evenly with up to ±0.35 of a slot of jitter. The seed
				// rotates the whole set, and stepHash adds a ±0.15 rad wobble that follows the
				// step.
				double angle = (Math.PI * 2.0 * (i + 0.7 * (GreatFireballCel.hash01(c.seed, i, 32) - 0.5))) / count
						+ c.seed * 0.37 + (GreatFireballCel.stepHash(c.seed, i, 420, step) - 0.5) * 0.3;
				double ax = Math.cos(angle), az = Math.sin(angle);
				// Clamped dot product with the horizontal travel direction. Satellites pointing
				// away get 0; one pointing straight ahead gets 1, which adds 0.45 R of reach, for
				// up to 1.43 R.
				double toward = Math.max(0.0, ax * c.dirX + az * c.dirZ);
				double reach = c.R * (0.82 + 0.16 * GreatFireballCel.hash01(c.seed, i, 33) + 0.45 * toward);
				// Grounded satellites rest on the ground at about half their radius. Airborne,
				// they hang 0.3 R below the core.
				double y = c.grounded ? c.groundY + radius * 0.55 : core[1] - c.R * 0.3;
				double[] s = new double[] {core[0] + ax * reach, y, core[2] + az * reach, radius};
				sphere(c, s, PUFF_RES, 1, row, bias - 0.06f, 16777215, 3803668, 0.9f, 100 + i);
			}
		}
		// Resets the mass to zero weight once the dome and its satellites are drawn. All later
		// layers in render run after this reset.
		c.mass(0.0, 0.0, 0.0, 0f, 0.0, 1.0);
	}

	private static int topPuffCount(Blast c) {
		return c.tier >= 2 ? 5 : 7;
	}

	/**
	 * Piece {@code k} of the fire dome: {@code k == 0} is the central mass, the rest are puffs
	 * scattered around it. Grounded, the dome sits on {@code groundY}; airborne it is centered
	 * near the origin.
	 */
	private static double[] domePuff(Blast c, int k, float scale, float step) {
		double r = c.R * scale;
		// The dome is shifted 0.28 R along the horizontal travel direction. A vertical shot has
		// dirX = dirZ = 0, so it stays centred.
		double cx = c.dirX * c.R * 0.28;
		double cz = c.dirZ * c.R * 0.28;
		// Grounded, the centre rises 0.55 of the core's radius (floored at scale 0.45) above
		// groundY. Airborne, it is offset 0.2 R along the vertical component of travel.
		double cy = c.grounded ? c.groundY + 0.55 * c.R * Math.max(scale, 0.45f) : c.dirY * c.R * 0.2;
		// The core radius is 0.74 of the scaled radius. For example, R = 2 and scale 1 give 1.48.
		if (k == 0) return new double[] {cx, cy, cz, r * 0.74};
		int i = k - 1;
		int count = topPuffCount(c);
		// Puff i takes slot i of count evenly spaced azimuths, with ±0.25 slot of hash jitter, a
		// seed rotation and a step-driven wobble of ±0.175 rad.
		double azimuth = (Math.PI * 2.0 * (i + 0.5 * (GreatFireballCel.hash01(c.seed, i, 201) - 0.5))) / count
				+ c.seed * 0.37 + (GreatFireballCel.stepHash(c.seed, i, 300, step) - 0.5) * 0.35;
		double elevation;
		if (c.grounded) {
			// Puffs between 6 and 72 degrees of elevation so the dome stays above the ground.
			elevation = Math.toRadians(6.0 + 66.0 * GreatFireballCel.hash01(c.seed, i, 202))
					+ (GreatFireballCel.stepHash(c.seed, i, 320, step) - 0.5) * 0.25;
		} else {
			// Airborne puffs cover a full shell. asin of values from -0.9 to 0.9 gives about ±64
			// degrees of elevation, before the step wobble.
			elevation = Math.asin(GreatFireballCel.hash01(c.seed, i, 202) * 1.8 - 0.9)
					+ (GreatFireballCel.stepHash(c.seed, i, 320, step) - 0.5) * 0.25;
		}
		// Puffs sit 0.62 to 0.78 of the scaled radius from the centre, which keeps them
		// overlapping the core.
		double reach = r * 0.70 * (0.88 + 0.24 * GreatFireballCel.hash01(c.seed, i, 203));
		double radius = r * (0.38 + 0.15 * GreatFireballCel.hash01(c.seed, i, 204))
				* (0.9 + 0.2 * GreatFireballCel.stepHash(c.seed, i, 340, step));
		return new double[] {
				cx + Math.cos(elevation) * Math.cos(azimuth) * reach,
				cy + Math.sin(elevation) * reach,
				cz + Math.cos(elevation) * Math.sin(azimuth) * reach,
				radius};
	}

	private static void sphere(Blast c, double[] s, int[][] resolution, int mode, int row, float bias,
			int tint, int outline, float outlineScale, int key) {
		// Pieces with a radius of 0.01 or less are not built, which covers scale 0.
		if (s[3] <= 0.01) return;
		int[] res = resolution[c.tier];
		// A fifth element overrides squash and a sixth overrides lumps. Smoke passes 1.0 and 0.08;
		// four-element arrays fall back to 1.0 and 0.04.
		double squash = s.length > 4 ? s[4] : 1.0;
		double lumps = s.length > 5 ? s[5] : 0.04;
		// Each caller passes its own key, and seed + key·7 keeps the blobs from sharing a shape.
		// When grounded, groundY + 0.01 is passed; airborne, NaN is passed.
		GreatFireballCel.Blob blob = GreatFireballCel.buildBlob(res[0], res[1], s[0], s[1], s[2], s[3],
				squash, lumps, c.seed + key * 7, c.grounded ? c.groundY + 0.01 : Double.NaN);
		GreatFireballCel.drawBlob(c, blob, mode, row, bias, tint, outline, outlineScale);
	}

	// --- Foreground: eruption rays -------------------------------------------------------------

	private static void drawRays(Blast c) {
		float length = GreatFireballVisualTimeline.rayLength(c.beatF);
		float width = GreatFireballVisualTimeline.rayWidth(c.beatF);
		if (length <= 0f || width <= 0f) return;
		int outer, inner;
		// Outer and inner colours follow the beat: separate pairs for beat 0, beat 1, beats 2–3,
		// and beat 4 onward. On beat 1, inner is -1.
		if (c.beat == 0) {
			outer = 16773288;
			inner = 16776688;
		} else if (c.beat == 1) {
			outer = 16776688;
			inner = -1;
		} else if (c.beat < 4) {
			outer = 16762934;
			inner = 16776688;
		} else {
			outer = 16742938;
			inner = 16762934;
		}
		int count = c.tier >= 2 ? 8 : 12;
		// Freezing the core scale at beatF 3 keeps the ray origin from moving once the dome passes
		// that beat.
		double[] core = domePuff(c, 0, GreatFireballVisualTimeline.fireScale(Math.min(c.beatF, 3f)), 0f);
		for (int i = 0; i < count; i++) {
			double[] dir;
			if (c.grounded) {
				// Up-biased hemisphere: eruption, not a shockwave.
				double elevation = Math.toRadians(8.0 + 70.0
						* Math.pow(GreatFireballCel.hash01(c.seed, i, 51), 0.8));
				double azimuth = (Math.PI * 2.0 * (i + 0.7 * (GreatFireballCel.hash01(c.seed, i, 52) - 0.5))) / count
						+ c.seed * 0.61;
				dir = new double[] {Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
						Math.sin(azimuth) * Math.cos(elevation)};
			} else {
				dir = sphereDir(c.seed, i, 53);
			}
			// Reach is 2.3 R · length, scaled by 0.7 to 1.2 per ray.
			double reach = c.R * 2.3 * length * (0.7 + 0.5 * GreatFireballCel.hash01(c.seed, i, 54));
			double half = c.R * 0.15 * width * (0.8 + 0.45 * GreatFireballCel.hash01(c.seed, i, 55));
			// The outer ray starts 0.25 R out from the core.
			GreatFireballCel.ray(c, core[0], core[1], core[2], dir, c.R * 0.25, reach, half, 0.0, outer);
			// The inner ray is skipped when inner is negative, which happens only on beat 1.
			// Otherwise it starts farther out at 0.35 R and uses 72% of the reach and 42% of the
			// width.
			if (inner >= 0) {
				GreatFireballCel.ray(c, core[0], core[1], core[2], dir, c.R * 0.35, reach * 0.72, half * 0.42,
						0.015, inner);
			}
		}
	}

	// --- Background: shockwave + flame sea -----------------------------------------------------

	private static void drawShockRing(Blast c) {
		float radius = GreatFireballVisualTimeline.ringRadius(c.beatF);
		if (radius <= 0f) return;
		double r = c.D * radius;
		double half = c.D * GreatFireballVisualTimeline.ringWidth(c.beatF);
		double y = c.groundY + 0.025;
		// The edge is at least 0.03 even when c.outline is small, so the outline band always shows
		// around the ring.
		double edge = Math.max(0.03, c.outline * 0.9);
		int segments = RING_SEGMENTS[c.tier];
		// Three rings are stacked 0.008 apart in height, from widest to narrowest, so each
		// narrower ring lies on top of the one before it.
		GreatFireballCel.flatRing(c, y, r, half + edge, segments, 3803668);
		GreatFireballCel.flatRing(c, y + 0.008, r, half, segments,
				c.beat <= 2 ? 16773288 : 16742938);
		GreatFireballCel.flatRing(c, y + 0.016, r, half * 0.42, segments, 16776688);
	}

	private static void drawAirRing(Blast c) {
		int beat = c.beat;
		// Drawn only for beatF in [1, 4), which keeps key + 1 inside the five keyframe entries.
		if (c.beatF < 1f || c.beatF >= 4f) return;
		// One expanding ring facing the camera, interpolated between per-beat keyframes.
		double[] radii = {0.0, 1.2, 1.6, 1.85, 2.0};
		double[] widths = {0.0, 0.12, 0.08, 0.045, 0.0};
		int key = MathHelper.func_76141_d(c.beatF);
		double blend = c.beatF - key;
		// Linear blend between the keyframes. For example, key 2 with blend 0.5 gives r = 1.725 R
		// and half = 0.0625 R.
		double r = c.R * (radii[key] + (radii[key + 1] - radii[key]) * blend);
		double half = c.R * (widths[key] + (widths[key + 1] - widths[key]) * blend);
		// The ring is centred on the full-size core position.
		double[] core = domePuff(c, 0, 1.0f, 0f);
		double[] f = GreatFireballCel.toward(c, core[0], core[1], core[2]);
		double edge = Math.max(0.025, c.outline * 0.8);
		int segments = RING_SEGMENTS[c.tier];
		// The three rings are offset -0.02, 0 and 0.02 along f, so the narrowest one is nearest
		// along that vector.
		GreatFireballCel.billboardRing(c, core[0], core[1], core[2], f, -0.02, r, half + edge, segments,
				3803668);
		GreatFireballCel.billboardRing(c, core[0], core[1], core[2], f, 0.0, r, half, segments,
				beat <= 2 ? 16773288 : 16742938);
		GreatFireballCel.billboardRing(c, core[0], core[1], core[2], f, 0.02, r, half * 0.42, segments,
				16776688);
	}

	private static void drawFlameSea(Blast c) {
		float scale = GreatFireballVisualTimeline.waveScale(c.beatF);
		if (scale <= 0f) return;
		// The ring radius is relative to D, so the flame sea grows with the blast size.
		double ring = c.D * GreatFireballVisualTimeline.waveRadius(c.beatF);
		float step = GreatFireballVisualTimeline.shapeStep(c.beatF);
		// Tongue count per tier. About 12% of the angles are skipped below.
		int count = c.tier == 0 ? 22 : c.tier == 1 ? 15 : 10;
		for (int i = 0; i < count; i++) {
			// Some angles stay empty so the eye reads tongues, not a fringe.
			if (GreatFireballCel.hash01(c.seed, i, 610) < 0.12) continue;
			double angle = (Math.PI * 2.0 * (i + 0.6 * (GreatFireballCel.hash01(c.seed, i, 611) - 0.5))) / count
					+ c.seed * 0.13;
			double ax = Math.cos(angle), az = Math.sin(angle);
			// Flames facing the travel direction reach farther and stand taller.
			double toward = Math.max(0.0, ax * c.dirX + az * c.dirZ);
			// Reach is 0.8 to 1.04 of the ring, plus up to 18% more toward the travel direction.
			// Height gains up to 30% in the same way.
			double reach = ring * (0.8 + 0.24 * GreatFireballCel.hash01(c.seed, i, 612)) * (1.0 + 0.18 * toward);
			double height = c.R * (0.5 + 0.45 * GreatFireballCel.stepHash(c.seed, i, 613, step)) * scale
					* (1.0 + 0.3 * toward);
			// Body colour alternates in a period of 3. It is offset by
			// MathHelper.func_76141_d(step), so the pattern moves as step changes.
			int body = (i + MathHelper.func_76141_d(step)) % 3 == 0 ? 14827546
					: 16742938;
			groundTongue(c, ax * reach, az * reach, height, height * 0.30, i, step, body);
		}
	}

	private static void drawGroundFlames(Blast c) {
		float share = GreatFireballVisualTimeline.groundFlameShare(c.beatF);
		if (share <= 0f) return;
		float step = GreatFireballVisualTimeline.shapeStep(c.beatF);
		int base = c.tier == 0 ? 14 : c.tier == 1 ? 9 : 6;
		// Burning is a fractional flame count. For example, share 0.5 on tier 1 gives 4.5.
		float burning = share * base;
		int count = MathHelper.func_76123_f(burning);
		double scorch = scorchRadius(c);
		for (int i = 0; i < count; i++) {
			double angle = Math.PI * 2.0 * GreatFireballCel.hash01(c.seed, i, 900);
			// Scatter across the scorch area.
			double reach = scorch * (0.25 + 0.7 * Math.sqrt(GreatFireballCel.hash01(c.seed, i, 901)));
			// Flame i grows with burning − i, capped at 1. With burning 4.5, flames 0 to 3 are
			// full and flame 4 uses smooth(0.5).
			double out = GreatFireballVisualTimeline.smooth(Math.min(1f, burning - i));
			double height = c.R * (0.22 + 0.30 * GreatFireballCel.stepHash(c.seed, i, 902, step))
					* (0.55 + 0.45 * share) * out;
			int body = (i + MathHelper.func_76141_d(step)) % 2 == 0 ? 16742938
					: 14827546;
			// An index of 50 + i keeps these tongues' sway hashes apart from the flame sea's
			// indices, which stay below 22.
			groundTongue(c, Math.cos(angle) * reach, Math.sin(angle) * reach, height, height * 0.34,
					50 + i, step, body);
		}
	}

	/** A flame tongue standing on the ground, turned toward the camera. */
	private static void groundTongue(Blast c, double x, double z, double height, double half, int index,
			float step, int body) {
		double y = c.groundY + 0.02;
		// The facing vector is horizontal only, so tongues stay upright and turn about the
		// vertical axis.
		double fx = c.camX - x, fz = c.camZ - z;
		double fl = Math.sqrt(fx * fx + fz * fz);
		// Skipped when the camera is almost directly above the tongue, where the facing direction
		// cannot be normalised.
		if (fl < 1e-4) return;
		double[] f = {fx / fl, 0, fz / fl};
		double[] up = {0, 1, 0};
		// side is f turned 90 degrees in the horizontal plane, which gives the tongue its width
		// axis.
		double[] side = {-f[2], 0, f[0]};
		// The sway stays within ±0.45 and changes with step.
		double sway = (GreatFireballCel.stepHash(c.seed, index, 630, step) - 0.5) * 0.9;
		GreatFireballCel.tongue(c, x, y, z, up, side, f, height, half, sway, body, 16762934);
	}

	// --- Smoke plume ----------------------------------------------------------------------------

	private static void drawSmoke(Blast c) {
		int beat = c.beat;
		// Smoke appears from beatF 9 and stops before beat 48, while the blast itself lasts until
		// beat 56 at most.
		if (c.beatF < 9f || beat >= 48) return;
		boolean lit = GreatFireballVisualTimeline.smokeLit(beat);
		int row = lit ? 5 : 4;
		// On lit beats the tint is raised to at least 0.8 of full light, whatever the ambient
		// lightTint is.
		int tint = GreatFireballCel.shade(16777215, lit ? Math.max(c.lightTint, 0.8f) : c.lightTint);
		float rise = GreatFireballVisualTimeline.smokeRise(c.beatF);
		float step = GreatFireballVisualTimeline.smokeShapeStep(c.beatF);
		double[] core = domePuff(c, 0, 1.0f, 0f);
		// Grounded smoke starts 0.1 R higher, to clear the dome on the ground.
		double fireY = core[1] + (c.grounded ? 0.1 * c.R : 0.0);
		// Lobes 0 to 3 are the inner ones. The remaining 3 or 7 lobes make up the outer ring,
		// which is why the outer angle divides by count − 4.
		int count = c.tier == 2 ? 7 : 11;
		for (int i = 0; i < count; i++) {
			float scale = GreatFireballVisualTimeline.smokeScale(c.beatF, i);
			// A lobe whose timeline scale is 0 or less is skipped, so lobes can start and end at
			// different beats.
			if (scale <= 0f) continue;
			double jx = (GreatFireballCel.hash01(c.seed, i, 71) - 0.5) * 0.3 * c.R;
			double jz = (GreatFireballCel.hash01(c.seed, i, 72) - 0.5) * 0.3 * c.R;
			double spread = 0.85 + 0.35 * GreatFireballCel.hash01(c.seed, i, 73);
			double riseBy = 0.075 * rise * (0.85 + 0.3 * GreatFireballCel.hash01(c.seed, i, 74));
			double x, z, y, lobe;
			if (i < 4) {
				// Inner lobes sit high above the fire.
				double a = Math.PI * 2.0 * i / 4.0 + c.seed * 0.29;
				x = core[0] + Math.cos(a) * c.R * 0.45 * spread + jx;
				z = core[2] + Math.sin(a) * c.R * 0.45 * spread + jz;
				// Inner lobes sit 0.70 to 0.90 R above fireY, plus the full rise.
				y = fireY + c.R * (0.70 + 0.20 * GreatFireballCel.hash01(c.seed, i, 75)) + riseBy;
				lobe = c.R * (0.62 + 0.14 * GreatFireballCel.hash01(c.seed, i, 76));
			} else {
				// Outer ring of smaller, lower lobes.
				double a = Math.PI * 2.0 * (i - 4) / (count - 4) + c.seed * 0.53;
				x = core[0] + Math.cos(a) * c.R * 0.95 * spread + jx;
				z = core[2] + Math.sin(a) * c.R * 0.95 * spread + jz;
				// Outer lobes sit 0.25 to 0.50 R above fireY and rise at 80% of the inner rate.
				y = fireY + c.R * (0.25 + 0.25 * GreatFireballCel.hash01(c.seed, i, 77)) + riseBy * 0.8;
				lobe = c.R * (0.50 + 0.14 * GreatFireballCel.hash01(c.seed, i, 78));
			}
			double jitter = 0.9 + 0.2 * GreatFireballCel.stepHash(c.seed, i, 500, step);
			// Round lobes, lumpier than the fire puffs.
			double[] s = new double[] {
					x + (GreatFireballCel.stepHash(c.seed, i, 520, step) - 0.5) * 0.12 * lobe,
					y,
					z + (GreatFireballCel.stepHash(c.seed, i, 540, step) - 0.5) * 0.12 * lobe,
					lobe * scale * jitter, 1.0, 0.08};
			// Keys 200 + i keep smoke blobs apart from the dome keys (20 + k), the satellite keys
			// (100 + i) and the flash keys (10 + k).
			sphere(c, s, SMOKE_RES, 2, row, 0f, tint, 1708064, 1f, 200 + i);
		}
	}

	// --- Tongues and sparks ----------------------------------------------------------------------

	private static void drawSparks(Blast c) {
		// Sparks fly from beatF 2 to beatF 23, on tiers 0 and 1 only.
		if (c.beatF < 2f || c.beatF > 23f || c.tier >= 2) return;
		int count = c.tier == 0 ? 16 : 10;
		float t = c.beatF - 2f;
		double[] core = domePuff(c, 0, 1.0f, 0f);
		for (int i = 0; i < count; i++) {
			// Each spark lives 10 to 22 beats after its launch at beat 2. Expired sparks are
			// skipped.
			float life = 10f + GreatFireballCel.hash01(c.seed, i, 81) * 12f;
			if (t >= life) continue;
			double[] dir;
			if (c.grounded) {
				// Grounded sparks launch between 20 and 75 degrees of elevation, at any azimuth.
				double elevation = Math.toRadians(20.0 + 55.0 * GreatFireballCel.hash01(c.seed, i, 82));
				double azimuth = Math.PI * 2.0 * GreatFireballCel.hash01(c.seed, i, 83);
				dir = new double[] {Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
						Math.sin(azimuth) * Math.cos(elevation)};
			} else {
				dir = sphereDir(c.seed, i, 84);
			}
			double speed = c.R * (0.16 + 0.12 * GreatFireballCel.hash01(c.seed, i, 85));
			double x = core[0] + dir[0] * speed * t;
			// Ballistic path: straight-line travel minus 0.012 t² in height. For example, t = 10
			// drops the spark 1.2 below its straight-line position.
			double y = core[1] + dir[1] * speed * t - 0.012 * t * t;
			double z = core[2] + dir[2] * speed * t;
			// Grounded sparks that fall to within 0.05 of the ground are hidden.
			if (c.grounded && y < c.groundY + 0.05) continue;
			double grow = GreatFireballVisualTimeline.smooth(t * 2.0f);
			// Height grows in through smooth(2t) and is scaled by 1 − 0.75 · smooth(t / life).
			double height = c.R * 0.20 * (1.0 - 0.75 * GreatFireballVisualTimeline.smooth(t / life)) * grow;
			if (height <= 0.01) continue;
			double[] f = GreatFireballCel.toward(c, x, y, z);
			// Point the tip back against the flight path so each tongue trails behind its spark.
			double vx = -dir[0] * speed, vy = -(dir[1] * speed - 0.024 * t) + 0.12, vz = -dir[2] * speed;
			double along = vx * f[0] + vy * f[1] + vz * f[2];
			// Removing the part along f leaves the tip in the plane across f. across is then
			// perpendicular to both.
			double[] tip = GreatFireballCel.normalize(vx - f[0] * along, vy - f[1] * along, vz - f[2] * along);
			double[] across = GreatFireballCel.cross(f, tip);
			double sway = (GreatFireballCel.stepHash(c.seed, i, 86, t) - 0.5) * 1.4;
			// Every third spark uses the other body colour and always gets the 16762934 edge
			// colour. The rest get it only while t is under 4, and -1 after that.
			boolean hot = i % 3 == 0;
			GreatFireballCel.tongue(c, x, y, z, tip, across, f, height, height * 0.34, sway,
					hot ? 16742938 : 14827546,
					hot || t < 4f ? 16762934 : -1);
		}
	}

	// --- Scorch decal ---------------------------------------------------------------------------

	private static double scorchRadius(Blast c) {
		// Ground flames and the decal both use this radius, so flames always stay inside the
		// scorch.
		return c.D * 0.55;
	}

	/** Scorch mark decal on the ground under the blast. */
	private static void drawScorch(Blast c, float alpha) {
		double rs = scorchRadius(c);
		double y = c.groundY + 0.012;
		// The decal is shifted 0.2 R along travel, slightly less than the dome's 0.28 R.
		double ox = c.dirX * c.R * 0.2, oz = c.dirZ * c.R * 0.2;
		int points = c.tier >= 2 ? 12 : 18;
		// Alpha scales the base opacities. For example, alpha 0.5 gives 107 for the outer layer
		// and 117 for the inner.
		int outerAlpha = (int) (215f * alpha), innerAlpha = (int) (235f * alpha);
		double[] outer = new double[points], inner = new double[points];
		for (int i = 0; i < points; i++) {
			// Per-vertex radii give jagged edges: 0.72 to 1.0 rs on the outer layer and 0.42 to
			// 0.58 rs on the inner.
			outer[i] = rs * (0.72 + 0.28 * GreatFireballCel.hash01(c.seed, i, 121));
			inner[i] = rs * (0.42 + 0.16 * GreatFireballCel.hash01(c.seed, i, 122));
		}
		double turn = c.seed * 0.13;
		for (int i = 0; i < points; i++) {
			// j wraps back to 0, so the last triangle closes the fan.
			int j = (i + 1) % points;
			double a0 = turn + Math.PI * 2.0 * i / points;
			double a1 = turn + Math.PI * 2.0 * (i + 1) / points;
			GreatFireballCel.decalTri(c, ox, y, oz, ox + Math.cos(a0) * outer[i], y,
					oz + Math.sin(a0) * outer[i], ox + Math.cos(a1) * outer[j], y, oz + Math.sin(a1) * outer[j],
					3022874, outerAlpha);
		}
		// Radial veins make it read as burnt ground, not a disc.
		for (int i = 0; i < 9; i++) {
			double angle = turn + Math.PI * 2.0 * (i + 0.6 * GreatFireballCel.hash01(c.seed, i, 123)) / 9.0;
			// Veins start at 0.55 rs and reach 1.2 to 1.7 rs, past the outer fan's largest radius
			// of rs.
			double tip = rs * (1.2 + 0.5 * GreatFireballCel.hash01(c.seed, i, 124));
			double half = rs * (0.09 + 0.06 * GreatFireballCel.hash01(c.seed, i, 125));
			double bx = ox + Math.cos(angle) * rs * 0.55, bz = oz + Math.sin(angle) * rs * 0.55;
			// The vector perpendicular to the vein direction sets the base width of 2 · half.
			double sx = -Math.sin(angle) * half, sz = Math.cos(angle) * half;
			GreatFireballCel.decalTri(c, bx + sx, y + 0.001, bz + sz, ox + Math.cos(angle) * tip,
					y + 0.001, oz + Math.sin(angle) * tip, bx - sx, y + 0.001, bz - sz,
					2628630, (int) (190f * alpha));
		}
		// The inner fan is turned half a segment from the outer one and raised 0.003, above the
		// veins.
		for (int i = 0; i < points; i++) {
			int j = (i + 1) % points;
			double a0 = turn + Math.PI * 2.0 * (i + 0.5) / points;
			double a1 = turn + Math.PI * 2.0 * (i + 1.5) / points;
			GreatFireballCel.decalTri(c, ox, y + 0.003, oz, ox + Math.cos(a0) * inner[i], y + 0.003,
					oz + Math.sin(a0) * inner[i], ox + Math.cos(a1) * inner[j], y + 0.003,
					oz + Math.sin(a1) * inner[j], 1182730, innerAlpha);
		}
	}

	// --- Helpers --------------------------------------------------------------------------------

	private static double[] sphereDir(int seed, int index, int channel) {
		// Maps the hash to heights from -0.7 to 1.0, biased upward, then caps them at 0.95. For
		// example, hash 0.5 gives 0.15.
		double y = 0.15 + 0.85 * (GreatFireballCel.hash01(seed, index, channel) * 2.0 - 1.0);
		y = Math.max(-0.92, Math.min(0.95, y));
		// The horizontal radius that makes the returned vector unit length.
		double ring = Math.sqrt(1.0 - y * y);
		double azimuth = Math.PI * 2.0 * GreatFireballCel.hash01(seed, index, channel + 1);
		return new double[] {ring * Math.cos(azimuth), y, ring * Math.sin(azimuth)};
	}

	private static double groundDrop(FireStyleVfxEntity.CustomEntity entity, double fireRadius) {
		Double cached = GROUND.get(entity);
		if (cached != null) return cached;
		Vector3d origin = entity.getOriginVec();
		// The probe runs from 0.4 on the vertical axis at the origin down through fireRadius ·
		// GROUND_REACH.
		Vector3d start = origin.func_72441_c(0, 0.4, 0);
		Vector3d end = origin.func_178786_a(0, fireRadius * GROUND_REACH, 0);
		double drop = Double.NaN;
		if (entity.field_70170_p != null) {
			BlockRayTraceResult hit = entity.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, entity));
			if (hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
				// The drop is positive when the hit lies below the origin. For example, origin
				// height 70 and hit height 68.5 give 1.5.
				drop = origin.field_72448_b - hit.func_216347_e().field_72448_b;
			}
		}
		// NaN is stored too, so an airborne blast is not probed again on later frames.
		GROUND.put(entity, drop);
		return drop;
	}

	private static final class Blast extends GreatFireballCel.Ctx {
		final int beat;
		final float beatF;
		final int seed;
		final float R;
		final float D;
		final boolean grounded;
		final double groundY;
		final double dirX, dirY, dirZ;
		final float lightTint;

		Blast(FireStyleVfxEntity.CustomEntity entity, Vector3d camera, MatrixStack stack, int packedLight,
				float partialTicks, int beat) {
			// The tier comes from GreatFireballCel.tierFor of camera.func_72433_c(), and it
			// indexes every per-tier array above (0 to 2).
			super(stack.func_227866_c_().func_227870_a_(), camera.field_72450_a, camera.field_72448_b,
					camera.field_72449_c, GreatFireballCel.tierFor(camera.func_72433_c()), 1f);
			this.beat = beat;
			// Beats 0 and 1 are the flash beats and are held on whole values. From beat 2, the
			// partial tick, bounded to [0, 1] by func_76131_a, is added for smooth motion.
			this.beatF = beat < 2 ? beat : beat + MathHelper.func_76131_a(partialTicks, 0f, 1f);
			this.seed = entity.getVisualSeed();
			this.D = entity.getRadius();
			// R is half of the entity's getRadius value, which D holds.
			this.R = D * 0.5f;
			double drop = groundDrop(entity, this.R);
			// NaN means no ground was found below the blast.
			this.grounded = drop == drop;
			// groundY is relative to the origin, so it is negative when ground lies below. For
			// example, a drop of 1.5 gives -1.5.
			this.groundY = this.grounded ? -drop : 0.0;
			Vector3d dir = entity.getEndVec().func_178788_d(entity.getOriginVec());
			double horizontal = Math.sqrt(dir.field_72450_a * dir.field_72450_a + dir.field_72449_c * dir.field_72449_c);
			// The horizontal direction is normalised on its own, so a steep shot still gives unit
			// dirX and dirZ. A near-vertical shot gives 0 for both.
			this.dirX = horizontal > 0.001 ? dir.field_72450_a / horizontal : 0.0;
			this.dirZ = horizontal > 0.001 ? dir.field_72449_c / horizontal : 0.0;
			double length = dir.func_72433_c();
			// dirY uses the full length, so it is the sine of the shot's pitch.
			this.dirY = length > 0.001 ? dir.field_72448_b / length : 0.0;
			this.lightTint = GreatFireballCel.lightTint(packedLight, partialTicks);
		}
	}
}

package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cel-shaded model for the Chidori spear.
 *
 * <p>The beam is a flat, camera-facing blade ribbon along a curved path, built from stacked
 * colour bands. It swells from the base, tapers slightly toward the neck, flares into an
 * arrowhead and ends in a star at the tip, with crackles and forks along the body. A separate
 * contact burst is drawn on a hit target.</p>
 */
@OnlyIn(Dist.CLIENT)
final class ChidoriSpearCel {
	/** Body half-width in blocks. */
	private static final double BODY_HALF = 0.125;

	/** Per-shard arc keep fraction for each step of the break animation. */
	private static final double[] DISSOLVE_KEEP = {0.80, 0.60, 0.40, 0.20};
	/** Ribbon-width multiplier for each step of the break animation. */
	private static final double[] DISSOLVE_WIDTH = {0.90, 0.72, 0.52, 0.32};

	private ChidoriSpearCel() {
	}

	// ---- world body ----------------------------------------------------------------------

	/**
	 * The spear beam in the world: blade, crackles, forks, head star and head glow, or the
	 * breaking shards while dissolving.
	 *
	 * @param seed per-cast shape seed
	 * @param state beam state (3 = dissolving)
	 * @param phaseAge time into the current beam phase
	 * @param tier requested visual quality (raised to {@link JutsuVisualBudget}'s tier)
	 */
	static void renderWorldBeam(ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, float age, int seed, int state, float phaseAge, int tier, MatrixStack stack, IRenderTypeBuffer buffers) {
		// Tier 0 is the richest and 2 the sparsest, so taking the max lets the budget only coarsen
		// the requested quality, never refine it.
		tier = Math.max(MathHelper.func_76125_a(tier, 0, 2), JutsuVisualBudget.qualityTier());
		LightningCel.Frame f = new LightningCel.Frame(stack, tier, age, seed, LightningCel.BLUE);
		drawSpear(f, path, state, phaseAge, false, buffers);
	}

	/** First-person variant of the beam, with geometry faded near the camera. */
	static void renderFirstPersonBeam(ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, float age, int seed, int state, float phaseAge, MatrixStack stack, IRenderTypeBuffer buffers) {
		// Unlike the world beam, the requested tier is not consulted here; only the budget tier
		// applies.
		LightningCel.Frame f = new LightningCel.Frame(stack, JutsuVisualBudget.qualityTier(), age, seed, LightningCel.BLUE);
		drawSpear(f, path, state, phaseAge, true, buffers);
	}

	/**
	 * The contact burst on a hit target: spikes radiating from inside the body, surface
	 * crackles and a star flash on the first beats, all shrinking as {@code fade} drops.
	 */
	static void renderContact(LivingEntity target, float age, float phaseAge, int seed, float fade, int lod, MatrixStack stack, IRenderTypeBuffer buffers) {
		lod = Math.max(MathHelper.func_76125_a(lod, 0, 2), JutsuVisualBudget.qualityTier());
		LightningCel.Frame f = new LightningCel.Frame(stack, lod, age, seed, LightningCel.BLUE);
		f.opaque(buffers);
		drawContact(f, target, phaseAge, fade, buffers);
	}

	// ---- beam body -------------------------------------------------------------------------------

	private static void drawSpear(LightningCel.Frame f, ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, int state, float phaseAge, boolean firstPerson, IRenderTypeBuffer buffers) {
		double L = path.chordLength;
		// The negated test also returns when the length is NaN.
		if (!(L > 0.02)) {
			return;
		}
		boolean dissolving = state == 3;
		boolean extending = !dissolving && phaseAge < 4.0F;
		// widen with distance so the spear stays readable far away
		double distFactor = MathHelper.func_151237_a(1.0 + (f.distance - 20.0) * 0.012, 1.0, 1.6);
		// The flicker stays in 0.88..1.12 and is re-hashed only when f.step(2) changes.
		double flicker = 0.88 + 0.24 * CelImpactKit.hash01(f.seed, f.step(2), 7);
		double half = BODY_HALF * distFactor * flicker * (extending && (f.tick % 2) == 0 ? 1.12 : 1.0);
		// 22% of the chord, kept between 0.22 and 1.5 blocks.
		double headLen = MathHelper.func_151237_a(L * 0.22, 0.22, 1.5);
		// Capped at 0.9 so the body keeps at least 10% of the path; for example, L = 3 gives
		// headLen 0.66 and headT 0.22, while L = 0.1 gives headLen 0.22 and would give headT 2.2
		// without the cap.
		double headT = Math.min(0.9, headLen / L);

		// Everything up to the head glow draws with this one state; the glow pass switches state,
		// so it must stay last.
		f.opaque(buffers); // one state for the whole spear
		int[] bands = bladeColours(f);
		double[] keeps = bladeFactors(f);

		double[] headCenter = null;
		double headRadius = 0.0;

		if (dissolving) {
			// Clamped to 0..3 because it indexes the four-entry DISSOLVE arrays; phaseAge past 4
			// keeps using the last step.
			int block = MathHelper.func_76125_a(MathHelper.func_76141_d(phaseAge), 0, 3);
			// floorMod keeps the count at 3 to 5 even for a negative seed.
			int shards = 3 + Math.floorMod(f.seed, 3);
			// irregular shard bounds as cumulative parameters
			double[] cuts = new double[shards + 1];
			cuts[0] = 0.0;
			cuts[shards] = 1.0;
			for (int s = 1; s < shards; s++) {
				// Jitter is at most ±0.2 of one shard step, so every inner cut stays within its
				// own slot and the cuts remain strictly increasing.
				double jitter = (CelImpactKit.hash01(f.seed, s, 31) - 0.5) * 0.40;
				cuts[s] = (s + jitter) / (double) shards;
			}
			int segs = f.tier == 2 ? 3 : 5;
			for (int s = 0; s < shards; s++) {
				double mid = (cuts[s] + cuts[s + 1]) * 0.5;
				// Span is half the kept length; a 0.3-long shard at step 0 keeps 0.8 of it, so
				// span is 0.12 and gaps open between shards.
				double span = (cuts[s + 1] - cuts[s]) * 0.5 * DISSOLVE_KEEP[block];
				double[] params = new double[segs + 1];
				double[] halves = new double[segs + 1];
				for (int i = 0; i <= segs; i++) {
					double t = (double) i / segs;
					params[i] = mid - span + 2.0 * span * t;
					// soften the shard ends
					double taper = Math.min(1.0, Math.min(t, 1.0 - t) * 4.0);
					halves[i] = bladeHalf(params[i], L, headLen, half) * DISSOLVE_WIDTH[block] * Math.max(0.35, taper);
				}
				halves[0] = 0.0;
				halves[segs] = 0.0;
				// The tick term re-jags the edges every tick, and s * 977 gives each shard its own
				// pattern.
				blade(f, path, params, halves, bands, keeps, firstPerson, f.seed + s * 977 + f.tick * 131);
			}
		} else {
			// For example, L = 9 gives 20 body segments at tier 0, 13 at tier 1 and 8 at tier 2,
			// each within its tier's clamp.
			int bodySegs = f.tier == 0 ? MathHelper.func_76125_a(MathHelper.func_76143_f(L / 0.45), 4, 44)
					: f.tier == 1 ? MathHelper.func_76125_a(MathHelper.func_76143_f(L / 0.70), 4, 28)
					: MathHelper.func_76125_a(MathHelper.func_76143_f(L / 1.20), 3, 14);
			int headSegs = f.tier == 2 ? 3 : 5;
			// Body points cover 0..(1 - headT) inclusive, and head points start at i = 1 so the
			// neck point is not duplicated; the last parameter is exactly 1.0.
			double[] params = new double[bodySegs + headSegs + 1];
			double[] halves = new double[params.length];
			for (int i = 0; i <= bodySegs; i++) {
				params[i] = (1.0 - headT) * i / (double) bodySegs;
			}
			for (int i = 1; i <= headSegs; i++) {
				params[bodySegs + i] = (1.0 - headT) + headT * i / (double) headSegs;
			}
			int wobbleSeed = f.seed + f.step(2) * 389;
			for (int i = 0; i < params.length; i++) {
				// gentle width wobble (up to ±10%) keeps the body "alive"
				halves[i] = bladeHalf(params[i], L, headLen, half) * (0.90 + 0.20 * CelImpactKit.hash01(wobbleSeed, i, 8));
			}
			// close the blade to a point at the tip
			halves[params.length - 1] = 0.0;
			blade(f, path, params, halves, bands, keeps, firstPerson, f.seed + f.tick * 131);

			crackles(f, path, L, headT, half, distFactor, firstPerson);
			forks(f, path, L, headT, half, distFactor, firstPerson);

			// star at the head, just past the path's end
			Vector3d tip = path.pointAt(1.0);
			Vector3d tangent = path.tangentAt(1.0);
			headCenter = new double[] {tip.field_72450_a + tangent.field_72450_a * headLen * 0.06,
					tip.field_72448_b + tangent.field_72448_b * headLen * 0.06,
					tip.field_72449_c + tangent.field_72449_c * headLen * 0.06};
			// The radius alternates between 3.0 and 1.9 half-widths each tick and grows by half
			// while extending.
			headRadius = half * ((f.tick & 1) == 0 ? 3.0 : 1.9) * (extending ? 1.5 : 1.0);
			// in first person the head star fades out near the camera
			headRadius *= firstPerson ? LightningCel.nearFade(f, headCenter, 0.6, 1.4) : 1.0;
			if (headRadius > 0.001) {
				double[][] basis = LightningCel.facing(f, headCenter);
				double spin = (f.tick & 1) * Math.PI / 4; // 0° / 45° alternation per tick
				int deep = bands.length;
				// Lifted to the band count, so the star sits in front of every blade band, with
				// the white star one lift further forward.
				LightningCel.star4(f, headCenter, basis, headRadius * 1.3, spin, f.lift * deep, f.p.edge);
				LightningCel.star4(f, headCenter, basis, headRadius, spin, f.lift * (deep + 1), f.p.white);
			}

			if (firstPerson) {
				// small star at the origin of the beam in first person
				double[] hand = new double[] {0.0, 0.0, 0.0};
				if (LightningCel.nearFade(f, hand, 0.2, 0.45) > 0.0) {
					double[][] faceB = LightningCel.facing(f, hand);
					double s = (f.tick & 1) == 0 ? 0.075 : 0.050;
					LightningCel.star4(f, hand, faceB, s * 1.3, (f.tick & 1) * Math.PI / 4, 0.0, f.p.mid);
					LightningCel.star4(f, hand, faceB, s, (f.tick & 1) * Math.PI / 4, f.lift, f.p.white);
				}
			}
		}

		// head glow pass (tiers 0 and 1)
		if (headCenter != null && headRadius > 0.001 && f.tier < 2) {
			f.glow(buffers);
			LightningCel.glowDisc(f, headCenter, headRadius * 1.7, 12, extending ? 120 : 72);
		}
	}

	/** Ribbon band colours, outermost first. */
	private static int[] bladeColours(LightningCel.Frame f) {
		// Colour and width arrays must stay equal in length and order; inner bands are narrower,
		// so the white core ends up in the middle.
		if (f.tier == 0) {
			return new int[] {f.p.edge, f.p.mid, f.p.body, f.p.white};
		}
		if (f.tier == 1) {
			return new int[] {f.p.edge, f.p.mid, f.p.white};
		}
		return new int[] {f.p.mid, f.p.white};
	}

	/** Per-band width factors paired with {@link #bladeColours}. */
	private static double[] bladeFactors(LightningCel.Frame f) {
		if (f.tier == 0) {
			return new double[] {1.0, 0.80, 0.58, 0.30};
		}
		if (f.tier == 1) {
			return new double[] {1.0, 0.74, 0.34};
		}
		return new double[] {1.0, 0.42};
	}

	/**
	 * Target half-width at path parameter t: a short swell from the base, a slight taper
	 * down to the neck, then a flared arrowhead closing to a point at the tip.
	 */
	private static double bladeHalf(double t, double L, double headLen, double half) {
		// The path parameter is treated as proportional to distance along the chord.
		double pastBase = t * L;
		// The floor avoids dividing by zero when the head covers the whole chord.
		double neck = Math.max(0.001, L - headLen);
		// base swell over the first 0.45 blocks, then a flat shaft
		double swell = pastBase < 0.45 ? 0.55 + 0.45 * (pastBase / 0.45) : 1.0;
		// slight taper along the shaft toward the neck
		double shaft = 1.0 - 0.18 * Math.min(1.0, pastBase / neck);
		double body = Math.min(swell, 1.0) * shaft;
		if (pastBase <= neck) {
			return half * body;
		}
		double uu = MathHelper.func_151237_a((pastBase - neck) / Math.max(0.001, headLen), 0.0, 1.0);
		double head = uu < 0.22 ? 1.0 + uu / 0.22 * 0.40 : 1.40 * (1.0 - (uu - 0.22) / 0.78);
		// The 0.82 matches the shaft's width at the neck, so head value 1.0 at uu = 0 joins the
		// shaft without a step; the peak at uu = 0.22 is 1.4 × 0.82 ≈ 1.15 × half, then it falls
		// linearly to 0 at the tip.
		return half * 0.82 * Math.max(0.0, head);
	}

	/** Ribbon along the curved path, sampled at the given path parameters. */
	private static void blade(LightningCel.Frame f, ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, double[] params, double[] halves, int[] bands, double[] keeps, boolean firstPerson, int jagSeed) {
		int n = params.length;
		double[][] p = new double[n][];
		for (int i = 0; i < n; i++) {
			Vector3d pt = path.pointAt(params[i]);
			p[i] = new double[] {pt.field_72450_a, pt.field_72448_b, pt.field_72449_c};
		}
		blade(f, p, halves, bands, keeps, firstPerson, jagSeed, true);
	}

	/**
	 * Camera-facing ribbon along an explicit polyline, drawn as stacked colour bands, each
	 * narrower than the one before and lifted slightly toward the camera.
	 *
	 * @param serrate jag the outermost band's edges (only when there are more than two bands)
	 */
	private static void blade(LightningCel.Frame f, double[][] p, double[] halves, int[] bands, double[] keeps, boolean firstPerson, int jagSeed, boolean serrate) {
		int n = p.length;
		if (n < 2) {
			return;
		}
		double[][] side = new double[n][];
		double[][] face = new double[n][];
		double[] widths = new double[n];
		double[] prevSide = null;
		for (int i = 0; i < n; i++) {
			// End points fall back to one-sided differences.
			double[] before = p[Math.max(0, i - 1)];
			double[] after = p[Math.min(n - 1, i + 1)];
			double[] facing = CelImpactKit.toward(f.c, p[i][0], p[i][1], p[i][2]);
			double[] tangent = LightningCel.normalize(after[0] - before[0], after[1] - before[1],
					after[2] - before[2], facing);
			double[] s = LightningCel.cross(tangent, facing);
			double mag = Math.sqrt(LightningCel.dot(s, s));
			// The side vector degenerates when the path points straight at the camera; reuse the
			// previous side, or any perpendicular for the first point.
			if (mag < 1.0e-6) {
				s = prevSide != null ? prevSide : LightningCel.perpendicular(facing);
			} else {
				s = LightningCel.scale(s, 1.0 / mag);
			}
			if (prevSide != null && LightningCel.dot(s, prevSide) < 0.0) {
				s = LightningCel.scale(s, -1.0); // keep the ribbon from twisting 180° at steep turns
			}
			side[i] = s;
			face[i] = facing;
			prevSide = s;
			// narrow the ribbon near the camera
			double fade = firstPerson ? LightningCel.nearFade(f, p[i], 0.3, 1.2)
					: LightningCel.nearFade(f, p[i], 0.3, 1.0);
			// Until the fade reaches 0, a ribbon keeps at least 30% of its width.
			widths[i] = fade <= 0.0 ? 0.0 : halves[i] * (0.3 + 0.7 * fade); // shrink, don't vanish
		}
		for (int band = 0; band < bands.length; band++) {
			double towardCam = f.lift * band;
			// Only the outer band of a ribbon with three or more bands is jagged, so tier 2 blades
			// and contact spikes stay smooth.
			boolean edge = serrate && band == 0 && bands.length > 2;
			for (int i = 0; i + 1 < n; i++) {
				double l0 = widths[i] * keeps[band], r0 = l0, l1 = widths[i + 1] * keeps[band], r1 = l1;
				// Segments with zero width at both ends, such as faded points, are skipped.
				if (l0 <= 0.0 && l1 <= 0.0) {
					continue;
				}
				if (edge) { // jagged edge, phased separately per side
					// Serration is keyed by point index, so a vertex shared by two neighbouring
					// quads gets the same width in both; channels 21 and 22 differ in parity, so
					// left and right spike on alternate segments.
					l0 *= serration(jagSeed, i, 21);
					r0 *= serration(jagSeed, i, 22);
					l1 *= serration(jagSeed, i + 1, 21);
					r1 *= serration(jagSeed, i + 1, 22);
				}
				double[] a = p[i], b = p[i + 1];
				double[] sA = side[i], sB = side[i + 1];
				double[] fA = face[i], fB = face[i + 1];
				CelImpactKit.flatQuad(f.c,
						a[0] - sA[0] * l0 + fA[0] * towardCam, a[1] - sA[1] * l0 + fA[1] * towardCam, a[2] - sA[2] * l0 + fA[2] * towardCam,
						a[0] + sA[0] * r0 + fA[0] * towardCam, a[1] + sA[1] * r0 + fA[1] * towardCam, a[2] + sA[2] * r0 + fA[2] * towardCam,
						b[0] + sB[0] * r1 + fB[0] * towardCam, b[1] + sB[1] * r1 + fB[1] * towardCam, b[2] + sB[2] * r1 + fB[2] * towardCam,
						b[0] - sB[0] * l1 + fB[0] * towardCam, b[1] - sB[1] * l1 + fB[1] * towardCam, b[2] - sB[2] * l1 + fB[2] * towardCam, bands[band]);
			}
		}
	}

	/** Per-segment edge width multiplier: alternate segments spike out, the rest stay near full width. */
	private static double serration(int seed, int segment, int channel) {
		// Spiking segments widen to 1.12..1.57; the rest stay at 0.96..1.06.
		boolean bite = ((segment + channel) & 1) == 0;
		return bite ? 1.12 + 0.45 * CelImpactKit.hash01(seed, segment, channel)
				: 0.96 + 0.10 * CelImpactKit.hash01(seed, segment, channel);
	}

	/** Short crackle arcs wrapping around the blade; fewer at lower quality tiers. */
	private static void crackles(LightningCel.Frame f, ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, double L, double headT, double half, double distFactor, boolean firstPerson) {
		int count = f.tier == 0 ? 3 : (f.tier == 1 ? 2 : 1);
		int seed = f.seed + f.tick * 7919;
		int[] colours = f.tier == 0 ? new int[] {f.p.edge, f.p.white} : new int[] {f.p.mid, f.p.white};
		double[] keeps = new double[] {2.4, 1.0};
		for (int c = 0; c < count; c++) {
			double aT = 0.04 + 0.70 * CelImpactKit.hash01(seed, c, 41);
			// The crackle starts between 0.04 and 0.74 and runs 1.2 to 4.0 blocks, converted to a
			// parameter by dividing by L; it stops before the middle of the head, and is dropped
			// if that leaves no length.
			double bT = Math.min(1.0 - headT * 0.5, aT + (1.2 + 2.8 * CelImpactKit.hash01(seed, c, 42)) / L);
			if (bT <= aT + 0.001) {
				continue;
			}
			int segs = 5;
			double[][] poly = new double[segs + 1][];
			for (int s = 0; s <= segs; s++) {
				double t = aT + (bT - aT) * s / (double) segs;
				Vector3d onCurve = path.pointAt(t);
				Vector3d tan = path.tangentAt(t);
				// crackle rides around the body's perimeter, not its center
				double[] side = LightningCel.perpendicular(new double[] {tan.field_72450_a, tan.field_72448_b, tan.field_72449_c});
				double[] side2 = LightningCel.cross(new double[] {tan.field_72450_a, tan.field_72448_b, tan.field_72449_c}, side);
				double ang = Math.PI * 2 * CelImpactKit.hash01(seed, c * 16 + s, 43);
				// inner points sit outside the body half-width
				boolean end = s == 0 || s == segs; // ends land inside the body
				// End points sit at half the half-width, inside the blade; inner points sit at
				// 1.15 to 2.05 half-widths.
				double r = half * (end ? 0.5 : 1.15 + 0.9 * CelImpactKit.hash01(seed, c * 16 + s, 44));
				double cx = Math.cos(ang) * r, cy = Math.sin(ang) * r;
				poly[s] = new double[] {onCurve.field_72450_a + side[0] * cx + side2[0] * cy,
						onCurve.field_72448_b + side[1] * cx + side2[1] * cy,
						onCurve.field_72449_c + side[2] * cx + side2[2] * cy};
			}
			// A crackle whose start is faded near the camera is dropped whole.
			if (firstPerson && LightningCel.nearFade(f, poly[0], 0.6, 1.4) < 0.5) {
				continue;
			}
			LightningCel.bands(f, poly, 0.016 * distFactor, colours, keeps, 0.4);
		}
	}

	/** Bolts forking off the blade's flanks; none at the lowest tier. */
	private static void forks(LightningCel.Frame f, ChidoriSpearJutsuEntityRenderer.CurvedBeamPath path, double L, double headT, double half, double distFactor, boolean firstPerson) {
		int count = f.tier == 0 ? 4 : (f.tier == 1 ? 2 : 0);
		int seed = f.seed + f.tick * 6151;
		int[] colours = f.tier == 0 ? new int[] {f.p.edge, f.p.pale} : new int[] {f.p.mid, f.p.white};
		double[] keeps = new double[] {2.4, 1.0};
		for (int k = 0; k < count; k++) {
			// Forks start between 0.08 and 0.92 - headT, and so never start on the head.
			double t = 0.08 + (0.92 - headT) * CelImpactKit.hash01(seed, k, 51);
			Vector3d onCurve = path.pointAt(t);
			Vector3d tan = path.tangentAt(t);
			double[] tangent = new double[] {tan.field_72450_a, tan.field_72448_b, tan.field_72449_c};
			double[] side = LightningCel.perpendicular(tangent);
			double[] side2 = LightningCel.cross(tangent, side);
			double ang = Math.PI * 2 * CelImpactKit.hash01(seed, k, 52);
			double[] outward = new double[] {side[0] * Math.cos(ang) + side2[0] * Math.sin(ang),
					side[1] * Math.cos(ang) + side2[1] * Math.sin(ang),
					side[2] * Math.cos(ang) + side2[2] * Math.sin(ang)};
			double[] point = new double[] {onCurve.field_72450_a + outward[0] * half * 0.8,
					onCurve.field_72448_b + outward[1] * half * 0.8,
					onCurve.field_72449_c + outward[2] * half * 0.8};
			if (firstPerson && LightningCel.nearFade(f, point, 0.6, 1.4) < 0.5) {
				continue;
			}
			// Each fork leans forward along the beam as well as outward.
			double[] dir = LightningCel.normalize(tangent[0] * 0.7 + outward[0], tangent[1] * 0.7 + outward[1],
					tangent[2] * 0.7 + outward[2], outward);
			// A fork is never longer than 30% of the chord.
			double len = Math.min(L * 0.30, 0.35 + 0.7 * CelImpactKit.hash01(seed, k, 53));
			LightningCel.bolt(f, point, dir, len, seed + k * 31, 0.014 * distFactor, colours, keeps,
					CelImpactKit.hash01(seed, k, 54) < 0.35);
		}
	}

	// ---- contact impact star ---------------------------------------------------------------------

	private static void drawContact(LightningCel.Frame f, LivingEntity target, float phaseAge, float fade, IRenderTypeBuffer buffers) {
		// Minimum sizes keep the burst visible on very small targets.
		double width = Math.max(0.42, target.func_213311_cf());
		double height = Math.max(0.9, target.func_213302_cg());
		double[] center = new double[] {0.0, height * 0.55, 0.0};
		int beat = MathHelper.func_76141_d(phaseAge);
		// fade steps the burst size down in quarters: 1.0, 0.75, 0.5, then 0.28.
		double shrink = fade > 0.75F ? 1.0 : (fade > 0.5F ? 0.75 : (fade > 0.25F ? 0.5 : 0.28));
		// camera is close to the burst center
		boolean firstPerson = LightningCel.nearFade(f, center, 0.90, 2.0) < 0.5;
		// widths scale with target height
		double shortness = height / 1.8;

		// spikes radiate from inside the body
		int spikes = f.tier == 0 ? 7 : (f.tier == 1 ? 4 : 2);
		double boot = beat <= 0 ? 0.55 : 1.0; // shorter spikes on the first beat
		int[] bands = f.tier == 2 ? new int[] {f.p.mid, f.p.white}
				: new int[] {f.p.edge, f.p.mid, f.p.white};
		double[] keeps = f.tier == 2 ? new double[] {1.0, 0.42} : new double[] {1.0, 0.70, 0.32};
		// random base angle per cast
		double spin = 2.0 * Math.PI * CelImpactKit.hash01(f.seed, 0, 60);
		for (int i = 0; i < spikes; i++) {
			// Each spike is jittered by at most 0.6 of its angular slot, so the spikes keep their
			// order around the ring.
			double a = spin + 2.0 * Math.PI * (i + 0.6 * CelImpactKit.hash01(f.seed, i, 61)) / spikes;
			// Elevation runs from -0.45 to 0.60 rad, so more spikes point upward.
			double e = -0.45 + 1.05 * CelImpactKit.hash01(f.seed, i, 62);
			double ce = Math.cos(e);
			double[] dir = new double[] {Math.cos(a) * ce, Math.sin(e), Math.sin(a) * ce};
			double length = height * (0.60 + 0.80 * CelImpactKit.hash01(f.seed, i, 63)) * boot * shrink;
			double startInset = width * 0.12;
			double[] start = LightningCel.add(center, dir, startInset);
			double[] end = LightningCel.add(start, dir, length);
			// Spikes passing within 0.7 blocks of the camera are skipped.
			if (firstPerson && segmentDistance(f, start, end) < 0.7) {
				continue;
			}
			// Width shrinks less than length; at shrink 0.28 the width is still 0.48 of full.
			double baseHalf = 0.055 * shortness * Math.min(1.0, shrink + 0.2);
			// widest just past the base, tapering to a point
			double[] ts = new double[] {0.0, 0.15, 0.6, 1.0};
			double[] sc = new double[] {0.55, 1.0, 0.6, 0.0};
			double[][] poly = new double[ts.length][];
			double[] halves = new double[ts.length];
			for (int s = 0; s < ts.length; s++) {
				poly[s] = LightningCel.add(start, dir, length * ts[s]);
				halves[s] = baseHalf * sc[s];
			}
			// Near-camera handling here is done by the distance check above, so the ribbon's
			// first-person fade stays off.
			blade(f, poly, halves, bands, keeps, false, f.seed + i, false);
		}

		// bright crackles over the body surface (one line at tier 2, two otherwise)
		if (!firstPerson) {
			int fork = f.step(2);
			int lines = f.tier == 2 ? 1 : 2;
			for (int c = 0; c < lines; c++) {
				// Both ends share a seed but use different channels; the pair is re-drawn only
				// when f.step(2) changes.
				double[] a = bodyPoint(f.seed + fork * 97, c * 2, width, height);
				double[] b = bodyPoint(f.seed + fork * 97, c * 2 + 1, width, height);
				double d = Math.sqrt(LightningCel.sq(b[0] - a[0], b[1] - a[1], b[2] - a[2]));
				// The jag amplitude is 18% of the endpoint distance.
				double[][] poly = LightningCel.path(a, b, 5, f.seed * 3 + c + fork * 53, d * 0.18);
				LightningCel.bands(f, poly, 0.020 * shortness * shrink, new int[] {f.p.edge, f.p.white},
						new double[] {2.4, 1.0}, 0.3);
			}
		}

		// star flash at the center on the first two beats
		if (!firstPerson && beat <= 1) {
			double[][] b = LightningCel.facing(f, center);
			double radius = Math.max(0.38, width) * 0.9;
			double turn = CelImpactKit.hash01(f.seed, 0, 64) * Math.PI; // random per cast
			if (beat == 0) {
				// 8-point star: outer silhouette, bright inner star and a core disc
				LightningCel.starPolygon(f, center, b, radius * 1.12, radius * 0.5, 8, turn, 0.0, f.p.edge, f.seed);
				LightningCel.starPolygon(f, center, b, radius, radius * 0.42, 8, turn, f.lift, f.p.white, f.seed);
				LightningCel.disc(f, center, b, radius * 0.28, 14, f.lift * 2.0, f.p.white);
			} else {
				LightningCel.starPolygon(f, center, b, radius * 0.95, radius * 0.45, 8, turn, 0.0, f.p.edge, f.seed + 1);
				LightningCel.starPolygon(f, center, b, radius * 0.82, radius * 0.38, 8, turn, f.lift, f.p.mid, f.seed + 1);
				LightningCel.starPolygon(f, center, b, radius * 0.42, radius * 0.20, 6, turn + 0.3, f.lift * 2.0, f.p.white, f.seed + 1);
			}
		}

		if (!firstPerson && beat == 0 && f.tier == 0) {
			// glow on the first beat at the highest tier
			f.glow(buffers);
			LightningCel.glowDisc(f, center, Math.max(0.38, width) * 1.5, 14, 90);
		}
	}

	/** Deterministic point on a ring around the target's body at a hashed height. */
	private static double[] bodyPoint(int seed, int channel, double width, double height) {
		double ang = Math.PI * 2 * CelImpactKit.hash01(seed, channel, 70);
		double rx = width * (0.42 + 0.18 * CelImpactKit.hash01(seed, channel, 71));
		double y = height * (0.18 + 0.68 * CelImpactKit.hash01(seed, channel, 72));
		return new double[] {Math.cos(ang) * rx, y, Math.sin(ang) * rx};
	}

	/** Distance from the camera to the segment from a to b. */
	private static double segmentDistance(LightningCel.Frame f, double[] a, double[] b) {
		double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
		double vx = f.c.camX - a[0], vy = f.c.camY - a[1], vz = f.c.camZ - a[2];
		double dd = LightningCel.dot(new double[] {ux, uy, uz}, new double[] {ux, uy, uz});
		// This projects the camera onto the segment and clamps it to the ends; a zero-length
		// segment measures from a.
		double t = dd < 1.0e-9 ? 0.0 : MathHelper.func_151237_a(LightningCel.dot(new double[] {vx, vy, vz}, new double[] {ux, uy, uz}) / dd, 0.0, 1.0);
		return Math.sqrt(LightningCel.sq(vx - ux * t, vy - uy * t, vz - uz * t));
	}
}

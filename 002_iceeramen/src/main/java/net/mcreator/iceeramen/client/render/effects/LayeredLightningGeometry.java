/*
 * Builds and draws procedural lightning bolts as stacks of camera-facing ribbon quads, with every
 * shape and timing value computed from a seed and the animation age the caller supplies. buildPath
 * lays out a polyline from start to end whose interior points are pushed sideways by hashed
 * offsets that crossfade between topology frames on each clock's refresh period. drawPath walks
 * its segments, applies the head/tail window and optional travelling gap, and draws each visible
 * segment as three palette layers through drawCameraFacingRibbon and addQuad. drawDominantSurge
 * adds a dimmer afterimage one tick behind and an optional depth-core ribbon. No state is kept
 * between calls; all randomness comes from the mix hash.
 */
package net.mcreator.iceeramen.client.render.effects;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;

/**
 * Procedural layered lightning geometry. All timing is derived from the
 * animation age passed in by the caller.
 */
public final class LayeredLightningGeometry {
	/**
	 * Ticks in one surge cycle; surgeProgress wraps the offset age modulo this, so progress runs
	 * from 0 up to just below 1 every ten ticks.
	 */
	public static final int DOMINANT_SURGE_TICKS = 10;
	/**
	 * Visible surge window as a fraction of the bolt; with head 0.75 the tail sits at 0.75 - 0.58
	 * = 0.17.
	 */
	public static final float DOMINANT_TRAIL_FRACTION = 0.58F;

	/**
	 * Topology roles, each with its own refresh period.
	 */
	public enum TopologyClock {
		/**
		 * Each role picks its refresh period in topologyRefreshTicks and its jitter size in
		 * jitterAmplitude; only MAJOR also layers a FINE offset on top.
		 */
		MAJOR, FINE, CROSS;
	}

	/**
	 * Packed light written on every vertex in place of any light the caller holds.
	 */
	private static final int FULL_LIGHT = 15728880;

	private LayeredLightningGeometry() {
	}

	/**
	 * Head 1 and trail 0 make every segment visible at the given alpha, with the NORMAL palette.
	 */
	public static void drawNormalBolt(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float width,
			int seed, int segments, float animationTime, float alpha, TopologyClock clock) {
		drawPath(stack, builder, null, start, end, width, seed, segments, animationTime, alpha, clock, Palette.NORMAL, 1F, 0F,
				false);
	}

	/**
	 * Like drawNormalBolt, but isTravelingGap hides one or two moving segments.
	 */
	public static void drawGappedBolt(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float width,
			int seed, int segments, float animationTime, float alpha, TopologyClock clock) {
		drawPath(stack, builder, null, start, end, width, seed, segments, animationTime, alpha, clock, Palette.NORMAL, 1F, 0F,
				true);
	}

	/**
	 * Renders a travelling energy surge: a faint afterimage of the previous tick's
	 * surge, then the current surge with an optional depth-tested core.
	 */
	public static LightningPath drawDominantSurge(MatrixStack stack, IVertexBuilder additive,
			IVertexBuilder optionalDepthCore, Vector3d start, Vector3d end, float width, int seed, int segments,
			float animationTime, float alpha) {
		float progress = surgeProgress(animationTime, seed);
		// One tick earlier means a tenth of a cycle behind; across a wrap (current near 0,
		// previous near 0.9) the afterimage sits at the far end.
		float previousProgress = surgeProgress(animationTime - 1F, seed);
		// Afterimage: a changed seed gives it its own shape; drawn first at 92% width and 24%
		// alpha, with no depth core.
		drawPath(stack, additive, null, start, end, width * 0.92F, seed ^ 0x394A4D57, segments, animationTime - 1F,
				alpha * 0.24F, TopologyClock.MAJOR, Palette.DOMINANT, previousProgress, DOMINANT_TRAIL_FRACTION, false);
		// The returned path is the current surge's, not the afterimage's.
		return drawPath(stack, additive, optionalDepthCore, start, end, width, seed, segments, animationTime, alpha,
				TopologyClock.MAJOR, Palette.DOMINANT, progress, DOMINANT_TRAIL_FRACTION, false);
	}

	/**
	 * Returns the built path even when nothing is drawn, and a single-point path when the bolt is
	 * too short, too thin or has no segments.
	 */
	private static LightningPath drawPath(MatrixStack stack, IVertexBuilder builder, IVertexBuilder depthCore,
			Vector3d start, Vector3d end, float width, int seed, int segments, float animationTime, float alpha,
			TopologyClock clock, Palette palette, float head, float trail, boolean travelingGap) {
		Vector3d delta = end.func_178788_d(start);
		if (delta.func_189985_c() < 1.0E-6 || width <= 0.0005F || segments < 1)
			return LightningPath.empty(start);
		LightningPath path = buildPath(start, end, seed, segments, animationTime, clock);
		if (alpha <= 0.003F || head <= 0F)
			return path;
		// Example: head 0.75, trail 0.58 gives tail 0.17; with trail 0 the tail is simply head,
		// and the trail checks below are skipped.
		float tail = Math.max(0F, head - trail);
		for (int i = 1; i <= segments; ++i) {
			float endFraction = i / (float) segments;
			Vector3d a = path.getPoint(i - 1);
			Vector3d b = path.getPoint(i);
			// Segments are tested at their midpoint: with 10 segments, segment 3 has center 0.25
			// and end 0.3.
			float center = (i - 0.5F) / segments;
			float visibleAlpha = alpha;
			boolean visible = center <= head;
			// Same example, segment 3: softTail = 0.08 / 0.197 ≈ 0.41 fades in the tail end,
			// headLuminance = 0.3 + 0.7 · (1 − 0.5 / 0.58) ≈ 0.40 keeps at least 30% brightness
			// away from the head, so alpha is scaled by ≈ 0.16. The max(0.001) guards stop
			// division by zero.
			if (trail > 0F) {
				visible &= endFraction > tail;
				float softTail = clamp01((center - tail) / Math.max(0.001F, trail * 0.34F));
				float headLuminance = 0.30F + 0.70F * clamp01(1F - (head - center) / Math.max(0.001F, trail));
				visibleAlpha *= softTail * headLuminance;
			}
			// Gap indices are zero-based segment numbers, hence i - 1.
			if (travelingGap && isTravelingGap(i - 1, segments, animationTime, seed))
				visible = false;
			if (visible) {
				drawPaletteSegment(stack, builder, a, b, width, visibleAlpha, palette);
				// The thin near-white core goes into the second buffer and only for the dominant
				// palette.
				if (depthCore != null && palette == Palette.DOMINANT)
					drawCameraFacingRibbon(stack, depthCore, a, b, width * 0.22F, 252, 255, 255, alphaInt(visibleAlpha * 225F));
			}
		}
		return path;
	}

	/**
	 * Builds the deterministic polyline. Interior points are displaced by a macro
	 * offset and, for the MAJOR clock, an additional fine offset, each crossfaded
	 * over its own refresh clock and tapered towards both ends.
	 */
	public static LightningPath buildPath(Vector3d start, Vector3d end, int seed, int segments, float animationTime,
			TopologyClock clock) {
		Vector3d delta = end.func_178788_d(start);
		if (segments < 1 || delta.func_189985_c() < 1.0E-8)
			return LightningPath.empty(start);
		Vector3d axis = delta.func_72432_b();
		// Near-vertical bolts (|y| > 0.82) cross with X instead of Y so the cross product never
		// nears zero length.
		Vector3d side = Math.abs(axis.field_72448_b) > 0.82 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		side = safeNormalize(axis.func_72431_c(side), new Vector3d(1, 0, 0));
		// side and up are unit vectors perpendicular to the bolt and to each other, spanning the
		// plane points are displaced in.
		Vector3d up = safeNormalize(side.func_72431_c(axis), new Vector3d(0, 1, 0));

		double macroScale = jitterAmplitude(delta.func_72433_c(), clock);
		double fineScale = clock == TopologyClock.MAJOR ? jitterAmplitude(delta.func_72433_c(), TopologyClock.FINE) : 0D;
		List<Vector3d> points = new ArrayList<>(segments + 1);
		points.add(start);
		for (int i = 1; i <= segments; ++i) {
			float fraction = i / (float) segments;
			// envelope is 0 at both ends and 1 mid-bolt; with 4 segments, point 1 gets sin(π/4) ≈
			// 0.71 of its offset and point 2 the full offset.
			double envelope = Math.sin(Math.PI * fraction);
			Vector3d point = start.func_178787_e(delta.func_186678_a(fraction));
			// The last point stays exactly at end and point 0 is start, giving segments + 1
			// points.
			if (i < segments) {
				CompositeOffset offset = sampleCompositeOffset(seed, i, animationTime, clock);
				double sideOffset = offset.macro.side * macroScale + offset.fine.side * fineScale;
				double upOffset = offset.macro.up * macroScale + offset.fine.up * fineScale;
				point = point.func_178787_e(side.func_186678_a(sideOffset * envelope))
						.func_178787_e(up.func_186678_a(upOffset * envelope));
			}
			points.add(point);
		}
		return new LightningPath(points);
	}

	/**
	 * Three nested ribbons per segment: wide dim outer glow, middle band, narrow near-white core;
	 * DOMINANT is wider at each layer.
	 */
	private static void drawPaletteSegment(MatrixStack stack, IVertexBuilder builder, Vector3d a, Vector3d b,
			float width, float alpha, Palette palette) {
		if (palette == Palette.DOMINANT) {
			drawCameraFacingRibbon(stack, builder, a, b, width * 3.45F, 47, 174, 255, alphaInt(alpha * 104F));
			drawCameraFacingRibbon(stack, builder, a, b, width * 1.70F, 119, 221, 255, alphaInt(alpha * 232F));
			drawCameraFacingRibbon(stack, builder, a, b, width * 0.68F, 249, 255, 255, alphaInt(alpha * 255F));
		} else {
			drawCameraFacingRibbon(stack, builder, a, b, width * 3.20F, 65, 184, 255, alphaInt(alpha * 88F));
			drawCameraFacingRibbon(stack, builder, a, b, width * 1.45F, 143, 224, 255, alphaInt(alpha * 205F));
			drawCameraFacingRibbon(stack, builder, a, b, width * 0.48F, 239, 253, 255, alphaInt(alpha * 255F));
		}
	}

	/**
	 * Draws a camera-facing quad around the given center, rotated in screen space
	 * by the given roll angle.
	 */
	public static void drawBillboard(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfWidth,
			float halfHeight, float rollDegrees, int red, int green, int blue, int alpha) {
		// Zero alpha or a near-zero size draws nothing.
		if (alpha <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F)
			return;
		// The pose matrix is copied and inverted; if it cannot be inverted no quad is drawn.
		Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
		if (!inverse.func_226600_c_())
			return;
		Vector4f cameraRight = cameraAxis(1F, 0F, inverse);
		Vector4f cameraUp = cameraAxis(0F, 1F, inverse);
		Vector3d right = safeNormalize(new Vector3d(cameraRight.func_195910_a(), cameraRight.func_195913_b(),
				cameraRight.func_195914_c()), new Vector3d(1, 0, 0));
		Vector3d up = safeNormalize(new Vector3d(cameraUp.func_195910_a(), cameraUp.func_195913_b(),
				cameraUp.func_195914_c()), new Vector3d(0, 1, 0));
		// Roll rotates the screen right/up pair in their own plane; at 90 degrees rightOffset
		// points along up and upOffset along −right.
		double radians = Math.toRadians(rollDegrees);
		Vector3d rightOffset = right.func_186678_a(Math.cos(radians)).func_178787_e(up.func_186678_a(Math.sin(radians)))
				.func_186678_a(halfWidth);
		Vector3d upOffset = up.func_186678_a(Math.cos(radians)).func_178787_e(right.func_186678_a(-Math.sin(radians)))
				.func_186678_a(halfHeight);
		addQuad(stack, builder, center.func_178788_d(rightOffset).func_178788_d(upOffset),
				center.func_178787_e(rightOffset).func_178788_d(upOffset),
				center.func_178787_e(rightOffset).func_178787_e(upOffset),
				center.func_178788_d(rightOffset).func_178787_e(upOffset), red, green, blue, alpha,
				safeNormalize(right.func_72431_c(up), new Vector3d(0, 0, 1)));
	}

	public static int topologyRefreshTicks(int seed, TopologyClock clock) {
		// Multiplication binds before ^, so MAJOR (ordinal 0) hashes the bare seed.
		int hash = mix(seed ^ clock.ordinal() * 0x632BE5AB);
		// Periods fixed per seed: FINE 2–3 ticks, CROSS 3–4, MAJOR 5–7.
		if (clock == TopologyClock.FINE)
			return 2 + Math.floorMod(hash, 2);
		if (clock == TopologyClock.CROSS)
			return 3 + Math.floorMod(hash, 2);
		return 5 + Math.floorMod(hash, 3);
	}

	/**
	 * Topology frame index for a fractional animation age; negative ages count as
	 * zero.
	 */
	public static int topologyFrame(int seed, float animationTime, TopologyClock clock) {
		return (int) Math.floor(Math.max(0F, animationTime) / (float) topologyRefreshTicks(seed, clock));
	}

	/**
	 * Crossfade weight inside the current frame: period 5, age 12.5 gives frame 2 and
	 * smoothstep(0.5) = 0.5; age 11.25 gives smoothstep(0.25) ≈ 0.16.
	 */
	public static float topologyBlend(int seed, float animationTime, TopologyClock clock) {
		int period = topologyRefreshTicks(seed, clock);
		float clampedTime = Math.max(0F, animationTime);
		int frame = (int) Math.floor(clampedTime / (float) period);
		return smoothstep((clampedTime - frame * period) / period);
	}

	public static MorphOffset sampleMorphOffset(int seed, int controlPoint, float animationTime, TopologyClock clock) {
		int frame = topologyFrame(seed, animationTime, clock);
		float blend = topologyBlend(seed, animationTime, clock);
		// Per-clock salts keep the three clocks' random streams apart for the same seed and
		// control point.
		int controlHash = clock == TopologyClock.FINE ? 0x18B7A43D
				: clock == TopologyClock.CROSS ? 0x4C9E53A1 : 0x2C1B3C6D;
		// Blending this frame's value toward the next frame's means the offset reaches the next
		// frame's start value just as the frame index steps, so motion has no jump.
		double side0 = randomSigned(seed, controlPoint, frame, controlHash);
		double side1 = randomSigned(seed, controlPoint, frame + 1, controlHash);
		double up0 = randomSigned(seed, controlPoint, frame, controlHash ^ 0x297A2D39);
		double up1 = randomSigned(seed, controlPoint, frame + 1, controlHash ^ 0x297A2D39);
		return new MorphOffset(lerp(side0, side1, blend), lerp(up0, up1, blend));
	}

	public static CompositeOffset sampleCompositeOffset(int seed, int controlPoint, float animationTime,
			TopologyClock clock) {
		MorphOffset macro = sampleMorphOffset(seed, controlPoint, animationTime, clock);
		// The fine layer uses a changed seed and FINE's faster period; other clocks get a zero
		// fine offset.
		MorphOffset fine = clock == TopologyClock.MAJOR
				? sampleMorphOffset(seed ^ 0x073D9A51, controlPoint, animationTime, TopologyClock.FINE)
				: new MorphOffset(0D, 0D);
		return new CompositeOffset(macro, fine);
	}

	public static float surgeProgress(float animationTime, int seed) {
		// The seeded start offset is 0 to 9 ticks; e.g. age 13.5 with offset 4 gives 17.5 % 10 =
		// 7.5, so progress 0.75.
		return (Math.max(0F, animationTime
				+ Math.floorMod(mix(seed ^ 0x4CF5AD43), DOMINANT_SURGE_TICKS)) % DOMINANT_SURGE_TICKS)
				/ DOMINANT_SURGE_TICKS;
	}

	/**
	 * A gap that travels along the bolt at a fixed speed from a seeded start
	 * segment; bolts with at least seven segments get a two-segment gap.
	 */
	public static boolean isTravelingGap(int segmentIndex, int segments, float animationTime, int seed) {
		// Two or fewer segments never get a gap.
		if (segments <= 2)
			return false;
		// The gap advances 0.72 segments per tick from a seeded start: 8 segments, age 10, offset
		// 3 gives floor(7.2) + 3 = 10, mod 8 = 2.
		int head = Math.floorMod((int) Math.floor(Math.max(0F, animationTime) * 0.72F)
				+ Math.floorMod(mix(seed), segments), segments);
		// That example hides segments 2 and 3; the second segment wraps to 0 when the head is the
		// last one.
		return segmentIndex == head || (segments >= 7 && segmentIndex == (head + 1) % segments);
	}

	/**
	 * Offset size grows with bolt length but is clamped: MAJOR length 1 gives 0.18, length 4 hits
	 * the 0.34 cap, length 0.1 rises to the 0.045 floor.
	 */
	private static double jitterAmplitude(double length, TopologyClock clock) {
		if (clock == TopologyClock.FINE)
			return clamp(length * 0.085D, 0.012D, 0.105D);
		if (clock == TopologyClock.CROSS)
			return clamp(length * 0.115D, 0.020D, 0.180D);
		return clamp(length * 0.180D, 0.045D, 0.340D);
	}

	private static Vector4f cameraAxis(float x, float y, Matrix4f inverseView) {
		// w is 0, so only rotation applies and translation is ignored. The inverse pose already
		// holds the camera's view rotation, so it alone takes the screen axis into local space.
		Vector4f axis = new Vector4f(x, y, 0F, 0F);
		axis.func_229372_a_(inverseView);
		return axis;
	}

	private static void drawCameraFacingRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d a,
			Vector3d b, float halfWidth, int red, int green, int blue, int alpha) {
		Vector3d delta = b.func_178788_d(a);
		if (delta.func_189985_c() < 1.0E-7 || halfWidth <= 0.0005F || alpha <= 0)
			return;
		// If the pose cannot be inverted, world X and Y stand in for the camera axes.
		Matrix4f inverseView = stack.func_227866_c_().func_227870_a_().func_226601_d_();
		Vector3d right = new Vector3d(1, 0, 0), up = new Vector3d(0, 1, 0);
		if (inverseView.func_226600_c_()) {
			Vector4f cameraRight = cameraAxis(1F, 0F, inverseView);
			Vector4f cameraUp = cameraAxis(0F, 1F, inverseView);
			right = new Vector3d(cameraRight.func_195910_a(), cameraRight.func_195913_b(),
					cameraRight.func_195914_c());
			up = new Vector3d(cameraUp.func_195910_a(), cameraUp.func_195913_b(), cameraUp.func_195914_c());
		}
		// Project the camera right axis onto the plane perpendicular to the segment;
		// fall back to the camera up axis when the segment is parallel to it.
		Vector3d direction = delta.func_72432_b();
		Vector3d cameraRight = right.func_178788_d(direction.func_186678_a(right.func_72430_b(direction)));
		if (cameraRight.func_189985_c() < 1.0E-6)
			cameraRight = up.func_178788_d(direction.func_186678_a(up.func_72430_b(direction)));
		// side is halfWidth long, so the ribbon spans 2 · halfWidth across.
		Vector3d side = safeNormalize(cameraRight, new Vector3d(1, 0, 0)).func_186678_a(halfWidth);
		Vector3d normal = safeNormalize(direction.func_72431_c(side), new Vector3d(0, 1, 0));
		addQuad(stack, builder, a.func_178788_d(side), b.func_178788_d(side), b.func_178787_e(side),
				a.func_178787_e(side), red, green, blue, alpha, normal);
	}

	private static void addQuad(MatrixStack stack, IVertexBuilder builder, Vector3d a, Vector3d b,
			Vector3d c, Vector3d d, int red, int green, int blue, int alpha, Vector3d normal) {
		// Vertices go a, b, c, d with UVs (0,1), (1,1), (1,0), (0,0), in the corner order callers
		// pass.
		MatrixStack.Entry pose = stack.func_227866_c_();
		Matrix4f positionMatrix = pose.func_227870_a_();
		Matrix3f normalMatrix = pose.func_227872_b_();
		vertex(builder, positionMatrix, normalMatrix, a, 0F, 1F, red, green, blue, alpha, normal);
		vertex(builder, positionMatrix, normalMatrix, b, 1F, 1F, red, green, blue, alpha, normal);
		vertex(builder, positionMatrix, normalMatrix, c, 1F, 0F, red, green, blue, alpha, normal);
		vertex(builder, positionMatrix, normalMatrix, d, 0F, 0F, red, green, blue, alpha, normal);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f positionMatrix, Matrix3f normalMatrix,
			Vector3d position, float u, float v, int red, int green, int blue, int alpha, Vector3d normal) {
		// Position goes through the pose matrix and the normal through its normal matrix; elements
		// are chained position, colour, texture, overlay, light, normal, then the vertex is ended.
		builder.func_227888_a_(positionMatrix, (float) position.field_72450_a, (float) position.field_72448_b,
				(float) position.field_72449_c).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b,
						(float) normal.field_72449_c)
				.func_181675_d();
	}

	private static double randomSigned(int seed, int controlPoint, int frame, int salt) {
		// Distinct multipliers spread control point and frame before hashing, so neighbouring
		// indices give unrelated values.
		int mixed = mix(seed ^ controlPoint * 0x9E3779B9 ^ frame * 0x85EBCA6B ^ salt);
		// The low 24 bits (0 to 16777215) divided by 8388607.5 give 0 to 2, so the result lies in
		// [-1, 1].
		return ((mixed & 0xFFFFFF) / 8388607.5D) - 1D;
	}

	private static int alphaInt(float alpha) {
		// Rounds and clamps to a colour byte: 1.2 × 255 ≈ 306 becomes 255, negatives become 0.
		return Math.max(0, Math.min(255, Math.round(alpha)));
	}

	private static float smoothstep(float value) {
		float x = clamp01(value);
		// Cubic ease with zero slope at 0 and 1, so crossfades start and end without a jump in
		// speed.
		return x * x * (3F - 2F * x);
	}

	private static float clamp01(float value) {
		return Math.max(0F, Math.min(1F, value));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double lerp(double a, double b, float t) {
		return a + (b - a) * t;
	}

	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		// Null or near-zero vectors give the normalized fallback instead of a degenerate
		// direction.
		return value == null || value.func_189985_c() < 1.0E-8 ? fallback.func_72432_b() : value.func_72432_b();
	}

	/**
	 * Deterministic integer hash: xor-shifts and odd multipliers spread every input bit, so
	 * consecutive seeds give unrelated outputs.
	 */
	private static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		return value ^ (value >>> 16);
	}

	private enum Palette {
		NORMAL, DOMINANT;
	}

	public static final class MorphOffset {
		/**
		 * Each component lies in [-1, 1] before jitterAmplitude scales it.
		 */
		private final double side;
		private final double up;

		private MorphOffset(double side, double up) {
			this.side = side;
			this.up = up;
		}

		public double getSide() {
			return side;
		}

		public double getUp() {
			return up;
		}
	}

	public static final class CompositeOffset {
		private final MorphOffset macro;
		/**
		 * Zero for non-MAJOR clocks.
		 */
		private final MorphOffset fine;

		private CompositeOffset(MorphOffset macro, MorphOffset fine) {
			this.macro = macro;
			this.fine = fine;
		}

		public MorphOffset getMacro() {
			return macro;
		}

		public MorphOffset getFine() {
			return fine;
		}
	}

	/**
	 * Immutable polyline returned by {@link #buildPath}.
	 */
	public static final class LightningPath {
		private final List<Vector3d> points;

		private LightningPath(List<Vector3d> points) {
			// The input is copied before wrapping, so later changes to the caller's list do not
			// reach the path.
			this.points = Collections.unmodifiableList(new ArrayList<>(points));
		}

		private static LightningPath empty(Vector3d start) {
			// One point means zero segments, so visiblePointIndex returns -1.
			return new LightningPath(Collections.singletonList(start));
		}

		public int getPointCount() {
			return points.size();
		}

		public Vector3d getPoint(int index) {
			return points.get(index);
		}

		public List<Vector3d> getPoints() {
			return points;
		}

		/**
		 * Picks a seeded point index, excluding the root, within the visible
		 * head/tail window. Returns -1 if no point is visible.
		 */
		public int visiblePointIndex(float progress, float tail, int seed) {
			int segments = points.size() - 1;
			if (segments < 1 || progress <= 0F)
				return -1;
			float tailProgress = Math.max(0F, progress - Math.max(0F, tail));
			// Example: 10 segments, progress 0.75, tail 0.58 gives tailProgress 0.17, minimum
			// floor(1.7) + 1 = 2, maximum floor(7.5) = 7, so a seeded index from 2 to 7.
			int minimum = Math.max(1, (int) Math.floor(tailProgress * segments) + 1);
			int maximum = Math.min(segments, (int) Math.floor(progress * segments));
			if (maximum < minimum)
				return -1;
			return minimum + Math.floorMod(mix(seed), maximum - minimum + 1);
		}
	}
}

/*
 * Collision geometry for a Wood Arm that sweeps through targets within one tick. The broadphase
 * boxes bound the search. revealedCurveSweep turns the arm's growing curve into straight
 * CurveSegment pieces tagged with path and sweep progress, and nearestHit or nearestCurveHit pick
 * the earliest target those pieces touch. Curve points come from WoodArmBranchGeometry.point, so
 * segments built with a given seed and branch index follow that same branch path. Targets are
 * moved back along their per-tick motion, so a fast body is tested where it was during the sweep
 * and not only where it ends.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

final class WoodArmSweepGeometry {
	private WoodArmSweepGeometry() {}

	/**
	 * Returns the box spanning the straight segment, grown on every side by radius plus
	 * targetMotion so a target moving up to that far in the tick is not missed. For example, start
	 * (0,0,0), end (4,0,0), radius 0.5 and motion 1 give (-1.5,-1.5,-1.5) to (5.5,1.5,1.5).
	 * Negative or non-finite sizes throw.
	 */
	static AxisAlignedBB broadphase(Vector3d start, Vector3d end, double radius, double targetMotion) {
		if (start == null || end == null || !Double.isFinite(radius) || radius < 0.0
				|| !Double.isFinite(targetMotion) || targetMotion < 0.0) {
			throw new IllegalArgumentException("Wood Arm broadphase geometry is incomplete or invalid.");
		}
		return new AxisAlignedBB(start, end).func_186662_g(radius + targetMotion);
	}

	static AxisAlignedBB curveBroadphase(Vector3d start, Vector3d previousEnd, Vector3d nextEnd,
			double maxCurveOffset, double radius, double targetMotion) {
		if (!isFinite(start) || !isFinite(previousEnd) || !isFinite(nextEnd)
				|| !Double.isFinite(maxCurveOffset) || maxCurveOffset < 0.0
				|| !Double.isFinite(radius) || radius < 0.0
				|| !Double.isFinite(targetMotion) || targetMotion < 0.0) {
			throw new IllegalArgumentException("Wood Arm curve broadphase geometry is incomplete or invalid.");
		}
		// Unions the chord boxes to the previous and next ends, then also grows by maxCurveOffset,
		// since the curve can bow away from its straight chord by up to that amount.
		return new AxisAlignedBB(start, previousEnd).func_111270_a(new AxisAlignedBB(start, nextEnd))
				.func_186662_g(maxCurveOffset + radius + targetMotion);
	}

	/**
	 * Builds segments in this order: one advancing-tip segment, then the old revealed curve at
	 * sweep time 0 (only if something was already revealed), then the new revealed curve at sweep
	 * time 1, then connectors between old and new points. With samples 4 and previousReveal 0.5
	 * the old curve is sampled at 0.125, 0.25, 0.375 and 0.5, giving 13 segments; with
	 * previousReveal 0 there are only 5. Requires 0 <= previousReveal <= nextReveal <= 1.
	 */
	static List<CurveSegment> revealedCurveSweep(Vector3d start, Vector3d previousEnd, Vector3d nextEnd, int seed,
			int branchIndex, double previousReveal, double nextReveal, int samples) {
		if (!isFinite(start) || !isFinite(previousEnd) || !isFinite(nextEnd)
				|| !Double.isFinite(previousReveal) || !Double.isFinite(nextReveal)
				|| previousReveal < 0.0 || previousReveal > 1.0 || nextReveal < previousReveal
				|| nextReveal > 1.0 || samples <= 0) {
			throw new IllegalArgumentException("Wood Arm revealed curve sweep is incomplete or invalid.");
		}

		// Capacity is the tip segment plus at most samples segments for each of the three sampled
		// passes.
		List<CurveSegment> segments = new ArrayList<>(1 + samples + samples * 2);
		Vector3d previousTip = WoodArmBranchGeometry.point(start, previousEnd, seed, branchIndex, previousReveal);
		Vector3d nextTip = WoodArmBranchGeometry.point(start, nextEnd, seed, branchIndex, nextReveal);
		// The advancing tip moves from the old revealed tip to the new one over the whole tick.
		segments.add(new CurveSegment(previousTip, nextTip, previousReveal, nextReveal, 0.0, 1.0, true));

		Vector3d oldStart = start;
		double oldStartProgress = 0.0;
		if (previousReveal > 0.0) {
			for (int i = 1; i <= samples; i++) {
				double progress = previousReveal * i / samples;
				// The old revealed curve is placed at the start of the tick.
				Vector3d oldEnd = WoodArmBranchGeometry.point(start, previousEnd, seed, branchIndex, progress);
				segments.add(new CurveSegment(oldStart, oldEnd, oldStartProgress, progress, 0.0, 0.0, false));
				oldStart = oldEnd;
				oldStartProgress = progress;
			}
		}
		Vector3d newStart = start;
		double newStartProgress = 0.0;
		for (int i = 1; i <= samples; i++) {
			// Samples the path toward nextEnd up to nextReveal, with every piece fixed at sweep
			// time 1, the end of the tick.
			double progress = nextReveal * i / samples;
			Vector3d newEnd = WoodArmBranchGeometry.point(start, nextEnd, seed, branchIndex, progress);
			segments.add(new CurveSegment(newStart, newEnd, newStartProgress, progress, 1.0, 1.0, false));
			newStart = newEnd;
			newStartProgress = progress;
		}
		// Connectors span sweep 0 to 1, covering the ground the already-revealed part passes
		// through as its end moves from previousEnd to nextEnd.
		if (previousReveal > 0.0) {
			// Connect each old sample point to the new point at the same path progress.
			for (int i = 1; i <= samples; i++) {
				double progress = previousReveal * i / samples;
				Vector3d oldPoint = WoodArmBranchGeometry.point(start, previousEnd, seed, branchIndex, progress);
				Vector3d newPoint = WoodArmBranchGeometry.point(start, nextEnd, seed, branchIndex, progress);
				segments.add(new CurveSegment(oldPoint, newPoint, progress, progress, 0.0, 1.0, false));
			}
		}
		return Collections.unmodifiableList(segments);
	}

	/**
	 * Returns the target hit nearest to the segment start, testing each target's box
	 * widened over its motion and by the radius.
	 */
	static <T> Hit<T> nearestHit(List<T> targets, Function<T, AxisAlignedBB> boxFor,
			Function<T, Vector3d> motionFor, Vector3d start, Vector3d end, double radius) {
		if (targets == null || boxFor == null || motionFor == null || start == null || end == null
				|| !Double.isFinite(radius) || radius < 0.0) {
			throw new IllegalArgumentException("Wood Arm sweep geometry is incomplete or invalid.");
		}
		T bestTarget = null;
		Vector3d bestPoint = null;
		// Distances are squared. The bound sits just past the squared segment length, so any clip
		// on the segment, including the end itself, qualifies.
		double bestDistance = start.func_72436_e(end) + 1.0E-3;
		for (T target : targets) {
			if (target == null) {
				continue;
			}
			AxisAlignedBB currentBox = boxFor.apply(target);
			Vector3d motion = motionFor.apply(target);
			if (currentBox == null) {
				continue;
			}
			if (motion == null) {
				// A null motion is treated as a still target.
				motion = Vector3d.field_186680_a;
			}
			// Build a conservative fixed slice from the body's start and end positions.
			AxisAlignedBB sweptBox = currentBox.func_111270_a(currentBox.func_191194_a(motion.func_186678_a(-1.0)))
					.func_186662_g(radius);
			// If the start is inside the swept box, the hit is at distance 0. If only the end is
			// inside, the hit is the ray entry point, falling back to the end. Otherwise it is the
			// ray-box intersection, if there is one.
			Optional<Vector3d> clip = sweptBox.func_72318_a(start) ? Optional.of(start)
					: sweptBox.func_72318_a(end) ? Optional.of(sweptBox.func_216365_b(start, end).orElse(end))
					: sweptBox.func_216365_b(start, end);
			if (!clip.isPresent()) {
				continue;
			}
			double distance = start.func_72436_e(clip.get());
			// The strict comparison keeps the earlier target in list order when two hits are
			// equally near.
			if (distance < bestDistance) {
				bestDistance = distance;
				bestTarget = target;
				bestPoint = clip.get();
			}
		}
		return bestTarget == null ? null : new Hit<>(bestTarget, bestPoint == null ? end : bestPoint);
	}

	static <T> CurveHit<T> nearestCurveHit(List<T> targets, Function<T, AxisAlignedBB> boxFor,
			Function<T, Vector3d> motionFor, List<CurveSegment> segments, double radius) {
		// Uses the whole tick as the target-motion slice.
		return nearestCurveHit(targets, boxFor, motionFor, segments, radius, 0.0, 1.0);
	}

	/**
	 * Tests the revealed curve segments against each target moving by its motion over the
	 * given slice of the tick, and returns the earliest hit in sweep time.
	 */
	static <T> CurveHit<T> nearestCurveHit(List<T> targets,
			Function<T, AxisAlignedBB> currentBoxFor, Function<T, Vector3d> motionFor,
			List<CurveSegment> segments, double radius, double tickStart, double tickEnd) {
		if (segments == null) {
			throw new IllegalArgumentException("Wood Arm curve sweep segments are required.");
		}
		// Slice bounds must lie in [0,1] with tickEnd >= tickStart.
		if (!isUnit(tickStart) || !isUnit(tickEnd) || tickEnd < tickStart) {
			throw new IllegalArgumentException("Wood Arm target-motion slice is invalid.");
		}
		CurveHit<T> best = null;
		for (int index = 0; index < segments.size(); index++) {
			CurveSegment segment = segments.get(index);
			if (segment == null) {
				continue;
			}
			for (T target : targets) {
				if (target == null) {
					continue;
				}
				AxisAlignedBB currentBox = currentBoxFor.apply(target);
				Vector3d displacement = motionFor.apply(target);
				if (currentBox == null) {
					continue;
				}
				// A non-finite displacement is treated as zero here, as well as a null one.
				if (!isFinite(displacement)) {
					displacement = Vector3d.field_186680_a;
				}
				// Maps segment sweep times into the slice. With slice 0.5..1, a segment spanning
				// sweep 0..1 covers tick times 0.5..1.
				double startTicks = MathHelper.func_219803_d(segment.startSweepProgress, tickStart, tickEnd);
				double endTicks = MathHelper.func_219803_d(segment.endSweepProgress, tickStart, tickEnd);
				// The current box is where the target ends the tick. Shifting it by
				// displacement*(startTicks-1) places it where it was at startTicks, so for
				// startTicks 0 it moves back by the whole displacement.
				AxisAlignedBB box = currentBox
						.func_191194_a(displacement.func_186678_a(startTicks - 1.0)).func_186662_g(radius);
				// The box stays put and the segment end is shifted against the target's motion
				// over the segment's time span, which tests the segment in the target's frame. For
				// example, displacement (1,0,0) over a full span pulls the end back by 1 in x.
				Vector3d sliceEnd = segment.end
						.func_178788_d(displacement.func_186678_a(endTicks - startTicks));
				Optional<Vector3d> clip = box.func_72318_a(segment.start)
						? Optional.of(segment.start)
						: box.func_72318_a(sliceEnd)
								? Optional.of(box.func_216365_b(segment.start, sliceEnd).orElse(sliceEnd))
								: box.func_216365_b(segment.start, sliceEnd);
				if (!clip.isPresent()) {
					continue;
				}
				// The clip's distance ratio along the shifted ray gives a fraction, which is then
				// applied to the real segment. For example, a shifted ray of length 4 with the
				// clip 1 from the start gives fraction 0.25. A near-zero span yields fraction 0.
				double span = segment.start.func_72436_e(sliceEnd);
				double fraction = span < 1.0E-12 ? 0.0 : MathHelper.func_151237_a(
						Math.sqrt(segment.start.func_72436_e(clip.get()) / span), 0.0, 1.0);
				Vector3d point = segment.start.func_178787_e(
						segment.end.func_178788_d(segment.start).func_186678_a(fraction));
				CurveHit<T> candidate = new CurveHit<>(target, point,
						segment.pathProgressAt(fraction), segment.sweepProgressAt(fraction), index,
						segment.advancingTip);
				// Sweep time decides first; path progress and segment order break ties.
				if (best == null || candidate.sweepProgress < best.sweepProgress - 1.0E-9
						|| Math.abs(candidate.sweepProgress - best.sweepProgress) <= 1.0E-9
								&& (candidate.pathProgress < best.pathProgress - 1.0E-9
										|| Math.abs(candidate.pathProgress - best.pathProgress) <= 1.0E-9
												&& candidate.segmentIndex < best.segmentIndex)) {
					best = candidate;
				}
			}
		}
		return best;
	}

	private static boolean isFinite(Vector3d v) {
		return v != null && Double.isFinite(v.field_72450_a) && Double.isFinite(v.field_72448_b)
				&& Double.isFinite(v.field_72449_c);
	}

	/**
	 * Straight piece of the sampled arm that carries path progress (how far along the branch) and
	 * sweep progress (when in the tick, 0 at start and 1 at end) at each end. Values in between
	 * are linear in the fraction along the piece. advancingTip marks the piece traced by the
	 * growing tip.
	 */
	static final class CurveSegment {
		private final Vector3d start;
		private final Vector3d end;
		private final double startPathProgress;
		private final double endPathProgress;
		private final double startSweepProgress;
		private final double endSweepProgress;
		private final boolean advancingTip;

		CurveSegment(Vector3d start, Vector3d end, double startPath, double endPath,
				double startSweep, double endSweep, boolean advancingTip) {
			// Points must be finite and all four progress values must lie in [0,1].
			if (!isFinite(start) || !isFinite(end)
					|| !isUnit(startPath) || !isUnit(endPath)
					|| !isUnit(startSweep) || !isUnit(endSweep)) {
				throw new IllegalArgumentException("Wood Arm curve segment is incomplete or invalid.");
			}
			this.start = start;
			this.end = end;
			this.startPathProgress = startPath;
			this.endPathProgress = endPath;
			this.startSweepProgress = startSweep;
			this.endSweepProgress = endSweep;
			this.advancingTip = advancingTip;
		}

		Vector3d getStart() {
			return start;
		}

		Vector3d getEnd() {
			return end;
		}

		boolean isAdvancingTip() {
			return advancingTip;
		}

		/**
		 * Uses the distance ratio from start rather than a projection, so an off-line point still
		 * yields a value clamped to [0,1]. This is the same formula nearestCurveHit uses for its
		 * fraction.
		 */
		double fractionAt(Vector3d point) {
			double span = start.func_72436_e(end);
			return span < 1.0E-12 ? 0.0 : MathHelper.func_151237_a(Math.sqrt(start.func_72436_e(point) / span), 0.0, 1.0);
		}

		/**
		 * Clamps before interpolating, so out-of-range fractions give the end values.
		 */
		double pathProgressAt(double fraction) {
			fraction = MathHelper.func_151237_a(fraction, 0.0, 1.0);
			return MathHelper.func_219803_d(fraction, startPathProgress, endPathProgress);
		}

		double sweepProgressAt(double fraction) {
			fraction = MathHelper.func_151237_a(fraction, 0.0, 1.0);
			return MathHelper.func_219803_d(fraction, startSweepProgress, endSweepProgress);
		}

		/** Returns a copy ending at the given point, with its progress values cut at the fraction. */
		CurveSegment cappedAt(double fraction, Vector3d newEnd) {
			fraction = MathHelper.func_151237_a(fraction, 0.0, 1.0);
			return new CurveSegment(start, newEnd, startPathProgress, pathProgressAt(fraction),
					startSweepProgress, sweepProgressAt(fraction), advancingTip);
		}
	}

	/**
	 * Earliest hit on a curve. Its position lies on the unshifted segment, its progress values are
	 * interpolated at the hit fraction, and segmentIndex indexes the list that was searched.
	 */
	static final class CurveHit<T> {
		private final T target;
		private final Vector3d position;
		private final double pathProgress;
		private final double sweepProgress;
		private final int segmentIndex;
		private final boolean advancingTip;

		private CurveHit(T target, Vector3d position, double pathProgress, double sweepProgress,
				int segmentIndex, boolean advancingTip) {
			this.target = target;
			this.position = position;
			this.pathProgress = pathProgress;
			this.sweepProgress = sweepProgress;
			this.segmentIndex = segmentIndex;
			this.advancingTip = advancingTip;
		}

		T getTarget() {
			return target;
		}

		Vector3d getPosition() {
			return position;
		}

		double getPathProgress() {
			return pathProgress;
		}

		double getSweepProgress() {
			return sweepProgress;
		}

		int getSegmentIndex() {
			return segmentIndex;
		}

		boolean isAdvancingTip() {
			return advancingTip;
		}
	}

	/**
	 * Closed range [0,1]; NaN and infinities fail.
	 */
	private static boolean isUnit(double progress) {
		return Double.isFinite(progress) && progress >= 0.0 && progress <= 1.0;
	}

	/**
	 * Result of nearestHit: the target and the first point on the segment inside that target's
	 * grown swept box.
	 */
	static final class Hit<T> {
		private final T target;
		private final Vector3d position;

		private Hit(T target, Vector3d position) {
			this.target = target;
			this.position = position;
		}

		T getTarget() {
			return target;
		}

		Vector3d getPosition() {
			return position;
		}
	}
}

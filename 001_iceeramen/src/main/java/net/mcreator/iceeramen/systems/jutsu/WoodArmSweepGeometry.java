/*
 * Finds which candidate a straight arm segment strikes first. broadphase returns one box around
 * the whole segment, widened by the sweep radius plus a margin for target movement, for a coarse
 * candidate query. nearestHit then tests each candidate against a swept box and keeps the one
 * whose hit point lies closest to the segment start. Candidates, their boxes and their motion come
 * through accessor functions, so any target type can be used.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Broad-phase and swept-volume targeting for a Wood Arm segment.
 */
final class WoodArmSweepGeometry {
	private WoodArmSweepGeometry() {
	}

	/**
	 * Throws on a null endpoint or on a negative or non-finite radius or allowance; a zero radius
	 * is accepted and yields the plain endpoint box.
	 */
	static AxisAlignedBB broadphase(
			Vector3d segmentStart,
			Vector3d segmentEnd,
			double sweepRadius,
			double targetMotionAllowance
	) {
		if (segmentStart == null
				|| segmentEnd == null
				|| !Double.isFinite(sweepRadius)
				|| sweepRadius < 0.0D
				|| !Double.isFinite(targetMotionAllowance)
				|| targetMotionAllowance < 0.0D) {
			throw new IllegalArgumentException("Wood Arm broadphase geometry is incomplete or invalid.");
		}
		return new AxisAlignedBB(segmentStart, segmentEnd)
				.func_186662_g(sweepRadius + targetMotionAllowance);
	}

	static <T> Hit<T> nearestHit(
			List<T> candidates,
			Function<T, AxisAlignedBB> boxOf,
			Function<T, Vector3d> motionOf,
			Vector3d segmentStart,
			Vector3d segmentEnd,
			double sweepRadius
	) {
		if (candidates == null
				|| boxOf == null
				|| motionOf == null
				|| segmentStart == null
				|| segmentEnd == null
				|| !Double.isFinite(sweepRadius)
				|| sweepRadius < 0.0D) {
			throw new IllegalArgumentException("Wood Arm sweep geometry is incomplete or invalid.");
		}
		T bestTarget = null;
		Vector3d bestPosition = null;
		// Squared segment length plus a small margin, so with the strict comparison below a hit
		// exactly at the segment end still counts; a 4-block segment gives 16.001.
		double bestDistance = segmentStart.func_72436_e(segmentEnd) + 0.001D;
		for (T candidate : candidates) {
			if (candidate == null) {
				continue;
			}
			AxisAlignedBB currentBox = boxOf.apply(candidate);
			Vector3d targetMotion = motionOf.apply(candidate);
			if (currentBox == null) {
				continue;
			}
			if (targetMotion == null) {
				// Null motion is treated as standing still, so the hit box is just the current box
				// widened.
				targetMotion = Vector3d.field_186680_a;
			}
			// Cover both the current box and where it was one motion step ago
			AxisAlignedBB hitBox = currentBox.func_111270_a(currentBox.func_191194_a(targetMotion.func_186678_a(-1.0D)))
					.func_186662_g(sweepRadius);
			// If the start already lies inside, that point is the hit without tracing; an end inside
			// is traced back to its entry point. A target overlapping the start thus scores zero and wins.
			Optional<Vector3d> trace = hitBox.func_72318_a(segmentStart)
					? Optional.of(segmentStart)
					: hitBox.func_72318_a(segmentEnd)
					? Optional.of(hitBox.func_216365_b(segmentStart, segmentEnd).orElse(segmentEnd))
					: hitBox.func_216365_b(segmentStart, segmentEnd);
			if (!trace.isPresent()) {
				continue;
			}
			double distance = segmentStart.func_72436_e(trace.get());
			// Strict less-than keeps the earlier candidate on equal distance, so list order breaks
			// ties.
			if (distance < bestDistance) {
				bestDistance = distance;
				bestTarget = candidate;
				bestPosition = trace.get();
			}
		}
		// Null when no candidate was hit.
		return bestTarget == null
				? null
				: new Hit<>(bestTarget, bestPosition == null ? segmentEnd : bestPosition);
	}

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

/*
 * Classifies how a view ray locks onto one entity. The result is DIRECT when the ray enters the
 * hitbox before any block, and ASSISTED when a visible aim point lies inside a view cone and
 * within ray length. Otherwise it is MISS. The direct test reuses NamikazeKunaiSweepGeometry.
 * LockScore's natural order puts DIRECT before ASSISTED before MISS, so sorting candidates puts
 * the best lock first. Ties fall back to entity id and then UUID text, so the order stays
 * deterministic.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class NamikazeKunaiTargetingGeometry
{
	private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0e-8D;

	private NamikazeKunaiTargetingGeometry()
	{
	}

	enum LockKind
	{
		DIRECT,
		ASSISTED,
		MISS
	}

	static LockScore score(Vector3d rayStart, Vector3d rayEnd,
			Vector3d viewDirection, AxisAlignedBB normalHitbox,
			Vector3d aimPoint, double maxViewLockAngleDegrees,
			double blockFraction, boolean aimPointVisible, int entityId,
			UUID entityUuid)
	{
		// The cone half-angle must lie in [0, 90) degrees, so its cosine is positive.
		if (!isFinite(rayStart) || !isFinite(rayEnd)
				|| !isFinite(viewDirection) || normalHitbox == null
				|| !isFinite(aimPoint)
				|| !Double.isFinite(maxViewLockAngleDegrees)
				|| maxViewLockAngleDegrees < 0.0D
				|| maxViewLockAngleDegrees >= 90.0D)
			return LockScore.miss(entityId, entityUuid);

		// An expansion of zero tests the exact hitbox.
		double directFraction = NamikazeKunaiSweepGeometry
				.firstIntersectionFraction(rayStart, rayEnd, normalHitbox, 0.0D);
		// A block fraction outside [0, 1], such as infinity, counts as no block, so any hit on the
		// entity wins.
		if (NamikazeKunaiSweepGeometry.entityIsBeforeBlock(directFraction,
				blockFraction))
			return LockScore.direct(directFraction, entityId, entityUuid);

		// An angle of zero disables the assisted lock.
		if (!aimPointVisible || maxViewLockAngleDegrees == 0.0D)
			return LockScore.miss(entityId, entityUuid);

		double directionLengthSquared = viewDirection.func_189985_c();
		double rayLengthSquared =
				rayEnd.func_178788_d(rayStart).func_189985_c();
		Vector3d offset = aimPoint.func_178788_d(rayStart);
		double distanceSquared = offset.func_189985_c();
		if (!Double.isFinite(directionLengthSquared)
				|| directionLengthSquared < MIN_DIRECTION_LENGTH_SQUARED
				|| !Double.isFinite(rayLengthSquared)
				|| rayLengthSquared < MIN_DIRECTION_LENGTH_SQUARED
				|| !Double.isFinite(distanceSquared))
			return LockScore.miss(entityId, entityUuid);

		double directionLength = Math.sqrt(directionLengthSquared);
		// This is the aim point's distance along the view direction, normalised by the direction's
		// length.
		double projectedDistance =
				offset.func_72430_b(viewDirection) / directionLength;
		// Alignment is the cosine of the angle between the view and the aim point. An aim point at
		// the ray start counts as perfectly aligned.
		double alignment = distanceSquared < MIN_DIRECTION_LENGTH_SQUARED
				? 1.0D
				: projectedDistance / Math.sqrt(distanceSquared);
		// For example, a 10° limit requires an alignment of about 0.985.
		double minimumAlignment =
				Math.cos(Math.toRadians(maxViewLockAngleDegrees));
		// A point is rejected if it is behind the viewer, beyond the ray's reach, or outside the
		// cone.
		if (!Double.isFinite(projectedDistance) || !Double.isFinite(alignment)
				|| projectedDistance < 0.0D
				|| projectedDistance > Math.sqrt(rayLengthSquared)
				|| distanceSquared > rayLengthSquared
				|| alignment < minimumAlignment)
			return LockScore.miss(entityId, entityUuid);
		return LockScore.assisted(alignment, projectedDistance, entityId,
				entityUuid);
	}

	private static boolean isFinite(Vector3d value)
	{
		return value != null && Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
	}

	static final class LockScore implements Comparable<LockScore>
	{
		private final LockKind kind;
		private final double entryFraction;
		private final double alignment;
		private final double projectedDistance;
		private final int entityId;
		private final UUID entityUuid;

		private LockScore(LockKind kind, double entryFraction,
				double alignment, double projectedDistance, int entityId,
				UUID entityUuid)
		{
			this.kind = kind;
			this.entryFraction = entryFraction;
			this.alignment = alignment;
			this.projectedDistance = projectedDistance;
			this.entityId = entityId;
			this.entityUuid = entityUuid;
		}

		static LockScore direct(double entryFraction, int entityId,
				UUID entityUuid)
		{
			// The unused fields get values that would rank worst if compared, although the
			// comparison only reads them within the matching kind.
			return new LockScore(LockKind.DIRECT, entryFraction,
					Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
					entityId, entityUuid);
		}

		static LockScore assisted(double alignment,
				double projectedDistance, int entityId, UUID entityUuid)
		{
			return new LockScore(LockKind.ASSISTED, Double.POSITIVE_INFINITY,
					alignment, projectedDistance, entityId, entityUuid);
		}

		static LockScore miss(int entityId, UUID entityUuid)
		{
			return new LockScore(LockKind.MISS, Double.POSITIVE_INFINITY,
					Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
					entityId, entityUuid);
		}

		boolean isLock()
		{
			return kind != LockKind.MISS;
		}

		LockKind getKind()
		{
			return kind;
		}

		double getEntryFraction()
		{
			return entryFraction;
		}

		double getAlignment()
		{
			return alignment;
		}

		double getProjectedDistance()
		{
			return projectedDistance;
		}

		@Override
		public int compareTo(LockScore other)
		{
			// A null other sorts after this score.
			if (other == null)
				return -1;
			// The ordinal order is DIRECT, ASSISTED, MISS, so lower ordinals sort first.
			int kindOrder = Integer.compare(kind.ordinal(), other.kind.ordinal());
			if (kindOrder != 0)
				return kindOrder;
			if (kind == LockKind.DIRECT)
			{
				int entry = Double.compare(entryFraction, other.entryFraction);
				if (entry != 0)
					return entry;
			}
			else if (kind == LockKind.ASSISTED)
			{
				// The arguments are reversed so that higher alignment sorts first, and among equal
				// alignments the nearer projection wins.
				int alignmentOrder =
						Double.compare(other.alignment, alignment);
				if (alignmentOrder != 0)
					return alignmentOrder;
				int distance = Double.compare(projectedDistance,
						other.projectedDistance);
				if (distance != 0)
					return distance;
			}
			// Equal scores fall back to entity id and then UUID text, so the result does not
			// depend on input order.
			int id = Integer.compare(entityId, other.entityId);
			if (id != 0)
				return id;
			String left = entityUuid == null ? "" : entityUuid.toString();
			String right = other.entityUuid == null ? ""
					: other.entityUuid.toString();
			return left.compareTo(right);
		}
	}
}

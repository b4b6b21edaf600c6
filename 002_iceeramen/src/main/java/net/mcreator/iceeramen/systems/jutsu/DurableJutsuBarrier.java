package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Barriers that take damage directly and cannot be dispelled by any element. */
public interface DurableJutsuBarrier extends ElementalJutsuEntity {
	boolean isDurableBarrierDamageActive();

	AxisAlignedBB getDurableBarrierSearchBounds();

	/** Whether a tapered damage beam touches the barrier. */
	boolean intersectsDamageBeam(Vector3d beamStart, Vector3d beamEnd,
			double beamStartRadius, double beamEndRadius);

	boolean attackDurableBarrier(DamageSource source, float amount);

	/**
	 * Returns false for every element, so damage through attackDurableBarrier is the way these
	 * barriers are weakened.
	 */
	@Override
	default boolean canBeDispelledBy(ElementalJutsuEntity.Element element) {
		return false;
	}
}

package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** A tailed beast bomb projectile that can report flight and be detonated without dealing damage. */
public interface TailedBeastBombProjectile {
	/**
	 * Whether the bomb is still travelling.
	 */
	boolean isInFlight();

	boolean detonateWithoutDamage(Vector3d position);
}

/*
 * Builds the entity damage source for legendary weapon attacks, checking both arguments before the
 * superclass constructor runs: a null or blank type, or a null owner, throws
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.minecraft.entity.Entity;
import net.minecraft.util.EntityDamageSource;

/**
 * Entity damage source for legendary weapon attacks. Requires a non-blank
 * damage type and an owning entity.
 */
final class LegendaryWeaponDamageSource extends EntityDamageSource {
	LegendaryWeaponDamageSource(String damageType, Entity owner) {
		// The checks are static helpers because nothing else can run before super. The type is
		// checked first, so the owner error message always names a valid type.
		super(requireType(damageType), requireOwner(owner, damageType));
	}

	private static String requireType(String damageType) {
		if (damageType == null || damageType.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Legendary weapon damage requires a damage type."
			);
		}
		return damageType;
	}

	private static Entity requireOwner(Entity owner, String damageType) {
		if (owner == null) {
			throw new IllegalArgumentException(
					"Legendary weapon damage "
							+ damageType
							+ " requires an owner."
			);
		}
		return owner;
	}
}

/*
 * Carries an origin point alongside one damage call on the current thread. attack installs the
 * entity, source and origin, runs the action and then restores whatever record was there before.
 * get returns the origin only to code that asks about that exact source and entity.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.BooleanSupplier;

import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;

public final class WoodLockingWallDamageOrigin {
	private static final ThreadLocal<Impact> CURRENT = new ThreadLocal<>();

	private WoodLockingWallDamageOrigin() {}

	public static Vector3d get(DamageSource source, Entity entity) {
		Impact impact = CURRENT.get();
		// References are compared with == rather than equals, so a different DamageSource
		// instance, or any call outside attack, gets null.
		return impact != null && impact.source == source && impact.entity == entity ? impact.origin : null;
	}

	public static boolean attack(Entity entity, DamageSource source, Vector3d origin, BooleanSupplier action) {
		Impact previous = CURRENT.get();
		CURRENT.set(new Impact(entity, source, origin));
		try {
			return action.getAsBoolean();
		} finally {
			// Restoring the previous record lets nested calls unwind correctly, and removing it
			// when there was none leaves no value on the thread.
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	private static final class Impact {
		private final Entity entity;
		private final DamageSource source;
		private final Vector3d origin;

		private Impact(Entity entity, DamageSource source, Vector3d origin) {
			this.entity = entity;
			this.source = source;
			this.origin = origin;
		}
	}
}

/*
 * Contract for jutsu projectiles that report an owner and can be sent in a new direction at a
 * requested speed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

public interface RedirectableJutsuProjectile {
	Entity getJutsuProjectileOwner();

	boolean redirectJutsuProjectile(LivingEntity requester, Vector3d direction, double speed);
}

/*
 * Removes jutsu entities on the server when they are too old, are heading for a position outside
 * the world border or in an unloaded area, or have lost a live owner. Every path also consults
 * three sweep interceptors over the segment being travelled. A null, removed or worldless entity
 * returns true at once. A return of true tells the caller to stop processing the entity. Callers
 * choose the segment: the next-tick position, the entity's own position, or explicit start and end
 * points.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/** Common authoritative maximum-life and destination checks for Jutsu server entities. */
public final class JutsuProjectileLifecycle {
	/**
	 * This is the lifetime in ticks for most entities here; Uzumaki chains with a non-empty
	 * sealing beast id get 1660 instead.
	 */
	static final int HARD_TTL_TICKS = 600;
	private JutsuProjectileLifecycle() {}

	public static boolean removeIfInvalid(Entity entity) {
		// The destination is the position plus the current motion, which is where the entity will
		// be next tick. A null entity returns true here, so the lines after it never see null.
		if (removeIfExpiredOrDestinationInvalid(entity, entity == null ? null : entity.func_213303_ch(),
				entity == null ? null : entity.func_213303_ch().func_178787_e(entity.func_213322_ci()))) return true;
		if (entity.field_70170_p.field_72995_K) return false;
		// Projectiles get a grace period before the owner check: removal can happen only from tick
		// 5 onward. Non-projectiles are never removed here for lacking an owner.
		if (entity.field_70173_aa < 5 || !(entity instanceof ProjectileEntity projectile)) return false;
		if (JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) != null) return false;
		entity.func_70106_y();
		return true;
	}

	/**
	 * With no destination given, the entity's own position is checked, so only its current block's
	 * border and loading matter.
	 */
	public static boolean removeIfInvalid(Entity entity, Entity intendedOwner) {
		return removeIfInvalid(entity, intendedOwner,
				entity == null ? null : entity.func_213303_ch());
	}

	public static boolean removeIfInvalid(Entity entity, Entity intendedOwner, Vector3d destination) {
		if (removeIfExpiredOrDestinationInvalid(entity, entity == null ? null : entity.func_213303_ch(),
				destination)) return true;
		if (entity.field_70170_p.field_72995_K) return false;
		// The entity is kept while intendedOwner resolves as live in this world; otherwise it is
		// removed.
		if (JutsuOwnerLifecycle.getLiveOwner(entity.field_70170_p, intendedOwner) != null) return false;
		entity.func_70106_y();
		return true;
	}

	public static boolean removeIfDestinationInvalid(Entity entity, Vector3d destination) {
		return removeIfExpiredOrDestinationInvalid(entity, entity == null ? null : entity.func_213303_ch(),
				destination);
	}

	public static boolean removeIfDestinationInvalid(Entity entity, Vector3d segmentStart, Vector3d destination) {
		return removeIfExpiredOrDestinationInvalid(entity, segmentStart, destination);
	}

	public static boolean removeIfDestinationUnavailable(Entity entity, Vector3d destination) {
		return removeIfExpiredOrDestinationUnavailable(entity, destination);
	}

	private static boolean removeIfExpiredOrDestinationInvalid(Entity entity, Vector3d segmentStart, Vector3d destination) {
		// Age and destination are checked first, so an expired entity is removed before any
		// interceptor sees it.
		if (removeIfExpiredOrDestinationUnavailable(entity, destination)) return true;
		// Each interceptor checks the whole segment from its start to the destination.
		if (PretaChakraAbsorptionSystem.interceptProjectileSweep(entity, segmentStart, destination)) return true;
		if (entity.field_70170_p instanceof ServerWorld world
				&& DeepForestAreaControlSystem.blockHostileProjectileSweep(world, entity, segmentStart, destination)) return true;
		return KamuiRift.interceptProjectileSweep(entity, segmentStart, destination);
	}

	private static boolean removeIfExpiredOrDestinationUnavailable(Entity entity, Vector3d destination) {
		if (entity == null || entity.field_70128_L) return true;
		if (entity.field_70170_p == null) return true;
		// On the client, age and destination never cause removal, but the interceptors after this
		// check still run.
		if (entity.field_70170_p.field_72995_K) return false;
		int maximumLife = HARD_TTL_TICKS;
		if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity chains
				&& !chains.getSealingBeastId().isEmpty()) maximumLife = 1660;
		// An entity at or past its maximum age, or whose destination is non-finite, outside the
		// border or unloaded, is removed. For example, a plain jutsu at tick 600 is removed even
		// if its destination is fine.
		if (entity.field_70173_aa < maximumLife && hasLoadedDestination(entity, destination)) return false;
		entity.func_70106_y();
		return true;
	}

	private static boolean hasLoadedDestination(Entity entity, Vector3d destination) {
		if (destination == null || !Double.isFinite(destination.field_72450_a)
				|| !Double.isFinite(destination.field_72448_b)
				|| !Double.isFinite(destination.field_72449_c)) return false;
		// The destination's coordinates are converted into the block position whose border and
		// loading are checked.
		BlockPos position = new BlockPos(destination.field_72450_a, destination.field_72448_b,
				destination.field_72449_c);
		return entity.field_70170_p.func_175723_af().func_177746_a(position)
				&& entity.field_70170_p.func_175667_e(position);
	}
}

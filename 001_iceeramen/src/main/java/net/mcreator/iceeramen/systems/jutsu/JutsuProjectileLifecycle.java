/*
 * Decides whether a jutsu entity should be removed, calling func_70106_y and returning true when
 * it is. Every overload first runs the shared age and destination test, which needs a non-null
 * world. When field_72995_K is set, no removal happens and false is returned. Otherwise the owner
 * is checked: the one-argument form reads the projectile's own owner after a short grace period,
 * and the owner-taking forms check the given owner at once.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

public final class JutsuProjectileLifecycle {
    /**
     * Compared with field_70173_aa; at 600 or more the entity is removed whatever its owner or
     * destination.
     */
    static final int HARD_TTL_TICKS = 600;

    private JutsuProjectileLifecycle() {
    }

    /**
     * Uses position plus motion as the destination, so a projectile about to enter an unusable
     * spot is removed a tick early.
     */
    public static boolean removeIfInvalid(Entity entity) {
        if (removeIfExpiredOrDestinationInvalid(entity,
                entity == null ? null : entity.func_213303_ch().func_178787_e(entity.func_213322_ci())))
            return true;
        // A true return above covers a null entity, so dereferencing it here is only reached with
        // a non-null entity and world.
        if (entity.field_70170_p.field_72995_K)
            return false;
        // Give a freshly spawned projectile a few ticks before treating a missing owner as final.
        if (entity.field_70173_aa >= 5 && entity instanceof ProjectileEntity
                && JutsuOwnerLifecycle.getLiveProjectileOwner((ProjectileEntity) entity) == null) {
            entity.func_70106_y();
            return true;
        }
        return false;
    }

    /**
     * Tests the current position, so only age, destination loading and owner liveness apply; there
     * is no owner grace period.
     */
    public static boolean removeIfInvalid(Entity entity, Entity owner) {
        return removeIfInvalid(entity, owner, entity == null ? null : entity.func_213303_ch());
    }

    public static boolean removeIfInvalid(Entity entity, Entity owner, Vector3d destination) {
        if (removeIfExpiredOrDestinationInvalid(entity, destination))
            return true;
        if (entity.field_70170_p.field_72995_K)
            return false;
        // The owner must be live and in this same World instance. Unlike the one-argument
        // overload, this holds from the first tick.
        if (JutsuOwnerLifecycle.getLiveOwner(entity.field_70170_p, owner) == null) {
            entity.func_70106_y();
            return true;
        }
        return false;
    }

    public static boolean removeIfDestinationInvalid(Entity entity, Vector3d destination) {
        return removeIfExpiredOrDestinationInvalid(entity, destination);
    }

    private static boolean removeIfExpiredOrDestinationInvalid(Entity entity, Vector3d destination) {
        // A null or already-flagged entity reports true without any call, so callers treat it as
        // gone.
        if (entity == null || entity.field_70128_L)
            return true;
        if (entity.field_70170_p == null)
            return true;
        if (entity.field_70170_p.field_72995_K)
            return false;
        if (entity.field_70173_aa >= HARD_TTL_TICKS || !hasLoadedDestination(entity, destination)) {
            entity.func_70106_y();
            return true;
        }
        return false;
    }

    private static boolean hasLoadedDestination(Entity entity, Vector3d destination) {
        // Any NaN or infinite coordinate fails before a BlockPos is built from it.
        if (destination == null || !Double.isFinite(destination.field_72450_a)
                || !Double.isFinite(destination.field_72448_b) || !Double.isFinite(destination.field_72449_c))
            return false;
        BlockPos destinationPos = new BlockPos(destination.field_72450_a, destination.field_72448_b,
                destination.field_72449_c);
        // Both the func_175723_af check and the func_175667_e check must pass for the destination
        // position.
        return entity.field_70170_p.func_175723_af().func_177746_a(destinationPos)
                && entity.field_70170_p.func_175667_e(destinationPos);
    }
}

/*
 * Resolves whether a jutsu's owner entity still counts as live. That means present, func_70089_S
 * true, field_70128_L clear, and in the expected world. The UUID lookups and LivingEntity variants
 * all reduce to getLiveOwner, and each returns null instead of throwing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class JutsuOwnerLifecycle {
    private JutsuOwnerLifecycle() {
    }

    public static Entity getLiveProjectileOwner(ProjectileEntity projectile) {
        if (projectile == null)
            return null;
        Entity owner = getLiveOwner(projectile.field_70170_p, projectile.func_234616_v_());
        // Side effect: where field_72995_K is false, an ownerless projectile gets func_70106_y
        // here, so callers only need to stop.
        if (owner == null && projectile.field_70170_p != null && !projectile.field_70170_p.field_72995_K)
            projectile.func_70106_y();
        return owner;
    }

    public static Entity getLiveOwner(World expectedWorld, Entity owner) {
        // The world is compared by reference, so an owner in any other World instance counts as
        // not live.
        return expectedWorld == null || owner == null || !owner.func_70089_S() || owner.field_70128_L
                || owner.field_70170_p != expectedWorld
                        ? null
                        : owner;
    }

    public static Entity findLiveOwner(ServerWorld world, UUID ownerId) {
        // Looks up the UUID with func_217461_a on that ServerWorld, then applies the same liveness
        // rules.
        return world == null || ownerId == null ? null : getLiveOwner(world, world.func_217461_a(ownerId));
    }

    public static LivingEntity getLiveLivingOwner(World expectedWorld, Entity owner) {
        Entity liveOwner = getLiveOwner(expectedWorld, owner);
        // A live but non-living owner yields null, the same as a dead one.
        return liveOwner instanceof LivingEntity ? (LivingEntity) liveOwner : null;
    }

    public static LivingEntity findLiveLivingOwner(ServerWorld world, UUID ownerId) {
        Entity liveOwner = findLiveOwner(world, ownerId);
        return liveOwner instanceof LivingEntity ? (LivingEntity) liveOwner : null;
    }
}

/*
 * Finds and removes jutsu entities that belong to a player group or to a sage boss NPC. On the
 * player path, an OwnedJutsuOwnerGroupSnapshot (the player plus its living shadow clones) drives a
 * scan of the world's loaded entities. Each entity goes through isOwnedActiveJutsuEntity's
 * ownership tests in order: jutsu-package projectiles, elemental owner UUIDs, per-type durable
 * owner ids, then typed controllers. Matches go into a CleanupSnapshot, which callers can prune
 * with the preserve methods before calling cancel. cancel routes each entity through
 * removeWithFamilyCleanup, which picks a type-specific cancel hook or falls back to func_70106_y.
 * The boss path matches only the boss itself, without clones, and removes entities directly.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.entity.EarthSpikeFieldEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.world.server.ServerWorld;

public final class OwnedJutsuEntityCleanup {
    /**
     * startsWith also accepts nested classes and subpackages, because getName gives names like
     * "net.mcreator.iceeramen.systems.jutsu.KirinProjectiles$KirinDragonProjectile", and that name
     * matches.
     */
    private static final String JUTSU_CLASS_PREFIX = "net.mcreator.iceeramen.systems.jutsu.";

    private OwnedJutsuEntityCleanup() {
    }

    /**
     * Does nothing unless NpcSageSummonOwner.isBoss accepts the owner and field_70170_p is a
     * ServerWorld. Only three ownership tests apply here, and typed controllers are not checked.
     * Projectile ownership is compared by instance identity rather than by UUID.
     */
    public static void cancelSageBossJutsu(LivingEntity owner) {
        if (!NpcSageSummonOwner.isBoss(owner)
                || !(owner.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // Copying the world's entity view into an array lets entities be removed inside the loop
        // without changing the sequence being walked.
        Entity[] loaded = ((ServerWorld) owner.field_70170_p).getEntities()
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            if (entity == owner || entity.field_70128_L) {
                continue;
            }
            // Because && binds tighter than ||, this is three alternatives: a durable owner id
            // match, an ElementalJutsuEntity whose owner UUID matches, or a jutsu-package
            // projectile whose func_234616_v_ is this exact owner.
            boolean owned = owner.func_110124_au()
                    .equals(getExplicitDurableOwnerId(entity))
                    || entity instanceof ElementalJutsuEntity
                    && owner.func_110124_au().equals(
                    ((ElementalJutsuEntity) entity).getJutsuOwnerUuid())
                    || entity instanceof ProjectileEntity
                    && isRegisteredJutsuProjectileClass(entity)
                    && ((ProjectileEntity) entity).func_234616_v_()
                    == owner;
            if (owned) {
                removeWithFamilyCleanup(entity);
            }
        }
    }

    /**
     * Returns the number of entities cancel actually removed. This can be fewer than were scanned
     * if some already have field_70128_L set by then.
     */
    public static int cancelOwnedActiveJutsuEntities(ServerPlayerEntity player) {
        return snapshotOwnedActiveJutsuEntities(player).cancel();
    }

    /**
     * Captures a fresh owner group at call time, so shadow clones spawned afterwards are not part
     * of this snapshot.
     */
    public static CleanupSnapshot snapshotOwnedActiveJutsuEntities(
            ServerPlayerEntity player) {
        return snapshotOwnedActiveJutsuEntities(
                OwnedJutsuOwnerGroupSnapshot.capture(player));
    }

    /**
     * requireOwnerGroup throws IllegalArgumentException for a null group, a player that is not
     * server-side, or a player whose world differs from the captured world.
     */
    public static CleanupSnapshot snapshotOwnedActiveJutsuEntities(
            OwnedJutsuOwnerGroupSnapshot ownerGroup) {
        requireOwnerGroup(ownerGroup);
        List<Entity> owned = new ArrayList<>();
        Entity[] loaded = ownerGroup.getWorld().getEntities()
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            if (isOwnedActiveJutsuEntity(ownerGroup, entity)) {
                owned.add(entity);
            }
        }
        return new CleanupSnapshot(owned);
    }

    /**
     * Holds the entities chosen at scan time. The preserve methods must run before cancel to keep
     * entities alive, because cancel works through whatever is left in the list.
     */
    public static final class CleanupSnapshot {
        private final List<Entity> owned;

        private CleanupSnapshot(List<Entity> owned) {
            // The list is copied, so later pruning here and the caller's list never affect each
            // other.
            this.owned = new ArrayList<>(owned);
        }

        /**
         * Walks backwards so that remove(i) only shifts indices that have already been visited.
         * Kirin projectiles owned by any other entity stay in the list and will be cancelled.
         */
        public void preserveKirinOwnedBy(ServerPlayerEntity player) {
            if (player == null) {
                throw new IllegalArgumentException(
                        "Kirin snapshot preservation requires a server player.");
            }
            for (int i = owned.size() - 1; i >= 0; i--) {
                Entity entity = owned.get(i);
                if (entity instanceof KirinProjectiles.KirinDragonProjectile
                        && ((KirinProjectiles.KirinDragonProjectile) entity)
                        .isOwnedBy(player)) {
                    owned.remove(i);
                }
            }
        }

        /**
         * Matching uses only the player's own UUID, so Ink Flush entities whose owner UUID is a
         * shadow clone's are still cancelled.
         */
        public void preserveInkFlushOwnedBy(ServerPlayerEntity player) {
            if (player == null) {
                throw new IllegalArgumentException(
                        "Ink Flush preservation requires a player.");
            }
            owned.removeIf(entity -> entity instanceof SaiInkFlushEntity
                    && player.func_110124_au()
                    .equals(((SaiInkFlushEntity) entity).getJutsuOwnerUuid()));
        }

        /**
         * Entries that are null or already have field_70128_L set are skipped and not counted. For
         * example, 3 scanned entities with 1 already flagged returns 2.
         */
        public int cancel() {
            int removed = 0;
            for (Entity entity : owned) {
                if (entity != null && !entity.field_70128_L) {
                    removeWithFamilyCleanup(entity);
                    removed++;
                }
            }
            return removed;
        }
    }

    /**
     * Captures a new owner group on every call, which means a full scan of loaded entities for
     * each entity tested.
     */
    static boolean isOwnedActiveJutsuEntity(ServerPlayerEntity player,
                                            Entity entity) {
        return isOwnedActiveJutsuEntity(
                OwnedJutsuOwnerGroupSnapshot.capture(player), entity);
    }

    /**
     * The tests run in a fixed order. A null entity, the player itself, an entity flagged with
     * field_70128_L, or one in another world is never owned.
     */
    static boolean isOwnedActiveJutsuEntity(
            OwnedJutsuOwnerGroupSnapshot ownerGroup, Entity entity) {
        requireOwnerGroup(ownerGroup);
        ServerPlayerEntity player = ownerGroup.getPlayer();
        if (entity == null || entity == player || entity.field_70128_L
                || entity.field_70170_p != ownerGroup.getWorld()) {
            return false;
        }
        // For a jutsu-package projectile this result is final: if its func_234616_v_ is not a
        // captured owner, the later rules are not tried.
        if (entity instanceof ProjectileEntity
                && isRegisteredJutsuProjectileClass(entity)) {
            return isCapturedOwner(ownerGroup,
                    ((ProjectileEntity) entity).func_234616_v_());
        }
        // An ElementalJutsuEntity whose owner UUID is not captured falls through to the durable-id
        // and typed-controller checks instead of being rejected.
        if (entity instanceof ElementalJutsuEntity) {
            UUID ownerId = ((ElementalJutsuEntity) entity)
                    .getJutsuOwnerUuid();
            if (isCapturedOwner(ownerGroup, ownerId)) {
                return true;
            }
        }
        UUID durableOwnerId = getExplicitDurableOwnerId(entity);
        if (isCapturedOwner(ownerGroup, durableOwnerId)) {
            return true;
        }
        return isOwnedTypedController(ownerGroup, entity);
    }

    /**
     * Checks the entity against every loaded owner with the isOwnedBy method of its own type. With
     * a player and two clones, each listed type is tried against up to three owners before the
     * loop gives up.
     */
    private static boolean isOwnedTypedController(
            OwnedJutsuOwnerGroupSnapshot ownerGroup, Entity entity) {
        for (LivingEntity owner : ownerGroup.getLoadedOwners()) {
            if ((entity instanceof AburameJutsuEntities.KikaichuSwarmEntity
                    && ((AburameJutsuEntities.KikaichuSwarmEntity) entity)
                    .isOwnedBy(owner))
                    || (entity
                    instanceof AburameJutsuEntities.ChakraDrainSwarmEntity
                    && ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof ChidoriSpearControllerEntity
                    && ((ChidoriSpearControllerEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof ChidoriSpearContactControllerEntity
                    && ((ChidoriSpearContactControllerEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof ChidoriCurrentControllerEntity
                    && ((ChidoriCurrentControllerEntity) entity)
                    .isOwnedBy(owner))
                    || (entity
                    instanceof ChidoriCurrentShockControllerEntity
                    && ((ChidoriCurrentShockControllerEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof LightningJutsuEntities.ChidoriEntity
                    && ((LightningJutsuEntities.ChidoriEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof IceJutsuEntities.IceSpikeChannelEntity
                    && ((IceJutsuEntities.IceSpikeChannelEntity) entity)
                    .isOwnedBy(owner))
                    || (entity
                    instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity
                    && ((KaguyaJutsuEntities.BoneSpikeChannelEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity
                    && ((KaguyaJutsuEntities.BoneSpikePatchEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof KirinProjectiles.KirinDragonProjectile
                    && ((KirinProjectiles.KirinDragonProjectile) entity)
                    .isOwnedBy(owner))
                    || (entity
                    instanceof NaraJutsuEntities.ShadowPossessionEntity
                    && ((NaraJutsuEntities.ShadowPossessionEntity) entity)
                    .isOwnedBy(owner))
                    || (entity instanceof NaraJutsuEntities.ShadowStrangleEntity
                    && ((NaraJutsuEntities.ShadowStrangleEntity) entity)
                    .isOwnedBy(owner))) {
                return true;
            }
        }
        // These four types are matched by comparing their owner entity or owner UUID against the
        // captured id set, not by looping over loaded owners.
        return (entity instanceof RinneganJutsuEntities.UniversalPullEntity
                && isCapturedOwner(ownerGroup,
                ((RinneganJutsuEntities.UniversalPullEntity) entity)
                        .getOwnerLiving()))
                || (entity instanceof RinneganJutsuEntities.AlmightyPushEntity
                && isCapturedOwner(ownerGroup,
                ((RinneganJutsuEntities.AlmightyPushEntity) entity)
                        .getOwnerLiving()))
                || (entity
                instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity
                && isCapturedOwner(ownerGroup,
                ((RinneganJutsuEntities.AlmightyPushChargeVisualEntity) entity)
                        .getOwnerLiving()))
                || (entity
                instanceof SenjuJutsuEntities.WoodArmExtensionEntity
                && isCapturedOwner(ownerGroup,
                ((SenjuJutsuEntities.WoodArmExtensionEntity) entity)
                        .getJutsuOwnerUuid()));
    }

    /**
     * Returns null for any type not listed, and an empty Optional from SharkBulletBarrageEntity
     * also becomes null. isCapturedOwner and UUID.equals both treat null as not owned.
     */
    private static UUID getExplicitDurableOwnerId(Entity entity) {
        if (entity instanceof AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) {
            return ((AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) entity)
                    .getOwnerUuid();
        }
        if (entity instanceof EarthSpikeFieldEntity.CustomEntity) {
            return ((EarthSpikeFieldEntity.CustomEntity) entity)
                    .getFieldOwnerId();
        }
        if (entity instanceof SharkBulletBarrageEntity.CustomEntity) {
            return ((SharkBulletBarrageEntity.CustomEntity) entity)
                    .getOwnerUuid().orElse(null);
        }
        if (entity instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) entity).getOwnerUUID();
        }
        if (entity instanceof YamatoWoodCloneEntity) {
            return ((YamatoWoodCloneEntity) entity).getWoodCloneOwnerUUID();
        }
        if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            return ((DestroyerFlameProjectiles.DestroyerFlameWave) entity)
                    .getOwnerUUID();
        }
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            return ((IburiJutsuEntities.IburiSmokeFormEntity) entity)
                    .getJutsuOwnerUuid();
        }
        if (entity instanceof IceJutsuEntities.IceSpikePatchEntity) {
            return ((IceJutsuEntities.IceSpikePatchEntity) entity)
                    .getFieldOwnerId();
        }
        if (entity instanceof UzumakiJutsuEntities.RasenganEntity) {
            return ((UzumakiJutsuEntities.RasenganEntity) entity)
                    .getJutsuOwnerUuid();
        }
        if (entity instanceof UzumakiJutsuEntities.HealBiteTransferEntity) {
            return ((UzumakiJutsuEntities.HealBiteTransferEntity) entity)
                    .getJutsuOwnerUuid();
        }
        if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            return ((UzumakiJutsuEntities.UzumakiChainsEntity) entity)
                    .getJutsuOwnerUuid();
        }
        if (entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            return ((SenjuJutsuEntities.WoodArmExtensionEntity) entity)
                    .getJutsuOwnerUuid();
        }
        return null;
    }

    // Projectiles count as jutsu only when their class lives in the jutsu package.
    private static boolean isRegisteredJutsuProjectileClass(Entity entity) {
        return isJutsuProjectileClassName(entity.getClass().getName());
    }

    /**
     * A null name returns false instead of throwing.
     */
    static boolean isJutsuProjectileClassName(String className) {
        return className != null
                && className.startsWith(JUTSU_CLASS_PREFIX);
    }

    /**
     * False when playerId is null. It is also false when ownerId is null, since UUID.equals(null)
     * is false.
     */
    static boolean isDirectPlayerOwner(UUID playerId, UUID ownerId) {
        return playerId != null && playerId.equals(ownerId);
    }

    /**
     * Only the first matching instanceof branch runs. Any type without a dedicated hook gets the
     * plain removal in the final branch.
     */
    private static void removeWithFamilyCleanup(Entity entity) {
        if (entity instanceof YamatoWoodCloneEntity) {
            YamatoWoodClonePassiveSystem
                    .cancelForExclusiveCleanup((YamatoWoodCloneEntity) entity);
        } else if (entity instanceof ChidoriCurrentShockControllerEntity) {
            ((ChidoriCurrentShockControllerEntity) entity)
                    .forceRemoveWithCleanup();
        } else if (entity instanceof ChidoriSpearContactControllerEntity) {
            ((ChidoriSpearContactControllerEntity) entity)
                    .forceRemoveWithCleanup();
        } else if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
            ((NaraJutsuEntities.ShadowPossessionEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity) {
            ((NaraJutsuEntities.ShadowStrangleEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof UzumakiJutsuEntities.RasenganEntity) {
            ((UzumakiJutsuEntities.RasenganEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            ((UzumakiJutsuEntities.UzumakiChainsEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof LavaJutsuEntities.QuicklimeSplatEntity) {
            ((LavaJutsuEntities.QuicklimeSplatEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            ((SenjuJutsuEntities.WoodArmExtensionEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            ((IburiJutsuEntities.IburiSmokeFormEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof MagnetJutsuEntities.IronSandCoatingEntity) {
            ((MagnetJutsuEntities.IronSandCoatingEntity) entity)
                    .cancelImmediately();
        } else if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            ((YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity)
                    .cancelForExclusiveJutsu();
        } else {
            entity.func_70106_y();
        }
    }

    /**
     * Compares the owner entity's func_110124_au UUID against the captured ids. A null owner, such
     * as a projectile with no func_234616_v_, is not owned.
     */
    private static boolean isCapturedOwner(
            OwnedJutsuOwnerGroupSnapshot ownerGroup, Entity owner) {
        return owner != null && ownerGroup.getOwnerIds()
                .contains(owner.func_110124_au());
    }

    /**
     * The UUID overload mirrors the entity overload, with null ids never matching.
     */
    private static boolean isCapturedOwner(
            OwnedJutsuOwnerGroupSnapshot ownerGroup, UUID ownerId) {
        return ownerId != null
                && ownerGroup.getOwnerIds().contains(ownerId);
    }

    /**
     * True for the same player instance, an entity carrying the player's UUID, or a
     * ShadowCloneEntity whose owner UUID is the player's.
     */
    private static boolean isPlayerOrOwnedClone(ServerPlayerEntity player,
                                                Entity owner) {
        return owner != null && (owner == player
                || player.func_110124_au().equals(owner.func_110124_au())
                || owner instanceof ShadowCloneEntity
                && player.func_110124_au()
                .equals(((ShadowCloneEntity) owner).getOwnerUUID()));
    }

    /**
     * Checks the UUID directly first, then looks the entity up through the player's func_71121_q
     * world. If the lookup yields null, the entity overload returns false.
     */
    private static boolean isPlayerOrOwnedClone(ServerPlayerEntity player,
                                                UUID ownerId) {
        if (ownerId == null) {
            return false;
        }
        if (isDirectPlayerOwner(player.func_110124_au(), ownerId)) {
            return true;
        }
        Entity owner = player.func_71121_q().func_217461_a(ownerId);
        return isPlayerOrOwnedClone(player, owner);
    }

    /**
     * Rejects a null player, a null field_70170_p, or a world with field_72995_K set.
     */
    private static void requireServerPlayer(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    "Owned jutsu entity cleanup requires a server player.");
        }
    }

    private static void requireOwnerGroup(
            OwnedJutsuOwnerGroupSnapshot ownerGroup) {
        if (ownerGroup == null) {
            throw new IllegalArgumentException(
                    "Owned jutsu entity cleanup requires an owner-group snapshot.");
        }
        requireServerPlayer(ownerGroup.getPlayer());
        // Compares by identity: if the player has moved to another world since capture, the
        // snapshot's world and the player's world differ and the snapshot is refused.
        if (ownerGroup.getPlayer().field_70170_p != ownerGroup.getWorld()) {
            throw new IllegalArgumentException(
                    "Owned jutsu owner-group snapshot world no longer matches its player.");
        }
    }
}

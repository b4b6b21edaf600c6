/*
 * Records, at one moment, which entities count as owners of a player's jutsu: the player plus
 * every living ShadowCloneEntity in the player's world whose owner UUID equals the player's. Each
 * owner is kept both as a loaded entity and as a UUID, so callers such as OwnedJutsuEntityCleanup
 * can match by instance or by id. Nothing refreshes it later, so clones spawned or killed after
 * capture are not reflected until a new snapshot is taken.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

public final class OwnedJutsuOwnerGroupSnapshot {
    private final ServerWorld world;
    private final ServerPlayerEntity player;
    private final List<LivingEntity> loadedOwners;
    private final List<ShadowCloneEntity> loadedClones;
    private final Set<UUID> ownerIds;
    private final Set<UUID> cloneIds;

    /**
     * Copies each collection into an unmodifiable wrapper, so changes to the builder collections
     * in capture cannot leak in, and getters cannot mutate the stored state.
     */
    private OwnedJutsuOwnerGroupSnapshot(
            ServerWorld world,
            ServerPlayerEntity player,
            List<LivingEntity> loadedOwners,
            List<ShadowCloneEntity> loadedClones,
            Set<UUID> ownerIds,
            Set<UUID> cloneIds
    ) {
        this.world = world;
        this.player = player;
        this.loadedOwners =
                Collections.unmodifiableList(new ArrayList<>(loadedOwners));
        this.loadedClones =
                Collections.unmodifiableList(new ArrayList<>(loadedClones));
        this.ownerIds =
                Collections.unmodifiableSet(new LinkedHashSet<>(ownerIds));
        this.cloneIds =
                Collections.unmodifiableSet(new LinkedHashSet<>(cloneIds));
    }

    public static OwnedJutsuOwnerGroupSnapshot capture(
            ServerPlayerEntity player
    ) {
        // The same conditions requireServerPlayer checks in OwnedJutsuEntityCleanup: null player,
        // null world, or field_72995_K set.
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    "Owned jutsu owner-group capture requires a server player."
            );
        }
        ServerWorld world = player.func_71121_q();
        UUID playerId = player.func_110124_au();
        List<LivingEntity> loadedOwners = new ArrayList<>();
        List<ShadowCloneEntity> loadedClones = new ArrayList<>();
        Set<UUID> ownerIds = new LinkedHashSet<>();
        Set<UUID> cloneIds = new LinkedHashSet<>();
        // The player goes in first, and LinkedHashSet keeps that insertion order, so its UUID
        // heads ownerIds.
        loadedOwners.add(player);
        ownerIds.add(playerId);

        // Living shadow clones of the player count as owners too.
        Entity[] loaded = world.getEntities().toArray(Entity[]::new);
        for (Entity entity : loaded) {
            if (!(entity instanceof ShadowCloneEntity) || entity.field_70128_L) {
                continue;
            }
            ShadowCloneEntity clone = (ShadowCloneEntity) entity;
            if (!playerId.equals(clone.getOwnerUUID())) {
                continue;
            }
            UUID cloneId = clone.func_110124_au();
            // add returns false for a UUID already present, so a clone seen twice is recorded
            // once. A clone whose UUID equals the player's is never added to the clone lists.
            if (ownerIds.add(cloneId)) {
                loadedOwners.add(clone);
                loadedClones.add(clone);
                cloneIds.add(cloneId);
            }
        }
        return new OwnedJutsuOwnerGroupSnapshot(
                world,
                player,
                loadedOwners,
                loadedClones,
                ownerIds,
                cloneIds
        );
    }

    public ServerWorld getWorld() {
        return world;
    }

    public ServerPlayerEntity getPlayer() {
        return player;
    }

    /**
     * The returned list is unmodifiable; add or remove on it throws UnsupportedOperationException.
     */
    public List<LivingEntity> getLoadedOwners() {
        return loadedOwners;
    }

    public List<ShadowCloneEntity> getLoadedClones() {
        return loadedClones;
    }

    public Set<UUID> getOwnerIds() {
        return ownerIds;
    }

    public Set<UUID> getCloneIds() {
        return cloneIds;
    }
}

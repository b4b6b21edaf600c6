package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/** Effective story-audience allowlist for an NPC encounter entity. */
public final class NpcEncounterPrivacy {

    /** Players allowed for a particular fight. Missing means the normal encounter rules. */
    public interface PrivateToViewers {
        /** @return exact viewer allowlist, or {@code null} when no fight-specific privacy applies */
        @Nullable Set<UUID> privateViewers();
    }

    /** Lets a projection entity inherit its caster's privacy. */
    public interface FollowsCasterPrivacy {
        /** @return caster whose current private allowlist governs this projection, or null */
        @Nullable Entity privacyCaster();
    }

    static final String OWNER_KEY = "iceeramen_fight_private_owner";
    static final String ALLOW_KEY = "iceeramen_fight_private_allow";

    private static final Privacy NONE = new Privacy(null, Collections.<UUID>emptySet());
    /**
     * Entries drop out once their entity is only weakly reachable. Every access is synchronized
     * because WeakHashMap is not thread-safe.
     */
    private static final Map<Entity, Privacy> CACHE = new WeakHashMap<>();
    /** Caster for each registered projection entity; weakly retained. */
    private static final Map<Entity, Entity> FOLLOWERS = new WeakHashMap<>();
    /**
     * This is set by the first followCaster call and never cleared here, so the fast path only
     * helps until then.
     */
    private static volatile boolean anyFollowers;

    private NpcEncounterPrivacy() {}

    /** Makes the NPC visible only to the owner plus the supplied allowlist. */
    public static void makePrivate(ShinobiNpcEntity.CustomEntity npc, UUID owner,
                                   @Nullable Collection<UUID> allowlist) {
        if (npc == null || owner == null) {
            throw new IllegalArgumentException("Private story actors need an entity and an owner.");
        }
        Set<UUID> allowed = new LinkedHashSet<>();
        if (allowlist != null) {
            // The owner is kept separately, so the owner and null ids are left out of the
            // allowlist.
            for (UUID id : allowlist) if (id != null && !id.equals(owner)) allowed.add(id);
        }
        CompoundNBT data = npc.getPersistentData();
        data.func_74778_a(OWNER_KEY, owner.toString());
        ListNBT list = new ListNBT();
        for (UUID id : allowed) list.add(StringNBT.func_229705_a_(id.toString()));
        data.func_218657_a(ALLOW_KEY, list);
        // The cache is overwritten at once. privacy() never rereads NBT for an entity it has
        // already cached, so changes to an NPC's privacy must go through this method.
        synchronized (CACHE) {
            CACHE.put(npc, new Privacy(owner, Collections.unmodifiableSet(allowed)));
        }
    }

    /** Entity-type dispatcher for actors that may or may not be the NPC subclass. */
    public static void makePrivateEntity(Entity entity, UUID owner,
                                         @Nullable Collection<UUID> allowlist) {
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            makePrivate((ShinobiNpcEntity.CustomEntity) entity, owner, allowlist);
            return;
        }
        if (entity == null || owner == null) {
            throw new IllegalArgumentException("Private story actors need an entity and an owner.");
        }
        CompoundNBT data = entity.getPersistentData();
        data.func_74778_a(OWNER_KEY, owner.toString());
        ListNBT list = new ListNBT();
        if (allowlist != null) {
            // This path writes NBT only and leaves CACHE alone. canTrack reads the NBT directly,
            // and only for MobEntity instances.
            for (UUID id : allowlist) if (id != null && !id.equals(owner)) list.add(StringNBT.func_229705_a_(id.toString()));
        }
        data.func_218657_a(ALLOW_KEY, list);
    }

    /**
     * Declares that {@code effect} belongs to {@code caster}; visibility checks for the
     * effect resolve back to the caster.
     */
    public static void followCaster(Entity effect, Entity caster) {
        // A self-mapping would make canTrack recurse on the same entity forever.
        if (effect == null || caster == null || effect == caster) return;
        synchronized (FOLLOWERS) {
            FOLLOWERS.put(effect, caster);
        }
        anyFollowers = true;
    }

    /** Replaces the private allowlist, keeping the owner; does nothing for non-private NPCs. */
    public static void setAllowlist(ShinobiNpcEntity.CustomEntity npc, Collection<UUID> allowlist) {
        Privacy privacy = privacy(npc);
        if (privacy.owner == null) return;
        makePrivate(npc, privacy.owner, allowlist);
    }

    public static boolean isPrivate(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && privacy((ShinobiNpcEntity.CustomEntity) entity).owner != null;
    }

    /** Private owner, or null when the NPC is not private. */
    @Nullable
    public static UUID owner(ShinobiNpcEntity.CustomEntity npc) {
        return privacy(npc).owner;
    }

    /** Owner plus allowlist. Empty means no additional privacy restriction. */
    public static Set<UUID> viewers(ShinobiNpcEntity.CustomEntity npc) {
        Privacy privacy = privacy(npc);
        if (privacy.owner == null) return Collections.emptySet();
        Set<UUID> viewers = new LinkedHashSet<>();
        viewers.add(privacy.owner);
        viewers.addAll(privacy.allowlist);
        return viewers;
    }

    public static boolean canTrack(@Nullable ServerPlayerEntity viewer, @Nullable Entity entity) {
        // Dungeon isolation is checked first.
        if (!DungeonIsolation.canTrack(viewer, entity)) return false;
        // A live fight-specific allowlist takes precedence over the entity's ordinary
        // story privacy.
        if (entity instanceof PrivateToViewers) {
            // A non-null set is the complete audience. The owner is not added implicitly, and the
            // ordinary privacy checks below are skipped.
            Set<UUID> allowed = ((PrivateToViewers) entity).privateViewers();
            return allowed == null
                    || viewer != null && allowed.contains(viewer.func_110124_au());
        }
        // Resolve a follower's privacy through its caster at check time. The flag skips the
        // lookup while no followers were ever registered.
        if (anyFollowers && entity != null) {
            Entity caster;
            synchronized (FOLLOWERS) {
                caster = FOLLOWERS.get(entity);
            }
            // A registered mapping takes precedence over FollowsCasterPrivacy.
            if (caster != null) return canTrack(viewer, caster);
        }
        if (entity instanceof FollowsCasterPrivacy) {
            Entity caster = ((FollowsCasterPrivacy) entity).privacyCaster();
            // A null caster, or the entity itself as caster, means no inherited restriction.
            return caster == null || caster == entity || canTrack(viewer, caster);
        }
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            // Entities that are not mobs and implement neither interface above are never
            // restricted here.
            if (!(entity instanceof MobEntity)) return true;
            // Other mobs are private only when tagged with an owner in their persistent data.
            CompoundNBT data = entity.getPersistentData();
            if (!data.func_150297_b(OWNER_KEY, 8)) return true;
            Privacy tagged = read(data);
            return tagged.owner == null
                    || viewer != null && tagged.allows(viewer.func_110124_au());
        }
        Privacy privacy = privacy((ShinobiNpcEntity.CustomEntity) entity);
        if (privacy.owner == null) return true;
        // A null viewer passes only for non-private NPCs.
        return viewer != null && privacy.allows(viewer.func_110124_au());
    }

    private static Privacy privacy(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) return NONE;
        synchronized (CACHE) {
            Privacy cached = CACHE.get(npc);
            if (cached != null) return cached;
        }
        // The NBT is read outside the lock, so two threads may parse the same data; both produce
        // equal results.
        Privacy loaded = read(npc.getPersistentData());
        synchronized (CACHE) {
            Privacy raced = CACHE.putIfAbsent(npc, loaded);
            if (raced != null) return raced;
        }
        return loaded;
    }

    private static Privacy read(CompoundNBT data) {
        if (data == null || !data.func_150297_b(OWNER_KEY, 8)) return NONE;
        UUID owner = parse(data.func_74779_i(OWNER_KEY));
        // An unparsable owner string makes the entity non-private, whatever the allowlist holds.
        if (owner == null) return NONE;
        Set<UUID> allowed = new LinkedHashSet<>();
        // A missing list reads as empty, and unparsable entries are skipped.
        ListNBT list = data.func_150295_c(ALLOW_KEY, 8);
        for (int index = 0; index < list.size(); index++) {
            UUID id = parse(list.func_150307_f(index));
            if (id != null) allowed.add(id);
        }
        // Immutable snapshot of the stored allowlist.
        return new Privacy(owner, Collections.unmodifiableSet(allowed));
    }

    @Nullable
    private static UUID parse(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static final class Privacy {
        @Nullable final UUID owner;
        final Set<UUID> allowlist;

        Privacy(@Nullable UUID owner, Set<UUID> allowlist) {
            this.owner = owner;
            this.allowlist = allowlist;
        }

        boolean allows(UUID viewer) {
            return viewer != null && (viewer.equals(owner) || allowlist.contains(viewer));
        }
    }
}

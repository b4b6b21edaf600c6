/*
 * Keeps at most one active, non-persistent mobile boss encounter per player, stored as a compound
 * under one key in the data from ShinobiBuildSystem.getData, and keeps loaded boss entities in
 * step with it. recordBeforeAdmission writes the record. hasActive checks it against config,
 * policy, expiry and loaded entities, and clears it or removes the entity when it no longer holds.
 * clearIfMatches and invalidateForConfig drop it on demand. Forge event handlers cancel boss joins
 * that don't match the owner's record, track the boss's chunk while it updates, purge unmatched
 * bosses at login and clear the record when the boss dies. readRecord is the only reader of the
 * stored data and deletes malformed entries it finds.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerMobileBossTracker {
    /**
     * All record fields live in one compound under this key, so a player holds at most one active
     * record, and clearing it removes every field at once.
     */
    private static final String ROOT = "singleplayer_active_mobile_boss";
    private static final String ENCOUNTER = "encounter_id";
    private static final String ENTITY = "entity_id";
    private static final String KIND = "kind";
    private static final String DIMENSION = "dimension";
    private static final String ORIGIN_X = "origin_x";
    private static final String ORIGIN_Y = "origin_y";
    private static final String ORIGIN_Z = "origin_z";
    private static final String LAST_KNOWN_X = "last_known_x";
    private static final String LAST_KNOWN_Y = "last_known_y";
    private static final String LAST_KNOWN_Z = "last_known_z";
    private static final String SPAWN_TICK = "spawn_tick";
    private static final String EXPIRES_TICK = "expires_tick";
    private static final String PROGRESSION_KIND = "progression";
    private static final String LEGENDARY_KIND = "legendary";
    /**
     * Bounds for the configured bossCooldownTicks used as the record's lifetime: a value of 6000
     * becomes 12000, 50000 becomes 36000, and 20000 stays 20000.
     */
    private static final long MIN_LIFETIME_TICKS = 12000L;
    private static final long MAX_LIFETIME_TICKS = 36000L;
    /**
     * Tag type ids handed to the type checks in readRecord; TAG_NUMBER is the wildcard id that
     * accepts any numeric tag, so both the int coordinates and the long ticks pass.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_NUMBER = 99;

    private SinglePlayerMobileBossTracker() {
    }

    /**
     * Returns whether the player still has a live record, cleaning up on the way. Checks run in
     * order: no valid record; disabled policy or config, which removes the loaded boss and clears;
     * unknown dimension, which clears only; expiry, which removes and clears; a loaded matching
     * boss, which refreshes its position; and finally a missing boss whose last-known position
     * qualifies, which clears.
     */
    public static boolean hasActive(ServerPlayerEntity player) {
        ActiveRecord record = readRecord(player, true);
        if (record == null) return false;

        MinecraftServer server = player.func_184102_h();
        // Without a server nothing can be checked, so an existing record is kept and reported
        // active.
        if (server == null) return true;
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        // Legendary and progression records are gated by separate config switches.
        boolean featureEnabled = record.legendary
                ? config.legendaryBossesEnabled.get()
                : config.progressionBossesEnabled.get();
        if (!LocalSinglePlayerPolicy.isEnabledFor(player) || !config.enabled.get() || !featureEnabled) {
            removeLoadedMatch(server, player.func_110124_au(), record);
            clearRecord(player);
            return false;
        }
        ServerWorld recordedWorld = worldFor(server, record.dimension);
        // The dimension string parsed, but no world of that key exists on this server, so the
        // record is dropped without searching for the entity.
        if (recordedWorld == null) {
            clearRecord(player);
            return false;
        }
        // Expiry compares the recorded world's func_82737_E value, the same source that stamped
        // SPAWN_TICK, against the stored deadline. With spawn 1000 and lifetime 20000, the record
        // ends once the value reaches 21000.
        if (recordedWorld.func_82737_E() >= record.expiresTick) {
            removeLoadedMatch(server, player.func_110124_au(), record);
            clearRecord(player);
            return false;
        }

        ShinobiNpcEntity.CustomEntity loaded = findLoadedMatch(server, player.func_110124_au(), record);
        if (loaded != null) {
            refreshLastKnownPosition(player, loaded, record);
            return true;
        }
        // A boss not found in any world counts as gone only when the record has a trusted
        // last-known position and func_175667_e reports true for it; otherwise the boss may simply
        // be out of reach, so the record stays active.
        if (shouldClearMissingRecord(record.hasTrustedLastKnownPosition,
                recordedWorld.func_175667_e(record.lastKnownPosition))) {
            clearRecord(player);
            return false;
        }
        return true;
    }

    /**
     * Writes a new record for npc before it is admitted and returns whether it did. It refuses
     * when any argument is null, when npc is not in a ServerWorld, or when hasActive still reports
     * a record. Because hasActive clears expired, disabled or stale records first, those do not
     * block a new one.
     */
    public static boolean recordBeforeAdmission(ServerPlayerEntity player,
            ShinobiNpcEntity.CustomEntity npc, UUID encounterId, boolean legendary) {
        if (player == null || npc == null || encounterId == null
                || !(npc.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        if (hasActive(player)) return false;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long spawned = world.func_82737_E();
        long configured = SinglePlayerAdventureConfig.values().bossCooldownTicks.get();
        // The configured cooldown is clamped and used as the record's lifetime; safeAdd keeps the
        // deadline from wrapping past Long.MAX_VALUE.
        long lifetime = Math.max(MIN_LIFETIME_TICKS, Math.min(MAX_LIFETIME_TICKS, configured));
        CompoundNBT active = new CompoundNBT();
        active.func_186854_a(ENCOUNTER, encounterId);
        active.func_186854_a(ENTITY, npc.func_110124_au());
        active.func_74778_a(KIND, legendary ? LEGENDARY_KIND : PROGRESSION_KIND);
        active.func_74778_a(DIMENSION, world.func_234923_W_().func_240901_a_().toString());
        active.func_74768_a(ORIGIN_X, npc.func_233580_cy_().func_177958_n());
        active.func_74768_a(ORIGIN_Y, npc.func_233580_cy_().func_177956_o());
        active.func_74768_a(ORIGIN_Z, npc.func_233580_cy_().func_177952_p());
        // Last-known coordinates start equal to the origin, so a fresh record counts as having a
        // trusted last-known position from the start.
        active.func_74768_a(LAST_KNOWN_X, npc.func_233580_cy_().func_177958_n());
        active.func_74768_a(LAST_KNOWN_Y, npc.func_233580_cy_().func_177956_o());
        active.func_74768_a(LAST_KNOWN_Z, npc.func_233580_cy_().func_177952_p());
        active.func_74772_a(SPAWN_TICK, spawned);
        active.func_74772_a(EXPIRES_TICK, safeAdd(spawned, lifetime));
        // The record goes into the compound returned by ShinobiBuildSystem.getData, replacing any
        // previous entry under ROOT.
        CompoundNBT persisted = ShinobiBuildSystem.getData(player);
        persisted.func_218657_a(ROOT, active);
        return true;
    }

    /**
     * Clears only when the stored encounter id equals encounterId, so a later encounter that
     * replaced the record is left in place. A malformed record is deleted by readRecord either
     * way.
     */
    public static void clearIfMatches(ServerPlayerEntity player, UUID encounterId) {
        if (player == null || encounterId == null) return;
        ActiveRecord record = readRecord(player, true);
        if (record != null && encounterId.equals(record.encounterId)) clearRecord(player);
    }

    /**
     * For each player in the server's list whose record kind is flagged, removes the first loaded
     * matching boss and clears the record. Returns at once if neither kind is flagged.
     */
    public static void invalidateForConfig(MinecraftServer server,
            boolean progression, boolean legendary) {
        if (server == null || (!progression && !legendary)) return;
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            ActiveRecord record = readRecord(player, true);
            if (record != null && (record.legendary ? legendary : progression)) {
                removeLoadedMatch(server, player.func_110124_au(), record);
                clearRecord(player);
            }
        }
    }

    /**
     * Runs at highest priority so that an unwanted boss is canceled before other handlers see it
     * join. Only non-persistent boss NPCs are considered.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinWorldEvent event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)
                || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
        if (!SinglePlayerEncounterMarkers.isBoss(npc)
                || SinglePlayerEncounterMarkers.isPersistentBoss(npc)) return;
        ServerWorld world = (ServerWorld) event.getWorld();
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        boolean feature = SinglePlayerEncounterMarkers.isLegendary(npc)
                ? config.legendaryBossesEnabled.get()
                : config.progressionBossesEnabled.get();
        MinecraftServer server = world.func_73046_m();
        // Any failed server-state check or disabled config switch cancels the join outright,
        // whoever the owner is.
        if (server == null || server.func_71262_S() || !server.func_71264_H() || server.func_71344_c()
                || !config.enabled.get() || !feature) {
            event.setCanceled(true);
            return;
        }
        // When the owner is online, the boss may join only if the owner's policy is enabled and
        // the boss matches the owner's record. A boss with no owner id or an offline owner is let
        // through.
        UUID ownerId = npc.getOwnerUUID();
        ServerPlayerEntity owner = ownerId == null ? null : server.func_184103_al().func_177451_a(ownerId);
        if (owner != null) {
            if (!LocalSinglePlayerPolicy.isEnabledFor(owner) || !matches(owner, npc)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Keeps the owner's last-known position current on each update of a matching boss.
     * refreshLastKnownPosition writes only on a chunk change, so most updates end without a write.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (event == null || event.getEntityLiving().field_70170_p.field_72995_K) return;
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!SinglePlayerEncounterMarkers.isBoss(npc)
                || SinglePlayerEncounterMarkers.isPersistentBoss(npc)
                || !(npc.field_70170_p instanceof ServerWorld) || npc.getOwnerUUID() == null) return;
        MinecraftServer server = ((ServerWorld) npc.field_70170_p).func_73046_m();
        ServerPlayerEntity owner = server == null ? null
                : server.func_184103_al().func_177451_a(npc.getOwnerUUID());
        // With no server or an offline owner, owner is null, readRecord returns null and matches
        // fails, so nothing is written.
        ActiveRecord record = readRecord(owner, true);
        if (matches(record, npc.getOwnerUUID(), npc)) {
            refreshLastKnownPosition(owner, npc, record);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // hasActive is called for its cleanup effects, and the record is read again afterwards
        // because that call may have cleared it.
        hasActive(player);
        ActiveRecord record = readRecord(player, true);
        // In each world, removes up to 64 of this player's non-persistent bosses that no longer
        // belong: all of them when the player's policy is disabled or no record remains, otherwise
        // every one that fails matches against the record. Entities are collected into an array
        // first, so removal runs after the stream over the world's entities has finished.
        for (ServerWorld world : player.func_184102_h().func_212370_w()) {
            Entity[] stale = world.getEntities()
                    .filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity)
                    .filter(candidate -> {
                        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
                        return SinglePlayerEncounterMarkers.isBoss(npc)
                                && !SinglePlayerEncounterMarkers.isPersistentBoss(npc)
                                && player.func_110124_au().equals(npc.getOwnerUUID())
                                && (!LocalSinglePlayerPolicy.isEnabledFor(player)
                                || record == null
                                || !matches(record, player.func_110124_au(), npc));
                    })
                    .limit(64L)
                    .toArray(Entity[]::new);
            for (Entity entity : stale) entity.func_70106_y();
        }
    }

    /**
     * Runs at lowest priority, after other handlers. Since it does not receive canceled events, a
     * death canceled earlier leaves the record in place; otherwise the owner's record is cleared
     * when its encounter id equals the boss's.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!SinglePlayerEncounterMarkers.isBoss(npc)
                || SinglePlayerEncounterMarkers.isPersistentBoss(npc)
                || npc.getOwnerUUID() == null || npc.func_184102_h() == null) return;
        ServerPlayerEntity owner = npc.func_184102_h().func_184103_al().func_177451_a(npc.getOwnerUUID());
        clearIfMatches(owner, SinglePlayerEncounterMarkers.encounterId(npc));
    }

    /**
     * Loads the player's record, deleting it if malformed, and checks npc against it; a null
     * player yields false.
     */
    private static boolean matches(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        ActiveRecord record = readRecord(player, true);
        return player != null && matches(record, player.func_110124_au(), npc);
    }

    /**
     * Every identifying field must agree: owner, encounter id, entity UUID, legendary flag and
     * dimension, and npc must be a non-persistent boss. The dimension check casts npc's
     * field_70170_p to ServerWorld, so it relies on npc being in one; it runs last, after the
     * other checks can short-circuit.
     */
    private static boolean matches(@Nullable ActiveRecord record, UUID ownerId,
            ShinobiNpcEntity.CustomEntity npc) {
        return record != null && ownerId != null && npc != null
                && SinglePlayerEncounterMarkers.isBoss(npc)
                && !SinglePlayerEncounterMarkers.isPersistentBoss(npc)
                && ownerId.equals(npc.getOwnerUUID())
                && record.encounterId.equals(SinglePlayerEncounterMarkers.encounterId(npc))
                && record.entityId.equals(npc.func_110124_au())
                && record.legendary == SinglePlayerEncounterMarkers.isLegendary(npc)
                && record.dimension.equals(((ServerWorld) npc.field_70170_p)
                .func_234923_W_().func_240901_a_().toString());
    }

    /**
     * Parses the player's ROOT compound into an ActiveRecord, or returns null when it is absent or
     * invalid; with clearMalformed, the invalid entry is removed. Valid means: both UUIDs are
     * present, kind is progression or legendary, origin and both ticks are numeric, the spawn tick
     * is not negative, expiry comes after spawn, and the dimension parses as a ResourceLocation.
     */
    @Nullable
    private static ActiveRecord readRecord(@Nullable ServerPlayerEntity player,
            boolean clearMalformed) {
        if (player == null) return null;
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        if (!build.func_74764_b(ROOT)) return null;
        if (!build.func_150297_b(ROOT, TAG_COMPOUND)) {
            if (clearMalformed) build.func_82580_o(ROOT);
            return null;
        }

        CompoundNBT active = build.func_74775_l(ROOT);
        String kind = active.func_150297_b(KIND, TAG_STRING) ? active.func_74779_i(KIND) : "";
        String dimension = active.func_150297_b(DIMENSION, TAG_STRING)
                ? active.func_74779_i(DIMENSION) : "";
        boolean valid = active.func_186855_b(ENCOUNTER) && active.func_186855_b(ENTITY)
                && (PROGRESSION_KIND.equals(kind) || LEGENDARY_KIND.equals(kind))
                && active.func_150297_b(ORIGIN_X, TAG_NUMBER)
                && active.func_150297_b(ORIGIN_Y, TAG_NUMBER)
                && active.func_150297_b(ORIGIN_Z, TAG_NUMBER)
                && active.func_150297_b(SPAWN_TICK, TAG_NUMBER)
                && active.func_150297_b(EXPIRES_TICK, TAG_NUMBER)
                && active.func_74763_f(SPAWN_TICK) >= 0L
                && active.func_74763_f(EXPIRES_TICK) > active.func_74763_f(SPAWN_TICK);
        // Last-known coordinates are all-or-nothing. With none present, the record is untrusted
        // and its last-known position falls back to the origin; with all three present, it is
        // trusted; with a partial set, the whole record is invalid.
        boolean hasAnyLastKnown = active.func_74764_b(LAST_KNOWN_X)
                || active.func_74764_b(LAST_KNOWN_Y)
                || active.func_74764_b(LAST_KNOWN_Z);
        boolean hasCompleteLastKnown = active.func_150297_b(LAST_KNOWN_X, TAG_NUMBER)
                && active.func_150297_b(LAST_KNOWN_Y, TAG_NUMBER)
                && active.func_150297_b(LAST_KNOWN_Z, TAG_NUMBER);
        valid &= !hasAnyLastKnown || hasCompleteLastKnown;
        ResourceLocation parsedDimension = null;
        if (valid) {
            // A dimension string that ResourceLocation rejects throws, which marks the record
            // invalid instead of propagating. The parsed form's toString is what the record keeps.
            try {
                parsedDimension = new ResourceLocation(dimension);
            } catch (RuntimeException ignored) {
                valid = false;
            }
        }
        if (!valid || parsedDimension == null) {
            if (clearMalformed) build.func_82580_o(ROOT);
            return null;
        }
        return new ActiveRecord(
                active.func_186857_a(ENCOUNTER),
                active.func_186857_a(ENTITY),
                LEGENDARY_KIND.equals(kind),
                parsedDimension.toString(),
                new BlockPos(active.func_74762_e(ORIGIN_X), active.func_74762_e(ORIGIN_Y),
                        active.func_74762_e(ORIGIN_Z)),
                hasCompleteLastKnown,
                hasCompleteLastKnown
                        ? new BlockPos(active.func_74762_e(LAST_KNOWN_X), active.func_74762_e(LAST_KNOWN_Y),
                        active.func_74762_e(LAST_KNOWN_Z))
                        : new BlockPos(active.func_74762_e(ORIGIN_X), active.func_74762_e(ORIGIN_Y),
                        active.func_74762_e(ORIGIN_Z)),
                active.func_74763_f(SPAWN_TICK),
                active.func_74763_f(EXPIRES_TICK));
    }

    // A record is stale only if its trusted last position is loaded and the boss is not found there.
    static boolean shouldClearMissingRecord(boolean hasTrustedLastKnownPosition,
            boolean lastKnownChunkLoaded) {
        return hasTrustedLastKnownPosition && lastKnownChunkLoaded;
    }

    /**
     * Writes npc's current position as the record's last-known position, but only when npc still
     * matches the record and has changed chunk.
     */
    private static void refreshLastKnownPosition(ServerPlayerEntity player,
            ShinobiNpcEntity.CustomEntity npc, ActiveRecord record) {
        if (player == null || npc == null || record == null
                || !(npc.field_70170_p instanceof ServerWorld)
                || !matches(record, player.func_110124_au(), npc)) return;
        // Chunk coordinates come from shifting x and z right by four: x 17 and 31 both give chunk
        // 1, while 32 gives 2. Height is ignored, so climbing within one chunk never writes, and
        // an untrusted record always gets its first write.
        BlockPos current = npc.func_233580_cy_();
        // Only write when the boss has moved into a different chunk.
        if (record.hasTrustedLastKnownPosition
                && record.lastKnownPosition.func_177958_n() >> 4 == current.func_177958_n() >> 4
                && record.lastKnownPosition.func_177952_p() >> 4 == current.func_177952_p() >> 4) {
            return;
        }
        // The record was read before this call, so the stored ids are checked again. Nothing is
        // written if the entry under ROOT has since been cleared or replaced by another encounter.
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT active = data.func_74775_l(ROOT);
        if (!active.func_186855_b(ENCOUNTER) || !active.func_186855_b(ENTITY)
                || !record.encounterId.equals(active.func_186857_a(ENCOUNTER))
                || !record.entityId.equals(active.func_186857_a(ENTITY))) {
            return;
        }
        active.func_74768_a(LAST_KNOWN_X, current.func_177958_n());
        active.func_74768_a(LAST_KNOWN_Y, current.func_177956_o());
        active.func_74768_a(LAST_KNOWN_Z, current.func_177952_p());
        data.func_218657_a(ROOT, active);
    }

    private static void clearRecord(ServerPlayerEntity player) {
        if (player != null) ShinobiBuildSystem.getData(player).func_82580_o(ROOT);
    }

    /**
     * Turns a stored dimension string into the server's world for that key. Returns null when
     * server or dimension is null or the string does not parse as a ResourceLocation; otherwise
     * returns whatever func_71218_a gives for the key.
     */
    @Nullable
    private static ServerWorld worldFor(MinecraftServer server, String dimension) {
        if (server == null || dimension == null) return null;
        try {
            RegistryKey<World> key = RegistryKey.func_240903_a_(Registry.field_239699_ae_,
                    new ResourceLocation(dimension));
            return server.func_71218_a(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Scans worlds in the order server.func_212370_w yields them and returns the first entity that
     * passes the full matches test, or null. Matching requires the record's entity UUID and
     * encounter id, so only the recorded boss qualifies, yet the scan still walks loaded entities
     * in each world until it finds it.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findLoadedMatch(MinecraftServer server,
            UUID ownerId, ActiveRecord record) {
        if (server == null || ownerId == null || record == null) return null;
        for (ServerWorld world : server.func_212370_w()) {
            Entity match = world.getEntities()
                    .filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity)
                    .filter(entity -> matches(record, ownerId,
                            (ShinobiNpcEntity.CustomEntity) entity))
                    .findFirst()
                    .orElse(null);
            if (match instanceof ShinobiNpcEntity.CustomEntity) {
                return (ShinobiNpcEntity.CustomEntity) match;
            }
        }
        return null;
    }

    /**
     * Removes only the first match found, via func_70106_y. If the boss is not loaded nothing
     * happens here, and the caller's clearRecord still drops the record.
     */
    private static void removeLoadedMatch(MinecraftServer server, UUID ownerId,
            ActiveRecord record) {
        ShinobiNpcEntity.CustomEntity match = findLoadedMatch(server, ownerId, record);
        if (match != null) match.func_70106_y();
    }

    /**
     * Adds without wrapping: with value Long.MAX_VALUE - 5 and amount 12000 the sum would
     * overflow, so Long.MAX_VALUE is returned instead. Expects amount not to be negative, which
     * holds for the clamped lifetime.
     */
    private static long safeAdd(long value, long amount) {
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    /**
     * Immutable snapshot of one parsed record, rebuilt by each readRecord call. It can fall behind
     * the stored data, which is why refreshLastKnownPosition re-checks the ids before writing.
     */
    private static final class ActiveRecord {
        private final UUID encounterId;
        private final UUID entityId;
        private final boolean legendary;
        private final String dimension;
        private final BlockPos origin;
        /**
         * True only when all three last-known coordinates were stored; when false,
         * lastKnownPosition holds the origin.
         */
        private final boolean hasTrustedLastKnownPosition;
        private final BlockPos lastKnownPosition;
        private final long spawnTick;
        private final long expiresTick;

        private ActiveRecord(UUID encounterId, UUID entityId, boolean legendary,
                String dimension, BlockPos origin, boolean hasTrustedLastKnownPosition,
                BlockPos lastKnownPosition, long spawnTick, long expiresTick) {
            this.encounterId = encounterId;
            this.entityId = entityId;
            this.legendary = legendary;
            this.dimension = dimension;
            this.origin = origin.func_185334_h();
            this.hasTrustedLastKnownPosition = hasTrustedLastKnownPosition;
            this.lastKnownPosition = lastKnownPosition.func_185334_h();
            this.spawnTick = spawnTick;
            this.expiresTick = expiresTick;
        }
    }
}

/*
 * Drives single-player encounters on each world tick. tickWorld checks the server, then the config
 * switches and difficulty, and clears marked NPCs of each disabled kind through bounded removal
 * passes. Otherwise it runs the ambient spawn path and SinglePlayerBossService.tick for each
 * player in one dimension. The ambient path runs in this order: a per-player interval check, a
 * local cap count, a chance roll, biome classification, template choice, then the spawner, whose
 * callback marks the new NPC. The counting and lookup helpers here are public or package-level for
 * use by other code.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class SinglePlayerEncounterService {

    /**
     * Half-width added on each side of the player's bounding box when counting ambient NPCs. The
     * area is a box, so its corners reach farther than 128 blocks.
     */
    private static final double CAP_RADIUS = 128.0D;

    /**
     * Each removal pass handles at most this many NPCs, so a large backlog is cleared over several
     * ticks. Several passes can run in one tick, each with its own limit of 16.
     */
    private static final int CLEANUP_LIMIT_PER_WORLD_TICK = 16;

    private SinglePlayerEncounterService() {
    }

    public static void tickWorld(ServerWorld world) {
        if (world == null || world.func_73046_m() == null
                || world.func_73046_m().func_71262_S()
                || !world.func_73046_m().func_71264_H()) {
            return;
        }
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        boolean local = LocalSinglePlayerPolicy.isEnabledFor(world);
        // Startup case where no players are counted yet and the checked server condition is false.
        // It allows spawning setup to continue even when the local policy is not yet true.
        boolean privateStartup = !world.func_73046_m().func_71344_c()
                && world.func_73046_m().func_71233_x() == 0;
        boolean master = config.enabled.get();
        // With the master switch off, or neither local nor startup, the tracker is reset for both
        // boss kinds and every marked NPC is removed except persistent bosses.
        if (!master || (!local && !privateStartup)) {
            SinglePlayerMobileBossTracker.invalidateForConfig(world.func_73046_m(), true, true);
            removeMarkedLoadedActors(world, CLEANUP_LIMIT_PER_WORLD_TICK, RemovalMode.ALL);
            return;
        }
        // Each disabled feature removes only its own kind, so in one tick the ambient, progression
        // and legendary passes can all run.
        if (!config.ambientSpawnsEnabled.get()) {
            removeMarkedLoadedActors(world, CLEANUP_LIMIT_PER_WORLD_TICK, RemovalMode.AMBIENT);
        }
        if (!config.progressionBossesEnabled.get()) {
            SinglePlayerMobileBossTracker.invalidateForConfig(world.func_73046_m(), true, false);
            removeMarkedLoadedActors(world, CLEANUP_LIMIT_PER_WORLD_TICK, RemovalMode.PROGRESSION_BOSS);
        }
        if (!config.legendaryBossesEnabled.get()) {
            SinglePlayerMobileBossTracker.invalidateForConfig(world.func_73046_m(), false, true);
            removeMarkedLoadedActors(world, CLEANUP_LIMIT_PER_WORLD_TICK, RemovalMode.LEGENDARY);
        }
        if (world.func_175659_aa() == Difficulty.PEACEFUL) {
            // On peaceful, all marked hostiles are removed right away.
            SinglePlayerMobileBossTracker.invalidateForConfig(world.func_73046_m(), true, true);
            removeMarkedLoadedActors(world, CLEANUP_LIMIT_PER_WORLD_TICK, RemovalMode.ALL);
            return;
        }
        // This return comes after the cleanup and peaceful steps, so disabled features are still
        // cleaned up during startup.
        if (privateStartup) {
            // A private world with no players yet: neither spawn nor clean up.
            return;
        }
        if (world.func_234923_W_() != World.field_234918_g_) {
            return;
        }

        for (ServerPlayerEntity player : world.func_217369_A()) {
            // Re-check each player's own local policy.
            if (LocalSinglePlayerPolicy.isEnabledFor(player) && config.enabled.get()) {
                tickAmbient(world, player, config);
                SinglePlayerBossService.tick(world, player, config);
            }
        }
    }

    private static void tickAmbient(ServerWorld world, ServerPlayerEntity player,
                                    SinglePlayerAdventureConfig.Values config) {
        if (!config.ambientSpawnsEnabled.get() || player == null || !player.func_70089_S()
                || player.func_175149_v() || player.func_184812_l_()) {
            return;
        }
        int interval = config.ambientCheckIntervalTicks.get();
        // Adding the player's UUID hash spreads players across different ticks, and floorMod keeps
        // the result non-negative for negative hashes. For example, with interval 200, time 1000
        // and hash -3, floorMod(997, 200) is 197, so this player skips that tick.
        if (Math.floorMod(world.func_82737_E() + player.func_110124_au().hashCode(),
                interval) != 0L) {
            return;
        }
        int cap = config.ambientLocalCap.get();
        // A cap of zero or less turns ambient spawning off. The roll must fall below the chance,
        // so a chance of 0.25 and a roll of 0.3 spawns nothing.
        if (cap <= 0 || countAmbientNear(world, player) >= cap
                || player.func_70681_au().nextDouble() >= config.ambientSpawnChance.get()) {
            return;
        }
        SinglePlayerBiomeCategory category =
                SinglePlayerBiomeCategory.classify(world, player.func_233580_cy_());
        ShinobiNpcTemplate template =
                chooseAmbientTemplate(ProgressionSystem.getLevel(player), category,
                        player.func_70681_au());
        if (template == null) {
            return;
        }
        // A fallback template that does not match the biome is labeled GENERIC. The position
        // filter below still requires the player's original category.
        SinglePlayerBiomeCategory encounterCategory = category.matches(template) ? category
                : SinglePlayerBiomeCategory.GENERIC;
        int minimum = config.ambientMinimumDistance.get();
        // An inverted range is raised to a single distance: a minimum of 40 and a maximum of 24
        // gives 40 to 40.
        int maximum = Math.max(minimum, config.ambientMaximumDistance.get());
        // One id is captured by the marker callback and written onto the spawned NPC.
        java.util.UUID encounterId = java.util.UUID.randomUUID();
        ShinobiEncounterSpawner.spawnMobileNear(world, player, template,
                ProgressionSystem.getLevel(player), encounterCategory.encounterType(),
                minimum, maximum,
                pos -> SinglePlayerBiomeCategory.classify(world, pos) == category,
                npc -> SinglePlayerEncounterMarkers.markAmbient(npc, encounterCategory, encounterId));
    }

    /**
     * GENERIC uses the registry's level-based natural pick. Other categories pick uniformly from
     * the themed candidates, and if there are none, from the two fixed ids whose tier does not
     * exceed the level's tier. The method returns null when even those are missing or too high.
     */
    static ShinobiNpcTemplate chooseAmbientTemplate(int level, SinglePlayerBiomeCategory category,
                                                    Random random) {
        if (category == null || random == null) {
            throw new IllegalArgumentException(
                    "Biome-aware ambient selection requires category and entropy.");
        }
        if (category == SinglePlayerBiomeCategory.GENERIC) {
            return ShinobiNpcTemplateRegistry.randomNaturalAmbientForLevel(level, random);
        }
        List<ShinobiNpcTemplate> candidates = themedCandidates(level, category);
        if (!candidates.isEmpty()) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        List<ShinobiNpcTemplate> safe = new ArrayList<>();
        ShinobiRankTier maximum = ShinobiRankTier.forLevel(level);
        for (String id : new String[]{"bandit", "academy_deserter"}) {
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(id);
            // Tiers are compared by enum ordinal, so the order of ShinobiRankTier's constants sets
            // the tier limit.
            if (template != null && template.getTier().ordinal() <= maximum.ordinal()) {
                safe.add(template);
            }
        }
        return safe.isEmpty() ? null : safe.get(random.nextInt(safe.size()));
    }

    /**
     * GENERIC always counts as themed, because it draws from the registry rather than from this
     * filter.
     */
    static boolean hasThemedAmbientTemplate(int level, SinglePlayerBiomeCategory category) {
        return category == SinglePlayerBiomeCategory.GENERIC
                || !themedCandidates(level, category).isEmpty();
    }

    /**
     * Skips bosses, tiers above the level's tier, and templates the category does not match. A
     * match must spawn naturally, with active spawning and a positive weight, or be one of the
     * category's preferred fallbacks.
     */
    private static List<ShinobiNpcTemplate> themedCandidates(int level,
                                                             SinglePlayerBiomeCategory category) {
        List<ShinobiNpcTemplate> candidates = new ArrayList<>();
        if (category == null || category == SinglePlayerBiomeCategory.GENERIC) {
            return candidates;
        }
        ShinobiRankTier maximum = ShinobiRankTier.forLevel(level);
        for (ShinobiNpcTemplate template : ShinobiNpcTemplateRegistry.all()) {
            if (template == null || template.isBoss()
                    || template.getTier().ordinal() > maximum.ordinal()
                    || !category.matches(template)) {
                continue;
            }
            // A themed match must also spawn naturally, unless it is a preferred fallback id.
            boolean natural = template.isActiveForSpawning() && template.getSpawnWeight() > 0.0D;
            if (natural || category.isPreferredFallback(template.getId())) {
                candidates.add(template);
            }
        }
        return candidates;
    }

    /**
     * Counts only ambient NPCs owned by this player inside the grown box. Another player's NPCs
     * never use up this player's cap.
     */
    public static int countAmbientNear(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return 0;
        }
        int count = 0;
        AxisAlignedBB bounds = player.func_174813_aQ().func_186662_g(CAP_RADIUS);
        for (ShinobiNpcEntity.CustomEntity npc
                : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, bounds)) {
            if (SinglePlayerEncounterMarkers.isAmbient(npc)
                    && player.func_110124_au().equals(npc.getOwnerUUID())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans every loaded entity in the world, not just nearby ones. Any marked boss owned by the
     * player matches, including legendary and persistent bosses.
     */
    public static boolean hasLoadedBossFor(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return false;
        }
        java.util.UUID ownerId = player.func_110124_au();
        return world.getEntities().anyMatch(entity ->
                entity instanceof ShinobiNpcEntity.CustomEntity
                        && SinglePlayerEncounterMarkers.isBoss(
                        (ShinobiNpcEntity.CustomEntity) entity)
                        && ownerId.equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID()));
    }

    private enum RemovalMode {
        ALL,
        AMBIENT,
        PROGRESSION_BOSS,
        LEGENDARY;

        /**
         * && binds tighter than ||, so PROGRESSION_BOSS matches bosses that are not legendary, and
         * LEGENDARY matches only legendary ones. Persistent bosses can match here but are filtered
         * out during removal.
         */
        private boolean matches(ShinobiNpcEntity.CustomEntity npc) {
            if (!SinglePlayerEncounterMarkers.isMarked(npc)) {
                return false;
            }
            return this == ALL
                    || this == AMBIENT && SinglePlayerEncounterMarkers.isAmbient(npc)
                    || this == PROGRESSION_BOSS && SinglePlayerEncounterMarkers.isBoss(npc)
                    && !SinglePlayerEncounterMarkers.isLegendary(npc)
                    || this == LEGENDARY && SinglePlayerEncounterMarkers.isLegendary(npc);
        }
    }

    private static void removeMarkedLoadedActors(ServerWorld world, int limit, RemovalMode mode) {
        if (limit <= 0) {
            return;
        }
        // Clan bosses get their own cleanup, with the same limit, before the loaded-entity pass.
        if (mode == RemovalMode.ALL || mode == RemovalMode.PROGRESSION_BOSS) {
            // Clan bosses are released through the clan boss system's own cleanup.
            EnhancedClanBossSystem.cleanupSinglePlayerEncounters(world, limit);
        }
        // Matches are gathered into an array before removal so the entity stream is not changed
        // while being read. Persistent bosses are never included.
        Entity[] loaded = world.getEntities()
                .filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity)
                .filter(candidate -> mode.matches((ShinobiNpcEntity.CustomEntity) candidate))
                .filter(candidate -> !SinglePlayerEncounterMarkers
                        .isPersistentBoss((ShinobiNpcEntity.CustomEntity) candidate))
                .limit(limit)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            // Clear the owner's tracked encounter if it is this one.
            if (npc.getOwnerUUID() != null && world.func_73046_m() != null) {
                ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
                        .func_177451_a(npc.getOwnerUUID());
                SinglePlayerMobileBossTracker.clearIfMatches(
                        owner, SinglePlayerEncounterMarkers.encounterId(npc));
            }
            entity.func_70106_y();
        }
    }
}

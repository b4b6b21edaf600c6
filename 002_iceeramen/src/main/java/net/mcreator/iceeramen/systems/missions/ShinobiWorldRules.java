/*
 * Enforces world admission and loot rules through Forge event handlers. Entity types in the
 * minecraft and epicfight namespaces, plus a fixed list of iceeramen paths, are removed from biome
 * spawn lists, denied on spawn checks and, unless exempted, cancelled when they join a world.
 * Shinobi NPCs pass through three join handlers in priority order: a highest-priority terrain
 * check, then the general blocking and test-encounter check, then a lowest-priority pass that
 * reconciles the NPC with its village mission and repeats the terrain check. Drops are cleared for
 * blocked mobs and for iceeramen mobs other than shinobi NPCs and the Kurama boss.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleActors;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.testing.VillageMissionCoordinateTestSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.MobSpawnInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.event.world.BiomeLoadingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiWorldRules {
    private static final String MINECRAFT_NAMESPACE = "minecraft";
    private static final String EPIC_FIGHT_NAMESPACE = "epicfight";
    /**
     * Paths in the iceeramen namespace that natural spawning blocks; the join handler still lets
     * these mobs in through isManualSummonAllowedLegacyIceeMob, so only spawn tables and spawn
     * checks keep them out.
     */
    private static final Set<String> TEMPORARILY_BLOCKED_LEGACY_ICEE_MOBS = new HashSet<>(Arrays.asList(
            "deidara", "gamamaru", "hashirama", "hayate_swords", "itachi", "jiraya", "kabuto_boss",
            "kabuto", "mitsuki", "orochimaru", "ramenguy", "sage_naruto", "tenten_kunai",
            "toneri", "white_zetsu"));

    private ShinobiWorldRules() {
    }

    @SubscribeEvent
    public static void onBiomeLoading(BiomeLoadingEvent event) {
        for (EntityClassification classification : EntityClassification.values()) {
            List<MobSpawnInfo.Spawners> spawns = event.getSpawns().getSpawner(classification);
            // Edits the biome's spawner list in place for each classification, so blocked types
            // never enter the natural spawn table.
            spawns.removeIf(spawn -> isBlockedExternalType(spawn.field_242588_c.getRegistryName()));
        }
    }

    @SubscribeEvent
    public static void onCheckSpawn(LivingSpawnEvent.CheckSpawn event) {
        // DENY rejects the natural spawn attempt; only MobEntity instances can match.
        if (isBlockedExternalMob(event.getEntityLiving()))
            event.setResult(Event.Result.DENY);
    }

    /**
     * Cancels a shinobi NPC joining a server world when its terrain cannot be
     * made safe for it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShinobiNpcTerrainJoin(EntityJoinWorldEvent event) {
        // Runs before the other join handlers, so an NPC on unusable terrain is cancelled first;
        // client and non-server worlds are ignored.
        if (event.getWorld().func_201670_d() || !(event.getWorld() instanceof ServerWorld))
            return;
        if (!(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
            return;
        if (!hasSafeNpcAdmissionTerrain(event))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event.getWorld().func_201670_d())
            return;

        if (event.getEntity() instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
            // A test encounter NPC is admitted only while its owner's coordinate test is active,
            // on every join including from saved data.
            if ("village_mission_test".equals(npc.getEncounterType())
                    && !VillageMissionCoordinateTestSystem.isEncounterTestActive(npc.getOwnerUUID())) {
                event.setCanceled(true);
                return;
            }
        }
        // Net effect: listed legacy iceeramen mobs may join, while minecraft and epicfight mobs
        // are cancelled unless they are squad NPCs, story animals or owned village mission NPCs.
        if (isBlockedExternalMob(event.getEntity()) && !isManualSummonAllowedLegacyIceeMob(event.getEntity())
                && !isAuthorizedManagedNpc(event.getEntity()))
            event.setCanceled(true);
    }

    /**
     * Final admission check for shinobi NPCs that are still joining: the NPC must
     * reconcile with its mission and stand on safe terrain.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAuthorizedNpcEntityJoinWorld(EntityJoinWorldEvent event) {
        // receiveCanceled delivers cancelled events, but this returns at once for them, so only
        // NPCs every earlier handler admitted are processed.
        if (event.getWorld().func_201670_d() || event.isCanceled())
            return;
        // Mission reconciliation runs before the terrain check; a false result cancels and skips
        // the terrain step.
        if (event.getWorld() instanceof ServerWorld
                && event.getEntity() instanceof ShinobiNpcEntity.CustomEntity
                && !VillageMissionEngine.reconcileLoadedMissionActor((ServerWorld) event.getWorld(),
                (ShinobiNpcEntity.CustomEntity) event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getWorld() instanceof ServerWorld
                && event.getEntity() instanceof ShinobiNpcEntity.CustomEntity
                && !hasSafeNpcAdmissionTerrain(event))
            event.setCanceled(true);
    }

    private static boolean hasSafeNpcAdmissionTerrain(EntityJoinWorldEvent event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)
                || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
            return false;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
        // NPCs restored from saved data skip terrain preparation. For a fresh NPC this is called
        // from both the highest and lowest priority handlers, so prepareForWorldAdmission runs
        // twice for an admitted join.
        return npc.wasLoadedFromSavedData()
                || ShinobiNpcSpawnSafety.prepareForWorldAdmission((ServerWorld) event.getWorld(), npc);
    }

    /**
     * Squad NPCs and story animals pass whatever their type. Otherwise only an owned shinobi NPC
     * whose encounter type starts with village_mission qualifies; village_mission_test
     * additionally needs the owner's test to be active.
     */
    private static boolean isAuthorizedManagedNpc(Entity entity) {
        if (ShinobiSquadSystem.isSquadNpc(entity))
            return true;
        if (ChronicleActors.isStoryAnimal(entity))
            return true;
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
            return false;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        String encounterType = npc.getEncounterType();
        if (npc.getOwnerUUID() == null || encounterType == null
                || !encounterType.startsWith("village_mission"))
            return false;
        return !"village_mission_test".equals(encounterType)
                || VillageMissionCoordinateTestSystem.isEncounterTestActive(npc.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        Entity entity = event.getEntityLiving();
        // Blocked mobs lose all drops, and so does every iceeramen mob other than shinobi NPCs and
        // the Kurama boss, listed or not.
        if (isBlockedExternalMob(entity) || isLegacyIceeMob(entity))
            event.getDrops().clear();
    }

    private static boolean isBlockedExternalMob(Entity entity) {
        return entity instanceof MobEntity
                && isBlockedExternalType(entity.func_200600_R().getRegistryName());
    }

    private static boolean isLegacyIceeMob(Entity entity) {
        if (!(entity instanceof MobEntity)
                || entity instanceof ShinobiNpcEntity.CustomEntity
                || entity instanceof KuramaBossEntity)
            return false;
        ResourceLocation registryName = entity.func_200600_R().getRegistryName();
        // Compares the namespace only, so any iceeramen entity type counts, not just the listed
        // paths.
        return registryName != null &&
                "iceeramen".equals(registryName.func_110624_b());
    }

    private static boolean isBlockedExternalType(ResourceLocation registryName) {
        // A type with no registry name is never blocked.
        if (registryName == null)
            return false;
        String namespace = registryName.func_110624_b();
        return MINECRAFT_NAMESPACE.equals(namespace)
                || EPIC_FIGHT_NAMESPACE.equals(namespace)
                || isTemporarilyBlockedLegacyIceeMob(registryName);
    }

    private static boolean isTemporarilyBlockedLegacyIceeMob(ResourceLocation registryName) {
        return "iceeramen".equals(registryName.func_110624_b())
                && TEMPORARILY_BLOCKED_LEGACY_ICEE_MOBS.contains(registryName.func_110623_a());
    }

    private static boolean isManualSummonAllowedLegacyIceeMob(Entity entity) {
        // Shinobi NPCs are excluded, so their exemption can come only from isAuthorizedManagedNpc.
        if (!(entity instanceof MobEntity) || entity instanceof ShinobiNpcEntity.CustomEntity) {
            return false;
        }
        ResourceLocation registryName = entity.func_200600_R().getRegistryName();
        return registryName != null && isTemporarilyBlockedLegacyIceeMob(registryName);
    }
}

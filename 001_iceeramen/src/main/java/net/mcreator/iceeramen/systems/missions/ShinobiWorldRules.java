/*
 * Keeps mob types in the minecraft and EPIC_FIGHT_NAMESPACE namespaces, plus a listed set of
 * legacy iceeramen types, from spawning naturally, and decides which ShinobiNpcEntity.CustomEntity
 * instances may join a world. Biome spawn lists are filtered when biomes load, and spawn checks
 * for blocked types are denied. Join events pass through three handlers ordered by priority: a
 * HIGHEST terrain check, a default-priority filter for test encounters and blocked types, and a
 * LOWEST pass that reconciles mission actors and repeats the terrain check on events still alive.
 * Drops are cleared for blocked mobs and legacy iceeramen mobs.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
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
     * Paths under the iceeramen namespace that are stripped from biome spawn lists and denied at
     * spawn checks, yet still let through onEntityJoinWorld by isManualSummonAllowedLegacyIceeMob.
     */
    private static final Set<String> TEMPORARILY_BLOCKED_LEGACY_ICEE_MOBS = new HashSet<>(Arrays.asList(
        "deidara",
        "gamamaru",
        "hashirama",
        "hayate_swords",
        "itachi",
        "jiraya",
        "kabuto_boss",
        "kabuto",
        "mitsuki",
        "orochimaru",
        "ramenguy",
        "sage_naruto",
        "tenten_kunai",
        "toneri",
        "white_zetsu"
    ));

    private ShinobiWorldRules() {
    }

    @SubscribeEvent
    public static void onBiomeLoading(BiomeLoadingEvent event) {
        // Every classification is scanned because a blocked type can sit under any of them;
        // removeIf edits the event's own spawner list in place.
        for (EntityClassification classification : EntityClassification.values()) {
            List<MobSpawnInfo.Spawners> spawns = event.getSpawns().getSpawner(classification);
            spawns.removeIf(spawn -> isBlockedExternalType(spawn.field_242588_c.getRegistryName()));
        }
    }

    @SubscribeEvent
    public static void onCheckSpawn(LivingSpawnEvent.CheckSpawn event) {
        // Only MobEntity instances can match, so other living entities are never denied here.
        if (isBlockedExternalMob(event.getEntityLiving())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShinobiNpcTerrainJoin(EntityJoinWorldEvent event) {
        // Runs at HIGHEST so an NPC on unsafe terrain is cancelled before later handlers act on
        // it; anything that is not a server-world NPC is left to them.
        if (event.getWorld().func_201670_d() || !(event.getWorld() instanceof ServerWorld)) {
            return;
        }

        if (!(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
            return;
        }

        if (!hasSafeNpcAdmissionTerrain(event)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event.getWorld().func_201670_d()) {
            return;
        }

        if (event.getEntity() instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
            // A test-encounter NPC is admitted only while the coordinate test for its owner is
            // active; otherwise it is cancelled before the blocked-type checks run.
            if ("village_mission_test".equals(npc.getEncounterType())
                && !VillageMissionCoordinateTestSystem.isEncounterTestActive(npc.getOwnerUUID())) {
                event.setCanceled(true);
                return;
            }
        }

        // A blocked type is cancelled unless it is a listed legacy iceeramen mob or an authorized
        // managed NPC: minecraft:zombie is cancelled, while iceeramen:itachi is allowed to join.
        if (isBlockedExternalMob(event.getEntity())
            && !isManualSummonAllowedLegacyIceeMob(event.getEntity())
            && !isAuthorizedManagedNpc(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAuthorizedNpcEntityJoinWorld(EntityJoinWorldEvent event) {
        // receiveCanceled is set, but this check still returns on cancelled events, so the handler
        // only acts on joins that every earlier handler let through.
        if (event.getWorld().func_201670_d() || event.isCanceled()) {
            return;
        }
        // A false result from reconcileLoadedMissionActor rejects the NPC before its terrain is
        // checked.
        if (event.getWorld() instanceof ServerWorld
            && event.getEntity() instanceof ShinobiNpcEntity.CustomEntity
            && !VillageMissionEngine.reconcileLoadedMissionActor(
                (ServerWorld) event.getWorld(),
                (ShinobiNpcEntity.CustomEntity) event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Terrain is checked again after reconciliation, so a new NPC that reaches this point goes
        // through prepareForWorldAdmission here as well as in the HIGHEST handler.
        if (!(event.getWorld() instanceof ServerWorld)
            || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)
            || hasSafeNpcAdmissionTerrain(event)) {
            return;
        }

        event.setCanceled(true);
    }

    private static boolean hasSafeNpcAdmissionTerrain(EntityJoinWorldEvent event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)
            || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }

        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
        // NPCs restored from saved data skip terrain preparation; all others are admitted only
        // when prepareForWorldAdmission succeeds.
        return npc.wasLoadedFromSavedData()
            || ShinobiNpcSpawnSafety.prepareForWorldAdmission((ServerWorld) event.getWorld(), npc);
    }

    private static boolean isAuthorizedManagedNpc(Entity entity) {
        // Squad NPCs are authorized whatever their entity type.
        if (ShinobiSquadSystem.isSquadNpc(entity)) {
            return true;
        }

        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }

        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        String encounterType = npc.getEncounterType();
        // Requires an owner and an encounter type beginning with village_mission; a test encounter
        // also needs an active test for that owner.
        if (npc.getOwnerUUID() == null || encounterType == null || !encounterType.startsWith("village_mission")) {
            return false;
        }

        return !"village_mission_test".equals(encounterType)
            || VillageMissionCoordinateTestSystem.isEncounterTestActive(npc.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        Entity entity = event.getEntityLiving();
        // Legacy iceeramen mobs lose their drops even when they were allowed to join;
        // ShinobiNpcEntity.CustomEntity and KuramaBossEntity keep theirs unless their type is
        // blocked.
        if (isBlockedExternalMob(entity) || isLegacyIceeMob(entity)) {
            event.getDrops().clear();
        }
    }

    private static boolean isBlockedExternalMob(Entity entity) {
        return entity instanceof MobEntity && isBlockedExternalType(entity.func_200600_R().getRegistryName());
    }

    private static boolean isLegacyIceeMob(Entity entity) {
        // Matches any MobEntity whose type is in the iceeramen namespace, apart from the two
        // excluded classes.
        if (!(entity instanceof MobEntity) || entity instanceof ShinobiNpcEntity.CustomEntity || entity instanceof KuramaBossEntity) {
            return false;
        }

        ResourceLocation registryName = entity.func_200600_R().getRegistryName();
        return registryName != null && "iceeramen".equals(registryName.func_110624_b());
    }

    private static boolean isBlockedExternalType(ResourceLocation registryName) {
        // A type without a registry name is never treated as blocked.
        if (registryName == null) {
            return false;
        }

        String namespace = registryName.func_110624_b();
        // Whole namespaces are blocked, plus only the listed paths under iceeramen.
        return MINECRAFT_NAMESPACE.equals(namespace)
            || EPIC_FIGHT_NAMESPACE.equals(namespace)
            || isTemporarilyBlockedLegacyIceeMob(registryName);
    }

    private static boolean isTemporarilyBlockedLegacyIceeMob(ResourceLocation registryName) {
        return "iceeramen".equals(registryName.func_110624_b())
            && TEMPORARILY_BLOCKED_LEGACY_ICEE_MOBS.contains(registryName.func_110623_a());
    }

    private static boolean isManualSummonAllowedLegacyIceeMob(Entity entity) {
        // Exempts listed legacy types from the join cancel only; NPC entities are judged by
        // isAuthorizedManagedNpc instead.
        if (!(entity instanceof MobEntity) || entity instanceof ShinobiNpcEntity.CustomEntity) {
            return false;
        }

        ResourceLocation registryName = entity.func_200600_R().getRegistryName();
        return registryName != null && isTemporarilyBlockedLegacyIceeMob(registryName);
    }
}

/*
 * Decides how mission-bound entities count in combat, runs competitive mission arenas, and tracks
 * which loaded entity is the live copy of each saved mission actor. For combat, a player, shadow
 * clone, tamed animal or squad NPC is mapped to its owner's UUID, and that owner's mission
 * instance is looked up in the world's saved data. A competitive arena centres on the last route
 * point of the first objective that has a route: players are spread around it, their squads are
 * capped and tagged, and a 64-block boundary is enforced with a two-strike elimination. Actor
 * tracking stamps entities with a key and a generation in persistent NBT, and findActor searches
 * by stored UUID, then the instance's actor list, then a box around the last known position.
 * Objective props loaded from disk are held in an NBT-flagged placement quarantine until 20 game
 * ticks have passed.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * All members are static; the mission state they work on lives in VillageMissionSavedData and in
 * the instance objects passed in.
 */
public final class VillageMissionEngine {

    /**
     * Outcome of checking a loaded actor's placement: acceptLoadedActor returns null for PENDING
     * without touching the entity, so a later search can retry, and discards the entity for
     * INVALID.
     */
    private enum LoadedActorPlacementStatus {
        READY,
        PENDING,
        INVALID
    }

    /**
     * Result of a village membership lookup; enforceCompetitiveRegion reads only village, where
     * null means there is no village to warp the player back to.
     */
    private static final class Membership {
        final VillageMissionTypes.VillageId village;
        final boolean kage;
        final boolean authoritative;
        final long checkedAt;

        Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
            this.village = village; this.kage = kage; this.authoritative = authoritative; this.checkedAt = checkedAt;
        }
    }

    /**
     * A non-null directInstanceId wins. Otherwise the owner's active, non-terminal instance is
     * used, which is only looked up when the entity is in a server world. For example, a tamed
     * wolf whose owner is in a PVP mission resolves to the owner's instance, village and ACTIVE
     * flag. Entities with no owner fall back to private mission content or to a plain world
     * entity.
     */
    private static VillageMissionCombatPolicy.Combatant missionCombatant(Entity entity, UUID directInstanceId) {
        UUID participantId = combatParticipantId(entity);
        if (participantId != null) {
            UUID combatInstanceId = directInstanceId;
            VillageMissionInstance instance = null;
            if (entity != null && entity.field_70170_p instanceof ServerWorld) {
                VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p);
                if (combatInstanceId == null) {
                    VillageMissionInstance active = data.getActive(participantId);
                    if (active != null && !active.isTerminal()) {
                        combatInstanceId = active.instanceId;
                    }
                }
                instance = data.getInstance(combatInstanceId);
            }
            // A mission counts as competitive when it is still running and is either COMPETITIVE
            // in scope or PVP in category, so a PVP mission of any scope qualifies.
            boolean competitive = instance != null && !instance.isTerminal()
                    && (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                            || instance.definition.category == VillageMissionTypes.MissionCategory.PVP);
            VillageMissionInstance.Participant participant = instance == null
                    ? null : instance.participants.get(participantId);
            // If the owner has no participant record in this instance, the village is empty and
            // the participant is treated as inactive.
            return VillageMissionCombatPolicy.participant(combatInstanceId,
                    participant == null ? "" : participant.village, competitive,
                    participant != null && participant.state == VillageMissionTypes.ParticipantState.ACTIVE);
        }
        if (isPrivateMissionContent(entity)) {
            return VillageMissionCombatPolicy.privateMissionContent(directInstanceId, privateMissionTeam(entity), "");
        }
        return VillageMissionCombatPolicy.worldEntity();
    }

    /**
     * Players map to themselves, while clones, tamed animals and squad NPCs map to their owner, so
     * damage from a pet counts as the owner's. An unowned tameable returns its null owner and
     * drops to the non-participant branches.
     */
    private static UUID combatParticipantId(Entity entity) {
        if (entity instanceof ServerPlayerEntity) {
            return entity.func_110124_au();
        }
        if (entity instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) entity).getOwnerUUID();
        }
        if (entity instanceof TameableEntity) {
            return ((TameableEntity) entity).func_184753_b();
        }
        if (entity instanceof ShinobiNpcEntity.CustomEntity && ShinobiSquadSystem.isSquadNpc(entity)) {
            return ((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID();
        }
        return null;
    }

    /**
     * True for objective props, legacy interactables, and shinobi NPCs that carry a mission
     * instance id but are not clan mission actors.
     */
    private static boolean isPrivateMissionContent(Entity entity) {
        if (entity instanceof VillageMissionObjectivePropEntity
                || VillageMissionInteractables.isLegacyInteractable(entity)) {
            return true;
        }
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        return !ClanMissionSystem.isClanMissionActor(npc) && !npc.getMissionInstanceId().isEmpty();
    }

    /**
     * Exact, case-sensitive string match; a null team, any other string, or a non-NPC entity gives
     * NONE.
     */
    private static VillageMissionCombatPolicy.MissionTeam privateMissionTeam(Entity entity) {
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            return VillageMissionCombatPolicy.MissionTeam.NONE;
        }
        String team = ((ShinobiNpcEntity.CustomEntity) entity).getEncounterTeamId();
        if ("allied".equals(team)) {
            return VillageMissionCombatPolicy.MissionTeam.ALLIED;
        }
        if ("hostile".equals(team)) {
            return VillageMissionCombatPolicy.MissionTeam.HOSTILE;
        }
        if ("participant".equals(team)) {
            return VillageMissionCombatPolicy.MissionTeam.PARTICIPANT;
        }
        return VillageMissionCombatPolicy.MissionTeam.NONE;
    }

    /**
     * Only scans the world the player is currently in. Collecting to an array first means entities
     * are removed after the scan rather than while it runs.
     */
    private static void removeMissionSquad(ServerPlayerEntity owner) {
        if (owner == null) { return; }
        for (Entity entity : owner.func_71121_q().getEntities().filter(ShinobiSquadSystem::isSquadNpc)
                .toArray(Entity[]::new)) {
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && owner.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID())) {
                entity.func_70106_y();
            }
        }
    }

    /**
     * Null when no objective has a route, which makes staging and region enforcement do nothing.
     */
    private static VillageMissionDefinition.Point competitiveCenter(VillageMissionInstance instance) {
        for (VillageMissionDefinition.Objective objective : instance.definition.objectives) {
            if (!objective.route.isEmpty()) {
                return objective.route.get(objective.route.size() - 1);
            }
        }
        return null;
    }

    /**
     * Runs only when the centre lies in this world's dimension; participants who are offline are
     * skipped and keep their place.
     */
    private static void stageCompetitivePlayers(ServerWorld world, VillageMissionInstance instance) {
        VillageMissionDefinition.Point center = competitiveCenter(instance);
        if (center == null || !sameDimension(world, center)) { return; }
        Map<String, Integer> teamIndexes = new HashMap<>();
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
            if (player == null) { continue; }
            // The per-village counter gives each online teammate the next lane slot, counting only
            // players who were actually found.
            int index = teamIndexes.getOrDefault(participant.village, 0);
            teamIndexes.put(participant.village, index + 1);
            // Each village gets its own spawn direction; team members are spread out sideways in lanes.
            double angle = VillageMissionTypes.VillageId.parse(participant.village).ordinal() * Math.PI / 3.0D;
            // Example: the village with ordinal 2 faces 120 degrees; slots 0 to 3 get lanes -3.75,
            // -1.25, 1.25 and 3.75 blocks, and slot 4 wraps back to -3.75. Each player lands 26
            // blocks from the centre along that direction, shifted sideways by the lane, one block
            // above the centre.
            double lane = (index % 4 - 1.5D) * 2.5D;
            player.func_200619_a(world, center.x + Math.cos(angle) * 26.0D - Math.sin(angle) * lane,
                    center.y + 1.0D, center.z + Math.sin(angle) * 26.0D + Math.cos(angle) * lane,
                    player.field_70177_z, player.field_70125_A);
        }
        // Squads are tagged by owner, whether or not the owner was online to be moved.
        attachCompetitiveSquads(world, instance);
    }

    /**
     * Each participant village may keep at most 12 squad NPCs and the arena at most 24; extras are
     * discarded in the order the world lists them. Example: three villages of 10 met village by
     * village keep 10, 10 and 4.
     */
    private static void attachCompetitiveSquads(ServerWorld world, VillageMissionInstance instance) {
        Map<String, Integer> teamCounts = new HashMap<>();
        int total = 0;
        for (Entity entity : world.getEntities().filter(ShinobiSquadSystem::isSquadNpc).toArray(Entity[]::new)) {
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) { continue; }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            UUID ownerId = npc.getOwnerUUID();
            VillageMissionInstance.Participant owner = ownerId == null ? null : instance.participants.get(ownerId);
            if (owner == null) { continue; }
            int teamCount = teamCounts.getOrDefault(owner.village, 0);
            if (teamCount >= 12 || total >= 24) {
                npc.func_70106_y();
                continue;
            }
            npc.setMissionContext(instance.instanceId, "competitive_squad", "squad", owner.village);
            instance.actors.add(npc.func_110124_au());
            teamCounts.put(owner.village, teamCount + 1);
            total++;
        }
    }

    /**
     * Distances are compared squared, so 4096 means 64 blocks. Only players in this world are
     * checked. A participant who is not ACTIVE is never struck, even when far away.
     */
    private static void enforceCompetitiveRegion(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance) {
        VillageMissionDefinition.Point center = competitiveCenter(instance);
        if (center == null || !sameDimension(world, center)) { return; }
        double radiusSq = 64.0D * 64.0D;
        for (ServerPlayerEntity player : world.func_217369_A()) {
            VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
            double distance = player.func_70092_e(center.x, center.y, center.z);
            // Outsiders inside the arena are sent to their own village's warp, or pushed 72 blocks
            // along +x when they belong to no village.
            if (participant == null && distance <= radiusSq) {
                Membership membership = membership(player, false);
                if (membership.village != null) {
                    VillageWarpRegistry.teleportExact(player, membership.village.displayName());
                } else {
                    player.func_70634_a(center.x + 72.0D, center.y, center.z);
                }
                continue;
            }
            if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                    || distance <= radiusSq) { continue; }
            // The first exit warns the player and pulls them back to the centre; the second makes
            // strikes reach 2, which eliminates them and clears their carried scroll visual and
            // squad.
            participant.boundaryStrikes++;
            player.func_200619_a(world, center.x, center.y + 1.0D, center.z,
                    player.field_70177_z, player.field_70125_A);
            if (participant.boundaryStrikes >= 2) {
                participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
                reconcileCarriedScrollVisual(player, false);
                removeMissionSquad(player);
                player.func_146105_b(new StringTextComponent("You were eliminated for leaving the mission area."), false);
            } else {
                player.func_146105_b(new StringTextComponent(
                        "Return to the mission area. Leaving again causes elimination."), false);
            }
        }
        Set<String> remaining = remainingVillages(instance);
        // The check on participant count stops a one-player instance from being won at once just
        // because only one village is present.
        if (remaining.size() == 1 && instance.participants.size() > 1) {
            instance.winnerVillage = remaining.iterator().next();
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
        }
    }

    /**
     * Only live events move players back, and only those online. An overworld return uses the
     * stored coordinates; any other return dimension sends the player to their village's warp.
     */
    private static void returnParticipants(VillageMissionInstance instance, MinecraftServer server) {
        if (server == null || !instance.definition.liveEvent) { return; }
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
            if (player == null) { continue; }
            if ("minecraft:overworld".equals(participant.returnDimension)) {
                ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
                if (overworld != null) {
                    player.func_200619_a(overworld, participant.returnX, participant.returnY, participant.returnZ,
                            player.field_70177_z, player.field_70125_A);
                }
            } else {
                VillageWarpRegistry.teleportExact(player, participant.village);
            }
        }
    }

    /**
     * Compares the world's dimension registry name, such as "minecraft:overworld", with the
     * point's stored string.
     */
    private static boolean sameDimension(ServerWorld world, VillageMissionDefinition.Point point) {
        return world.func_234923_W_().func_240901_a_().toString().equals(point.dimension);
    }

    /**
     * Rejects a null entity, a blank key or a generation of zero or less. The stored key is
     * qualified with the objective id when the entity is a shinobi NPC or an objective prop, and
     * with an empty id for anything else.
     */
    public static void tagMaterialization(Entity entity, String stableKey, int generation) {
        if (entity == null || stableKey == null || stableKey.trim().isEmpty() || generation <= 0) {
            throw new IllegalArgumentException("Mission materialization identity is incomplete.");
        }
        String objectiveId = entity instanceof ShinobiNpcEntity.CustomEntity
                ? ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId()
                : entity instanceof VillageMissionObjectivePropEntity
                        ? ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId() : "";
        entity.getPersistentData().func_74778_a("iceeramen_village_mission_materialization_key",
                VillageMissionInstance.actorIdentity(objectiveId, stableKey));
        entity.getPersistentData().func_74768_a("iceeramen_village_mission_generation", generation);
    }

    /**
     * An entity with no tag reads as 0 and negatives are clamped to 0, so 0 always means never
     * materialized.
     */
    public static int materializationGeneration(Entity entity) {
        return entity == null ? 0 : Math.max(0,
                entity.getPersistentData().func_74762_e("iceeramen_village_mission_generation"));
    }

    /**
     * Empty for a null entity or an entity that was never tagged.
     */
    private static String materializationKey(Entity entity) {
        return entity == null ? "" : entity.getPersistentData()
                .func_74779_i("iceeramen_village_mission_materialization_key");
    }

    /**
     * An untagged key passes. A tagged key must equal either the bare state key or the
     * objective-qualified identity. Unlike canAdoptMaterialization, this does not check liveness
     * or treat generation 0 specially before deferring to the canonical match.
     */
    private static boolean materializationGenerationMatches(Entity entity, VillageMissionInstance.MissionActorState state) {
        if (entity == null || state == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
            return false;
        }
        String key = materializationKey(entity);
        if (!key.isEmpty()
                && !state.key.equals(key)
                && !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
            return false;
        }
        int generation = materializationGeneration(entity);
        return VillageMissionMaterialization.matchesCanonical(state, entity.func_110124_au(), generation);
    }

    /**
     * An entity with generation 0 is adopted only if the state was never materialized or already
     * points at this UUID. For example, state generation 3 with a different UUID is refused. A
     * tagged entity is left to acceptsLoaded.
     */
    private static boolean canAdoptMaterialization(Entity entity, VillageMissionInstance.MissionActorState state) {
        if (entity == null || !entity.func_70089_S() || state == null
                || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
            return false;
        }
        String key = materializationKey(entity);
        if (!key.isEmpty()
                && !state.key.equals(key)
                && !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
            return false;
        }
        int generation = materializationGeneration(entity);
        if (generation <= 0) {
            return state.generation <= 0
                    || state.entityId != null && state.entityId.equals(entity.func_110124_au());
        }
        return VillageMissionMaterialization.acceptsLoaded(state, entity.func_110124_au(), generation);
    }

    /**
     * False while the recorded entity is still loaded here, or when the state belongs to another
     * dimension.
     */
    private static boolean missingReplacementReady(ServerWorld world,
            VillageMissionInstance.MissionActorState state, long gameTime) {
        if (world == null || state == null || state.dimension.isEmpty()
                || !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
            return false;
        }
        BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
        if (state.entityId != null && world.func_217461_a(state.entityId) != null) {
            return false;
        }
        // Restarts the missing clock when it is unset or lies in the future, for example after
        // game time went backwards; the check counter restarts with it.
        if (state.missingSinceTick <= 0L || state.missingSinceTick > gameTime) {
            state.missingSinceTick = gameTime;
            state.missingChecks = 0;
        }
        // If the last known chunk is not fully loaded, the actor cannot be seen, so only elapsed
        // time counts. Example: missing since 1000, still waiting at 1150, ready from 1200 on.
        if (!VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
            return gameTime - state.missingSinceTick >= 200L;
        }
        // When the chunk is loaded, three separate calls that find the actor absent are required;
        // the counter only advances here.
        return ++state.missingChecks >= 3;
    }

    /**
     * The NPC must be alive, tagged for this instance and role, expected by the current objective,
     * and not already killed in it. When no saved state exists yet, those checks alone decide.
     */
    private static boolean isCurrentMaterialization(ShinobiNpcEntity.CustomEntity npc,
            VillageMissionInstance instance, String role, VillageMissionInstance.MissionActorState state) {
        if (npc == null || !npc.func_70089_S() || !npc.belongsToMission(instance.instanceId)
                || !role.equals(npc.getMissionRole())) {
            return false;
        }
        VillageMissionDefinition.Objective current = instance.currentObjective();
        if (current == null || !actorExpectedByObjective(instance, current, role)) {
            return false;
        }
        if (instance.isActorKilled(current.id, role)) {
            return false;
        }
        return state == null || canAdoptMaterialization(npc, state);
    }

    /**
     * An untagged prop is stamped with the state's generation, or 1 if lower, so admit always
     * receives a positive generation. Props always record full health.
     */
    private static void observeObjectiveProp(ServerWorld world, VillageMissionInstance instance,
            VillageMissionObjectivePropEntity prop, VillageMissionInstance.MissionActorState state) {
        if (world == null || instance == null || prop == null || state == null
                || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
            return;
        }
        int generation = materializationGeneration(prop);
        if (generation <= 0) {
            generation = Math.max(1, state.generation);
            tagMaterialization(prop, state.key, generation);
        }
        VillageMissionMaterialization.admit(state, prop.func_110124_au(), generation,
                world.func_82737_E());
        state.dimension = world.func_234923_W_().func_240901_a_().toString();
        state.x = prop.func_226277_ct_();
        state.y = prop.func_226278_cu_();
        state.z = prop.func_226281_cx_();
        state.health = 1.0F;
        if (!instance.actors.contains(prop.func_110124_au())) {
            instance.actors.add(prop.func_110124_au());
        }
    }

    /**
     * Returns null at once for a dead state. Otherwise it tries the stored entity UUID, then every
     * UUID in the instance's actor list, then a nearby scan. The first two stages fall through
     * when acceptance returns null because placement is pending or invalid.
     */
    private static ShinobiNpcEntity.CustomEntity findActor(ServerWorld world, VillageMissionInstance instance, String role) {
        VillageMissionInstance.MissionActorState state = instance.actorState(role);
        if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
            return null;
        }
        if (state != null && state.entityId != null) {
            Entity entity = world.func_217461_a(state.entityId);
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
                ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(world, instance, role,
                        (ShinobiNpcEntity.CustomEntity) entity, state, false);
                if (accepted != null) { return accepted; }
            }
        }
        // Iterates over a copy because acceptLoadedActor and duplicate removal can change
        // instance.actors during the loop.
        for (UUID id : new ArrayList<>(instance.actors)) {
            Entity entity = world.func_217461_a(id);
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
                // When no state exists yet, one is made from the entity's own objective, template
                // and team ids.
                VillageMissionInstance.MissionActorState observed = state == null
                        ? instance.actorState(role, ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId(),
                        ((ShinobiNpcEntity.CustomEntity) entity).getTemplateId(),
                        ((ShinobiNpcEntity.CustomEntity) entity).getEncounterTeamId()) : state;
                ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(world, instance, role,
                        (ShinobiNpcEntity.CustomEntity) entity, observed, true);
                if (accepted != null) { return accepted; }
            }
        }
        List<ShinobiNpcEntity.CustomEntity> tagged = new ArrayList<>();
        // The area scan runs only in the saved dimension with the last known chunk fully loaded;
        // the one-block box grown by 32 covers a 65-block cube.
        if (state != null && !state.dimension.isEmpty()
                && world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
            BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
            if (VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
                for (ShinobiNpcEntity.CustomEntity npc : (List<ShinobiNpcEntity.CustomEntity>) world.func_225316_b(
                        ShinobiNpcEntity.CustomEntity.class,
                        new AxisAlignedBB(lastKnown).func_186662_g(32.0D),
                        null)) {
                    if (npc.belongsToMission(instance.instanceId) && role.equals(npc.getMissionRole())
                            && isCurrentMaterialization(npc, instance, role, state)) tagged.add(npc);
                }
            }
        }
        if (!tagged.isEmpty()) {
            // Keep the candidate with the lowest UUID and discard the other copies.
            tagged.sort((left, right) -> left.func_110124_au().toString().compareTo(right.func_110124_au().toString()));
            ShinobiNpcEntity.CustomEntity adopted = tagged.get(0);
            // Comparing string forms makes the pick stable, so repeated scans settle on the same
            // copy; the others are also dropped from the actor list so earlier stages will not
            // find them again.
            for (int index = 1; index < tagged.size(); index++) {
                instance.actors.remove(tagged.get(index).func_110124_au());
                tagged.get(index).func_70106_y();
            }
            VillageMissionInstance.MissionActorState observed = state == null
                    ? instance.actorState(role, adopted.getMissionObjectiveId(), adopted.getTemplateId(),
                    adopted.getEncounterTeamId()) : state;
            return acceptLoadedActor(world, instance, role, adopted, observed, true);
        }
        return null;
    }

    /**
     * Only the stored-UUID lookup skips duplicate cleanup; the list and area searches ask for it.
     */
    private static ShinobiNpcEntity.CustomEntity acceptLoadedActor(ServerWorld world, VillageMissionInstance instance,
            String role, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state,
            boolean reconcileDuplicates) {
        LoadedActorPlacementStatus placement = validatePendingLoadedActorPlacement(world, npc);
        if (placement == LoadedActorPlacementStatus.PENDING) return null;
        // The entity is discarded, but the state is marked missing only when it is ACTIVE and
        // either unbound or bound to this same entity, so a stray copy cannot mark a different
        // live copy as missing.
        if (placement == LoadedActorPlacementStatus.INVALID) {
            instance.actors.remove(npc.func_110124_au());
            npc.func_70106_y();
            if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
                    && (state.entityId == null || state.entityId.equals(npc.func_110124_au()))) {
                VillageMissionMaterialization.markMissing(state, world.func_82737_E());
            }
            return null;
        }
        // A READY entity has its position recorded and is put on the actor list, without adding a
        // second entry when it is already there.
        observeActor(world, instance, npc, state);
        if (!instance.actors.contains(npc.func_110124_au())) { instance.actors.add(npc.func_110124_au()); }
        if (reconcileDuplicates) { removeKnownActorDuplicates(world, instance, role, npc); }
        return npc;
    }

    /**
     * False in any other world and true for a prop that is not quarantined. Otherwise 20 ticks
     * must pass since queuing: queued at 500 gives false at 515 and true at 520. A stored tick
     * ahead of game time clamps the wait to zero elapsed, so the prop keeps waiting.
     */
    private static boolean loadedObjectivePropValidationDelayElapsed(
            ServerWorld world, VillageMissionObjectivePropEntity prop) {
        if (world == null || prop == null || prop.field_70170_p != world) return false;
        CompoundNBT data = prop.getPersistentData();
        if (!data.func_74767_n("iceeramen_village_mission_validate_loaded_placement")) return true;
        long queued = Math.max(0L,
                data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
        return Math.max(0L, world.func_82737_E() - queued) >= 20L;
    }

    /**
     * Without resetDelay, a prop that is already quarantined keeps its original start tick, so
     * repeated calls do not extend the wait.
     */
    private static void quarantineLoadedObjectivePropPlacement(
            VillageMissionObjectivePropEntity prop, long gameTime, boolean resetDelay) {
        if (prop == null) return;
        CompoundNBT data = prop.getPersistentData();
        if (resetDelay || !data.func_74767_n(
                "iceeramen_village_mission_validate_loaded_placement")) {
            data.func_74772_a(
                    "iceeramen_village_mission_validate_loaded_placement_tick",
                    Math.max(0L, gameTime));
        }
        data.func_74757_a(
                "iceeramen_village_mission_validate_loaded_placement", true);
    }

    /**
     * Removing both keys makes the delay check pass at once and the pending query return false.
     */
    private static void releaseLoadedObjectivePropPlacementQuarantine(
            VillageMissionObjectivePropEntity prop) {
        if (prop == null) return;
        CompoundNBT data = prop.getPersistentData();
        data.func_82580_o(
                "iceeramen_village_mission_validate_loaded_placement");
        data.func_82580_o(
                "iceeramen_village_mission_validate_loaded_placement_tick");
    }

    /**
     * True only while the quarantine flag is set; the stored tick is not consulted.
     */
    public static boolean isLoadedObjectivePropPlacementValidationPending(
            VillageMissionObjectivePropEntity prop) {
        return prop != null && prop.getPersistentData().func_74767_n(
                "iceeramen_village_mission_validate_loaded_placement");
    }

}

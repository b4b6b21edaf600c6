/*
 * Spawns preview NPCs for one mission coordinate and later removes them by UUID. spawn chooses a
 * mode from the field name and the objective type. The mode is one actor spec's share of a point,
 * the share of the specs that use the objective's points, the whole combat encounter, or
 * checkpoint attackers plus an escort or contact NPC. Every mode goes through spawnOne, which
 * skips points in another dimension, sets the team and applies extra settings to passive previews.
 * The UUID list that spawn returns is what cleanup later consumes.
 */
package net.mcreator.iceeramen.systems.villagemissions.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition.ActorSpec;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition.Objective;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition.Point;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDifficulty;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEncounterProfile;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.ObjectiveType;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

final class VillageMissionEncounterTestActors {
    private static final String ENCOUNTER_TYPE = "village_mission_test";

    private VillageMissionEncounterTestActors() {}

    static List<UUID> spawn(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition mission, Objective objective, Point point,
            String field, int sourceIndex, int actorIndex) {
        List<UUID> spawned = new ArrayList<UUID>();
        // Any null argument yields an empty list instead of an exception.
        if (player == null || world == null || mission == null || objective == null || point == null) return spawned;

        // An actorIndex outside the actors list does not return here; it falls through to the
        // later branches.
        if ("actorSpawnPoints".equals(field) && actorIndex >= 0 && actorIndex < objective.actors.size()) {
            spawnActorSpecAtSource(player, world, mission, objective.actors.get(actorIndex), sourceIndex, point, spawned);
            return spawned;
        }
        if ("spawnPoints".equals(field)) {
            spawnObjectiveActorsAtSource(player, world, mission, objective, sourceIndex, point, spawned);
            return spawned;
        }
        if (objective.type == ObjectiveType.ELIMINATE || objective.type == ObjectiveType.DEFEND) {
            // Combat objectives have no selectable source here; preview the complete actor set.
            spawnCompleteCombatEncounter(player, world, mission, objective, spawned);
            return spawned;
        }

        // A negative sourceIndex is clamped to checkpoint 0. Each attacker passes its own index so
        // spawnOne places it at a different offset around the point.
        int checkpoint = Math.max(0, sourceIndex);
        if (VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpoint)) {
            int count = VillageMissionEncounterProfile.attackerCount(mission.rank, objective.type);
            for (int index = 0; index < count; index++) {
                ShinobiNpcTemplate template = VillageMissionEncounterProfile.template(mission, objective, checkpoint, index);
                spawnOne(player, world, mission, template, point, index, true, false, true, spawned);
            }
        }
        // The escort NPC appears only at checkpoint 0, and the contact NPC only at the route's
        // last checkpoint; a route of 3 points uses checkpoint 2. Both go through
        // requiredTemplate, so an unknown id throws.
        if (objective.type == ObjectiveType.ESCORT && checkpoint == 0) {
            spawnOne(player, world, mission, requiredTemplate(objective.templateId), point, 0, false, true, false, spawned);
        } else if ((objective.type == ObjectiveType.INTERACT || objective.type == ObjectiveType.DELIVER)
                && checkpoint == objective.route.size() - 1 && contactObjective(objective)) {
            spawnOne(player, world, mission, requiredTemplate("village_mission_contact"), point, 0, false, true, true, spawned);
        }
        return spawned;
    }

    /**
     * Each id is looked up in every world of the server, and ids that are not found are skipped.
     * The loop runs over a copy, and the caller's list is emptied afterwards.
     */
    static void cleanup(MinecraftServer server, List<UUID> actorIds) {
        if (server == null || actorIds == null || actorIds.isEmpty()) {
            return;
        }
        for (ServerWorld world : server.func_212370_w()) {
            for (UUID actorId : new ArrayList<UUID>(actorIds)) {
                Entity entity = world.func_217461_a(actorId);
                if (entity != null) {
                    entity.func_70106_y();
                }
            }
        }
        actorIds.clear();
    }

    /**
     * Actor i belongs to point i mod pointCount and is the (i / pointCount)-th actor at that
     * point, which picks its offset. With count 5 over 2 points and sourceIndex 1, actors 1 and 3
     * spawn with offset indexes 0 and 1. Math.max(1, ...) avoids dividing by zero when there are
     * no points; then only sourceIndex 0 spawns anything.
     */
    private static void spawnObjectiveActorsAtSource(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition mission,
            Objective objective, int sourceIndex, Point point, List<UUID> spawned) {
        if (!objective.actors.isEmpty()) {
            for (ActorSpec spec : objective.actors) {
                if (!spec.spawnPoints.isEmpty()) continue;
                // Such specs share the objective's points, as in the full encounter.
                ShinobiNpcTemplate template = requiredTemplate(spec.templateId);
                int specPointCount = Math.max(1, objective.spawnPoints.size());
                boolean hostile = "hostile".equals(spec.role);
                for (int index = 0; index < spec.count; index++) {
                    if (index % specPointCount != sourceIndex) continue;
                    spawnOne(player, world, mission, template, point, index / specPointCount, hostile, !hostile, false, spawned);
                }
            }
            return;
        }
        // Without actor specs, objective.target hostile actors are split across the points in the
        // same round-robin way, using combatTemplate for each.
        int pointCount = Math.max(1, objective.spawnPoints.size());
        for (int index = 0; index < objective.target; index++) {
            if (index % pointCount != sourceIndex) continue;
            ShinobiNpcTemplate template = VillageMissionEncounterProfile.combatTemplate(mission, objective, index);
            spawnOne(player, world, mission, template, point, index / pointCount, true, false, false, spawned);
        }
    }

    /**
     * Same round-robin split as above, but over this spec's own spawn points; the role decides
     * whether the actor is hostile or a passive preview.
     */
    private static void spawnActorSpecAtSource(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition mission,
            ActorSpec spec, int sourceIndex, Point point, List<UUID> spawned) {
        ShinobiNpcTemplate template = requiredTemplate(spec.templateId);
        int pointCount = Math.max(1, spec.spawnPoints.size());
        for (int index = 0; index < spec.count; index++) {
            if (index % pointCount != sourceIndex) continue;
            boolean hostile = "hostile".equals(spec.role);
            spawnOne(player, world, mission, template, point, index / pointCount, hostile, !hostile, false, spawned);
        }
    }

    /**
     * Each spec uses its own points or falls back to the objective's, and is skipped when both are
     * empty. Every actor spawns at its round-robin point, offset by how many actors came before it
     * there.
     */
    private static void spawnCompleteCombatEncounter(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition mission,
            Objective objective, List<UUID> spawned) {
        if (!objective.actors.isEmpty()) {
            for (ActorSpec spec : objective.actors) {
                List<Point> points = spec.spawnPoints.isEmpty() ? objective.spawnPoints : spec.spawnPoints;
                if (points.isEmpty()) continue;
                ShinobiNpcTemplate template = requiredTemplate(spec.templateId);
                for (int index = 0; index < spec.count; index++) {
                    Point point = points.get(index % points.size());
                    boolean hostile = "hostile".equals(spec.role);
                    spawnOne(player, world, mission, template, point, index / points.size(), hostile, !hostile, false, spawned);
                }
            }
            return;
        }
        if (objective.spawnPoints.isEmpty()) return;
        for (int index = 0; index < objective.target; index++) {
            Point point = objective.spawnPoints.get(index % objective.spawnPoints.size());
            ShinobiNpcTemplate template = VillageMissionEncounterProfile.combatTemplate(mission, objective, index);
            spawnOne(player, world, mission, template, point, index / objective.spawnPoints.size(), true, false, false, spawned);
        }
    }

    /**
     * Points whose dimension string differs from the world's key are skipped silently. When
     * derivedPlacement is set, the raw point is passed as the anchor alongside the offset
     * position; otherwise only the offset position is used. A null result from the spawner adds
     * nothing to the list.
     */
    private static void spawnOne(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition mission,
            ShinobiNpcTemplate template, Point point, int offsetIndex, boolean hostile, boolean passivePreview,
            boolean derivedPlacement, List<UUID> spawned) {
        if (template == null || point == null || !world.func_234923_W_().func_240901_a_().toString().equals(point.dimension)) {
            return;
        }
        BlockPos requested = offset(point, offsetIndex);
        BlockPos anchor = new BlockPos(point.x, point.y, point.z);
        ShinobiNpcEntity.CustomEntity npc = derivedPlacement
                ? ShinobiEncounterSpawner.spawnMissionActorNearAnchor(world, player, template,
                        VillageMissionDifficulty.effectiveNpcLevel(mission, player), ENCOUNTER_TYPE, anchor, requested, hostile)
                : ShinobiEncounterSpawner.spawnMissionActor(world, player, template,
                        VillageMissionDifficulty.effectiveNpcLevel(mission, player), ENCOUNTER_TYPE, requested, hostile);
        if (npc == null) return;
        npc.setEncounterTeamId(hostile ? "hostile" : "allied");
        npc.func_174805_g(true);
        if (passivePreview) {
            npc.func_70624_b(null);
            npc.func_94061_f(true);
            npc.func_184224_h(true);
        }
        spawned.add(npc.func_110124_au());
    }

    /**
     * Seven fixed XZ offsets two blocks apart with Y unchanged. Index 7 wraps back to {0, 0}, so
     * an eighth actor at a point shares the first actor's spot. floorMod keeps negative indexes in
     * range, for example -1 maps to {-2, -2}.
     */
    private static BlockPos offset(Point point, int index) {
        int[][] offsets = new int[][] {
            { 0, 0 }, { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 }, { 2, 2 }, { -2, -2 }
        };
        int[] offset = offsets[Math.floorMod(index, offsets.length)];
        return new BlockPos(point.x + offset[0], point.y, point.z + offset[1]);
    }

    /**
     * An empty interactionKind defaults to CONTACT for DELIVER and CACHE otherwise, so INTERACT
     * objectives without a kind spawn no contact NPC.
     */
    private static boolean contactObjective(Objective objective) {
        String kind = objective.interactionKind.isEmpty()
                ? (objective.type == ObjectiveType.DELIVER ? "CONTACT" : "CACHE")
                : objective.interactionKind;
        return "CONTACT".equals(kind);
    }

    /**
     * An unknown template id throws IllegalStateException naming that id, which ends the whole
     * spawn call.
     */
    private static ShinobiNpcTemplate requiredTemplate(String templateId) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            throw new IllegalStateException("Mission encounter test references unknown NPC template " + templateId + ".");
        }
        return template;
    }
}

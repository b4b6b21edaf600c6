/*
 * Drives the jonin-tier story enemies: it decides which of them count as tactical, which target
 * each attacks (the owning player or an allied story NPC such as a rescue comrade or leadership
 * trainee), and how each moves toward that target. Movement tries climbing or water-walking first,
 * then the shared spacing controller, then a direct approach or a formation point spread by a
 * separation push. Two pieces of state are shared: a per-player "engaged until" tick kept in
 * persistent data, and the static CAST_GATES map that lets one member of a group cast a
 * coordinated jutsu at a time. Callers are expected to ask shouldDelayJoninStoryCast before
 * casting and call markJoninStoryCast after a cast so the gate opens.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class StoryNpcTacticalCoordinator {
    /**
     * Persistent-data key holding the absolute game tick until which the player still counts as
     * engaged; written by markPlayerEngaged and compared against the current world time.
     */
    private static final String PLAYER_ENGAGED_UNTIL_KEY = "iceeramen_story_tactical_engaged_until";
    /**
     * Inflation of the player's bounding box, so the search area is a cube and its corners reach
     * farther than 24 blocks.
     */
    private static final double ENGAGED_LOOK_RANGE = 24.0D;
    private static final double PLAYER_FORCE_RANGE = 10.0D;
    /**
     * Length of the engagement window written on each call, 120 ticks or about six seconds at the
     * standard 20 ticks per second.
     */
    private static final int ENGAGED_DAMAGE_MEMORY_TICKS = 120;
    /**
     * The cast gate lasts at least this long, plus a random 0 to GROUP_GATE_RANDOM_TICKS
     * inclusive.
     */
    private static final int GROUP_GATE_MIN_TICKS = 38;
    private static final int GROUP_GATE_RANDOM_TICKS = 28;
    // Per-group lock so only one enemy of a squad casts a major jutsu at a time
    private static final Map<String, CastGate> CAST_GATES = new HashMap<>();

    private StoryNpcTacticalCoordinator() {
    }

    /**
     * Only story NPCs with one of these five encounter types are tactical; any other type, or
     * null, gives false.
     */
    public static boolean isTacticalJoninEnemy(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !JoninTrialStorySystem.isStoryNpc(npc))
            return false;
        String encounter = npc.getEncounterType();
        return "jonin_rescue_guard".equals(encounter) || "jonin_rescue_tracker".equals(encounter)
                || "jonin_elite_captain".equals(encounter) || "jonin_elite_minion".equals(encounter)
                || "jonin_leadership_ambush".equals(encounter);
    }

    /**
     * Does nothing on the client side; each call overwrites the window with now + 120, so repeated
     * hits keep pushing the end forward.
     */
    public static void markPlayerEngaged(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        player.getPersistentData().func_74772_a(PLAYER_ENGAGED_UNTIL_KEY,
                player.field_70170_p.func_82737_E() + ENGAGED_DAMAGE_MEMORY_TICKS);
    }

    /**
     * True while the damage window is open; otherwise true if any living tactical enemy that is
     * unowned or owned by this player is within 10 blocks horizontally or lies roughly ahead of
     * the player's look.
     */
    public static boolean isPlayerActivelyEngaged(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld))
            return false;
        long now = player.field_70170_p.func_82737_E();
        if (player.getPersistentData().func_74763_f(PLAYER_ENGAGED_UNTIL_KEY) > now)
            return true;

        Vector3d look = horizontal(player.func_70040_Z());
        // A look pointing almost straight up or down has near-zero horizontal length, and the
        // method then returns false without checking the close-range test either.
        if (look.func_189985_c() < 0.001D)
            return false;
        AxisAlignedBB box = player.func_174813_aQ().func_186662_g(ENGAGED_LOOK_RANGE);
        for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld) player.field_70170_p)
                .func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (!npc.func_70089_S() || !isTacticalJoninEnemy(npc))
                continue;
            UUID ownerId = npc.getOwnerUUID();
            // Enemies owned by a different player never engage this one, while enemies with no
            // owner can.
            if (ownerId != null && !player.func_110124_au().equals(ownerId))
                continue;
            Vector3d toward = horizontal(npc.func_213303_ch().func_178788_d(player.func_213303_ch()));
            double distanceSq = toward.func_189985_c();
            if (distanceSq <= (PLAYER_FORCE_RANGE * PLAYER_FORCE_RANGE))
                return true;
            // Enemy roughly in front of where the player is looking
            if (distanceSq > 0.001D && look.func_72432_b().func_72430_b(toward.func_72432_b()) > 0.42D)
                return true;
        }
        return false;
    }

    @Nullable
    public static LivingEntity selectJoninTarget(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
        if (owner == null || npc == null || !npc.func_70089_S())
            return null;
        String encounter = npc.getEncounterType();
        FormationRole role = roleFor(npc);
        boolean engaged = isPlayerActivelyEngaged(owner);
        if ("jonin_rescue_guard".equals(encounter))
            return selectRescueGuardTarget(owner, npc, role, engaged);
        if ("jonin_rescue_tracker".equals(encounter))
            return selectRescueTrackerTarget(owner, npc, role, engaged);
        if ("jonin_leadership_ambush".equals(encounter))
            return selectLeadershipAmbushTarget(owner, npc, role, hasRecentPlayerDamageEngagement(owner));
        return owner;
    }

    /**
     * Elite captains and minions are the tactical enemies meant to be staged by the generic brain
     * instead of this coordinator's target selection.
     */
    public static boolean shouldStageWithGenericBrain(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !isTacticalJoninEnemy(npc))
            return false;
        String encounter = npc.getEncounterType();
        return "jonin_elite_captain".equals(encounter) || "jonin_elite_minion".equals(encounter);
    }

    public static void applySharedJoninMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Passing a null owner removes the owner-based fallback when formationPoint picks a facing
        // direction.
        applyJoninMovement(null, npc, target);
    }

    /**
     * Steps run in priority order and the first one that acts ends the call: look at the target,
     * terrain mobility, ally-pressure approach, spacing controller, close or DIRECT approach, and
     * finally the formation point.
     */
    public static void applyJoninMovement(@Nullable ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        FormationRole role = roleFor(npc);
        boolean pressureAlly = target instanceof ShinobiNpcEntity.CustomEntity
                && JoninTrialStorySystem.isJoninAlly((ShinobiNpcEntity.CustomEntity) target);
        double distanceSq = npc.func_70068_e(target);
        double speed = movementSpeed(npc, target, pressureAlly);
        npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);

        if (applyJoninTerrainMobility(npc, target, speed))
            return;

        if (pressureAlly) {
            applyAllyPressureMovement(npc, target, distanceSq, speed);
            return;
        }

        if (NpcTacticalSpacingController.applyCombatMovement(npc, target, speed)) {
            return;
        }

        // 17.64 is 4.2 squared and 11.56 is 3.4 squared: within 4.2 blocks, or for DIRECT roles,
        // the NPC paths straight in but only while farther than 3.4 blocks, so it stops rather
        // than crowding the target.
        if (role == FormationRole.DIRECT || distanceSq <= 17.64D) {
            if (distanceSq > 11.559999999999999D) {
                Vector3d directPoint = target.func_213303_ch().func_178787_e(separationOffset(npc, 2.2D));
                npc.func_70661_as().func_75492_a(directPoint.field_72450_a, directPoint.field_72448_b,
                        directPoint.field_72449_c, speed);
            }
            return;
        }

        Vector3d desired = formationPoint(owner, npc, target, role).func_178787_e(separationOffset(npc, 2.6D));
        // Repaths only when more than 2 blocks from its slot (4.0 is 2 squared) or when the target
        // is beyond 7 blocks (49 is 7 squared), which avoids re-issuing a path every tick while
        // roughly in place.
        if (npc.func_213303_ch().func_72436_e(desired) > 4.0D || distanceSq > 49.0D) {
            npc.func_70661_as().func_75492_a(desired.field_72450_a, desired.field_72448_b, desired.field_72449_c,
                    speed);
        }
    }

    /**
     * Keeps an NPC moving while the cast gate delays its jutsu. It uses the same priority chain as
     * applyJoninMovement but with fixed speeds and no formation slots, and it looks at the target
     * after moving.
     */
    public static void pursueDuringStoryJutsuGate(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        boolean pressureAlly = target instanceof ShinobiNpcEntity.CustomEntity
                && JoninTrialStorySystem.isJoninAlly((ShinobiNpcEntity.CustomEntity) target);
        if (pressureAlly) {
            double speed = "jonin_leadership_ambush".equals(npc.getEncounterType()) ? 1.06D : 1.14D;
            if (applyJoninTerrainMobility(npc, target, speed)) {
                npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
                return;
            }
            applyAllyPressureMovement(npc, target, npc.func_70068_e(target), speed);
            npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
            return;
        }
        if (applyJoninTerrainMobility(npc, target, 1.12D)) {
            npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
            return;
        }
        if (NpcTacticalSpacingController.applyCombatMovement(npc, target, 1.12D)) {
            return;
        }
        // 16.0 is 4 squared, so the NPC only closes in when the target is more than 4 blocks away.
        if (npc.func_70068_e(target) > 16.0D) {
            Vector3d targetPoint = target.func_213303_ch().func_178787_e(separationOffset(npc, 2.0D));
            npc.func_70661_as().func_75492_a(targetPoint.field_72450_a, targetPoint.field_72448_b,
                    targetPoint.field_72449_c, 1.13D);
        }
        npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
    }

    /**
     * 8.41 is 2.9 squared: against an allied NPC the enemy paths in until within 2.9 blocks and
     * then holds its position.
     */
    private static void applyAllyPressureMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
            double distanceSq, double speed) {
        if (npc == null || target == null)
            return;
        if (distanceSq > 8.41D) {
            Vector3d directPoint = target.func_213303_ch().func_178787_e(separationOffset(npc, 1.65D));
            npc.func_70661_as().func_75492_a(directPoint.field_72450_a, directPoint.field_72448_b,
                    directPoint.field_72449_c, speed);
        }
    }

    /**
     * Climbing is tried before water walking; either one reporting that it took over counts as
     * movement for this tick.
     */
    private static boolean applyJoninTerrainMobility(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
            double speed) {
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S())
            return false;
        if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, speed))
            return true;
        return ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, speed);
    }

    /**
     * True only when an unexpired gate exists for this NPC's group and it belongs to a different
     * caster, so the NPC holding the gate is never delayed by its own gate. Expired gates are
     * purged first.
     */
    public static boolean shouldDelayJoninStoryCast(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
        if (npc == null || definition == null || !(npc.field_70170_p instanceof ServerWorld))
            return false;
        if (!isTacticalJoninEnemy(npc) || !shouldCoordinate(definition))
            return false;
        long now = npc.field_70170_p.func_82737_E();
        cleanupExpiredGates(now);
        CastGate gate = CAST_GATES.get(groupKey(npc));
        return gate != null && gate.untilTick > now && !npc.func_110124_au().equals(gate.casterId);
    }

    public static void markJoninStoryCast(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition,
            int recoveryTicks) {
        if (npc == null || definition == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        if (!isTacticalJoninEnemy(npc) || !shouldCoordinate(definition))
            return;
        long now = npc.field_70170_p.func_82737_E();
        // nextInt(29) gives 0 to 28. For example, recoveryTicks 30 gives max(38, 46) = 46 plus
        // 0..28, so 46 to 74 ticks; recoveryTicks 10 gives the 38 minimum plus 0..28.
        int random = npc.func_70681_au().nextInt(GROUP_GATE_RANDOM_TICKS + 1);
        long until = now + Math.max(GROUP_GATE_MIN_TICKS, recoveryTicks + 16) + random;
        // put replaces any gate already in this group's slot, so the latest caster takes over the
        // gate.
        CAST_GATES.put(groupKey(npc), new CastGate(npc.func_110124_au(), until));
        cleanupExpiredGates(now);
    }

    @Nullable
    private static LivingEntity selectRescueGuardTarget(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc,
            FormationRole role, boolean engaged) {
        LivingEntity comrade = nearestOwnedNpc(owner, npc, "jonin_rescue_comrade", 84.0D);
        if (comrade == null || !comrade.func_70089_S())
            return owner;
        double playerDistanceSq = npc.func_70068_e(owner);
        if (playerDistanceSq <= 100.0D)
            return owner;
        LivingEntity revengeTarget = npc.func_70643_av();
        if (revengeTarget == owner && playerDistanceSq <= 784.0D)
            return owner;
        if (engaged)
            return role == FormationRole.COMRADE_PRESSURE && playerDistanceSq > 256.0D ? comrade : owner;
        // With no engagement, DIRECT and LEFT_FLANK guards stay on the player and the other three
        // roles go for the comrade.
        return role == FormationRole.DIRECT || role == FormationRole.LEFT_FLANK ? owner : comrade;
    }

    @Nullable
    private static LivingEntity selectRescueTrackerTarget(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc,
            FormationRole role, boolean engaged) {
        LivingEntity comrade = nearestOwnedNpc(owner, npc, "jonin_rescue_comrade", 92.0D);
        if (engaged)
            return owner;
        if (comrade != null && (role == FormationRole.COMRADE_PRESSURE || role == FormationRole.REAR_PRESSURE)
                && npc.func_70068_e(owner) > 324.0D) {
            return comrade;
        }
        return owner;
    }

    @Nullable
    private static LivingEntity selectLeadershipAmbushTarget(ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity npc, FormationRole role, boolean engaged) {
        LivingEntity trainee = nearestOwnedNpc(owner, npc, "jonin_leadership_trainee", 72.0D);
        if (trainee == null || !trainee.func_70089_S())
            return owner;

        double playerDistanceSq = npc.func_70068_e(owner);
        double traineeDistanceSq = npc.func_70068_e(trainee);
        boolean squadPressureRole = role == FormationRole.COMRADE_PRESSURE || role == FormationRole.REAR_PRESSURE
                || role == FormationRole.RIGHT_FLANK;
        boolean playerIsPeeling = playerDistanceSq <= 400.0D;
        boolean urgentPlayerThreat = playerDistanceSq <= 20.25D
                && (role == FormationRole.DIRECT || role == FormationRole.LEFT_FLANK);

        if (urgentPlayerThreat)
            return owner;
        if (playerIsPeeling)
            return owner;
        if (squadPressureRole && traineeDistanceSq <= 5184.0D)
            return trainee;

        if (engaged)
            return playerDistanceSq > 400.0D ? trainee : owner;
        return role == FormationRole.DIRECT ? owner : trainee;
    }

    /**
     * The damage window alone, without the look or range test in isProcessActivelyEngaged, so the
     * ambush does not react to the player simply facing it.
     */
    private static boolean hasRecentPlayerDamageEngagement(ServerPlayerEntity player) {
        return player != null && player.field_70170_p instanceof ServerWorld
                && player.getPersistentData().func_74763_f(PLAYER_ENGAGED_UNTIL_KEY) > player.field_70170_p
                        .func_82737_E();
    }

    @Nullable
    private static LivingEntity nearestOwnedNpc(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity source,
            String encounterType, double range) {
        if (owner == null || source == null || !(source.field_70170_p instanceof ServerWorld))
            return null;
        LivingEntity best = null;
        double bestDistance = range * range;
        for (ShinobiNpcEntity.CustomEntity candidate : ((ServerWorld) source.field_70170_p)
                .func_217357_a(ShinobiNpcEntity.CustomEntity.class, source.func_174813_aQ().func_186662_g(range))) {
            if (candidate == source || !candidate.func_70089_S())
                continue;
            if (!owner.func_110124_au().equals(candidate.getOwnerUUID()))
                continue;
            if (!encounterType.equals(candidate.getEncounterType()))
                continue;
            double distance = source.func_70068_e(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static Vector3d formationPoint(@Nullable ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target, FormationRole role) {
        Vector3d targetPos = target.func_213303_ch();
        Vector3d forward = horizontal(target.func_70040_Z());
        if (forward.func_189985_c() < 0.001D)
            forward = horizontal(targetPos.func_178788_d(npc.func_213303_ch()));
        if (owner != null && forward.func_189985_c() < 0.001D)
            forward = horizontal(owner.func_213303_ch().func_178788_d(targetPos));
        if (forward.func_189985_c() < 0.001D)
            forward = new Vector3d(0.0D, 0.0D, 1.0D);
        forward = forward.func_72432_b();
        // Rotating (x, z) to (-z, x) gives the horizontal perpendicular that the flank slots are
        // offset along.
        Vector3d left = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
        double ring = role == FormationRole.REAR_PRESSURE ? 9.5D : 7.5D;
        if (role == FormationRole.LEFT_FLANK)
            return targetPos.func_178788_d(forward.func_186678_a(3.0D)).func_178787_e(left.func_186678_a(ring));
        if (role == FormationRole.RIGHT_FLANK)
            return targetPos.func_178788_d(forward.func_186678_a(3.0D)).func_178788_d(left.func_186678_a(ring));
        if (role == FormationRole.REAR_PRESSURE)
            return targetPos.func_178788_d(forward.func_186678_a(ring));
        if (role == FormationRole.COMRADE_PRESSURE)
            return targetPos.func_178788_d(forward.func_186678_a(4.5D)).func_178788_d(left.func_186678_a(3.0D));
        return targetPos.func_178788_d(forward.func_186678_a(3.8D));
    }

    /**
     * Sums a push away from each nearby living tactical enemy, weighted by strength divided by
     * squared horizontal distance. With strength 2.2, a neighbour 1 block away adds 2.2 and one 2
     * blocks away adds 0.55.
     */
    private static Vector3d separationOffset(ShinobiNpcEntity.CustomEntity npc, double strength) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return Vector3d.field_186680_a;
        Vector3d offset = Vector3d.field_186680_a;
        AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(4.0D);
        for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
                .func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (other == npc || !other.func_70089_S() || !isTacticalJoninEnemy(other))
                continue;
            String team = npc.getEncounterTeamId();
            String otherTeam = other.getEncounterTeamId();
            // Neighbours are skipped only when both have non-empty team ids that differ, so
            // team-less enemies push everyone.
            if (team != null && !team.isEmpty() && otherTeam != null && !otherTeam.isEmpty()
                    && !team.equals(otherTeam))
                continue;
            Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(other.func_213303_ch()));
            // The 0.25 floor caps a single push at four times the strength, and exactly
            // overlapping NPCs are skipped because they have no direction to push along.
            double distanceSq = Math.max(0.25D, away.func_189985_c());
            if (distanceSq > 16.0D || away.func_189985_c() <= 0.001D)
                continue;
            offset = offset.func_178787_e(away.func_72432_b().func_186678_a(strength / distanceSq));
        }
        // A total longer than 2 blocks (squared length over 4) is cut down to length 2 so crowding
        // cannot throw the NPC far off its target point.
        if (offset.func_189985_c() > 4.0D)
            return offset.func_72432_b().func_186678_a(2.0D);
        return offset;
    }

    /**
     * Trackers are the fastest and the ambush is the slowest against allies. Each type moves
     * slightly slower when pressuring an allied NPC than when chasing the player.
     */
    private static double movementSpeed(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, boolean pressureAlly) {
        String encounter = npc.getEncounterType();
        if ("jonin_rescue_tracker".equals(encounter))
            return pressureAlly ? 1.20D : 1.28D;
        if ("jonin_leadership_ambush".equals(encounter))
            return pressureAlly ? 1.08D : 1.22D;
        if ("jonin_rescue_guard".equals(encounter))
            return pressureAlly ? 1.14D : 1.20D;
        return pressureAlly ? 1.10D : 1.15D;
    }

    /**
     * Major jutsu plus six listed ids share the group gate; every other jutsu casts without
     * coordination.
     */
    private static boolean shouldCoordinate(NpcJutsuDefinition definition) {
        if (definition == null)
            return false;
        String id = definition.getId();
        return definition.isMajor()
                || "shadow_possession".equals(id)
                || "shadow_strangle".equals(id)
                || "kikaichu_sphere".equals(id)
                || "water_dragon".equals(id)
                || "breakthrough".equals(id)
                || "static_force".equals(id);
    }

    /**
     * Owned enemies group per dimension, owner and encounter type; unowned ones group by team id,
     * or by encounter type when there is no team. The cast to ServerWorld relies on callers having
     * checked the world type.
     */
    private static String groupKey(ShinobiNpcEntity.CustomEntity npc) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        String dimension = world.func_234923_W_().func_240901_a_().toString();
        UUID owner = npc.getOwnerUUID();
        if (owner != null)
            return dimension + ":owner:" + owner + ":" + npc.getEncounterType();
        String team = npc.getEncounterTeamId();
        return dimension + ":shared:" + (team == null || team.isEmpty() ? npc.getEncounterType() : team);
    }

    /**
     * Removes gates at or before now, so a gate whose untilTick equals the current tick already
     * counts as expired, matching the strict comparison in shouldDelayJoninStoryCast.
     */
    private static void cleanupExpiredGates(long now) {
        Iterator<Map.Entry<String, CastGate>> iterator = CAST_GATES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().untilTick <= now)
                iterator.remove();
        }
    }

    /**
     * floorMod keeps negative hash codes in range, so the role is stable for a UUID; for example,
     * a hash of -7 gives floorMod(-7, 5) = 3, which is REAR_PRESSURE.
     */
    private static FormationRole roleFor(ShinobiNpcEntity.CustomEntity npc) {
        FormationRole[] roles = FormationRole.values();
        return roles[Math.floorMod(npc.func_110124_au().hashCode(), roles.length)];
    }

    /**
     * Drops the vertical part so distances and directions are measured on the ground plane. Null
     * becomes the zero vector, which callers treat as having no direction.
     */
    private static Vector3d horizontal(Vector3d vector) {
        return vector == null ? Vector3d.field_186680_a : new Vector3d(vector.field_72450_a, 0.0D, vector.field_72449_c);
    }

    private enum FormationRole {
        DIRECT,
        LEFT_FLANK,
        RIGHT_FLANK,
        REAR_PRESSURE,
        COMRADE_PRESSURE
    }

    /**
     * One gate per group key: the UUID allowed to cast during the gate and the tick at which the
     * gate expires.
     */
    private static final class CastGate {
        private final UUID casterId;
        private final long untilTick;

        private CastGate(UUID casterId, long untilTick) {
            this.casterId = casterId;
            this.untilTick = untilTick;
        }
    }
}

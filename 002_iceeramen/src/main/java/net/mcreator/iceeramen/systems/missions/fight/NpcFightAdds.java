package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;

/** Placement, targeting and attribute helpers for the adds of a fight encounter. */
public final class NpcFightAdds {
    /** Owner-to-boss distance up to which adds stand around the boss. */
    public static final double NEAR_BOSS = 10.0;
    /** How far from the owner, toward the boss, adds stand once the boss is past {@link #NEAR_BOSS}. */
    public static final double APPROACH = 7.0;
    /** Offset between several adds standing beside one another. */
    public static final double SPREAD = 2.5;
    /** Radius bounds of the owner-ring search. */
    static final int OWNER_RING_MIN = 3;
    static final int OWNER_RING_MAX = 10;
    public static final double MAX_WALK = 16.0;
    /** Bounds of an add's follow range. */
    public static final double MIN_FOLLOW_RANGE = 32.0;
    public static final double MAX_FOLLOW_RANGE = 48.0;
    /** How often adds reconsider their target. */
    public static final int RETARGET_INTERVAL = 10;

    private NpcFightAdds() {
    }

    /**
     * Where add {@code slot} of {@code count} stands: around the boss when it is near the
     * owner, otherwise a short way from the owner toward the boss, fanned out when several.
     */
    static double[] center(double ownerX, double ownerZ, double bossX, double bossZ, int slot, int count) {
        // Math.max keeps a count of zero from dividing by zero. With count 4, slot 1 gets a
        // quarter turn (pi/2), and a slot equal to count wraps back to angle 0.
        double angle = 2.0 * Math.PI * slot / Math.max(1, count);
        double dx = bossX - ownerX;
        double dz = bossZ - ownerZ;
        // Owner and boss on the same spot give distance 0, which falls to the near branch, so the
        // divisions below only run with distance above 10 and never divide by zero.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > NEAR_BOSS) {
            double toward = APPROACH;
            // Example: owner (0, 0) and boss (20, 0) give distance 20 and a spot at (7, 0), before
            // any spread is added.
            double x = ownerX + dx / distance * toward;
            double z = ownerZ + dz / distance * toward;
            // A single add stands exactly on the owner-to-boss line; only groups are fanned out
            // around that point.
            if (count > 1) {
                x += Math.cos(angle) * SPREAD;
                z += Math.sin(angle) * SPREAD;
            }
            return new double[]{x, z};
        }
        // Adds near the boss ring it at 10 - 7 = 3 blocks. The 7.0 here is a literal, so changing
        // APPROACH does not move this ring.
        return new double[]{bossX + Math.cos(angle) * (NEAR_BOSS - 7.0), bossZ + Math.sin(angle) * (NEAR_BOSS - 7.0)};
    }

    /** {@link #center} as a landing block. */
    static BlockPos centerPos(double ownerX, double ownerZ, double bossX, double bossZ, double y,
            int slot, int count) {
        double[] spot = center(ownerX, ownerZ, bossX, bossZ, slot, count);
        return new BlockPos(MathHelper.func_76128_c(spot[0]), MathHelper.func_76128_c(y),
                MathHelper.func_76128_c(spot[1]));
    }

    /**
     * Twice the arena radius, clamped to the follow range bounds; the minimum when there
     * is no arena radius.
     */
    static double followRange(double arenaRadius) {
        // The negated test also sends NaN to the minimum, because NaN > 0 is false; zero and
        // negative radii land here too.
        if (!(arenaRadius > 0.0)) {
            return MIN_FOLLOW_RANGE;
        }
        // Examples: radius 20 gives 40, radius 10 gives 20 raised to 32, and radius 30 gives 60
        // capped at 48.
        return MathHelper.func_151237_a(arenaRadius * 2.0, MIN_FOLLOW_RANGE, MAX_FOLLOW_RANGE);
    }

    /** How an add's current target relates to the fight. */
    enum TargetState {
        NONE, FIGHT_PLAYER, LIVE_ALLY, OTHER
    }

    /** Whether an add should pick a foe this tick. */
    static boolean needsTarget(TargetState state) {
        // Adds already on a fight player, a live ally or a protected NPC keep that target.
        // Non-fight players and downed allies count as OTHER and are swapped for a fight player.
        return state == TargetState.NONE || state == TargetState.OTHER;
    }

    /** Raises an add's follow range to fit the arena; never lowers it. */
    static void raiseFollowRange(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity npc) {
        ModifiableAttributeInstance range = npc.func_110148_a(Attributes.field_233819_b_);
        if (range == null) {
            return;
        }
        double wanted = followRange(encounter.spec.arenaRadius);
        if (range.func_111125_b() < wanted) {
            range.func_111128_a(wanted);
        }
    }

    /** Sets an add's movement speed from its template. */
    static void applySpeedScale(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity npc,
            ShinobiNpcTemplate tier) {
        ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
        if (speed == null || tier == null) {
            return;
        }
        speed.func_111128_a(tier.getSpeed());
    }

    /**
     * A ring search between {@link #OWNER_RING_MIN} and {@link #OWNER_RING_MAX} blocks that
     * keeps the reach, walk and avoid settings of {@code first}.
     */
    static StoryActorPlacement.Search ownerRing(StoryActorPlacement.Search first) {
        StoryActorPlacement.Search ring = new StoryActorPlacement.Search().radius(OWNER_RING_MIN, OWNER_RING_MAX)
                .withReach(first.reach);
        ring.maxWalk = first.maxWalk;
        ring.avoid = first.avoid;
        ring.avoidRadius = first.avoidRadius;
        // Spacing is always 2.0 and is not copied from first.
        ring.spacing = 2.0;
        return ring;
    }

    /** Every retarget interval, points adds without a fight target at the nearest fight player. */
    static void tick(NpcFightRuntime.Encounter encounter, ServerPlayerEntity owner, long gameTime) {
        // This runs only on game ticks that are multiples of 10, and not at all once the fight is
        // finished or in witness mode.
        if (gameTime % RETARGET_INTERVAL != 0L || encounter.isFinished() || NpcFightRuntime.isWitness(encounter)) {
            return;
        }
        // The list is built lazily, at most once per call, and only if some add passes the filters
        // below; all adds then share it.
        List<ServerPlayerEntity> fightable = null;
        for (ShinobiNpcEntity.CustomEntity add : NpcFightRuntime.liveMembers(encounter)) {
            // Only members registered as ADD are retargeted here; allies and protected NPCs are
            // left alone.
            if (encounter.members.get(add.func_110124_au()) != NpcFightRuntime.Role.ADD || add.func_175446_cd()) {
                continue;
            }
            if (add.getPersistentData().func_74767_n("iceeramen_fight_yielded")) {
                continue;
            }
            if (NpcActionDirector.isWindingUp(add)) {
                continue; // No retarget while winding up an action.
            }
            if (fightable == null) {
                fightable = fightPlayers(encounter, owner);
            }
            if (needsTarget(classify(encounter, fightable, add.func_70638_az()))) {
                // When no fight player can be targeted, pick is null and the add keeps its old
                // target, even one classified NONE or OTHER.
                ServerPlayerEntity pick = nearest(add, fightable);
                if (pick != null) {
                    add.func_70624_b(pick);
                }
            }
        }
    }

    /**
     * Sorts a target: none or dead, a player of this fight, another player, a live ally
     * or protected member of the encounter, or anything else.
     */
    static TargetState classify(NpcFightRuntime.Encounter encounter, List<ServerPlayerEntity> fightPlayers,
            @Nullable LivingEntity target) {
        if (target == null || !target.func_70089_S() || target.field_70128_L) {
            return TargetState.NONE;
        }
        if (target instanceof ServerPlayerEntity) {
            // Players outside the fight list, such as strangers, spectators or knocked-out
            // teammates, classify as OTHER, so adds turn away from them.
            return fightPlayers.contains(target) ? TargetState.FIGHT_PLAYER : TargetState.OTHER;
        }
        // A target that is not in the encounter has no role and ends as OTHER.
        NpcFightRuntime.Role theirs = encounter.members.get(target.func_110124_au());
        boolean liveAlly = theirs == NpcFightRuntime.Role.ALLY && !NpcAllyController.isDowned(target);
        boolean protectedNpc = theirs == NpcFightRuntime.Role.PROTECTED;
        return (liveAlly || protectedNpc) ? TargetState.LIVE_ALLY : TargetState.OTHER;
    }

    /** Living, non-spectating fight players, owner first; knocked-out teammates are left out. */
    static List<ServerPlayerEntity> fightPlayers(NpcFightRuntime.Encounter encounter,
            ServerPlayerEntity owner) {
        List<ServerPlayerEntity> out = new ArrayList<>();
        // The owner is added first so it wins ties in nearest().
        if (owner.func_70089_S() && !owner.func_175149_v()) {
            out.add(owner);
        }
        for (ServerPlayerEntity teammate : StoryTeamScaling.present(encounter.world, owner, encounter.team)) {
            if (!teammate.func_70089_S() || teammate.func_175149_v() || encounter.isKnockedOut(teammate.func_110124_au())) {
                continue;
            }
            out.add(teammate);
        }
        return out;
    }

    /** The nearest fight player the add may target, or null when none remains. */
    @Nullable
    static ServerPlayerEntity nearest(ShinobiNpcEntity.CustomEntity npc,
            List<ServerPlayerEntity> fightPlayers) {
        ServerPlayerEntity best = null;
        // With no eligible players, or when canTarget rejects all of them, the result is null.
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayerEntity player : fightPlayers) {
            if (!VillageMissionEngine.canTarget(npc, player)) {
                continue;
            }
            double distance = npc.func_70068_e(player);
            // Strict < keeps the earlier player on equal distance, so the owner wins ties.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }
}

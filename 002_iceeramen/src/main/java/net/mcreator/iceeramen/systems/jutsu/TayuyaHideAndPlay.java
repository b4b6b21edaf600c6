/*
 * Runs a hide-and-play behaviour for an NPC with a target: it finds a floor spot near the target
 * that the target's eyes cannot see, paths there, then holds still facing the target while playing
 * the flute and, when allowed, casting the sound-chains phrase. Each NPC's progress is a State
 * held in a weak map that tick creates, updates or removes. findCover samples rings around the
 * target, scores each spot through TayuyaKitMath, sorts best first and returns the first of up to
 * six candidates with a complete path. isHiding, coverSpot, isInCover and ownsMovement let other
 * code read that state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.fluid.FluidState;
import net.minecraft.pathfinding.Path;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class TayuyaHideAndPlay {
    public static final String ID = "npc_hide_and_play";

    private static final ResourceLocation HIDDEN_PHRASE = new ResourceLocation("iceeramen", "tayuya_hide_and_play_phrase");
    /**
     * Minimum gap in world ticks between bursts of the song effect and hidden phrase sound while
     * in cover.
     */
    private static final int SONG_EVERY_TICKS = 64;
    private static final int REPATH_TICKS = 10;
    /**
     * Compared against the full 3D distance to the spot, so a height gap also delays arrival.
     */
    private static final double ARRIVED_DISTANCE = 0.7D;
    /**
     * One State per NPC using the behaviour; weak keys let entries drop out once the entity is no
     * longer referenced elsewhere.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private TayuyaHideAndPlay() {
    }

    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return false;
    }

    /**
     * True as soon as a spot is chosen, whether the NPC is still travelling or already there.
     */
    public static boolean isHiding(@Nullable LivingEntity npc) {
        State state = npc == null ? null : STATES.get(npc);
        return state != null && state.spot != null;
    }

    /**
     * Null or non-living objects give false.
     */
    public static boolean ownsMovement(@Nullable Object entity) {
        return entity instanceof LivingEntity && isHiding((LivingEntity)entity);
    }

    @Nullable
    public static Vector3d coverSpot(@Nullable LivingEntity npc) {
        State state = npc == null ? null : STATES.get(npc);
        return state == null ? null : state.spot;
    }

    public static boolean isInCover(@Nullable LivingEntity npc) {
        State state = npc == null ? null : STATES.get(npc);
        return state != null && state.spot != null && state.arrived;
    }

    public static boolean active(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !TayuyaCursedSeal.hasStance(npc, ID)) return false;
        // Max health of zero or less counts as full health to avoid dividing by zero; otherwise 12
        // health out of 40 gives a ratio of 0.3.
        double ratio = npc.func_110138_aP() <= 0 ? 1.0D : npc.func_110143_aJ() / npc.func_110138_aP();
        return TayuyaKitMath.hides(true, ratio, TayuyaFlute.isCracked(npc), NpcFightRuntime.moveFlag(npc, ID, "always"));
    }

    /**
     * Returns true when this behaviour acted on the NPC this tick, and false after clearing its
     * state or losing its spot.
     */
    public static boolean tick(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (npc == null) return false;
        // While another Tayuya action plays out, only the cooldown ticks down and the State is
        // left untouched, so hiding resumes afterwards.
        if (TayuyaPhantomSoundChains.isPlayingPhrase(npc) || TayuyaCursedSeal.isTransforming(npc) || TayuyaFluteStrike.isStriking(npc)) {
            if (npc.getCastCooldown() > 0) npc.setCastCooldown(npc.getCastCooldown() - 1);
            return true;
        }
        // Losing the target, running off the server or leaving the stance discards the State, so a
        // later activation barks again.
        if (target == null || !(npc.field_70170_p instanceof ServerWorld) || !active(npc)) {
            STATES.remove(npc);
            return false;
        }
        ServerWorld world = (ServerWorld)npc.field_70170_p;
        long now = world.func_82737_E();
        State state = STATES.get(npc);
        if (state == null) {
            state = new State();
            STATES.put(npc, state);
            NpcFightRuntime.bark(npc, "hide");
        }
        if (npc.getCastCooldown() > 0) npc.setCastCooldown(npc.getCastCooldown() - 1);
        double targetDistance = Math.sqrt(npc.func_70068_e(target));
        boolean targetCanStillSeeNpc = canSee(world, target, npc);
        // Being seen counts only once arrived, so a travelling NPC is not turned back mid-route by
        // visibility alone.
        boolean exposed = TayuyaKitMath.mustRelocate(targetCanStillSeeNpc && state.arrived, targetDistance, state.spot != null);
        if (exposed) {
            // Searches are throttled to one per 30 ticks, e.g. a search at tick 100 blocks another
            // until tick 130; meanwhile the result only reports whether an older spot exists.
            if (now < state.nextSearch) return state.spot != null;
            state.nextSearch = now + 30L;
            Vector3d spot = findCover(world, npc, target);
            if (spot == null) {
                state.spot = null;
                return false;
            }
            state.spot = spot;
            state.arrived = false;
            // Far in the past so the next movement step repaths at once.
            state.lastRepath = -1000L;
            TayuyaFlute.stop(npc);
        }
        if (state.spot == null) return false;
        if (!state.arrived) {
            // Once within ARRIVED_DISTANCE it stops navigation and sprinting and keeps only
            // downward velocity, so it settles in place without sliding.
            if (npc.func_213303_ch().func_72438_d(state.spot) <= ARRIVED_DISTANCE) {
                state.arrived = true;
                npc.func_70661_as().func_75499_g();
                npc.func_70031_b(false);
                npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
            } else {
                raiseFollowRange(npc);
                // Repaths every REPATH_TICKS, or sooner when the navigator has no path left.
                if (now - state.lastRepath >= REPATH_TICKS || npc.func_70661_as().func_75500_f()) {
                    state.lastRepath = now;
                    boolean path = npc.func_70661_as().func_75492_a(state.spot.field_72450_a, state.spot.field_72448_b, state.spot.field_72449_c, 1.35D);
                    // An unreachable spot is dropped and false returned.
                    if (!path) {
                        state.spot = null;
                        return false;
                    }
                }
                npc.func_70031_b(true);
                return true;
            }
        }
        // Also reached on the arrival tick, so the NPC starts acting from cover in the same tick
        // it arrives.
        npc.func_70661_as().func_75499_g();
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        npc.func_70671_ap().func_75651_a(target, 20.0F, 20.0F);
        // The cast is only attempted after every other gate passes; on success the flute is
        // skipped this tick and the next cast waits 240 ticks.
        if (TayuyaPhantomSoundChains.canCast(npc, target) && now >= state.nextCast && npc.getCastCooldown() <= 0 && TayuyaPhantomSoundChains.cast(npc, target)) {
            state.nextCast = now + 240L;
            return true;
        }
        TayuyaFlute.play(npc, 30, 0);
        // lastSong starts at -1000, so the first tick in cover plays immediately.
        if (now - state.lastSong >= SONG_EVERY_TICKS) {
            state.lastSong = now;
            TayuyaFlute.effect(npc, 5, 9.0F, npc.field_70759_as, 44, false);
            TayuyaPhantomSoundChains.playTo(npc, HIDDEN_PHRASE, 1.8F, 1.0F);
        }
        return true;
    }

    @Nullable
    static Vector3d findCover(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        Vector3d center = NpcFightRuntime.arenaCenter(npc);
        double arena = NpcFightRuntime.arenaRadius(npc);
        Vector3d eye = target.func_174824_e(1f);
        List<Candidate> candidates = new ArrayList<>();
        double[] rings = new double[] {25.5D, 27.0D, 28.5D, 29.7D};
        for (int i = 0; i < 30; i++) {
            double angle = Math.PI * 2.0D * i / 30.0D;
            for (double ring : rings) {
                double x = target.func_226277_ct_() + Math.cos(angle) * ring;
                double z = target.func_226281_cx_() + Math.sin(angle) * ring;
                BlockPos floor = groundAt(world, x, target.func_226278_cu_(), z);
                if (floor == null) continue;
                // Centres the spot on its block, at the feet level groundAt returned.
                Vector3d spot = new Vector3d(floor.func_177958_n() + .5D, floor.func_177956_o(), floor.func_177952_p() + .5D);
                // Positive when the spot is above the target.
                double drop = spot.field_72448_b - target.func_226278_cu_();
                boolean safeFloor = safeFloor(world, floor, drop);
                double distance = Math.sqrt(horizontalSq(spot, target.func_213303_ch()));
                // Without an arena centre every spot counts as inside.
                boolean inside = center == null || TayuyaKitMath.insideArena(Math.sqrt(horizontalSq(spot, center)), arena);
                // The costlier ray tests run only for spots that already passed the floor and
                // arena checks.
                boolean blocked = safeFloor && inside && hiddenFrom(world, eye, spot);
                double score = TayuyaKitMath.coverScore(blocked, distance, npc.func_213303_ch().func_72438_d(spot), drop, inside, safeFloor);
                if (score >= 0.0D) candidates.add(new Candidate(spot, score));
            }
        }
        // Candidate ordering is reversed, so the highest score comes first.
        Collections.sort(candidates);
        // only the best few candidates are path-checked
        int paths = 0;
        for (Candidate candidate : candidates) {
            // Caps path lookups at six, so the seventh candidate ends the loop and null is
            // returned.
            if (++paths > 6) break;
            Path path = npc.func_70661_as().func_179680_a(new BlockPos(candidate.spot), 1);
            if (path != null && path.func_224771_h()) return candidate.spot;
        }
        return null;
    }

    @Nullable
    static BlockPos groundAt(World world, double x, double y, double z) {
        int top = MathHelper.func_76128_c(y + 6.0D);
        int bottom = MathHelper.func_76128_c(y - 6.0D);
        BlockPos.Mutable pos = new BlockPos.Mutable(MathHelper.func_76128_c(x), top, MathHelper.func_76128_c(z));
        for (int yy = top; yy >= bottom; yy--) {
            pos.func_185336_p(yy);
            BlockState floor = world.func_180495_p(pos.func_177977_b());
            if (floor.func_185904_a().func_76230_c()
                && !world.func_180495_p(pos).func_185904_a().func_76230_c()
                && !world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76230_c()) return pos.func_185334_h();
        }
        return null;
    }

    /**
     * Any fluid under the feet, a burning floor or either of two floor materials counts as a
     * hazard; fluid of either of two tags at the feet is passed separately, and the final decision
     * is left to TayuyaKitMath.
     */
    static boolean safeFloor(World world, BlockPos feet, double drop) {
        BlockState floor = world.func_180495_p(feet.func_177977_b());
        FluidState below = world.func_204610_c(feet.func_177977_b());
        boolean hazard = !below.func_206888_e()
            || floor.isBurning(world, feet.func_177977_b())
            || floor.func_185904_a() == Material.field_151570_A
            || floor.func_185904_a() == Material.field_151584_j;
        boolean water = world.func_204610_c(feet).func_206884_a(FluidTags.field_206959_a)
            || world.func_204610_c(feet).func_206884_a(FluidTags.field_206960_b);
        return TayuyaKitMath.safeFloor(
            floor.func_185904_a().func_76230_c(),
            hazard,
            !world.func_180495_p(feet).func_185904_a().func_76230_c(),
            !world.func_180495_p(feet.func_177984_a()).func_185904_a().func_76230_c(),
            water,
            drop
        );
    }

    /**
     * Tests three columns, the spot and 0.45 blocks to each side across the line of sight, each at
     * heights 1.55 and 0.9; e.g. eye at x=0 and feet at x=10 give a side offset of (0, 0, -0.45).
     */
    static boolean hiddenFrom(World world, Vector3d eye, Vector3d feet) {
        // sideways offset perpendicular to the line of sight, so both flanks must be covered too
        Vector3d side = new Vector3d(feet.field_72449_c - eye.field_72449_c, 0.0D, eye.field_72450_a - feet.field_72450_a);
        double len = Math.sqrt(side.field_72450_a * side.field_72450_a + side.field_72449_c * side.field_72449_c);
        // When the eye is straight above the spot, a fixed x offset stands in for the undefined
        // perpendicular.
        side = len < 1.0E-4D ? new Vector3d(.45D, 0D, 0D) : side.func_186678_a(.45D / len);
        for (Vector3d offset : new Vector3d[] {Vector3d.field_186680_a, side, side.func_186678_a(-1D)}) {
            Vector3d base = feet.func_178787_e(offset);
            if (!blocked(world, eye, base.func_72441_c(0D, 1.55D, 0D)) || !blocked(world, eye, base.func_72441_c(0D, .9D, 0D))) return false;
        }
        return true;
    }

    /**
     * Checks only the centre column at the same two heights.
     */
    static boolean hiddenAt(World world, Vector3d eye, Vector3d feet) {
        return blocked(world, eye, feet.func_72441_c(0D, 1.55D, 0D))
            && blocked(world, eye, feet.func_72441_c(0D, .9D, 0D));
    }

    /**
     * Fluids are ignored, and a hit within 0.5 blocks of the sample point (0.25 squared) does not
     * count, so the block the point sits against is not mistaken for cover.
     */
    private static boolean blocked(World world, Vector3d from, Vector3d to) {
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
            from,
            to,
            RayTraceContext.BlockMode.COLLIDER,
            RayTraceContext.FluidMode.NONE,
            null
        ));
        return hit != null
            && hit.func_216346_c() == RayTraceResult.Type.BLOCK
            && hit.func_216347_e().func_72436_e(to) > .25D;
    }

    static boolean canSee(World world, LivingEntity target, LivingEntity npc) {
        // Traces from the target's eyes to points above the NPC's feet, so partial cover of one
        // height still counts as seen.
        return !hiddenAt(world, target.func_174824_e(1f), npc.func_213303_ch());
    }

    /**
     * Lifts the base follow range to 48 when lower and never lowers it.
     */
    private static void raiseFollowRange(ShinobiNpcEntity.CustomEntity npc) {
        ModifiableAttributeInstance follow = npc.func_110148_a(Attributes.field_233819_b_);
        if (follow != null && follow.func_111125_b() < 48.0D) follow.func_111128_a(48.0D);
    }

    /**
     * Ignores height, so ring distances and arena checks are horizontal only.
     */
    private static double horizontalSq(Vector3d a, Vector3d b) {
        double dx = a.field_72450_a - b.field_72450_a;
        double dz = a.field_72449_c - b.field_72449_c;
        return dx * dx + dz * dz;
    }

    /**
     * nextSearch and nextCast start at 0 so they pass at once; lastRepath and lastSong start at
     * -1000 so their first interval check fires.
     */
    private static final class State {
        @Nullable
        Vector3d spot;
        boolean arrived;
        long nextSearch;
        long lastRepath = -1000L;
        long lastSong = -1000L;
        long nextCast;
    }

    private static final class Candidate implements Comparable<Candidate> {
        final Vector3d spot;
        final double score;

        Candidate(Vector3d spot, double score) {
            this.spot = spot;
            this.score = score;
        }

        @Override
        public int compareTo(Candidate other) {
            // Compares other against this, giving descending order by score.
            return Double.compare(other.score, this.score);
        }
    }
}

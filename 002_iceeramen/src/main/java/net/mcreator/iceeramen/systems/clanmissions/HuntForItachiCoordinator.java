/*
 * Drives the mission NPC's fight, one server tick at a time. `tick` first checks that the world,
 * owner, attempt and NPC still belong together, then picks a loop by role: role 2 runs a short
 * easy loop, role 4 runs the full loop, and any other role only retargets. In the full loop,
 * multi-tick actions (dash windup, active dash, shackling telegraph) live on the attempt as a
 * stage plus an until-tick, and `tickAction` advances them. One-shot jutsu go to
 * `HuntForItachiJutsuAdapter` and are spaced out by per-ability next-tick cooldowns and a shared
 * recovery tick. Dash hit state sits in the NPC's persistent data under two keys that every cancel
 * path clears, and state changes are reported through `markHuntForItachiDirty`.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side combat control for the Hunt For Itachi mission NPC.
 *
 * <p>Effects and sounds are sent only to the owning player.</p>
 */
public final class HuntForItachiCoordinator {
    /**
     * Phase numbers compared against `attempt.getPhase()`; only the shackling phase changes
     * behaviour in this class.
     */
    public static final int PHASE_TRIAL_BY_FIRE = 1;
    public static final int PHASE_SHACKLING_ILLUSION = 2;

    /**
     * Action stages stored on the attempt; 0 means no multi-tick action is running, and any value
     * not listed here is cancelled by `tickAction`.
     */
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_DASH_WINDUP = 1;
    public static final int ACTION_DASH_ACTIVE = 2;
    public static final int ACTION_SHACKLING_TELEGRAPH = 3;

    /**
     * Durations and cooldowns in world ticks, each added to the current game time to give an
     * absolute tick.
     */
    private static final int EASY_MELEE_CADENCE_TICKS = 34;
    private static final int SERIOUS_MELEE_CADENCE_TICKS = 24;
    private static final int DASH_WINDUP_TICKS = 10;
    private static final int DASH_ACTIVE_TICKS = 16;
    private static final int DASH_COOLDOWN_TICKS = 120;
    /**
     * Distances in blocks; callers square them before comparing with squared distances, e.g. a
     * range of 5 to 16 becomes 25 to 256.
     */
    private static final double DASH_MIN_RANGE = 5.0D;
    private static final double DASH_MAX_RANGE = 16.0D;
    private static final double DASH_SPEED = 1.65D;
    private static final double DASH_HIT_RANGE = 3.0D;
    private static final double DASH_DAMAGE_MULTIPLIER = 1.25D;
    private static final double DASH_HORIZONTAL_KNOCKBACK = 0.80D;
    private static final double DASH_VERTICAL_KNOCKBACK = 0.20D;
    private static final int JUMP_BACK_COOLDOWN_TICKS = 140;
    private static final double JUMP_BACK_TRIGGER_RANGE = 8.0D;
    private static final double JUMP_BACK_HORIZONTAL = 0.55D;
    private static final double JUMP_BACK_VERTICAL = 0.34D;
    private static final int PHOENIX_COOLDOWN_TICKS = 70;
    private static final int PHOENIX_RECOVERY_TICKS = 28;
    private static final int GREAT_FIREBALL_COOLDOWN_TICKS = 115;
    private static final int GREAT_FIREBALL_RECOVERY_TICKS = 34;
    private static final int DESTROYER_FLAME_COOLDOWN_TICKS = 155;
    private static final int DESTROYER_FLAME_RECOVERY_TICKS = 44;
    private static final int CROW_RECOVERY_TICKS = 22;
    private static final int SHACKLING_TELEGRAPH_TICKS = 16;
    private static final int SHACKLING_FIRST_CAST_DELAY_TICKS = 40;
    private static final int SHACKLING_COOLDOWN_TICKS = 240;
    private static final int SHACKLING_RECOVERY_TICKS = 28;

    /**
     * Persistent-data keys on the NPC that carry dash hit state between ticks, plus the
     * damage-type name used for the fallback dash hit.
     */
    private static final String DASH_EPIC_HIT_KEY = "iceeramen_hunt_itachi_dash_epic_hit";
    private static final String DASH_CONTACT_KEY = "iceeramen_hunt_itachi_dash_contact";
    private static final String DASH_DAMAGE_TYPE = "iceeramen_hunt_itachi_dash_slash";

    private HuntForItachiCoordinator() {
    }

    /**
     * Plays a one-off burst of 28 and 16 particles at body height plus a sound; nothing happens
     * unless both entities share one server world.
     */
    public static void crowDissolve(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor) {
        if (owner == null || actor == null || !(actor.field_70170_p instanceof ServerWorld) || owner.field_70170_p != actor.field_70170_p) return;
        ServerWorld world = (ServerWorld) actor.field_70170_p;
        privateParticles(world, owner, ParticleTypes.field_197601_L,
                actor.func_226277_ct_(), actor.func_226278_cu_() + 1.0D, actor.func_226281_cx_(), 28, 0.60D, 0.85D, 0.60D, 0.04D);
        privateParticles(world, owner, ParticleTypes.field_203219_V,
                actor.func_226277_ct_(), actor.func_226278_cu_() + 1.1D, actor.func_226281_cx_(), 16, 0.62D, 0.72D, 0.62D, 0.05D);
        privateSound(owner, actor, SoundEvents.field_187744_z, 0.72F, 0.62F);
    }

    /**
     * Plays nothing once `now` reaches `untilTick`; before that it delegates to
     * `transitionCrowEffects`, which also skips odd ticks.
     */
    public static void crowTransition(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor, long now, long untilTick) {
        if (owner == null || actor == null || !(actor.field_70170_p instanceof ServerWorld)
                || owner.field_70170_p != actor.field_70170_p || now >= untilTick) return;
        transitionCrowEffects((ServerWorld) actor.field_70170_p, owner, actor, now);
    }

    /**
     * Public cancel that always clears the action, both dash keys, navigation, motion and the
     * synced animation; unlike `cancelAction` it never calls `markHuntForItachiDirty`.
     */
    public static void cancelActiveAction(
            ShinobiNpcEntity.CustomEntity actor,
            ClanMissionWorldData.HuntForItachiAttempt attempt
    ) {
        if (actor == null || attempt == null) return;
        attempt.clearAction();
        actor.getPersistentData().func_82580_o(DASH_EPIC_HIT_KEY);
        actor.getPersistentData().func_82580_o(DASH_CONTACT_KEY);
        actor.func_70661_as().func_75499_g();
        actor.func_213317_d(Vector3d.field_186680_a);
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(actor);
    }

    /**
     * Runs a fixed priority order each tick: transition, root, silence during telegraph, ongoing
     * action, recovery, shackling, jump-back fireball, destroyer flame, crow, phoenix, great
     * fireball, dash, then melee. The first branch that acts returns, so at most one new action
     * starts per tick.
     */
    public static void tick(
            ServerWorld world,
            ServerPlayerEntity owner,
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi
    ) {
        // Any broken link between owner, attempt and NPC makes the whole tick a no-op, including
        // the retarget below.
        if (!valid(world, owner, data, attempt, itachi)) return;
        setOwnerTarget(itachi, owner);

        if (attempt.getRole() == 2) {
            tickEasy(world, owner, data, attempt, itachi);
            return;
        }
        if (attempt.getRole() != 4) {
            return;
        }

        // `now` is absolute game time, so every until-tick and cooldown comparison uses the same
        // clock.
        long now = world.func_82737_E();
        // During a transition the action is dropped without cancelling the animation, the NPC is
        // held still and only the crow effects play.
        if (attempt.isTransitioning()) {
            cancelAction(data, attempt, itachi, false);
            stop(itachi);
            transitionCrowEffects(world, owner, itachi, now);
            return;
        }
        // Rooting cancels any action, the animation included, and holds the NPC in place for the
        // whole tick.
        if (CombatControlStatusSystem.isMovementRooted(itachi)) {
            cancelAction(data, attempt, itachi, true);
            stop(itachi);
            return;
        }
        // Silence interrupts only the shackling telegraph; an active dash keeps going because the
        // dash branches never check silence.
        if (CombatControlStatusSystem.isJutsuSilenced(itachi)
                && attempt.getActionStage() == ACTION_SHACKLING_TELEGRAPH) {
            cancelAction(data, attempt, itachi, true);
            return;
        }

        // `tickAction` returns true while a multi-tick action owns the NPC, so no new choice is
        // made until it finishes.
        if (tickAction(world, owner, data, attempt, itachi, now)) return;
        // In recovery the NPC only keeps facing the owner, e.g. a great fireball cast at tick 1000
        // blocks new choices until tick 1034.
        if (now < attempt.getActionRecoveryUntilTick()) {
            face(itachi, owner);
            return;
        }

        double distanceSq = itachi.func_70068_e(owner);
        boolean lineOfSight = itachi.func_70635_at().func_75522_a(owner);
        boolean silenced = CombatControlStatusSystem.isJutsuSilenced(itachi);

        // Shackling repeats each cooldown until `didShacklingStakesSucceed` reports success. Its
        // first cast waits 40 ticks from the phase start: a phase starting at tick 500 allows a
        // telegraph from 540 at squared distance 36 to 484.
        if (!silenced
                && attempt.getPhase() == PHASE_SHACKLING_ILLUSION
                && !attempt.didShacklingStakesSucceed()
                && now >= attempt.getPhaseStartedTick() + SHACKLING_FIRST_CAST_DELAY_TICKS
                && now >= attempt.getNextShacklingStakesTick()
                && inRange(distanceSq, 6.0D, 22.0D) && lineOfSight) {
            beginAction(data, attempt, ACTION_SHACKLING_TELEGRAPH,
                    now + SHACKLING_TELEGRAPH_TICKS, owner.func_213303_ch());
            // The cooldown counts from the start of the telegraph, so a telegraph at 540 resolves
            // at 556 and the next may begin at 780.
            attempt.setNextShacklingStakesTick(now + SHACKLING_COOLDOWN_TICKS);
            stop(itachi);
            return;
        }

        // Trigger radius 8 means squared distance at most 64. If the jump is blocked or the
        // fireball fails, no cooldown is set and the check repeats next tick.
        if (!silenced && distanceSq <= JUMP_BACK_TRIGGER_RANGE * JUMP_BACK_TRIGGER_RANGE
                && now >= attempt.getNextJumpBackFireballTick() && lineOfSight) {
            if (beginJumpBackFireball(owner, itachi)) {
                attempt.setNextJumpBackFireballTick(now + JUMP_BACK_COOLDOWN_TICKS);
                // A successful jump-back also pushes back the standalone great fireball and
                // borrows its 34-tick recovery, so the two fireballs don't chain.
                attempt.setNextGreatFireballTick(now + GREAT_FIREBALL_COOLDOWN_TICKS);
                attempt.setActionRecoveryUntilTick(now + GREAT_FIREBALL_RECOVERY_TICKS);
                data.markHuntForItachiDirty();
                return;
            }
        }

        // The adapter call comes last in each jutsu condition, so it runs only after range, timing
        // and sight pass; if it returns false the tick falls through to the next option with no
        // cooldown spent.
        if (!silenced && now >= attempt.getNextDestroyerFlameTick()
                && inRange(distanceSq, 4.0D, 15.0D) && lineOfSight
                && HuntForItachiJutsuAdapter.destroyerFlame(itachi, owner)) {
            attempt.setNextDestroyerFlameTick(now + DESTROYER_FLAME_COOLDOWN_TICKS);
            attempt.setActionRecoveryUntilTick(now + DESTROYER_FLAME_RECOVERY_TICKS);
            data.markHuntForItachiDirty();
            return;
        }

        // Crow genjutsu uses a literal 280-tick cooldown and needs both the template exemption in
        // `canUseCrowGenjutsu` and a trigger from `shouldCrow`.
        if (!silenced && canUseCrowGenjutsu(itachi) && now >= attempt.getNextCrowGenjutsuTick()
                && shouldCrow(itachi, owner)
                && HuntForItachiJutsuAdapter.crowGenjutsu(itachi, owner)) {
            attempt.setNextCrowGenjutsuTick(now + 280L);
            attempt.setActionRecoveryUntilTick(now + CROW_RECOVERY_TICKS);
            data.markHuntForItachiDirty();
            return;
        }

        // Phoenix flower has the widest band, 5 to 26 blocks (squared 25 to 676), and the shortest
        // cooldown, 70 ticks.
        if (!silenced && now >= attempt.getNextPhoenixFlowerTick()
                && inRange(distanceSq, 5.0D, 26.0D) && lineOfSight
                && HuntForItachiJutsuAdapter.phoenixFlower(itachi, owner)) {
            attempt.setNextPhoenixFlowerTick(now + PHOENIX_COOLDOWN_TICKS);
            attempt.setActionRecoveryUntilTick(now + PHOENIX_RECOVERY_TICKS);
            data.markHuntForItachiDirty();
            return;
        }

        // Great fireball runs 6 to 24 blocks (squared 36 to 576) and shares its next-tick field
        // with the jump-back branch.
        if (!silenced && now >= attempt.getNextGreatFireballTick()
                && inRange(distanceSq, 6.0D, 24.0D) && lineOfSight
                && HuntForItachiJutsuAdapter.greatFireball(itachi, owner)) {
            attempt.setNextGreatFireballTick(now + GREAT_FIREBALL_COOLDOWN_TICKS);
            attempt.setActionRecoveryUntilTick(now + GREAT_FIREBALL_RECOVERY_TICKS);
            data.markHuntForItachiDirty();
            return;
        }

        // The dash is the only ranged option not gated by silence. Starting at tick 1000, it winds
        // up until 1010, is active until 1026, and may start again from 1120.
        if (now >= attempt.getNextDashSlashTick()
                && inRange(distanceSq, DASH_MIN_RANGE, DASH_MAX_RANGE) && lineOfSight) {
            beginAction(data, attempt, ACTION_DASH_WINDUP,
                    now + DASH_WINDUP_TICKS, owner.func_213303_ch());
            attempt.setNextDashSlashTick(now + DASH_COOLDOWN_TICKS);
            stop(itachi);
            return;
        }

        // Melee is the fallback when nothing else fires: cadence 24 ticks and pursuit speed 1.18.
        pursueAndMelee(owner, data, attempt, itachi, now,
                SERIOUS_MELEE_CADENCE_TICKS, 1.18D);
    }

    /**
     * Easy loop: no transitions, stage actions or silence-only cancels, just a root check, one
     * fireball option and melee. Stages set elsewhere are never advanced here.
     */
    private static void tickEasy(
            ServerWorld world,
            ServerPlayerEntity owner,
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi
    ) {
        long now = world.func_82737_E();
        if (CombatControlStatusSystem.isMovementRooted(itachi)) {
            cancelAction(data, attempt, itachi, true);
            stop(itachi);
            return;
        }
        // Unlike the full loop, recovery here returns without turning to face the owner.
        if (now < attempt.getActionRecoveryUntilTick()) return;

        double distanceSq = itachi.func_70068_e(owner);
        // Easy fireball uses a narrower 5 to 18 block band (squared 25 to 324) but the same
        // cooldown and recovery as the full loop.
        if (!CombatControlStatusSystem.isJutsuSilenced(itachi)
                && now >= attempt.getNextGreatFireballTick()
                && inRange(distanceSq, 5.0D, 18.0D)
                && itachi.func_70635_at().func_75522_a(owner)
                && HuntForItachiJutsuAdapter.greatFireball(itachi, owner)) {
            attempt.setNextGreatFireballTick(now + GREAT_FIREBALL_COOLDOWN_TICKS);
            attempt.setActionRecoveryUntilTick(now + GREAT_FIREBALL_RECOVERY_TICKS);
            data.markHuntForItachiDirty();
            return;
        }

        // Slower melee than the full loop: 34-tick cadence, pursuit speed 1.08.
        pursueAndMelee(owner, data, attempt, itachi, now,
                EASY_MELEE_CADENCE_TICKS, 1.08D);
    }

    /**
     * Advances the current multi-tick stage. It returns false only when idle; any other stage
     * consumes the tick, and an unknown stage is cancelled.
     */
    private static boolean tickAction(
            ServerWorld world,
            ServerPlayerEntity owner,
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi,
            long now
    ) {
        int action = attempt.getActionStage();
        if (action == ACTION_IDLE) return false;
        // Windup holds the NPC still and emits small particles every tick until the stage's
        // until-tick.
        if (action == ACTION_DASH_WINDUP) {
            stop(itachi);
            face(itachi, owner);
            privateParticles(world, owner, ParticleTypes.field_197614_g,
                    itachi.func_226277_ct_(), itachi.func_226278_cu_() + 1.0D, itachi.func_226281_cx_(), 5, 0.28D, 0.40D, 0.28D, 0.02D);
            if (now < attempt.getActionUntilTick()) return true;

            // Records whether Epic Fight claimed the hit, so the contact check below knows whether
            // to apply damage itself.
            EpicFightNpcAnimationBridge.HitOwnership ownership =
                    EpicFightNpcAnimationBridge.playSwordDash(itachi);
            itachi.getPersistentData().func_74757_a(
                    DASH_EPIC_HIT_KEY,
                    ownership == EpicFightNpcAnimationBridge.HitOwnership.EPIC_FIGHT_OWNS_HIT
            );
            // The contact flag is reset per dash, so the fallback can land once in each dash
            // rather than once in total.
            itachi.getPersistentData().func_74757_a(DASH_CONTACT_KEY, false);
            // The active stage stores the owner's position at this moment and runs 16 ticks, e.g.
            // windup ending at 1010 keeps the dash active through 1025.
            attempt.setActionStage(ACTION_DASH_ACTIVE, now + DASH_ACTIVE_TICKS,
                    owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            data.markHuntForItachiDirty();
            privateSound(owner, itachi, SoundEvents.field_187730_dW, 0.72F, 0.86F);
            return true;
        }
        if (action == ACTION_DASH_ACTIVE) {
            // Rooting ends the dash here too, since the stage can outlive the check in `tick`.
            // Either ending leaves 10 ticks of recovery.
            if (CombatControlStatusSystem.isMovementRooted(itachi) || now >= attempt.getActionUntilTick()) {
                cancelAction(data, attempt, itachi, true);
                attempt.setActionRecoveryUntilTick(now + 10L);
                data.markHuntForItachiDirty();
                return true;
            }
            // Each active tick re-paths straight at the owner at `DASH_SPEED`, so the dash follows
            // the owner instead of the stored start position.
            itachi.func_70661_as().func_75497_a(owner, DASH_SPEED);
            face(itachi, owner);
            // The dash hits at most once; Epic Fight applies the hit itself when it owns it.
            boolean contacted = itachi.getPersistentData().func_74767_n(DASH_CONTACT_KEY);
            // Contact needs squared distance at most 9 (3 blocks) plus the same sight check used
            // elsewhere.
            if (!contacted && itachi.func_70068_e(owner) <= DASH_HIT_RANGE * DASH_HIT_RANGE
                    && itachi.func_70635_at().func_75522_a(owner)) {
                itachi.getPersistentData().func_74757_a(DASH_CONTACT_KEY, true);
                if (!itachi.getPersistentData().func_74767_n(DASH_EPIC_HIT_KEY)) {
                    fallbackDashHit(world, owner, itachi);
                }
            }
            return true;
        }
        // The telegraph draws its beam every tick; at the until-tick the stakes are cast once, and
        // the outcome goes to `resolveShacklingStakes` whether or not the cast succeeded.
        if (action == ACTION_SHACKLING_TELEGRAPH) {
            stop(itachi);
            face(itachi, owner);
            renderShacklingTelegraph(world, owner, itachi, now);
            if (now < attempt.getActionUntilTick()) return true;
            boolean cast = HuntForItachiJutsuAdapter.shacklingStakes(itachi, owner);
            attempt.resolveShacklingStakes(cast);
            // Recovery is set before the stage is cleared, so the next tick skips straight to the
            // recovery branch.
            attempt.setActionRecoveryUntilTick(now + SHACKLING_RECOVERY_TICKS);
            attempt.clearAction();
            data.markHuntForItachiDirty();
            return true;
        }
        cancelAction(data, attempt, itachi, true);
        return true;
    }

    /**
     * Checks the whole jump before committing. It returns false without moving if the landing
     * block or swept box fails any of three world checks, or if the fireball cast fails.
     */
    private static boolean beginJumpBackFireball(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity itachi) {
        face(itachi, owner);
        // The direction runs from owner to NPC, flattened. If they share an X/Z position, it uses
        // the func_70040_Z vector reversed.
        Vector3d away = flatNormalize(itachi.func_213303_ch().func_178788_d(owner.func_213303_ch()),
                itachi.func_70040_Z().func_186678_a(-1.0D));
        // Example: NPC at the origin, owner at (3, y, 4). That gives away = (-0.6, 0, -0.8), so
        // jump = (-0.33, 0.34, -0.44).
        Vector3d jump = new Vector3d(
                away.field_72450_a * JUMP_BACK_HORIZONTAL,
                JUMP_BACK_VERTICAL,
                away.field_72449_c * JUMP_BACK_HORIZONTAL
        );
        Vector3d destination = itachi.func_213303_ch().func_178787_e(jump);
        BlockPos finalPosition = new BlockPos(destination);
        // The test box covers the current bounds plus the bounds shifted by the jump, grown by
        // 0.02, so obstacles along the path count, not just at the landing.
        AxisAlignedBB path = itachi.func_174813_aQ()
                .func_111270_a(itachi.func_174813_aQ().func_191194_a(jump))
                .func_186662_g(0.02D);
        if (!itachi.field_70170_p.func_175723_af().func_177746_a(finalPosition)
                || !itachi.field_70170_p.func_175667_e(finalPosition)
                || !itachi.field_70170_p.func_226665_a__(itachi, path)) {
            return false;
        }
        if (!HuntForItachiJutsuAdapter.greatFireball(itachi, owner)) return false;
        // Motion is applied only after the fireball succeeds, so a failed cast leaves the NPC
        // where it was.
        EpicFightNpcAnimationBridge.playStepBackward(itachi);
        itachi.func_213317_d(jump);
        itachi.field_70133_I = true;
        return true;
    }

    private static void pursueAndMelee(
            ServerPlayerEntity owner,
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi,
            long now,
            int cadence,
            double speed
    ) {
        // The threshold is on the same squared scale as `distanceSq`; 7.84 equals 2.8 squared.
        // Farther than that, the NPC only paths toward the owner.
        if (itachi.func_70068_e(owner) > 7.839999999999999D) {
            itachi.func_70661_as().func_75497_a(owner, speed);
            return;
        }
        stop(itachi);
        face(itachi, owner);
        // Inside the radius the NPC stops and faces every tick, but swings only once
        // `nextMeleeTick` is reached.
        if (now < attempt.getNextMeleeTick()) return;
        itachi.func_184609_a(Hand.MAIN_HAND);
        itachi.func_70652_k(owner);
        // The 8-tick recovery is shorter than either cadence. With cadence 24 and a swing at 2000,
        // the loop idles until 2008, may cast jutsu from 2008, and swings again at 2024.
        attempt.setNextMeleeTick(now + cadence);
        attempt.setActionRecoveryUntilTick(now + 8L);
        data.markHuntForItachiDirty();
    }

    private static void fallbackDashHit(
            ServerWorld world,
            ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity itachi
    ) {
        // Damage is the NPC's attribute value times 1.25, e.g. 8 becomes 10, narrowed to float for
        // the damage call.
        double damage = itachi.func_233637_b_(Attributes.field_233823_f_) * DASH_DAMAGE_MULTIPLIER;
        // If the damage call returns false, no knockback, particles or sound follow.
        if (!owner.func_70097_a(new EntityDamageSource(DASH_DAMAGE_TYPE, itachi), (float) damage)) return;
        // Knockback pushes away from the NPC on the horizontal plane: 0.80 sideways and 0.20
        // upward.
        Vector3d knockback = flatNormalize(owner.func_213303_ch().func_178788_d(itachi.func_213303_ch()),
                itachi.func_70040_Z());
        owner.func_70024_g(knockback.field_72450_a * DASH_HORIZONTAL_KNOCKBACK,
                DASH_VERTICAL_KNOCKBACK, knockback.field_72449_c * DASH_HORIZONTAL_KNOCKBACK);
        owner.field_70133_I = true;
        privateParticles(world, owner, ParticleTypes.field_197614_g,
                owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.55D, owner.func_226281_cx_(),
                18, 0.45D, 0.55D, 0.45D, 0.08D);
        privateSound(owner, itachi, SoundEvents.field_187727_dV, 0.85F, 0.78F);
    }

    private static void renderShacklingTelegraph(
            ServerWorld world,
            ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity itachi,
            long now
    ) {
        // The beam runs from 0.72 of the NPC's func_70047_e height to 0.55 of the owner's
        // func_213302_cg height.
        Vector3d start = itachi.func_213303_ch().func_72441_c(0.0D, itachi.func_70047_e() * 0.72D, 0.0D);
        Vector3d end = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.55D, 0.0D);
        // Ten points at fractions 1/11 through 10/11, so neither endpoint gets a particle.
        for (int index = 1; index <= 10; index++) {
            Vector3d point = start.func_178787_e(end.func_178788_d(start).func_186678_a(index / 11.0D));
            // Each point bobs by sin((now + index) * 0.48) * 0.08, at most 0.08 blocks.
            // Neighbouring points are 0.48 radians out of phase, so the beam ripples as ticks
            // pass.
            privateParticles(world, owner, new RedstoneParticleData(0.62F, 0.04F, 0.09F, 0.78F),
                    point.field_72450_a, point.field_72448_b + Math.sin((now + index) * 0.48D) * 0.08D, point.field_72449_c,
                    1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private static void transitionCrowEffects(
            ServerWorld world,
            ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity itachi,
            long now
    ) {
        // Only on even ticks.
        if ((now & 1L) != 0L) return;
        // Lighter than `crowDissolve` (7 and 3 particles instead of 28 and 16, no sound), since it
        // repeats every other tick for the whole transition.
        privateParticles(world, owner, ParticleTypes.field_197601_L,
                itachi.func_226277_ct_(), itachi.func_226278_cu_() + 1.0D, itachi.func_226281_cx_(), 7, 0.55D, 0.80D, 0.55D, 0.03D);
        privateParticles(world, owner, ParticleTypes.field_203219_V,
                itachi.func_226277_ct_(), itachi.func_226278_cu_() + 1.1D, itachi.func_226281_cx_(), 3, 0.48D, 0.68D, 0.48D, 0.02D);
    }

    /**
     * Stores the stage, its end tick and a target position from the given vector, then marks the
     * data dirty.
     */
    private static void beginAction(
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            int action,
            long until,
            Vector3d target
    ) {
        attempt.setActionStage(action, until, target.field_72450_a, target.field_72448_b, target.field_72449_c);
        data.markHuntForItachiDirty();
    }

    private static void cancelAction(
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi,
            boolean cancelAnimation
    ) {
        // Dirty is marked only if a stage was actually running, so repeated cancels while idle
        // don't flag saves every tick.
        boolean changed = attempt.getActionStage() != ACTION_IDLE;
        attempt.clearAction();
        itachi.getPersistentData().func_82580_o(DASH_EPIC_HIT_KEY);
        itachi.getPersistentData().func_82580_o(DASH_CONTACT_KEY);
        if (cancelAnimation) EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(itachi);
        if (changed) data.markHuntForItachiDirty();
    }

    private static boolean valid(
            ServerWorld world,
            ServerPlayerEntity owner,
            ClanMissionWorldData data,
            ClanMissionWorldData.HuntForItachiAttempt attempt,
            ShinobiNpcEntity.CustomEntity itachi
    ) {
        // The NPC must match the attempt on two ids, actor and mission instance, and the owner
        // must match both the attempt owner and the NPC's owner UUID. Both entities must also be
        // in this world and pass the liveness checks.
        return world != null && owner != null && data != null && attempt != null && itachi != null
                && attempt.isActive() && attempt.getAttemptId() != null
                && attempt.getActorId() != null && attempt.getActorId().equals(itachi.func_110124_au())
                && attempt.getAttemptId().toString().equals(itachi.getMissionInstanceId())
                && owner.func_70089_S() && !owner.func_175149_v() && itachi.func_70089_S()
                && !itachi.field_70128_L && owner.field_70170_p == world && itachi.field_70170_p == world
                && owner.func_110124_au().equals(attempt.getOwnerId())
                && owner.func_110124_au().equals(itachi.getOwnerUUID());
    }

    private static boolean shouldCrow(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
        // Any one trigger is enough: field_70737_aN above zero, func_110143_aJ at or below 55% of
        // func_110138_aP (e.g. at most 11 of 20), or squared distance at most 36, i.e. within 6
        // blocks.
        return itachi.field_70737_aN > 0 || itachi.func_110143_aJ() <= itachi.func_110138_aP() * 0.55F
                || itachi.func_70068_e(owner) <= 36.0D;
    }

    private static boolean canUseCrowGenjutsu(ShinobiNpcEntity.CustomEntity itachi) {
        // Returns false only when all three strings match exactly; any one difference allows the
        // crow genjutsu, and a null NPC never does.
        return itachi != null && (!"sasuke_fated_brothers_itachi".equals(itachi.getTemplateId())
                || !"iceeramen:sasuke_fated_brothers".equals(itachi.getMissionObjectiveId())
                || !"itachi_rooftop".equals(itachi.getMissionRole()));
    }

    private static boolean inRange(double distanceSq, double minimum, double maximum) {
        // Both bounds are inclusive: with 4 to 15, squared distance 16 passes and 225.01 fails.
        return distanceSq >= minimum * minimum && distanceSq <= maximum * maximum;
    }

    private static void setOwnerTarget(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
        // The setter is called only when the target differs, so an unchanged target isn't
        // reassigned every tick.
        if (itachi.func_70638_az() != owner) itachi.func_70624_b(owner);
    }

    private static void face(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
        NpcAimHelper.aimAtTarget(itachi, owner);
    }

    private static void stop(ShinobiNpcEntity.CustomEntity itachi) {
        itachi.func_70661_as().func_75499_g();
        itachi.func_213317_d(Vector3d.field_186680_a);
    }

    // Horizontal unit vector; falls back to the flattened fallback, then to +Z.
    private static Vector3d flatNormalize(Vector3d value, Vector3d fallback) {
        // A null value counts as zero length, which sends it down the fallback path.
        Vector3d flat = value == null ? Vector3d.field_186680_a : new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
        if (flat.func_189985_c() < 1.0E-6D) {
            Vector3d other = fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : new Vector3d(fallback.field_72450_a, 0.0D, fallback.field_72449_c);
            // Example: value (0, 5, 0) flattens to nearly zero length, so a fallback of (2, 1, 0)
            // becomes (1, 0, 0); if the fallback also flattens to nothing, +Z is used.
            return other.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : other.func_72432_b();
        }
        return flat.func_72432_b();
    }

    private static void privateParticles(
            ServerWorld world,
            ServerPlayerEntity owner,
            IParticleData particle,
            double x,
            double y,
            double z,
            int count,
            double dx,
            double dy,
            double dz,
            double speed
    ) {
        // Particles are skipped when the owner has left this world.
        if (owner.field_70170_p == world) {
            world.func_195600_a(owner, particle, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    private static void privateSound(
            ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity source,
            SoundEvent sound,
            float volume,
            float pitch
    ) {
        // The sound packet sits at the source's current position in the HOSTILE category and goes
        // only through the owner's connection field, so other players don't hear it.
        owner.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                sound, SoundCategory.HOSTILE,
                source.func_226277_ct_(), source.func_226278_cu_(), source.func_226281_cx_(), volume, pitch));
    }
}

/*
 * Runs one boss fight against a single player, advancing it by one step per call to tick, which
 * takes the world, the owner player, the persistent mission data, an attempt record and the NPC.
 * Each call performs at most one action, in this order: a phase transition, a phase-two channelled
 * grab (tickReincarnation), any timed move already under way (tickMove), a root check, and then
 * the current phase's selector, which may start a new move, teleport or pursue and melee. Move
 * stage, end tick, target point, cooldown ticks and channel state all live in the attempt, and
 * most writes to it are followed by data.markSurpassingSerpentDirty(). Particles and sounds go
 * only to the owner, through ownerParticle and ownerSound.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.SnakeShedParticle;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static logic and constants. All fight state lives in the SurpassingSerpentAttempt
 * passed in, so callers must hand in the same attempt on every call for cooldowns and moves to
 * carry over.
 */
final class SurpassingSerpentCoordinator {
    static final String TEMPLATE_ID = "sasuke_surpassing_serpent_orochimaru";
    /**
     * Compared with attempt.getPhase(). Any phase value other than PHASE_TWO is run through
     * tickPhaseOne.
     */
    static final int PHASE_ONE = 1;
    static final int PHASE_TWO = 2;
    /**
     * Move stage codes stored in the attempt. tickMove returns false only for MOVE_IDLE; an
     * unrecognised stage is cleared back to idle by its final finishMove.
     */
    static final int MOVE_IDLE = 0;
    static final int MOVE_SNAKE_HANDS = 1;
    static final int MOVE_SNAKE_BIND = 2;
    static final int MOVE_RUSH_WINDUP = 3;
    /**
     * Not started by any selector. It is reached only from MOVE_RUSH_WINDUP once that windup's end
     * tick passes.
     */
    static final int MOVE_RUSH_ACTIVE = 4;
    static final int MOVE_SNAKE_SWARM = 5;

    /**
     * Durations are in ticks, counted against the world time read in tick. Each cooldown starts
     * when the move begins, so its windup counts toward it: hands can repeat every 100 ticks, of
     * which the first 20 are windup.
     */
    private static final int SNAKE_HANDS_WINDUP_TICKS = 20;
    private static final int SNAKE_HANDS_COOLDOWN_TICKS = 100;
    /**
     * Compared against squared distances, so in use it appears as 15 × 15 = 225.
     */
    private static final double SNAKE_HANDS_RANGE = 15.0D;
    private static final float SNAKE_HANDS_DAMAGE = 6.5F;
    /**
     * Passed to StatusController.applyPoison with amplifier 0, and only after the damage is
     * accepted.
     */
    private static final int SNAKE_HANDS_POISON_TICKS = 80;

    private static final int SNAKE_BIND_WINDUP_TICKS = 26;
    private static final int SNAKE_BIND_COOLDOWN_TICKS = 180;
    /**
     * Serves both as the horizontal radius around the locked target point and as the allowed
     * vertical gap between the owner and that point.
     */
    private static final double SNAKE_BIND_RADIUS = 2.5D;
    private static final float SNAKE_BIND_DAMAGE = 4.0F;
    private static final int SNAKE_BIND_ROOT_TICKS = 30;

    /**
     * Body flicker has no windup. It resolves on the tick it is chosen, and the cooldown is set
     * only if the teleport succeeded.
     */
    private static final int BODY_FLICKER_COOLDOWN_TICKS = 160;
    private static final int RUSH_WINDUP_TICKS = 14;
    private static final int RUSH_ACTIVE_TICKS = 24;
    private static final int RUSH_COOLDOWN_TICKS = 100;
    /**
     * Passed as the navigator speed each time move re-paths during the active rush.
     */
    private static final double RUSH_SPEED = 1.55D;
    private static final double RUSH_HIT_RANGE = 3.0D;
    private static final float RUSH_DAMAGE = 10.0F;
    private static final int RUSH_POISON_TICKS = 80;
    /**
     * Horizontal value scales a unit direction; the vertical value is set directly as upward
     * velocity by knockback.
     */
    private static final double RUSH_HORIZONTAL_KNOCKBACK = 1.15D;
    private static final double RUSH_VERTICAL_KNOCKBACK = 0.25D;

    private static final int SWARM_WINDUP_TICKS = 24;
    private static final int SWARM_COOLDOWN_TICKS = 150;
    private static final double SWARM_RADIUS = 3.5D;
    private static final float SWARM_DAMAGE = 8.0F;
    private static final int SWARM_SLOW_TICKS = 40;

    /**
     * Also the divisor in renderReincarnation, where it turns the ticks left into a 0..1 fraction
     * that shrinks the coil ring.
     */
    private static final int REINCARNATION_CHANNEL_TICKS = 50;
    /**
     * Squared to 144 and used twice: as the maximum distance for starting the channel and as the
     * distance that interrupts it.
     */
    private static final double REINCARNATION_RANGE = 12.0D;
    private static final double REINCARNATION_SUCCESS_RANGE = 4.0D;
    /**
     * Length of the horizontal velocity set on the owner on each channel tick in which the pull
     * fits.
     */
    private static final double REINCARNATION_MAX_PULL = 0.12D;
    private static final float REINCARNATION_DAMAGE = 12.0F;
    /**
     * Duration handed to tryRootAndSilenceFromAfterAcceptedHardControl when the channel lands.
     */
    private static final int REINCARNATION_CONTROL_TICKS = 30;

    private static final double PHASE_ONE_NAVIGATION_SPEED = 1.12D;
    /**
     * Phase two passes 1.288 directly, which equals 1.12 × 1.15.
     */
    private static final double PHASE_TWO_NAVIGATION_MULTIPLIER = 1.15D;

    /**
     * Used as the message ids of EntityDamageSource instances whose source entity is the NPC.
     */
    private static final String SNAKE_HANDS_DAMAGE_TYPE = "iceeramen_surpassing_serpent_snake_hands";
    private static final String SNAKE_BIND_DAMAGE_TYPE = "iceeramen_surpassing_serpent_snake_bind";
    private static final String SERPENT_RUSH_DAMAGE_TYPE = "iceeramen_surpassing_serpent_rush";
    private static final String SNAKE_SWARM_DAMAGE_TYPE = "iceeramen_surpassing_serpent_swarm";
    private static final String REINCARNATION_DAMAGE_TYPE = "iceeramen_surpassing_serpent_reincarnation";
    /**
     * Source tags passed to StatusController, the wood-clone helpers and
     * CombatControlStatusSystem, so an effect can be matched to this fight. The snake-hands and
     * rush poison share one tag.
     */
    private static final String SNAKE_POISON_SOURCE = "sasuke_surpassing_serpent_snakes";
    private static final String SNAKE_BIND_SOURCE = "sasuke_surpassing_serpent_bind";
    private static final String SNAKE_SWARM_SOURCE = "sasuke_surpassing_serpent_swarm";
    private static final String REINCARNATION_CONTROL_SOURCE = "sasuke_surpassing_serpent_reincarnation";

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private SurpassingSerpentCoordinator() {
    }

    /**
     * Does nothing if any argument is null, the attempt reports inactive, or either entity fails
     * func_70089_S. Each later branch returns as soon as it has acted, so a call performs at most
     * one of: transition, channel, in-progress move, rooted stop, or the phase selector.
     */
    static void tick(ServerWorld world,
                     ServerPlayerEntity owner,
                     ClanMissionWorldData data,
                     ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                     @Nullable ShinobiNpcEntity.CustomEntity orochimaru) {
        if (world == null || owner == null || data == null || attempt == null || orochimaru == null
                || !attempt.isActive() || !owner.func_70089_S() || !orochimaru.func_70089_S()) {
            return;
        }
        // Every stored deadline is this value plus a tick count, so the comparisons below rely on
        // it increasing between calls.
        long now = world.func_82737_E();
        // Runs before every branch, so the NPC keeps the owner as target and faces them even
        // during a transition or channel.
        setOwnerTarget(orochimaru, owner);

        // While transitioning, the NPC is held still and any move is cleared on each call, so
        // nothing begun before the transition carries into the next phase. Once now reaches the
        // end tick, finishTransition is called and a sound plays; the method returns either way.
        if (attempt.isTransitioning()) {
            stop(orochimaru);
            attempt.clearMove();
            transitionEffects(world, owner, orochimaru, now, attempt.getTransitionUntilTick());
            if (now >= attempt.getTransitionUntilTick()) {
                attempt.finishTransition(now);
                data.markSurpassingSerpentDirty();
                ownerSound(owner, SoundEvents.field_187532_aV,
                        orochimaru.func_213303_ch(), 0.65F, 0.72F);
            }
            return;
        }

        // The channel is checked before tickMove. tickPhaseTwo starts it only when no move is
        // active, and while its stage is above zero it takes the whole tick.
        if (attempt.getPhase() == PHASE_TWO
                && tickReincarnation(world, owner, data, attempt, orochimaru, now)) {
            return;
        }

        // A move already under way takes priority over choosing a new action. A true result means
        // the tick was used.
        if (tickMove(world, owner, data, attempt, orochimaru, now)) {
            return;
        }

        // A live move would have been cancelled by tickMove, because canUseJutsu fails while
        // rooted, so a rooted NPC reaching this point only stands still.
        if (CombatControlStatusSystem.isMovementRooted(orochimaru)) {
            stop(orochimaru);
            return;
        }

        if (attempt.getPhase() == PHASE_TWO) {
            tickPhaseTwo(world, owner, data, attempt, orochimaru, now);
        } else {
            tickPhaseOne(world, owner, data, attempt, orochimaru, now);
        }
    }

    /**
     * Tries, in order, snake bind, snake hands and body flicker, and falls back to pursuit and
     * melee. The first option whose conditions hold runs, and the method returns.
     */
    private static void tickPhaseOne(ServerWorld world,
                                     ServerPlayerEntity owner,
                                     ClanMissionWorldData data,
                                     ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                     ShinobiNpcEntity.CustomEntity orochimaru,
                                     long now) {
        // Squared distance, reused for every range check in this selector.
        double distanceSq = orochimaru.func_70068_e(owner);
        // Bind needs its cooldown elapsed, the owner within 12 blocks (144 squared) and the
        // func_75522_a check to pass. The target is locked to the owner's position at this moment,
        // so the owner can step out of it during the 26-tick windup.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextSnakeBindTick()
                && distanceSq <= 12.0D * 12.0D
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            beginMove(data, attempt, MOVE_SNAKE_BIND, now + SNAKE_BIND_WINDUP_TICKS,
                    owner.func_213303_ch());
            // Cooldown counts from the start, so 180 ticks includes the 26 windup ticks.
            attempt.setNextSnakeBindTick(now + SNAKE_BIND_COOLDOWN_TICKS);
            stop(orochimaru);
            ownerSound(owner, SoundEvents.field_187793_eY,
                    orochimaru.func_213303_ch(), 0.55F, 0.72F);
            return;
        }

        // Hands needs 12.25 ≤ distanceSq ≤ 225, so 3.5 to 15 blocks. Because bind is checked
        // first, when both are ready and the owner is within 12 blocks, bind wins.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextSnakeHandsTick()
                && distanceSq >= 3.5D * 3.5D
                && distanceSq <= SNAKE_HANDS_RANGE * SNAKE_HANDS_RANGE
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            beginMove(data, attempt, MOVE_SNAKE_HANDS, now + SNAKE_HANDS_WINDUP_TICKS,
                    owner.func_213303_ch());
            attempt.setNextSnakeHandsTick(now + SNAKE_HANDS_COOLDOWN_TICKS);
            stop(orochimaru);
            ownerSound(owner, SoundEvents.field_187793_eY,
                    orochimaru.func_213303_ch(), 0.6F, 0.88F);
            return;
        }

        // Flicker is considered only beyond 18 blocks (distanceSq > 324) or when the func_75522_a
        // check fails. If tryBodyFlicker finds no standing spot it returns false, no cooldown is
        // set, and the NPC pursues instead, trying again next tick.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextBodyFlickerTick()
                && (distanceSq > 18.0D * 18.0D
                || !orochimaru.func_70635_at().func_75522_a(owner))
                && tryBodyFlicker(world, owner, orochimaru)) {
            attempt.setNextBodyFlickerTick(now + BODY_FLICKER_COOLDOWN_TICKS);
            data.markSurpassingSerpentDirty();
            return;
        }

        // Phase-one melee repeats at most every 26 ticks.
        pursueAndMelee(owner, data, attempt, orochimaru, now, 26, PHASE_ONE_NAVIGATION_SPEED);
    }

    /**
     * Tries, in order, the one-time reincarnation channel, serpent rush, snake swarm and snake
     * bind, and falls back to faster pursuit with a 22-tick melee cooldown.
     */
    private static void tickPhaseTwo(ServerWorld world,
                                     ServerPlayerEntity owner,
                                     ClanMissionWorldData data,
                                     ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                     ShinobiNpcEntity.CustomEntity orochimaru,
                                     long now) {
        double distanceSq = orochimaru.func_70068_e(owner);
        // Starts the channel only if the attempt reports no earlier try, func_110143_aJ is at most
        // 20% of func_110138_aP (for example 40 or less against 200), jutsu are usable, the owner
        // is within 12 blocks and the func_75522_a check passes. The current func_110143_aJ value
        // is stored as the baseline for the interrupt check.
        if (!attempt.isReincarnationAttempted()
                && orochimaru.func_110143_aJ() <= orochimaru.func_110138_aP() * 0.20F
                && canUseJutsu(orochimaru)
                && distanceSq <= REINCARNATION_RANGE * REINCARNATION_RANGE
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            stop(orochimaru);
            attempt.beginReincarnation(now + REINCARNATION_CHANNEL_TICKS, orochimaru.func_110143_aJ());
            data.markSurpassingSerpentDirty();
            ownerSound(owner, SoundEvents.field_187533_aW,
                    orochimaru.func_213303_ch(), 0.75F, 0.55F);
            return;
        }

        // Rush range is 4 to 18 blocks (16 ≤ distanceSq ≤ 324). When both rush and swarm are
        // ready, rush is chosen because it is checked first.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextSerpentRushTick()
                && distanceSq >= 4.0D * 4.0D
                && distanceSq <= 18.0D * 18.0D
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            beginMove(data, attempt, MOVE_RUSH_WINDUP, now + RUSH_WINDUP_TICKS,
                    owner.func_213303_ch());
            attempt.setNextSerpentRushTick(now + RUSH_COOLDOWN_TICKS);
            stop(orochimaru);
            ownerSound(owner, SoundEvents.field_187730_dW,
                    orochimaru.func_213303_ch(), 0.7F, 0.58F);
            return;
        }

        // Swarm covers 4 to 20 blocks (16 ≤ distanceSq ≤ 400) and locks onto the owner's current
        // position.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextSnakeSwarmTick()
                && distanceSq >= 4.0D * 4.0D
                && distanceSq <= 20.0D * 20.0D
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            beginMove(data, attempt, MOVE_SNAKE_SWARM, now + SWARM_WINDUP_TICKS,
                    owner.func_213303_ch());
            attempt.setNextSnakeSwarmTick(now + SWARM_COOLDOWN_TICKS);
            stop(orochimaru);
            ownerSound(owner, SoundEvents.field_187793_eY,
                    orochimaru.func_213303_ch(), 0.8F, 0.52F);
            return;
        }

        // Same conditions as the phase-one bind, but no start sound is played here.
        if (canUseJutsu(orochimaru)
                && now >= attempt.getNextSnakeBindTick()
                && distanceSq <= 12.0D * 12.0D
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            beginMove(data, attempt, MOVE_SNAKE_BIND, now + SNAKE_BIND_WINDUP_TICKS,
                    owner.func_213303_ch());
            attempt.setNextSnakeBindTick(now + SNAKE_BIND_COOLDOWN_TICKS);
            stop(orochimaru);
            return;
        }

        // 1.288 equals PHASE_ONE_NAVIGATION_SPEED 1.12 times PHASE_TWO_NAVIGATION_MULTIPLIER 1.15.
        pursueAndMelee(owner, data, attempt, orochimaru, now, 22, 1.288D);
    }

    /**
     * Returns false only when idle. Otherwise it consumes the tick: each stage holds the NPC,
     * draws its telegraph, waits until getMoveUntilTick and then resolves once and clears the
     * move. The rush windup is the exception, since it hands over to the active stage instead of
     * resolving.
     */
    private static boolean tickMove(ServerWorld world,
                                    ServerPlayerEntity owner,
                                    ClanMissionWorldData data,
                                    ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                    ShinobiNpcEntity.CustomEntity orochimaru,
                                    long now) {
        int stage = attempt.getMoveStage();
        if (stage == MOVE_IDLE) {
            return false;
        }
        // If the NPC becomes rooted, silenced or fails func_70089_S mid-move, the move is dropped
        // with no hit. The cooldown set at the start stays spent.
        if (!canUseJutsu(orochimaru)) {
            stop(orochimaru);
            attempt.clearMove();
            data.markSurpassingSerpentDirty();
            return true;
        }
        // The point stored when the move began, not the owner's current position, so moving away
        // during a windup can avoid the hit.
        Vector3d target = moveTarget(attempt);
        if (stage == MOVE_SNAKE_HANDS) {
            stop(orochimaru);
            // The telegraph runs from 1.05 above the NPC to 0.75 above the locked point.
            renderSnakeHands(world, owner, orochimaru.func_213303_ch().func_72441_c(0.0D, 1.05D, 0.0D),
                    target.func_72441_c(0.0D, 0.75D, 0.0D), now);
            if (now < attempt.getMoveUntilTick()) {
                return true;
            }
            // Hits only if the locked point is still within 15 blocks of the NPC, the owner is
            // within 2 blocks of the NPC-to-point segment (squared ≤ 4), the func_75522_a check
            // passes and the damage is accepted. Example: NPC at (0,0,0), point (10,0,0), owner at
            // (5,0,1.5) gives 2.25 and is hit; at (5,0,2.5) it gives 6.25 and misses.
            if (orochimaru.func_213303_ch().func_72436_e(target) <= SNAKE_HANDS_RANGE * SNAKE_HANDS_RANGE
                    && distanceSqToSegment(owner.func_213303_ch(),
                    orochimaru.func_213303_ch(), target) <= 4.0D
                    && orochimaru.func_70635_at().func_75522_a(owner)
                    && damageOwner(orochimaru, owner, SNAKE_HANDS_DAMAGE_TYPE, SNAKE_HANDS_DAMAGE)) {
                StatusController.applyPoison(owner, SNAKE_HANDS_POISON_TICKS, 0, SNAKE_POISON_SOURCE);
                impactParticles(world, owner, owner.func_213303_ch(), 18);
            }
            // Cleared whether or not anything was hit.
            finishMove(data, attempt);
            return true;
        }
        if (stage == MOVE_SNAKE_BIND) {
            stop(orochimaru);
            // Ring of radius 2.5 at the locked point, marking where the bind will land.
            renderGroundCircle(world, owner, target, SNAKE_BIND_RADIUS, now,
                    new RedstoneParticleData(0.25F, 0.85F, 0.18F, 0.9F));
            if (now < attempt.getMoveUntilTick()) {
                return true;
            }
            // The owner must be within 2.5 blocks of the point horizontally, within 2.5 vertically
            // using func_226278_cu_, and pass the func_75522_a check.
            if (horizontalDistanceSq(owner.func_213303_ch(), target) <= SNAKE_BIND_RADIUS * SNAKE_BIND_RADIUS
                    && Math.abs(owner.func_226278_cu_() - target.field_72448_b) <= SNAKE_BIND_RADIUS
                    && orochimaru.func_70635_at().func_75522_a(owner)) {
                // Worked out before the damage, so the damage step cannot change whether control
                // counts as possible.
                boolean controlPossible = CombatControlStatusSystem.canApplyControlBeforeWoodClone(orochimaru,
                        owner);
                // True only when control is possible and no movement_root from SNAKE_BIND_SOURCE
                // is already active on the owner. Only then is the wood-clone interception tried;
                // otherwise it counts as NOT_APPLICABLE.
                boolean newAcquisition = controlPossible
                        && !StatusController.isActiveFromSource(owner,
                                "movement_root", SNAKE_BIND_SOURCE);
                YamatoWoodClonePassiveSystem.HardControlInterception interception = newAcquisition
                        ? YamatoWoodClonePassiveSystem.tryInterceptDamagingHardControl(
                                orochimaru, owner, SNAKE_BIND_SOURCE)
                        : YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
                // One instance, so the same object goes to damageOwner and then to
                // consumeDamagingControlTransactionOutcome.
                DamageSource snakeBindDamage = new EntityDamageSource(SNAKE_BIND_DAMAGE_TYPE, orochimaru);
                // If the interception consumes the attempt, the bind deals no damage, applies no
                // root and draws no impact.
                if (!interception.consumesControlAttempt()
                        && damageOwner(orochimaru, owner, snakeBindDamage, SNAKE_BIND_DAMAGE)) {
                    // The root needs control possible, the owner not protected, and
                    // consumeDamagingControlTransactionOutcome returning false. Because of
                    // short-circuiting, that consume call happens only when the first two hold.
                    if (controlPossible
                            && !YamatoWoodClonePassiveSystem.isProtected(owner)
                            && !YamatoWoodClonePassiveSystem
                                    .consumeDamagingControlTransactionOutcome(owner,
                                            snakeBindDamage, SNAKE_BIND_SOURCE)) {
                        StatusController.applyMovementRoot(owner, SNAKE_BIND_ROOT_TICKS, SNAKE_BIND_SOURCE);
                    }
                    // Drawn whenever the damage landed, even if the root was withheld.
                    impactParticles(world, owner, owner.func_213303_ch(), 24);
                }
            }
            finishMove(data, attempt);
            return true;
        }
        // The NPC stands still over a small ring at its own feet for 14 ticks and does no damage
        // during this stage.
        if (stage == MOVE_RUSH_WINDUP) {
            stop(orochimaru);
            renderRushWindup(world, owner, orochimaru, now);
            if (now < attempt.getMoveUntilTick()) {
                return true;
            }
            // Re-aims at the owner's position at the end of the windup and gives the active stage
            // 24 ticks. The active stage chases the owner's live position through move rather than
            // using this stored point.
            attempt.setMoveStage(MOVE_RUSH_ACTIVE, now + RUSH_ACTIVE_TICKS,
                    owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            data.markSurpassingSerpentDirty();
            ownerSound(owner, SoundEvents.field_187524_aN,
                    orochimaru.func_213303_ch(), 0.55F, 1.35F);
            return true;
        }
        // Ends after 24 ticks with no effect if contact never happens. Otherwise the NPC chases at
        // speed 1.55, and the first tick within 3 blocks (squared ≤ 9) that passes the
        // func_75522_a check ends the rush, whether or not the damage was accepted.
        if (stage == MOVE_RUSH_ACTIVE) {
            if (now >= attempt.getMoveUntilTick()) {
                finishMove(data, attempt);
                return true;
            }
            move(orochimaru, owner.func_213303_ch(), RUSH_SPEED);
            renderRushTrail(world, owner, orochimaru, now);
            if (orochimaru.func_70068_e(owner) <= RUSH_HIT_RANGE * RUSH_HIT_RANGE
                    && orochimaru.func_70635_at().func_75522_a(owner)) {
                // Poison, knockback away from the NPC, impact and sound follow only an accepted
                // hit.
                if (damageOwner(orochimaru, owner, SERPENT_RUSH_DAMAGE_TYPE, RUSH_DAMAGE)) {
                    StatusController.applyPoison(owner, RUSH_POISON_TICKS, 0, SNAKE_POISON_SOURCE);
                    knockback(owner, orochimaru.func_213303_ch(), RUSH_HORIZONTAL_KNOCKBACK,
                            RUSH_VERTICAL_KNOCKBACK);
                    impactParticles(world, owner, owner.func_213303_ch(), 30);
                    ownerSound(owner, SoundEvents.field_187727_dV,
                            owner.func_213303_ch(), 0.8F, 0.7F);
                }
                finishMove(data, attempt);
            }
            return true;
        }
        // Resolves against the locked point: the owner must be within 3.5 blocks of it in three
        // dimensions (squared ≤ 12.25).
        if (stage == MOVE_SNAKE_SWARM) {
            stop(orochimaru);
            renderSnakeSwarm(world, owner, orochimaru.func_213303_ch().func_72441_c(0.0D, 0.9D, 0.0D),
                    target, now);
            if (now < attempt.getMoveUntilTick()) {
                return true;
            }
            if (owner.func_213303_ch().func_72436_e(target) <= SWARM_RADIUS * SWARM_RADIUS
                    && orochimaru.func_70635_at().func_75522_a(owner)
                    && damageOwner(orochimaru, owner, SNAKE_SWARM_DAMAGE_TYPE, SWARM_DAMAGE)) {
                // Slow with amplifier 1 for 40 ticks, applied only after accepted damage.
                StatusController.applyMovementSlow(owner, SWARM_SLOW_TICKS, 1, SNAKE_SWARM_SOURCE);
                ownerParticle(world, owner, ParticleTypes.field_197592_C, target.field_72450_a, target.field_72448_b + 0.7D,
                        target.field_72449_c, 34, 1.25D, 0.65D, 1.25D, 0.06D);
                ownerSound(owner, SoundEvents.field_187886_fs, target,
                        0.8F, 0.64F);
            }
            finishMove(data, attempt);
            return true;
        }
        // Fallback for an unrecognised stage value: it is cleared and the tick still counts as
        // used.
        finishMove(data, attempt);
        return true;
    }

    /**
     * Returns false when no channel is running (stage ≤ 0). Stage 1 means the channel has begun
     * and stage 2 means the hard control was accepted. Each tick the NPC is held, interruptions
     * and blockers are checked, the stage-1 control check runs once, the owner is pulled, and at
     * the end tick the grab resolves and the channel is finished.
     */
    private static boolean tickReincarnation(ServerWorld world,
                                             ServerPlayerEntity owner,
                                             ClanMissionWorldData data,
                                             ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                             ShinobiNpcEntity.CustomEntity orochimaru,
                                             long now) {
        if (attempt.getReincarnationStage() <= 0) {
            return false;
        }
        stop(orochimaru);
        // Interrupted if the NPC is rooted or silenced, the owner is more than 12 blocks away, or
        // func_110143_aJ has dropped by at least 7.5% of func_110138_aP since the channel began.
        // With 200 as func_110138_aP, losing 15 breaks it.
        boolean interrupted = CombatControlStatusSystem.isMovementRooted(orochimaru)
                || CombatControlStatusSystem.isJutsuSilenced(orochimaru)
                || orochimaru.func_70068_e(owner) > REINCARNATION_RANGE * REINCARNATION_RANGE
                || attempt.getReincarnationStartHealth() - orochimaru.func_110143_aJ()
                >= orochimaru.func_110138_aP() * 0.075F;
        if (interrupted) {
            attempt.finishReincarnation();
            data.markSurpassingSerpentDirty();
            ownerSound(owner, SoundEvents.field_187646_bt,
                    orochimaru.func_213303_ch(), 0.6F, 0.72F);
            return true;
        }
        // Drawn before the blocker checks, so the channel still shows on the tick it is blocked.
        renderReincarnation(world, owner, orochimaru, now, attempt.getReincarnationUntilTick());
        // Checked every tick, including after stage 2. Either blocker ends the channel without a
        // sound.
        if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(orochimaru, owner)
                || IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(owner)) {
            attempt.finishReincarnation();
            data.markSurpassingSerpentDirty();
            return true;
        }
        // Runs once. A failed control check or a consumed interception ends the channel; otherwise
        // stage 2 is set so the interception is not tried again on later ticks.
        if (attempt.getReincarnationStage() == 1) {
            if (!CombatControlStatusSystem.canApplyControlBeforeWoodClone(orochimaru, owner)) {
                attempt.finishReincarnation();
                data.markSurpassingSerpentDirty();
                return true;
            }
            YamatoWoodClonePassiveSystem.HardControlInterception interception =
                    YamatoWoodClonePassiveSystem.tryInterceptHardControl(orochimaru, owner,
                            REINCARNATION_CONTROL_SOURCE);
            if (interception.consumesControlAttempt()) {
                attempt.finishReincarnation();
                data.markSurpassingSerpentDirty();
                ownerSound(owner, SoundEvents.field_187646_bt,
                        orochimaru.func_213303_ch(), 0.6F, 0.72F);
                return true;
            }
            attempt.setReincarnationStage(2);
            data.markSurpassingSerpentDirty();
        }
        // Applied on every remaining tick, including the final one just before resolution.
        applyCollisionSafePull(world, owner, orochimaru.func_213303_ch());
        if (now < attempt.getReincarnationUntilTick()) {
            return true;
        }
        // Succeeds only if the owner ends within 4 blocks (squared ≤ 16) and passes the
        // func_75522_a check. Control and effects follow only accepted damage.
        if (orochimaru.func_70068_e(owner) <= REINCARNATION_SUCCESS_RANGE * REINCARNATION_SUCCESS_RANGE
                && orochimaru.func_70635_at().func_75522_a(owner)) {
            if (damageOwner(orochimaru, owner, REINCARNATION_DAMAGE_TYPE, REINCARNATION_DAMAGE)) {
                CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
                        orochimaru, owner, REINCARNATION_CONTROL_TICKS,
                        owner.func_213303_ch(), REINCARNATION_CONTROL_SOURCE);
                ownerParticle(world, owner, SnakeShedParticle.particle, owner.func_226277_ct_(),
                        owner.func_226278_cu_() + 1.0D, owner.func_226281_cx_(), 42,
                        0.65D, 0.85D, 0.65D, 0.08D);
                ownerSound(owner, SoundEvents.field_187531_aU,
                        owner.func_213303_ch(), 0.9F, 0.52F);
            }
        }
        // The channel ends here whatever the result, so a finished grab never repeats on its own.
        attempt.finishReincarnation();
        data.markSurpassingSerpentDirty();
        return true;
    }

    /**
     * Package-visible so the transition visuals can be driven with an explicit end tick. It draws
     * only on even ticks. progress rises from 0 to 1 over the last 40 ticks, widening the spread
     * from 0.35 to 1.1.
     */
    static void transitionEffects(ServerWorld world,
                                  ServerPlayerEntity owner,
                                  ShinobiNpcEntity.CustomEntity orochimaru,
                                  long now,
                                  long transitionUntilTick) {
        if (world == null || owner == null || orochimaru == null || (now & 1L) != 0L) {
            return;
        }
        // Clamped to 0..1. With 40 or more ticks left, progress is 0 and the radius 0.35; with 10
        // left, progress is 0.75 and the radius 0.9125; at or past the end tick the radius is 1.1.
        double progress = 1.0D - Math.max(0.0D, Math.min(1.0D,
                (transitionUntilTick - now) / 40.0D));
        double radius = 0.35D + progress * 0.75D;
        ownerParticle(world, owner, SnakeShedParticle.particle, orochimaru.func_226277_ct_(),
                orochimaru.func_226278_cu_() + 1.0D, orochimaru.func_226281_cx_(), 5,
                radius, 0.65D, radius, 0.035D);
        ownerParticle(world, owner, ParticleTypes.field_197601_L, orochimaru.func_226277_ct_(),
                orochimaru.func_226278_cu_() + 0.8D, orochimaru.func_226281_cx_(), 4,
                radius, 0.45D, radius, 0.025D);
        ownerParticle(world, owner, new RedstoneParticleData(0.55F, 0.08F, 0.62F, 0.85F),
                orochimaru.func_226277_ct_(), orochimaru.func_226278_cu_() + 0.95D,
                orochimaru.func_226281_cx_(), 5, radius, 0.50D, radius, 0.018D);
    }

    /**
     * Records stage, end tick and target coordinates in one call and marks the data dirty, so a
     * started move is persisted together with its target.
     */
    private static void beginMove(ClanMissionWorldData data,
                                  ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                  int stage,
                                  long untilTick,
                                  Vector3d target) {
        attempt.setMoveStage(stage, untilTick, target.field_72450_a, target.field_72448_b, target.field_72449_c);
        data.markSurpassingSerpentDirty();
    }

    private static void finishMove(ClanMissionWorldData data,
                                   ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        attempt.clearMove();
        data.markSurpassingSerpentDirty();
    }

    /**
     * Rebuilt from the stored coordinates. For a stage that never stored a target, it holds
     * whatever the attempt last kept.
     */
    private static Vector3d moveTarget(ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        return new Vector3d(attempt.getMoveTargetX(), attempt.getMoveTargetY(), attempt.getMoveTargetZ());
    }

    /**
     * Moves toward the owner on every call. A swing happens only within 3.2 blocks (squared ≤
     * 10.24) once getNextMeleeTick has passed.
     */
    private static void pursueAndMelee(ServerPlayerEntity owner,
                                       ClanMissionWorldData data,
                                       ClanMissionWorldData.SurpassingSerpentAttempt attempt,
                                       ShinobiNpcEntity.CustomEntity orochimaru,
                                       long now,
                                       int cooldownTicks,
                                       double speed) {
        move(orochimaru, owner.func_213303_ch(), speed);
        if (orochimaru.func_70068_e(owner) > 3.2D * 3.2D || attempt.getNextMeleeTick() > now) {
            return;
        }
        // The swing animation plays and the cooldown is set even when canAffect refuses the hit.
        orochimaru.func_184609_a(Hand.MAIN_HAND);
        if (ClanMissionSystem.canAffect(orochimaru, owner)) {
            orochimaru.func_70652_k(owner);
        }
        attempt.setNextMeleeTick(now + cooldownTicks);
        data.markSurpassingSerpentDirty();
    }

    /**
     * Teleports the NPC to a point 6 blocks from the owner, trying first the point toward the
     * NPC's current side, then the two points at right angles to it. The first spot
     * ShinobiNpcSpawnSafety.canStandAt accepts wins; returns false if a locking wall blocks it or
     * no spot is accepted.
     */
    private static boolean tryBodyFlicker(ServerWorld world,
                                          ServerPlayerEntity owner,
                                          ShinobiNpcEntity.CustomEntity orochimaru) {
        if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(orochimaru, owner)) {
            return false;
        }
        Vector3d away = horizontal(orochimaru.func_213303_ch().func_178788_d(owner.func_213303_ch()));
        // When the NPC is horizontally on top of the owner there is no direction, so the reverse
        // of the owner's horizontal func_70040_Z is used. If that is also near zero, +X is used.
        if (away.func_189985_c() < 0.001D) {
            away = horizontal(owner.func_70040_Z()).func_186678_a(-1.0D);
        }
        if (away.func_189985_c() < 0.001D) {
            away = new Vector3d(1.0D, 0.0D, 0.0D);
        }
        away = away.func_72432_b();
        // The away vector turned a quarter turn in the horizontal plane: (x, z) becomes (-z, x),
        // so away (1,0,0) gives side (0,0,1).
        Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a);
        Vector3d[] candidates = new Vector3d[] {
                owner.func_213303_ch().func_178787_e(away.func_186678_a(6.0D)),
                owner.func_213303_ch().func_178787_e(side.func_186678_a(6.0D)),
                owner.func_213303_ch().func_178788_d(side.func_186678_a(6.0D))
        };
        for (Vector3d candidate : candidates) {
            // Uses the owner's height with the candidate's x and z, turned into block coordinates.
            BlockPos standing = new BlockPos(candidate.field_72450_a, owner.func_226278_cu_(), candidate.field_72449_c);
            if (isSafeStandingPosition(world, standing)) {
                Vector3d origin = orochimaru.func_213303_ch();
                stop(orochimaru);
                // Places the NPC at the centre of the chosen block.
                orochimaru.func_70634_a(standing.func_177958_n() + 0.5D,
                        standing.func_177956_o(), standing.func_177952_p() + 0.5D);
                // The origin is taken before the teleport, so the trail runs from the old position
                // to the new one.
                renderFlicker(world, owner, origin, orochimaru.func_213303_ch());
                ownerSound(owner, SoundEvents.field_187534_aX,
                        origin, 0.45F, 1.35F);
                return true;
            }
        }
        return false;
    }

    private static boolean isSafeStandingPosition(ServerWorld world, BlockPos pos) {
        return ShinobiNpcSpawnSafety.canStandAt(world, pos);
    }

    /**
     * The target is reassigned only when it differs. The look call is repeated on every call with
     * 35 for both rates.
     */
    private static void setOwnerTarget(ShinobiNpcEntity.CustomEntity orochimaru,
                                       ServerPlayerEntity owner) {
        if (orochimaru.func_70638_az() != owner) {
            orochimaru.func_70624_b(owner);
        }
        orochimaru.func_70671_ap().func_75651_a(owner, 35.0F, 35.0F);
    }

    /**
     * A rooted NPC is stopped instead. Otherwise a new path is requested only on every fourth
     * func_70173_aa tick or when func_75500_f reports true, so a path is not recomputed every
     * tick.
     */
    private static void move(ShinobiNpcEntity.CustomEntity npc,
                             Vector3d destination,
                             double speed) {
        if (CombatControlStatusSystem.isMovementRooted(npc)) {
            stop(npc);
            return;
        }
        if ((npc.field_70173_aa & 3) == 0 || npc.func_70661_as().func_75500_f()) {
            npc.func_70661_as().func_75492_a(destination.field_72450_a,
                    destination.field_72448_b, destination.field_72449_c, speed);
        }
    }

    /**
     * Clears the current path and zeroes motion, so the NPC halts on this tick rather than
     * drifting.
     */
    private static void stop(ShinobiNpcEntity.CustomEntity npc) {
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
    }

    /**
     * Shared gate for starting and continuing moves: the NPC must pass func_70089_S and be neither
     * rooted nor silenced.
     */
    private static boolean canUseJutsu(ShinobiNpcEntity.CustomEntity npc) {
        return npc.func_70089_S()
                && !CombatControlStatusSystem.isMovementRooted(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc);
    }

    /**
     * Wraps the damage type in a new EntityDamageSource with the NPC as source.
     */
    private static boolean damageOwner(ShinobiNpcEntity.CustomEntity npc,
                                       ServerPlayerEntity owner,
                                       String damageType,
                                       float damage) {
        return damageOwner(npc, owner, new EntityDamageSource(damageType, npc), damage);
    }

    /**
     * Returns false without touching the owner if the owner fails func_70089_S or canAffect
     * refuses. field_70172_ad is zeroed before func_70097_a and restored only when that call
     * returns false, so a refused hit leaves it unchanged.
     */
    private static boolean damageOwner(ShinobiNpcEntity.CustomEntity npc,
                                       ServerPlayerEntity owner,
                                       DamageSource source,
                                       float damage) {
        if (!owner.func_70089_S() || !ClanMissionSystem.canAffect(npc, owner)) {
            return false;
        }
        int previousHurtResistantTime = owner.field_70172_ad;
        owner.field_70172_ad = 0;
        boolean damaged = owner.func_70097_a(source, damage);
        if (!damaged) {
            owner.field_70172_ad = previousHurtResistantTime;
        }
        return damaged;
    }

    /**
     * Sets velocity along the horizontal direction from source to target. Example: source (0,0,0),
     * target (3,0,4) gives direction (0.6,0,0.8); with 1.15 and 0.25 the velocity is (0.69, 0.25,
     * 0.92). If the two share a horizontal position, +X is used.
     */
    private static void knockback(ServerPlayerEntity target,
                                  Vector3d source,
                                  double horizontalStrength,
                                  double verticalStrength) {
        Vector3d direction = horizontal(target.func_213303_ch().func_178788_d(source));
        if (direction.func_189985_c() < 0.001D) {
            direction = new Vector3d(1.0D, 0.0D, 0.0D);
        }
        direction = direction.func_72432_b();
        target.func_213293_j(direction.field_72450_a * horizontalStrength,
                verticalStrength, direction.field_72449_c * horizontalStrength);
        target.field_70133_I = true;
        target.field_70143_R = 0.0F;
    }

    /**
     * Sets horizontal velocity of length 0.12 toward the source, keeping the owner's current
     * vertical velocity. Nothing happens if the owner is already horizontally at the source or if
     * func_226665_a__ returns false for the owner's box shifted by the pull.
     */
    private static void applyCollisionSafePull(ServerWorld world,
                                               ServerPlayerEntity owner,
                                               Vector3d source) {
        Vector3d pull = horizontal(source.func_178788_d(owner.func_213303_ch()));
        if (pull.func_189985_c() < 0.001D) {
            return;
        }
        pull = pull.func_72432_b().func_186678_a(REINCARNATION_MAX_PULL);
        if (!world.func_226665_a__(owner,
                owner.func_174813_aQ().func_72317_d(pull.field_72450_a, 0.0D, pull.field_72449_c))) {
            return;
        }
        Vector3d current = owner.func_213322_ci();
        owner.func_213293_j(pull.field_72450_a, current.field_72448_b, pull.field_72449_c);
        owner.field_70133_I = true;
    }

    /**
     * Drawn on even ticks only: 11 points from start to end, pushed sideways by a sine of
     * amplitude 0.38 whose phase advances 0.22 per tick so the wave seems to travel. If start and
     * end differ only vertically, side stays zero and the line is straight.
     */
    private static void renderSnakeHands(ServerWorld world,
                                         ServerPlayerEntity owner,
                                         Vector3d start,
                                         Vector3d end,
                                         long now) {
        if ((now & 1L) != 0L) {
            return;
        }
        Vector3d delta = end.func_178788_d(start);
        Vector3d side = horizontal(new Vector3d(-delta.field_72449_c, 0.0D, delta.field_72450_a));
        if (side.func_189985_c() > 0.001D) {
            side = side.func_72432_b();
        }
        for (int index = 0; index <= 10; index++) {
            double t = index / 10.0D;
            double curve = Math.sin(t * Math.PI * 2.0D + now * 0.22D) * 0.38D;
            Vector3d point = start.func_178787_e(delta.func_186678_a(t)).func_178787_e(side.func_186678_a(curve));
            ownerParticle(world, owner, new RedstoneParticleData(0.18F, 0.82F, 0.16F, 0.85F),
                    point.field_72450_a, point.field_72448_b, point.field_72449_c, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    /**
     * Sixteen points evenly spaced on the ring, rotated by 0.025 radians per tick and lifted 0.08
     * above the centre. Skipped on odd ticks.
     */
    private static void renderGroundCircle(ServerWorld world,
                                           ServerPlayerEntity owner,
                                           Vector3d center,
                                           double radius,
                                           long now,
                                           IParticleData particle) {
        if ((now & 1L) != 0L) {
            return;
        }
        for (int index = 0; index < 16; index++) {
            double angle = Math.PI * 2.0D * index / 16.0D + now * 0.025D;
            ownerParticle(world, owner, particle,
                    center.field_72450_a + Math.cos(angle) * radius,
                    center.field_72448_b + 0.08D,
                    center.field_72449_c + Math.sin(angle) * radius, 1,
                    0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    /**
     * The ring is drawn only on even ticks because renderGroundCircle skips odd ones, while the
     * cloud around the NPC is sent on every tick.
     */
    private static void renderRushWindup(ServerWorld world,
                                         ServerPlayerEntity owner,
                                         ShinobiNpcEntity.CustomEntity npc,
                                         long now) {
        renderGroundCircle(world, owner, npc.func_213303_ch(), 1.15D, now,
                new RedstoneParticleData(0.22F, 0.9F, 0.16F, 0.95F));
        ownerParticle(world, owner, ParticleTypes.field_197592_C, npc.func_226277_ct_(), npc.func_226278_cu_() + 0.9D,
                npc.func_226281_cx_(), 4, 0.30D, 0.45D, 0.30D, 0.035D);
    }

    /**
     * Drawn on even ticks only, as two small bursts at the NPC's current position while it rushes.
     */
    private static void renderRushTrail(ServerWorld world,
                                        ServerPlayerEntity owner,
                                        ShinobiNpcEntity.CustomEntity npc,
                                        long now) {
        if ((now & 1L) != 0L) {
            return;
        }
        ownerParticle(world, owner, new RedstoneParticleData(0.16F, 0.78F, 0.12F, 0.80F),
                npc.func_226277_ct_(), npc.func_226278_cu_() + 0.75D, npc.func_226281_cx_(), 8,
                0.32D, 0.40D, 0.32D, 0.035D);
        ownerParticle(world, owner, ParticleTypes.field_197601_L, npc.func_226277_ct_(),
                npc.func_226278_cu_() + 0.45D, npc.func_226281_cx_(), 3, 0.25D, 0.20D, 0.25D, 0.02D);
    }

    /**
     * Runs when now is a multiple of 3. Six snakes start on a 1.6-radius ring around the start
     * point at alternating heights 0 and 0.22, and each is drawn as 7 points to 0.55 above the
     * target. Their sideways sway fades to zero at the target through the (1 - t) factor.
     */
    private static void renderSnakeSwarm(ServerWorld world,
                                         ServerPlayerEntity owner,
                                         Vector3d start,
                                         Vector3d target,
                                         long now) {
        if (now % 3L != 0L) {
            return;
        }
        for (int snake = 0; snake < 6; snake++) {
            double baseAngle = Math.PI * 2.0D * snake / 6.0D;
            Vector3d origin = start.func_72441_c(Math.cos(baseAngle) * 1.6D,
                    (snake & 1) * 0.22D, Math.sin(baseAngle) * 1.6D);
            Vector3d delta = target.func_72441_c(0.0D, 0.55D, 0.0D).func_178788_d(origin);
            Vector3d side = horizontal(new Vector3d(-delta.field_72449_c, 0.0D, delta.field_72450_a));
            if (side.func_189985_c() > 0.001D) {
                side = side.func_72432_b();
            }
            for (int step = 0; step <= 6; step++) {
                double t = step / 6.0D;
                double curve = Math.sin(t * Math.PI + baseAngle + now * 0.12D) * (1.0D - t) * 0.65D;
                Vector3d point = origin.func_178787_e(delta.func_186678_a(t)).func_178787_e(side.func_186678_a(curve));
                ownerParticle(world, owner, new RedstoneParticleData(0.12F, 0.64F, 0.10F, 0.72F),
                        point.field_72450_a, point.field_72448_b, point.field_72449_c, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            }
        }
        // renderGroundCircle also skips odd ticks, so this ring appears only when now is a
        // multiple of 6.
        renderGroundCircle(world, owner, target, SWARM_RADIUS, now,
                new RedstoneParticleData(0.18F, 0.72F, 0.12F, 0.60F));
    }

    /**
     * Drawn on even ticks. Eighteen points circle the NPC in six height layers from 0.15 to 1.25.
     * The radius shrinks as the channel runs: 6.5 at the start (remaining 1), 3.8 halfway, 1.1 at
     * the end.
     */
    private static void renderReincarnation(ServerWorld world,
                                            ServerPlayerEntity owner,
                                            ShinobiNpcEntity.CustomEntity npc,
                                            long now,
                                            long untilTick) {
        if ((now & 1L) != 0L) {
            return;
        }
        double remaining = Math.max(0.0D, Math.min(1.0D, (untilTick - now) / (double) REINCARNATION_CHANNEL_TICKS));
        double radius = 1.1D + remaining * 5.4D;
        for (int coil = 0; coil < 18; coil++) {
            double angle = Math.PI * 2.0D * coil / 18.0D + now * 0.08D;
            double y = 0.15D + (coil % 6) * 0.22D;
            ownerParticle(world, owner, new RedstoneParticleData(0.28F, 0.88F, 0.16F, 0.75F),
                    npc.func_226277_ct_() + Math.cos(angle) * radius, npc.func_226278_cu_() + y,
                    npc.func_226281_cx_() + Math.sin(angle) * radius, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
        // Inside the even-tick guard, so the sound plays on every fourth tick.
        if ((now & 3L) == 0L) {
            ownerSound(owner, SoundEvents.field_187852_fb,
                    npc.func_213303_ch(), 0.28F, 0.62F);
        }
    }

    /**
     * Nine evenly spaced puffs from origin to destination, each 0.75 above the line.
     */
    private static void renderFlicker(ServerWorld world,
                                      ServerPlayerEntity owner,
                                      Vector3d origin,
                                      Vector3d destination) {
        Vector3d delta = destination.func_178788_d(origin);
        for (int index = 0; index <= 8; index++) {
            Vector3d point = origin.func_178787_e(delta.func_186678_a(index / 8.0D)).func_72441_c(0.0D, 0.75D, 0.0D);
            ownerParticle(world, owner, ParticleTypes.field_197601_L, point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    3, 0.14D, 0.18D, 0.14D, 0.025D);
        }
    }

    /**
     * The second burst uses half the count with a floor of 4: 18 gives 9, 24 gives 12, 30 gives
     * 15.
     */
    private static void impactParticles(ServerWorld world,
                                        ServerPlayerEntity owner,
                                        Vector3d point,
                                        int count) {
        ownerParticle(world, owner, ParticleTypes.field_197592_C, point.field_72450_a, point.field_72448_b + 0.85D, point.field_72449_c,
                count, 0.5D, 0.62D, 0.5D, 0.065D);
        ownerParticle(world, owner, ParticleTypes.field_197614_g, point.field_72450_a, point.field_72448_b + 0.85D, point.field_72449_c,
                Math.max(4, count / 2), 0.4D, 0.5D, 0.4D, 0.08D);
    }

    /**
     * Sends nothing unless the owner's field_70170_p is this world. The owner is passed as the
     * first argument of func_195600_a, so particles go only to that player.
     */
    private static <T extends IParticleData> void ownerParticle(ServerWorld world,
                                                                ServerPlayerEntity owner,
                                                                T particle,
                                                                double x,
                                                                double y,
                                                                double z,
                                                                int count,
                                                                double dx,
                                                                double dy,
                                                                double dz,
                                                                double speed) {
        if (owner.field_70170_p == world) {
            world.func_195600_a(owner, particle, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /**
     * The sound is sent as a packet over the owner's field_71135_a connection only, in the HOSTILE
     * category. A null connection, sound or position sends nothing.
     */
    private static void ownerSound(ServerPlayerEntity owner,
                                   SoundEvent sound,
                                   Vector3d position,
                                   float volume,
                                   float pitch) {
        if (owner.field_71135_a == null || sound == null || position == null) {
            return;
        }
        owner.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                position.field_72450_a, position.field_72448_b, position.field_72449_c, volume, pitch));
    }

    /**
     * Projects the point onto the segment, clamps t to [0,1] and returns the squared distance to
     * that nearest point. A zero-length segment falls back to the distance to start. Example:
     * segment (0,0,0)→(10,0,0) and point (12,0,1) give t = 1.2, clamped to 1, so the result is 4 +
     * 1 = 5.
     */
    private static double distanceSqToSegment(Vector3d point, Vector3d start, Vector3d end) {
        Vector3d segment = end.func_178788_d(start);
        double lengthSq = segment.func_189985_c();
        if (lengthSq <= 0.000001D) {
            return point.func_72436_e(start);
        }
        double t = point.func_178788_d(start).func_72430_b(segment) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return point.func_72436_e(start.func_178787_e(segment.func_186678_a(t)));
    }

    /**
     * Squared distance in x and z only; height is ignored.
     */
    private static double horizontalDistanceSq(Vector3d first, Vector3d second) {
        double x = first.field_72450_a - second.field_72450_a;
        double z = first.field_72449_c - second.field_72449_c;
        return x * x + z * z;
    }

    /**
     * Drops the y component. A null input gives the zero vector.
     */
    private static Vector3d horizontal(Vector3d value) {
        return value == null ? Vector3d.field_186680_a : new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
    }
}

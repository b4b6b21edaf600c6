/*
 * Runs a beam technique cast from a caster's hand as a server-side state machine whose state lives
 * in synced entity data. A configure call first sets the FORMING state and aims along the caster's
 * look. After 12 held ticks it becomes ARMED and stays held until a player call or the NPC
 * auto-release starts EMITTING. Emission steers the beam, clips its length against loaded terrain
 * and blocks, and pulses damage into each target in its path for 100 ticks before a short
 * DISSOLVE. The client only reads the synced values and blends length and direction between server
 * updates, and both saved data and spawn data are checked field by field, throwing on any bad
 * value.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Server-authoritative controller for Sasuke's Chidori Spear.
 *
 * <p>Player and NPC casts share this controller: it handles forming, arming,
 * steering, beam geometry, pulse damage, saved data and client render
 * synchronization.</p>
 */
public abstract class ChidoriSpearControllerEntity extends Entity implements IEntityAdditionalSpawnData {

    /**
     * The four states run in this order, and requireState accepts exactly the contiguous range 0
     * to 3, so a new state must extend that check.
     */
    public static final int STATE_FORMING = 0;
    public static final int STATE_ARMED = 1;
    public static final int STATE_EMITTING = 2;
    public static final int STATE_DISSOLVE = 3;

    /**
     * RANGE is the beam's maximum length in blocks; it also bounds NPC release distance (squared
     * to 1024) and length validation.
     */
    public static final double RANGE = 32.0D;
    public static final double RADIUS = 0.35D;
    /**
     * heldAge counts from configure through both held states: FORMING ends at 12, and the whole
     * hold ends without emission at 200.
     */
    public static final int FORM_TICKS = 12;
    public static final int HELD_LIFETIME_TICKS = 200;
    public static final int EMITTING_TICKS = 100;
    /**
     * Beam length ramps as RANGE times (emissionAge + 1) / 4, giving 8, 16, 24 and then 32 blocks
     * from the fourth emitting tick on.
     */
    public static final int EXTENSION_TICKS = 4;
    public static final int DISSOLVE_TICKS = 4;
    public static final double MAX_STEER_DEGREES_PER_TICK = 18.0D;
    /**
     * With a 10-tick spacing inside a 100-tick emission, a target can take at most 10 pulses,
     * which matches the cap.
     */
    public static final int PULSE_INTERVAL_TICKS = 10;
    public static final int MAX_SUCCESSFUL_PULSES = 10;

    /**
     * NBT type ids; 99 makes the contains check accept any numeric tag type, and 8 and 10 match
     * string and compound tags.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    /**
     * Caps distinct targets tracked in one emission, and also the size of a saved pulse list.
     */
    private static final int MAX_TRACKED_TARGETS = 4096;
    /**
     * The same limit is used to write and to read the requirement id in spawn data, so the two
     * must stay equal.
     */
    private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;
    /**
     * Spacing in blocks between the loaded-area samples taken along the beam in clipLength.
     */
    private static final double LOADED_PATH_STEP = 0.5D;

    /**
     * Synced values the client reads for rendering; only the server writes them, apart from
     * readSpawnData.
     */
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> STATE =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> PHASE_START_TICK =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> VISUAL_SEED =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> EMISSION_STEP =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Float> DIRECTION_X =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> DIRECTION_Y =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> DIRECTION_Z =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> EFFECTIVE_LENGTH =
            EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);

    /**
     * Pulse bookkeeping per target UUID, cleared on configure and again when emission begins;
     * insertion order keeps the saved list stable.
     */
    private final Map<UUID, TargetPulseState> targetPulseStates = new LinkedHashMap<>();

    /**
     * ownerUuid is the authoritative identity check; ownerId is a cached entity id that getOwner
     * refreshes.
     */
    private UUID ownerUuid;
    private UUID npcTargetUuid;
    private int ownerId = -1;
    /**
     * Slot 0 marks an NPC cast; player casts must use a normal combat slot.
     */
    private int slot;
    private String requirementId = "sasuke_uchiha_chidori_spear";
    private float damage;
    private int heldAge;
    private int emissionAge;
    private int npcCooldownTicks;
    private int npcRecoveryTicks;
    private boolean npcAutoRelease;
    private boolean cooldownFinished;
    private boolean finished;

    /**
     * Client-only interpolation state; -1 forces the first phase update to record a start tick.
     */
    private int clientObservedState = -1;
    private int clientPhaseStartTick;
    private float clientPreviousLength;
    private float clientConfirmedLength;
    /**
     * Both default to +Z so a blend never starts from a zero vector.
     */
    private Vector3d clientPreviousDirection = new Vector3d(0.0D, 0.0D, 1.0D);
    private Vector3d clientConfirmedDirection = new Vector3d(0.0D, 0.0D, 1.0D);
    private double clientLengthSampleStartAge;
    private double clientDirectionSampleStartAge;

    /**
     * Gravity is also turned off again on every tick, so the controller never falls away from the
     * hand it is placed at.
     */
    protected ChidoriSpearControllerEntity(EntityType<? extends ChidoriSpearControllerEntity> type, World world) {
        super(type, world);
        this.field_70158_ak = true;
        this.func_189654_d(true);
    }

    /**
     * Throws IllegalArgumentException for a null, client-side or dead player, or a slot that is
     * not a normal combat slot.
     */
    public final void configurePlayer(ServerPlayerEntity player, int slot, String requirementId, float damage) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || !player.func_70089_S()) {
            throw new IllegalArgumentException(
                    "Player Chidori Spear configuration requires a live server player.");
        }
        if (!ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalArgumentException(
                    "Player Chidori Spear requires a normal combat slot: " + slot);
        }
        configure(player, slot, requirementId, damage);
    }

    /**
     * The NPC path uses slot 0 and sets npcAutoRelease, so the tick loop releases the beam by
     * itself; cooldown must be positive and recovery non-negative.
     */
    public final void configureNpc(LivingEntity caster, LivingEntity target,
            String requirementId, float damage, int cooldownTicks, int recoveryTicks) {
        if (caster == null || target == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || caster.field_70170_p != target.field_70170_p || !caster.func_70089_S() || !target.func_70089_S()) {
            throw new IllegalArgumentException(
                    "NPC Chidori Spear configuration requires a live caster and target in one server world.");
        }
        // Both timing checks run before configure, so bad timing throws with no state changed.
        if (cooldownTicks <= 0 || recoveryTicks < 0) {
            throw new IllegalArgumentException("NPC Chidori Spear timing is invalid.");
        }
        configure(caster, 0, requirementId, damage);
        this.npcAutoRelease = true;
        this.npcTargetUuid = target.func_110124_au();
        this.npcCooldownTicks = cooldownTicks;
        this.npcRecoveryTicks = recoveryTicks;
    }

    /**
     * Resets ages, pulse map and finish flags so the entity starts fresh; damage is checked before
     * any field is written, but a bad requirement id throws after owner and slot are already set.
     */
    private void configure(LivingEntity caster, int slot, String requirementId, float damage) {
        this.damage = requirePositiveFloat(damage, "damage");
        this.ownerId = caster.func_145782_y();
        this.ownerUuid = caster.func_110124_au();
        this.slot = slot;
        this.requirementId = requireRequirementId(requirementId);
        this.heldAge = 0;
        this.emissionAge = 0;
        this.targetPulseStates.clear();
        this.cooldownFinished = false;
        this.finished = false;
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        // The seed mixes entity id, caster tick count and a random int; int overflow simply wraps.
        this.field_70180_af.func_187227_b(VISUAL_SEED,
                caster.func_145782_y() * 73471 + caster.field_70173_aa * 97
                        + caster.func_70681_au().nextInt());
        this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
        // Starts aimed along the caster's look, falling back to +Z when that vector cannot be
        // normalized.
        setDirection(ChidoriTechniqueSupport.safeNormalize(
                caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D)));
        // setState also stamps the phase start tick that getPhaseAge measures from.
        setState(STATE_FORMING);
        setPositionToHand(caster);
    }

    /**
     * Registers defaults for every synced key; direction defaults to +Z so getDirection has a
     * usable vector before configure runs.
     */
    @Override
    protected final void func_70088_a() {
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
        this.field_70180_af.func_187214_a(STATE, STATE_FORMING);
        this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
        this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
        this.field_70180_af.func_187214_a(EMISSION_STEP, 0);
        this.field_70180_af.func_187214_a(DIRECTION_X, 0.0F);
        this.field_70180_af.func_187214_a(DIRECTION_Y, 0.0F);
        this.field_70180_af.func_187214_a(DIRECTION_Z, 1.0F);
        this.field_70180_af.func_187214_a(EFFECTIVE_LENGTH, 0.0F);
    }

    @Override
    public final void func_70071_h_() {
        super.func_70071_h_();
        this.func_189654_d(true);
        // The client runs no game logic here; it only notes state changes so it can time phases
        // locally.
        if (this.field_70170_p.field_72995_K) {
            updateClientPhaseBasis();
            return;
        }
        // Dissolve is checked before the owner checks, so the dissolve finishes and the entity is
        // removed after 4 ticks even if the owner is gone.
        if (getState() == STATE_DISSOLVE) {
            if (getPhaseAge(0.0F) >= DISSOLVE_TICKS) {
                this.func_70106_y();
            }
            return;
        }

        // A missing, dead, removed or cross-world owner ends the cast at once, with no dissolve
        // and no call to finishPlayerCooldown.
        LivingEntity owner = getOwner();
        if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
            this.finished = true;
            this.func_70106_y();
            return;
        }
        // If the cast helper will not re-register this controller as the owner's active one, it is
        // removed the same way.
        if (!ChidoriSpearJutsuCastHelper.rebindActive(owner, this)) {
            this.finished = true;
            this.func_70106_y();
            return;
        }
        // Rooting or silencing cancels in every state, even mid-emission, and
        // finishWithoutEmission drops the beam length to zero.
        if (CombatControlStatusSystem.isMovementRooted(owner) || CombatControlStatusSystem.isJutsuSilenced(owner)) {
            finishWithoutEmission(owner);
            return;
        }

        int state = getState();
        // Held states follow the hand and look every tick; for example heldAge 12 arms the spear
        // and heldAge 200 ends it.
        if (state == STATE_FORMING || state == STATE_ARMED) {
            this.heldAge++;
            setPositionToHand(owner);
            setDirection(ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(), getDirection()));
            // The lifetime check comes before arming and auto-release, so on tick 200 the cast
            // ends even if it could have fired.
            if (this.heldAge >= HELD_LIFETIME_TICKS) {
                finishWithoutEmission(owner);
                return;
            }
            if (state == STATE_FORMING && this.heldAge >= FORM_TICKS) {
                setState(STATE_ARMED);
                state = STATE_ARMED;
            }
            // An NPC fires only when ARMED and the target is 5 to 32 blocks away (squared 25 to
            // 1024), aiming at the target's mid-height.
            if (this.npcAutoRelease) {
                LivingEntity target = maintainNpcTarget(owner, state == STATE_ARMED);
                if (state == STATE_ARMED && target != null
                        && owner.func_70068_e(target) >= 25.0D
                        && owner.func_70068_e(target) <= RANGE * RANGE) {
                    beginEmission(owner, directionToTarget(owner, target));
                }
            }
            return;
        }
        if (state != STATE_EMITTING) {
            return;
        }

        // Emission keeps the controller on the hand and turns at most 18 degrees per tick toward
        // the look, or toward the NPC target.
        setPositionToHand(owner);
        Vector3d steeringTarget = this.npcAutoRelease ? directionToNpcTarget(owner) : owner.func_70040_Z();
        setDirection(steerToward(getDirection(), steeringTarget, MAX_STEER_DEGREES_PER_TICK));
        // Example: emissionAge 0 gives 32 * 1/4 = 8 blocks, and from age 3 on the ramp is capped
        // at 1, giving the full 32.
        double intendedLength = RANGE
                * Math.min(1.0D, (this.emissionAge + 1) / (double) EXTENSION_TICKS);
        Vector3d origin = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
        // Damage scanning uses the clipped length, so the beam never hits through blocks or into
        // unloaded ground.
        double clippedLength = clipLength(owner, origin, getDirection(), intendedLength);
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, (float) clippedLength);
        scanBeamTick(owner, origin, getDirection(), clippedLength);
        // The age is advanced after the scan, so scans run at ages 0 to 99; reaching 100 starts
        // the dissolve.
        this.emissionAge++;
        this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
        if (this.emissionAge >= EMITTING_TICKS) {
            finishEmission(owner);
        }
    }

    /**
     * Server-only, and the caller must own the controller; it aims along the player's current
     * look.
     */
    public final boolean beginPlayerEmission(ServerPlayerEntity player) {
        return player != null && !this.field_70170_p.field_72995_K && isOwnedBy(player)
                && beginEmission(player, player.func_70040_Z());
    }

    /**
     * Succeeds only from ARMED while not finished, for the owner, with a finite direction whose
     * squared length is at least 1e-6; otherwise it returns false and changes nothing.
     */
    private boolean beginEmission(LivingEntity owner, Vector3d direction) {
        if (this.finished || getState() != STATE_ARMED || owner == null || !owner.func_70089_S()
                || !isOwnedBy(owner) || !ChidoriTechniqueSupport.isFinite(direction)
                || direction.func_189985_c() < 1.0E-6D) {
            return false;
        }
        setDirection(direction.func_72432_b());
        this.emissionAge = 0;
        // Pulse counts reset so every emission starts with fresh per-target limits.
        this.targetPulseStates.clear();
        this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
        setPositionToHand(owner);
        // Swings the main hand; a mob caster also stops its current path so it holds still while
        // firing.
        owner.func_184609_a(Hand.MAIN_HAND);
        if (owner instanceof net.minecraft.entity.MobEntity) {
            ((net.minecraft.entity.MobEntity) owner).func_70661_as().func_75499_g();
        }
        setState(STATE_EMITTING);
        if (this.field_70170_p instanceof ServerWorld) {
            JutsuSoundHelper.playChidoriImpact((ServerWorld) this.field_70170_p, func_213303_ch());
        }
        return true;
    }

    /**
     * Ends the cast and returns null when the target is invalid or beyond 40 blocks (squared
     * 1600); otherwise it turns a mob caster toward the target.
     */
    private LivingEntity maintainNpcTarget(LivingEntity owner, boolean allowStopAndOrient) {
        LivingEntity target = getNpcTarget();
        if (!ChidoriTechniqueSupport.isValidTarget(owner, target) || owner.func_70068_e(target) > 1600.0D) {
            finishWithoutEmission(owner);
            return null;
        }
        if (owner instanceof net.minecraft.entity.MobEntity) {
            net.minecraft.entity.MobEntity mob = (net.minecraft.entity.MobEntity) owner;
            mob.func_70625_a(target, 45.0F, 45.0F);
            mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
            double distanceSquared = owner.func_70068_e(target);
            // While FORMING the mob keeps chasing at 1.05; once ARMED it chases at 1.12 outside
            // the 5 to 32 block band and stops inside it, the same band the tick uses to release.
            if (!allowStopAndOrient || distanceSquared < 25.0D || distanceSquared > RANGE * RANGE) {
                mob.func_70661_as().func_75497_a(target, allowStopAndOrient ? 1.12D : 1.05D);
            } else {
                mob.func_70661_as().func_75499_g();
            }
        }
        return target;
    }

    /**
     * A broad query first takes the box from origin to end grown by RADIUS + 2; each candidate's
     * hitbox, grown by RADIUS, must then contain the origin or meet the beam segment.
     */
    private void scanBeamTick(LivingEntity owner, Vector3d origin, Vector3d direction, double length) {
        if (!(this.field_70170_p instanceof ServerWorld) || length <= 0.0D) {
            return;
        }
        Vector3d end = origin.func_178787_e(direction.func_186678_a(length));
        AxisAlignedBB query = new AxisAlignedBB(origin, end).func_186662_g(RADIUS + 2.0D);
        List<LivingEntity> candidates = this.field_70170_p.func_175647_a(LivingEntity.class, query,
                candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate));
        for (LivingEntity target : candidates) {
            AxisAlignedBB hitbox = target.func_174813_aQ().func_186662_g(RADIUS);
            Optional<Vector3d> intersection = hitbox.func_216365_b(origin, end);
            if (!hitbox.func_72318_a(origin) && !intersection.isPresent()) {
                continue;
            }
            UUID targetId = target.func_110124_au();
            TargetPulseState pulseState = this.targetPulseStates.get(targetId);
            if (pulseState == null) {
                // Once 4096 targets are tracked, new ones are skipped for the rest of the emission
                // while tracked ones keep taking pulses.
                if (this.targetPulseStates.size() >= MAX_TRACKED_TARGETS) {
                    continue;
                }
                pulseState = new TargetPulseState(0, 0);
                this.targetPulseStates.put(targetId, pulseState);
            }
            // A target is skipped once it has taken 10 hits or before its next eligible age.
            if (pulseState.successfulPulses >= MAX_SUCCESSFUL_PULSES || this.emissionAge < pulseState.nextEligibleTick) {
                continue;
            }
            // The next eligible age is set before the attack, so a failed attack also waits; a
            // pulse at age 95 sets min(100, 105) = 100, which emission never reaches.
            pulseState.nextEligibleTick = Math.min(EMITTING_TICKS, this.emissionAge + PULSE_INTERVAL_TICKS);
            // The target's motion and velocity-changed flag are saved so the finally block can
            // restore them, even when the attack throws; the pulses therefore apply no knockback.
            Vector3d oldMotion = target.func_213322_ci();
            boolean oldVelocityChanged = target.field_70133_I;
            boolean hit;
            try {
                hit = ShinobiDamageFeedbackAttribution.attack(owner, target,
                        ElementalJutsuDamage.chidoriSpear(owner), this.damage);
            } finally {
                target.func_213317_d(oldMotion);
                target.field_70133_I = oldVelocityChanged;
            }
            // Only successful hits count toward the cap and start or refresh the contact effect;
            // its seed is visualSeed XOR (target id * 73471), since * binds before ^.
            if (hit) {
                pulseState.successfulPulses++;
                ChidoriSpearContactControllerEntity.spawnOrRefresh(
                        (ServerWorld) this.field_70170_p, owner, target, 14,
                        getVisualSeed() ^ target.func_145782_y() * 73471, this);
            }
        }
    }

    /**
     * Returns 0 when the intended length is not finite and positive, or the origin itself fails
     * the loaded check; otherwise it finds the loaded stretch of the beam and then traces blocks
     * within it.
     */
    private double clipLength(LivingEntity owner, Vector3d origin, Vector3d direction, double intendedLength) {
        if (!isFinitePositive(intendedLength) || !isLoadedBorderPoint(origin)) {
            return 0.0D;
        }
        // Example: an 8-block beam takes 16 samples at 0.5, 1.0 and so on up to 8.0; if the sample
        // at 3.5 fails, the loaded stretch is 3.0.
        int segments = Math.max(1, MathHelper.func_76143_f(intendedLength / LOADED_PATH_STEP));
        double contiguousLength = 0.0D;
        for (int index = 1; index <= segments; index++) {
            double sampleDistance = Math.min(intendedLength, index * LOADED_PATH_STEP);
            Vector3d sample = origin.func_178787_e(direction.func_186678_a(sampleDistance));
            if (!isLoadedBorderPoint(sample)) {
                break;
            }
            contiguousLength = sampleDistance;
        }
        if (contiguousLength <= 0.0D) {
            return 0.0D;
        }
        Vector3d loadedEnd = origin.func_178787_e(direction.func_186678_a(contiguousLength));
        // The trace uses block colliders, ignores fluids, and runs only over the loaded stretch,
        // so it never reaches into unloaded chunks.
        BlockRayTraceResult hit = this.field_70170_p.func_217299_a(new RayTraceContext(
                origin, loadedEnd, RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE, owner));
        if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
            return contiguousLength;
        }
        // Pulls the end 0.02 short of the hit point so the beam stops just before the block face,
        // clamped at zero.
        return Math.max(0.0D, origin.func_72438_d(hit.func_216347_e()) - 0.02D);
    }

    /**
     * A point counts only if the world border contains its block position and both world loaded
     * checks pass for that block.
     */
    private boolean isLoadedBorderPoint(Vector3d position) {
        BlockPos pos = new BlockPos(position.field_72450_a, position.field_72448_b, position.field_72449_c);
        return this.field_70170_p.func_175723_af().func_177746_a(pos)
                && this.field_70170_p.func_175667_e(pos)
                && this.field_70170_p.isAreaLoaded(pos, 0);
    }

    /**
     * Cancels a held or emitting cast for its owner; returns false if the cast is already finished
     * or the player does not own it.
     */
    public final boolean consumeWithoutEmission(ServerPlayerEntity player) {
        if (player == null || this.finished || !isOwnedBy(player)) {
            return false;
        }
        finishWithoutEmission(player);
        return true;
    }

    /**
     * Releases the previous owner's channel and removes the entity at once, skipping the dissolve
     * phase.
     */
    public final boolean consumeAfterOwnerTransfer(ServerPlayerEntity previousOwner) {
        if (previousOwner == null || this.finished || !isOwnedBy(previousOwner)) {
            return false;
        }
        finishPlayerCooldown(previousOwner);
        this.finished = true;
        this.func_70106_y();
        return true;
    }

    /**
     * The last effective length is kept, so the dissolve renders the full beam; the finished flag
     * makes repeat calls do nothing.
     */
    private void finishEmission(LivingEntity owner) {
        if (this.finished) {
            return;
        }
        finishPlayerCooldown(owner);
        this.finished = true;
        setState(STATE_DISSOLVE);
    }

    /**
     * Zeroes the length and snaps to the hand, so the dissolve shows only the held spear.
     */
    private void finishWithoutEmission(LivingEntity owner) {
        if (this.finished) {
            return;
        }
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
        finishPlayerCooldown(owner);
        this.finished = true;
        if (owner != null) {
            setPositionToHand(owner);
        }
        setState(STATE_DISSOLVE);
    }

    /**
     * The first call for a player finishes the player's channel through the cast helper; later
     * calls, and every call for a non-player owner, only clear the active binding.
     */
    private void finishPlayerCooldown(LivingEntity owner) {
        if (!this.cooldownFinished && owner instanceof ServerPlayerEntity) {
            this.cooldownFinished = true;
            ChidoriSpearJutsuCastHelper.finishPlayerChannel((ServerPlayerEntity) owner, this);
        } else if (owner != null) {
            ChidoriSpearJutsuCastHelper.clearActive(owner, this);
        }
    }

    /**
     * Read from synced data, so the client can resolve the owner as well; getOwnerId is an alias.
     */
    public final int getOwnerEntityId() {
        return this.field_70180_af.func_187225_a(OWNER_ID);
    }

    public final int getOwnerId() {
        return getOwnerEntityId();
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getState() {
        return this.field_70180_af.func_187225_a(STATE);
    }

    public final int getVisualSeed() {
        return this.field_70180_af.func_187225_a(VISUAL_SEED);
    }

    /**
     * Range-checked on read, so a synced step above 100 throws instead of going out of bounds.
     */
    public final int getEmissionStep() {
        return requireEmissionAge(this.field_70180_af.func_187225_a(EMISSION_STEP));
    }

    public final float getEffectiveLength() {
        return requireLength(this.field_70180_af.func_187225_a(EFFECTIVE_LENGTH));
    }

    /**
     * On the client the length blends from the previous to the confirmed server value over one
     * tick after each change; the server returns the synced value directly.
     */
    public final float getEffectiveLength(float partialTick) {
        if (this.field_70170_p == null || !this.field_70170_p.field_72995_K) {
            return getEffectiveLength();
        }
        updateClientLengthSample(partialTick);
        double clientAge = getClientRenderAge(partialTick);
        float blend = (float) clientSampleProgress(this.clientLengthSampleStartAge, clientAge);
        return MathHelper.func_219799_g(blend, this.clientPreviousLength, this.clientConfirmedLength);
    }

    /**
     * Rebuilt from the three synced floats and normalized again, falling back to +Z if they cannot
     * be normalized.
     */
    public final Vector3d getDirection() {
        return ChidoriTechniqueSupport.safeNormalize(new Vector3d(
                this.field_70180_af.func_187225_a(DIRECTION_X),
                this.field_70180_af.func_187225_a(DIRECTION_Y),
                this.field_70180_af.func_187225_a(DIRECTION_Z)),
                new Vector3d(0.0D, 0.0D, 1.0D));
    }

    public final Vector3d getEmissionDirection() {
        return getDirection();
    }

    /**
     * Blends the two direction samples component by component and normalizes the result, falling
     * back to the confirmed direction if the blend cancels out.
     */
    public final Vector3d getEmissionDirection(float partialTick) {
        if (this.field_70170_p == null || !this.field_70170_p.field_72995_K) {
            return getDirection();
        }
        updateClientDirectionSample(partialTick);
        double clientAge = getClientRenderAge(partialTick);
        double blend = clientSampleProgress(this.clientDirectionSampleStartAge, clientAge);
        Vector3d blended = this.clientPreviousDirection.func_186678_a(1.0D - blend)
                .func_178787_e(this.clientConfirmedDirection.func_186678_a(blend));
        return ChidoriTechniqueSupport.safeNormalize(blended, this.clientConfirmedDirection);
    }

    /**
     * The server measures from the synced start tick; the client measures from the tick at which
     * it saw the state change, because the two tick counts differ.
     */
    public final float getPhaseAge(float partialTick) {
        if (this.field_70170_p == null || !this.field_70170_p.field_72995_K) {
            return Math.max(0.0F, this.field_70173_aa
                    + partialTick - this.field_70180_af.func_187225_a(PHASE_START_TICK));
        }
        updateClientPhaseBasis();
        return Math.max(0.0F, this.field_70173_aa + partialTick - this.clientPhaseStartTick);
    }

    /**
     * Returns 1 outside FORMING; on the server the age is heldAge plus the partial tick, so 6
     * ticks gives 6 / 12 = 0.5.
     */
    public final float getFormationProgress(float partialTick) {
        if (getState() != STATE_FORMING) {
            return 1.0F;
        }
        float age = this.field_70170_p != null && this.field_70170_p.field_72995_K
                ? getPhaseAge(partialTick)
                : this.heldAge + partialTick;
        return MathHelper.func_76131_a(age / FORM_TICKS, 0.0F, 1.0F);
    }

    public final boolean isHeldState() {
        return getState() == STATE_FORMING || getState() == STATE_ARMED;
    }

    public final boolean isFormed() {
        return getState() == STATE_ARMED;
    }

    /**
     * True once finished is set, the state is DISSOLVE, or the entity has been removed.
     */
    public final boolean isFinished() {
        return this.finished || getState() == STATE_DISSOLVE || this.field_70128_L;
    }

    /**
     * Identity is matched by UUID, so a changed entity id still counts as the same owner.
     */
    public final boolean isOwnedBy(LivingEntity entity) {
        return entity != null && this.ownerUuid != null && this.ownerUuid.equals(entity.func_110124_au());
    }

    /**
     * Tries the cached entity id first and confirms its UUID; on the server it then falls back to
     * a UUID lookup and re-syncs the id, while the client gets null if the cache misses.
     */
    public final LivingEntity getOwner() {
        if (this.ownerUuid == null || this.field_70170_p == null) {
            return null;
        }
        int cachedId = getOwnerEntityId();
        Entity cached = cachedId < 0 ? null : this.field_70170_p.func_73045_a(cachedId);
        if (cached instanceof LivingEntity && this.ownerUuid.equals(cached.func_110124_au())) {
            LivingEntity liveCached = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, cached);
            if (liveCached != null) {
                this.ownerId = liveCached.func_145782_y();
                return liveCached;
            }
        }
        if (this.field_70170_p instanceof ServerWorld) {
            LivingEntity resolved = JutsuOwnerLifecycle.findLiveLivingOwner(
                    (ServerWorld) this.field_70170_p, this.ownerUuid);
            if (resolved != null) {
                this.ownerId = resolved.func_145782_y();
                this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
                return resolved;
            }
        }
        return null;
    }

    /**
     * Follows the owner's hand while the owner resolves and the state is not DISSOLVE; otherwise
     * it uses the entity's interpolated position.
     */
    public final Vector3d getRenderAnchor(float partialTick) {
        LivingEntity owner = getOwner();
        if (owner == null || getState() == STATE_DISSOLVE) {
            return new Vector3d(
                    MathHelper.func_219803_d(partialTick, this.field_70142_S, func_226277_ct_()),
                    MathHelper.func_219803_d(partialTick, this.field_70137_T, func_226278_cu_()),
                    MathHelper.func_219803_d(partialTick, this.field_70136_U, func_226281_cx_()));
        }
        return ChidoriTechniqueSupport.getHandCenter(owner, partialTick);
    }

    /**
     * The offset is the anchor minus the interpolated entity position, so it is zero whenever the
     * anchor falls back to that position.
     */
    public final Vector3d getRenderLocalOffset(float partialTick) {
        Vector3d rendered = new Vector3d(
                MathHelper.func_219803_d(partialTick, this.field_70142_S, func_226277_ct_()),
                MathHelper.func_219803_d(partialTick, this.field_70137_T, func_226278_cu_()),
                MathHelper.func_219803_d(partialTick, this.field_70136_U, func_226281_cx_()));
        return getRenderAnchor(partialTick).func_178788_d(rendered);
    }

    /**
     * Client phase timing starts when a change is first seen locally, so it lags the server by the
     * update delay.
     */
    private void updateClientPhaseBasis() {
        int state = getState();
        if (this.clientObservedState != state) {
            this.clientObservedState = state;
            this.clientPhaseStartTick = this.field_70173_aa;
        }
    }

    /**
     * On a server change, the currently blended vector becomes the new previous, the server vector
     * becomes confirmed, and the blend restarts at the current render age.
     */
    private void updateClientDirectionSample(float partialTick) {
        Vector3d server = getDirection();
        if (server.func_72436_e(this.clientConfirmedDirection) <= 1.0E-8D) {
            return;
        }
        double oldInterval = getClientRenderAge(partialTick);
        double blend = clientSampleProgress(this.clientDirectionSampleStartAge, oldInterval);
        Vector3d oldRendered = this.clientPreviousDirection.func_186678_a(1.0D - blend)
                .func_178787_e(this.clientConfirmedDirection.func_186678_a(blend));
        this.clientPreviousDirection = ChidoriTechniqueSupport.safeNormalize(
                oldRendered, this.clientConfirmedDirection);
        this.clientConfirmedDirection = server;
        this.clientDirectionSampleStartAge = oldInterval;
    }

    /**
     * Example: previous 8 and confirmed 16 are halfway blended when 24 arrives, so the new
     * previous is 12 and the blend runs from 12 to 24.
     */
    private void updateClientLengthSample(float partialTick) {
        float server = getEffectiveLength();
        if (Math.abs(server - this.clientConfirmedLength) <= 1.0E-5F) {
            return;
        }
        double oldInterval = getClientRenderAge(partialTick);
        float blend = (float) clientSampleProgress(this.clientLengthSampleStartAge, oldInterval);
        this.clientPreviousLength = MathHelper.func_219799_g(
                blend, this.clientPreviousLength, this.clientConfirmedLength);
        this.clientConfirmedLength = server;
        this.clientLengthSampleStartAge = oldInterval;
    }

    private double getClientRenderAge(float partialTick) {
        return clientRenderAge(this.field_70173_aa, partialTick);
    }

    /**
     * Negative tick counts clamp to 0 and the partial tick clamps to 0..1, so render age never
     * runs backwards inside a tick.
     */
    static double clientRenderAge(int existingTicks, float partialTicks) {
        return (double) Math.max(0, existingTicks) + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
    }

    /**
     * Progress is the elapsed render age clamped to 0..1, so each blend lasts one tick; non-finite
     * input returns 1, which snaps to the confirmed value.
     */
    static double clientSampleProgress(double sampleStartAge, double renderAge) {
        if (!Double.isFinite(sampleStartAge) || !Double.isFinite(renderAge)) {
            return 1.0D;
        }
        return MathHelper.func_151237_a(renderAge - sampleStartAge, 0.0D, 1.0D);
    }

    /**
     * Every required key is checked and a missing or out-of-range value throws
     * IllegalStateException rather than taking a default; the absent boolean flags read as false.
     */
    @Override
    protected final void func_70037_a(CompoundNBT nbt) {
        this.ownerId = requireOwnerId(readRequiredInt(nbt, "OwnerId"));
        this.ownerUuid = nbt.func_186855_b("Owner") ? nbt.func_186857_a("Owner") : null;
        if (this.ownerUuid == null) {
            throw new IllegalStateException("Chidori Spear saved data is missing owner metadata.");
        }
        this.npcTargetUuid = nbt.func_186855_b("NpcTarget") ? nbt.func_186857_a("NpcTarget") : null;
        this.slot = requireSlot(readRequiredInt(nbt, "Slot"));
        this.requirementId = requireRequirementId(readRequiredString(nbt, "RequirementId"));
        this.damage = requirePositiveFloat(readRequiredFloat(nbt, "Damage"), "saved damage");
        this.heldAge = requireHeldAge(readRequiredInt(nbt, "HeldAge"));
        this.emissionAge = requireEmissionAge(readRequiredInt(nbt, "EmissionAge"));
        this.npcCooldownTicks = requireNonNegative(readRequiredInt(nbt, "NpcCooldown"), "NPC cooldown");
        this.npcRecoveryTicks = requireNonNegative(readRequiredInt(nbt, "NpcRecovery"), "NPC recovery");
        this.npcAutoRelease = nbt.func_74767_n("NpcAutoRelease");
        this.cooldownFinished = nbt.func_74767_n("CooldownFinished");
        this.finished = nbt.func_74767_n("Finished");

        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(STATE, requireState(readRequiredInt(nbt, "State")));
        // Phase age is saved as an age, so the start tick is stored negated; getPhaseAge then
        // returns the current tick count plus the saved age.
        this.field_70180_af.func_187227_b(PHASE_START_TICK,
                -requirePhaseAge(readRequiredInt(nbt, "PhaseAge")));
        this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(nbt, "VisualSeed"));
        this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
        setDirection(new Vector3d(readRequiredFloat(nbt, "DirectionX"),
                readRequiredFloat(nbt, "DirectionY"), readRequiredFloat(nbt, "DirectionZ")));
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH,
                requireLength(readRequiredFloat(nbt, "EffectiveLength")));
        readPulseStates(nbt);
    }

    /**
     * Emission age is written from the range-checked synced step and phase age is floored to whole
     * ticks; the pulse map is written as a list of compounds.
     */
    @Override
    protected final void func_213281_b(CompoundNBT nbt) {
        nbt.func_74768_a("OwnerId", this.ownerId);
        if (this.ownerUuid != null) {
            nbt.func_186854_a("Owner", this.ownerUuid);
        }
        if (this.npcTargetUuid != null) {
            nbt.func_186854_a("NpcTarget", this.npcTargetUuid);
        }
        nbt.func_74768_a("Slot", this.slot);
        nbt.func_74778_a("RequirementId", requireRequirementId(this.requirementId));
        nbt.func_74776_a("Damage", this.damage);
        nbt.func_74768_a("HeldAge", this.heldAge);
        nbt.func_74768_a("EmissionAge", getEmissionStep());
        nbt.func_74768_a("NpcCooldown", this.npcCooldownTicks);
        nbt.func_74768_a("NpcRecovery", this.npcRecoveryTicks);
        nbt.func_74757_a("NpcAutoRelease", this.npcAutoRelease);
        nbt.func_74757_a("CooldownFinished", this.cooldownFinished);
        nbt.func_74757_a("Finished", this.finished);
        nbt.func_74768_a("State", getState());
        nbt.func_74768_a("PhaseAge", Math.max(0, MathHelper.func_76141_d(getPhaseAge(0.0F))));
        nbt.func_74768_a("VisualSeed", getVisualSeed());
        nbt.func_74776_a("DirectionX", this.field_70180_af.func_187225_a(DIRECTION_X));
        nbt.func_74776_a("DirectionY", this.field_70180_af.func_187225_a(DIRECTION_Y));
        nbt.func_74776_a("DirectionZ", this.field_70180_af.func_187225_a(DIRECTION_Z));
        nbt.func_74776_a("EffectiveLength", getEffectiveLength());
        ListNBT pulseTargets = new ListNBT();
        for (Map.Entry<UUID, TargetPulseState> entry : this.targetPulseStates.entrySet()) {
            CompoundNBT targetTag = new CompoundNBT();
            targetTag.func_186854_a("Target", entry.getKey());
            targetTag.func_74768_a("SuccessfulPulses", entry.getValue().successfulPulses);
            targetTag.func_74768_a("NextEligibleTick", entry.getValue().nextEligibleTick);
            pulseTargets.add(targetTag);
        }
        nbt.func_218657_a("PulseTargets", pulseTargets);
    }

    /**
     * Throws when the list is longer than 4096, an entry lacks a UUID, or a UUID repeats; counts
     * and ticks are checked in the TargetPulseState constructor.
     */
    private void readPulseStates(CompoundNBT nbt) {
        this.targetPulseStates.clear();
        ListNBT pulseTargets = nbt.func_150295_c("PulseTargets", TAG_COMPOUND);
        if (pulseTargets.size() > MAX_TRACKED_TARGETS) {
            throw new IllegalStateException("Chidori Spear pulse target set is too large.");
        }
        for (int index = 0; index < pulseTargets.size(); index++) {
            CompoundNBT targetTag = pulseTargets.func_150305_b(index);
            if (!targetTag.func_186855_b("Target")) {
                throw new IllegalStateException("Chidori Spear pulse target is missing UUID metadata.");
            }
            UUID targetId = targetTag.func_186857_a("Target");
            TargetPulseState pulseState = new TargetPulseState(
                    requirePulseCount(readRequiredInt(targetTag, "SuccessfulPulses")),
                    requireEligibleTick(readRequiredInt(targetTag, "NextEligibleTick")));
            if (this.targetPulseStates.put(targetId, pulseState) != null) {
                throw new IllegalStateException("Duplicate Chidori Spear pulse target UUID.");
            }
        }
    }

    /**
     * The write order must match readSpawnData exactly; the reader rejects a missing owner UUID
     * and any trailing bytes.
     */
    @Override
    public final void writeSpawnData(PacketBuffer buffer) {
        buffer.func_150787_b(this.ownerId);
        buffer.writeBoolean(this.ownerUuid != null);
        if (this.ownerUuid != null) {
            buffer.func_179252_a(this.ownerUuid);
        }
        buffer.func_150787_b(this.slot);
        buffer.func_211400_a(requireRequirementId(this.requirementId), REQUIREMENT_ID_PACKET_MAX_LENGTH);
        buffer.writeFloat(this.damage);
        buffer.func_150787_b(getState());
        buffer.func_150787_b(Math.max(0, MathHelper.func_76141_d(getPhaseAge(0.0F))));
        buffer.func_150787_b(getVisualSeed());
        buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_X));
        buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Y));
        buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Z));
        buffer.writeFloat(getEffectiveLength());
        buffer.func_150787_b(this.heldAge);
        buffer.func_150787_b(getEmissionStep());
    }

    /**
     * Rebuilds the client-only state: the phase start becomes the local tick minus the remote age,
     * and both blend samples start at the received values so the first frame does not blend in
     * from +Z or zero.
     */
    @Override
    public final void readSpawnData(PacketBuffer buffer) {
        this.ownerId = requireOwnerId(buffer.func_150792_a());
        if (!buffer.readBoolean()) {
            throw new IllegalStateException("Chidori Spear spawn data is missing owner metadata.");
        }
        this.ownerUuid = buffer.func_179253_g();
        this.slot = requireSlot(buffer.func_150792_a());
        this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH));
        this.damage = requirePositiveFloat(buffer.readFloat(), "spawn damage");
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(STATE, requireState(buffer.func_150792_a()));
        int remotePhaseAge = requirePhaseAge(buffer.func_150792_a());
        // The synced start tick is zeroed because client phase timing uses clientPhaseStartTick
        // instead.
        this.field_70180_af.func_187227_b(PHASE_START_TICK, 0);
        this.clientObservedState = getState();
        this.clientPhaseStartTick = this.field_70173_aa - remotePhaseAge;
        this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
        setDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
        this.clientPreviousDirection = getDirection();
        this.clientConfirmedDirection = this.clientPreviousDirection;
        this.clientDirectionSampleStartAge = this.field_70173_aa;
        this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, requireLength(buffer.readFloat()));
        this.clientPreviousLength = this.field_70180_af.func_187225_a(EFFECTIVE_LENGTH);
        this.clientConfirmedLength = this.clientPreviousLength;
        this.clientLengthSampleStartAge = this.field_70173_aa;
        this.heldAge = requireHeldAge(buffer.func_150792_a());
        this.emissionAge = requireEmissionAge(buffer.func_150792_a());
        this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori Spear spawn data");
    }

    @Override
    public final boolean func_70067_L() {
        return false;
    }

    @Override
    public final boolean func_70104_M() {
        return false;
    }

    @Override
    public final IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Grown by RANGE + 1 so a beam up to 32 blocks long stays visible when the entity's own small
     * box is off screen.
     */
    @Override
    public final AxisAlignedBB func_184177_bl() {
        return func_174813_aQ().func_186662_g(RANGE + 1.0D);
    }

    /**
     * The squared distance must stay under 16384, a 128-block render radius.
     */
    @Override
    public final boolean func_70112_a(double distance) {
        return distance < 128.0D * 128.0D;
    }

    /**
     * Looked up by UUID on the server only; the client always gets null.
     */
    private LivingEntity getNpcTarget() {
        if (!(this.field_70170_p instanceof ServerWorld) || this.npcTargetUuid == null) {
            return null;
        }
        Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    private Vector3d directionToNpcTarget(LivingEntity owner) {
        LivingEntity target = getNpcTarget();
        if (!ChidoriTechniqueSupport.isValidTarget(owner, target)) {
            return getDirection();
        }
        return directionToTarget(owner, target);
    }

    /**
     * Aims from the hand center to the target's mid-height, keeping the current direction if the
     * difference cannot be normalized.
     */
    private Vector3d directionToTarget(LivingEntity owner, LivingEntity target) {
        Vector3d origin = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
        Vector3d focus = target.func_213303_ch().func_72441_c(
                0.0D, target.func_213302_cg() * 0.5D, 0.0D);
        return ChidoriTechniqueSupport.safeNormalize(focus.func_178788_d(origin), getDirection());
    }

    /**
     * Validates the state and stamps the phase start with the server tick count, which getPhaseAge
     * and saving both rely on.
     */
    private void setState(int state) {
        this.field_70180_af.func_187227_b(STATE, requireState(state));
        this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
    }

    private void setPositionToHand(LivingEntity owner) {
        Vector3d anchor = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
        this.func_70107_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
    }

    /**
     * Throws on non-finite or near-zero vectors, so synced direction is always a unit vector
     * stored as three floats.
     */
    private void setDirection(Vector3d direction) {
        if (!ChidoriTechniqueSupport.isFinite(direction) || direction.func_189985_c() < 1.0E-6D) {
            throw new IllegalStateException("Chidori Spear direction must be finite and non-zero.");
        }
        Vector3d normalized = direction.func_72432_b();
        this.field_70180_af.func_187227_b(DIRECTION_X, (float) normalized.field_72450_a);
        this.field_70180_af.func_187227_b(DIRECTION_Y, (float) normalized.field_72448_b);
        this.field_70180_af.func_187227_b(DIRECTION_Z, (float) normalized.field_72449_c);
    }

    /**
     * Turns at most maxDegrees per call using spherical interpolation; example: 90 degrees apart
     * with an 18-degree limit gives progress 0.2 and an 18-degree turn.
     */
    static Vector3d steerToward(Vector3d current, Vector3d desired, double maxDegrees) {
        Vector3d source = ChidoriTechniqueSupport.safeNormalize(current, new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d target = ChidoriTechniqueSupport.safeNormalize(desired, source);
        double dot = MathHelper.func_151237_a(source.func_72430_b(target), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        double limit = Math.toRadians(maxDegrees);
        if (angle <= limit || angle < 1.0E-6D) {
            return target;
        }
        double progress = limit / angle;
        double sinAngle = Math.sin(angle);
        // When sin is near zero the weights are linear; for an exactly opposite target the blend
        // normalizes back to the source, so that tick does not turn.
        if (Math.abs(sinAngle) < 1.0E-6D) {
            return ChidoriTechniqueSupport.safeNormalize(
                    source.func_186678_a(1.0D - progress).func_178787_e(target.func_186678_a(progress)),
                    source);
        }
        double sourceWeight = Math.sin((1.0D - progress) * angle) / sinAngle;
        double targetWeight = Math.sin(progress * angle) / sinAngle;
        return source.func_186678_a(sourceWeight).func_178787_e(target.func_186678_a(targetWeight)).func_72432_b();
    }

    private static int requireState(int state) {
        if (state < STATE_FORMING || state > STATE_DISSOLVE) {
            throw new IllegalStateException("Invalid Chidori Spear state: " + state);
        }
        return state;
    }

    private static int requireOwnerId(int ownerId) {
        if (ownerId < 0) {
            throw new IllegalStateException("Invalid Chidori Spear owner id: " + ownerId);
        }
        return ownerId;
    }

    private static int requireSlot(int slot) {
        if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalStateException("Invalid Chidori Spear combat slot: " + slot);
        }
        return slot;
    }

    private static int requireNonNegative(int value, String field) {
        if (value < 0) {
            throw new IllegalStateException("Chidori Spear " + field + " cannot be negative.");
        }
        return value;
    }

    private static int requireHeldAge(int value) {
        value = requireNonNegative(value, "held age");
        if (value > HELD_LIFETIME_TICKS) {
            throw new IllegalStateException("Chidori Spear held age exceeds its lifetime.");
        }
        return value;
    }

    private static int requireEmissionAge(int value) {
        value = requireNonNegative(value, "emission age");
        if (value > EMITTING_TICKS) {
            throw new IllegalStateException("Chidori Spear emission age exceeds its lifetime.");
        }
        return value;
    }

    /**
     * The upper bound is 200 + 100 + max(4, 4) = 304 ticks.
     */
    private static int requirePhaseAge(int value) {
        value = requireNonNegative(value, "phase age");
        if (value > HELD_LIFETIME_TICKS + EMITTING_TICKS + Math.max(DISSOLVE_TICKS, EXTENSION_TICKS)) {
            throw new IllegalStateException("Chidori Spear phase age is out of bounds.");
        }
        return value;
    }

    private static int requirePulseCount(int count) {
        if (count < 0 || count > MAX_SUCCESSFUL_PULSES) {
            throw new IllegalStateException("Chidori Spear pulse count is out of bounds.");
        }
        return count;
    }

    private static int requireEligibleTick(int tick) {
        if (tick < 0 || tick > EMITTING_TICKS) {
            throw new IllegalStateException("Chidori Spear eligible tick is out of bounds.");
        }
        return tick;
    }

    /**
     * Lengths from 0 up to RANGE plus 0.001 are accepted; NaN and infinity are rejected.
     */
    private static float requireLength(float length) {
        if (!Float.isFinite(length) || length < 0.0F || length > RANGE + 0.001D) {
            throw new IllegalStateException("Chidori Spear length is out of bounds: " + length);
        }
        return length;
    }

    private static boolean isFinitePositive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }

    private static float requirePositiveFloat(float value, String field) {
        if (!Float.isFinite(value) || value <= 0.0F) {
            throw new IllegalStateException("Chidori Spear " + field + " must be positive and finite.");
        }
        return value;
    }

    /**
     * The id must be non-empty and known to the requirement registry; null or unknown ids throw
     * IllegalStateException.
     */
    private static String requireRequirementId(String requirementId) {
        if (requirementId == null || requirementId.isEmpty()
                || JutsuRequirementRegistry.get(requirementId) == null) {
            throw new IllegalStateException(
                    "Chidori Spear requires a registered requirement id: " + requirementId);
        }
        return requirementId;
    }

    /**
     * Tag type 99 accepts any numeric tag, which is then read as an int.
     */
    private static int readRequiredInt(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Chidori Spear saved data is missing " + key + '.');
        }
        return nbt.func_74762_e(key);
    }

    /**
     * Also rejects a non-finite float, so NaN or infinity in saved data fails the load.
     */
    private static float readRequiredFloat(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Chidori Spear saved data is missing " + key + '.');
        }
        float value = nbt.func_74760_g(key);
        if (!Float.isFinite(value)) {
            throw new IllegalStateException("Chidori Spear saved " + key + " is not finite.");
        }
        return value;
    }

    private static String readRequiredString(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException("Chidori Spear saved data is missing " + key + '.');
        }
        return nbt.func_74779_i(key);
    }

    /**
     * Mutable per-target counters; the constructor range-checks both values, so a bad saved entry
     * fails the load.
     */
    private static final class TargetPulseState {
        private int successfulPulses;
        private int nextEligibleTick;

        private TargetPulseState(int successfulPulses, int nextEligibleTick) {
            this.successfulPulses = ChidoriSpearControllerEntity.requirePulseCount(successfulPulses);
            this.nextEligibleTick = ChidoriSpearControllerEntity.requireEligibleTick(nextEligibleTick);
        }
    }
}

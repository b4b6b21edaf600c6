/*
 * Defines one entity type, a dragon that a caster controls. The server drives it through three
 * states: it spawns at an anchor near its owner, follows the owner, and then slams into a chosen
 * strike point. A player starts the strike by calling beginPlayerAttack, while an NPC cast
 * launches on its own at a stored target. Each state change stamps the current world tick into
 * synced data, and elapsed phase time is world time minus that stamp, so clients can animate
 * without per-tick updates. The finished flag sends every server-side removal through one cooldown
 * release. Save, load and spawn-packet code check each field and throw on bad data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class KirinProjectiles {
    /**
     * Built once at class load. The packet constructor passes this type to the main constructor,
     * so the type exists before any client spawn is handled.
     */
    public static final EntityType<KirinDragonProjectile> KIRIN_DRAGON = registerKirinDragon();

    private KirinProjectiles() {
    }

    private static EntityType<KirinDragonProjectile> registerKirinDragon() {
        // Tracking range 192 matches the 192-block check in func_70112_a. The custom client
        // factory sends spawn packets to the packet constructor, which ignores the packet and gets
        // its state from readSpawnData.
        return (EntityType) EntityType.Builder.<KirinDragonProjectile>func_220322_a(
                KirinDragonProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(false)
                .setTrackingRange(192)
                .setUpdateInterval(2)
                .setCustomClientFactory(KirinDragonProjectile::new)
                .func_220321_a(0.5f, 0.5f)
                .func_206830_a("projectile_kirin_dragon")
                .setRegistryName("projectile_kirin_dragon");
    }

    /**
     * Moves only by explicit positioning in the tick methods: the constructor sets two flags, the
     * tick sets them again, and motion is zeroed each tick.
     */
    public static class KirinDragonProjectile extends Entity implements IEntityAdditionalSpawnData {
        /**
         * These three states form the contiguous range 0..2 that requireState enforces on save,
         * load and network reads.
         */
        public static final int STATE_SPAWNING = 0;
        public static final int STATE_FOLLOWING = 1;
        public static final int STATE_ATTACKING = 2;
        /**
         * NBT tag type ids for the presence checks. 99 matches any numeric tag type, so
         * readRequiredInt and readRequiredFloat accept a value saved under another numeric type.
         * Booleans must be stored as byte tags, and strings as string tags.
         */
        private static final int TAG_ANY_NUMERIC = 99;
        private static final int TAG_BYTE = 1;
        private static final int TAG_STRING = 8;
        /**
         * The same bound is used to write and read the requirement id, so a longer string fails on
         * both ends.
         */
        private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;

        /**
         * The synced owner id is only a lookup cache. getOwner checks it against ownerUuid and
         * refreshes it from a UUID lookup when it no longer matches.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> SLOT = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        private static final DataParameter<String> REQUIREMENT_ID = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187194_d);
        private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * Kept as an int world tick. currentWorldTick refuses ticks above Integer.MAX_VALUE so the
         * value fits.
         */
        private static final DataParameter<Integer> PHASE_START_WORLD_TICK =
                EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * Never zero once configured or loaded: configure maps 0 to 1, and requireVisualSeed
         * rejects 0 on every read.
         */
        private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * Anchor coordinates are synced as floats, so a double position loses precision when it is
         * stored here and read back through getAnchor.
         */
        private static final DataParameter<Float> ANCHOR_X = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Y = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Z = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        /**
         * The strike point is the target of the slam. Until beginAttack stores a real target,
         * configure sets it equal to the spawn anchor.
         */
        private static final DataParameter<Float> STRIKE_X = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> STRIKE_Y = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> STRIKE_Z = EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        /**
         * Makes sure the impact is resolved only once per attack, even though elapsed stays at or
         * above IMPACT_TICK for several ticks.
         */
        private static final DataParameter<Boolean> IMPACT_RESOLVED =
                EntityDataManager.func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187198_h);

        /**
         * Needed for saving and for spawn data; both throw if it is still null, as it is before
         * configure or readAdditionalSaveData has run.
         */
        private UUID ownerUuid;
        /**
         * Set only by configureNpc. The read path throws if npcAutoLaunch is true but this is
         * missing.
         */
        private UUID npcTargetUuid;
        private boolean npcAutoLaunch;
        /**
         * Makes finishPlayerController run at most once for a player owner; later finishes fall
         * through to clearActive.
         */
        private boolean cooldownFinished;
        /**
         * Set before the entity is discarded. The func_70106_y override checks it to decide
         * whether a removal still has to go through finish.
         */
        private boolean finished;
        /**
         * Client-side smoothing state, neither saved nor synced; tickClientPresentation fills it
         * and the presentation getters read it.
         */
        private boolean presentationInitialized;
        private Vector3d previousPresentationPosition = Vector3d.field_186680_a;
        private Vector3d presentationPosition = Vector3d.field_186680_a;
        private float previousPresentationYaw;
        private float presentationYaw;

        public KirinDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            // The packet's content is not used here; the synced fields come from readSpawnData
            // after construction.
            this(KIRIN_DRAGON, world);
        }

        public KirinDragonProjectile(EntityType<? extends KirinDragonProjectile> type, World world) {
            super(type, world);
            // These two flags are also set again after super.func_70071_h_ on every tick, so the
            // base tick cannot leave them changed.
            this.field_70145_X = true;
            this.func_189654_d(true);
        }

        public void configurePlayer(LivingEntity owner, int slot, String requirementId, int visualSeed) {
            // Throws instead of returning false, so a caller cannot leave a half-configured
            // controller in the world.
            if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || !owner.func_70089_S()) {
                throw new IllegalArgumentException("Player Kirin configuration requires a live server player.");
            }
            // Player casts must use a normal combat slot. Slot 0 is only reachable through
            // configureNpc.
            if (!ShinobiBuildSystem.isNormalSlot(slot)) {
                throw new IllegalArgumentException("Player Kirin requires a normal combat slot: " + slot);
            }
            configure(owner, slot, requirementId, visualSeed);
        }

        public void configureNpc(LivingEntity owner, LivingEntity target, String requirementId, int visualSeed) {
            // Caster and target must both be alive and in the same server world, because
            // getNpcTarget later looks the target up by UUID in this entity's world only.
            if (owner == null || target == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || owner.field_70170_p != target.field_70170_p || !owner.func_70089_S() || !target.func_70089_S()) {
                throw new IllegalArgumentException(
                        "NPC Kirin configuration requires a live caster and target in one server world.");
            }
            // Slot 0 marks an NPC cast; requireSlot accepts 0 as the one value outside the normal
            // slots.
            configure(owner, 0, requirementId, visualSeed);
            // These are set after configure, so configure's flag resets do not clear them.
            this.npcAutoLaunch = true;
            this.npcTargetUuid = target.func_110124_au();
        }

        /**
         * Writes the synced identity fields, resets the lifecycle flags and places the entity at
         * the owner's follow anchor. Anchor and strike point both start at that spot, so both
         * vectors are finite before the first save. setState comes last and stamps the phase start
         * with the current world tick.
         */
        private void configure(LivingEntity owner, int slot, String requirementId, int visualSeed) {
            this.ownerUuid = owner.func_110124_au();
            this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            this.field_70180_af.func_187227_b(SLOT, requireSlot(slot));
            this.field_70180_af.func_187227_b(REQUIREMENT_ID, requireRequirementId(requirementId));
            // For example, seed 0 becomes 1 and seed -5 is kept, so the value always passes
            // requireVisualSeed.
            this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed == 0 ? 1 : visualSeed);
            this.field_70180_af.func_187227_b(IMPACT_RESOLVED, false);
            this.cooldownFinished = false;
            this.finished = false;
            Vector3d anchor = KirinCastHelper.getFollowAnchor(owner);
            setAnchor(anchor);
            setStrikePoint(anchor);
            func_70107_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
            this.field_70177_z = owner.field_70761_aq;
            // The previous yaw is set equal to the new yaw so the first interpolated frame does
            // not swing in from an old angle.
            this.field_70126_B = this.field_70177_z;
            setState(STATE_SPAWNING);
        }

        @Override
        protected void func_70088_a() {
            // -1 marks an unconfigured owner. requireOwnerId throws on it, so an entity that was
            // never configured cannot be saved or sent.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(SLOT, 0);
            // The default already passes requireRequirementId, the only value that check accepts.
            this.field_70180_af.func_187214_a(REQUIREMENT_ID, "sasuke_uchiha_kirin");
            this.field_70180_af.func_187214_a(STATE, STATE_SPAWNING);
            this.field_70180_af.func_187214_a(PHASE_START_WORLD_TICK, 0);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
            this.field_70180_af.func_187214_a(ANCHOR_X, 0f);
            this.field_70180_af.func_187214_a(ANCHOR_Y, 0f);
            this.field_70180_af.func_187214_a(ANCHOR_Z, 0f);
            this.field_70180_af.func_187214_a(STRIKE_X, 0f);
            this.field_70180_af.func_187214_a(STRIKE_Y, 0f);
            this.field_70180_af.func_187214_a(STRIKE_Z, 0f);
            this.field_70180_af.func_187214_a(IMPACT_RESOLVED, false);
        }

        @Override
        public void func_70071_h_() {
            try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
                if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
                    return;
                }
                // The flags are set again and motion zeroed after the base tick, so only the
                // explicit moves below change the position.
                super.func_70071_h_();
                this.field_70145_X = true;
                this.func_189654_d(true);
                this.func_213317_d(Vector3d.field_186680_a);

                // The client only smooths the synced position for rendering; all state changes
                // happen on the server.
                if (this.field_70170_p.field_72995_K) {
                    tickClientPresentation();
                    return;
                }

                // A missing, dead or removed owner ends the cast. finish then releases the
                // cooldown for a player owner still in memory and does nothing for a null owner.
                LivingEntity owner = getOwner();
                if (!isLiveOwner(owner)) {
                    finish(owner);
                    return;
                }

                int state = getAnimationState();
                // Whole ticks since the phase started. For example, a start at world tick 1000
                // with the world at 1012 gives 12.
                int elapsed = (int) getPhaseElapsedTicks(0.0F);
                // NPC casts check their target on every spawning tick. On the tick the spawn
                // animation ends, the state switches and one follow step runs at once, so no tick
                // is spent idle.
                if (state == STATE_SPAWNING) {
                    if (this.npcAutoLaunch && !maintainNpcTarget(owner)) {
                        finish(owner);
                        return;
                    }
                    if (elapsed >= KirinCastHelper.SPAWN_ANIMATION_TICKS) {
                        setState(STATE_FOLLOWING);
                        tickFollowing(owner);
                    }
                    return;
                }

                // Player casts stay here until beginPlayerAttack. NPC casts try to launch on their
                // first following tick and end the cast if the target has no supported strike
                // point or beginAttack refuses it.
                if (state == STATE_FOLLOWING) {
                    tickFollowing(owner);
                    if (this.npcAutoLaunch) {
                        LivingEntity target = getNpcTarget();
                        Vector3d strikePoint = target == null ? null : KirinCastHelper.findSupportedTargetPoint(
                                (ServerWorld) this.field_70170_p, target);
                        if (strikePoint == null || !beginAttack(owner, strikePoint)) {
                            finish(owner);
                        }
                    }
                    return;
                }

                // requireState keeps the state within 0..2, so the remaining value is always
                // STATE_ATTACKING.
                tickAttacking(owner, elapsed);
            }
        }

        /**
         * Turns at most 18 degrees a tick toward the owner's body yaw, then computes the follow
         * anchor from this entity's own yaw. The anchor therefore trails the owner's turn instead
         * of snapping. The new position is also stored as the synced anchor.
         */
        private void tickFollowing(LivingEntity owner) {
            turnToward(owner.field_70761_aq);
            Vector3d desired = KirinCastHelper.getFollowAnchor(owner, this.field_70177_z);
            Vector3d next = KirinMotion.easedCappedStep(func_213303_ch(), desired, 0.30, 0.75, 12.0);
            func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
            setAnchor(next);
        }

        /**
         * Attack timeline measured from beginAttack. Before SLAM_START_TICK the dragon rises
         * toward the owner's overhead anchor. From the slam start until IMPACT_TICK it eases from
         * the frozen anchor to the strike point, and after that it holds at the strike point. The
         * impact resolves once, and the cast ends at ATTACK_ANIMATION_TICKS. The first check
         * catches any tick past the end, including ticks lost to a blocked move.
         */
        private void tickAttacking(LivingEntity owner, int elapsed) {
            if (elapsed > KirinCastHelper.ATTACK_ANIMATION_TICKS) {
                finish(owner);
                return;
            }
            Vector3d strike = getStrikePoint();
            turnToward(yawToward(func_213303_ch(), strike, this.field_70177_z));

            if (elapsed < KirinCastHelper.SLAM_START_TICK) {
                Vector3d overhead = KirinCastHelper.getOverheadAnchor(owner);
                Vector3d next = KirinMotion.easedCappedStep(func_213303_ch(), overhead, 0.30, 0.75, 12.0);
                // A blocked move returns before the anchor update and before the impact and finish
                // checks. While the barrier holds, the dragon stays in place and the impact waits;
                // the first check still ends the cast once the animation time passes.
                if (!moveAttackingWithBarrier(next)) {
                    return;
                }
                setAnchor(next);
            } else {
                // Freezes the slam start so the smoothstep below always starts from the same
                // point. The world tick advances every tick, so elapsed normally passes this exact
                // value once.
                if (elapsed == KirinCastHelper.SLAM_START_TICK) {
                    setAnchor(func_213303_ch());
                }
                if (elapsed < KirinCastHelper.IMPACT_TICK) {
                    // Fraction of the slam done. For example, with a slam start at 10 and impact
                    // at 20, elapsed 15 gives 0.5.
                    double progress = (double) (elapsed - KirinCastHelper.SLAM_START_TICK)
                            / (double) (KirinCastHelper.IMPACT_TICK - KirinCastHelper.SLAM_START_TICK);
                    Vector3d next = KirinMotion.smoothstep(getAnchor(), strike, progress);
                    if (!moveAttackingWithBarrier(next)) {
                        return;
                    }
                } else {
                    if (!moveAttackingWithBarrier(strike)) {
                        return;
                    }
                }
            }

            // The flag is set before resolveImpact runs, so the impact fires only once while
            // elapsed stays at or above IMPACT_TICK on later ticks.
            if (elapsed >= KirinCastHelper.IMPACT_TICK && !hasResolvedImpact()) {
                this.field_70180_af.func_187227_b(IMPACT_RESOLVED, true);
                KirinCastHelper.resolveImpact((ServerWorld) this.field_70170_p, owner, getStrikePoint(),
                        getKirinVisualSeed(), this);
            }
            // The equal case ends here; a value past the end is caught by the first check on the
            // next tick.
            if (elapsed >= KirinCastHelper.ATTACK_ANIMATION_TICKS) {
                finish(owner);
            }
        }

        /**
         * Asks the area control system whether the sweep from the current position to the
         * destination is blocked. If it is, the entity stays where it is and false tells the
         * caller to stop this tick.
         */
        private boolean moveAttackingWithBarrier(Vector3d destination) {
            if (DeepForestAreaControlSystem.blockHostileProjectileSweep(
                    (ServerWorld) this.field_70170_p, this, func_213303_ch(), destination)) {
                return false;
            }
            func_70107_b(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
            return true;
        }

        /**
         * The player's entry point for starting the slam. It works only on the server, in the
         * following state, and for the owning player. If no strike point is found, the dragon
         * stays in the following state and the caller gets false.
         */
        public boolean beginPlayerAttack(ServerPlayerEntity owner) {
            if (owner == null || this.field_70170_p.field_72995_K || getAnimationState() != STATE_FOLLOWING
                    || !isOwnedBy(owner)) {
                return false;
            }
            Vector3d strikePoint = KirinCastHelper.findPlayerStrikePoint(owner);
            return strikePoint != null && beginAttack(owner, strikePoint);
        }

        /**
         * Checks the owner, the state and the strike point again so both entry paths share the
         * same rules. setState restarts the phase clock, so the attack timeline counts from 0 on
         * this tick. The impact flag is cleared so a new attack can resolve.
         */
        private boolean beginAttack(LivingEntity owner, Vector3d strikePoint) {
            if (owner == null || !isLiveOwner(owner) || getAnimationState() != STATE_FOLLOWING
                    || !KirinCastHelper.isValidStrikePoint((ServerWorld) this.field_70170_p, strikePoint)) {
                return false;
            }
            setAnchor(func_213303_ch());
            setStrikePoint(strikePoint);
            this.field_70180_af.func_187227_b(IMPACT_RESOLVED, false);
            setState(STATE_ATTACKING);
            turnToward(yawToward(func_213303_ch(), strikePoint, this.field_70177_z));
            KirinCastHelper.onAttackStarted((ServerWorld) this.field_70170_p, owner, strikePoint,
                    getKirinVisualSeed());
            return true;
        }

        /**
         * Returns false without side effects for a finished controller or a non-owner; otherwise
         * it ends the cast through the normal path.
         */
        public boolean cancel(LivingEntity owner) {
            if (this.finished || owner == null || !isOwnedBy(owner)) {
                return false;
            }
            finish(owner);
            return true;
        }

        /**
         * Ends the cast for the given player. The cooldown is released before finished is set, and
         * super.func_70106_y is called directly, which skips this class's override and the finish
         * bookkeeping.
         */
        public boolean cancelAfterOwnerTransfer(ServerPlayerEntity owner) {
            if (this.finished || owner == null || !isOwnedBy(owner)) {
                return false;
            }
            finishCooldown(owner);
            this.finished = true;
            super.func_70106_y();
            return true;
        }

        /**
         * Safe to call more than once: a second call only makes sure the entity is removed,
         * without releasing the cooldown again.
         */
        private void finish(LivingEntity owner) {
            if (this.finished) {
                if (!this.field_70128_L) {
                    super.func_70106_y();
                }
                return;
            }
            this.finished = true;
            finishCooldown(owner);
            super.func_70106_y();
        }

        /**
         * A player owner finishing for the first time goes through finishPlayerController. After
         * that, and for any non-null non-player owner, only clearActive runs. A null owner does
         * nothing here.
         */
        private void finishCooldown(LivingEntity owner) {
            if (!this.cooldownFinished && owner instanceof ServerPlayerEntity) {
                this.cooldownFinished = true;
                KirinCastHelper.finishPlayerController((ServerPlayerEntity) owner, this);
            } else if (owner != null) {
                KirinCastHelper.clearActive(owner, this);
            }
        }

        @Override
        public void func_70106_y() {
            if (!this.field_70170_p.field_72995_K && !this.finished) {
                finish(getOwner());
                return;
            }
            super.func_70106_y();
        }

        public int getOwnerEntityId() {
            return this.field_70180_af.func_187225_a(OWNER_ID);
        }

        public int getSlot() {
            return this.field_70180_af.func_187225_a(SLOT);
        }

        public String getRequirementId() {
            return this.field_70180_af.func_187225_a(REQUIREMENT_ID);
        }

        public int getAnimationState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        /**
         * Clamped at zero, and a null world counts as tick 0. For example, a phase start at 500
         * with the world at 503 and partialTicks 0.25 gives 3.25.
         */
        public float getPhaseElapsedTicks(float partialTicks) {
            long now = this.field_70170_p == null ? 0L : this.field_70170_p.func_82737_E();
            return Math.max(0.0f, (float) (now - this.field_70180_af.func_187225_a(PHASE_START_WORLD_TICK))
                    + partialTicks);
        }

        public int getKirinVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        public boolean hasResolvedImpact() {
            return this.field_70180_af.func_187225_a(IMPACT_RESOLVED);
        }

        public Vector3d getAnchor() {
            // Builds a new vector from the three synced floats on every call.
            return new Vector3d(this.field_70180_af.func_187225_a(ANCHOR_X),
                    this.field_70180_af.func_187225_a(ANCHOR_Y),
                    this.field_70180_af.func_187225_a(ANCHOR_Z));
        }

        public Vector3d getStrikePoint() {
            return new Vector3d(this.field_70180_af.func_187225_a(STRIKE_X),
                    this.field_70180_af.func_187225_a(STRIKE_Y),
                    this.field_70180_af.func_187225_a(STRIKE_Z));
        }

        /**
         * Once the client smoothing has started, it lerps between the last two smoothed positions.
         * Otherwise it interpolates the entity's previous and current coordinates. During an
         * attack on the client, KirinMotion replaces the result with a curve built from the
         * anchor, the strike point and the phase time.
         */
        public Vector3d getPresentationPosition(float partialTicks) {
            // Clamped to 0..1 so a value outside that range cannot extrapolate past either sample.
            float partial = MathHelper.func_76131_a(partialTicks, 0f, 1f);
            Vector3d presentation;
            if (this.field_70170_p != null && this.field_70170_p.field_72995_K && this.presentationInitialized) {
                presentation = KirinMotion.lerp(this.previousPresentationPosition, this.presentationPosition,
                        partial);
            } else {
                presentation = new Vector3d(
                        MathHelper.func_219803_d(partial, this.field_70142_S, func_226277_ct_()),
                        MathHelper.func_219803_d(partial, this.field_70137_T, func_226278_cu_()),
                        MathHelper.func_219803_d(partial, this.field_70136_U, func_226281_cx_()));
            }
            if (this.field_70170_p != null && this.field_70170_p.field_72995_K
                    && getAnimationState() == STATE_ATTACKING) {
                return KirinMotion.attackPresentationPosition(presentation, getAnchor(), getStrikePoint(),
                        getPhaseElapsedTicks(partial), KirinCastHelper.SLAM_START_TICK, KirinCastHelper.IMPACT_TICK);
            }
            return presentation;
        }

        /**
         * Uses the same split as the position getter: smoothed yaws on an initialized client,
         * otherwise the previous and current entity yaw.
         */
        public float getPresentationYaw(float partialTicks) {
            float partial = MathHelper.func_76131_a(partialTicks, 0f, 1f);
            if (this.field_70170_p != null && this.field_70170_p.field_72995_K && this.presentationInitialized) {
                return KirinMotion.interpolateDegrees(this.previousPresentationYaw, this.presentationYaw, partial);
            }
            return KirinMotion.interpolateDegrees(this.field_70126_B, this.field_70177_z, partial);
        }

        /**
         * Ownership is decided by UUID only, so it still holds if the owner's entity id changes.
         */
        public boolean isOwnedBy(LivingEntity owner) {
            return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
        }

        public boolean isFinished() {
            return this.finished || this.field_70128_L;
        }

        /**
         * Tries the cached entity id first and accepts it only if the UUID matches, since an id
         * can later belong to another entity. On the server it falls back to a UUID lookup and
         * re-caches the found id. On the client the result is null whenever the id lookup fails.
         */
        public LivingEntity getOwner() {
            if (this.ownerUuid == null || this.field_70170_p == null) {
                return null;
            }
            Entity byId = getOwnerEntityId() < 0 ? null : this.field_70170_p.func_73045_a(getOwnerEntityId());
            if (byId instanceof LivingEntity && this.ownerUuid.equals(byId.func_110124_au())) {
                return (LivingEntity) byId;
            }
            if (this.field_70170_p instanceof ServerWorld) {
                Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.ownerUuid = compound.func_186855_b("Owner")
                    ? compound.func_186857_a("Owner")
                    : null;
            if (this.ownerUuid == null) {
                throw new IllegalStateException("Saved Kirin controller is missing its owner UUID.");
            }
            this.npcTargetUuid = compound.func_186855_b("NpcTarget")
                    ? compound.func_186857_a("NpcTarget")
                    : null;
            // Booleans are read with the byte-tag check, so a missing flag throws instead of
            // reading as false.
            this.npcAutoLaunch = readRequiredBoolean(compound, "NpcAutoLaunch");
            this.cooldownFinished = readRequiredBoolean(compound, "CooldownFinished");
            this.finished = readRequiredBoolean(compound, "Finished");

            this.field_70180_af.func_187227_b(OWNER_ID,
                    requireOwnerId(readRequiredInt(compound, "OwnerId")));
            this.field_70180_af.func_187227_b(SLOT, requireSlot(readRequiredInt(compound, "Slot")));
            this.field_70180_af.func_187227_b(REQUIREMENT_ID,
                    requireRequirementId(readRequiredString(compound, "RequirementId")));
            this.field_70180_af.func_187227_b(STATE,
                    requireState(readRequiredInt(compound, "State")));
            this.field_70180_af.func_187227_b(PHASE_START_WORLD_TICK, requireWorldTick(readRequiredInt(compound,
                    "PhaseStartWorldTick")));
            this.field_70180_af.func_187227_b(VISUAL_SEED, requireVisualSeed(readRequiredInt(compound,
                    "VisualSeed")));
            setAnchor(new Vector3d(readRequiredFloat(compound, "AnchorX"),
                    readRequiredFloat(compound, "AnchorY"), readRequiredFloat(compound, "AnchorZ")));
            setStrikePoint(new Vector3d(readRequiredFloat(compound, "StrikeX"),
                    readRequiredFloat(compound, "StrikeY"), readRequiredFloat(compound, "StrikeZ")));
            this.field_70180_af.func_187227_b(IMPACT_RESOLVED,
                    readRequiredBoolean(compound, "ImpactResolved"));
            // Checked last because it depends on both npcAutoLaunch and npcTargetUuid having been
            // read.
            if (this.npcAutoLaunch && this.npcTargetUuid == null) {
                throw new IllegalStateException("Saved NPC Kirin controller is missing its target UUID.");
            }
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            if (this.ownerUuid == null) {
                throw new IllegalStateException("Kirin controller cannot save without an owner UUID.");
            }
            compound.func_186854_a("Owner", this.ownerUuid);
            if (this.npcTargetUuid != null) {
                compound.func_186854_a("NpcTarget", this.npcTargetUuid);
            }
            compound.func_74757_a("NpcAutoLaunch", this.npcAutoLaunch);
            compound.func_74757_a("CooldownFinished", this.cooldownFinished);
            compound.func_74757_a("Finished", this.finished);
            compound.func_74768_a("OwnerId", requireOwnerId(getOwnerEntityId()));
            compound.func_74768_a("Slot", requireSlot(getSlot()));
            compound.func_74778_a("RequirementId", requireRequirementId(getRequirementId()));
            compound.func_74768_a("State", requireState(getAnimationState()));
            compound.func_74768_a("PhaseStartWorldTick",
                    requireWorldTick(this.field_70180_af.func_187225_a(PHASE_START_WORLD_TICK)));
            compound.func_74768_a("VisualSeed", requireVisualSeed(getKirinVisualSeed()));
            Vector3d anchor = requireFiniteVector(getAnchor(), "saved anchor");
            Vector3d strike = requireFiniteVector(getStrikePoint(), "saved strike point");
            // Coordinates are saved as floats, the same precision as the synced values they come
            // from.
            compound.func_74776_a("AnchorX", (float) anchor.field_72450_a);
            compound.func_74776_a("AnchorY", (float) anchor.field_72448_b);
            compound.func_74776_a("AnchorZ", (float) anchor.field_72449_c);
            compound.func_74776_a("StrikeX", (float) strike.field_72450_a);
            compound.func_74776_a("StrikeY", (float) strike.field_72448_b);
            compound.func_74776_a("StrikeZ", (float) strike.field_72449_c);
            compound.func_74757_a("ImpactResolved", hasResolvedImpact());
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Owner id is checked before the UUID; either one being invalid throws.
            buffer.func_150787_b(requireOwnerId(getOwnerEntityId()));
            if (this.ownerUuid == null) {
                throw new IllegalStateException("Kirin spawn data requires an owner UUID.");
            }
            buffer.func_179252_a(this.ownerUuid);
            buffer.func_150787_b(requireSlot(getSlot()));
            buffer.func_211400_a(requireRequirementId(getRequirementId()), REQUIREMENT_ID_PACKET_MAX_LENGTH);
            buffer.func_150787_b(requireState(getAnimationState()));
            buffer.func_150787_b(requireWorldTick(this.field_70180_af
                    .func_187225_a(PHASE_START_WORLD_TICK)));
            // The seed may be any non-zero int, negative ones included, and is written and read as
            // a plain int.
            buffer.writeInt(requireVisualSeed(getKirinVisualSeed()));
            writeVector(buffer, getAnchor(), "spawn anchor");
            writeVector(buffer, getStrikePoint(), "spawn strike point");
            buffer.writeBoolean(hasResolvedImpact());
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            this.field_70180_af.func_187227_b(OWNER_ID, requireOwnerId(buffer.func_150792_a()));
            this.ownerUuid = buffer.func_179253_g();
            this.field_70180_af.func_187227_b(SLOT, requireSlot(buffer.func_150792_a()));
            this.field_70180_af.func_187227_b(REQUIREMENT_ID,
                    requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH)));
            this.field_70180_af.func_187227_b(STATE, requireState(buffer.func_150792_a()));
            this.field_70180_af.func_187227_b(PHASE_START_WORLD_TICK,
                    requireWorldTick(buffer.func_150792_a()));
            this.field_70180_af.func_187227_b(VISUAL_SEED, requireVisualSeed(buffer.readInt()));
            setAnchor(readVector(buffer, "spawn anchor"));
            setStrikePoint(readVector(buffer, "spawn strike point"));
            this.field_70180_af.func_187227_b(IMPACT_RESOLVED, buffer.readBoolean());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Kirin Dragon spawn data");
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses the Forge spawning packet so that writeSpawnData and readSpawnData take part in
            // the spawn.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public AxisAlignedBB func_184177_bl() {
            // The entity's own box is widened by 48, 64 and 48 on each side, so the dragon is
            // still treated as present well beyond its 0.5-block body.
            return func_174813_aQ().func_72314_b(48.0, 64.0, 48.0);
        }

        @Override
        public boolean func_70112_a(double distance) {
            // The argument is compared with 192 squared (36864), so it is treated as a squared
            // distance.
            double renderRange = 192.0;
            return distance < renderRange * renderRange;
        }

        /**
         * Ends an NPC cast when the target is no longer valid or is too far away. 1156 is 34
         * squared, so with a squared-distance measure the target must stay within 34 blocks. Mob
         * casters are also turned toward the target, at up to 45 degrees a tick on both calls.
         */
        private boolean maintainNpcTarget(LivingEntity owner) {
            LivingEntity target = getNpcTarget();
            if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
                    || owner.func_70068_e(target) > 1156.0) {
                return false;
            }
            if (owner instanceof MobEntity) {
                MobEntity mob = (MobEntity) owner;
                mob.func_70625_a(target, 45.0f, 45.0f);
                mob.func_70671_ap().func_75651_a(target, 45.0f, 45.0f);
            }
            return true;
        }

        private LivingEntity getNpcTarget() {
            // Returns null on the client and for player casts. It also returns null when no entity
            // with the UUID is found or that entity is not living.
            if (!(this.field_70170_p instanceof ServerWorld) || this.npcTargetUuid == null) {
                return null;
            }
            Entity target = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
            return target instanceof LivingEntity ? (LivingEntity) target : null;
        }

        /**
         * Always restarts the phase clock, even when the state does not change, because every
         * caller wants elapsed counted from this tick.
         */
        private void setState(int state) {
            this.field_70180_af.func_187227_b(STATE, requireState(state));
            this.field_70180_af.func_187227_b(PHASE_START_WORLD_TICK, currentWorldTick(this.field_70170_p));
        }

        private void setAnchor(Vector3d anchor) {
            // A non-finite component throws here, before any synced value is changed.
            Vector3d checked = requireFiniteVector(anchor, "anchor");
            this.field_70180_af.func_187227_b(ANCHOR_X, (float) checked.field_72450_a);
            this.field_70180_af.func_187227_b(ANCHOR_Y, (float) checked.field_72448_b);
            this.field_70180_af.func_187227_b(ANCHOR_Z, (float) checked.field_72449_c);
        }

        private void setStrikePoint(Vector3d strikePoint) {
            Vector3d checked = requireFiniteVector(strikePoint, "strike point");
            this.field_70180_af.func_187227_b(STRIKE_X, (float) checked.field_72450_a);
            this.field_70180_af.func_187227_b(STRIKE_Y, (float) checked.field_72448_b);
            this.field_70180_af.func_187227_b(STRIKE_Z, (float) checked.field_72449_c);
        }

        private void turnToward(float desiredYaw) {
            // Turns at most 18 degrees a tick toward the wanted yaw.
            this.field_70177_z = KirinMotion.approachDegrees(this.field_70177_z, desiredYaw, 18.0f);
        }

        /**
         * Eases a client-side copy toward the synced position and yaw and keeps the previous
         * sample for partial-tick lerps. The copy snaps straight to the synced values on the first
         * tick or after a jump longer than 12 blocks (144 is 12 squared), so teleports do not
         * produce a long glide.
         */
        private void tickClientPresentation() {
            Vector3d authoritativePosition = func_213303_ch();
            float authoritativeYaw = this.field_70177_z;
            if (!this.presentationInitialized
                    || this.presentationPosition.func_72436_e(authoritativePosition) > 144.0) {
                this.presentationInitialized = true;
                this.previousPresentationPosition = authoritativePosition;
                this.presentationPosition = authoritativePosition;
                this.previousPresentationYaw = authoritativeYaw;
                this.presentationYaw = authoritativeYaw;
                return;
            }
            this.previousPresentationPosition = this.presentationPosition;
            this.previousPresentationYaw = this.presentationYaw;
            this.presentationPosition = KirinMotion.easedStep(this.presentationPosition,
                    authoritativePosition, 0.45, 12.0);
            this.presentationYaw = KirinMotion.easeDegrees(this.presentationYaw, authoritativeYaw, 0.45f);
        }

        /**
         * Yaw from the horizontal offset only. Offsets shorter than 1e-4 blocks fall back to the
         * given yaw. The factor converts radians to degrees: a target straight along +z gives 0,
         * and one along +x gives atan2(-1, 0), which is -90.
         */
        private static float yawToward(Vector3d from, Vector3d to, float fallback) {
            double dx = to.field_72450_a - from.field_72450_a;
            double dz = to.field_72449_c - from.field_72449_c;
            if (dx * dx + dz * dz < 1.0e-8) {
                return fallback;
            }
            return (float) (MathHelper.func_181159_b(-dx, dz) * 57.2957763671875);
        }

        private static boolean isLiveOwner(LivingEntity owner) {
            return owner != null && owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()
                    && owner.field_70170_p != null && !owner.field_70170_p.field_72995_K;
        }

        /**
         * The world tick must fit in the int that PHASE_START_WORLD_TICK stores. A negative value
         * or one above Integer.MAX_VALUE throws instead of wrapping.
         */
        private static int currentWorldTick(World world) {
            long tick = world == null ? 0L : world.func_82737_E();
            if (tick < 0L || tick > Integer.MAX_VALUE) {
                throw new IllegalStateException("Kirin world tick is out of supported bounds: " + tick);
            }
            return (int) tick;
        }

        private static int requireWorldTick(int tick) {
            if (tick < 0) {
                throw new IllegalStateException("Invalid Kirin phase world tick: " + tick);
            }
            return tick;
        }

        private static int requireOwnerId(int ownerId) {
            if (ownerId < 0) {
                throw new IllegalStateException("Invalid Kirin owner id: " + ownerId);
            }
            return ownerId;
        }

        private static int requireSlot(int slot) {
            // Slot 0 is accepted for NPC casts; any other value must be a normal combat slot.
            if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
                throw new IllegalStateException("Invalid Kirin combat slot: " + slot);
            }
            return slot;
        }

        private static int requireState(int state) {
            if (state < STATE_SPAWNING || state > STATE_ATTACKING) {
                throw new IllegalStateException("Invalid Kirin animation state: " + state);
            }
            return state;
        }

        private static int requireVisualSeed(int seed) {
            if (seed == 0) {
                throw new IllegalStateException("Kirin visual seed cannot be zero.");
            }
            return seed;
        }

        private static String requireRequirementId(String requirementId) {
            // Only the single Kirin id is accepted, and only if JutsuRequirementRegistry also
            // knows it.
            if (!"sasuke_uchiha_kirin".equals(requirementId)
                    || JutsuRequirementRegistry.get(requirementId) == null) {
                throw new IllegalStateException("Kirin requires its registered requirement id: "
                        + requirementId);
            }
            return requirementId;
        }

        /**
         * Rejects null as well as NaN or infinite components, so the synced anchor and strike
         * values stay finite.
         */
        private static Vector3d requireFiniteVector(Vector3d vector, String source) {
            if (vector == null || !Double.isFinite(vector.field_72450_a)
                    || !Double.isFinite(vector.field_72448_b)
                    || !Double.isFinite(vector.field_72449_c)) {
                throw new IllegalStateException("Kirin " + source + " must be finite.");
            }
            return vector;
        }

        /**
         * Checks the vector, then writes three floats in x, y, z order; readVector reads them back
         * in that order.
         */
        private static void writeVector(PacketBuffer buffer, Vector3d vector, String source) {
            Vector3d checked = requireFiniteVector(vector, source);
            buffer.writeFloat((float) checked.field_72450_a);
            buffer.writeFloat((float) checked.field_72448_b);
            buffer.writeFloat((float) checked.field_72449_c);
        }

        private static Vector3d readVector(PacketBuffer buffer, String source) {
            return requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(),
                    buffer.readFloat()), source);
        }

        /**
         * Accepts any numeric tag type and returns it as an int.
         */
        private static int readRequiredInt(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
                throw new IllegalStateException("Saved Kirin controller is missing numeric field " + key + ".");
            }
            return compound.func_74762_e(key);
        }

        /**
         * Besides the numeric-tag check, NaN and infinite floats are rejected, so saved vectors
         * are finite before setAnchor or setStrikePoint runs.
         */
        private static float readRequiredFloat(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
                throw new IllegalStateException("Saved Kirin controller is missing numeric field " + key + ".");
            }
            float value = compound.func_74760_g(key);
            if (!Float.isFinite(value)) {
                throw new IllegalStateException("Saved Kirin controller has non-finite field " + key + ".");
            }
            return value;
        }

        private static String readRequiredString(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_STRING)) {
                throw new IllegalStateException("Saved Kirin controller is missing string field " + key + ".");
            }
            return compound.func_74779_i(key);
        }

        private static boolean readRequiredBoolean(CompoundNBT compound, String key) {
            // Requires exactly a byte tag, which is how the write path stores these flags.
            if (!compound.func_150297_b(key, TAG_BYTE)) {
                throw new IllegalStateException("Saved Kirin controller is missing boolean field " + key + ".");
            }
            return compound.func_74767_n(key);
        }
    }
}

/*
 * Defines and registers one entity type: a no-clip, gravity-free controller summoned by a player
 * or an NPC. It waits beside its owner, then follows it, then dives to a strike point where an
 * impact is resolved once per attack. Shared state lives in synchronized data parameters, so
 * clients render from the same owner, state, anchor, strike point and phase start that the server
 * sets. Elapsed phase time is the world's game time minus the stored phase start. A configure
 * method must run before the first server update, and the end paths release the owner's cooldown
 * or active record before removal, guarded by the finished flag.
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

/**
 * Holder for the registered type; the private constructor means it is never instantiated.
 */
public final class KirinProjectiles {
    /**
     * Built once when the class loads; both the normal factory and the custom client factory point
     * at KirinDragonProjectile constructors, so spawn packets build the same class on clients.
     */
    public static final EntityType<KirinDragonProjectile> KIRIN_DRAGON = registerKirinDragon();

    private KirinProjectiles() {}

    @SuppressWarnings("unchecked")
    private static EntityType<KirinDragonProjectile> registerKirinDragon() {
        // The builder result is cast through a wildcard to recover the concrete generic type.
        // Velocity updates are off because position is driven only by explicit setPosition calls
        // each update. A tracking range of 96 matches the 96-block render-distance check further
        // down, and the half-block dimensions are what the render box expands.
        return (EntityType<KirinDragonProjectile>) (EntityType<?>)
                EntityType.Builder.<KirinDragonProjectile>func_220322_a(KirinDragonProjectile::new,
                                EntityClassification.MISC)
                        .setShouldReceiveVelocityUpdates(false)
                        .setTrackingRange(96)
                        .setUpdateInterval(2)
                        .setCustomClientFactory(KirinDragonProjectile::new)
                        .func_220321_a(0.5f,
                                0.5f)
                        .func_206830_a("projectile_kirin_dragon")
                        .setRegistryName("projectile_kirin_dragon");
    }

    /**
     * The server owns the phase logic, and clients only smooth the synced position and yaw for
     * rendering. Every persisted or networked field is validated on both write and read.
     */
    public static class KirinDragonProjectile extends Entity implements IEntityAdditionalSpawnData {
        /**
         * Values of the synced STATE; requireState accepts only 0 through 2, so a new state needs
         * both the range check and the update dispatch extended.
         */
        public static final int STATE_SPAWNING = 0;
        public static final int STATE_FOLLOWING = 1;
        public static final int STATE_ATTACKING = 2;

        /**
         * NBT tag type ids used by the required-field readers; 99 makes the presence check accept
         * any numeric tag type, so an int saved in another numeric form still loads.
         */
        private static final int TAG_ANY_NUMERIC = 99;
        private static final int TAG_BYTE = 1;
        private static final int TAG_STRING = 8;
        /**
         * Shared limit for the requirement id string in spawn data; writer and reader use the same
         * value, so a longer id fails on both sides.
         */
        private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;

        /**
         * Cached network entity id of the owner, -1 until configured; getOwner refreshes it from
         * ownerUuid when it no longer matches.
         */
        private static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.<Integer>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> SLOT =
                EntityDataManager.<Integer>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        private static final DataParameter<String> REQUIREMENT_ID =
                EntityDataManager.<String>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187194_d);
        private static final DataParameter<Integer> STATE =
                EntityDataManager.<Integer>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * Game time at which the current state began, held as an int; currentWorldTick throws
         * rather than truncate once game time passes Integer.MAX_VALUE.
         */
        private static final DataParameter<Integer> PHASE_START_WORLD_TICK =
                EntityDataManager.<Integer>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * Seed handed to the cast helper for visuals; it may be negative but never 0, which
         * requireVisualSeed rejects.
         */
        private static final DataParameter<Integer> VISUAL_SEED =
                EntityDataManager.<Integer>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187192_b);
        /**
         * The anchor is stored as floats and is the origin the strike interpolates from;
         * tickFollowing keeps it equal to the current position.
         */
        private static final DataParameter<Float> ANCHOR_X =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Y =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Z =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        /**
         * Target of the dive; until an attack begins it equals the initial anchor, so saved
         * vectors are always finite.
         */
        private static final DataParameter<Float> STRIKE_X =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> STRIKE_Y =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> STRIKE_Z =
                EntityDataManager.<Float>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187193_c);
        /**
         * Set true just before the impact call so later ticks skip it; beginAttack clears it for
         * each new attack.
         */
        private static final DataParameter<Boolean> IMPACT_RESOLVED =
                EntityDataManager.<Boolean>func_187226_a(KirinDragonProjectile.class, DataSerializers.field_187198_h);

        /**
         * Owner identity that survives entity id changes; it is also sent in spawn data, so
         * isOwnedBy works on clients.
         */
        private UUID ownerUuid;
        private UUID npcTargetUuid;
        /**
         * NPC controllers launch by themselves and need npcTargetUuid; player controllers wait for
         * beginPlayerAttack.
         */
        private boolean npcAutoLaunch;
        /**
         * cooldownFinished makes the player cooldown release happen once; finished makes finish
         * idempotent and changes how removal requests are routed.
         */
        private boolean cooldownFinished;
        private boolean finished;

        /**
         * Client-only smoothing state filled by tickClientPresentation; it is never saved or sent.
         */
        private boolean presentationInitialized;
        private Vector3d previousPresentationPosition = Vector3d.field_186680_a;
        private Vector3d presentationPosition = Vector3d.field_186680_a;
        private float previousPresentationYaw;
        private float presentationYaw;

        /**
         * Factory for spawn packets; the packet payload is applied afterwards through
         * readSpawnData.
         */
        public KirinDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            this(KIRIN_DRAGON, world);
        }

        /**
         * No-clip and no gravity are set here and again on every update.
         */
        public KirinDragonProjectile(EntityType<? extends KirinDragonProjectile> type, World world) {
            super((EntityType<?>) type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
        }

        /**
         * Player path: only a live server player on a normal combat slot is accepted, and anything
         * else throws instead of producing a half-configured controller.
         */
        public void configurePlayer(LivingEntity owner, int slot, String requirementId, int visualSeed) {
            if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || !owner.func_70089_S()) {
                throw new IllegalArgumentException("Player Kirin configuration requires a live server player.");
            }
            if (!ShinobiBuildSystem.isNormalSlot(slot))
                throw new IllegalArgumentException("Player Kirin requires a normal combat slot: " + slot);
            configure(owner, slot, requirementId, visualSeed);
        }

        /**
         * NPC path: the caster and target must both be alive and in the same server world.
         */
        public void configureNpc(LivingEntity owner, LivingEntity target, String requirementId, int visualSeed) {
            if (owner == null || target == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || owner.field_70170_p != target.field_70170_p || !owner.func_70089_S() || !target.func_70089_S())
                throw new IllegalArgumentException(
                        "NPC Kirin configuration requires a live caster and target in one server world.");
            // Slot 0 is the NPC value that requireSlot accepts; the auto-launch flag and target
            // are set after configure succeeds, so a rejected requirement id leaves neither set.
            configure(owner, 0, requirementId, visualSeed);
            npcAutoLaunch = true;
            npcTargetUuid = target.func_110124_au();
        }

        /**
         * Places the dragon at the owner's follow anchor with anchor and strike point both set
         * there. It copies the owner's body yaw into the current and previous yaw so the first
         * frame does not interpolate a spin, and it starts the spawning phase clock last.
         */
        private void configure(LivingEntity owner, int slot, String requirementId, int visualSeed) {
            ownerUuid = owner.func_110124_au();
            field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            field_70180_af.func_187227_b(SLOT, requireSlot(slot));
            field_70180_af.func_187227_b(REQUIREMENT_ID, requireRequirementId(requirementId));
            // A seed of 0 is mapped to 1, since the validators reject 0.
            field_70180_af.func_187227_b(VISUAL_SEED, visualSeed == 0 ? 1 : visualSeed);
            field_70180_af.func_187227_b(IMPACT_RESOLVED, false);
            cooldownFinished = false;
            finished = false;

            Vector3d anchor = KirinCastHelper.getFollowAnchor(owner);
            setAnchor(anchor);
            setStrikePoint(anchor);
            func_70107_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
            field_70177_z = owner.field_70761_aq;
            field_70126_B = field_70177_z;
            setState(STATE_SPAWNING);
        }

        /**
         * Defaults for every synced parameter. The state, slot, seed and requirement id defaults
         * pass their validators, but OWNER_ID -1 fails requireOwnerId, so an unconfigured
         * controller cannot be sent as spawn data.
         */
        @Override
        protected void func_70088_a() {
            field_70180_af.func_187214_a(OWNER_ID, -1);
            field_70180_af.func_187214_a(SLOT, 0);
            field_70180_af.func_187214_a(REQUIREMENT_ID, "sasuke_uchiha_kirin");
            field_70180_af.func_187214_a(STATE, STATE_SPAWNING);
            field_70180_af.func_187214_a(PHASE_START_WORLD_TICK, 0);
            field_70180_af.func_187214_a(VISUAL_SEED, 1);
            field_70180_af.func_187214_a(ANCHOR_X, 0.0f);
            field_70180_af.func_187214_a(ANCHOR_Y, 0.0f);
            field_70180_af.func_187214_a(ANCHOR_Z, 0.0f);
            field_70180_af.func_187214_a(STRIKE_X, 0.0f);
            field_70180_af.func_187214_a(STRIKE_Y, 0.0f);
            field_70180_af.func_187214_a(STRIKE_Z, 0.0f);
            field_70180_af.func_187214_a(IMPACT_RESOLVED, false);
        }

        @Override
        public void func_70071_h_() {
            // Motion is zeroed on every update because position comes only from setPosition;
            // clients stop after advancing their smoothing.
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.func_213317_d(Vector3d.field_186680_a);
            if (field_70170_p.field_72995_K) {
                tickClientPresentation();
                return;
            }

            // The controller ends as soon as the owner is missing, dead, a spectator, rooted or
            // silenced, and it never waits for the owner to recover.
            LivingEntity owner = getOwner();
            if (!isLiveOwner(owner)) {
                finish(owner);
                return;
            }
            if (CombatControlStatusSystem.isMovementRooted(owner)
                    || CombatControlStatusSystem.isJutsuSilenced(owner)) {
                finish(owner);
                return;
            }

            int state = getAnimationState();
            // Truncated to whole ticks with partial 0, since the server has no frame fraction.
            int elapsed = (int) getPhaseElapsedTicks(0.0f);
            // During spawning an NPC target is rechecked every update, so a target that dies or
            // strays past 34 blocks cancels before launch. At 130 ticks the state changes and one
            // follow step runs in the same update. For example, a spawn at game time 1000 starts
            // following at 1130, and with no attack it ends at 1730.
            if (state == STATE_SPAWNING) {
                if (npcAutoLaunch && !maintainNpcTarget(owner)) {
                    finish(owner);
                    return;
                }
                if (elapsed >= 130) {
                    setState(STATE_FOLLOWING);
                    tickFollowing(owner);
                }
                return;
            }

            if (state == STATE_FOLLOWING) {
                // A follow phase that reaches 600 ticks without an attack ends the controller.
                if (elapsed >= 600) {
                    finish(owner);
                    return;
                }
                tickFollowing(owner);
                // NPC casters attack on the first following update; a missing target, no supported
                // point at the target, or a rejected strike point ends the controller instead of
                // retrying.
                if (npcAutoLaunch) {
                    LivingEntity target = getNpcTarget();
                    Vector3d strikePoint = target == null ? null : KirinCastHelper.findSupportedTargetPoint(
                            (ServerWorld) field_70170_p, target);
                    if (strikePoint == null || !beginAttack(owner, strikePoint))
                        finish(owner);
                }
                return;
            }

            // Any other state value runs the attack; the validators keep STATE within 0..2, so
            // that value is STATE_ATTACKING.
            tickAttacking(owner, elapsed);
        }

        /**
         * Turns toward the owner's body yaw first, then computes the follow anchor from the
         * dragon's new yaw and eases toward it. The anchor is updated to the new position so a
         * later attack starts from where the dragon is.
         */
        private void tickFollowing(LivingEntity owner) {
            turnToward(owner.field_70761_aq);
            Vector3d desired = KirinCastHelper.getFollowAnchor(owner, field_70177_z);
            Vector3d next = KirinMotion.easedCappedStep(func_213303_ch(), desired,
                    0.3,
                    0.75,
                    12.0);
            func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
            setAnchor(next);
        }

        /**
         * The attack timeline counts ticks since the attack began. Ticks 0 to 36 ease toward the
         * owner's overhead anchor, tick 37 re-anchors, and ticks 37 to 39 smoothstep toward the
         * strike point. From tick 40 the dragon is pinned to the strike point, the impact resolves
         * once, and tick 80 ends the controller.
         */
        private void tickAttacking(LivingEntity owner, int elapsed) {
            Vector3d strike = getStrikePoint();
            turnToward(yawToward(func_213303_ch(), strike, field_70177_z));
            if (elapsed < 37) {
                Vector3d overhead = KirinCastHelper.getOverheadAnchor(owner);
                Vector3d next = KirinMotion.easedCappedStep(func_213303_ch(), overhead,
                        0.3,
                        0.75,
                        12.0);
                func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
                setAnchor(next);
            } else {
                if (elapsed == 37) {
                    // Re-anchor at the current position so the strike interpolates from where the dragon is.
                    setAnchor(func_213303_ch());
                }
                // For elapsed 38 the progress is (38 - 37) / 3, about 0.33; elapsed 40 takes the
                // else branch, so the smoothstep never sees a progress of 1.
                if (elapsed < 40) {
                    double progress = (elapsed - 37) / 3.0;
                    Vector3d next = KirinMotion.smoothstep(getAnchor(), strike, progress);
                    func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
                } else {
                    func_70107_b(strike.field_72450_a, strike.field_72448_b, strike.field_72449_c);
                }
            }

            // The flag is set before resolveImpact, so later ticks skip the impact even if the
            // call throws; a controller loaded with ImpactResolved true never repeats it.
            if (elapsed >= 40 && !hasResolvedImpact()) {
                field_70180_af.func_187227_b(IMPACT_RESOLVED, true);
                KirinCastHelper.resolveImpact((ServerWorld) field_70170_p, owner, getStrikePoint(),
                        getKirinVisualSeed(), this);
            }
            if (elapsed >= 80)
                finish(owner);
        }

        /**
         * Only the owning player of a following controller, on the server, can launch it. A
         * missing player strike point or a rejected one returns false and leaves the dragon
         * following.
         */
        public boolean beginPlayerAttack(ServerPlayerEntity owner) {
            if (owner == null || field_70170_p.field_72995_K || getAnimationState() != STATE_FOLLOWING
                    || !isOwnedBy(owner))
                return false;
            Vector3d strikePoint = KirinCastHelper.findPlayerStrikePoint(owner);
            return strikePoint != null && beginAttack(owner, strikePoint);
        }

        /**
         * Rechecks that the owner is alive and the state is following, and validates the strike
         * point against the server world. It then re-anchors at the current position and restarts
         * the phase clock through setState, so attack elapsed starts at 0. onAttackStarted runs
         * last, after every synced field describes the attack.
         */
        private boolean beginAttack(LivingEntity owner, Vector3d strikePoint) {
            if (owner == null || !isLiveOwner(owner) || getAnimationState() != STATE_FOLLOWING
                    || !KirinCastHelper.isValidStrikePoint((ServerWorld) field_70170_p, strikePoint))
                return false;
            setAnchor(func_213303_ch());
            setStrikePoint(strikePoint);
            field_70180_af.func_187227_b(IMPACT_RESOLVED, false);
            setState(STATE_ATTACKING);
            turnToward(yawToward(func_213303_ch(), strikePoint, field_70177_z));
            KirinCastHelper.onAttackStarted((ServerWorld) field_70170_p, owner, strikePoint, getKirinVisualSeed());
            return true;
        }

        /**
         * Returns false for a finished controller or a non-owner, so repeated cancels do nothing.
         */
        public boolean cancel(LivingEntity owner) {
            if (finished || owner == null || !isOwnedBy(owner))
                return false;
            finish(owner);
            return true;
        }

        /**
         * Removes the controller for an owner that was transferred to a new player object, finishing
         * its cooldown first.
         */
        public boolean cancelAfterOwnerTransfer(ServerPlayerEntity owner) {
            if (finished || owner == null || !isOwnedBy(owner))
                return false;
            // The cooldown is released against the new player object passed in. Calling the parent
            // removal directly skips the override, which would otherwise resolve the owner again
            // through getOwner.
            finishCooldown(owner);
            finished = true;
            super.func_70106_y();
            return true;
        }

        /**
         * A second call only makes sure the entity is removed. The first call sets finished before
         * releasing the cooldown, so any removal request made during that release goes straight to
         * the parent removal instead of re-entering finish.
         */
        private void finish(LivingEntity owner) {
            if (finished) {
                if (!field_70128_L)
                    super.func_70106_y();
                return;
            }
            finished = true;
            finishCooldown(owner);
            super.func_70106_y();
        }

        /**
         * A player owner gets finishPlayerController only once, tracked by cooldownFinished; a
         * later call for a player, or any call for a non-player owner, falls through to
         * clearActive. A null owner, such as one that can no longer be found, releases nothing.
         */
        private void finishCooldown(LivingEntity owner) {
            if (!cooldownFinished && owner instanceof ServerPlayerEntity) {
                cooldownFinished = true;
                KirinCastHelper.finishPlayerController((ServerPlayerEntity) owner, this);
            } else if (owner != null) {
                KirinCastHelper.clearActive(owner, this);
            }
        }

        @Override
        public void func_70106_y() {
            // Removal requests from elsewhere on the server still release the owner's cooldown
            // through finish; clients and already-finished controllers go straight to the parent
            // removal.
            if (!field_70170_p.field_72995_K && !finished) {
                finish(getOwner());
                return;
            }
            super.func_70106_y();
        }

        public int getOwnerEntityId() {
            return field_70180_af.func_187225_a(OWNER_ID);
        }

        public int getSlot() {
            return field_70180_af.func_187225_a(SLOT);
        }

        public String getRequirementId() {
            return field_70180_af.func_187225_a(REQUIREMENT_ID);
        }

        public int getAnimationState() {
            return field_70180_af.func_187225_a(STATE);
        }

        /** Ticks since the current phase started, measured from the synchronized world tick. */
        public float getPhaseElapsedTicks(float partialTicks) {
            // A null world counts as tick 0, and the max clamps negatives: a phase start of 500
            // read at game time 480 gives 0 rather than -20.
            long now = field_70170_p == null ? 0 : field_70170_p.func_82737_E();
            int start = field_70180_af.func_187225_a(PHASE_START_WORLD_TICK);
            return Math.max(0.0f, now - start + partialTicks);
        }

        public int getKirinVisualSeed() {
            return field_70180_af.func_187225_a(VISUAL_SEED);
        }

        public boolean hasResolvedImpact() {
            return field_70180_af.func_187225_a(IMPACT_RESOLVED);
        }

        /**
         * Rebuilt from three synced floats on each call, so values carry float precision only.
         */
        public Vector3d getAnchor() {
            return new Vector3d(field_70180_af.func_187225_a(ANCHOR_X), field_70180_af.func_187225_a(ANCHOR_Y),
                    field_70180_af.func_187225_a(ANCHOR_Z));
        }

        public Vector3d getStrikePoint() {
            return new Vector3d(field_70180_af.func_187225_a(STRIKE_X), field_70180_af.func_187225_a(STRIKE_Y),
                    field_70180_af.func_187225_a(STRIKE_Z));
        }

        /**
         * On a client with smoothing ready, it interpolates between the last two smoothed
         * positions; otherwise it interpolates the entity's previous and current positions. While
         * attacking on a client, the result goes through attackPresentationPosition with the
         * fractional phase time and the same 37 and 40 tick bounds as tickAttacking, so frames
         * between server updates follow the strike timing.
         */
        public Vector3d getPresentationPosition(float partialTicks) {
            float partial = MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
            Vector3d presentation;
            if (field_70170_p != null && field_70170_p.field_72995_K && presentationInitialized)
                presentation = KirinMotion.lerp(previousPresentationPosition, presentationPosition, partial);
            else
                presentation = new Vector3d(MathHelper.func_219803_d(partial, field_70142_S, func_226277_ct_()),
                        MathHelper.func_219803_d(partial, field_70137_T, func_226278_cu_()),
                        MathHelper.func_219803_d(partial, field_70136_U, func_226281_cx_()));
            if (field_70170_p != null && field_70170_p.field_72995_K && getAnimationState() == STATE_ATTACKING)
                return KirinMotion.attackPresentationPosition(presentation, getAnchor(), getStrikePoint(),
                        getPhaseElapsedTicks(partial), 37,
                        40);
            return presentation;
        }

        /**
         * Uses the smoothed yaw pair on an initialized client and the entity's previous and
         * current yaw otherwise; partial ticks are clamped to 0..1.
         */
        public float getPresentationYaw(float partialTicks) {
            float partial = MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
            if (field_70170_p != null && field_70170_p.field_72995_K && presentationInitialized)
                return KirinMotion.interpolateDegrees(previousPresentationYaw, presentationYaw, partial);
            return KirinMotion.interpolateDegrees(field_70126_B, field_70177_z, partial);
        }

        public boolean isOwnedBy(LivingEntity owner) {
            // Compares UUIDs rather than entity ids, so ownership holds for an owner object
            // re-created with a new id.
            return owner != null && ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
        }

        public boolean isFinished() {
            // True once finish ran or the entity is already removed, whichever comes first.
            return finished || field_70128_L;
        }

        /**
         * The cached id is tried first and accepted only if that entity's UUID still matches,
         * since ids can be reused. On the server a UUID lookup follows and writes the found id
         * back into OWNER_ID, so clients track a re-created owner. Clients have no fallback and
         * return null when the id misses.
         */
        public LivingEntity getOwner() {
            if (ownerUuid == null || field_70170_p == null)
                return null;
            int ownerId = getOwnerEntityId();
            Entity byId = ownerId < 0 ? null : field_70170_p.func_73045_a(ownerId);
            if (byId instanceof LivingEntity && ownerUuid.equals(byId.func_110124_au()))
                return (LivingEntity) byId;
            if (field_70170_p instanceof ServerWorld) {
                Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // Loading is strict: each missing or wrongly typed field throws instead of falling
            // back to a default. Synced values pass the same validators as the live setters,
            // including the single accepted requirement id.
            ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
            if (ownerUuid == null)
                throw new IllegalStateException("Saved Kirin controller is missing its owner UUID.");
            npcTargetUuid = compound.func_186855_b("NpcTarget") ? compound.func_186857_a("NpcTarget") : null;
            npcAutoLaunch = readRequiredBoolean(compound, "NpcAutoLaunch");
            cooldownFinished = readRequiredBoolean(compound, "CooldownFinished");
            finished = readRequiredBoolean(compound, "Finished");
            field_70180_af.func_187227_b(OWNER_ID, requireOwnerId(readRequiredInt(compound, "OwnerId")));
            field_70180_af.func_187227_b(SLOT, requireSlot(readRequiredInt(compound, "Slot")));
            field_70180_af.func_187227_b(REQUIREMENT_ID,
                    requireRequirementId(readRequiredString(compound, "RequirementId")));
            field_70180_af.func_187227_b(STATE, requireState(readRequiredInt(compound, "State")));
            field_70180_af.func_187227_b(PHASE_START_WORLD_TICK,
                    requireWorldTick(readRequiredInt(compound, "PhaseStartWorldTick")));
            field_70180_af.func_187227_b(VISUAL_SEED, requireVisualSeed(readRequiredInt(compound, "VisualSeed")));
            setAnchor(new Vector3d(readRequiredFloat(compound, "AnchorX"), readRequiredFloat(compound, "AnchorY"),
                    readRequiredFloat(compound, "AnchorZ")));
            setStrikePoint(new Vector3d(readRequiredFloat(compound, "StrikeX"), readRequiredFloat(compound, "StrikeY"),
                    readRequiredFloat(compound, "StrikeZ")));
            field_70180_af.func_187227_b(IMPACT_RESOLVED, readRequiredBoolean(compound, "ImpactResolved"));
            // An auto-launching NPC controller is unusable without its target, so that combination
            // is rejected after all fields are read.
            if (npcAutoLaunch && npcTargetUuid == null)
                throw new IllegalStateException("Saved NPC Kirin controller is missing its target UUID.");
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            // Uses the same keys the loader reads and validates every value first, so saving fails
            // early on values the loader would reject. NpcTarget is written only when set,
            // matching the loader's optional read.
            if (ownerUuid == null)
                throw new IllegalStateException("Kirin controller cannot save without an owner UUID.");
            compound.func_186854_a("Owner", ownerUuid);
            if (npcTargetUuid != null)
                compound.func_186854_a("NpcTarget", npcTargetUuid);
            compound.func_74757_a("NpcAutoLaunch", npcAutoLaunch);
            compound.func_74757_a("CooldownFinished", cooldownFinished);
            compound.func_74757_a("Finished", finished);
            compound.func_74768_a("OwnerId", requireOwnerId(getOwnerEntityId()));
            compound.func_74768_a("Slot", requireSlot(getSlot()));
            compound.func_74778_a("RequirementId", requireRequirementId(getRequirementId()));
            compound.func_74768_a("State", requireState(getAnimationState()));
            compound.func_74768_a("PhaseStartWorldTick",
                    requireWorldTick(field_70180_af.func_187225_a(PHASE_START_WORLD_TICK)));
            compound.func_74768_a("VisualSeed", requireVisualSeed(getKirinVisualSeed()));
            Vector3d anchor = requireFiniteVector(getAnchor(), "saved anchor");
            Vector3d strike = requireFiniteVector(getStrikePoint(), "saved strike point");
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
            // Field order must match readSpawnData exactly. Id, slot, state and phase tick are
            // variable-length ints, the seed is a fixed four-byte int, and the vectors are three
            // floats each.
            buffer.func_150787_b(requireOwnerId(getOwnerEntityId()));
            if (ownerUuid == null)
                throw new IllegalStateException("Kirin spawn data requires an owner UUID.");
            buffer.func_179252_a(ownerUuid);
            buffer.func_150787_b(requireSlot(getSlot()));
            buffer.func_211400_a(requireRequirementId(getRequirementId()), REQUIREMENT_ID_PACKET_MAX_LENGTH);
            buffer.func_150787_b(requireState(getAnimationState()));
            buffer.func_150787_b(requireWorldTick(field_70180_af.func_187225_a(PHASE_START_WORLD_TICK)));
            buffer.writeInt(requireVisualSeed(getKirinVisualSeed()));
            writeVector(buffer, getAnchor(), "spawn anchor");
            writeVector(buffer, getStrikePoint(), "spawn strike point");
            buffer.writeBoolean(hasResolvedImpact());
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // Reads in writeSpawnData order and validates each value, then rejects leftover bytes,
            // so a change to either side must be mirrored on the other.
            field_70180_af.func_187227_b(OWNER_ID, requireOwnerId(buffer.func_150792_a()));
            ownerUuid = buffer.func_179253_g();
            field_70180_af.func_187227_b(SLOT, requireSlot(buffer.func_150792_a()));
            field_70180_af.func_187227_b(REQUIREMENT_ID,
                    requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH)));
            field_70180_af.func_187227_b(STATE, requireState(buffer.func_150792_a()));
            field_70180_af.func_187227_b(PHASE_START_WORLD_TICK, requireWorldTick(buffer.func_150792_a()));
            field_70180_af.func_187227_b(VISUAL_SEED, requireVisualSeed(buffer.readInt()));
            setAnchor(readVector(buffer, "spawn anchor"));
            setStrikePoint(readVector(buffer, "spawn strike point"));
            field_70180_af.func_187227_b(IMPACT_RESOLVED, buffer.readBoolean());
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
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public AxisAlignedBB func_184177_bl() {
            return func_174813_aQ().func_72314_b(48.0D, 64.0D, 48.0D);
        }

        @Override
        public boolean func_70112_a(double distance) {
            return distance < 96.0D * 96.0D;
        }

        /**
         * Fails when ChidoriTechniqueSupport rejects the target or it is farther than 34 blocks
         * (squared 1156). A mob caster is also turned to face the target, and its look controller
         * is set, with 45 degree limits each update.
         */
        private boolean maintainNpcTarget(LivingEntity owner) {
            LivingEntity target = getNpcTarget();
            if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
                    || owner.func_70068_e(target) > 34.0D * 34.0D)
                return false;
            if (owner instanceof MobEntity) {
                MobEntity mob = (MobEntity) owner;
                mob.func_70625_a(target, 45.0F, 45.0F);
                mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
            }
            return true;
        }

        /**
         * Server only; returns null on clients, without a stored target, or when the UUID resolves
         * to no living entity.
         */
        private LivingEntity getNpcTarget() {
            if (!(field_70170_p instanceof ServerWorld) || npcTargetUuid == null)
                return null;
            Entity target = ((ServerWorld) field_70170_p).func_217461_a(npcTargetUuid);
            return target instanceof LivingEntity ? (LivingEntity) target : null;
        }

        /**
         * Every state change also restarts the phase clock, so elapsed ticks always count from the
         * latest transition.
         */
        private void setState(int state) {
            field_70180_af.func_187227_b(STATE, requireState(state));
            field_70180_af.func_187227_b(PHASE_START_WORLD_TICK, currentWorldTick(field_70170_p));
        }

        /**
         * Rejects non-finite input before narrowing to floats, so NaN never reaches synced data or
         * saves.
         */
        private void setAnchor(Vector3d anchor) {
            Vector3d checked = requireFiniteVector(anchor, "anchor");
            field_70180_af.func_187227_b(ANCHOR_X, (float) checked.field_72450_a);
            field_70180_af.func_187227_b(ANCHOR_Y, (float) checked.field_72448_b);
            field_70180_af.func_187227_b(ANCHOR_Z, (float) checked.field_72449_c);
        }

        private void setStrikePoint(Vector3d strikePoint) {
            Vector3d checked = requireFiniteVector(strikePoint, "strike point");
            field_70180_af.func_187227_b(STRIKE_X, (float) checked.field_72450_a);
            field_70180_af.func_187227_b(STRIKE_Y, (float) checked.field_72448_b);
            field_70180_af.func_187227_b(STRIKE_Z, (float) checked.field_72449_c);
        }

        /**
         * Delegates to approachDegrees with a step of 18, which tickFollowing, tickAttacking and
         * beginAttack all share.
         */
        private void turnToward(float desiredYaw) {
            field_70177_z = KirinMotion.approachDegrees(field_70177_z, desiredYaw,
                    18.0F);
        }

        /**
         * Snaps to the synced values on first use or when the smoothed position lags by more than
         * 12 blocks (squared 144), for example after a teleport. Otherwise it moves the current
         * values into the previous ones and eases toward the synced position and yaw, giving the
         * presentation getters a pair to interpolate each frame.
         */
        private void tickClientPresentation() {
            Vector3d authoritativePosition = func_213303_ch();
            float authoritativeYaw = field_70177_z;
            if (!presentationInitialized || presentationPosition.func_72436_e(authoritativePosition) > 12.0D * 12.0D) {
                presentationInitialized = true;
                previousPresentationPosition = authoritativePosition;
                presentationPosition = authoritativePosition;
                previousPresentationYaw = authoritativeYaw;
                presentationYaw = authoritativeYaw;
                return;
            }
            previousPresentationPosition = presentationPosition;
            previousPresentationYaw = presentationYaw;
            // Ease the rendered position and yaw toward the synced values.
            presentationPosition = KirinMotion.easedStep(presentationPosition, authoritativePosition,
                    0.45, 12.0);
            presentationYaw = KirinMotion.easeDegrees(presentationYaw, authoritativeYaw,
                    0.45F);
        }

        /**
         * Horizontal yaw from atan2(-dx, dz), turned into degrees: a target one block toward +x
         * gives atan2(-1, 0), that is -90. When the points are within 1e-4 blocks horizontally
         * (squared below 1e-8), as in a vertical dive, the fallback yaw is kept instead of an
         * undefined direction.
         */
        private static float yawToward(Vector3d from, Vector3d to, float fallback) {
            double dx = to.field_72450_a - from.field_72450_a;
            double dz = to.field_72449_c - from.field_72449_c;
            if (dx * dx + dz * dz < 1.0E-8)
                return fallback;
            return (float) (MathHelper.func_181159_b(-dx, dz) * 57.2957763671875);
        }

        private static boolean isLiveOwner(LivingEntity owner) {
            // Requires a server-side owner; a client-side entity always fails, which ends any
            // controller whose owner lookup returns one.
            return owner != null && owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()
                    && owner.field_70170_p != null && !owner.field_70170_p.field_72995_K;
        }

        /**
         * Phase ticks are stored as ints, so game time outside 0..Integer.MAX_VALUE throws rather
         * than wrap to a negative start.
         */
        private static int currentWorldTick(World world) {
            long tick = world == null ? 0L : world.func_82737_E();
            if (tick < 0L || tick > Integer.MAX_VALUE)
                throw new IllegalStateException("Kirin world tick is out of supported bounds: " + tick);
            return (int) tick;
        }

        private static int requireWorldTick(int tick) {
            if (tick < 0)
                throw new IllegalStateException("Invalid Kirin phase world tick: " + tick);
            return tick;
        }

        private static int requireOwnerId(int ownerId) {
            if (ownerId < 0)
                throw new IllegalStateException("Invalid Kirin owner id: " + ownerId);
            return ownerId;
        }

        /**
         * Slot 0 is accepted as the NPC value; every other slot must be a normal combat slot.
         */
        private static int requireSlot(int slot) {
            if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
                throw new IllegalStateException("Invalid Kirin combat slot: " + slot);
            return slot;
        }

        private static int requireState(int state) {
            if (state < STATE_SPAWNING || state > STATE_ATTACKING)
                throw new IllegalStateException("Invalid Kirin animation state: " + state);
            return state;
        }

        /**
         * Rejects only 0; any other int, including negatives, is a valid seed.
         */
        private static int requireVisualSeed(int seed) {
            if (seed == 0)
                throw new IllegalStateException("Kirin visual seed cannot be zero.");
            return seed;
        }

        /**
         * Accepts exactly one id, and only while the registry still resolves it; anything else,
         * including null, throws.
         */
        private static String requireRequirementId(String requirementId) {
            if (!"sasuke_uchiha_kirin".equals(requirementId)
                    || JutsuRequirementRegistry.get(requirementId) == null)
                throw new IllegalStateException("Kirin requires its registered requirement id: " + requirementId);
            return requirementId;
        }

        /**
         * Null or any NaN or infinite component throws, naming the source in the message.
         */
        private static Vector3d requireFiniteVector(Vector3d vector, String source) {
            if (vector == null || !Double.isFinite(vector.field_72450_a)
                    || !Double.isFinite(vector.field_72448_b)
                    || !Double.isFinite(vector.field_72449_c))
                throw new IllegalStateException("Kirin " + source + " must be finite.");
            return vector;
        }

        private static void writeVector(PacketBuffer buffer, Vector3d vector, String source) {
            Vector3d checked = requireFiniteVector(vector, source);
            buffer.writeFloat((float) checked.field_72450_a);
            buffer.writeFloat((float) checked.field_72448_b);
            buffer.writeFloat((float) checked.field_72449_c);
        }

        private static Vector3d readVector(PacketBuffer buffer, String source) {
            return requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                    source);
        }

        private static int readRequiredInt(CompoundNBT compound, String key) {
            // The type-99 presence check lets any numeric tag through, and the value is then read
            // as an int.
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
                throw new IllegalStateException("Saved Kirin controller is missing numeric field " + key + ".");
            return compound.func_74762_e(key);
        }

        private static float readRequiredFloat(CompoundNBT compound, String key) {
            // Besides the presence check, a NaN or infinite stored value is rejected here rather
            // than later in setAnchor or setStrikePoint.
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
                throw new IllegalStateException("Saved Kirin controller is missing numeric field " + key + ".");
            float value = compound.func_74760_g(key);
            if (!Float.isFinite(value))
                throw new IllegalStateException("Saved Kirin controller has non-finite field " + key + ".");
            return value;
        }

        private static String readRequiredString(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_STRING))
                throw new IllegalStateException("Saved Kirin controller is missing string field " + key + ".");
            return compound.func_74779_i(key);
        }

        private static boolean readRequiredBoolean(CompoundNBT compound, String key) {
            // Booleans are saved as byte tags, so only a byte tag counts as present.
            if (!compound.func_150297_b(key, TAG_BYTE))
                throw new IllegalStateException("Saved Kirin controller is missing boolean field " + key + ".");
            return compound.func_74767_n(key);
        }
    }
}

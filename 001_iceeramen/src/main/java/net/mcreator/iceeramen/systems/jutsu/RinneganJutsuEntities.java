/*
 * Runs two jutsu effects as entities driven on the server. The first drags one living target to a
 * spot in front of its owner and then pins it there; the second is a growing spherical shell that
 * damages targets and knocks them away from its centre. Each entity finds its owner, and the pull
 * also its target, from a synced numeric id that must match a stored UUID, with a UUID lookup on
 * the server as the fallback. Every server update re-checks the owner's standing through
 * RinneganJutsuCastHelper and ends the effect when that check fails. Shared static helpers test
 * where an entity can be placed, whether blocks are loaded and whether a ray is blocked. Strict
 * validators guard every value read from or written to saved NBT and spawn packets, and throw
 * IllegalStateException on anything out of range.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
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
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public final class RinneganJutsuEntities extends IceeramenModElements.ModElement {
    /**
     * Saved into NBT as SchemaVersion. requireSavedDataSchema rejects any other value, so a change
     * to the saved layout needs a new number here.
     */
    private static final int SAVED_DATA_SCHEMA_VERSION = 1;
    /**
     * Sent as the first byte of both spawn payloads, and readers reject any other value.
     */
    private static final int SPAWN_DATA_VERSION = 1;
    /**
     * Tag id passed to the NBT contains check so that any numeric tag type is accepted for ints
     * and for vector components.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_LIST = 9;
    /**
     * Limit on the absolute value of each vector component that requirePacketVector accepts. It
     * applies to anchors and origins that are saved, sent or received.
     */
    private static final double MAX_PACKET_COORDINATE = 30_000_000.0D;
    /**
     * Largest number of block cells isBoundingBoxLoaded will scan. A larger box fails at once and
     * is not scanned.
     */
    private static final int MAX_SAFE_POSITION_BLOCKS = 512;

    /**
     * Stored as a class name string and handed to ClientOnlyExecutor together with a method name.
     */
    private static final String CLIENT_RENDERER =
            "net.mcreator.iceeramen.entity.renderer.RinneganJutsuEntityRenderer";
    /**
     * Limit on pull steps. After this many steps without reaching the anchor, the target is
     * released and the entity ends. It is also the upper bound for saved and synced phase ticks
     * while pulling.
     */
    public static final int UNIVERSAL_PULL_MAX_PULL_TICKS = 20;
    /**
     * Length of the hold phase, and also the upper bound for saved and synced phase ticks while
     * holding.
     */
    public static final int UNIVERSAL_PULL_HOLD_TICKS = 60;
    public static final double UNIVERSAL_PULL_ANCHOR_DISTANCE = 2.5D;
    /**
     * The pull switches to holding once the target's position is within this distance of the
     * anchor.
     */
    public static final double UNIVERSAL_PULL_ARRIVAL_DISTANCE = 0.55D;
    /**
     * Step length is min(distance, min(MAX_SPEED, BASE + distance * ACCELERATION)). At 3.0 blocks
     * this gives 0.5 + 1.26 = 1.76. At 10 blocks it gives 4.7, capped to 2.10. At 0.8 blocks it
     * gives 0.836, clipped to the remaining 0.8, so the step lands exactly on the anchor.
     */
    public static final double UNIVERSAL_PULL_BASE_SPEED = 0.50D;
    public static final double UNIVERSAL_PULL_DISTANCE_ACCELERATION = 0.42D;
    public static final double UNIVERSAL_PULL_MAX_SPEED = 2.10D;
    /**
     * Limits only the y part of each step, after the speed cap, so a steep path covers less than
     * the computed speed.
     */
    public static final double UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT = 1.60D;
    /**
     * Grid of candidate anchors, searched in array order by resolveUniversalPullAnchor. It holds 5
     * forward distances, 5 lateral offsets and 7 vertical offsets, 175 candidates in all, and each
     * array starts at its central value and steps outward.
     */
    private static final double[] UNIVERSAL_PULL_ANCHOR_FORWARD_DISTANCES =
            {2.50D, 3.00D, 2.00D, 3.50D, 1.50D};
    private static final double[] UNIVERSAL_PULL_ANCHOR_LATERAL_OFFSETS =
            {0.0D, 0.75D, -0.75D, 1.25D, -1.25D};
    private static final double[] UNIVERSAL_PULL_ANCHOR_VERTICAL_OFFSETS =
            {0.0D, 0.50D, -0.50D, 1.00D, -1.00D, 1.50D, -1.50D};

    /**
     * Expansion length. The shell radius grows by 36 / 20 = 1.8 blocks per update and reaches the
     * full 36.
     */
    public static final int ALMIGHTY_PUSH_DURATION_TICKS = 20;
    /**
     * Updates after the expansion during which getFade drops to zero. The server ends the push at
     * 20 + 14 = 34 elapsed, which is also the largest valid saved or synced elapsed value.
     */
    public static final int ALMIGHTY_PUSH_FADE_TICKS = 14;
    public static final double ALMIGHTY_PUSH_RADIUS = 36.0D;
    /**
     * Most distinct targets one push records. Once the set holds this many, further targets are
     * skipped, and a saved list longer than this is rejected.
     */
    public static final int MAX_PUSH_HITS = 128;

    /**
     * Pull entity type. The custom client factory sends spawn messages to the packet constructor,
     * which only delegates to the type constructor. Both types use the same builder settings apart
     * from their names.
     */
    public static final EntityType<UniversalPullEntity> UNIVERSAL_PULL = (EntityType<UniversalPullEntity>)
            EntityType.Builder.<UniversalPullEntity>func_220322_a(UniversalPullEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(96)
                    .setUpdateInterval(3)
                    .setCustomClientFactory(UniversalPullEntity::new)
                    .func_220321_a(0.2F, 0.2F)
                    .func_206830_a("rinnegan_universal_pull")
                    .setRegistryName("rinnegan_universal_pull");

    public static final EntityType<AlmightyPushEntity> ALMIGHTY_PUSH = (EntityType<AlmightyPushEntity>)
            EntityType.Builder.<AlmightyPushEntity>func_220322_a(AlmightyPushEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(96)
                    .setUpdateInterval(3)
                    .setCustomClientFactory(AlmightyPushEntity::new)
                    .func_220321_a(0.2F, 0.2F)
                    .func_206830_a("rinnegan_almighty_push")
                    .setRegistryName("rinnegan_almighty_push");

    public RinneganJutsuEntities(IceeramenModElements instance) {
        super(instance, 2010);
        // Asks for the client renderer to be registered by class name through ClientOnlyExecutor,
        // as soon as the element is constructed.
        ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
    }

    @Override
    public void initElements() {
        // Suppliers are added, not the types themselves. Each returns one of the static types
        // built above.
        elements.entities.add((Supplier<EntityType<?>>) () -> UNIVERSAL_PULL);
        elements.entities.add((Supplier<EntityType<?>>) () -> ALMIGHTY_PUSH);
    }

    /**
     * A target must pass both the shared Chidori targeting rule and CombatControlStatusSystem's
     * control check. The pull applies this in configure and on every update, and the push uses it
     * as its entity query filter.
     */
    public static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        return ChidoriTechniqueSupport.isValidTarget(owner, target)
                && CombatControlStatusSystem.canApplyControlFrom(owner, target);
    }

    /**
     * Casts a block ray that uses collider shapes and ignores fluids. It returns true when nothing
     * is hit, and false when the world or either end point is null.
     */
    static boolean hasLineOfEffect(World world, Entity source, Vector3d from, Vector3d to) {
        if (world == null || from == null || to == null) {
            return false;
        }
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
                from,
                to,
                RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE,
                source));
        return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS;
    }

    /**
     * Tests whether the target could be placed with its position at the given point. The point
     * must be finite, and its block must pass both world checks. The target's current box, shifted
     * to that point, must lie fully inside the world border, cover only cells that
     * isBoundingBoxLoaded accepts, and pass func_226665_a__. It is used for anchors, for each pull
     * step and for hold snapping.
     */
    static boolean isSafePosition(LivingEntity target, Vector3d position) {
        if (target == null || position == null || target.field_70170_p == null
                || !ChidoriTechniqueSupport.isFinite(position)) {
            return false;
        }
        BlockPos block = new BlockPos(position);
        if (!target.field_70170_p.func_175723_af().func_177746_a(block)
                || !target.field_70170_p.func_175667_e(block)) {
            return false;
        }
        // Keeps the box's shape and shifts it by the point minus the target's
        // func_226277_ct_/func_226278_cu_/func_226281_cx_ values. A target at (10, 64, 10) tested
        // at (12, 65, 10) is shifted by (2, 1, 0).
        AxisAlignedBB moved = target.func_174813_aQ().func_72317_d(
                position.field_72450_a - target.func_226277_ct_(),
                position.field_72448_b - target.func_226278_cu_(),
                position.field_72449_c - target.func_226281_cx_());
        return ChidoriTechniqueSupport.isFullyInsideWorldBorder(target.field_70170_p, moved)
                && isBoundingBoxLoaded(target.field_70170_p, moved)
                && target.field_70170_p.func_226665_a__(target, moved);
    }

    /**
     * Rejects boxes whose bottom is below y 0 or whose top is above world.func_217301_I(). It then
     * checks every block cell the box overlaps with func_175667_e.
     */
    private static boolean isBoundingBoxLoaded(World world, AxisAlignedBB bounds) {
        if (world == null || bounds == null || bounds.field_72338_b < 0.0D
                || bounds.field_72337_e > world.func_217301_I()) {
            return false;
        }
        // The 1e-7 nudges stop a face that lies exactly on a block boundary from taking in the
        // next cell. For example, x from 0.0 to 0.6 gives cell 0 only, and y from 64.0 to 65.8
        // gives cells 64 and 65.
        int minX = MathHelper.func_76128_c(bounds.field_72340_a + 1.0E-7D);
        int minY = MathHelper.func_76128_c(bounds.field_72338_b + 1.0E-7D);
        int minZ = MathHelper.func_76128_c(bounds.field_72339_c + 1.0E-7D);
        int maxX = MathHelper.func_76128_c(bounds.field_72336_d - 1.0E-7D);
        int maxY = MathHelper.func_76128_c(bounds.field_72337_e - 1.0E-7D);
        int maxZ = MathHelper.func_76128_c(bounds.field_72334_f - 1.0E-7D);
        // Counted as a long so that a wide box cannot overflow before the limit test. A 3 x 3 x 3
        // box gives 27 checks. A zero-width box on an integer coordinate gives a max below its
        // min, a count of zero and a result of false.
        long blockCount = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (blockCount <= 0 || blockCount > MAX_SAFE_POSITION_BLOCKS) {
            return false;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (!world.func_175667_e(new BlockPos(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Pull effect that links one owner and one target. State, progress, anchor and ids are kept in
     * synced data parameters, and the UUIDs in plain fields set by configure, NBT load or spawn
     * data. It moves from PULLING to HOLDING when the target arrives, and ends on timeout, on a
     * failed check or on an unknown state.
     */
    public static final class UniversalPullEntity extends Entity implements IEntityAdditionalSpawnData {
        /**
         * These are the only two values requireUniversalPullState accepts.
         */
        public static final int STATE_PULLING = 0;
        public static final int STATE_HOLDING = 1;

        private static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> TARGET_ID =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> PHASE_TICKS =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> VISUAL_SEED =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Float> ANCHOR_X =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Y =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> ANCHOR_Z =
                EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);

        /**
         * The identity that decides. A synced id is trusted only when the entity found by that id
         * has this UUID.
         */
        private UUID ownerUuid;
        private UUID targetUuid;

        public UniversalPullEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(RinneganJutsuEntities.UNIVERSAL_PULL, world);
        }

        public UniversalPullEntity(EntityType<? extends UniversalPullEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Must run on the server before the entity is used. It throws IllegalArgumentException for
         * a client world, owner and target in different worlds, an invalid target, or an anchor
         * that fails isUniversalPullAnchorUsable. The pull starts in PULLING with zero phase
         * ticks.
         */
        public void configure(LivingEntity owner, LivingEntity target, Vector3d anchor, int seed) {
            if (owner == null || target == null || owner.field_70170_p != target.field_70170_p
                    || owner.field_70170_p.field_72995_K
                    || !RinneganJutsuEntities.isValidTarget(owner, target)
                    || !isUniversalPullAnchorUsable(owner, target, anchor)) {
                throw new IllegalArgumentException("Universal Pull requires a valid server owner, target, and anchor.");
            }
            applySnapshot(
                    owner.func_110124_au(),
                    owner.func_145782_y(),
                    target.func_110124_au(),
                    target.func_145782_y(),
                    STATE_PULLING,
                    0,
                    seed,
                    anchor);
            // Midpoint = (owner eye point + target centre) * 0.5, where the target centre is
            // func_213303_ch raised by half of func_213302_cg. An eye at (0, 65.6, 0) and a centre
            // at (4, 64.9, 0) give (2, 65.25, 0).
            Vector3d midpoint = owner.func_174824_e(1.0F)
                    .func_178787_e(target.func_213303_ch()
                            .func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D))
                    .func_186678_a(0.5D);
            this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);
        }

        @Override
        protected void func_70088_a() {
            // Ids default to -1, so an unconfigured entity finds no owner or target by id.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(TARGET_ID, -1);
            this.field_70180_af.func_187214_a(STATE, STATE_PULLING);
            this.field_70180_af.func_187214_a(PHASE_TICKS, 0);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
            this.field_70180_af.func_187214_a(ANCHOR_X, 0.0F);
            this.field_70180_af.func_187214_a(ANCHOR_Y, 0.0F);
            this.field_70180_af.func_187214_a(ANCHOR_Z, 0.0F);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Set again after the super call, so the values from the constructor stay in force for
            // the rest of the update.
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70143_R = 0.0F;
            if (this.field_70170_p.field_72995_K) {
                return;
            }

            LivingEntity owner = getOwnerLiving();
            LivingEntity target = getTargetLiving();
            // 1296 = 36 blocks squared
            if (owner == null || target == null || !owner.func_70089_S() || !target.func_70089_S()
                    || owner.field_70170_p != target.field_70170_p
                    || !RinneganJutsuEntities.isValidTarget(owner, target)
                    || owner.func_70068_e(target) > 1296.0D) {
                // Each early exit releases the target first, so it is left with zero motion
                // instead of the last pull step. releaseTarget accepts a null target.
                releaseTarget(target);
                this.func_70106_y();
                return;
            }

            // Losing authority on the owner's side ends the pull even when owner and target are
            // both still valid.
            if (!net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper
                    .retainsUniversalPullAuthority(owner)) {
                releaseTarget(target);
                this.func_70106_y();
                return;
            }

            // The entity moves to the owner–target midpoint again on every update.
            Vector3d ownerEye = owner.func_174824_e(1.0F);
            Vector3d targetCenter = target.func_213303_ch()
                    .func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
            Vector3d midpoint = ownerEye.func_178787_e(targetCenter).func_186678_a(0.5D);
            this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);

            Vector3d anchor = this.getAnchor();
            // The anchor is recomputed from the owner's current facing on every update, so turning
            // moves it. If no grid candidate is usable, the previous anchor is kept only while it
            // still passes; otherwise the pull ends.
            Vector3d refreshedAnchor = resolveUniversalPullAnchor(owner, target);
            if (refreshedAnchor != null) {
                anchor = refreshedAnchor;
                setAnchor(anchor);
            } else if (!isUniversalPullAnchorUsable(owner, target, anchor)) {
                releaseTarget(target);
                this.func_70106_y();
                return;
            }
            int state = getState();
            int phaseTicks = getPhaseTicks();

            if (state == STATE_PULLING) {
                double distance = target.func_213303_ch().func_72438_d(anchor);
                // On arrival the state becomes HOLDING with phase ticks set to 1, because this
                // same update already applies the first hold.
                if (distance <= UNIVERSAL_PULL_ARRIVAL_DISTANCE) {
                    this.field_70180_af.func_187227_b(STATE, STATE_HOLDING);
                    this.field_70180_af.func_187227_b(PHASE_TICKS, 1);
                    enforceHold(target, anchor);
                    return;
                }
                // This test comes after the arrival test. A target that comes within range on the
                // twentieth step therefore holds on the next update instead of being released.
                if (phaseTicks >= UNIVERSAL_PULL_MAX_PULL_TICKS) {
                    releaseTarget(target);
                    this.func_70106_y();
                    return;
                }
                Vector3d delta = anchor.func_178788_d(target.func_213303_ch());
                double speed = Math.min(
                        distance,
                        Math.min(UNIVERSAL_PULL_MAX_SPEED,
                                UNIVERSAL_PULL_BASE_SPEED
                                        + distance * UNIVERSAL_PULL_DISTANCE_ACCELERATION));
                // When the delta's squared length is below 1e-6, the motion is zero, so a
                // near-zero vector is never normalized.
                Vector3d motion = delta.func_189985_c() < 1.0E-6D
                        ? Vector3d.field_186680_a
                        : delta.func_72432_b().func_186678_a(speed);
                motion = new Vector3d(
                        motion.field_72450_a,
                        MathHelper.func_151237_a(
                                motion.field_72448_b,
                                -UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT,
                                UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT),
                        motion.field_72449_c);
                // The step is tested in advance with isSafePosition. An unsafe next position ends
                // the pull instead of shortening the step.
                Vector3d nextPosition = target.func_213303_ch().func_178787_e(motion);
                if (!RinneganJutsuEntities.isSafePosition(target, nextPosition)) {
                    releaseTarget(target);
                    this.func_70106_y();
                    return;
                }
                // Motion is replaced, not added to, so earlier velocity does not build up.
                // field_70133_I and field_70143_R are set the same way here as in releaseTarget
                // and enforceHold.
                target.func_213317_d(motion);
                target.field_70133_I = true;
                target.field_70143_R = 0.0F;
                // Phase ticks count pull steps, with at most 20 before the timeout.
                this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks + 1);
            } else if (state == STATE_HOLDING) {
                // A finished hold ends without calling releaseTarget. The previous update's
                // enforceHold already left the target with zero motion.
                if (phaseTicks >= UNIVERSAL_PULL_HOLD_TICKS) {
                    this.func_70106_y();
                    return;
                }
                enforceHold(target, anchor);
                this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks + 1);
            } else {
                // Any state other than the two constants ends the entity.
                this.func_70106_y();
            }
        }

        @Nullable
        static Vector3d resolveUniversalPullAnchor(LivingEntity owner, LivingEntity target) {
            if (owner == null || target == null || owner.field_70170_p == null
                    || owner.field_70170_p != target.field_70170_p) {
                return null;
            }
            Vector3d forward = horizontalFacing(owner);
            // Turning (x, z) into (-z, x) gives a horizontal vector of the same length at a right
            // angle to forward.
            Vector3d lateral = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
            Vector3d ownerFeet = owner.func_213303_ch();
            for (double forwardDistance : UNIVERSAL_PULL_ANCHOR_FORWARD_DISTANCES) {
                Vector3d forwardOffset = forward.func_186678_a(forwardDistance);
                for (double lateralOffset : UNIVERSAL_PULL_ANCHOR_LATERAL_OFFSETS) {
                    Vector3d horizontal = ownerFeet.func_178787_e(forwardOffset)
                            .func_178787_e(lateral.func_186678_a(lateralOffset));
                    for (double verticalOffset : UNIVERSAL_PULL_ANCHOR_VERTICAL_OFFSETS) {
                        // Height comes from the owner's feet, not the target's, so candidates sit
                        // around the owner's level.
                        Vector3d candidate = new Vector3d(
                                horizontal.field_72450_a,
                                ownerFeet.field_72448_b + verticalOffset,
                                horizontal.field_72449_c);
                        if (isUniversalPullAnchorUsable(owner, target, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns a unit horizontal direction: the look vector with y dropped. If that is not
         * finite or is nearly vertical (squared length below 1e-6), it uses sin and cos of the
         * scaled field_70177_z instead, where a value of 0 gives (0, 0, 1). (0, 0, 1) is also
         * passed to safeNormalize as its fallback.
         */
        private static Vector3d horizontalFacing(LivingEntity owner) {
            Vector3d look = owner.func_70040_Z();
            Vector3d horizontal = look == null
                    ? Vector3d.field_186680_a
                    : new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
            if (!ChidoriTechniqueSupport.isFinite(horizontal)
                    || horizontal.func_189985_c() < 1.0E-6D) {
                float yaw = owner.field_70177_z * 0.017453292F;
                horizontal = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D,
                        MathHelper.func_76134_b(yaw));
            }
            return ChidoriTechniqueSupport.safeNormalize(horizontal, new Vector3d(0.0D, 0.0D, 1.0D));
        }

        /**
         * An anchor is usable when owner and target share a world, isSafePosition accepts it for
         * the target, and hasGroundSupport passes. The straight path from the target's current
         * spot to the anchor must also cover only loaded blocks and give an unblocked ray. Both
         * ends of that path are raised by min(0.8, func_213302_cg * 0.45), so 1.8 gives 0.8 and
         * 0.9 gives 0.405.
         */
        static boolean isUniversalPullAnchorUsable(
                LivingEntity owner, LivingEntity target, Vector3d anchor) {
            if (owner == null || target == null || anchor == null
                    || owner.field_70170_p == null
                    || owner.field_70170_p != target.field_70170_p
                    || !RinneganJutsuEntities.isSafePosition(target, anchor)
                    || !hasGroundSupport(target, anchor)) {
                return false;
            }
            Vector3d from = target.func_213303_ch().func_72441_c(
                    0.0D, Math.min(0.80D, target.func_213302_cg() * 0.45D), 0.0D);
            Vector3d to = anchor.func_72441_c(
                    0.0D, Math.min(0.80D, target.func_213302_cg() * 0.45D), 0.0D);
            return isLoadedTravelSegment(owner.field_70170_p, from, to)
                    && RinneganJutsuEntities.hasLineOfEffect(owner.field_70170_p, owner, from, to);
        }

        /**
         * Builds a thin probe under the shifted box, from 0.12 below its bottom to 0.01 above it.
         * The probe is inset on x and z by min(0.05, 20% of the width), so a box 0.6 wide is inset
         * 0.05 on each side. Support requires the probe to be inside the border and loaded, and
         * func_226665_a__ to give the opposite result from the one isSafePosition needs for the
         * body.
         */
        private static boolean hasGroundSupport(LivingEntity target, Vector3d anchor) {
            AxisAlignedBB moved = target.func_174813_aQ().func_72317_d(
                    anchor.field_72450_a - target.func_226277_ct_(),
                    anchor.field_72448_b - target.func_226278_cu_(),
                    anchor.field_72449_c - target.func_226281_cx_());
            double insetX = Math.min(0.05D, Math.max(0.0D, (moved.field_72336_d - moved.field_72340_a) * 0.20D));
            double insetZ = Math.min(0.05D, Math.max(0.0D, (moved.field_72334_f - moved.field_72339_c) * 0.20D));
            AxisAlignedBB supportProbe = new AxisAlignedBB(
                    moved.field_72340_a + insetX,
                    moved.field_72338_b - 0.12D,
                    moved.field_72339_c + insetZ,
                    moved.field_72336_d - insetX,
                    moved.field_72338_b + 0.01D,
                    moved.field_72334_f - insetZ);
            return ChidoriTechniqueSupport.isFullyInsideWorldBorder(target.field_70170_p, supportProbe)
                    && RinneganJutsuEntities.isBoundingBoxLoaded(target.field_70170_p, supportProbe)
                    && !target.field_70170_p.func_226665_a__(target, supportProbe);
        }

        /**
         * Samples the segment at step/steps fractions, both ends included, with steps =
         * func_76143_f(length / 0.5) and at least 1. A segment 3.0 long gives 6 steps and 7 points
         * half a block apart, and a zero-length segment checks its start twice. Any point whose
         * block fails either world check fails the segment.
         */
        private static boolean isLoadedTravelSegment(World world, Vector3d start, Vector3d end) {
            Vector3d delta = end.func_178788_d(start);
            int steps = Math.max(1, MathHelper.func_76143_f(delta.func_72433_c() / 0.5D));
            for (int step = 0; step <= steps; step++) {
                Vector3d point = start.func_178787_e(delta.func_186678_a((double) step / (double) steps));
                BlockPos block = new BlockPos(point);
                if (!world.func_175723_af().func_177746_a(block)
                        || !world.func_175667_e(block)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sets the target's motion to zero and sets the same two fields as the pull step.
         */
        private static void releaseTarget(LivingEntity target) {
            if (target == null) {
                return;
            }
            target.func_213317_d(Vector3d.field_186680_a);
            target.field_70133_I = true;
            target.field_70143_R = 0.0F;
        }

        /**
         * Stops the target on every update. It calls func_70634_a with the anchor only when the
         * target has moved more than 0.06 blocks from it (squared distance 0.0036) and the anchor
         * is still safe. Otherwise the target stays where it is, with zero motion.
         */
        private static void enforceHold(LivingEntity target, Vector3d anchor) {
            target.func_213317_d(Vector3d.field_186680_a);
            target.field_70133_I = true;
            target.field_70143_R = 0.0F;
            if (target.func_213303_ch().func_72436_e(anchor) > 0.0036D
                    && RinneganJutsuEntities.isSafePosition(target, anchor)) {
                target.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
                target.func_213317_d(Vector3d.field_186680_a);
                target.field_70133_I = true;
            }
        }

        /**
         * The anchor is synced as floats, so precision drops at large coordinates. getAnchor
         * returns the rounded value, and that rounded value is what gets saved and sent.
         */
        private void setAnchor(Vector3d anchor) {
            this.field_70180_af.func_187227_b(ANCHOR_X, (float) anchor.field_72450_a);
            this.field_70180_af.func_187227_b(ANCHOR_Y, (float) anchor.field_72448_b);
            this.field_70180_af.func_187227_b(ANCHOR_Z, (float) anchor.field_72449_c);
        }

        /**
         * The one place that sets the UUIDs and all synced parameters. configure, NBT load and
         * spawn data all go through it, so all three leave the same state.
         */
        private void applySnapshot(
                UUID ownerUuid, int ownerId, UUID targetUuid, int targetId,
                int state, int phaseTicks, int seed, Vector3d anchor) {
            this.ownerUuid = ownerUuid;
            this.targetUuid = targetUuid;
            this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
            this.field_70180_af.func_187227_b(TARGET_ID, targetId);
            this.field_70180_af.func_187227_b(STATE, state);
            this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
            this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
            setAnchor(anchor);
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        public int getPhaseTicks() {
            return this.field_70180_af.func_187225_a(PHASE_TICKS);
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        public Vector3d getAnchor() {
            // Rebuilt from the three float parameters on every call.
            return new Vector3d(
                    this.field_70180_af.func_187225_a(ANCHOR_X),
                    this.field_70180_af.func_187225_a(ANCHOR_Y),
                    this.field_70180_af.func_187225_a(ANCHOR_Z));
        }

        @Nullable
        public LivingEntity getOwnerLiving() {
            Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            if (byId instanceof LivingEntity && this.ownerUuid != null
                    && this.ownerUuid.equals(byId.func_110124_au())) {
                return (LivingEntity) byId;
            }
            if (!this.field_70170_p.field_72995_K && this.ownerUuid != null
                    && this.field_70170_p instanceof ServerWorld) {
                Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        @Nullable
        public LivingEntity getTargetLiving() {
            Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
            if (byId instanceof LivingEntity && this.targetUuid != null
                    && this.targetUuid.equals(byId.func_110124_au())) {
                return (LivingEntity) byId;
            }
            if (!this.field_70170_p.field_72995_K && this.targetUuid != null
                    && this.field_70170_p instanceof ServerWorld) {
                Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
                if (byUuid instanceof LivingEntity) {
                    this.field_70180_af.func_187227_b(TARGET_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        @Override
        protected void func_70037_a(CompoundNBT nbt) {
            requireSavedDataSchema(nbt, "Universal Pull");
            UUID owner = requireUuid(nbt, "Owner", "Universal Pull owner");
            UUID target = requireUuid(nbt, "Target", "Universal Pull target");
            int ownerId = requireNonNegative(
                    requireSavedInt(nbt, "OwnerId", "Universal Pull owner id"),
                    "Universal Pull owner id");
            int targetId = requireNonNegative(
                    requireSavedInt(nbt, "TargetId", "Universal Pull target id"),
                    "Universal Pull target id");
            int state = requireUniversalPullState(
                    requireSavedInt(nbt, "State", "Universal Pull state"),
                    "Universal Pull saved state");
            int phaseTicks = requireUniversalPullPhaseTicks(
                    state,
                    requireSavedInt(nbt, "PhaseTicks", "Universal Pull phase tick"),
                    "Universal Pull saved phase tick");
            int seed = requireSavedInt(nbt, "VisualSeed", "Universal Pull visual seed");
            Vector3d anchor = requireVector(nbt, "Anchor", "Universal Pull anchor");
            applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, seed, anchor);
        }

        @Override
        protected void func_213281_b(CompoundNBT nbt) {
            UUID owner = requireUuid(this.ownerUuid, "Universal Pull owner");
            UUID target = requireUuid(this.targetUuid, "Universal Pull target");
            int ownerId = requireNonNegative(
                    this.field_70180_af.func_187225_a(OWNER_ID), "Universal Pull owner id");
            int targetId = requireNonNegative(
                    this.field_70180_af.func_187225_a(TARGET_ID), "Universal Pull target id");
            int state = requireUniversalPullState(getState(), "Universal Pull state");
            int phaseTicks = requireUniversalPullPhaseTicks(
                    state, getPhaseTicks(), "Universal Pull phase tick");
            nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
            nbt.func_186854_a("Owner", owner);
            nbt.func_186854_a("Target", target);
            nbt.func_74768_a("OwnerId", ownerId);
            nbt.func_74768_a("TargetId", targetId);
            nbt.func_74768_a("State", state);
            nbt.func_74768_a("PhaseTicks", phaseTicks);
            nbt.func_74768_a("VisualSeed", getVisualSeed());
            putVector(nbt, "Anchor", getAnchor());
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses Forge's spawning packet, which carries the writeSpawnData payload to
            // readSpawnData.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Universal Pull spawn data");
            UUID owner = requireUuid(this.ownerUuid, "Universal Pull spawn owner");
            UUID target = requireUuid(this.targetUuid, "Universal Pull spawn target");
            int ownerId = requireNonNegative(
                    this.field_70180_af.func_187225_a(OWNER_ID), "Universal Pull spawn owner id");
            int targetId = requireNonNegative(
                    this.field_70180_af.func_187225_a(TARGET_ID), "Universal Pull spawn target id");
            int state = requireUniversalPullState(getState(), "Universal Pull spawn state");
            int phaseTicks = requireUniversalPullPhaseTicks(
                    state, getPhaseTicks(), "Universal Pull spawn phase tick");
            Vector3d anchor = requirePacketVector(getAnchor(), "Universal Pull spawn anchor");
            buffer.writeByte(SPAWN_DATA_VERSION);
            buffer.func_150787_b(ownerId);
            buffer.func_179252_a(owner);
            buffer.func_150787_b(targetId);
            buffer.func_179252_a(target);
            buffer.func_150787_b(state);
            buffer.func_150787_b(phaseTicks);
            buffer.writeInt(getVisualSeed());
            writePacketVector(buffer, anchor);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Universal Pull spawn data");
            requireSpawnDataVersion(
                    buffer.readUnsignedByte(), "Universal Pull spawn data");
            int ownerId = requireNonNegative(
                    buffer.func_150792_a(), "Universal Pull spawn owner id");
            UUID owner = requireUuid(buffer.func_179253_g(), "Universal Pull spawn owner");
            int targetId = requireNonNegative(
                    buffer.func_150792_a(), "Universal Pull spawn target id");
            UUID target = requireUuid(buffer.func_179253_g(), "Universal Pull spawn target");
            int state = requireUniversalPullState(
                    buffer.func_150792_a(), "Universal Pull spawn state");
            int phaseTicks = requireUniversalPullPhaseTicks(
                    state, buffer.func_150792_a(), "Universal Pull spawn phase tick");
            int seed = buffer.readInt();
            Vector3d anchor = readPacketVector(buffer, "Universal Pull spawn anchor");
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Universal Pull spawn data");
            applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, seed, anchor);
        }
    }

    /**
     * Growing shell centred on the entity's position. On server updates with elapsed 0 to 19, it
     * strikes valid targets whose distance falls between the previous and the current radius. The
     * entity then stays through the fade and ends at 34. hitTargets records every UUID already
     * struck, so no target is struck twice, even across a save and load.
     */
    public static final class AlmightyPushEntity extends Entity implements IEntityAdditionalSpawnData {
        private static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> ELAPSED_TICKS =
                EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> VISUAL_SEED =
                EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);

        private UUID ownerUuid;
        /**
         * Not carried in spawn data, and emptied by applySnapshot.
         */
        private final Set<UUID> hitTargets = new HashSet<UUID>();

        public AlmightyPushEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(RinneganJutsuEntities.ALMIGHTY_PUSH, world);
        }

        public AlmightyPushEntity(EntityType<? extends AlmightyPushEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Server-only setup that starts at elapsed 0 and moves the entity to the origin. It throws
         * IllegalArgumentException for a client world or a non-finite origin, and
         * requirePacketVector throws IllegalStateException for an origin beyond the coordinate
         * bound.
         */
        public void configure(LivingEntity owner, Vector3d origin, int seed) {
            if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || origin == null || !ChidoriTechniqueSupport.isFinite(origin)) {
                throw new IllegalArgumentException("Almighty Push requires a server owner and finite origin.");
            }
            applySnapshot(
                    owner.func_110124_au(),
                    owner.func_145782_y(),
                    0,
                    seed,
                    requirePacketVector(origin, "Almighty Push origin"));
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(ELAPSED_TICKS, 0);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70143_R = 0.0F;

            int elapsed = getElapsedTicks();
            if (!this.field_70170_p.field_72995_K) {
                LivingEntity owner = getOwnerLiving();
                if (owner == null || !owner.func_70089_S()
                        || owner.field_70170_p != this.field_70170_p) {
                    // An early end calls RinneganJutsuPresentation before removal; the normal end
                    // after the fade does not.
                    RinneganJutsuPresentation.onAlmightyPushEndedEarly(this);
                    this.func_70106_y();
                    return;
                }
                if (!net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper
                        .retainsAlmightyPushAuthority(owner)) {
                    RinneganJutsuPresentation.onAlmightyPushEndedEarly(this);
                    this.func_70106_y();
                    return;
                }
                if (elapsed < ALMIGHTY_PUSH_DURATION_TICKS) {
                    // Band for this update. At elapsed 4 the previous radius is 36 * 4 / 20 = 7.2
                    // and the current one is 36 * 5 / 20 = 9.0. Bands from consecutive updates
                    // touch, covering 0 to 36 with no gaps.
                    double previousRadius = ALMIGHTY_PUSH_RADIUS * (double) elapsed
                            / (double) ALMIGHTY_PUSH_DURATION_TICKS;
                    double currentRadius = ALMIGHTY_PUSH_RADIUS * (double) (elapsed + 1)
                            / (double) ALMIGHTY_PUSH_DURATION_TICKS;
                    hitTargets(owner, previousRadius, currentRadius);
                }
            }
            // This runs on both sides, so the client also advances its own copy of ELAPSED_TICKS.
            elapsed++;
            this.field_70180_af.func_187227_b(ELAPSED_TICKS, elapsed);
            if (!this.field_70170_p.field_72995_K
                    && elapsed >= ALMIGHTY_PUSH_DURATION_TICKS + ALMIGHTY_PUSH_FADE_TICKS) {
                this.func_70106_y();
            }
        }

        /**
         * Queries living entities that pass isValidTarget inside a cube of half-size currentRadius
         * + 2 around the entity. It keeps those whose centre lies in the band, widened by
         * max(0.25, half of func_213311_cf), and that have an unblocked ray from 0.16 above the
         * centre to their eye point.
         */
        private void hitTargets(LivingEntity owner, double previousRadius, double currentRadius) {
            AxisAlignedBB bounds = new AxisAlignedBB(
                    this.func_226277_ct_() - currentRadius - 2.0D,
                    this.func_226278_cu_() - currentRadius - 2.0D,
                    this.func_226281_cx_() - currentRadius - 2.0D,
                    this.func_226277_ct_() + currentRadius + 2.0D,
                    this.func_226278_cu_() + currentRadius + 2.0D,
                    this.func_226281_cx_() + currentRadius + 2.0D);
            List<LivingEntity> targets = this.field_70170_p.func_175647_a(
                    LivingEntity.class,
                    bounds,
                    candidate -> RinneganJutsuEntities.isValidTarget(owner, candidate));
            Vector3d center = this.func_213303_ch();
            for (LivingEntity target : targets) {
                // Adds no one new once 128 targets are recorded, and skips anyone already struck
                // in an earlier band.
                if (hitTargets.size() >= MAX_PUSH_HITS || hitTargets.contains(target.func_110124_au())) {
                    continue;
                }
                Vector3d targetCenter = target.func_213303_ch()
                        .func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
                double distance = center.func_72438_d(targetCenter);
                // For example, func_213311_cf of 0.6 gives padding 0.3. With a band of 7.2 to 9.0,
                // a target 9.25 away is struck (9.25 ≤ 9.3), while one 6.8 away is not (6.8 + 0.3
                // < 7.2).
                double targetPadding = Math.max(0.25D, target.func_213311_cf() * 0.5D);
                if (distance > currentRadius + targetPadding
                        || distance + targetPadding < previousRadius
                        || !RinneganJutsuEntities.hasLineOfEffect(
                                this.field_70170_p, this,
                                center.func_72441_c(0.0D, 0.16D, 0.0D),
                                target.func_174824_e(1.0F))) {
                    continue;
                }
                // Recorded before the attack, so a target whose attack returns false is not
                // retried by later bands and gets no push.
                hitTargets.add(target.func_110124_au());
                // Deals 60 damage through ShinobiDamageFeedbackAttribution, with a source built
                // for the rinnegan_almighty_push requirement.
                DamageSource source = ElementalJutsuDamage.forRequirement(
                        "rinnegan_almighty_push", owner);
                if (!ShinobiDamageFeedbackAttribution.attack(
                        owner, target, source, 60.0F)) {
                    continue;
                }

                // Direction is the target's horizontal offset from the centre, normalized and
                // scaled to 1.65, plus 0.45 upward, added to func_213322_ci. An offset of (3, 4)
                // adds (0.99, 0.45, 1.32).
                double dx = target.func_226277_ct_() - center.field_72450_a;
                double dz = target.func_226281_cx_() - center.field_72449_c;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // A target directly above or below the centre has no horizontal direction, so the
                // owner's look vector supplies one. The max keeps the divisor above zero when that
                // look is vertical too.
                if (horizontal < 1.0E-5D) {
                    Vector3d look = ChidoriTechniqueSupport.safeNormalize(
                            owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
                    dx = look.field_72450_a;
                    dz = look.field_72449_c;
                    horizontal = Math.max(1.0E-5D, Math.sqrt(dx * dx + dz * dz));
                }
                target.func_213317_d(target.func_213322_ci().func_72441_c(
                        dx / horizontal * 1.65D,
                        0.45D,
                        dz / horizontal * 1.65D));
                target.field_70133_I = true;
            }
        }

        public int getElapsedTicks() {
            return this.field_70180_af.func_187225_a(ELAPSED_TICKS);
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        public float getProgress(float partialTicks) {
            // Share of the expansion completed: (elapsed + partialTicks) / 20, clamped to 0..1.
            // Elapsed 10 with 0.5 gives 0.525.
            return MathHelper.func_76131_a(
                    (this.getElapsedTicks() + partialTicks) / (float) ALMIGHTY_PUSH_DURATION_TICKS,
                    0.0F, 1.0F);
        }

        public float getFade(float partialTicks) {
            // Stays at 1 through the expansion and then falls linearly over 14 ticks. Age 27 gives
            // 1 - 7 / 14 = 0.5, and age 34 or more gives 0.
            float age = this.getElapsedTicks() + partialTicks;
            if (age <= ALMIGHTY_PUSH_DURATION_TICKS) {
                return 1.0F;
            }
            return MathHelper.func_76131_a(
                    1.0F - (age - ALMIGHTY_PUSH_DURATION_TICKS) / (float) ALMIGHTY_PUSH_FADE_TICKS,
                    0.0F, 1.0F);
        }

        /**
         * Shared by configure, NBT load and spawn data. It empties hitTargets, so load refills the
         * set only after calling it.
         */
        private void applySnapshot(UUID ownerUuid, int ownerId, int elapsed, int seed, Vector3d origin) {
            this.ownerUuid = ownerUuid;
            this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
            this.field_70180_af.func_187227_b(ELAPSED_TICKS, elapsed);
            this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
            hitTargets.clear();
            this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        }

        @Nullable
        public LivingEntity getOwnerLiving() {
            Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            if (byId instanceof LivingEntity && this.ownerUuid != null
                    && this.ownerUuid.equals(byId.func_110124_au())) {
                return (LivingEntity) byId;
            }
            if (!this.field_70170_p.field_72995_K && this.ownerUuid != null
                    && this.field_70170_p instanceof ServerWorld) {
                Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        @Override
        protected void func_70037_a(CompoundNBT nbt) {
            requireSavedDataSchema(nbt, "Almighty Push");
            UUID owner = requireUuid(nbt, "Owner", "Almighty Push owner");
            int ownerId = requireNonNegative(
                    requireSavedInt(nbt, "OwnerId", "Almighty Push owner id"),
                    "Almighty Push owner id");
            int elapsed = requireAlmightyPushElapsed(
                    requireSavedInt(nbt, "ElapsedTicks", "Almighty Push elapsed tick"),
                    "Almighty Push saved elapsed tick");
            int seed = requireSavedInt(nbt, "VisualSeed", "Almighty Push visual seed");
            applySnapshot(owner, ownerId, elapsed, seed,
                    requirePacketVector(this.func_213303_ch(), "Almighty Push saved origin"));
            // A missing or non-list HitTargets entry is an error, not an empty history.
            if (!nbt.func_150297_b("HitTargets", TAG_LIST)) {
                throw new IllegalStateException("Almighty Push saved hit list is missing or invalid.");
            }
            ListNBT hits = nbt.func_150295_c("HitTargets", 8);
            if (hits.size() > MAX_PUSH_HITS) {
                throw new IllegalStateException("Almighty Push saved hit list is oversized.");
            }
            // Filled after applySnapshot, whose clear would otherwise empty it again.
            for (int index = 0; index < hits.size(); index++) {
                try {
                    hitTargets.add(UUID.fromString(hits.func_150307_f(index)));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalStateException("Almighty Push saved hit UUID is invalid.", exception);
                }
            }
        }

        @Override
        protected void func_213281_b(CompoundNBT nbt) {
            UUID owner = requireUuid(this.ownerUuid, "Almighty Push owner");
            int ownerId = requireNonNegative(
                    this.field_70180_af.func_187225_a(OWNER_ID), "Almighty Push owner id");
            int elapsed = requireAlmightyPushElapsed(
                    getElapsedTicks(), "Almighty Push elapsed tick");
            nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
            nbt.func_186854_a("Owner", owner);
            nbt.func_74768_a("OwnerId", ownerId);
            nbt.func_74768_a("ElapsedTicks", elapsed);
            nbt.func_74768_a("VisualSeed", getVisualSeed());
            ListNBT hits = new ListNBT();
            int count = 0;
            for (UUID uuid : hitTargets) {
                if (count++ >= MAX_PUSH_HITS) {
                    break;
                }
                hits.add(StringNBT.func_229705_a_(uuid.toString()));
            }
            nbt.func_218657_a("HitTargets", hits);
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Almighty Push spawn data");
            UUID owner = requireUuid(this.ownerUuid, "Almighty Push spawn owner");
            int ownerId = requireNonNegative(
                    this.field_70180_af.func_187225_a(OWNER_ID), "Almighty Push spawn owner id");
            int elapsed = requireAlmightyPushElapsed(
                    getElapsedTicks(), "Almighty Push spawn elapsed tick");
            Vector3d origin = requirePacketVector(
                    this.func_213303_ch(), "Almighty Push spawn origin");
            buffer.writeByte(SPAWN_DATA_VERSION);
            buffer.func_150787_b(ownerId);
            buffer.func_179252_a(owner);
            buffer.func_150787_b(elapsed);
            buffer.writeInt(getVisualSeed());
            writePacketVector(buffer, origin);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Almighty Push spawn data");
            requireSpawnDataVersion(
                    buffer.readUnsignedByte(), "Almighty Push spawn data");
            int ownerId = requireNonNegative(
                    buffer.func_150792_a(), "Almighty Push spawn owner id");
            UUID owner = requireUuid(buffer.func_179253_g(), "Almighty Push spawn owner");
            int elapsed = requireAlmightyPushElapsed(
                    buffer.func_150792_a(), "Almighty Push spawn elapsed tick");
            int seed = buffer.readInt();
            Vector3d origin = readPacketVector(buffer, "Almighty Push spawn origin");
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Almighty Push spawn data");
            applySnapshot(owner, ownerId, elapsed, seed, origin);
        }
    }

    private static UUID requireUuid(CompoundNBT nbt, String key, String source) {
        // A null tag or a missing key throws IllegalStateException that names the source.
        if (nbt != null && nbt.func_186855_b(key)) {
            return nbt.func_186857_a(key);
        }
        throw new IllegalStateException(source + " is missing.");
    }

    private static UUID requireUuid(UUID uuid, String source) {
        if (uuid == null) {
            throw new IllegalStateException(source + " is missing.");
        }
        return uuid;
    }

    private static void requireSavedDataSchema(CompoundNBT nbt, String source) {
        // Any numeric tag type is read as an int, and only version 1 loads.
        if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " saved data has no numeric schema version.");
        }
        int version = nbt.func_74762_e("SchemaVersion");
        if (version != SAVED_DATA_SCHEMA_VERSION) {
            throw new IllegalStateException(
                    source + " saved data has unsupported schema version " + version + ".");
        }
    }

    private static int requireSavedInt(CompoundNBT nbt, String key, String source) {
        // Used for every saved int. Any numeric tag type passes and is read as an int.
        if (nbt == null || !nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing or invalid.");
        }
        return nbt.func_74762_e(key);
    }

    private static void requireSpawnDataVersion(int version, String source) {
        if (version != SPAWN_DATA_VERSION) {
            throw new IllegalStateException(source + " has unsupported version " + version + ".");
        }
    }

    private static int requireNonNegative(int value, String source) {
        if (value < 0) {
            throw new IllegalStateException(source + " is invalid: " + value);
        }
        return value;
    }

    /**
     * Only PULLING and HOLDING pass.
     */
    private static int requireUniversalPullState(int state, String source) {
        if (state != UniversalPullEntity.STATE_PULLING
                && state != UniversalPullEntity.STATE_HOLDING) {
            throw new IllegalStateException(source + " is invalid: " + state);
        }
        return state;
    }

    /**
     * The range depends on the state: 0..20 for PULLING and 0..60 for HOLDING, so 45 passes while
     * holding but throws while pulling. Any non-pulling value gets the hold maximum, so the state
     * must be checked first.
     */
    private static int requireUniversalPullPhaseTicks(int state, int ticks, String source) {
        int maximum = state == UniversalPullEntity.STATE_PULLING
                ? UNIVERSAL_PULL_MAX_PULL_TICKS : UNIVERSAL_PULL_HOLD_TICKS;
        if (ticks < 0 || ticks > maximum) {
            throw new IllegalStateException(source + " is invalid: " + ticks);
        }
        return ticks;
    }

    private static int requireAlmightyPushElapsed(int elapsed, String source) {
        // Allows 0 to 34 inclusive.
        int maximum = ALMIGHTY_PUSH_DURATION_TICKS + ALMIGHTY_PUSH_FADE_TICKS;
        if (elapsed < 0 || elapsed > maximum) {
            throw new IllegalStateException(source + " is invalid: " + elapsed);
        }
        return elapsed;
    }

    /**
     * Reads the vector from a nested compound with numeric X, Y and Z as doubles, then applies the
     * same bound check as packet vectors.
     */
    private static Vector3d requireVector(CompoundNBT nbt, String key, String source) {
        if (nbt == null || !nbt.func_150297_b(key, 10)) {
            throw new IllegalStateException(source + " is missing.");
        }
        CompoundNBT vector = nbt.func_74775_l(key);
        requireVectorComponents(vector, source);
        Vector3d result = new Vector3d(
                vector.func_74769_h("X"),
                vector.func_74769_h("Y"),
                vector.func_74769_h("Z"));
        return requirePacketVector(result, source);
    }

    private static void requireVectorComponents(CompoundNBT vector, String source) {
        if (vector == null
                || !vector.func_150297_b("X", TAG_ANY_NUMERIC)
                || !vector.func_150297_b("Y", TAG_ANY_NUMERIC)
                || !vector.func_150297_b("Z", TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must contain numeric X, Y, and Z components.");
        }
    }

    private static void putVector(CompoundNBT nbt, String key, Vector3d value) {
        // An out-of-bound value throws before anything is written, so a saved vector passes
        // requireVector on load.
        value = requirePacketVector(value, "Saved Rinnegan jutsu vector");
        CompoundNBT vector = new CompoundNBT();
        vector.func_74780_a("X", value.field_72450_a);
        vector.func_74780_a("Y", value.field_72448_b);
        vector.func_74780_a("Z", value.field_72449_c);
        nbt.func_218657_a(key, vector);
    }

    private static Vector3d requirePacketVector(Vector3d vector, String source) {
        // NaN, infinities and any component beyond ±30,000,000 throw. Otherwise the same instance
        // is returned.
        if (!ChidoriTechniqueSupport.isFinite(vector)
                || Math.abs(vector.field_72450_a) > MAX_PACKET_COORDINATE
                || Math.abs(vector.field_72448_b) > MAX_PACKET_COORDINATE
                || Math.abs(vector.field_72449_c) > MAX_PACKET_COORDINATE) {
            throw new IllegalStateException(
                    source + " must be finite and inside serialized coordinate bounds.");
        }
        return vector;
    }

    private static void writePacketVector(PacketBuffer buffer, Vector3d vector) {
        // Writes raw doubles without checks; callers validate first.
        buffer.writeDouble(vector.field_72450_a);
        buffer.writeDouble(vector.field_72448_b);
        buffer.writeDouble(vector.field_72449_c);
    }

    private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
        // Java evaluates constructor arguments left to right, so x, y and z are read in the order
        // writePacketVector writes them.
        return requirePacketVector(
                new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
    }
}

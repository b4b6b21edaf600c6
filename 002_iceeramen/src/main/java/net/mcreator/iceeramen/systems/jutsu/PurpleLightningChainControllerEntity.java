/*
 * Drives a purple lightning chain that hops from an accepted primary hit to nearby living targets,
 * lunging the caster into each one and damaging it on arrival. The server tick resolves owner,
 * source and target from UUIDs, moves the owner one step per tick over a six-tick travel window,
 * and on the final step checks contact, applies damage and picks the next unhit target from the
 * last one hit. Hit UUIDs, the current source and target, and the travel and hop counters are held
 * here and in the chain state, and every change is pushed to tracked data so clients can render
 * the bolt. The same invariants are checked on save, load, spawn write and spawn read, and any
 * breach throws instead of writing or accepting partial data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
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

/**
 * Server-side controller entity for one chain. It has no collision, no gravity and no push, and
 * its position is set to the current source point each time state is synced.
 */
public class PurpleLightningChainControllerEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
    /**
     * NBT type ids used with the tag-presence checks: 99 matches any numeric tag, 9 is a list and
     * 10 is a compound.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    /**
     * Upper bound on the absolute value of each coordinate accepted by the position checks before
     * it is saved, sent or synced.
     */
    private static final double MAX_PACKET_COORDINATE = 30_000_000D;
    /**
     * Fraction of an entity's height used as its aim point, so 0.55 on a 1.8-tall body gives a
     * point 0.99 above its feet.
     */
    private static final double BODY_CENTER_HEIGHT = 0.55D;
    private static final double RENDER_BOUNDS_GROW = 3D;
    private static final double RENDER_DISTANCE = 96D;

    /**
     * Outcome of one lunge step. TRAVELING means more ticks remain, READY_TO_DAMAGE is returned
     * only on the last tick after contact is confirmed, and BLOCKED always ends the chain.
     */
    private enum BounceLungeResult {
        TRAVELING,
        READY_TO_DAMAGE,
        BLOCKED
    }

    /**
     * Tracked values mirrored to clients. Ids and UUIDs identify owner, source and target, seed,
     * hop and age drive the visuals, and the float triples are fallback endpoints for when the
     * entities cannot be resolved client-side.
     */
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Optional<UUID>> OWNER_UUID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187203_m);
    private static final DataParameter<Integer> SOURCE_ID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Optional<UUID>> SOURCE_UUID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187203_m);
    private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Optional<UUID>> TARGET_UUID = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187203_m);
    private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Integer> HOP_INDEX = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Integer> TRAVEL_AGE = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Float> SOURCE_X = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> SOURCE_Y = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> SOURCE_Z = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> TARGET_FALLBACK_X = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> TARGET_FALLBACK_Y = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> TARGET_FALLBACK_Z = EntityDataManager.func_187226_a(
            PurpleLightningChainControllerEntity.class,
            DataSerializers.field_187193_c);

    /**
     * UUIDs already hit, in hit order. It always holds the current source and never the current
     * target, and its size is completed bounces plus one.
     */
    private final Set<UUID> hitTargetUuids = new LinkedHashSet<>();
    private UUID ownerUuid;
    private UUID sourceUuid;
    private UUID targetUuid;
    /**
     * Entity ids are lookup caches only; the UUIDs are the identity, and -1 means no id has been
     * recorded yet.
     */
    private int ownerId = -1;
    private int sourceId = -1;
    private int targetId = -1;
    private int visualSeed;
    /**
     * Travel age and completed bounces come from this state object, and the lunge maths assumes
     * its travel age stays between 0 and 5.
     */
    private PurpleLightningChainState chainState = PurpleLightningChainState.initial();
    private Vector3d sourcePosition = Vector3d.field_186680_a;
    private Vector3d targetFallbackPosition = Vector3d.field_186680_a;
    /**
     * Set only by the spawn factory's configure step, NBT load or spawn-data read; until then the
     * tick removes the entity, state sync does nothing, and saving or spawn writing throws.
     */
    private boolean configured;

    /**
     * Client spawn constructor; the packet is ignored here because the chain's actual state
     * arrives through readSpawnData.
     */
    public PurpleLightningChainControllerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(LightningJutsuEntities.PURPLE_LIGHTNING_CHAIN, world);
    }

    public PurpleLightningChainControllerEntity(EntityType<? extends PurpleLightningChainControllerEntity> type, World world) {
        super(type, world);
        // Turns off block collision for the controller itself and does not skip the frustum check;
        // gravity is turned off as well.
        field_70145_X = true;
        field_70158_ak = false;
        func_189654_d(true);
    }

    /**
     * Returns null when any argument is missing, owner or primary is in another world, the owner
     * is dead or removed, no next target qualifies, or the world refuses to add the entity. The
     * primary is recorded as already hit before the search, so it can never be chosen as the first
     * hop.
     */
    public static PurpleLightningChainControllerEntity spawnAfterAcceptedPrimary(ServerWorld world, LivingEntity owner, LivingEntity primary, int seed) {
        if (world == null || owner == null || primary == null || owner.field_70170_p != world || primary.field_70170_p != world || owner.field_70128_L || !owner.func_70089_S()) {
            return null;
        }
        PurpleLightningChainControllerEntity chain = new PurpleLightningChainControllerEntity(LightningJutsuEntities.PURPLE_LIGHTNING_CHAIN, world);
        chain.configureFromAcceptedPrimary(owner, primary, seed);
        if (!chain.selectNextTarget(owner)) {
            return null;
        }
        return world.func_217376_c(chain) ? chain : null;
    }

    /**
     * Makes the primary the first source and the first hit. The target fallback starts at the
     * source point so the synced data is valid before any target is chosen.
     */
    private void configureFromAcceptedPrimary(LivingEntity owner, LivingEntity primary, int seed) {
        ownerUuid = owner.func_110124_au();
        ownerId = owner.func_145782_y();
        visualSeed = seed;
        chainState = PurpleLightningChainState.initial();
        hitTargetUuids.clear();
        hitTargetUuids.add(primary.func_110124_au());
        sourceUuid = primary.func_110124_au();
        sourceId = primary.func_145782_y();
        sourcePosition = requirePosition(bodyCenter(primary), "accepted primary source");
        targetFallbackPosition = sourcePosition;
        configured = true;
        // Syncs owner, source and seed now; the target fields are still unset here and are filled
        // by the caller's target search.
        syncState();
    }

    /**
     * Registers every tracked value with a neutral default so client reads before the first sync
     * return -1 ids, empty UUIDs and zero positions.
     */
    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(OWNER_ID, -1);
        field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
        field_70180_af.func_187214_a(SOURCE_ID, -1);
        field_70180_af.func_187214_a(SOURCE_UUID, Optional.empty());
        field_70180_af.func_187214_a(TARGET_ID, -1);
        field_70180_af.func_187214_a(TARGET_UUID, Optional.empty());
        field_70180_af.func_187214_a(VISUAL_SEED, 0);
        field_70180_af.func_187214_a(HOP_INDEX, 0);
        field_70180_af.func_187214_a(TRAVEL_AGE, 0);
        field_70180_af.func_187214_a(SOURCE_X, 0F);
        field_70180_af.func_187214_a(SOURCE_Y, 0F);
        field_70180_af.func_187214_a(SOURCE_Z, 0F);
        field_70180_af.func_187214_a(TARGET_FALLBACK_X, 0F);
        field_70180_af.func_187214_a(TARGET_FALLBACK_Y, 0F);
        field_70180_af.func_187214_a(TARGET_FALLBACK_Z, 0F);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Re-applied each tick so no-clip, no-gravity and zero fall distance hold even if the base
        // tick or other code changed them.
        field_70145_X = true;
        func_189654_d(true);
        field_70143_R = 0F;

        if (field_70170_p.field_72995_K) {
            return;
        }
        // An unconfigured controller, or one not in a server world, has nothing valid to drive and
        // is removed at once.
        if (!configured || !(field_70170_p instanceof ServerWorld)) {
            stopChain();
            return;
        }

        LivingEntity owner = resolveLiveOwner();
        LivingEntity target = resolveLiveTarget();
        // The source may be gone, for example killed by the previous hop; its last stored position
        // is then kept as the origin for range and visibility checks.
        LivingEntity source = resolveSourceEntity();
        if (source != null) {
            sourcePosition = requirePosition(bodyCenter(source), "live chain source");
        }
        // The target must still be the recorded one, unhit, in range of the source and visible;
        // otherwise the chain ends before the owner moves.
        if (!isOwnerTravelValid(owner) || target == null || !isTravelTargetValid(owner, target)) {
            stopChain();
            return;
        }
        targetFallbackPosition = requirePosition(bodyCenter(target), "live chain target");
        // Refreshes the synced fallback each tick so clients that cannot see the target still draw
        // toward its latest known point.
        syncTargetFallback();

        BounceLungeResult lungeResult = tickBounceLunge(owner, target);
        if (lungeResult == BounceLungeResult.BLOCKED) {
            stopChain();
            return;
        }

        // Advances the travel clock after the lunge step, because the lunge reads remaining ticks
        // as six minus the current age.
        PurpleLightningChainState.TravelStep travelStep = chainState.advanceTravelTick();
        field_70180_af.func_187227_b(TRAVEL_AGE, chainState.getTravelAge());
        if (travelStep == PurpleLightningChainState.TravelStep.TRAVELING) {
            // A ready result while the state still reports travel means the lunge and the travel
            // clock disagree, so the chain ends rather than waiting.
            if (lungeResult != BounceLungeResult.TRAVELING) {
                stopChain();
            }
            return;
        }
        // Travel finished but the lunge did not confirm contact, so no damage is dealt and the
        // chain ends.
        if (lungeResult != BounceLungeResult.READY_TO_DAMAGE) {
            stopChain();
            return;
        }

        // A rejected attack still resolves the arrival as failed before stopping, so the state
        // records the outcome.
        if (!applyAcceptedBounce(owner, target)) {
            chainState.resolveArrival(false);
            stopChain();
            return;
        }
        PurpleLightningChainState.ArrivalResult arrivalResult = chainState.resolveArrival(true);
        UUID acceptedTarget = target.func_110124_au();
        // Caps the hit set at four entries and ends the chain if the target was somehow already
        // recorded, so no entity is counted twice.
        if (hitTargetUuids.size() >= 4 || !hitTargetUuids.add(acceptedTarget)) {
            stopChain();
            return;
        }
        // The state decides whether this arrival was the last hop; only otherwise does the hit
        // target become the next source.
        if (arrivalResult == PurpleLightningChainState.ArrivalResult.STOP_COMPLETE) {
            stopChain();
            return;
        }
        sourcePosition = requirePosition(bodyCenter(target), "accepted bounce source");
        sourceUuid = target.func_110124_au();
        sourceId = target.func_145782_y();
        // With the target as the new source, the next search runs from its body center, and
        // failing to find anyone ends the chain.
        if (!selectNextTarget(owner)) {
            stopChain();
        }
    }

    /**
     * Remaining ticks is derived from the travel age, so age 0 gives 6 and age 5 gives 1, which is
     * the only tick that can return READY_TO_DAMAGE.
     */
    private BounceLungeResult tickBounceLunge(LivingEntity owner, LivingEntity target) {
        int remainingTicks = 6 - chainState.getTravelAge();
        return moveOwnerForBounce(owner, target, remainingTicks);
    }

    private BounceLungeResult moveOwnerForBounce(LivingEntity owner, LivingEntity target, int remainingTicks) {
        // Rejects the step if the owner cannot travel or the tick count is outside 1..6 or does
        // not match the state's age.
        if (!isOwnerTravelValid(owner) || target == null
                || remainingTicks <= 0
                || remainingTicks > 6
                || remainingTicks != 6 - chainState.getTravelAge()) {
            return BounceLungeResult.BLOCKED;
        }
        // Asks for this tick's share of the remaining distance between the two bounding boxes,
        // with zero extra gap.
        Vector3d desiredDelta = TrackedTargetLungeSupport.stepTowardContact(
                owner.func_174813_aQ(),
                target.func_174813_aQ(),
                remainingTicks,
                0D
        );
        if (!ChidoriTechniqueSupport.isFinite(desiredDelta)) {
            return BounceLungeResult.BLOCKED;
        }
        Vector3d startPosition = owner.func_213303_ch();
        Vector3d startCenter = startPosition.func_72441_c(0D, owner.func_213302_cg() * 0.5D, 0D);
        Vector3d desiredPosition = startPosition.func_178787_e(desiredDelta);
        Vector3d desiredCenter = startCenter.func_178787_e(desiredDelta);
        // The block checked for loading and world border is the one at the destination's
        // mid-height, not at the feet.
        BlockPos destinationBlock = new BlockPos(
                desiredPosition.field_72450_a,
                desiredPosition.field_72448_b + owner.func_213302_cg() * 0.5D,
                desiredPosition.field_72449_c);
        AxisAlignedBB desiredBounds = owner.func_174813_aQ().func_191194_a(desiredDelta);
        // Every check here must pass before the owner moves: destination inside the border and
        // loaded with a one-block margin, moved box fully inside the border, and every sample
        // along the centre path loaded.
        if (!(field_70170_p instanceof ServerWorld)
                || !field_70170_p.func_175723_af().func_177746_a(destinationBlock)
                || !ChidoriTechniqueSupport.isFullyInsideWorldBorder(field_70170_p, desiredBounds)
                || !field_70170_p.func_175667_e(destinationBlock)
                || !field_70170_p.isAreaLoaded(destinationBlock, 1)
                || !isLoadedPath((ServerWorld) field_70170_p, startCenter, desiredCenter)) {
            return BounceLungeResult.BLOCKED;
        }

        // Unit direction of the step; the shown call falls back to the owner-to-target vector when
        // the step itself cannot be normalised.
        Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
                desiredDelta,
                target.func_213303_ch().func_178788_d(startPosition));
        boolean blocked = false;
        Vector3d allowedDelta = desiredDelta;
        // Very small steps skip the block trace, so a zero step just moves nothing and is then
        // judged by the follow-through checks.
        if (desiredDelta.func_189985_c() > 1.0E-8D) {
            BlockRayTraceResult blockHit = field_70170_p.func_217299_a(new RayTraceContext(
                    startCenter,
                    desiredCenter,
                    RayTraceContext.BlockMode.COLLIDER,
                    RayTraceContext.FluidMode.NONE,
                    owner));
            blocked = blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS;
            if (blocked) {
                // Stops 0.15 short of the block hit: a hit 2.0 from the start centre allows 1.85
                // along the locked direction, never more than the full step.
                double hitDistance = Math.max(0D, startCenter.func_72438_d(blockHit.func_216347_e()) - 0.15D);
                allowedDelta = direction.func_186678_a(Math.min(desiredDelta.func_72433_c(), hitDistance));
            }
        }
        // Moves with collision handling, then zeroes motion and flags velocity as changed so the
        // owner does not drift after the scripted step.
        owner.func_213315_a(MoverType.PLAYER, allowedDelta);
        owner.func_213317_d(Vector3d.field_186680_a);
        owner.field_70133_I = true;

        Vector3d endPosition = owner.func_213303_ch();
        // Players are also moved through their connection so the client position matches the
        // server after the step.
        if (owner instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) owner;
            player.field_71135_a.func_147364_a(
                    endPosition.field_72450_a,
                    endPosition.field_72448_b,
                    endPosition.field_72449_c,
                    player.field_70177_z,
                    player.field_70125_A);
        }

        Vector3d actualDelta = endPosition.func_178788_d(startPosition);
        // A blocked trace still moves the owner up to the wall but ends the chain; so does an
        // actual move that veered off the direction or fell short of the allowed length.
        if (blocked
                || !ChidoriDashCollision.followsLockedDirection(direction, actualDelta)
                || ChidoriDashCollision.stoppedShort(direction, actualDelta, allowedDelta.func_72433_c())) {
            return BounceLungeResult.BLOCKED;
        }
        if (remainingTicks > 1) {
            return BounceLungeResult.TRAVELING;
        }
        // The final-contact check sweeps the owner's centre from the start of this tick to where
        // it actually ended up.
        Vector3d actualCenter = startCenter.func_178787_e(actualDelta);
        return hasFinalBounceContact(owner, target, remainingTicks, startCenter, actualCenter)
                ? BounceLungeResult.READY_TO_DAMAGE
                : BounceLungeResult.BLOCKED;
    }

    /**
     * Confirms the final step reached the target: the swept centre must touch the target box
     * padded by half the owner's size plus 0.35, and no block may sit between the start centre and
     * the contact point. A 0.6-wide, 1.8-tall owner gives padding of 0.65 across and 1.25 up and
     * down.
     */
    private boolean hasFinalBounceContact(LivingEntity owner, LivingEntity target, int remainingTicks,
            Vector3d startCenter, Vector3d actualCenter) {
        if (remainingTicks != 1
                || !isOwnerTravelValid(owner)
                || !isTravelTargetValid(owner, target)) {
            return false;
        }
        Optional<ChidoriDashCollision.Contact> contact = ChidoriDashCollision.traceTarget(
                startCenter,
                actualCenter,
                target.func_174813_aQ(),
                owner.func_213311_cf() * 0.5D + 0.35D,
                owner.func_213302_cg() * 0.5D + 0.35D);
        if (!contact.isPresent()) {
            return false;
        }
        BlockRayTraceResult occlusion = field_70170_p.func_217299_a(new RayTraceContext(
                startCenter,
                contact.get().bodyContact,
                RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE,
                owner));
        return occlusion == null || occlusion.func_216346_c() == RayTraceResult.Type.MISS;
    }

    /**
     * Deals 96 damage attributed to the owner with the purple lightning damage source, and returns
     * whether the attack was accepted.
     */
    private boolean applyAcceptedBounce(LivingEntity owner, LivingEntity target) {
        if (!isTravelTargetValid(owner, target)) {
            return false;
        }
        Vector3d previousMotion = target.func_213322_ci();
        boolean previousVelocityChanged = target.field_70133_I;
        DamageSource damageSource = ElementalJutsuDamage.purpleLightningCutter(owner);
        // The finally block restores the target's motion and velocity-changed flag, so any
        // knockback from this attack is undone whether it succeeds or throws.
        try {
            return ShinobiDamageFeedbackAttribution.attack(
                    owner,
                    target,
                    damageSource,
                    96F);
        } finally {
            target.func_213317_d(previousMotion);
            target.field_70133_I = previousVelocityChanged;
        }
    }

    /**
     * Picks the closest valid, unhit, visible target around the current source and records it as
     * the new target, then syncs; returns false with the target unchanged when nobody qualifies.
     */
    private boolean selectNextTarget(LivingEntity owner) {
        if (!(field_70170_p instanceof ServerWorld) || owner == null || !owner.func_70089_S() || owner.field_70128_L) {
            return false;
        }
        // A cube reaching 20 blocks each way from the source is only a coarse prefilter; the
        // rule's squared range check below decides the real limit.
        AxisAlignedBB search = new AxisAlignedBB(sourcePosition, sourcePosition)
                .func_186662_g(20D);
        List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(
                field_70170_p,
                search,
                entity -> ChidoriTechniqueSupport.isValidTarget(owner, entity)
                        && !hitTargetUuids.contains(entity.func_110124_au()));
        LivingEntity best = null;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : candidates) {
            // Every bounding box of a multipart entity is tried separately, so its nearest
            // reachable part sets its distance.
            for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
                Vector3d candidateCenter = MultipartCombatTargets.surfacePoint(candidate, surface, BODY_CENTER_HEIGHT);
                double distanceSquared = sourcePosition.func_72436_e(candidateCenter);
                if (!PurpleLightningChainRules.isWithinSearchRangeSquared(distanceSquared)
                        || !isLoadedVisiblePath(owner, candidate, candidateCenter)) {
                    continue;
                }
                // A negative comparison of (distance, entity id) pairs means the candidate beats
                // the current best, giving a fixed order when distances tie.
                if (best == null || PurpleLightningChainRules.compareCandidates(
                        distanceSquared,
                        candidate.func_145782_y(),
                        bestDistanceSquared,
                        best.func_145782_y()) < 0) {
                    best = candidate;
                    bestDistanceSquared = distanceSquared;
                }
            }
        }
        if (best == null) {
            return false;
        }
        targetUuid = best.func_110124_au();
        targetId = best.func_145782_y();
        targetFallbackPosition = requirePosition(bodyCenter(best), "selected chain target");
        syncState();
        return true;
    }

    /**
     * Marks the state terminated before removing the entity so nothing later treats the chain as
     * still live.
     */
    private void stopChain() {
        chainState.terminate();
        func_70106_y();
    }

    /**
     * The owner may lunge only while alive, in this world, and not cast-anchored, movement-rooted
     * or jutsu-silenced; losing any of these mid-travel ends the chain.
     */
    private boolean isOwnerTravelValid(LivingEntity owner) {
        return owner != null
                && owner.func_70089_S()
                && !owner.field_70128_L
                && owner.field_70170_p == field_70170_p
                && !DeepForestEmergenceCastHelper.isCastingAnchored(owner)
                && !CombatControlStatusSystem.isMovementRooted(owner)
                && !CombatControlStatusSystem.isJutsuSilenced(owner);
    }

    /**
     * Re-checks the target each time it is used: it must pass the shared target rule, be the
     * recorded target, be unhit, and still be in range and visible from the current source.
     */
    private boolean isTravelTargetValid(LivingEntity owner, LivingEntity target) {
        if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
                || targetUuid == null
                || !targetUuid.equals(target.func_110124_au())
                || hitTargetUuids.contains(target.func_110124_au())) {
            return false;
        }
        Vector3d targetCenter = bodyCenter(target);
        return PurpleLightningChainRules.isWithinSearchRangeSquared(sourcePosition.func_72436_e(targetCenter))
                && isLoadedVisiblePath(owner, target, targetCenter);
    }

    /**
     * Requires the target's block to be loaded with a one-block margin, the straight path from the
     * source loaded, and area line of effect from the source to the target.
     */
    private boolean isLoadedVisiblePath(LivingEntity owner, LivingEntity target, Vector3d targetCenter) {
        if (!(field_70170_p instanceof ServerWorld) || owner == null || target == null || targetCenter == null) {
            return false;
        }
        ServerWorld serverWorld = (ServerWorld) field_70170_p;
        BlockPos targetBlock = new BlockPos(
                targetCenter.field_72450_a,
                targetCenter.field_72448_b,
                targetCenter.field_72449_c);
        return serverWorld.func_175667_e(targetBlock) && serverWorld.isAreaLoaded(targetBlock, 1)
                && isLoadedPath(serverWorld, sourcePosition, targetCenter)
                && JutsuRadialCombat.hasAreaLineOfEffect(serverWorld, sourcePosition, target);
    }

    /**
     * Samples the segment at about one point per block, ends included: a length of 2.3 gives ceil
     * 3 samples at progress 0, 1/3, 2/3 and 1. A zero-length segment still checks its single
     * point. Each point must be inside the border and loaded.
     */
    private static boolean isLoadedPath(ServerWorld world, Vector3d from, Vector3d to) {
        Vector3d delta = to.func_178788_d(from);
        int samples = Math.max(1, MathHelper.func_76143_f(delta.func_72433_c()));
        for (int index = 0; index <= samples; index++) {
            double progress = index / (double) samples;
            Vector3d point = from.func_178787_e(delta.func_186678_a(progress));
            BlockPos block = new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            if (!world.func_175723_af().func_177746_a(block)
                    || !world.func_175667_e(block)
                    || !world.isAreaLoaded(block, 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the cached id first and accepts it only when the UUID matches; otherwise looks the
     * owner up by UUID on the server and refreshes the cached and synced id.
     */
    private LivingEntity resolveLiveOwner() {
        if (field_70170_p == null || ownerUuid == null) {
            return null;
        }
        Entity byId = ownerId < 0 ? null : field_70170_p.func_73045_a(ownerId);
        if (byId instanceof LivingEntity && ownerUuid.equals(byId.func_110124_au())) {
            LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(field_70170_p, byId);
            if (live != null) {
                return live;
            }
        }
        if (field_70170_p instanceof ServerWorld) {
            LivingEntity live = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) field_70170_p, ownerUuid);
            if (live != null) {
                ownerId = live.func_145782_y();
                field_70180_af.func_187227_b(OWNER_ID, ownerId);
                return live;
            }
        }
        return null;
    }

    /**
     * Same id-then-UUID lookup as for the owner, but the target must also be alive, not removed
     * and in this world before it is returned.
     */
    private LivingEntity resolveLiveTarget() {
        if (field_70170_p == null || targetUuid == null) {
            return null;
        }
        Entity byId = targetId < 0 ? null : field_70170_p.func_73045_a(targetId);
        if (byId instanceof LivingEntity
                && targetUuid.equals(byId.func_110124_au())
                && byId.func_70089_S()
                && !byId.field_70128_L
                && byId.field_70170_p == field_70170_p) {
            return (LivingEntity) byId;
        }
        if (field_70170_p instanceof ServerWorld) {
            Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
            if (byUuid instanceof LivingEntity
                    && byUuid.func_70089_S()
                    && !byUuid.field_70128_L
                    && byUuid.field_70170_p == field_70170_p) {
                targetId = byUuid.func_145782_y();
                field_70180_af.func_187227_b(TARGET_ID, targetId);
                return (LivingEntity) byUuid;
            }
        }
        return null;
    }

    /**
     * Clients only know the synced id and UUID while the server uses its own fields. The source
     * need not be alive, only not removed, because a target killed by the previous hop is still
     * the chain's origin.
     */
    private LivingEntity resolveSourceEntity() {
        if (field_70170_p == null) {
            return null;
        }
        Optional<UUID> synchronizedUuid = field_70180_af.func_187225_a(SOURCE_UUID);
        UUID expected = field_70170_p.field_72995_K ? synchronizedUuid.orElse(null) : sourceUuid;
        int synchronizedId = field_70180_af.func_187225_a(SOURCE_ID);
        int id = field_70170_p.field_72995_K ? synchronizedId : sourceId;
        if (expected == null) {
            return null;
        }
        Entity byId = id < 0 ? null : field_70170_p.func_73045_a(id);
        if (byId instanceof LivingEntity && expected.equals(byId.func_110124_au()) && !byId.field_70128_L && byId.field_70170_p == field_70170_p) {
            return (LivingEntity) byId;
        }
        if (field_70170_p instanceof ServerWorld) {
            Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(expected);
            if (byUuid instanceof LivingEntity && !byUuid.field_70128_L && byUuid.field_70170_p == field_70170_p) {
                sourceId = byUuid.func_145782_y();
                field_70180_af.func_187227_b(SOURCE_ID, sourceId);
                return (LivingEntity) byUuid;
            }
        }
        return null;
    }

    /**
     * Client-side target lookup for rendering from the synced id; an empty synced UUID accepts
     * whatever living entity has that id.
     */
    private LivingEntity resolveRenderTarget() {
        if (field_70170_p == null) {
            return null;
        }
        int id = field_70180_af.func_187225_a(TARGET_ID);
        Entity entity = id < 0 ? null : field_70170_p.func_73045_a(id);
        if (!(entity instanceof LivingEntity)) {
            return null;
        }
        Optional<UUID> expected = field_70180_af.func_187225_a(TARGET_UUID);
        return expected.isPresent() && !expected.get().equals(entity.func_110124_au()) ? null : (LivingEntity) entity;
    }

    /**
     * Interpolates the live source between its last-tick and current position, so with partial
     * 0.5, previous x 10 and current x 12 the x is 11. Falls back to the synced source point when
     * the source cannot be resolved.
     */
    public Vector3d getRenderSource(float partialTicks) {
        LivingEntity source = resolveSourceEntity();
        if (source != null) {
            float partial = MathHelper.func_76131_a(partialTicks, 0F, 1F);
            return requirePosition(new Vector3d(
                            MathHelper.func_219803_d(partial, source.field_70142_S, source.func_226277_ct_()),
                            MathHelper.func_219803_d(partial, source.field_70137_T, source.func_226278_cu_())
                                    + source.func_213302_cg() * BODY_CENTER_HEIGHT,
                            MathHelper.func_219803_d(partial, source.field_70136_U, source.func_226281_cx_())),
                    "live render source");
        }
        return requirePosition(new Vector3d(
                field_70180_af.func_187225_a(SOURCE_X),
                field_70180_af.func_187225_a(SOURCE_Y),
                field_70180_af.func_187225_a(SOURCE_Z)), "render source");
    }

    /**
     * Same interpolation for the target, falling back to the synced target point while the target
     * is not resolvable on this side.
     */
    public Vector3d getRenderTarget(float partialTicks) {
        LivingEntity target = resolveRenderTarget();
        if (target != null) {
            float partial = MathHelper.func_76131_a(partialTicks, 0F, 1F);
            return requirePosition(new Vector3d(
                            MathHelper.func_219803_d(partial, target.field_70142_S, target.func_226277_ct_()),
                            MathHelper.func_219803_d(partial, target.field_70137_T, target.func_226278_cu_())
                                    + target.func_213302_cg() * BODY_CENTER_HEIGHT,
                            MathHelper.func_219803_d(partial, target.field_70136_U, target.func_226281_cx_())),
                    "live render target");
        }
        return requirePosition(new Vector3d(
                field_70180_af.func_187225_a(TARGET_FALLBACK_X),
                field_70180_af.func_187225_a(TARGET_FALLBACK_Y),
                field_70180_af.func_187225_a(TARGET_FALLBACK_Z)), "render target fallback");
    }

    /**
     * Fraction of the six-tick travel done: synced age 3 at partial 0.5 gives 3.5 / 6 ≈ 0.583, and
     * the result is clamped to 0..1.
     */
    public float getTravelProgress(float partialTicks) {
        float age = field_70180_af.func_187225_a(TRAVEL_AGE) + MathHelper.func_76131_a(partialTicks, 0F, 1F);
        return MathHelper.func_76131_a(age / 6F, 0F, 1F);
    }

    public int getVisualSeed() {
        return field_70180_af.func_187225_a(VISUAL_SEED);
    }

    public int getHopIndex() {
        return field_70180_af.func_187225_a(HOP_INDEX);
    }

    public boolean isOwnedBy(LivingEntity owner) {
        return owner != null && getJutsuOwnerUuid() != null && getJutsuOwnerUuid().equals(owner.func_110124_au());
    }

    /**
     * Prefers the local field and falls back to the synced UUID, which is all a client has.
     */
    @Override
    public UUID getJutsuOwnerUuid() {
        if (ownerUuid != null) {
            return ownerUuid;
        }
        return field_70180_af.func_187225_a(OWNER_UUID).orElse(null);
    }

    @Override
    public Element getJutsuElement() {
        return Element.LIGHTNING;
    }

    /**
     * Validates positions, owner id, hop index and travel age before writing any tracked value, so
     * an out-of-range value throws rather than reaching clients. Positions are sent as floats, and
     * the entity is then placed at the source point.
     */
    private void syncState() {
        if (!configured) {
            return;
        }
        sourcePosition = requirePosition(sourcePosition, "synchronized source");
        targetFallbackPosition = requirePosition(targetFallbackPosition, "synchronized target fallback");
        ownerId = requireEntityId(ownerId, "owner");
        int completedBounces = requireHopIndex(chainState.getCompletedBounces());
        int travelAge = requireTravelAge(chainState.getTravelAge());
        field_70180_af.func_187227_b(OWNER_ID, ownerId);
        field_70180_af.func_187227_b(OWNER_UUID, Optional.ofNullable(ownerUuid));
        field_70180_af.func_187227_b(SOURCE_ID, sourceId);
        field_70180_af.func_187227_b(SOURCE_UUID, Optional.ofNullable(sourceUuid));
        field_70180_af.func_187227_b(TARGET_ID, targetId);
        field_70180_af.func_187227_b(TARGET_UUID, Optional.ofNullable(targetUuid));
        field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
        field_70180_af.func_187227_b(HOP_INDEX, completedBounces);
        field_70180_af.func_187227_b(TRAVEL_AGE, travelAge);
        field_70180_af.func_187227_b(SOURCE_X, (float) sourcePosition.field_72450_a);
        field_70180_af.func_187227_b(SOURCE_Y, (float) sourcePosition.field_72448_b);
        field_70180_af.func_187227_b(SOURCE_Z, (float) sourcePosition.field_72449_c);
        syncTargetFallback();
        func_70107_b(sourcePosition.field_72450_a, sourcePosition.field_72448_b, sourcePosition.field_72449_c);
    }

    /**
     * Sends only the target fallback point, which the tick refreshes on its own between full
     * syncs.
     */
    private void syncTargetFallback() {
        Vector3d fallback = requirePosition(targetFallbackPosition, "synchronized target fallback");
        field_70180_af.func_187227_b(TARGET_FALLBACK_X, (float) fallback.field_72450_a);
        field_70180_af.func_187227_b(TARGET_FALLBACK_Y, (float) fallback.field_72448_b);
        field_70180_af.func_187227_b(TARGET_FALLBACK_Z, (float) fallback.field_72449_c);
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        ownerId = requireEntityId(readRequiredInt(compound, "OwnerId"), "saved owner");
        sourceId = requireEntityId(readRequiredInt(compound, "SourceId"), "saved source");
        targetId = requireEntityId(readRequiredInt(compound, "TargetId"), "saved target");
        ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
        sourceUuid = compound.func_186855_b("SourceEntity") ? compound.func_186857_a("SourceEntity") : null;
        targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
        if (ownerUuid == null || sourceUuid == null || targetUuid == null) {
            throw new IllegalStateException("Purple Lightning chain saved data is missing entity UUID metadata.");
        }
        visualSeed = readRequiredInt(compound, "VisualSeed");
        int completedBounces = requireHopIndex(readRequiredInt(compound, "HopIndex"));
        int travelAge = requireTravelAge(readRequiredInt(compound, "TravelAge"));
        chainState = PurpleLightningChainState.restore(completedBounces, travelAge);
        sourcePosition = readRequiredPosition(compound, "Source");
        targetFallbackPosition = readRequiredPosition(compound, "TargetFallback");
        if (!compound.func_150297_b("HitTargets", TAG_LIST)) {
            throw new IllegalStateException("Purple Lightning chain saved data is missing HitTargets.");
        }
        // Reads the list as compounds; each entry carries one UUID under Id.
        ListNBT hits = compound.func_150295_c("HitTargets", TAG_COMPOUND);
        if (hits.isEmpty() || hits.size() > 4) {
            throw new IllegalStateException(
                    "Purple Lightning chain saved hit count is out of bounds: " + hits.size() + ".");
        }
        hitTargetUuids.clear();
        for (int index = 0; index < hits.size(); index++) {
            CompoundNBT hit = hits.func_150305_b(index);
            if (!hit.func_186855_b("Id") || !hitTargetUuids.add(hit.func_186857_a("Id"))) {
                throw new IllegalStateException("Purple Lightning chain saved hits contain missing or duplicate UUID metadata.");
            }
        }
        if (hitTargetUuids.size() != chainState.getCompletedBounces() + 1
                || !hitTargetUuids.contains(sourceUuid)
                || hitTargetUuids.contains(targetUuid)) {
            throw new IllegalStateException("Purple Lightning chain saved hit membership does not match its hop state.");
        }
        configured = true;
        syncState();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
        requireConfiguredState("save");
        compound.func_74768_a("OwnerId", ownerId);
        compound.func_74768_a("SourceId", sourceId);
        compound.func_74768_a("TargetId", targetId);
        compound.func_186854_a("Owner", ownerUuid);
        compound.func_186854_a("SourceEntity", sourceUuid);
        compound.func_186854_a("Target", targetUuid);
        compound.func_74768_a("VisualSeed", visualSeed);
        compound.func_74768_a("HopIndex", chainState.getCompletedBounces());
        compound.func_74768_a("TravelAge", chainState.getTravelAge());
        writePosition(compound, "Source", sourcePosition);
        writePosition(compound, "TargetFallback", targetFallbackPosition);
        ListNBT hits = new ListNBT();
        for (UUID hitId : hitTargetUuids) {
            CompoundNBT hit = new CompoundNBT();
            hit.func_186854_a("Id", hitId);
            hits.add(hit);
        }
        compound.func_218657_a("HitTargets", hits);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        requireConfiguredState("spawn write");
        buffer.func_150787_b(ownerId);
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.func_179252_a(ownerUuid);
        }
        buffer.func_150787_b(sourceId);
        buffer.writeBoolean(sourceUuid != null);
        if (sourceUuid != null) {
            buffer.func_179252_a(sourceUuid);
        }
        buffer.func_150787_b(targetId);
        buffer.writeBoolean(targetUuid != null);
        if (targetUuid != null) {
            buffer.func_179252_a(targetUuid);
        }
        buffer.writeInt(visualSeed);
        buffer.func_150787_b(chainState.getCompletedBounces());
        buffer.func_150787_b(chainState.getTravelAge());
        writePosition(buffer, sourcePosition);
        writePosition(buffer, targetFallbackPosition);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        ownerId = requireEntityId(buffer.func_150792_a(), "spawn owner");
        ownerUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
        sourceId = requireEntityId(buffer.func_150792_a(), "spawn source");
        sourceUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
        targetId = requireEntityId(buffer.func_150792_a(), "spawn target");
        targetUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
        if (ownerUuid == null || sourceUuid == null || targetUuid == null) {
            throw new IllegalStateException("Purple Lightning chain spawn data is missing entity UUID metadata.");
        }
        visualSeed = buffer.readInt();
        int completedBounces = requireHopIndex(buffer.func_150792_a());
        int travelAge = requireTravelAge(buffer.func_150792_a());
        chainState = PurpleLightningChainState.restore(completedBounces, travelAge);
        sourcePosition = readPosition(buffer, "spawn source");
        targetFallbackPosition = readPosition(buffer, "spawn target fallback");
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Purple Lightning chain spawn data");
        configured = true;
        syncState();
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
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
    public AxisAlignedBB func_184177_bl() {
        Vector3d source = getRenderSource(1F);
        Vector3d target = getRenderTarget(1F);
        return new AxisAlignedBB(source, target).func_186662_g(RENDER_BOUNDS_GROW);
    }

    @Override
    public boolean func_70112_a(double distance) {
        return distance < RENDER_DISTANCE * RENDER_DISTANCE;
    }

    /**
     * Shared gate for saving and spawn writing; checks the same hit-set membership and size rules
     * that NBT loading enforces, then the id, counter and position ranges.
     */
    private void requireConfiguredState(String source) {
        if (!configured || ownerUuid == null || sourceUuid == null || targetUuid == null
                || hitTargetUuids.isEmpty()
                || hitTargetUuids.size() > 4
                || hitTargetUuids.size() != chainState.getCompletedBounces() + 1
                || !hitTargetUuids.contains(sourceUuid)
                || hitTargetUuids.contains(targetUuid)) {
            throw new IllegalStateException("Purple Lightning chain has invalid " + source + " state.");
        }
        requireEntityId(ownerId, source + " owner");
        requireEntityId(sourceId, source + " source");
        requireEntityId(targetId, source + " target");
        requireHopIndex(chainState.getCompletedBounces());
        requireTravelAge(chainState.getTravelAge());
        requirePosition(sourcePosition, source + " source");
        requirePosition(targetFallbackPosition, source + " target fallback");
    }

    /**
     * Multipart roots are aimed at the part point the shared helper picks from the current source;
     * other entities use their position raised by 0.55 of their height.
     */
    private Vector3d bodyCenter(LivingEntity entity) {
        if (MultipartCombatTargets.isMovementRoot(entity)) {
            return MultipartCombatTargets.aimPoint(entity, sourcePosition == null ? func_213303_ch() : sourcePosition,
                    BODY_CENTER_HEIGHT);
        }
        return new Vector3d(
                entity.func_226277_ct_(),
                entity.func_226278_cu_() + entity.func_213302_cg() * BODY_CENTER_HEIGHT,
                entity.func_226281_cx_());
    }

    private static int requireEntityId(int entityId, String source) {
        if (entityId < 0) {
            throw new IllegalStateException(
                    "Purple Lightning chain " + source + " entity id cannot be negative: " + entityId + ".");
        }
        return entityId;
    }

    private static int requireHopIndex(int hopIndex) {
        // Completed bounces must be 0, 1 or 2 in stored or synced state.
        if (hopIndex < 0 || hopIndex >= 3) {
            throw new IllegalStateException("Purple Lightning chain hop index is out of bounds: " + hopIndex + ".");
        }
        return hopIndex;
    }

    private static int requireTravelAge(int age) {
        // Travel age must be 0 to 5, matching remaining lunge ticks of 6 down to 1.
        if (age < 0 || age >= 6) {
            throw new IllegalStateException("Purple Lightning chain travel age is out of bounds: " + age + ".");
        }
        return age;
    }

    /**
     * Rejects null, NaN, infinite, or any axis beyond 30,000,000 in absolute value; returns the
     * same vector when valid.
     */
    private static Vector3d requirePosition(Vector3d position, String source) {
        if (position == null
                || !Double.isFinite(position.field_72450_a)
                || !Double.isFinite(position.field_72448_b)
                || !Double.isFinite(position.field_72449_c)
                || Math.abs(position.field_72450_a) > MAX_PACKET_COORDINATE
                || Math.abs(position.field_72448_b) > MAX_PACKET_COORDINATE
                || Math.abs(position.field_72449_c) > MAX_PACKET_COORDINATE) {
            throw new IllegalStateException("Purple Lightning chain " + source + " position is invalid: " + position + ".");
        }
        return position;
    }

    /**
     * Any numeric tag type is accepted for the key, read back as an int.
     */
    private static int readRequiredInt(CompoundNBT compound, String key) {
        if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Purple Lightning chain saved data is missing " + key + ".");
        }
        return compound.func_74762_e(key);
    }

    /**
     * A position is stored as three doubles whose keys are the prefix plus X, Y and Z.
     */
    private static Vector3d readRequiredPosition(CompoundNBT compound, String prefix) {
        return requirePosition(new Vector3d(
                readRequiredDouble(compound, prefix + "X"),
                readRequiredDouble(compound, prefix + "Y"),
                readRequiredDouble(compound, prefix + "Z")), "saved " + prefix);
    }

    private static double readRequiredDouble(CompoundNBT compound, String key) {
        if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Purple Lightning chain saved data is missing " + key + ".");
        }
        return compound.func_74769_h(key);
    }

    private static void writePosition(CompoundNBT compound, String prefix, Vector3d position) {
        Vector3d safe = requirePosition(position, "saved " + prefix);
        compound.func_74780_a(prefix + "X", safe.field_72450_a);
        compound.func_74780_a(prefix + "Y", safe.field_72448_b);
        compound.func_74780_a(prefix + "Z", safe.field_72449_c);
    }

    private static Vector3d readPosition(PacketBuffer buffer, String source) {
        return requirePosition(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
    }

    private static void writePosition(PacketBuffer buffer, Vector3d position) {
        Vector3d safe = requirePosition(position, "spawn write");
        buffer.writeDouble(safe.field_72450_a);
        buffer.writeDouble(safe.field_72448_b);
        buffer.writeDouble(safe.field_72449_c);
    }
}

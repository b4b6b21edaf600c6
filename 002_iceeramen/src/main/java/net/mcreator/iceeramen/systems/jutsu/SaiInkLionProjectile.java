/*
 * Drives one ink-lion projectile from a scroll cast through three phases: a windup that follows an
 * emergence point beside its owner for the first 14 ticks of cast age, homing flight toward a
 * target shared out among sibling lions, and an ink splat that bursts, falls and rests on the
 * ground until it expires. The server makes every decision in its tick and publishes motion, splat
 * and landing state through synced data. The client recomputes emergence itself, extrapolates from
 * the published motion, and blends server position packets in over one or two ticks. Spawn data
 * carries the cast identity and phase, so late-joining clients start in the right state, and the
 * lion is not restored from saved data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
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
 * Server and client share one cast clock: every age below is measured from castStartTick in world
 * game time, so both sides agree on the phase without sending the phase itself, apart from the
 * synced splat and landing ages.
 */
public final class SaiInkLionProjectile extends Entity
        implements IEntityAdditionalSpawnData, ElementalJutsuEntity, RedirectableJutsuProjectile {
    /**
     * Splat timing in cast-age ticks: for the first INK_BURST_TICKS after the splat the ink holds
     * still and then starts to fall. readSpawnData also rejects any landing recorded fewer than
     * this many ticks after the splat.
     */
    public static final int INK_BURST_TICKS = 4;
    public static final int INK_MAX_FALL_TICKS = 200;
    public static final int INK_PUDDLE_TICKS = 60;

    /**
     * Last published motion, stored as floats so the client can extrapolate between position
     * packets. MOTION_SAMPLE holds the game tick of that publish, which lets the client tell a
     * fresh sample from a repeated one.
     */
    private static final DataParameter<Float> VX =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> VY =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> VZ =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187193_c);
    private static final DataParameter<Integer> MOTION_SAMPLE =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187192_b);
    /**
     * Cast age at the splat, or -1 while flying; any value of zero or more puts the lion into the
     * ink phase on both sides.
     */
    private static final DataParameter<Integer> SPLAT_AGE =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187192_b);
    /**
     * Landing point packed as X, Y and Z doubles plus a Ready flag. INK_GROUND_AGE is the cast age
     * at landing, or -1 before it, and both must be set for the ink to count as grounded.
     */
    private static final DataParameter<CompoundNBT> INK_GROUND_POSITION =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_192734_n);
    private static final DataParameter<Integer> INK_GROUND_AGE =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187192_b);
    /**
     * The owner's entity id, which the client uses to find the owner because only the server
     * resolves the UUID.
     */
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(SaiInkLionProjectile.class, DataSerializers.field_187192_b);

    /**
     * ownerUuid is the server's key for the owner and for matching siblings. castUuid names the
     * scroll entity, which must stay alive through the windup.
     */
    private UUID ownerUuid;
    private UUID castUuid;
    private UUID targetUuid;
    private final List<UUID> siblingIds = new ArrayList<>();
    /**
     * Synced to clients in the spawn data; -1 until configure runs.
     */
    private int scrollEntityId = -1;
    private int lionIndex;
    private int visualSeed;
    private long castStartTick;
    private boolean released;
    /**
     * Set once another caster redirects the lion; from then on the tick skips the owner
     * authorization check.
     */
    private boolean redirected;
    private Vector3d castOrigin = Vector3d.field_186680_a;
    /**
     * Baseline for sampling target velocity: the target's position at previousTargetTick.
     * setTarget resets it.
     */
    private Vector3d previousTargetPosition;
    private long previousTargetTick;
    private Vector3d sampledTargetVelocity = Vector3d.field_186680_a;
    /**
     * Sideways offset of this lion's path within the formation; it is set at release and zeroed on
     * redirect.
     */
    private Vector3d flightLane = Vector3d.field_186680_a;
    /**
     * Tuning for the current target. setTarget restores these defaults whenever the target
     * changes.
     */
    private double closingMargin = 0.18D;
    private double retentionRange = 48.0D;
    /**
     * Client-only smoothing state: the remaining offset toward the last server position and the
     * ticks left to absorb it, whether any position has arrived yet, and the last MOTION_SAMPLE
     * stamp seen with how many ticks it has stayed unchanged.
     */
    private Vector3d clientCorrection = Vector3d.field_186680_a;
    private int clientCorrectionTicks;
    private boolean clientHasPosition;
    private int clientMotionSample = Integer.MIN_VALUE;
    private int clientStaleMotionTicks;

    /**
     * Client factory for Forge spawn messages. The message itself is ignored, and the state
     * arrives through readSpawnData.
     */
    public SaiInkLionProjectile(FMLPlayMessages.SpawnEntity spawn, World world) {
        this(SaiJutsuEntities.INK_LION, world);
    }

    public SaiInkLionProjectile(EntityType<? extends SaiInkLionProjectile> type, World world) {
        super(type, world);
        // Gravity is off because all movement is applied by hand; the tick also switches it off
        // again every tick.
        this.func_189654_d(true);
    }

    /**
     * Server-side setup before the lion enters the world. It ties the lion to its owner and scroll
     * and copies the scroll's start tick as the cast clock. It then places the lion at the scroll
     * origin facing the owner's look, with the previous rotation also set so it does not swing in.
     */
    void configure(LivingEntity owner, SaiScrollCastEntity scroll, int index, int visualSeed) {
        this.ownerUuid = owner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        this.castUuid = scroll.func_110124_au();
        this.scrollEntityId = scroll.func_145782_y();
        this.castStartTick = scroll.getCastStartTick();
        this.visualSeed = visualSeed;
        this.lionIndex = index;
        this.castOrigin = SaiLionCastHelper.scrollOrigin(owner);
        this.func_70107_b(this.castOrigin.field_72450_a, this.castOrigin.field_72448_b, this.castOrigin.field_72449_c);
        this.orient(owner.func_70040_Z(), true);
    }

    /** Records the lions cast together with this one, used for shared target assignment. */
    void setSiblings(List<SaiInkLionProjectile> lions) {
        // Clearing first makes a repeated call replace the list instead of adding duplicates.
        this.siblingIds.clear();
        for (SaiInkLionProjectile lion : lions) this.siblingIds.add(lion.func_110124_au());
    }

    /**
     * The defaults mean no splat, no landing, no owner id and an anchor without Ready, so a new
     * lion reads as flying with no ground position.
     */
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(VX, 0F);
        this.field_70180_af.func_187214_a(VY, 0F);
        this.field_70180_af.func_187214_a(VZ, 0F);
        this.field_70180_af.func_187214_a(MOTION_SAMPLE, 0);
        this.field_70180_af.func_187214_a(SPLAT_AGE, -1);
        this.field_70180_af.func_187214_a(INK_GROUND_POSITION,
                groundPositionTag(Vector3d.field_186680_a, false));
        this.field_70180_af.func_187214_a(INK_GROUND_AGE, -1);
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        this.func_189654_d(true);
        // Clients never run the server logic; they only replay and smooth what the server
        // publishes.
        if (this.field_70170_p.field_72995_K) {
            this.tickClient();
            return;
        }

        // The condition reads as (not redirected and owner not authorized) or the lifecycle check.
        // A redirected lion skips authorization, and removeIfInvalid is only reached when the
        // first part is false.
        LivingEntity owner = this.getOwnerLiving();
        if (!this.redirected && !SaiLionCastHelper.isOwnerAuthorized(owner)
                || JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
            this.func_70106_y();
            return;
        }
        // Once splatted, only the ink tick runs; flight and targeting stop for good.
        if (this.isSplattering()) {
            this.tickInk();
            return;
        }

        float age = this.getCastAge(0F);
        if (!this.released) {
            // During windup the scroll origin follows the owner; after release it is no longer
            // updated here.
            this.castOrigin = SaiLionCastHelper.scrollOrigin(owner);
            Vector3d emergence = SaiLionCastHelper.emergencePosition(owner, this.lionIndex, age);
            // From cast age 8, the path to the emergence point is swept twice: from the owner's
            // eyes and from the current position. If either sweep reports true, the tick ends here
            // and the lion stays where it was.
            if (age >= 8.0F && (SaiLionCastHelper.sweepEmergenceTerrain(
                    this, owner.func_174824_e(1.0F), emergence) || SaiLionCastHelper.sweepEmergenceTerrain(
                    this, this.func_213303_ch(), emergence))) return;
            this.func_70107_b(emergence.field_72450_a, emergence.field_72448_b, emergence.field_72449_c);
            this.orient(owner.func_70040_Z(), false);

            // The target is tracked during windup so that a velocity sample already exists at
            // launch; a target that is not legal is dropped.
            LivingEntity windupTarget = this.resolveTarget();
            if (SaiLionCastHelper.legalTarget(owner, windupTarget)) this.sampleVelocity(windupTarget);
            else this.setTarget(null);
            // The scroll must still exist on every windup tick; if it is lost, the lion is removed
            // before release.
            Entity scroll = ((ServerWorld) this.field_70170_p).func_217461_a(this.castUuid);
            if (scroll == null || scroll.field_70128_L) {
                this.func_70106_y();
                return;
            }
            // Release happens on the first tick with cast age 14, the same point at which
            // isEmerging turns false on both sides.
            if (age < 14.0F) return;
            // The lane is fixed once from the owner's look and this lion's index and is passed to
            // every later tracking step.
            this.flightLane = SaiLionHomingGeometry.laneOffset(
                    SaiLionHomingGeometry.formationRight(owner.func_70040_Z()), this.lionIndex);
            // Launch tuning uses the gap to the windup target. A 50-block gap gives a retention
            // range of 62, while a 20-block gap stays at the floor of 48.
            if (windupTarget != null && SaiLionCastHelper.legalTarget(owner, windupTarget)) {
                double gap = SaiLionCastHelper.targetCenter(windupTarget).func_178788_d(this.func_213303_ch()).func_72433_c();
                this.closingMargin = SaiLionHomingGeometry.closingMarginForLaunchGap(gap);
                this.retentionRange = Math.max(48.0D, gap + 12.0D);
            }
            // The lion first launches along the owner's look at 0.85 per tick. Targets are then
            // shared among live siblings, and if this lion got one it aims straight at that
            // target's centre at the same speed. If sharing changes the target through setTarget,
            // the tuning just computed returns to its defaults.
            this.released = true;
            this.func_213317_d(owner.func_70040_Z().func_72432_b().func_186678_a(0.85D));
            SaiLionCastHelper.assignTargets(this.liveSiblings());
            LivingEntity launchTarget = this.resolveTarget();
            if (launchTarget != null) {
                this.func_213317_d(SaiLionCastHelper.targetCenter(launchTarget).func_178788_d(
                        this.func_213303_ch()).func_72432_b().func_186678_a(0.85D));
            }
        }

        // Flight is capped at 240 ticks after release, which is cast age 254; the lion then splats
        // where it is.
        if (this.getFlightAge(0F) >= 240.0F) {
            this.beginSplat(this.func_213303_ch());
            return;
        }

        LivingEntity target = this.resolveTarget();
        // A target that is no longer retained is dropped. Reassignment is only retried on flight
        // ages divisible by 5, so the lion may fly on its current motion without a target for up
        // to four ticks.
        if (!SaiLionCastHelper.retainedTarget(this, target)) {
            this.setTarget(null);
            if ((int) this.getFlightAge(0F) % 5 == 0) SaiLionCastHelper.assignTargets(this.liveSiblings());
            target = this.resolveTarget();
        }

        // Without a target the lion keeps its current motion and flies straight.
        Vector3d steered = this.func_213322_ci();
        if (target != null) {
            // Retention range only shrinks as the lion closes in and never drops below 48. With 62
            // stored and the target 30 away, min(62, 42) gives 42, which is raised to 48.
            this.retentionRange = Math.max(48.0D, Math.min(
                    this.retentionRange, this.func_70032_d(target) + 12.0D));
            steered = SaiLionHomingGeometry.trackingMotion(
                    this.func_213303_ch(), steered, SaiLionCastHelper.targetCenter(target),
                    this.sampleVelocity(target), this.closingMargin, this.flightLane);
        }
        Vector3d start = this.func_213303_ch();
        Vector3d next = start.func_178787_e(steered);
        // The step is checked before moving: a non-finite result, an unloaded segment or a
        // rejected destination removes the lion. A sweep that reports an impact ends the tick
        // before the move.
        if (!SaiLionHomingGeometry.finite(next) || !SaiLionCastHelper.loadedSegment(this, start, next)
                || JutsuProjectileLifecycle.removeIfDestinationInvalid(this, start, next)) {
            this.func_70106_y();
            return;
        }
        if (SaiLionCastHelper.sweepImpact(this, start, next)) return;

        this.func_213317_d(steered);
        this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
        this.orient(steered, false);
        // Motion is republished only on even ticks. The client treats its sample as stale only
        // after more than five unchanged ticks, so skipping odd ticks never triggers that.
        if (this.field_70173_aa % 2 == 0) this.publishMotion(steered);
    }

    /**
     * Resolves sibling UUIDs on the server, keeping only lions that are alive, not splattered and
     * owned by the same UUID. If none remain, the list holds just this lion, so target sharing
     * always gets at least one entry; after a redirect clears siblingIds, that is always the
     * result.
     */
    private List<SaiInkLionProjectile> liveSiblings() {
        List<SaiInkLionProjectile> result = new ArrayList<>();
        if (this.field_70170_p instanceof ServerWorld) {
            for (UUID uuid : this.siblingIds) {
                Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(uuid);
                if (entity instanceof SaiInkLionProjectile && !entity.field_70128_L
                        && !((SaiInkLionProjectile) entity).isSplattering()
                        && this.ownerUuid.equals(((SaiInkLionProjectile) entity).ownerUuid)) {
                    result.add((SaiInkLionProjectile) entity);
                }
            }
        }
        if (result.isEmpty()) result.add(this);
        return result;
    }

    /**
     * Does nothing when the UUID is unchanged, including null to null, so tuning and the velocity
     * sample survive repeated calls for the same target. On a change it restores the default
     * tuning and starts a new velocity baseline at the target's current position and this tick,
     * with a zero sample until a later tick.
     */
    void setTarget(LivingEntity target) {
        UUID uuid = target == null ? null : target.func_110124_au();
        if (Objects.equals(uuid, this.targetUuid)) return;
        this.targetUuid = uuid;
        this.closingMargin = 0.18D;
        this.retentionRange = 48.0D;
        this.previousTargetPosition = target == null ? null : target.func_213303_ch();
        this.previousTargetTick = this.field_70170_p.func_82737_E();
        this.sampledTargetVelocity = Vector3d.field_186680_a;
    }

    LivingEntity resolveTarget() {
        // Always null on the client, and null when there is no target or the UUID no longer
        // resolves to a living entity.
        Entity entity = this.targetUuid == null || !(this.field_70170_p instanceof ServerWorld) ? null
                : ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    public UUID getTargetUuid() {
        return this.targetUuid;
    }

    /** Whether the lion has left the emergence phase and is in free flight. */
    boolean hasReleasedFlight() {
        return this.released;
    }

    double getRetentionRange() {
        return this.retentionRange;
    }

    public UUID getCastUuid() {
        return this.castUuid;
    }

    /**
     * Computes at most once per game tick, and later calls in the same tick return the cached
     * sample, so the windup and flight code can both call it. The helper gets the elapsed ticks
     * since the baseline, for example 2 from tick 100 to tick 102, and the baseline then moves to
     * now.
     */
    private Vector3d sampleVelocity(LivingEntity target) {
        long gameTime = this.field_70170_p.func_82737_E();
        if (gameTime != this.previousTargetTick) {
            this.sampledTargetVelocity = SaiLionHomingGeometry.observedVelocity(
                    this.previousTargetPosition, target.func_213303_ch(), gameTime - this.previousTargetTick);
            this.previousTargetPosition = target.func_213303_ch();
            this.previousTargetTick = gameTime;
        }
        return this.sampledTargetVelocity;
    }

    /**
     * Runs on the server only and only once. It refuses on the client, when removed, when already
     * splattering or for a non-finite position, and returns whether the splat started. It stamps
     * the splat with the current cast age, clears any landing, drops the target and publishes zero
     * motion at once, so clients stop extrapolating the flight.
     */
    boolean beginSplat(Vector3d position) {
        if (this.field_70170_p.field_72995_K || this.field_70128_L || this.isSplattering()
                || !SaiLionHomingGeometry.finite(position)) return false;
        this.func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
        this.field_70180_af.func_187227_b(SPLAT_AGE, (int) this.getCastAge(0F));
        this.field_70180_af.func_187227_b(INK_GROUND_AGE, -1);
        this.setTarget(null);
        this.func_213317_d(Vector3d.field_186680_a);
        this.publishMotion(Vector3d.field_186680_a);
        this.field_70170_p.func_184148_a(null, position.field_72450_a, position.field_72448_b,
                position.field_72449_c, SoundEvents.field_187872_fl,
                SoundCategory.PLAYERS, 0.7F, 0.72F);
        return true;
    }

    /**
     * Overload for block hits: the contact point is moved off the struck face along its normal
     * before splatting.
     */
    boolean beginSplat(Vector3d position, Direction side) {
        return this.beginSplat(SaiInkFallPhysics.offsetContact(position, normal(side)));
    }

    private void tickInk() {
        // Expiry is checked first, using the splat age and the landing age (-1 until landed).
        // During the burst ticks and after landing the ink does not move; a splat at cast age 100
        // falls from 104 onward.
        if (SaiInkFallPhysics.expired(this.getSplatAge(0F), this.getGroundedInkAge(0F))) {
            this.func_70106_y();
            return;
        }
        if (!this.isInkFalling()) return;

        // The fall step is derived from the previous tick's motion, which beginSplat set to zero,
        // so the first fall step starts from zero motion.
        Vector3d fall = SaiInkFallPhysics.fallingMotion(this.func_213322_ci());
        Vector3d start = this.func_213303_ch();
        Vector3d end = start.func_178787_e(fall);
        if (!SaiLionCastHelper.loadedSegment(this, start, end)
                || JutsuProjectileLifecycle.removeIfDestinationInvalid(this, start, end)) {
            this.func_70106_y();
            return;
        }
        // On landing the lion is pinned to the contact point, and the anchor with Ready set is
        // published together with the landing age. That makes isInkGrounded true on both sides and
        // triggers the client snap.
        Vector3d landing = this.findInkLanding(start, end);
        if (landing != null) {
            this.func_70107_b(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
            this.field_70180_af.func_187227_b(INK_GROUND_POSITION,
                    groundPositionTag(landing, true));
            this.field_70180_af.func_187227_b(INK_GROUND_AGE, (int) this.getCastAge(0F));
            this.func_213317_d(Vector3d.field_186680_a);
            this.publishMotion(Vector3d.field_186680_a);
            return;
        }
        this.func_213317_d(fall);
        this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
        // The first fall tick (fall age 0) publishes at once so clients start falling without
        // delay; after that, only even ticks publish.
        if (this.getInkFallAge(0F) == 0F || this.field_70173_aa % 2 == 0) this.publishMotion(fall);
    }

    /** Prefers landing on a fluid surface; otherwise lands on the first solid block hit. */
    private Vector3d findInkLanding(Vector3d start, Vector3d end) {
        // The first trace also stops at fluids. If it reports the ray starting inside a block that
        // holds fluid, the landing goes on that fluid's surface height within the block. If that
        // gives no landing, the trace is redone ignoring fluids. A fluid met from outside is
        // already the hit of the first trace and lands through the final return, like a block
        // face.
        BlockRayTraceResult water = this.field_70170_p.func_217299_a(new RayTraceContext(
                start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, this));
        if (water != null && water.func_216346_c() == RayTraceResult.Type.BLOCK && water.func_216353_d()) {
            FluidState fluid = this.field_70170_p.func_204610_c(water.func_216350_a());
            if (!fluid.func_206888_e()) {
                BlockPos waterPos = water.func_216350_a();
                double surfaceY = waterPos.func_177956_o()
                        + fluid.func_215679_a(this.field_70170_p, waterPos);
                Vector3d surface = new Vector3d(start.field_72450_a, surfaceY, start.field_72449_c);
                Vector3d surfaceLanding = SaiInkFallPhysics.landingPosition(
                        start, end, surface, normal(Direction.UP));
                if (surfaceLanding != null) return surfaceLanding;
            }
            water = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
                    RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
        }
        // Only a block hit that did not start inside the block yields a landing, from its hit
        // point and face normal; anything else means no landing this step.
        return water != null && water.func_216346_c() == RayTraceResult.Type.BLOCK && !water.func_216353_d()
                ? SaiInkFallPhysics.landingPosition(start, end, water.func_216347_e(),
                normal(water.func_216354_b())) : null;
    }

    /**
     * Unit vector of a face; a null face gives the zero vector.
     */
    private static Vector3d normal(Direction direction) {
        return direction == null ? Vector3d.field_186680_a
                : new Vector3d(direction.func_82601_c(), direction.func_96559_d(),
                direction.func_82599_e());
    }

    /**
     * Stamps the sample with the game time cast to int. The client only compares stamps for
     * change, so an equal stamp means nothing new was published.
     */
    private void publishMotion(Vector3d motion) {
        this.field_70180_af.func_187227_b(VX, (float) motion.field_72450_a);
        this.field_70180_af.func_187227_b(VY, (float) motion.field_72448_b);
        this.field_70180_af.func_187227_b(VZ, (float) motion.field_72449_c);
        this.field_70180_af.func_187227_b(MOTION_SAMPLE, (int) this.field_70170_p.func_82737_E());
    }

    /**
     * On the server this is the last published value, which can lag the live motion by a tick
     * because publishing is throttled.
     */
    public Vector3d getReplicatedMotion() {
        return new Vector3d(this.field_70180_af.func_187225_a(VX), this.field_70180_af.func_187225_a(VY),
                this.field_70180_af.func_187225_a(VZ));
    }

    private void tickClient() {
        // A grounded lion stays pinned and skips all motion.
        if (this.snapClientToInkGround()) return;

        LivingEntity owner = this.getOwnerLiving();
        // While emerging with a known owner, the emergence point is computed locally from the
        // shared cast clock, so no motion from the server is needed.
        if (this.isEmerging() && owner != null) {
            this.func_213317_d(Vector3d.field_186680_a);
            this.castOrigin = SaiLionCastHelper.scrollOrigin(owner);
            Vector3d point = SaiLionCastHelper.emergencePosition(
                    owner, this.lionIndex, this.getCastAge(0F));
            this.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            this.orient(owner.func_70040_Z(), false);
            return;
        }

        // Counts consecutive ticks without a new stamp; a changed stamp resets the count to 0.
        int sample = this.field_70180_af.func_187225_a(MOTION_SAMPLE);
        this.clientStaleMotionTicks = sample == this.clientMotionSample
                ? this.clientStaleMotionTicks + 1 : 0;
        this.clientMotionSample = sample;
        // Motion is zeroed during the splat burst and once the stamp has been unchanged for more
        // than five ticks, so a lion whose updates have stopped halts instead of drifting. While
        // falling, the last sample is advanced one fall step per stale tick: two stale ticks give
        // two steps.
        Vector3d replicated = this.isSplattering() && !this.isInkFalling() || this.clientStaleMotionTicks > 5
                ? Vector3d.field_186680_a : this.getReplicatedMotion();
        if (this.isInkFalling() && this.clientStaleMotionTicks <= 5) {
            for (int i = 0; i < this.clientStaleMotionTicks; ++i) replicated = SaiInkFallPhysics.fallingMotion(replicated);
        }
        this.func_213317_d(replicated);
        // The step blends the replicated motion with the remaining correction, and whatever the
        // step adds beyond the replicated motion is taken off the correction. If the window ends
        // with more than 0.001 blocks left (squared length above 1.0E-6), one more tick is
        // granted, again while any of it remains.
        Vector3d step = SaiLionHomingGeometry.reconciliationStep(
                replicated, this.clientCorrection, this.clientCorrectionTicks);
        if (this.clientCorrectionTicks > 0) {
            this.clientCorrection = this.clientCorrection.func_178788_d(step.func_178788_d(replicated));
            --this.clientCorrectionTicks;
            if (this.clientCorrectionTicks == 0 && this.clientCorrection.func_189985_c() > 1.0E-6D) {
                this.clientCorrectionTicks = 1;
            }
        }
        Vector3d next = this.func_213303_ch().func_178787_e(step);
        // Falling ink moving down is clipped by tracing straight down at the current x and z, so
        // the client copy stops at terrain before the server's landing arrives.
        if (this.isInkFalling() && next.field_72448_b < this.func_226278_cu_()) {
            Vector3d landing = this.findInkLanding(this.func_213303_ch(),
                    new Vector3d(this.func_226277_ct_(), next.field_72448_b, this.func_226281_cx_()));
            if (landing != null) next = new Vector3d(next.field_72450_a, landing.field_72448_b,
                    next.field_72449_c);
        }
        this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
        // Facing is frozen once splattered, since ink motion is not a heading.
        if (!this.isSplattering()) this.orient(replicated, false);
    }

    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch,
            int increments, boolean teleport) {
        // Applies server position updates on the client. Non-finite values are ignored, grounded
        // ink ignores every update, and the first valid update snaps.
        Vector3d newTarget = new Vector3d(x, y, z);
        if (!SaiLionHomingGeometry.finite(newTarget)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;

        if (this.snapClientToInkGround()) return;

        if (!this.clientHasPosition) {
            // First position update on this client: snap instead of smoothing.
            this.func_70107_b(x, y, z);
            this.field_70177_z = this.field_70126_B = yaw;
            this.field_70125_A = this.field_70127_C = pitch;
            this.clientHasPosition = true;
            return;
        }
        // Later updates become a correction spread over the update's increment count clamped to
        // 1..2 ticks, so 3 becomes 2 and 0 becomes 1. tickClient adds this correction on top of
        // the replicated motion.
        this.clientCorrection = newTarget.func_178788_d(this.func_213303_ch());
        this.clientCorrectionTicks = MathHelper.func_76125_a(increments, 1, 2);
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        // Snaps as soon as splat or landing data arrives instead of waiting for the next client
        // tick; the snap itself checks for a client world and a grounded state.
        super.func_184206_a(key);
        if (INK_GROUND_POSITION.equals(key) || INK_GROUND_AGE.equals(key)
                || SPLAT_AGE.equals(key)) this.snapClientToInkGround();
    }

    /** Pins the client copy, including its previous positions, to the replicated ground anchor. */
    private boolean snapClientToInkGround() {
        // Besides the position, the previous and last-tick positions are set to the anchor, so
        // rendering does not interpolate from the old spot. Clearing corrections and staleness
        // keeps the next tick from moving it. Returns true when it pinned the lion, which callers
        // use to skip their own movement.
        if (this.field_70170_p == null || !this.field_70170_p.field_72995_K
                || !this.isInkGrounded()) return false;
        Vector3d anchor = this.getInkGroundPosition();
        this.func_70107_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
        this.field_70169_q = this.field_70142_S = anchor.field_72450_a;
        this.field_70167_r = this.field_70137_T = anchor.field_72448_b;
        this.field_70166_s = this.field_70136_U = anchor.field_72449_c;
        this.func_213317_d(Vector3d.field_186680_a);
        this.clientCorrection = Vector3d.field_186680_a;
        this.clientCorrectionTicks = 0;
        this.clientHasPosition = true;
        this.clientStaleMotionTicks = 0;
        return true;
    }

    /**
     * Packs the anchor with its Ready flag. The default is registered with a zero vector and
     * false, so an unlanded lion never reads as having an anchor.
     */
    private static CompoundNBT groundPositionTag(Vector3d position, boolean ready) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74780_a("X", position.field_72450_a);
        tag.func_74780_a("Y", position.field_72448_b);
        tag.func_74780_a("Z", position.field_72449_c);
        tag.func_74757_a("Ready", ready);
        return tag;
    }

    // Tag type 6 is a double.
    private boolean hasInkGroundPosition() {
        CompoundNBT tag = this.field_70180_af.func_187225_a(INK_GROUND_POSITION);
        // Besides Ready, all three coordinates must be present as doubles and finite, so a partial
        // or malformed tag makes getInkGroundPosition fall back to the current position.
        return tag.func_74767_n("Ready") && tag.func_150297_b("X", 6) && tag.func_150297_b("Y", 6)
                && tag.func_150297_b("Z", 6) && Double.isFinite(tag.func_74769_h("X"))
                && Double.isFinite(tag.func_74769_h("Y")) && Double.isFinite(tag.func_74769_h("Z"));
    }

    /** The replicated ground anchor, or the current position if none is valid. */
    public Vector3d getInkGroundPosition() {
        if (!this.hasInkGroundPosition()) return this.func_213303_ch();
        CompoundNBT tag = this.field_70180_af.func_187225_a(INK_GROUND_POSITION);
        return new Vector3d(tag.func_74769_h("X"), tag.func_74769_h("Y"), tag.func_74769_h("Z"));
    }

    private void orient(Vector3d motion, boolean initial) {
        // Yaw is atan2(x, z) and pitch is atan2(y, horizontal length), in degrees: motion (1, 0,
        // 0) gives yaw 90, and (0, 1, 1) gives pitch 45. Non-finite motion, or motion with a
        // squared length below 1.0E-8, keeps the old facing. With initial set, the previous angles
        // equal the new ones so no turn is interpolated; otherwise they keep last tick's angles.
        if (!SaiLionHomingGeometry.finite(motion) || motion.func_189985_c() < 1.0E-8D) return;
        float yaw = (float) Math.toDegrees(Math.atan2(motion.field_72450_a, motion.field_72449_c));
        float pitch = (float) Math.toDegrees(Math.atan2(motion.field_72448_b,
                Math.sqrt(motion.field_72450_a * motion.field_72450_a
                        + motion.field_72449_c * motion.field_72449_c)));
        this.field_70126_B = initial ? yaw : this.field_70177_z;
        this.field_70127_C = initial ? pitch : this.field_70125_A;
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
    }

    public LivingEntity getOwnerLiving() {
        // The client looks up the owner by the synced entity id and the server by UUID. Either
        // result, including null when no UUID is set, then goes through the owner lifecycle check.
        Entity entity = this.field_70170_p.field_72995_K
                ? this.field_70170_p.func_73045_a(this.getOwnerEntityId())
                : this.ownerUuid == null ? null
                : ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
        return JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, entity);
    }

    public int getOwnerEntityId() {
        return this.field_70180_af.func_187225_a(OWNER_ID);
    }

    public int getScrollEntityId() {
        return this.scrollEntityId;
    }

    public int getLionIndex() {
        return this.lionIndex;
    }

    public int getVisualSeed() {
        return this.visualSeed;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // Render culling uses the collision box grown by 2 blocks on every side.
        return this.func_174813_aQ().func_186662_g(2.0D);
    }

    public Vector3d getCastOrigin() {
        return this.castOrigin;
    }

    public long getCastStartTick() {
        return this.castStartTick;
    }

    public float getCastAge(float partialTicks) {
        // Game time minus castStartTick plus the partial tick, floored at 0. With a start at 1000
        // and game time 1010, cast age is 10, flight age is -4 and the lion is still emerging;
        // release comes at 1014.
        return Math.max(0F, this.field_70170_p.func_82737_E() - this.castStartTick + partialTicks);
    }

    public float getFlightAge(float partialTicks) {
        return this.getCastAge(partialTicks) - 14.0F;
    }

    public boolean isEmerging() {
        return !this.isSplattering() && this.getCastAge(0F) < 14.0F;
    }

    public boolean isSplattering() {
        return this.field_70180_af.func_187225_a(SPLAT_AGE) >= 0;
    }

    public float getSplatAge(float partialTicks) {
        // -1 means no splat. With the splat at cast age 100 and the cast age now 103 the result is
        // 3, still inside the burst.
        return this.isSplattering()
                ? this.getCastAge(partialTicks) - this.field_70180_af.func_187225_a(SPLAT_AGE) : -1F;
    }

    /** Grounded only when a landing age and a valid ground position are both set. */
    public boolean isInkGrounded() {
        return this.isSplattering() && this.field_70180_af.func_187225_a(INK_GROUND_AGE) >= 0
                && this.hasInkGroundPosition();
    }

    /** Ink starts falling once the burst ticks after the splat have passed. */
    public boolean isInkFalling() {
        return this.isSplattering() && !this.isInkGrounded()
                && this.getSplatAge(0F) >= INK_BURST_TICKS;
    }

    public float getGroundedInkAge(float partialTicks) {
        // Ticks since landing floored at 0, or -1 while not grounded; tickInk passes it to the
        // expiry check.
        return this.isInkGrounded() ? Math.max(0F, this.getCastAge(partialTicks)
                        - this.field_70180_af.func_187225_a(INK_GROUND_AGE)) : -1F;
    }

    public float getInkFallAge(float partialTicks) {
        // Ticks spent falling after the burst, floored at 0. With the splat at 100 it is 0 up to
        // cast age 104 and then grows; it freezes at landing, so a landing at 110 gives 6 from
        // then on.
        if (!this.isSplattering()) return -1F;
        float end = this.isInkGrounded() ? this.field_70180_af.func_187225_a(INK_GROUND_AGE)
                : this.getCastAge(partialTicks);
        return Math.max(0F, end - this.field_70180_af.func_187225_a(SPLAT_AGE) - INK_BURST_TICKS);
    }

    @Override
    public UUID getJutsuOwnerUuid() {
        return this.ownerUuid;
    }

    @Override
    public Element getJutsuElement() {
        return Element.NONE;
    }

    @Override
    public Entity getJutsuProjectileOwner() {
        return this.getOwnerLiving();
    }

    @Override
    public boolean redirectJutsuProjectile(LivingEntity owner, Vector3d direction, double speed) {
        // Hands a released lion that is still flying to a new owner, on the server only. It
        // refuses on the client, before release, after the splat, for an owner that is not live,
        // and for a non-finite or near-zero direction.
        if (this.field_70170_p.field_72995_K || !this.released || this.isSplattering()
                || JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner) == null
                || !SaiLionHomingGeometry.finite(direction) || direction.func_189985_c() < 1.0E-8D) return false;
        // The previous owner is read before the switch so it can become the new target.
        LivingEntity previous = this.getOwnerLiving();
        this.ownerUuid = owner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        // Redirecting drops the formation: no lane offset and no siblings, so liveSiblings only
        // returns this lion.
        this.redirected = true;
        this.flightLane = Vector3d.field_186680_a;
        this.siblingIds.clear();
        // Clearing first forces setTarget to reset the tuning and velocity baseline even if the
        // previous owner was already the target. The previous owner becomes the target only if it
        // is legal for the new owner.
        this.setTarget(null);
        if (SaiLionCastHelper.legalTarget(owner, previous)) this.setTarget(previous);
        // Speed is clamped to 0.85..6.5, and a non-finite speed counts as 0.85, so 10 becomes 6.5
        // and 0.2 becomes 0.85. Motion is published at once instead of waiting for an even tick.
        Vector3d motion = direction.func_72432_b().func_186678_a(Math.min(6.5D, Math.max(0.85D,
                Double.isFinite(speed) ? speed : 0.85D)));
        this.func_213317_d(motion);
        this.publishMotion(motion);
        this.orient(motion, true);
        return true;
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
        // A lion read from saved data removes itself. Together with writing nothing and returning
        // false from the save check, this means no lion is restored after a reload.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT tag) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        // Forge's spawning packet carries writeSpawnData along with the normal spawn.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The field order must match readSpawnData exactly, because the reader also rejects
        // leftover bytes. The anchor is written through getInkGroundPosition, which gives the
        // current position when no anchor is set; the reader marks it Ready only when the landing
        // age is 0 or more.
        buffer.func_179252_a(this.ownerUuid);
        buffer.func_179252_a(this.castUuid);
        buffer.func_150787_b(this.getOwnerEntityId());
        buffer.func_150787_b(this.scrollEntityId);
        buffer.func_150787_b(this.lionIndex);
        buffer.writeInt(this.visualSeed);
        buffer.writeLong(this.castStartTick);
        buffer.writeDouble(this.castOrigin.field_72450_a);
        buffer.writeDouble(this.castOrigin.field_72448_b);
        buffer.writeDouble(this.castOrigin.field_72449_c);
        buffer.writeFloat(this.field_70180_af.func_187225_a(VX));
        buffer.writeFloat(this.field_70180_af.func_187225_a(VY));
        buffer.writeFloat(this.field_70180_af.func_187225_a(VZ));
        buffer.func_150787_b(this.field_70180_af.func_187225_a(MOTION_SAMPLE));
        buffer.writeInt(this.field_70180_af.func_187225_a(SPLAT_AGE));
        buffer.writeInt(this.field_70180_af.func_187225_a(INK_GROUND_AGE));
        Vector3d ink = this.getInkGroundPosition();
        buffer.writeDouble(ink.field_72450_a);
        buffer.writeDouble(ink.field_72448_b);
        buffer.writeDouble(ink.field_72449_c);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // The third value read is the owner's entity id, written from getOwnerEntityId.
        StrictPacketValidator.requirePayload(buffer, "Sai Ink Lion spawn data");
        UUID owner = buffer.func_179253_g();
        UUID cast = buffer.func_179253_g();
        int self = buffer.func_150792_a();
        int scroll = buffer.func_150792_a();
        int lion = buffer.func_150792_a();
        int visualSeed = buffer.readInt();
        long startTick = buffer.readLong();
        Vector3d origin = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float vx = buffer.readFloat();
        float vy = buffer.readFloat();
        float vz = buffer.readFloat();
        int sample = buffer.func_150792_a();
        int splat = buffer.readInt();
        int ground = buffer.readInt();
        double gx = buffer.readDouble();
        double gy = buffer.readDouble();
        double gz = buffer.readDouble();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Sai Ink Lion spawn data");
        Vector3d ink = new Vector3d(gx, gy, gz);
        // Checks run before anything is applied: non-negative entity ids and start tick, and a
        // lion index from 0 to 3. Splat and landing ages must be -1 or more, and a landing needs a
        // splat at least INK_BURST_TICKS earlier, so splat 100 with landing 103 fails and 104
        // passes; the long cast keeps that subtraction from overflowing. Origin, anchor and motion
        // must be finite.
        if (self < 0 || scroll < 0 || startTick < 0L || lion < 0 || lion >= 4 || splat < -1
                || ground < -1 || ground >= 0 && (splat < 0 || ground - (long) splat < INK_BURST_TICKS)
                || !SaiLionHomingGeometry.finite(origin) || !SaiLionHomingGeometry.finite(ink)
                || !Float.isFinite(vx) || !Float.isFinite(vy) || !Float.isFinite(vz)) {
            throw new IllegalArgumentException("Sai Ink Lion spawn data contains invalid identity, phase, or motion.");
        }
        this.ownerUuid = owner;
        this.castUuid = cast;
        this.field_70180_af.func_187227_b(OWNER_ID, self);
        this.scrollEntityId = scroll;
        this.lionIndex = lion;
        this.visualSeed = visualSeed;
        this.castStartTick = startTick;
        this.castOrigin = origin;
        this.field_70180_af.func_187227_b(VX, vx);
        this.field_70180_af.func_187227_b(VY, vy);
        this.field_70180_af.func_187227_b(VZ, vz);
        this.field_70180_af.func_187227_b(MOTION_SAMPLE, sample);
        this.field_70180_af.func_187227_b(SPLAT_AGE, splat);
        this.field_70180_af.func_187227_b(INK_GROUND_POSITION,
                groundPositionTag(ink, ground >= 0));
        this.field_70180_af.func_187227_b(INK_GROUND_AGE, ground);
        // Grounded ink is pinned at once, so a late-joining client shows it on the ground from its
        // first frame.
        this.snapClientToInkGround();
    }

}

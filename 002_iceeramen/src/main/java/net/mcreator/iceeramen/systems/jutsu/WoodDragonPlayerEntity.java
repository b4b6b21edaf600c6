/*
 * Runs a server-driven flying projectile that launches from a configured origin, advances one
 * planned step per tick, checks that its body envelope stays in loaded, bordered, buildable and
 * open space, and resolves swept contacts as primary passes or collateral hits. After each primary
 * pass it picks a return loop, samples it ahead of time and flies it on a 30-tick clock before
 * steering back at the target. A complete pass gate moves it into the FINAL visual state, and any
 * failure moves it into CLEANUP; both remove the entity a few ticks later. configure must run
 * before commitSuccessfulCast, and the entity removes itself if it ticks before the commit. The
 * client only predicts motion from the synced velocity, folds in server corrections, and reads
 * roll and phase age from the data parameters.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Client-presented projectile entity for Hashirama's Wood Dragon.
 *
 * <p>Travel positions are authored by the server tick loop. The vanilla motion
 * is only the visual predictor between updates, and the tracker sends updates
 * every tick.
 */
public final class WoodDragonPlayerEntity extends Entity implements ElementalJutsuEntity, KamuiRiftRelocatable {
  /**
   * Synced through VISUAL_STATE as its ordinal. In TRAVEL the dragon flies; in FINAL and CLEANUP
   * it holds still until the tick loop removes it after 35 or 8 ticks of phase age.
   */
  public enum VisualState { TRAVEL, FINAL, CLEANUP }

  /**
   * Server-only flight stage. UNLOCKED flies straight with no target and APPROACH steers at the
   * target; the last three are the stages of a return loop, chosen by phaseForReturnProgress.
   */
  enum FlightPhase { UNLOCKED, APPROACH, OUTBOUND, WIDE_TURN, RETURN_APPROACH }

  /**
   * Entity type sized 0.9 by 0.9 that uses NETWORK_UPDATE_INTERVAL_TICKS as its update interval.
   * The packet constructor is its client factory, so a client spawn ends in the two-argument
   * constructor.
   */
  public static final EntityType<WoodDragonPlayerEntity> TYPE = (EntityType<WoodDragonPlayerEntity>)(EntityType.Builder.<WoodDragonPlayerEntity>func_220322_a(WoodDragonPlayerEntity::new, EntityClassification.MISC)
      .setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(WoodDragonPlayerEntity.NETWORK_UPDATE_INTERVAL_TICKS).setCustomClientFactory(WoodDragonPlayerEntity::new)
      .func_220321_a(0.9f, 0.9f)).func_206830_a("hashirama_wood_dragon").setRegistryName("hashirama_wood_dragon");

  /**
   * With a value of 1, the clamp in func_180426_a always yields one interpolation tick, because
   * min(3, 1) is 1.
   */
  static final int NETWORK_UPDATE_INTERVAL_TICKS = 1;
  /**
   * Squared-length floor below which a vector counts as no motion; 1.0e-8 squared is a length of
   * 1.0e-4 blocks.
   */
  private static final double MOTION_EPSILON_SQUARED = 1.0e-8;
  static final int PATH_PREFLIGHT_SEGMENTS = 8;
  static final int BODY_SWEEP_SEARCH_STEPS = 12;
  /**
   * 8 segments times 12 search steps gives 96.
   */
  static final int MAX_PREFLIGHT_BODY_QUERIES = PATH_PREFLIGHT_SEGMENTS * BODY_SWEEP_SEARCH_STEPS;
  static final int MAX_RUNTIME_BODY_QUERIES = 26;
  static final int MAX_RUNTIME_ENTITY_QUERIES = 1;
  private static final int MINIMUM_BUILD_HEIGHT = 0;
  static final float MAX_YAW_CHANGE_PER_TICK = 64.0f;
  static final float MAX_PITCH_CHANGE_PER_TICK = 48.0f;
  /**
   * Largest heading change per tick while approaching, passed to steerDirection in
   * plannedApproachDestination.
   */
  static final double MAX_APPROACH_TURN_DEGREES = 24.0;
  /**
   * Limits how far trackedTargetCenter may move per tick during a return loop, so a target that
   * jumps bends the loop gradually.
   */
  static final double MAX_TRACKED_TARGET_STEP = 1.7D;
  /** Lowest aim height above a target's feet. */
  private static final double MIN_TARGET_FLIGHT_HEIGHT = 1.25D;
  /**
   * Upper bound handed to clientReconciliationStep for one client tick.
   */
  static final double MAX_CLIENT_PREDICTION_STEP = 6.5D;
  private static final int MAX_CLIENT_INTERPOLATION_TICKS = 3;

  /**
   * The server writes these synced values. The client reads the roll each tick, and the public
   * getters expose the state, phase age, seed, pass index and path variant.
   */
  private static final DataParameter<Integer> VISUAL_STATE = EntityDataManager.<Integer>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187192_b);
  private static final DataParameter<Integer> PHASE_ELAPSED_TICKS = EntityDataManager.<Integer>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187192_b);
  private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187192_b);
  private static final DataParameter<Integer> PASS_INDEX = EntityDataManager.<Integer>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187192_b);
  private static final DataParameter<Integer> PATH_VARIANT = EntityDataManager.<Integer>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187192_b);
  private static final DataParameter<Float> ROLL_DEGREES = EntityDataManager.<Float>func_187226_a(WoodDragonPlayerEntity.class, DataSerializers.field_187193_c);

  /**
   * Tracks claimed primary passes, contact arming, the earliest tick for the next claim and
   * whether the body phases through blocks. The tick loop consults it before and after every
   * primary contact.
   */
  private final WoodDragonPassGate passGate = new WoodDragonPassGate(4, 30);
  /**
   * Records collateral hits per pass ordinal. The tick loop claims each entity through a Sweep and
   * afterwards reports which entities still touch the sweep.
   */
  private final WoodDragonCollateralHitLedger collateralHitLedger = new WoodDragonCollateralHitLedger(4);

  @Nullable private UUID ownerUuid;
  @Nullable private UUID targetUuid;
  /**
   * configured blocks a second configure call, castCommitted gates ticking, and
   * activeReferenceReleased makes the release to WoodDragonPlayerCastHelper happen at most once.
   */
  private boolean configured;
  private boolean castCommitted;
  private boolean activeReferenceReleased;

  /**
   * Null until configure; isTraceEnabled checks for that before any logging.
   */
  @Nullable private WoodDragonCastTrace castTrace;
  /**
   * Label logged when the entity is removed. Tick steps overwrite it before any call that may end
   * the flight, and it returns to external_removal once such a call lets the flight continue.
   */
  private String terminalReason = "external_removal";

  /**
   * Each body-space query overwrites this with the reason for its own result. Callers copy it into
   * terminal reasons and traces right after the query.
   */
  private String bodyUnavailableReason = "none";
  /**
   * configure resets this to UNLOCKED or APPROACH, depending on whether a target was given.
   */
  private FlightPhase flightPhase = FlightPhase.APPROACH;
  private int flightPhaseStartTick;
  private int visualPhaseStartTick;
  /**
   * Return-loop anchors. loopStart is the contact point of the last primary pass, returnPathStart
   * is where the body stopped after crossing it, and loopForward is the travel direction at that
   * moment; loopForward starts as +Z.
   */
  private Vector3d loopStart = Vector3d.field_186680_a;
  private Vector3d returnPathStart = Vector3d.field_186680_a;
  private Vector3d loopForward = new Vector3d(0.0, 0.0, 1.0);
  /**
   * launchOrigin centres the 80-block miss range, and launchWorldGameTime holds the world clock at
   * launch. A value of -1 means unset, which the active guard treats as an invalid lease.
   */
  private Vector3d launchOrigin = Vector3d.field_186680_a;
  private long launchWorldGameTime = -1L;
  /**
   * trackedTargetCenter is the target centre as the loop follows it. previousReturnApproach holds
   * the previous loop's approach direction and stays zero before the first loop.
   */
  private Vector3d trackedTargetCenter = Vector3d.field_186680_a;
  private Vector3d previousReturnApproach = Vector3d.field_186680_a;
  /**
   * Set once a loop switches to the raised path, and reset when a new loop starts.
   */
  private boolean raisedReturnProfile;
  /** Tick on which the first primary pass was claimed; -1 before lock. */
  private int targetLockTick = -1;

  /**
   * Client-only state: the roll smoother, the position offset still left toward the last server
   * position, the server yaw and pitch, the ticks left to apply them, and whether a first server
   * position has arrived.
   */
  private final WoodDragonClientRollState clientRollState = new WoodDragonClientRollState();
  private Vector3d clientPositionCorrection = Vector3d.field_186680_a;
  private float clientAuthoritativeYaw;
  private float clientAuthoritativePitch;
  private int clientInterpolationTicks;
  private boolean hasClientAuthoritativePosition;

  /**
   * Client spawn path. It reads no packet data and fixes the type to TYPE.
   */
  public WoodDragonPlayerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
    this(TYPE, world);
  }

  /**
   * The constructor sets three flags; func_70071_h_ sets two of them again every tick, after the
   * superclass tick.
   */
  public WoodDragonPlayerEntity(EntityType<? extends WoodDragonPlayerEntity> type, World world) {
    super(type, world);
    this.field_70145_X = true;
    this.func_189654_d(true);
    this.field_70158_ak = true;
  }

  /**
   * Sets up owner, optional target, launch origin and initial motion. Throws
   * when any input is invalid.
   */
  void configure(ServerPlayerEntity owner, @Nullable LivingEntity target, int visualSeed,
                 Vector3d origin, Vector3d direction) {
    // Throws, before any field changes, on any of these: a second configure, a missing world or
    // one on the wrong side, an owner or target in another world, an owner failing func_70089_S, a
    // target the helper rejects, non-finite vectors, or a near-zero direction.
    if (configured || owner == null || origin == null || direction == null
        || field_70170_p == null || field_70170_p.field_72995_K
        || owner.field_70170_p != field_70170_p
        || target != null && target.field_70170_p != field_70170_p
        || !owner.func_70089_S()
        || target != null && !WoodDragonPlayerCastHelper.isUsableTarget(owner, target)
        || !WoodDragonPathGeometry.isFinite(origin)
        || !WoodDragonPathGeometry.isFinite(direction)
        || direction.func_189985_c() < MOTION_EPSILON_SQUARED) {
      throw new IllegalArgumentException(
          "Wood Dragon configuration requires a live server owner, an optional usable target, and finite movement.");
    }

    // Normalized so the launch motion is exactly 4.8 blocks per tick, the same step length the
    // unlocked and approach planners use.
    Vector3d heading = direction.func_72432_b();
    this.ownerUuid = owner.func_110124_au();
    // Created for each owner; WoodDragonCastTrace.isEnabledFor decides whether it records.
    this.castTrace = new WoodDragonCastTrace(WoodDragonCastTrace.isEnabledFor(this.ownerUuid));
    this.targetUuid = target == null ? null : target.func_110124_au();
    this.configured = true;
    this.castCommitted = false;
    // With no target the flight starts UNLOCKED and flies straight until a swept contact acquires
    // one.
    this.flightPhase = target == null ? FlightPhase.UNLOCKED : FlightPhase.APPROACH;
    this.flightPhaseStartTick = 0;
    this.visualPhaseStartTick = 0;
    this.field_70180_af.func_187227_b(VISUAL_STATE, VisualState.TRAVEL.ordinal());
    this.field_70180_af.func_187227_b(PHASE_ELAPSED_TICKS, 0);
    this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(visualSeed));
    this.field_70180_af.func_187227_b(PASS_INDEX, 0);
    // The first path variant comes from the seed with pass 0 and fallback 0; beginReturnLoop
    // replaces it for each pass.
    this.field_70180_af.func_187227_b(PATH_VARIANT, WoodDragonPathGeometry.variantFor(visualSeed, 0, 0));
    this.field_70180_af.func_187227_b(ROLL_DEGREES, 0.0f);
    this.clientRollState.reset(0.0f);
    this.targetLockTick = -1;
    this.launchOrigin = origin;
    // Recorded so that shouldDiscardFromActiveGuard measures world age in game time rather than by
    // field_70173_aa, which a rift relocation resets.
    this.launchWorldGameTime = ((ServerWorld) field_70170_p).func_82737_E();
    func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
    func_213317_d(heading.func_186678_a(4.8));
    // snap=true writes both the current and the previous angles, so the first frame does not
    // interpolate from zero.
    orientToward(heading, true);
  }

  /** Marks a configured cast as committed so that it may start ticking. */
  void commitSuccessfulCast() {
    // Allowed once only, after configure, on a live entity on the side where field_72995_K is
    // false.
    if (!configured || castCommitted || field_70128_L || field_70170_p == null
        || field_70170_p.field_72995_K) {
      throw new IllegalStateException("Wood Dragon cannot commit an invalid provisional cast.");
    }
    castCommitted = true;
    traceDetail("cast_committed position=" + func_213303_ch());
  }

  /** Removes a configured but not-yet-committed instance. */
  void discardWithoutCastEffects() {
    // A committed instance must instead end through the tick loop's CLEANUP or FINAL states.
    if (castCommitted) {
      throw new IllegalStateException("A committed Wood Dragon must use normal teardown.");
    }
    func_70106_y();
  }

  /** Checks that the initial body envelope is loaded and free of collision. */
  boolean hasInitialBodyClearance(ServerWorld world) {
    // Checks only the centre point against build height here; the envelope check below covers
    // border, loading and terrain.
    if (world == null || !this.configured || this.field_70170_p != world
        || !WoodDragonPathGeometry.isPointWithinBuildHeight(
            func_213303_ch(), MINIMUM_BUILD_HEIGHT, world.func_217301_I())) {
      terminalReason = "initial_clearance_invalid_world_or_height";
      return false;
    }
    // On failure the body reason is appended to the terminal reason, e.g.
    // initial_clearance:body_terrain.
    boolean clear = isBodyBoundsAvailable(
        world, WoodDragonPathGeometry.projectileEnvelope(func_213303_ch()));
    if (!clear) {
      terminalReason = "initial_clearance:" + this.bodyUnavailableReason;
    }
    return clear;
  }

  @Override
  public boolean isKamuiRiftable() {
    // Riftable only while committed and in TRAVEL, before any primary pass is claimed and outside
    // a return loop; relocateForKamuiRift checks this again.
    return !this.field_70128_L && this.field_70170_p != null && !this.field_70170_p.field_72995_K
        && this.configured && this.castCommitted && getVisualState() == VisualState.TRAVEL
        && this.passGate.getClaimedPasses() == 0 && !isReturnPathPhase();
  }

  @Override
  public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
                                      double speed) {
    // The caller must be the recorded owner in the same world, and origin and direction must be
    // finite with a non-zero direction.
    if (!isKamuiRiftable() || !(this.field_70170_p instanceof ServerWorld) || caster == null
        || caster.field_70170_p != this.field_70170_p || this.ownerUuid == null
        || !this.ownerUuid.equals(caster.func_110124_au()) || origin == null || direction == null
        || !WoodDragonPathGeometry.isFinite(origin) || !WoodDragonPathGeometry.isFinite(direction)
        || direction.func_189985_c() < MOTION_EPSILON_SQUARED) {
      this.terminalReason = "kamui_rift_rejected";
      return false;
    }
    ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
    // The new origin's envelope is checked before any state is reset. A rejected relocation
    // therefore changes only terminalReason and bodyUnavailableReason.
    if (!isBodyBoundsAvailable(serverWorld, WoodDragonPathGeometry.projectileEnvelope(origin))) {
      this.terminalReason = "kamui_rift_emitter_blocked:" + this.bodyUnavailableReason;
      return false;
    }

    // Restart the flight from the new origin as an unlocked launch.
    Vector3d heading = direction.func_72432_b();
    // Dropping the target and clearing the loop anchors makes the next tick plan a straight
    // unlocked step. The tick counter and launch time restart, so both lifetime limits count from
    // the rift.
    this.targetUuid = null;
    this.flightPhase = FlightPhase.UNLOCKED;
    this.flightPhaseStartTick = 0;
    this.visualPhaseStartTick = 0;
    this.field_70173_aa = 0;
    this.targetLockTick = -1;
    this.launchOrigin = origin;
    this.launchWorldGameTime = serverWorld.func_82737_E();
    this.loopStart = Vector3d.field_186680_a;
    this.returnPathStart = Vector3d.field_186680_a;
    this.loopForward = heading;
    this.trackedTargetCenter = Vector3d.field_186680_a;
    this.previousReturnApproach = Vector3d.field_186680_a;
    this.raisedReturnProfile = false;
    // Tells the pass gate that the body is clear of any target, as it would be after a fresh
    // launch.
    this.passGate.observeTargetSeparation(true);
    this.field_70180_af.func_187227_b(PHASE_ELAPSED_TICKS, 0);
    this.field_70180_af.func_187227_b(ROLL_DEGREES, 0.0f);
    func_213317_d(heading.func_186678_a(4.8));
    this.field_70133_I = true;
    orientToward(heading, true);
    traceDetail("kamui_rift_relocated origin=" + origin + " heading=" + heading);
    return true;
  }

  @Override
  protected void func_70088_a() {
    // Defaults registered for every instance, client and server; configure overwrites them on the
    // server.
    this.field_70180_af.func_187214_a(VISUAL_STATE, VisualState.TRAVEL.ordinal());
    this.field_70180_af.func_187214_a(PHASE_ELAPSED_TICKS, 0);
    this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
    this.field_70180_af.func_187214_a(PASS_INDEX, 0);
    this.field_70180_af.func_187214_a(PATH_VARIANT, 0);
    this.field_70180_af.func_187214_a(ROLL_DEGREES, 0.0f);
  }

  @Override
  public void func_70071_h_() {
    // The superclass tick runs first. The lines after it restore the constructor's flags and zero
    // field_70143_R each tick.
    super.func_70071_h_();
    this.field_70145_X = true;
    this.func_189654_d(true);
    this.field_70143_R = 0.0f;

    // The client never plans or hits anything. It moves the roll toward the synced value and moves
    // the body by prediction.
    if (this.field_70170_p.field_72995_K) {
      this.clientRollState.tick(this.field_70180_af.func_187225_a(ROLL_DEGREES));
      tickClientPresentation();
      return;
    }
    // Publishes the ticks since the last visual transition so client rendering can animate FINAL
    // and CLEANUP.
    updateSynchronizedPhaseAge();

    VisualState visualState = getVisualState();
    // Terminal states hold the body still. FINAL lasts 35 ticks and CLEANUP 8, counted from
    // setVisualState.
    if (visualState == VisualState.FINAL) {
      func_213317_d(Vector3d.field_186680_a);
      if (phaseAge() >= 35) {
        func_70106_y();
      }
      return;
    }
    if (visualState == VisualState.CLEANUP) {
      func_213317_d(Vector3d.field_186680_a);
      if (phaseAge() >= 8) {
        func_70106_y();
      }
      return;
    }
    // A dragon that ticks before configure and commit removes itself.
    if (!this.configured || !this.castCommitted || !(this.field_70170_p instanceof ServerWorld)) {
      terminalReason = "unconfigured_or_uncommitted";
      func_70106_y();
      return;
    }

    ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
    if (shouldDiscardFromActiveGuard(serverWorld)) {
      func_70106_y();
      return;
    }
    // 100 ticks of flight before the lock, 200 ticks counted from the lock tick.
    if (WoodDragonPassGate.hasFlightLifetimeExpired(
        this.field_70173_aa, this.targetLockTick, 100, 200)) {
      beginCleanup("flight_timeout");
      return;
    }

    // The owner must resolve as a server player, stay authorized and re-bind this entity as its
    // active dragon on every tick. The target is checked only while one is locked.
    ServerPlayerEntity owner = resolveOwner(serverWorld);
    LivingEntity target = resolveTarget(serverWorld);
    if (owner == null || !WoodDragonPlayerCastHelper.isOwnerStillAuthorized(owner)
        || !WoodDragonPlayerCastHelper.rebindActive(owner, this)) {
      beginCleanup(owner == null ? "owner_unresolved" : "owner_unauthorized_or_active_conflict");
      return;
    }
    if (this.targetUuid != null && !WoodDragonPlayerCastHelper.isUsableTarget(owner, target)) {
      beginCleanup("target_invalid:" + WoodDragonPlayerCastHelper.targetInvalidity(owner, target));
      return;
    }

    // targetCenter aims at the shell centre when mirrors protect the target, and otherwise at a
    // raised point on its body.
    Vector3d targetCenter = target == null ? null : targetCenter(target);
    Vector3d start = func_213303_ch();

    // Planning may advance the flight phase.
    FlightPhase previousFlight = this.flightPhase;
    Vector3d plannedEnd = plannedDestination(targetCenter);
    if (previousFlight != this.flightPhase) {
      traceDetail("flight_transition " + previousFlight + "->" + this.flightPhase);
    }
    // 6400 is 80 squared. Before any pass lands, a step that would end 80 or more blocks from
    // launch is clipped to that radius, and the flight ends after the move. A NaN distance
    // compares false, so this never triggers then.
    boolean reachesMissRange = this.passGate.getClaimedPasses() == 0
        && distanceFromLaunchSquared(plannedEnd) >= 6400.0;
    if (reachesMissRange) {
      plannedEnd = WoodDragonPathGeometry.clipSegmentToLaunchRadius(
          start, plannedEnd, this.launchOrigin, 80.0);
    }
    // Checked after clipping, so the clipped point is the one that must be finite and within build
    // height.
    if (!WoodDragonPathGeometry.isFinite(plannedEnd)) {
      beginCleanup("nonfinite_destination");
      return;
    }
    if (!WoodDragonPathGeometry.isPointWithinBuildHeight(
        plannedEnd, MINIMUM_BUILD_HEIGHT, serverWorld.func_217301_I())) {
      beginCleanup("destination_build_height");
      return;
    }
    BlockPos destinationPos = new BlockPos(plannedEnd);
    // The reason is chosen before removeIfDestinationInvalid, so any removal during that call logs
    // it. The world border is checked first, then an unloaded chunk, otherwise
    // native_forest_interception.
    terminalReason = !serverWorld.func_175723_af().func_177746_a(destinationPos)
        ? "destination_world_border" : !serverWorld.func_175667_e(destinationPos)
        ? "destination_unloaded" : "native_forest_interception";
    if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, start, plannedEnd)) {
      return;
    }
    terminalReason = "external_removal";

    Vector3d movement = plannedEnd.func_178788_d(start);
    // Border, build height and loading of the whole step envelope are required even when phasing;
    // only the terrain check depends on phasing.
    if (!isBodySpaceAvailable(
        serverWorld, WoodDragonPathGeometry.projectileSweepEnvelope(start, plannedEnd, 0.0D, 1.0D))) {
      beginCleanup("sweep_unavailable:" + this.bodyUnavailableReason);
      return;
    }
    // Both fractions stay infinite when phasing, meaning no obstruction. Otherwise the centre ray
    // and the body sweep each give the fraction at their first block hit.
    double centerBlockFraction = Double.POSITIVE_INFINITY;
    double bodyBlockFraction = Double.POSITIVE_INFINITY;
    String runtimeBodyReason = "none";
    if (!phasesThroughBlocks()) {
      BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(
          start, plannedEnd, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
          this));
      // The block hit point is turned back into its fraction along start to plannedEnd, so it
      // compares directly with the contact fractions.
      centerBlockFraction = blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK
          ? NamikazeKunaiSweepGeometry.fractionAlongSegment(
              start, plannedEnd, blockHit.func_216347_e()) : Double.POSITIVE_INFINITY;
      // runtimeBodyReason is read right after the query, so it describes this sweep.
      bodyBlockFraction = firstBodyObstructionFraction(serverWorld, start, plannedEnd);
      runtimeBodyReason = this.bodyUnavailableReason;
    }
    // Recovery applies only when the body hits terrain while the centre line stays clear.
    // tryRaisedReturnStep then offers a raised step, which it only does during a return loop.
    if (Double.isFinite(bodyBlockFraction) && !Double.isFinite(centerBlockFraction)
        && "body_terrain".equals(runtimeBodyReason)) {
      Vector3d recovered = tryRaisedReturnStep(serverWorld, start);
      if (recovered != null) {
        terminalReason = "return_profile_forest_interception";
        if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, start, recovered)) {
          return;
        }
        terminalReason = "external_removal";
        plannedEnd = recovered;
        movement = plannedEnd.func_178788_d(start);
        // tryRaisedReturnStep already checked the raised step as clear, so the body obstruction is
        // dropped. The centre fraction is still infinite because of the condition above.
        bodyBlockFraction = Double.POSITIVE_INFINITY;
        runtimeBodyReason = "none";
      }
    }
    // Earliest obstruction of either kind; infinity means the step is open.
    double blockFraction = Math.min(centerBlockFraction, bodyBlockFraction);

    if (isTraceEnabled()) {
      double primaryFraction = target == null ? Double.POSITIVE_INFINITY
          : WoodDragonPathGeometry.firstAttackIntersectionFraction(
          start, plannedEnd, target.func_174813_aQ(), 0.7);
      traceEvent(WoodDragonCastTrace.EventKind.MOVEMENT, "sweep from=" + start + " to=" + plannedEnd
          + " primaryIntersection=" + primaryFraction + " centerObstruction="
          + centerBlockFraction + " bodyObstruction=" + bodyBlockFraction
          + " bodyReason=" + runtimeBodyReason);
    }
    // findSweptTargetContacts fills this with every entity the sweep touches, usable or not, for
    // the collateral ledger.
    Set<UUID> geometricallyTouching = new HashSet<>();
    List<TargetContact> contacts = findSweptTargetContacts(owner, start, plannedEnd, geometricallyTouching);
    // Captured before any claim, so the primary and the collateral hits of this step share one
    // pass ordinal.
    int passOrdinal = this.passGate.getClaimedPasses();
    TargetContact primaryContact = null;
    // Without a lock, the first reachable contact becomes the primary target;
    // with a lock, only the locked target's contact can be the primary.
    if (this.passGate.canClaim(this.field_70173_aa)) {
      if (this.targetUuid == null) {
        for (TargetContact candidate : contacts) {
          if (isContactReachable(candidate, blockFraction)) {
            primaryContact = candidate;
            // Acquiring a primary also sets the lock and switches to APPROACH, so the loop below
            // treats this contact as the locked target.
            this.targetUuid = candidate.target.func_110124_au();
            this.flightPhase = FlightPhase.APPROACH;
            traceDetail("primary_acquired");
            break;
          }
        }
      } else {
        for (TargetContact candidate : contacts) {
          if (isLockedTarget(candidate.target)) {
            primaryContact = candidate;
            break;
          }
        }
      }
    }

    // Direction handed to hit resolution: the step's direction, or else the current motion or +Z
    // when the step is near zero.
    Vector3d travel = movement.func_189985_c() >= MOTION_EPSILON_SQUARED ? movement.func_72432_b()
        : safeTravelDirection(new Vector3d(0.0, 0.0, 1.0));
    boolean primaryConsumed = false;
    LivingEntity consumedPrimaryTarget = null;
    Vector3d consumedPrimaryContact = null;
    // Opens a collateral claim for this step and pass. The finally block closes it even when a hit
    // resolution starts CLEANUP and the tick returns early.
    WoodDragonCollateralHitLedger.Sweep collateralSweep =
        this.collateralHitLedger.captureSweep(passOrdinal);
    try {
      for (TargetContact candidate : contacts) {
        if (!isContactReachable(candidate, blockFraction)) {
          continue;
        }
        LivingEntity contactedTarget = candidate.target;
        if (isLockedTarget(contactedTarget)) {
          // Only the contact chosen above resolves as the primary pass.
          if (candidate != primaryContact) {
            continue;
          }
          if (isTraceEnabled()) {
            traceDetail("primary_contact fraction=" + candidate.fraction + " from=" + start + " to="
                + plannedEnd + " point=" + candidate.contact
                + " centerObstruction=" + centerBlockFraction + " bodyObstruction="
                + bodyBlockFraction + " bodyReason=" + runtimeBodyReason);
          }
          // resolvePassContact may start cleanup itself, so the state is checked right after it
          // and no further contacts resolve after that.
          WoodDragonPlayerCastHelper.ContactOutcome outcome =
              WoodDragonPlayerCastHelper.resolvePassContact(
                  this, owner, contactedTarget, candidate.contact, travel, passOrdinal);
          if (getVisualState() == VisualState.CLEANUP) {
            return;
          }
          // A pass counts only when the outcome consumes it and the gate accepts the claim. An
          // outcome that does not consume it goes to rejectContact; a consuming outcome the gate
          // refuses changes nothing.
          if (outcome.consumesPrimaryPass()
              && this.passGate.tryClaim(
                  this.field_70173_aa, outcome == WoodDragonPlayerCastHelper.ContactOutcome.DAMAGE_ACCEPTED)) {
            primaryConsumed = true;
            consumedPrimaryTarget = contactedTarget;
            consumedPrimaryContact = candidate.contact;
          } else if (!outcome.consumesPrimaryPass()) {
            this.passGate.rejectContact();
          }
          continue;
        }
        // Any other usable entity is collateral. It is resolved only when collateralSweep.tryClaim
        // accepts its UUID and is tagged with the Sweep's pass ordinal.
        UUID contactedId = contactedTarget.func_110124_au();
        if (collateralSweep.tryClaim(contactedId)) {
          WoodDragonPlayerCastHelper.resolveCollateralContact(
              this, owner, contactedTarget, candidate.contact, travel,
              collateralSweep.getPassOrdinal());
        }
      }
    } finally {
      collateralSweep.close();
    }

    // Entities no longer touching the sweep may be hit again as collateral.
    this.collateralHitLedger.observeSeparations(geometricallyTouching);

    if (primaryConsumed) {
      // The first claimed pass starts the locked flight budget.
      if (this.passGate.getClaimedPasses() == 1) {
        this.targetLockTick = this.field_70173_aa;
      }
      // Tells the client how many passes have landed.
      this.field_70180_af.func_187227_b(PASS_INDEX, this.passGate.getClaimedPasses());
      traceDetail("primary_claimed blockPhasing=" + phasesThroughBlocks());
      // Without phasing the body stops just before the first obstruction, so a pass landing in
      // front of a wall does not carry the body into it.
      Vector3d crossedEnd = phasesThroughBlocks() ? plannedEnd
          : endBeforeObstruction(start, plannedEnd, blockFraction);
      Vector3d acceptedMovement = crossedEnd.func_178788_d(start);
      moveAuthorityTo(crossedEnd, acceptedMovement);
      // A complete gate leads to FINAL; otherwise the next loop starts from the crossed end.
      if (this.passGate.isComplete()) {
        beginFinal();
      } else if (!WoodDragonPlayerCastHelper.isUsableTarget(owner, consumedPrimaryTarget)) {
        // Keep the consumed pass, but start no return loop toward an unusable target.
        beginCleanup("post_hit_target_invalid:"
            + WoodDragonPlayerCastHelper.targetInvalidity(owner, consumedPrimaryTarget));
      } else {
        beginReturnLoop(serverWorld, consumedPrimaryTarget, consumedPrimaryContact, crossedEnd, travel);
      }
    } else if (Double.isFinite(blockFraction)) {
      beginCleanup("runtime_obstruction center=" + centerBlockFraction + " body="
          + bodyBlockFraction + " bodyReason=" + runtimeBodyReason);
    } else {
      moveAuthorityTo(plannedEnd, movement);
      // A flight that reached the miss range without landing any pass ends here.
      if (reachesMissRange && this.passGate.getClaimedPasses() == 0) {
        terminalReason = "miss_range_80";
        func_70106_y();
        return;
      }
      // The separation bounds grow by the sweep expansion plus 0.3, i.e. 1.45 blocks per side. The
      // gate therefore sees separation only once the body is well clear of the target or its
      // mirrors.
      LivingEntity lockedTarget = resolveTarget(serverWorld);
      if (lockedTarget != null) {
        IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
            WoodDragonPlayerCastHelper.protectingMirrors(lockedTarget);
        AxisAlignedBB separationBounds = (mirrors == null ? lockedTarget.func_174813_aQ()
            : mirrors.getDurableBarrierSearchBounds())
            .func_186662_g(targetSweepExpansion() + 0.3);
        // Report whether the body has left the target's (or its mirrors') bounds.
        this.passGate.observeTargetSeparation(!separationBounds.func_72326_a(func_174813_aQ()));
      }
    }
  }

  /** Choose the next body center for the unlocked, approach or return-loop flight. */
  private Vector3d plannedDestination(@Nullable Vector3d targetCenter) {
    Vector3d start = func_213303_ch();
    // During a loop the path shape is anchored on loopStart, returnPathStart and loopForward,
    // while its end follows trackedTargetCenter.
    if (isReturnPathPhase()) {
      if (targetCenter == null) {
        // Hold position while the target is unresolved.
        return start;
      }
      this.trackedTargetCenter = WoodDragonPathGeometry.limitStep(
          this.trackedTargetCenter, targetCenter, MAX_TRACKED_TARGET_STEP);
      // Clock example: 15 ticks after the loop started, clockProgress is 0.5.
      // returnPathProgressForClock maps that to path progress, which also selects the phase and
      // the bank angle.
      double elapsed = Math.max(0, this.field_70173_aa - this.flightPhaseStartTick);
      double clockProgress = elapsed / 30.0;
      if (clockProgress >= 1.0) {
        // Once the loop is done, steer toward the live target position.
        this.flightPhase = FlightPhase.APPROACH;
        return plannedApproachDestination(targetCenter);
      }
      double pathProgress = WoodDragonPathGeometry.returnPathProgressForClock(clockProgress);
      // flightPhase changes here as a side effect, and the tick loop logs that as a transition.
      this.flightPhase = phaseForReturnProgress(pathProgress);
      Vector3d desired = this.raisedReturnProfile
          ? WoodDragonPathGeometry.passPointAboveEndpoints(
              this.loopStart, this.returnPathStart, this.trackedTargetCenter,
              this.loopForward, getPathVariant(), pathProgress)
          : WoodDragonPathGeometry.passPoint(
              this.loopStart, this.returnPathStart, this.trackedTargetCenter,
              this.loopForward, getPathVariant(), pathProgress);
      // Each loop step is capped at 5.25 blocks, against the 4.8 blocks of straight flight.
      return WoodDragonPathGeometry.limitStep(start, desired, 5.25);
    }
    // Unlocked, or no target centre this tick: keep going along the current motion at 4.8 blocks
    // per tick.
    if (this.flightPhase == FlightPhase.UNLOCKED || targetCenter == null) {
      Vector3d heading = safeTravelDirection(new Vector3d(0.0, 0.0, 1.0));
      return start.func_178787_e(heading.func_186678_a(4.8));
    }
    return plannedApproachDestination(targetCenter);
  }

  /**
   * Turns from the current motion toward the target by at most 24 degrees per tick. When already
   * at the target centre, it keeps flying along the current motion.
   */
  private Vector3d plannedApproachDestination(Vector3d targetCenter) {
    Vector3d start = func_213303_ch();
    Vector3d aim = targetCenter.func_178788_d(start);
    if (aim.func_189985_c() < MOTION_EPSILON_SQUARED) {
      return start.func_178787_e(safeTravelDirection(aim).func_186678_a(4.8));
    }
    Vector3d current = func_213322_ci();
    Vector3d currentDirection = current == null || current.func_189985_c() < MOTION_EPSILON_SQUARED
        ? aim.func_72432_b() : current.func_72432_b();
    Vector3d heading = WoodDragonPathGeometry.steerDirection(
        currentDirection, aim, MAX_APPROACH_TURN_DEGREES);
    return start.func_178787_e(heading.func_186678_a(4.8));
  }

  /**
   * Runs after a consumed pass. The variant that preflight accepts is synced through PATH_VARIANT,
   * and the loop clock starts at the current tick.
   */
  private void beginReturnLoop(ServerWorld world, LivingEntity target, Vector3d contact,
                               Vector3d crossedEnd, Vector3d travel) {
    this.loopStart = contact;
    this.returnPathStart = crossedEnd;
    this.loopForward = safeTravelDirection(travel);
    this.raisedReturnProfile = false;
    int nextPass = this.passGate.getClaimedPasses();
    // nextPass is the claimed count, e.g. 1 after the first pass, so each pass gets its own
    // variant sequence from the seed.
    int selected = chooseSafeVariant(world, targetCenter(target), nextPass);
    if (selected < 0 && !phasesThroughBlocks()) {
      // Retry once with a leveled forward direction.
      Vector3d preferredForward = this.loopForward;
      Vector3d leveled = WoodDragonPathGeometry.leveledReturnForward(preferredForward);
      // Retries only if levelling actually changed the direction; otherwise the same preflight
      // would run twice.
      if (leveled.func_178788_d(preferredForward).func_189985_c() >= MOTION_EPSILON_SQUARED) {
        this.loopForward = leveled;
        traceDetail("preflight_retry leveled_forward=" + leveled);
        selected = chooseSafeVariant(world, targetCenter(target), nextPass);
        if (selected < 0) {
          // A failed retry restores the original forward direction before cleanup starts.
          this.loopForward = preferredForward;
        }
      }
    }
    if (selected < 0) {
      beginCleanup("no_safe_return_variant");
      return;
    }
    this.flightPhase = FlightPhase.OUTBOUND;
    this.flightPhaseStartTick = this.field_70173_aa;
    this.field_70180_af.func_187227_b(PATH_VARIANT, selected);
    this.field_70180_af.func_187227_b(ROLL_DEGREES, 0.0f);
    // Seeds the smoothed target centre from the live target, so the first loop step does not start
    // from an old value.
    this.trackedTargetCenter = targetCenter(target);
    // Stored so that the next loop can prefer an approach that differs from this one.
    this.previousReturnApproach = WoodDragonPathGeometry.returnApproachDirection(this.loopForward, selected);
    traceDetail("return_started variant=" + selected + " forward=" + this.loopForward + " start=" + crossedEnd);
  }

  /**
   * Tries up to six variants from the seed in order. A clear variant wins at once if its approach
   * has a dot product of at most 0.82 with the previous loop's approach; otherwise the first clear
   * one is kept as fallback, and -1 means none was clear. With no previous approach, the first
   * clear variant wins.
   */
  private int chooseSafeVariant(ServerWorld world, Vector3d targetCenter, int nextPass) {
    int safeDirectionFallback = -1;
    for (int fallback = 0; fallback < 6; fallback++) {
      int variant = WoodDragonPathGeometry.variantFor(getVisualSeed(), nextPass, fallback);
      Vector3d approach = WoodDragonPathGeometry.returnApproachDirection(this.loopForward, variant);
      if (isPreflightPathClear(world, targetCenter, variant)) {
        if (this.previousReturnApproach.func_189985_c() < MOTION_EPSILON_SQUARED
            || approach.func_72430_b(this.previousReturnApproach) <= 0.82) {
          return variant;
        }
        if (safeDirectionFallback < 0) {
          safeDirectionFallback = variant;
        }
      }
    }
    return safeDirectionFallback;
  }

  /**
   * Samples eight points at progress 1/8 to 8/8 (sample 3 is 0.375). Each point must be finite,
   * within build height, inside the border and loaded. Then the body sweep from the previous
   * point, and the centre ray unless phasing, must be clear. It uses the given target centre, not
   * the tracked one.
   */
  private boolean isPreflightPathClear(ServerWorld world, Vector3d targetCenter, int variant) {
    // The first segment starts where the body stopped after the pass.
    Vector3d previous = this.returnPathStart;
    for (int sample = 1; sample <= PATH_PREFLIGHT_SEGMENTS; sample++) {
      double progress = sample / (double) PATH_PREFLIGHT_SEGMENTS;
      Vector3d point = WoodDragonPathGeometry.passPoint(
          this.loopStart, this.returnPathStart, targetCenter, this.loopForward, variant, progress);
      if (!WoodDragonPathGeometry.isFinite(point)
          || !WoodDragonPathGeometry.isPointWithinBuildHeight(point, MINIMUM_BUILD_HEIGHT, world.func_217301_I())) {
        traceDetail("preflight_rejected variant=" + variant + " sample=" + sample
            + " reason=nonfinite_or_height");
        return false;
      }
      BlockPos blockPos = new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c);
      if (!world.func_175723_af().func_177746_a(blockPos) || !world.func_175667_e(blockPos)) {
        traceDetail("preflight_rejected variant=" + variant + " sample=" + sample
            + " reason=border_or_unloaded");
        return false;
      }
      AxisAlignedBB bodySweep = WoodDragonPathGeometry.projectileSweepEnvelope(previous, point, 0.0D, 1.0D);
      if (!isBodyBoundsAvailable(world, bodySweep)) {
        traceDetail("preflight_rejected variant=" + variant + " sample=" + sample
            + " reason=" + this.bodyUnavailableReason + " bounds=" + bodySweep
            + " from=" + previous + " to=" + point);
        return false;
      }
      if (!phasesThroughBlocks()) {
        BlockRayTraceResult obstruction = world.func_217299_a(new RayTraceContext(
            previous, point, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
        if (obstruction != null && obstruction.func_216346_c() == RayTraceResult.Type.BLOCK) {
          traceDetail("preflight_rejected variant=" + variant + " sample=" + sample
              + " reason=center_block");
          return false;
        }
      }
      previous = point;
    }
    return true;
  }

  /**
   * Returns the start fraction of the first blocked twelfth of the step, e.g. 0.25 when the fourth
   * segment is blocked. That costs one query for the whole envelope plus up to twelve more. If no
   * segment is blocked even though the whole envelope failed, it returns infinity, and
   * bodyUnavailableReason holds the last segment's result.
   */
  private double firstBodyObstructionFraction(ServerWorld world, Vector3d start, Vector3d end) {
    AxisAlignedBB complete = WoodDragonPathGeometry.projectileSweepEnvelope(start, end, 0.0D, 1.0D);
    if (isBodyBoundsAvailable(world, complete)) {
      return Double.POSITIVE_INFINITY;
    }
    // The whole sweep is blocked somewhere; find the first blocked segment.
    for (int step = 0; step < BODY_SWEEP_SEARCH_STEPS; step++) {
      double from = step / (double) BODY_SWEEP_SEARCH_STEPS;
      double to = (step + 1) / (double) BODY_SWEEP_SEARCH_STEPS;
      AxisAlignedBB segment = WoodDragonPathGeometry.projectileSweepEnvelope(start, end, from, to);
      if (!isBodyBoundsAvailable(world, segment)) {
        return from;
      }
    }
    return Double.POSITIVE_INFINITY;
  }

  /** Attempt one step on the raised return path; null when that step is unavailable. */
  @Nullable
  private Vector3d tryRaisedReturnStep(ServerWorld world, Vector3d start) {
    // At most once per loop, only inside a loop, and only when terrain matters.
    if (phasesThroughBlocks() || !isReturnPathPhase() || this.raisedReturnProfile) {
      return null;
    }
    // Uses the same clock and 5.25-block cap as plannedDestination, so the raised step matches
    // this tick's place on the loop.
    double clock = Math.max(0, this.field_70173_aa - this.flightPhaseStartTick) / 30.0;
    double progress = WoodDragonPathGeometry.returnPathProgressForClock(clock);
    Vector3d desired = WoodDragonPathGeometry.passPointAboveEndpoints(
        this.loopStart, this.returnPathStart, this.trackedTargetCenter,
        this.loopForward, getPathVariant(), progress);
    Vector3d candidate = WoodDragonPathGeometry.limitStep(start, desired, 5.25);
    if (!WoodDragonPathGeometry.isFinite(candidate)
        || !WoodDragonPathGeometry.isPointWithinBuildHeight(
            candidate, MINIMUM_BUILD_HEIGHT, world.func_217301_I())) {
      return null;
    }
    // The raised step must be fully clear for both body and centre line; otherwise the caller
    // keeps the original obstruction.
    if (Double.isFinite(firstBodyObstructionFraction(world, start, candidate))) {
      return null;
    }
    BlockRayTraceResult obstruction = world.func_217299_a(new RayTraceContext(
        start, candidate, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
    if (obstruction != null && obstruction.func_216346_c() == RayTraceResult.Type.BLOCK) {
      return null;
    }
    this.raisedReturnProfile = true;
    traceDetail("return_profile_raised from=" + start + " to=" + candidate);
    return candidate;
  }

  /** All swept target contacts, using the mirror shell for protected targets, in impact order. */
  private List<TargetContact> findSweptTargetContacts(ServerPlayerEntity owner, Vector3d start, Vector3d end,
                                                      Set<UUID> geometricallyTouching) {
    double expansion = targetSweepExpansion();
    // The candidate box spans the step plus 1.15 blocks on each side, and the owner is never a
    // candidate.
    AxisAlignedBB sweepBounds = new AxisAlignedBB(start, end).func_186662_g(expansion);
    List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(this.field_70170_p, sweepBounds,
        entity -> entity != owner);
    // Owners protected by active mirrors are tested against the mirror shell,
    // even when their own body lies outside the sweep bounds.
    ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
    for (IceJutsuEntities.DemonicIceMirrorsEntity mirrors
        : DemonicIceMirrorRegistry.findPotential(this.field_70170_p, sweepBounds)) {
      if (!mirrors.isDurableBarrierDamageActive()) {
        continue;
      }
      // A mirror's owner is added only if it resolves as living, is not the dragon's owner, is not
      // already a candidate, and is protected by these same mirrors.
      Entity mirrorOwner = serverWorld.func_217461_a(mirrors.getJutsuOwnerUuid());
      if (mirrorOwner instanceof LivingEntity && mirrorOwner != owner
          && !candidates.contains(mirrorOwner)
          && WoodDragonPlayerCastHelper.protectingMirrors((LivingEntity) mirrorOwner) == mirrors) {
        candidates.add((LivingEntity) mirrorOwner);
      }
    }
    List<TargetContact> contacts = new ArrayList<>(candidates.size());
    for (LivingEntity candidate : candidates) {
      IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
          WoodDragonPlayerCastHelper.protectingMirrors(candidate);
      double fraction;
      // Protected targets are measured against the shell around the mirror centre. Others are
      // measured against every box that MultipartCombatTargets.bounds reports, keeping the
      // earliest fraction.
      if (mirrors != null) {
        DemonicIceMirrorShellGeometry.Hit shellHit = DemonicIceMirrorShellGeometry.firstHit(
            mirrors.getMirrorCenterVec(), start, end, expansion, expansion);
        fraction = shellHit == null ? Double.POSITIVE_INFINITY : shellHit.t;
      } else {
        fraction = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
          fraction = Math.min(fraction, WoodDragonPathGeometry.firstAttackIntersectionFraction(
              start, end, surface, 0.7));
        }
      }
      // Compared against an unbounded block fraction, so blocks are ignored here;
      // isContactReachable applies the step's obstruction later.
      if (!NamikazeKunaiSweepGeometry.entityIsBeforeBlock(fraction, Double.POSITIVE_INFINITY)) {
        continue;
      }
      // Every geometric touch is recorded, even for entities that cannot be hit.
      geometricallyTouching.add(candidate.func_110124_au());
      // Unusable entities stop here, after being recorded as touching.
      if (!WoodDragonPlayerCastHelper.isUsableTarget(owner, candidate)) {
        continue;
      }
      Vector3d contact = NamikazeKunaiSweepGeometry.pointAt(start, end, fraction);
      contacts.add(new TargetContact(candidate, contact, fraction, mirrors != null));
    }
    // Sorted by fraction along the step, with entity id and UUID also passed to the comparator, so
    // the list starts with the earliest impact.
    contacts.sort((left, right) -> NamikazeKunaiSweepGeometry.compareImpactOrder(left.fraction,
        left.target.func_145782_y(), left.target.func_110124_au(),
        right.fraction, right.target.func_145782_y(), right.target.func_110124_au()));
    return contacts;
  }

  /**
   * While this is true, every terrain and centre-ray check passes and the obstruction fractions
   * stay infinite.
   */
  boolean phasesThroughBlocks() {
    return this.passGate.phasesThroughBlocks();
  }

  /**
   * A contact counts when the body phases through blocks, or when it lies before
   * any obstruction and is either a shell contact or has a clear line to the
   * target's body center.
   */
  private boolean isContactReachable(TargetContact candidate, double blockFraction) {
    return phasesThroughBlocks()
        || NamikazeKunaiSweepGeometry.entityIsBeforeBlock(candidate.fraction, blockFraction)
            && (candidate.shellContact
                || hasClearExpandedContact(candidate.target, candidate.contact));
  }

  private double targetSweepExpansion() {
    return 1.15;
  }

  /**
   * Sets position and motion together, so the client predictor gets the accepted step. It then
   * turns toward the step within the per-tick yaw and pitch limits and advances the bank.
   */
  private void moveAuthorityTo(Vector3d destination, Vector3d movement) {
    func_70107_b(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
    func_213317_d(movement);
    this.field_70133_I = true;
    if (movement.func_189985_c() >= MOTION_EPSILON_SQUARED) {
      orientToward(movement, false);
    }
    updateBank();
  }

  /** Stop just short of the obstruction when an open path is interrupted. */
  private Vector3d endBeforeObstruction(Vector3d start, Vector3d plannedEnd, double blockFraction) {
    // Example: a blockFraction of 0.5 stops at fraction 0.4999. A fraction at 0 clamps to 0, which
    // leaves the body at start.
    if (!Double.isFinite(blockFraction)) {
      return plannedEnd;
    }
    double safeFraction = Math.max(0.0, Math.min(1.0, blockFraction - 0.0001));
    return NamikazeKunaiSweepGeometry.pointAt(start, plannedEnd, safeFraction);
  }

  private boolean isReturnPathPhase() {
    return this.flightPhase == FlightPhase.OUTBOUND || this.flightPhase == FlightPhase.WIDE_TURN
        || this.flightPhase == FlightPhase.RETURN_APPROACH;
  }

  /**
   * Maps the geometry's phase for a path progress to a flight phase; anything other than OUTBOUND
   * or WIDE_TURN becomes RETURN_APPROACH.
   */
  static FlightPhase phaseForReturnProgress(double progress) {
    switch (WoodDragonPathGeometry.phaseForProgress(progress)) {
      case OUTBOUND:
        return FlightPhase.OUTBOUND;
      case WIDE_TURN:
        return FlightPhase.WIDE_TURN;
      case RETURN_APPROACH:
      default:
        return FlightPhase.RETURN_APPROACH;
    }
  }

  /** Build height, world border, loaded chunks and terrain collision of the body. */
  private boolean isBodyBoundsAvailable(ServerWorld world, AxisAlignedBB bounds) {
    // Border, height and loading are checked first, and terrain only when not phasing. Each branch
    // leaves its own reason in bodyUnavailableReason.
    if (!isBodySpaceAvailable(world, bounds)) {
      return false;
    }
    if (phasesThroughBlocks()) {
      return true;
    }
    // Open only if every collision shape the world reports for the box is empty.
    boolean available = world.func_226666_b_((Entity) null, bounds).allMatch(shape -> shape.func_197766_b());
    this.bodyUnavailableReason = available ? "none" : "body_terrain";
    return available;
  }

  private boolean isBodySpaceAvailable(ServerWorld world, AxisAlignedBB bounds) {
    if (world == null || bounds == null
        || !WoodDragonPathGeometry.isEnvelopeWithinBuildHeight(
            bounds, MINIMUM_BUILD_HEIGHT, world.func_217301_I())) {
      this.bodyUnavailableReason = "body_build_height_or_invalid";
      return false;
    }
    // The envelope must lie strictly inside the border on X and Z; touching the border counts as
    // outside.
    if (bounds.field_72340_a <= world.func_175723_af().func_177726_b()
        || bounds.field_72336_d >= world.func_175723_af().func_177728_d()
        || bounds.field_72339_c <= world.func_175723_af().func_177736_c()
        || bounds.field_72334_f >= world.func_175723_af().func_177733_e()) {
      this.bodyUnavailableReason = "body_world_border";
      return false;
    }
    BlockPos minimum = new BlockPos(MathHelper.func_76128_c(bounds.field_72340_a),
        MathHelper.func_76128_c(bounds.field_72338_b), MathHelper.func_76128_c(bounds.field_72339_c));
    // 1.0e-7 is taken off the maxima so that a box ending exactly on a block face does not pull in
    // the next block: a maximum of 10.0 gives block 9, not 10.
    BlockPos maximum = new BlockPos(MathHelper.func_76128_c(bounds.field_72336_d - 1.0e-7),
        MathHelper.func_76128_c(bounds.field_72337_e - 1.0e-7),
        MathHelper.func_76128_c(bounds.field_72334_f - 1.0e-7));
    // The whole block range from minimum to maximum must be loaded.
    if (!world.func_175707_a(minimum, maximum)) {
      this.bodyUnavailableReason = "body_unloaded";
      return false;
    }
    this.bodyUnavailableReason = "none";
    return true;
  }

  /**
   * Line of sight from the contact point to the centre of the target's own box, ignoring fluids;
   * phasing skips the check.
   */
  private boolean hasClearExpandedContact(LivingEntity target, Vector3d contact) {
    if (phasesThroughBlocks()) {
      return true;
    }
    AxisAlignedBB box = target.func_174813_aQ();
    Vector3d bodyCenter = new Vector3d((box.field_72340_a + box.field_72336_d) * 0.5,
        (box.field_72338_b + box.field_72337_e) * 0.5, (box.field_72339_c + box.field_72334_f) * 0.5);
    BlockRayTraceResult obstruction = this.field_70170_p.func_217299_a(new RayTraceContext(
        contact, bodyCenter, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
    return obstruction == null || obstruction.func_216346_c() != RayTraceResult.Type.BLOCK;
  }

  private void updateBank() {
    float current = this.field_70180_af.func_187225_a(ROLL_DEGREES);
    this.field_70180_af.func_187227_b(ROLL_DEGREES, plannedRollDegrees(current));
  }

  /** Move the roll toward the loop's bank angle by at most 6 degrees per tick. */
  private float plannedRollDegrees(float current) {
    // Outside a loop the desired bank is 0, so the roll returns to level. Example: current 10 and
    // desired 30 give 16; current 10 and desired 0 give 4.
    float desired = 0.0f;
    if (isReturnPathPhase()) {
      double elapsed = Math.max(0, this.field_70173_aa - this.flightPhaseStartTick);
      double clockProgress = elapsed / 30.0;
      double pathProgress = WoodDragonPathGeometry.returnPathProgressForClock(clockProgress);
      desired = WoodDragonPathGeometry.bankDegrees(getPathVariant(), pathProgress);
    }
    return current + MathHelper.func_76131_a(desired - current, -6.0F, 6.0F);
  }

  /**
   * Invalid or zero directions leave the angles alone. snap sets both current and previous angles
   * to the target. Otherwise the previous angles keep last tick's values for interpolation, and
   * the new ones turn within the per-tick limits.
   */
  private void orientToward(Vector3d direction, boolean snap) {
    if (!WoodDragonPathGeometry.isFinite(direction) || direction.func_189985_c() < MOTION_EPSILON_SQUARED) {
      return;
    }
    float targetYaw = WoodDragonPathGeometry.yawDegreesToward(direction, this.field_70177_z);
    float targetPitch = WoodDragonPathGeometry.pitchDegreesToward(direction, this.field_70125_A);
    if (snap) {
      this.field_70177_z = targetYaw;
      this.field_70125_A = targetPitch;
      this.field_70126_B = targetYaw;
      this.field_70127_C = targetPitch;
      return;
    }
    this.field_70126_B = this.field_70177_z;
    this.field_70127_C = this.field_70125_A;
    this.field_70177_z = predictedYaw(direction);
    this.field_70125_A = predictedPitch(direction);
  }

  /** Turn the yaw toward the direction by at most MAX_YAW_CHANGE_PER_TICK. */
  private float predictedYaw(Vector3d direction) {
    float target = WoodDragonPathGeometry.yawDegreesToward(direction, this.field_70177_z);
    return WoodDragonPathGeometry.approachDegrees(this.field_70177_z, target, MAX_YAW_CHANGE_PER_TICK);
  }

  /** Turn the pitch toward the direction by at most MAX_PITCH_CHANGE_PER_TICK. */
  private float predictedPitch(Vector3d direction) {
    float target = WoodDragonPathGeometry.pitchDegreesToward(direction, this.field_70125_A);
    return WoodDragonPathGeometry.approachDegrees(this.field_70125_A, target, MAX_PITCH_CHANGE_PER_TICK);
  }

  void beginCleanup() { beginCleanup("contact_validation_failed"); }

  /**
   * Does nothing once the entity is in CLEANUP or FINAL or field_70128_L is set, so the first
   * reason wins. The tick loop removes the entity 8 ticks later.
   */
  void beginCleanup(String reason) {
    if (this.field_70128_L || getVisualState() == VisualState.CLEANUP
        || getVisualState() == VisualState.FINAL) {
      return;
    }
    this.terminalReason = reason;
    setVisualState(VisualState.CLEANUP);
    func_213317_d(Vector3d.field_186680_a);
    this.field_70180_af.func_187227_b(ROLL_DEGREES, 0.0f);
  }

  /**
   * Runs only from TRAVEL on the server and only with a complete gate; otherwise it falls back to
   * cleanup with premature_final_rejected.
   */
  private void beginFinal() {
    if (this.field_70128_L || this.field_70170_p == null || this.field_70170_p.field_72995_K
        || getVisualState() != VisualState.TRAVEL) {
      return;
    }
    if (!this.passGate.isComplete()) {
      // The final state requires every pass to be claimed.
      beginCleanup("premature_final_rejected");
      return;
    }
    terminalReason = "four_primary_passes_complete";
    setVisualState(VisualState.FINAL);
    this.field_70180_af.func_187227_b(PASS_INDEX, this.passGate.getClaimedPasses());
    func_213317_d(Vector3d.field_186680_a);
    this.field_70180_af.func_187227_b(ROLL_DEGREES, 0.0f);
  }

  /**
   * Every transition restarts the phase clock, so phaseAge and PHASE_ELAPSED_TICKS count from 0
   * again.
   */
  private void setVisualState(VisualState state) {
    VisualState previous = getVisualState();
    this.field_70180_af.func_187227_b(VISUAL_STATE, state.ordinal());
    this.visualPhaseStartTick = this.field_70173_aa;
    this.field_70180_af.func_187227_b(PHASE_ELAPSED_TICKS, 0);
    traceDetail("visual_transition " + previous + "->" + state + " reason=" + this.terminalReason);
  }

  private void updateSynchronizedPhaseAge() {
    this.field_70180_af.func_187227_b(PHASE_ELAPSED_TICKS, phaseAge());
  }

  /**
   * Ticks since the last visual transition, never negative.
   */
  private int phaseAge() {
    return Math.max(0, this.field_70173_aa - this.visualPhaseStartTick);
  }

  @Nullable
  private ServerPlayerEntity resolveOwner(ServerWorld world) {
    LivingEntity owner = JutsuOwnerLifecycle.findLiveLivingOwner(world, this.ownerUuid);
    return owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
  }

  @Nullable
  private LivingEntity resolveTarget(ServerWorld world) {
    Entity target = world == null || this.targetUuid == null ? null : world.func_217461_a(this.targetUuid);
    return target instanceof LivingEntity ? (LivingEntity) target : null;
  }

  /**
   * Aim point. For mirror-protected targets it is halfway up the shell above the mirror centre.
   * Otherwise it sits above the feet by 0.75 of func_213302_cg, but at least 1.25: a value of 1.8
   * gives 1.35, and 0.5 gives 1.25.
   */
  private static Vector3d targetCenter(LivingEntity target) {
    IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
        WoodDragonPlayerCastHelper.protectingMirrors(target);
    if (mirrors != null) {
      return mirrors.getMirrorCenterVec()
          .func_72441_c(0.0, DemonicIceMirrorShellGeometry.HEIGHT * 0.5, 0.0);
    }
    return target.func_213303_ch().func_72441_c(0.0, Math.max(MIN_TARGET_FLIGHT_HEIGHT, target.func_213302_cg() * 0.75), 0.0);
  }

  /**
   * Unit direction taken from the current motion, then from the fallback, then +Z when both are
   * non-finite or near zero.
   */
  private Vector3d safeTravelDirection(Vector3d fallback) {
    Vector3d motion = func_213322_ci();
    Vector3d selected = WoodDragonPathGeometry.isFinite(motion) && motion.func_189985_c() >= MOTION_EPSILON_SQUARED
        ? motion : fallback;
    if (!WoodDragonPathGeometry.isFinite(selected) || selected.func_189985_c() < MOTION_EPSILON_SQUARED) {
      selected = new Vector3d(0.0, 0.0, 1.0);
    }
    return selected.func_72432_b();
  }

  /** Active-lease, world-clock and miss-range guard; true means discard. */
  boolean shouldDiscardFromActiveGuard(ServerWorld serverWorld) {
    if (serverWorld == null || this.field_70170_p != serverWorld || !this.configured
        || !this.castCommitted || this.launchWorldGameTime < 0L) {
      terminalReason = "invalid_active_lease";
      return true;
    }
    long currentGameTime = serverWorld.func_82737_E();
    // A game time earlier than launch means the clock went backwards, so the flight is dropped
    // instead of computing a negative age.
    if (currentGameTime < this.launchWorldGameTime) {
      terminalReason = "world_clock_reversed";
      return true;
    }
    long worldAge = currentGameTime - this.launchWorldGameTime;
    if (worldAge >= 343L) {
      terminalReason = "hard_world_timeout";
      return true;
    }
    boolean expired = WoodDragonPassGate.hasMissedFlightExpired(this.passGate.getClaimedPasses(),
        distanceFromLaunchSquared(func_213303_ch()), worldAge, 80.0, 100L);
    if (expired) {
      terminalReason = "miss_range_or_world_timeout distanceSquared=" + distanceFromLaunchSquared(func_213303_ch());
    }
    return expired;
  }

  /**
   * Returns NaN for non-finite input. NaN fails every comparison, so the miss-range check in the
   * tick loop stays false.
   */
  private double distanceFromLaunchSquared(Vector3d position) {
    if (position == null || !WoodDragonPathGeometry.isFinite(position)
        || !WoodDragonPathGeometry.isFinite(this.launchOrigin)) {
      return Double.NaN;
    }
    return position.func_178788_d(this.launchOrigin).func_189985_c();
  }

  /**
   * Client receipt of a server position; non-finite data is ignored. The first position, or a
   * teleport, snaps body and angles. Later ones are stored as an offset and angles to close over
   * clientInterpolationTicks, which is always 1 here.
   */
  @Override
  @OnlyIn(Dist.CLIENT)
  public void func_180426_a(double x, double y, double z, float yaw, float pitch,
                            int positionRotationIncrements, boolean teleport) {
    Vector3d authoritative = new Vector3d(x, y, z);
    if (!WoodDragonPathGeometry.isFinite(authoritative)
        || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
      return;
    }
    if (this.hasClientAuthoritativePosition && !teleport) {
      this.clientPositionCorrection = authoritative.func_178788_d(func_213303_ch());
      this.clientAuthoritativeYaw = yaw;
      this.clientAuthoritativePitch = pitch;
      this.clientInterpolationTicks = MathHelper.func_76125_a(
          positionRotationIncrements, 1, Math.min(MAX_CLIENT_INTERPOLATION_TICKS, NETWORK_UPDATE_INTERVAL_TICKS));
      return;
    }
    func_70107_b(x, y, z);
    this.field_70177_z = yaw;
    this.field_70125_A = pitch;
    this.field_70126_B = yaw;
    this.field_70127_C = pitch;
    this.hasClientAuthoritativePosition = true;
    this.clientInterpolationTicks = 0;
    this.clientPositionCorrection = Vector3d.field_186680_a;
    this.clientAuthoritativeYaw = yaw;
    this.clientAuthoritativePitch = pitch;
  }

  /**
   * Client tick. In FINAL or CLEANUP the body stops and only settles the remaining correction. In
   * TRAVEL it moves by the synced velocity plus a share of the pending correction from
   * clientReconciliationStep, capped by MAX_CLIENT_PREDICTION_STEP, and the applied share is
   * subtracted from the pending offset.
   */
  @net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
  private void tickClientPresentation() {
    if (getVisualState() != VisualState.TRAVEL) {
      func_213317_d(Vector3d.field_186680_a);
      settleClientAuthorityCorrection();
      return;
    }
    Vector3d start = func_213303_ch();
    Vector3d velocity = func_213322_ci();
    if (!WoodDragonPathGeometry.isFinite(velocity)) {
      velocity = Vector3d.field_186680_a;
    }
    Vector3d desiredStep = velocity;
    if (this.clientInterpolationTicks > 0 && this.hasClientAuthoritativePosition) {
      desiredStep = WoodDragonPathGeometry.clientReconciliationStep(
          velocity, this.clientPositionCorrection, this.clientInterpolationTicks,
          MAX_CLIENT_PREDICTION_STEP);
      Vector3d appliedCorrection = desiredStep.func_178788_d(velocity);
      this.clientPositionCorrection = this.clientPositionCorrection.func_178788_d(appliedCorrection);
      this.clientInterpolationTicks--;
      retainUnappliedClientCorrection();
    }
    // A zero step keeps the last orientation instead of turning toward nothing.
    if (!WoodDragonPathGeometry.isFinite(desiredStep) || desiredStep.func_189985_c() < MOTION_EPSILON_SQUARED) {
      return;
    }
    Vector3d next = start.func_178787_e(desiredStep);
    func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
    orientToward(desiredStep, false);
  }

  @net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
  private void settleClientAuthorityCorrection() {
    if (this.clientInterpolationTicks <= 0 || !this.hasClientAuthoritativePosition
        || !WoodDragonPathGeometry.isFinite(this.clientPositionCorrection)) {
      this.clientInterpolationTicks = 0;
      this.clientPositionCorrection = Vector3d.field_186680_a;
      return;
    }
    Vector3d step = WoodDragonPathGeometry.clientReconciliationStep(
        Vector3d.field_186680_a, this.clientPositionCorrection,
        this.clientInterpolationTicks, MAX_CLIENT_PREDICTION_STEP);
    Vector3d next = func_213303_ch().func_178787_e(step);
    func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
    this.clientPositionCorrection = this.clientPositionCorrection.func_178788_d(step);
    this.field_70126_B = this.field_70177_z;
    this.field_70127_C = this.field_70125_A;
    this.field_70177_z += MathHelper.func_76142_g(this.clientAuthoritativeYaw - this.field_70177_z)
        / this.clientInterpolationTicks;
    this.field_70125_A += MathHelper.func_76142_g(this.clientAuthoritativePitch - this.field_70125_A)
        / this.clientInterpolationTicks;
    this.clientInterpolationTicks--;
    retainUnappliedClientCorrection();
  }

  @net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
  private void retainUnappliedClientCorrection() {
    if (this.clientInterpolationTicks <= 0
        && this.clientPositionCorrection.func_189985_c() >= MOTION_EPSILON_SQUARED) {
      // Keep one more tick for any correction still left over.
      this.clientInterpolationTicks = 1;
    }
  }

  /**
   * Clamps the synced ordinal to 0..2, so an out-of-range value reads as TRAVEL or CLEANUP instead
   * of throwing.
   */
  public VisualState getVisualState() {
    int ordinal = this.field_70180_af.func_187225_a(VISUAL_STATE);
    VisualState[] values = VisualState.values();
    return values[MathHelper.func_76125_a(ordinal, 0, values.length - 1)];
  }

  /**
   * Synced whole ticks plus the render fraction clamped to 0..1, e.g. 10 + 0.5 = 10.5.
   */
  public float getPhaseElapsedTicks(float partialTicks) {
    return Math.max(0.0f,
        this.field_70180_af.func_187225_a(PHASE_ELAPSED_TICKS) + MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f));
  }

  public int getVisualSeed() {
    return this.field_70180_af.func_187225_a(VISUAL_SEED);
  }

  /**
   * Clamped to 0..4.
   */
  public int getPassIndex() {
    return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(PASS_INDEX), 0, 4);
  }

  /**
   * Clamped to 0..5.
   */
  public int getPathVariant() {
    return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(PATH_VARIANT), 0, 5);
  }

  /**
   * Blends the previous and current yaw written by orientToward or by the client correction, with
   * the partial tick clamped to 0..1.
   */
  public float getInterpolatedYaw(float partialTicks) {
    float partial = MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
    return this.field_70126_B + MathHelper.func_76142_g(this.field_70177_z - this.field_70126_B) * partial;
  }

  public float getInterpolatedPitch(float partialTicks) {
    float partial = MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
    return this.field_70127_C + MathHelper.func_76142_g(this.field_70125_A - this.field_70127_C) * partial;
  }

  /**
   * Sampled from the client roll smoother, which the client tick feeds from ROLL_DEGREES.
   */
  public float getInterpolatedRoll(float partialTicks) {
    return this.clientRollState.sample(partialTicks);
  }

  boolean isOwnedBy(ServerPlayerEntity owner) {
    return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
  }

  boolean isLockedTarget(LivingEntity target) {
    return target != null && this.targetUuid != null && this.targetUuid.equals(target.func_110124_au());
  }

  @Override
  public ElementalJutsuEntity.Element getJutsuElement() { return ElementalJutsuEntity.Element.NONE; }

  @Override
  public UUID getJutsuOwnerUuid() { return this.ownerUuid; }

  /**
   * Uses the Forge spawning packet, so the client builds the entity through the
   * FMLPlayMessages.SpawnEntity constructor.
   */
  @Override
  public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

  /**
   * Reading and writing store nothing, and func_184198_c returns false, so no flight state is kept
   * in a CompoundNBT.
   */
  @Override protected void func_70037_a(CompoundNBT compound) {}
  @Override protected void func_213281_b(CompoundNBT compound) {}
  @Override public boolean func_184198_c(CompoundNBT compound) { return false; }
  @Override public boolean func_70067_L() { return false; }
  @Override public boolean func_70104_M() { return false; }

  /**
   * Each removal through func_70106_y logs the current terminalReason and releases the owner's
   * active reference before the superclass runs.
   */
  @Override
  public void func_70106_y() {
    traceEvent(WoodDragonCastTrace.EventKind.TERMINAL, "removed reason=" + this.terminalReason);
    releaseActiveReference();
    super.func_70106_y();
  }

  @Override
  public void onRemovedFromWorld() {
    traceEvent(WoodDragonCastTrace.EventKind.TERMINAL, "removed_from_world reason=" + this.terminalReason);
    releaseActiveReference();
    super.onRemovedFromWorld();
  }

  /**
   * Server-side only, and at most once per entity.
   */
  private void releaseActiveReference() {
    if (this.activeReferenceReleased || this.field_70170_p == null || this.field_70170_p.field_72995_K) {
      return;
    }
    this.activeReferenceReleased = true;
    WoodDragonPlayerCastHelper.releaseActive(this.ownerUuid, this);
  }

  /**
   * True only on the server, after configure has created castTrace, and when that trace is
   * enabled.
   */
  boolean isTraceEnabled() {
    return this.castTrace != null && this.castTrace.isEnabled() && this.field_70170_p != null
        && !this.field_70170_p.field_72995_K;
  }

  void traceDetail(String detail) {
    traceEvent(WoodDragonCastTrace.EventKind.DETAIL, detail);
  }

  /**
   * Records only when tracing is on and castTrace.shouldRecord accepts the kind at this tick. Each
   * line carries the pass gate state and both phases.
   */
  private void traceEvent(WoodDragonCastTrace.EventKind kind, String detail) {
    if (!isTraceEnabled() || !this.castTrace.shouldRecord(kind, this.field_70173_aa)) {
      return;
    }
    IceeramenMod.LOGGER.info(
        "[wood-dragon] cast={} tick={} gameTime={} worldAge={} owner={} primary={} pass={} armed={} earliest={} flight={} visual={} {}",
        func_110124_au(), this.field_70173_aa, this.field_70170_p.func_82737_E(),
        this.field_70170_p.func_82737_E() - this.launchWorldGameTime, this.ownerUuid, this.targetUuid,
        this.passGate.getClaimedPasses(), this.passGate.isContactArmed(),
        this.passGate.getEarliestNextClaimTick(), this.flightPhase, getVisualState(), detail);
  }

  /**
   * One swept contact. It holds the entity, the contact point on the step, and its fraction along
   * the step, used for ordering and obstruction checks. It also records whether the contact was
   * measured against a mirror shell, which skips the line-of-sight check in isContactReachable.
   */
  private static final class TargetContact {
    private final LivingEntity target;
    private final Vector3d contact;
    private final double fraction;
    private final boolean shellContact;

    private TargetContact(LivingEntity target, Vector3d contact, double fraction, boolean shellContact) {
      this.target = target;
      this.contact = contact;
      this.fraction = fraction;
      this.shellContact = shellContact;
    }
  }
}

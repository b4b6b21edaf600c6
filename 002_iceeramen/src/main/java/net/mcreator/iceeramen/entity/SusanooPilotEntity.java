/*
 * Implements the server-authoritative proxy body of a piloted Susanoo that one player drives.
 * Synced data parameters carry the owner, the type, the logical stage, the colour, the visual
 * seed, the flight state, versioned orientation snapshots, the dismissal fade and a teleport
 * revision. Pilot input comes in through acceptPilotInput or acceptMovementFrame. The server then
 * simulates travel itself or, when owner-driven, accepts bounded owner movement reports. A local
 * owner client predicts movement and re-syncs through authority snapshots and teleport revisions.
 * At stages 4 and 5, child body-part entities give zone hitboxes; damage through any route is
 * deduplicated per tick and forwarded to the owner, and stage 5 adds Perfect flight with chakra
 * upkeep.
 */
package net.mcreator.iceeramen.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidSusanooSeparation;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightMath;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightRenderTransform;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooHitboxLayout;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementFrame;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementState;
import net.mcreator.iceeramen.systems.jutsu.SusanooNavigationBounds;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatBridge;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotEntities;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotPerformantCompatibility;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.SusanooAppearance;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigReadiness;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Instances are usable only after configure or func_70037_a has filled the owner and identity
 * parameters. Until then OWNER_ID is -1 and hasSynchronizedPilotedIdentity reports false.
 */
public final class SusanooPilotEntity extends CreatureEntity {

	/**
	 * Passed as the tag type to func_150297_b checks, so a key matches whatever numeric tag type
	 * it was written with.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Cached once; getSusanooType checks the synced ordinal against this array and falls back to
	 * MADARA when it is out of range.
	 */
	private static final SusanooType[] SUSANOO_TYPES = SusanooType.values();
	/**
	 * Ground speed factor for every stage except 5, which uses 1.21 in simulatePilotTravel. For
	 * example, an owner speed of 0.1 gives 0.115 here and 0.121 at stage 5.
	 */
	public static final double MOVEMENT_MULTIPLIER = 1.15D;
	public static final double JUMP_VELOCITY_BONUS = 0.05D;
	private static final double VANILLA_JUMP_VELOCITY = 0.42D;
	/**
	 * On the server tick, an owner that does not resolve to a ServerPlayerEntity removes the proxy
	 * as an orphan only once field_70173_aa exceeds this many ticks.
	 */
	private static final int OWNER_RESOLUTION_GRACE_TICKS = 40;
	/**
	 * Input is fresh from its receive tick through six ticks later. Input received at tick 100 is
	 * still used at tick 106 and cleared at tick 107.
	 */
	public static final int PILOT_INPUT_TIMEOUT_TICKS = 6;
	/**
	 * How long a client-side flight start request waits for the server to confirm flight before it
	 * is dropped.
	 */
	private static final int LOCAL_FLIGHT_START_REQUEST_TIMEOUT_TICKS = 40;
	/**
	 * Per-tick distance allowance for owner reports. isPlausibleOwnerDisplacement multiplies it by
	 * the elapsed ticks, capped at OWNER_MOVE_MAX_ELAPSED_TICKS, so three ticks allow 30 blocks.
	 */
	public static final double OWNER_MOVE_MAX_BLOCKS_PER_TICK =
			10.0D;
	/**
	 * Maximum number of ticks a single owner movement report may cover.
	 */
	public static final int OWNER_MOVE_MAX_ELAPSED_TICKS =
			5;
	/**
	 * Each velocity axis in a captured movement state is clamped to plus or minus this value.
	 */
	private static final double OWNER_MOVE_MAX_VELOCITY = 20.0D;
	/**
	 * The feet probe in hasPlayerStyleGroundContact reaches this far below the bottom of the
	 * bounding box.
	 */
	private static final double GROUND_CONTACT_PROBE_DEPTH =
			0.08D;
	/**
	 * Shrinks probe and destination boxes sideways so that a box merely touching a wall face does
	 * not count as colliding.
	 */
	private static final double GROUND_CONTACT_HORIZONTAL_INSET =
			1.0E-4D;
	/**
	 * The feet probe extends this little bit above the box bottom, so a box resting exactly on a
	 * block top still overlaps that block.
	 */
	private static final double GROUND_CONTACT_TOP_EPSILON =
			1.0E-3D;
	/**
	 * A movement of 0.25 blocks (0.0625 when squared) since the last sample forces a new
	 * safe-position check.
	 */
	private static final double SAFE_POSITION_RECHECK_DISTANCE_SQ = 0.25D * 0.25D;
	/**
	 * Even without motion, a safe-position check is due once this many ticks have passed since the
	 * last sample.
	 */
	private static final int SAFE_POSITION_MAX_RECHECK_INTERVAL_TICKS = 10;
	/**
	 * Orientation changes this small are not republished while flight is active, which avoids new
	 * revisions for float noise.
	 */
	private static final double PERFECT_FLIGHT_ORIENTATION_SYNC_EPSILON_DEGREES = 1.0E-4D;
	/**
	 * Keys inside the PERFECT_FLIGHT_TIMING compound. When flight is off the compound is empty, so
	 * both keys are absent.
	 */
	private static final String PERFECT_FLIGHT_START_TICK_KEY = "StartTick";
	private static final String PERFECT_FLIGHT_GROUND_LAUNCH_KEY = "GroundLaunch";
	/**
	 * Synced entity id of the owner, -1 until configured. getOwnerPlayer rewrites it when the UUID
	 * lookup finds the owner under another id.
	 */
	private static final DataParameter<Integer> OWNER_ID =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187192_b);
	/**
	 * Owner identity. An id lookup is accepted only when it matches this UUID, and this UUID is
	 * the only owner data saved to NBT.
	 */
	private static final DataParameter<Optional<UUID>> OWNER_UUID =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187203_m);
	/**
	 * Ordinal into SusanooType. A change to it or to LOGICAL_STAGE triggers a resize and a zone
	 * refresh in func_184206_a.
	 */
	private static final DataParameter<Integer> SUSANOO_TYPE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187192_b);
	/**
	 * Defaults to 4. Only stages 4 and 5 activate body hitboxes, and only stage 5 allows flight.
	 */
	private static final DataParameter<Integer> LOGICAL_STAGE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187192_b);
	/**
	 * Packed RGB colour. updateAppearance may change it without changing the type.
	 */
	private static final DataParameter<Integer> COLOR_RGB =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187192_b);
	/**
	 * Holds ActivationTick and VisualSeed. Each write builds a new compound rather than editing
	 * the stored one.
	 */
	private static final DataParameter<CompoundNBT> VISUAL_STATE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_192734_n);
	/**
	 * The server's flight flag. On the client, isPerfectFlightActive also masks it with a locally
	 * predicted end.
	 */
	private static final DataParameter<Boolean> PERFECT_FLIGHT_ACTIVE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187198_h);
	/**
	 * Effective flight speed multiplier; also sets the chakra upkeep per tick.
	 */
	private static final DataParameter<Float> PERFECT_FLIGHT_MULTIPLIER =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187193_c);
	/**
	 * Starts at 1.0. The server adjusts it from forward input each flight tick, and the getter
	 * clamps it to 1 through 3.
	 */
	private static final DataParameter<Float> PERFECT_FLIGHT_BASE_THROTTLE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187193_c);
	/**
	 * Holds the start tick and the ground-launch flag of the current flight. An empty compound
	 * makes getPerfectFlightStartGameTick return -1.
	 */
	private static final DataParameter<CompoundNBT> PERFECT_FLIGHT_TIMING =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_192734_n);
	/**
	 * Versioned network snapshot of the flight orientation.
	 */
	private static final DataParameter<CompoundNBT> PERFECT_FLIGHT_ORIENTATION =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_192734_n);
	/**
	 * Fading is marked only by the presence of the StartTick key, so an empty compound means no
	 * fade.
	 */
	private static final DataParameter<CompoundNBT> DISMISSAL_FADE_STATE =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_192734_n);
	/**
	 * Bumped on the server for a stage change in configure, for forceOwnerResync and for a
	 * controlled teleport, wrapping from Integer.MAX_VALUE to 1. Clients compare it with the last
	 * seen value to decide on a hard snap.
	 */
	private static final DataParameter<Integer> CONTROLLED_TELEPORT_REVISION =
			EntityDataManager.func_187226_a(SusanooPilotEntity.class, DataSerializers.field_187192_b);
	private static final String DISMISSAL_START_TICK_KEY = "StartTick";
	/**
	 * Once the fade has lasted this many whole ticks, the server tick removes the proxy.
	 */
	public static final int DISMISSAL_FADE_TICKS =
			5;
	/**
	 * Latest frame from the owner. It is null before the first frame and after resets, and its yaw
	 * and pitch are written onto the owner during simulation.
	 */
	private SusanooMovementFrame movementFrame;
	/**
	 * Identifies the modifier looked up on the owner's movement speed attribute. Its amount feeds
	 * SusanooPilotMovementParameters.sprintSpeed.
	 */
	private static final UUID OWNER_SPRINT_MODIFIER =
			UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");
	/**
	 * Client flag set by the first accepted authority snapshot. While it is true and no fade runs,
	 * this client predicts the proxy's movement.
	 */
	private boolean ownerMovementReady;
	/**
	 * Stage and teleport revision of the last accepted snapshot. A later snapshot with the same
	 * revision does not snap again.
	 */
	private int ownerMovementStage;
	private int ownerMovementRevision;
	/**
	 * Position at the end of the last predicted local tick. It becomes the previous position of
	 * the next tick, so rendering interpolates between predicted steps.
	 */
	private Vector3d lastLocalMovementPosition;
	/**
	 * Client-predicted throttle and multiplier. The getters prefer them only while
	 * hasLocalFlightThrottle is set and this client is the local authority.
	 */
	private float localFlightThrottle;
	private float localFlightMultiplier;
	private boolean hasLocalFlightThrottle;
	/**
	 * Game tick of the last accepted owner report. Long.MIN_VALUE means none, which gives the next
	 * report a one-tick allowance.
	 */
	private long lastOwnerMoveTick = Long.MIN_VALUE;
	private boolean configured;
	/**
	 * Ensures SusanooPilotCombatBridge.onProxyRemoved runs at most once, even if remove is called
	 * repeatedly.
	 */
	private boolean removalNotified;
	/**
	 * Last position known to be safe. hasLastSafePosition guards it, so the zero defaults are
	 * never returned.
	 */
	private double lastSafeX;
	private double lastSafeY;
	private double lastSafeZ;
	private boolean hasLastSafePosition;
	/**
	 * Position, tick and pose of the last safe-position validation, used to throttle the checks.
	 */
	private double lastSafeValidationX;
	private double lastSafeValidationY;
	private double lastSafeValidationZ;
	private long lastSafeValidationTick = Long.MIN_VALUE;
	private Pose lastSafeValidationPose;
	/**
	 * Latest pilot input, already quantized by canonicalizePilotAxis. It is read only while
	 * hasFreshPilotInput holds.
	 */
	private float pilotStrafe;
	private float pilotForward;
	private boolean pilotJump;
	private boolean pilotCrouching;
	private boolean pilotSprinting;
	/**
	 * Server-side latch. Toggles are ORed in as they arrive and consumed exactly once per server
	 * tick, so a press between ticks is not lost.
	 */
	private boolean pilotPerfectFlightTogglePressed;
	/**
	 * Jump state kept for edge detection, so a jump fires on a new press and not while jump stays
	 * held on the ground.
	 */
	private boolean previousPilotJump;
	/**
	 * Client prediction that flight has ended. It hides flight locally until the synced flag or a
	 * new snapshot clears it.
	 */
	private boolean localPerfectFlightEndPredicted;
	/**
	 * Set on the client when the toggle asks for a start. It is dropped after the deadline, or
	 * once the server reports active flight.
	 */
	private boolean localPerfectFlightStartPending;
	private long localPerfectFlightStartRequestDeadline =
			Long.MIN_VALUE;
	/**
	 * Current bank angle. It is built from strafe input, and reports clamp it to plus or minus 30
	 * degrees.
	 */
	private double perfectFlightBankDegrees;
	/**
	 * Start point of the slerp in getInterpolatedPerfectFlightOrientation. It is only valid during
	 * perfectFlightOrientationInterpolationGameTick.
	 */
	private PerfectSusanooFlightOrientation previousPerfectFlightOrientation =
			PerfectSusanooFlightOrientation.IDENTITY;
	/**
	 * Client-only orientation predicted by the local owner from its own look
	 * and input.
	 */
	private PerfectSusanooFlightOrientation predictedPerfectFlightOrientation =
			PerfectSusanooFlightOrientation.IDENTITY;
	/**
	 * The last orientation the server published, or on the client the last snapshot it accepted.
	 */
	private PerfectSusanooFlightOrientation lastSynchronizedFlightOrientation =
			PerfectSusanooFlightOrientation.IDENTITY;
	/**
	 * Server-side orientation revision counter. It stops at Long.MAX_VALUE instead of wrapping.
	 */
	private long perfectFlightOrientationRevision;
	/**
	 * Client record of the last accepted snapshot. The value -1 means none yet, so the first valid
	 * snapshot always passes the order checks.
	 */
	private long lastSynchronizedFlightOrientationRevision = -1L;
	private long lastSynchronizedFlightOrientationServerTick = -1L;
	/**
	 * The game tick in which previousPerfectFlightOrientation was set. In any other tick the
	 * previous orientation falls back to the current one.
	 */
	private long perfectFlightOrientationInterpolationGameTick =
			Long.MIN_VALUE;
	private boolean hasPredictedPerfectFlightOrientation;
	/**
	 * Receive tick of the current input. Long.MIN_VALUE means no input, which hasFreshPilotInput
	 * treats as stale.
	 */
	private long pilotInputTick = Long.MIN_VALUE;
	/**
	 * Teleport revision last seen by this client, and a one-shot flag that makes the next position
	 * update a hard snap.
	 */
	private int lastControlledTeleportRevision;
	private boolean pendingControlledTeleportSnap;
	/**
	 * One part per hitbox zone, plus a spare slot without a zone that stays
	 * inactive.
	 */
	private final SusanooBodyPartEntity[] bodyParts;
	/**
	 * Maps a per-tick damage cause key to the first route (the root or a body part) that reported
	 * it. It is cleared lazily on the first claim of a new tick.
	 */
	private final Map<String, Entity> bodyDamageRoutes = new HashMap<>();
	private long bodyDamageTick = Long.MIN_VALUE;
	/**
	 * Body part whose hit is being routed right now. It is set only inside attackBodyPartFrom or
	 * func_70097_a, and restored afterwards.
	 */
	private SusanooBodyPartEntity incomingBodyPart;
	/**
	 * Compares source entities by reference. It maps each hitting entity, and its responsible
	 * entity, to the zone it hit in the current tick.
	 */
	private final Map<Entity, SusanooBodyPartEntity> resolvedBodyHits = new IdentityHashMap<>();
	private long resolvedBodyHitTick = Long.MIN_VALUE;

	/**
	 * Client constructor for the spawn packet. It always builds the registered SUSANOO_PILOT type.
	 */
	public SusanooPilotEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(SusanooPilotEntities.SUSANOO_PILOT, world);
	}

	public SusanooPilotEntity(EntityType<? extends SusanooPilotEntity> type, World world) {
		super(type, world);
		// The layout's Part order fixes each part's index, and so its id offset from the root id.
		PerfectSusanooHitboxLayout.Part[] bodyParts = PerfectSusanooHitboxLayout.Part.values();
		this.bodyParts = new SusanooBodyPartEntity[bodyParts.length + 1];
		for (int i = 0; i < bodyParts.length; i++) {
			this.bodyParts[i] = new SusanooBodyPartEntity(this, bodyParts[i]);
		}
		this.bodyParts[bodyParts.length] = new SusanooBodyPartEntity(this, null);
		// Re-assign the id so the body parts take the ids right after it.
		func_145769_d(func_145782_y());
		// No AI; the owner drives all movement.
		func_94061_f(true);
		func_98053_h(false);
		func_110163_bv();
		field_70728_aV = 0;
		this.field_70138_W = 1.05F;
	}

	/**
	 * Together with getParts, marks this entity as multipart, so the body parts returned there are
	 * handled as its pieces.
	 */
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return bodyParts;
	}

	/**
	 * Numbers the parts right after the root: root id 100 gives the parts ids 101, 102 and so on.
	 * Any call made before the constructor assigns bodyParts sees null and skips the parts; the
	 * constructor's own re-assignment then numbers them.
	 */
	@Override
	public void func_145769_d(int id) {
		super.func_145769_d(id);
		if (bodyParts != null) {
			for (int i = 0; i < bodyParts.length; i++) {
				bodyParts[i].func_145769_d(id + i + 1);
			}
		}
	}

	/**
	 * Zones exist only at stage 4 or 5, while field_70128_L is false and no dismissal fade runs.
	 * func_70067_L returns the same answer.
	 */
	public boolean hasActiveBodyHitboxes() {
		return !this.field_70128_L && !isDismissalFading()
				&& (getLogicalStage() == 5 || getLogicalStage() == 4);
	}

	/**
	 * Rejects null, parts of another parent, and the spare part whose zone is null.
	 */
	public boolean isBodyPartActive(SusanooBodyPartEntity part) {
		return part != null && part.getParent() == this && hasActiveBodyHitboxes() && part.getBodyPart() != null;
	}

	/**
	 * Remembers which zone an entity hit this tick. The responsible entity
	 * behind the source is mapped to the same zone.
	 */
	public void recordBodyHit(SusanooBodyPartEntity part, Entity source) {
		// Hits are recorded only on the server, for a part that is collidable and active.
		if (part == null || source == null || field_70170_p == null || field_70170_p.field_72995_K
				|| !part.func_70067_L() || !isBodyPartActive(part)) {
			return;
		}
		// Clears the map first if the tick has changed, so only hits from the current tick can be
		// matched.
		refreshResolvedBodyHits();
		resolvedBodyHits.put(source, part);
		// Recording the responsible entity too lets damageBodyPart match a source whose attacker,
		// rather than its immediate entity, is known.
		Entity responsibleSource = SusanooPilotCombatOwnership.resolveResponsibleEntity(source);
		if (responsibleSource != null) {
			resolvedBodyHits.put(responsibleSource, part);
		}
	}

	/**
	 * Lazily empties the hit map the first time it is touched in a new game tick.
	 */
	private void refreshResolvedBodyHits() {
		long tick = field_70170_p.func_82737_E();
		if (tick != resolvedBodyHitTick) {
			resolvedBodyHits.clear();
			resolvedBodyHitTick = tick;
		}
	}

	/**
	 * Picks a zone in this order: an explicit incoming part, then the zone recorded for the
	 * immediate source, then the zone recorded for the attacker. The result is checked again, so a
	 * zone that became inactive yields null and the hit is treated as a root hit.
	 */
	private SusanooBodyPartEntity damageBodyPart(DamageSource source) {
		if (isBodyPartActive(incomingBodyPart)) {
			return incomingBodyPart;
		}
		refreshResolvedBodyHits();
		SusanooBodyPartEntity part = resolvedBodyHits.get(source.func_76364_f());
		if (part == null) {
			part = resolvedBodyHits.get(source.func_76346_g());
		}
		return isBodyPartActive(part) ? part : null;
	}

	@Override
	public void func_70107_b(double x, double y, double z) {
		// Every position change also moves the zones, so hitboxes never lag behind the root.
		super.func_70107_b(x, y, z);
		updateBodyHitboxes();
	}

	private void updateBodyHitboxes() {
		// Guards against calls made before the constructor has assigned the parts array.
		if (bodyParts == null) {
			return;
		}
		if (!hasActiveBodyHitboxes()) {
			for (SusanooBodyPartEntity part : bodyParts) {
				part.deactivate();
			}
			return;
		}
		// Zones are placed from a pose sampled from this entity, the entity position and the
		// profile's runtime scale.
		SusanooPilotedRigProfile profile = getPilotedRigProfile();
		PerfectSusanooHitboxLayout.Pose pose = PerfectSusanooHitboxLayout.sample(this);
		PerfectSusanooFlightOrientation flight = isPerfectFlightActive() ? getPerfectFlightOrientation() : null;
		// While flying, zones follow the flight heading and rotate around the profile's flight pivot.
		float heading = flight == null ? field_70761_aq
				: PerfectSusanooFlightRenderTransform.stableHeadingYawDegrees(flight, field_70761_aq);
		// The pivot is given in local space: up by the pivot height and backwards along z by the
		// forward offset.
		Vector3d pivot = new Vector3d(0.0D, profile.getFlightPivotHeight(),
				-profile.getFlightPivotForwardOffset());
		for (SusanooBodyPartEntity part : bodyParts) {
			if (part.getBodyPart() == null) {
				// The spare slot has no zone.
				part.deactivate();
				continue;
			}
			// Each active zone gets bounds from the layout for its zone, the sampled pose, the
			// position, the scale, the heading, the flight orientation (null on the ground) and
			// the pivot.
			part.updateBounds(PerfectSusanooHitboxLayout.bounds(part.getBodyPart(), pose,
					func_213303_ch(), profile.getRuntimeScale(), heading, flight, pivot));
		}
	}

	/**
	 * Routes damage dealt to a body zone through the root damage handler.
	 */
	public boolean attackBodyPartFrom(SusanooBodyPartEntity part, DamageSource source, float amount) {
		if (!isBodyPartActive(part)) {
			return false;
		}
		// The pilot cannot damage its own Susanoo.
		if (SusanooPilotCombatOwnership.isOwnedPilotDamage(source, this)) {
			return false;
		}
		// Saving and restoring the previous value keeps nested routing correct if damage handling
		// re-enters this method.
		SusanooBodyPartEntity previous = incomingBodyPart;
		incomingBodyPart = part;
		try {
			// The root handler reads incomingBodyPart through damageBodyPart and claimBodyDamage,
			// so the hit is keyed to this zone.
			return func_70097_a(source, amount);
		} finally {
			incomingBodyPart = previous;
		}
	}

	private boolean claimBodyDamage(DamageSource source) {
		// Without zones there is only one route, so every cause is accepted.
		if (!hasActiveBodyHitboxes()) {
			return true;
		}
		long tick = field_70170_p.func_82737_E();
		if (tick != bodyDamageTick) {
			bodyDamageRoutes.clear();
			bodyDamageTick = tick;
		}
		Entity immediate = source.func_76364_f();
		Entity attacker = source.func_76346_g();
		// Key is the damage type, then the immediate and attacker UUIDs, with "none" for missing
		// ones. When both are missing the source object's identity hash is appended, so separate
		// entity-less sources stay apart while repeats of the same object share a key.
		String sharedKey = source.func_76355_l() + ":"
				+ (immediate == null ? "none" : immediate.func_110124_au()) + ":"
				+ (attacker == null ? "none" : attacker.func_110124_au())
				+ ((immediate == null && attacker == null) ? ":" + System.identityHashCode(source) : "");
		// The first route (root or zone) to report a damage cause this tick owns
		// it; the same cause arriving through another route is ignored.
		Entity route = incomingBodyPart == null ? this : incomingBodyPart;
		Entity first = bodyDamageRoutes.putIfAbsent(sharedKey, route);
		// Example: an arrow hits the head zone and then the root in the same tick. Both build the
		// same key; the head route is stored first, so the root call gets first == head, which is
		// not this, and returns false. A repeat through the head route still returns true.
		return first == null || first == route;
	}

	@Override
	protected void func_70088_a() {
		// Registers every synced parameter with its default. OWNER_ID -1 and the empty compounds
		// mark the proxy as not yet configured.
		super.func_70088_a();
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		this.field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
		this.field_70180_af.func_187214_a(SUSANOO_TYPE, SusanooType.MADARA.ordinal());
		this.field_70180_af.func_187214_a(LOGICAL_STAGE, 4);
		this.field_70180_af.func_187214_a(COLOR_RGB, 0);
		this.field_70180_af.func_187214_a(VISUAL_STATE, new CompoundNBT());
		this.field_70180_af.func_187214_a(PERFECT_FLIGHT_ACTIVE, false);
		this.field_70180_af.func_187214_a(PERFECT_FLIGHT_MULTIPLIER, 1.0F);
		this.field_70180_af.func_187214_a(PERFECT_FLIGHT_BASE_THROTTLE, 1.0F);
		this.field_70180_af.func_187214_a(PERFECT_FLIGHT_TIMING, new CompoundNBT());
		this.field_70180_af.func_187214_a(PERFECT_FLIGHT_ORIENTATION,
				PerfectSusanooFlightOrientation.IDENTITY.toNetworkSnapshot());
		this.field_70180_af.func_187214_a(DISMISSAL_FADE_STATE, new CompoundNBT());
		this.field_70180_af.func_187214_a(CONTROLLED_TELEPORT_REVISION, 0);
	}

	public void configure(ServerPlayerEntity owner, SusanooAppearance appearance,
			long activationGameTick, long visualSeed) {
		// Defaults to logical stage 4.
		configure(owner, appearance, 4, activationGameTick, visualSeed);
	}

	public void configure(ServerPlayerEntity owner, SusanooAppearance appearance,
			int logicalStage, long activationGameTick, long visualSeed) {
		// Configuration runs only on the server, for a live owner in the same world, a proxy-ready
		// type and stage, and a non-negative activation tick. Anything else throws.
		if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
				|| !owner.func_70089_S() || owner.field_70128_L || appearance == null
				|| !SusanooPilotedRigReadiness.isProxyReady(appearance.getType(), logicalStage)
				|| activationGameTick < 0L) {
			throw new IllegalArgumentException("Susanoo pilot configuration requires a live supported owner.");
		}
		this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
		this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(owner.func_110124_au()));
		this.field_70180_af.func_187227_b(SUSANOO_TYPE, appearance.getType().ordinal());
		// Only a real stage change bumps the teleport revision. The bump wraps from
		// Integer.MAX_VALUE to 1, so the value never becomes negative and clients snap to the
		// resized body.
		if (this.field_70180_af.func_187225_a(LOGICAL_STAGE) != logicalStage) {
			int revision = this.field_70180_af.func_187225_a(CONTROLLED_TELEPORT_REVISION);
			this.field_70180_af.func_187227_b(CONTROLLED_TELEPORT_REVISION,
					revision == Integer.MAX_VALUE ? 1 : revision + 1);
		}
		this.field_70180_af.func_187227_b(LOGICAL_STAGE, logicalStage);
		this.field_70180_af.func_187227_b(COLOR_RGB, appearance.getColor().getPackedRgb());
		// A fresh compound carries both visual keys, which hasSynchronizedPilotedIdentity needs to
		// find on clients.
		CompoundNBT visual = new CompoundNBT();
		visual.func_74772_a("ActivationTick", activationGameTick);
		visual.func_74772_a("VisualSeed", visualSeed);
		this.field_70180_af.func_187227_b(VISUAL_STATE, visual);
		configured = true;
		// The owner's position becomes the first safe position. The size refresh then also resets
		// the safe-position sampling.
		rememberSafePilotPosition(owner.func_213303_ch());
		refreshProfileSizeAndQueryRadius();
	}

	public void updateAppearance(SusanooAppearance appearance) {
		// Only the colour may change on a live proxy. A different type must throw, because zones,
		// size and profiles all depend on the type.
		if (appearance == null || appearance.getType() != getSusanooType()) {
			throw new IllegalArgumentException("A live Susanoo proxy may only update its matching appearance.");
		}
		this.field_70180_af.func_187227_b(COLOR_RGB, appearance.getColor().getPackedRgb());
	}

	@Nullable
	public UUID getOwnerUuid() {
		return this.field_70180_af.func_187225_a(OWNER_UUID).orElse(null);
	}

	/**
	 * Alias of {@link #getOwnerUuid()}.
	 */
	@Nullable
	public UUID getOwnerUUID() {
		return getOwnerUuid();
	}

	public int getOwnerEntityId() {
		return this.field_70180_af.func_187225_a(OWNER_ID);
	}

	/**
	 * Resolves the owner by the synced entity id. On the server, falls back to
	 * a UUID lookup among players in the same world and re-syncs the id.
	 */
	@Nullable
	public PlayerEntity getOwnerPlayer() {
		Entity byId = this.field_70170_p == null ? null
				: this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
		UUID expected = getOwnerUuid();
		// The id lookup is accepted only for a player where field_70128_L is false and whose UUID
		// matches the expected one, or when no UUID is known.
		if (byId instanceof PlayerEntity && !byId.field_70128_L
				&& (expected == null || expected.equals(byId.func_110124_au()))) {
			return (PlayerEntity) byId;
		}
		// Clients, proxies without a UUID, and worlds without a server stop here with null.
		if (this.field_70170_p.field_72995_K || expected == null || this.field_70170_p.func_73046_m() == null) {
			return null;
		}
		ServerPlayerEntity resolved = this.field_70170_p.func_73046_m()
				.func_184103_al().func_177451_a(expected);
		// A player found by UUID still counts only in this world and only while field_70128_L is
		// false.
		if (resolved == null || resolved.field_70170_p != this.field_70170_p || resolved.field_70128_L) {
			return null;
		}
		// Rewrites the synced id so the next lookup, including on clients, finds the owner
		// directly after its entity id has changed.
		this.field_70180_af.func_187227_b(OWNER_ID, resolved.func_145782_y());
		return resolved;
	}

	@Nullable
	public PlayerEntity getOwner() {
		return getOwnerPlayer();
	}

	public SusanooType getSusanooType() {
		int ordinal = this.field_70180_af.func_187225_a(SUSANOO_TYPE);
		// An out-of-range ordinal degrades to MADARA instead of throwing.
		return ordinal >= 0 && ordinal < SUSANOO_TYPES.length
				? SUSANOO_TYPES[ordinal] : SusanooType.MADARA;
	}

	public int getLogicalStage() {
		return this.field_70180_af.func_187225_a(LOGICAL_STAGE);
	}

	public boolean hasSynchronizedPilotedIdentity() {
		// Client-side completeness check: all of the owner id, UUID, type, stage profile and both
		// visual keys must have arrived. On the registered defaults it returns false.
		int typeOrdinal = this.field_70180_af.func_187225_a(SUSANOO_TYPE);
		if (this.field_70180_af.func_187225_a(OWNER_ID) < 0
				|| !this.field_70180_af.func_187225_a(OWNER_UUID).isPresent()
				|| typeOrdinal < 0 || typeOrdinal >= SUSANOO_TYPES.length) {
			return false;
		}
		int logicalStage = this.field_70180_af.func_187225_a(LOGICAL_STAGE);
		if (SusanooPilotedRigProfiles.forStage(SUSANOO_TYPES[typeOrdinal], logicalStage) == null) {
			return false;
		}
		CompoundNBT visual = this.field_70180_af.func_187225_a(VISUAL_STATE);
		return visual != null
				&& visual.func_150297_b("ActivationTick", TAG_ANY_NUMERIC)
				&& visual.func_150297_b("VisualSeed", TAG_ANY_NUMERIC);
	}

	@Nullable
	public SusanooPilotedRigProfile getSynchronizedPilotedRigProfile() {
		// Unlike getPilotedRigProfile, this returns null instead of requiring a profile while the
		// synced identity is still incomplete.
		if (!hasSynchronizedPilotedIdentity()) {
			return null;
		}
		return SusanooPilotedRigProfiles.forStage(getSusanooType(), getLogicalStage());
	}

	/**
	 * Server-only stage change. Rejects stages without a ready piloted rig and
	 * ends flight when leaving stage 5.
	 */
	public void setLogicalStage(int logicalStage) {
		// Zone hits recorded under the old stage are dropped before the stage changes.
		resolvedBodyHits.clear();
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			throw new IllegalStateException("Only the server may change a Susanoo proxy stage.");
		}
		if (!SusanooPilotedRigReadiness.isProxyReady(getSusanooType(), logicalStage)) {
			throw new IllegalArgumentException("Unsupported or unavailable piloted Susanoo stage "
					+ logicalStage + ".");
		}
		// Leaving stage 5 ends flight with a HUD sync, because only stage 5 has flight authority.
		if (logicalStage != 5 && isPerfectFlightActive()) {
			stopPerfectFlight(getOwnerPlayer(), true);
		}
		this.field_70180_af.func_187227_b(LOGICAL_STAGE, logicalStage);
		// Resizes, raises the world query radius for the new stage and resets the safe-position
		// sampling.
		refreshProfileSizeAndQueryRadius();
	}

	public SusanooColorValue getColor() {
		return SusanooColorValue.ofPackedRgb(getColorRgb());
	}

	public int getColorRgb() {
		return this.field_70180_af.func_187225_a(COLOR_RGB);
	}

	public long getActivationGameTick() {
		return this.field_70180_af.func_187225_a(VISUAL_STATE).func_74763_f("ActivationTick");
	}

	public long getVisualSeed() {
		return this.field_70180_af.func_187225_a(VISUAL_STATE).func_74763_f("VisualSeed");
	}

	public SusanooStageThreeRigProfile getRigProfile() {
		return SusanooStageThreeRigProfile.require(getSusanooType());
	}

	/**
	 * Used by updateBodyHitboxes for the runtime scale and the flight pivot.
	 */
	public SusanooPilotedRigProfile getPilotedRigProfile() {
		return SusanooPilotedRigProfiles.require(getSusanooType(), getLogicalStage());
	}

	/** Stores one pilot input sample without a flight toggle. */
	public void acceptPilotInput(float strafe, float forward, boolean jumping,
			boolean crouching, boolean sprinting, long receivedGameTick) {
		acceptPilotInput(strafe, forward, jumping, crouching, sprinting, false, receivedGameTick);
	}

	public void acceptPilotInput(float strafe, float forward, boolean jumping,
			boolean crouching, boolean sprinting, boolean flightTogglePressed, long receivedGameTick) {
		// Inputs without a sequence number use 0.
		acceptPilotInput(strafe, forward, jumping, crouching, sprinting, flightTogglePressed,
				receivedGameTick, 0);
	}

	public void acceptPilotInput(float strafe, float forward, boolean jumping,
			boolean crouching, boolean sprinting, boolean flightTogglePressed, long receivedGameTick,
			int inputSequence) {
		// Reject non-finite or out-of-range input.
		if (!Float.isFinite(strafe) || !Float.isFinite(forward)
				|| Math.abs(strafe) > 1.0001F || Math.abs(forward) > 1.0001F
				|| receivedGameTick < 0L || inputSequence < 0 || inputSequence > 1_000_000_000) {
			throw new IllegalArgumentException("Susanoo pilot input must be finite and normalized.");
		}
		// Quantized before storage, so client prediction and the server work from identical axis
		// values.
		strafe = canonicalizePilotAxis(strafe);
		forward = canonicalizePilotAxis(forward);
		this.pilotStrafe = strafe;
		this.pilotForward = forward;
		this.pilotJump = jumping;
		this.pilotCrouching = crouching;
		this.pilotSprinting = sprinting;
		// On the client a toggle never flips the synced flag. It either predicts an end at once or
		// marks a start request that expires 40 ticks after receivedGameTick; for example, a press
		// at tick 1000 waits until tick 1040.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			// The client predicts ending flight locally; a start waits for the
			// server until the request deadline passes.
			if (flightTogglePressed && isPerfectFlightSynchronizedActive()) {
				this.localPerfectFlightEndPredicted = true;
			} else if (flightTogglePressed) {
				this.localPerfectFlightStartPending = true;
				this.localPerfectFlightStartRequestDeadline = receivedGameTick + LOCAL_FLIGHT_START_REQUEST_TIMEOUT_TICKS;
			}
		} else {
			// The server ORs the toggle in, so a press is kept until
			// preparePerfectFlightServerTick consumes it.
			this.pilotPerfectFlightTogglePressed |= flightTogglePressed;
		}
		// Freshness is measured from this tick in hasFreshPilotInput.
		this.pilotInputTick = receivedGameTick;
	}

	/**
	 * Resets every input, including the jump edge and the toggle latch, and marks the input as
	 * absent. Only the client holds a pending start to cancel; a predicted end is left in place.
	 */
	public void clearPilotInput() {
		this.pilotStrafe = 0.0F;
		this.pilotForward = 0.0F;
		this.pilotJump = false;
		this.pilotCrouching = false;
		this.pilotSprinting = false;
		this.pilotPerfectFlightTogglePressed = false;
		this.previousPilotJump = false;
		this.pilotInputTick = Long.MIN_VALUE;
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			this.localPerfectFlightStartPending = false;
			this.localPerfectFlightStartRequestDeadline = Long.MIN_VALUE;
		}
	}

	/**
	 * Quantizes an axis to signed-byte steps, so local prediction uses the
	 * same values as the server.
	 *
	 * @return the value decoded from a clamped signed-byte pilot axis
	 */
	static float canonicalizePilotAxis(float value) {
		// Example: 0.5 becomes round(63.5) = 64, giving 64/127, about 0.504. A value of -0.5
		// becomes round(-63.5) = -63, about -0.496, because Math.round rounds halves upwards.
		// 1.0001 is clamped to 1 and gives exactly 1.
		float bounded = Math.max(-1.0F, Math.min(1.0F, value));
		return Math.round(bounded * 127.0F) / 127.0F;
	}

	private boolean hasFreshPilotInput(long gameTick) {
		// Input older than six ticks, or from a tick in the future after a time reset, is cleared
		// as a side effect, so later readers see neutral input.
		if (this.pilotInputTick == Long.MIN_VALUE || gameTick < this.pilotInputTick
				|| gameTick - this.pilotInputTick > PILOT_INPUT_TIMEOUT_TICKS) {
			clearPilotInput();
			return false;
		}
		return true;
	}

	/** Whether fresh pilot input has any horizontal movement. */
	public boolean hasPilotClimbDrive() {
		return hasFreshPilotInput(movementSimulationTime())
				&& (Math.abs(this.pilotStrafe) > 0.001F || Math.abs(this.pilotForward) > 0.001F);
	}

	/** Whether fresh pilot input holds jump. */
	public boolean isPilotWallStickRequested() {
		return hasFreshPilotInput(movementSimulationTime()) && this.pilotJump;
	}

	/** Records the last safe position if it is finite. */
	public void rememberSafePilotPosition(Vector3d position) {
		if (position == null || !Double.isFinite(position.field_72450_a)
				|| !Double.isFinite(position.field_72448_b)
				|| !Double.isFinite(position.field_72449_c)) {
			return;
		}
		this.lastSafeX = position.field_72450_a;
		this.lastSafeY = position.field_72448_b;
		this.lastSafeZ = position.field_72449_c;
		this.hasLastSafePosition = true;
	}

	/** Throttles fixed-shape navigation probes to motion, pose, reset, or a bounded heartbeat. */
	public boolean shouldValidateSafePilotPosition(long gameTick) {
		// Re-validation is due on the first sample, when time has gone backwards, on the ten-tick
		// heartbeat, after 0.25 blocks of motion, or on a pose change.
		Vector3d current = func_213303_ch();
		double dx = current.field_72450_a - this.lastSafeValidationX;
		double dy = current.field_72448_b - this.lastSafeValidationY;
		double dz = current.field_72449_c - this.lastSafeValidationZ;
		boolean firstSample = this.lastSafeValidationTick == Long.MIN_VALUE;
		boolean timeReset = !firstSample && gameTick < this.lastSafeValidationTick;
		boolean heartbeatDue = !firstSample && gameTick - this.lastSafeValidationTick
				>= SAFE_POSITION_MAX_RECHECK_INTERVAL_TICKS;
		// The first sample always counts as moved. Otherwise, for example, a 0.3-block step gives
		// 0.09, which is at least 0.0625 and triggers a check.
		boolean movedEnough = firstSample
				|| dx * dx + dy * dy + dz * dz >= SAFE_POSITION_RECHECK_DISTANCE_SQ;
		boolean poseChanged = this.lastSafeValidationPose != func_213283_Z();
		if (!firstSample && !timeReset && !heartbeatDue && !movedEnough && !poseChanged) {
			return false;
		}
		// Only a check that returns true records a new baseline, so small moves add up until they
		// pass the distance threshold.
		this.lastSafeValidationX = current.field_72450_a;
		this.lastSafeValidationY = current.field_72448_b;
		this.lastSafeValidationZ = current.field_72449_c;
		this.lastSafeValidationTick = gameTick;
		this.lastSafeValidationPose = func_213283_Z();
		return true;
	}

	@Nullable
	public Vector3d getLastSafePilotPosition() {
		// Returns a new vector each call, or null before any finite safe position has been
		// recorded.
		return this.hasLastSafePosition ? new Vector3d(this.lastSafeX, this.lastSafeY, this.lastSafeZ) : null;
	}

	@Override
	public EntitySize func_213305_a(Pose pose) {
		// The collision size depends only on the pose passed here, not on the type or stage.
		return SusanooNavigationBounds.size(pose);
	}

	private void refreshProfileSizeAndQueryRadius() {
		func_213323_x_();
		// Clearing the sample tick makes the next shouldValidateSafePilotPosition call count as a
		// first sample and return true after a resize.
		this.lastSafeValidationTick = Long.MIN_VALUE;
		this.lastSafeValidationPose = null;
		// Grow the world's entity query radius so lookups reach this stage's
		// large envelope.
		SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles.forStage(
				getSusanooType(), getLogicalStage());
		// Raises the world's maximum entity radius to what this stage's profile requires; without
		// a world or a profile nothing changes.
		if (this.field_70170_p != null && profile != null) {
			this.field_70170_p.increaseMaxEntityRadius(profile.getRequiredEntityQueryRadius());
		}
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles.forStage(
				getSusanooType(), getLogicalStage());
		if (profile == null) {
			return super.func_184177_bl();
		}
		// The upright box follows the body yaw. During flight it is combined with the
		// rotation-proof sphere envelope.
		AxisAlignedBB upright = calculateRenderBoundingBox(func_213303_ch(), this.field_70761_aq, profile);
		AxisAlignedBB bounds = isPerfectFlightActive()
				? upright.func_111270_a(calculateFlightRenderEnvelope(func_213303_ch(), profile))
				: upright;
		// Pad the render bounds while the owner has a sword equipped.
		PlayerEntity owner = getOwnerPlayer();
		if (SusanooWeaponEquipmentView.isSwordEquipped(owner)) {
			// Example: runtime scale 3 pads each side by 6 blocks; scale 0.5 still pads by the
			// 2-block minimum.
			bounds = bounds.func_186662_g(Math.max(2.0D, profile.getRuntimeScale() * 2.0D));
		}
		return bounds;
	}

	/**
	 * A sphere around the origin that contains the visible bounds in any
	 * flight orientation; {@link #calculateRenderBoundingBox} supplies the
	 * upright envelope.
	 */
	static AxisAlignedBB calculateFlightRenderEnvelope(Vector3d origin, SusanooPilotedRigProfile profile) {
		if (origin == null || profile == null) {
			throw new IllegalArgumentException("Perfect Susanoo flight render bounds require an origin/profile.");
		}
		// Each axis adds the absolute offset to the half extent, and the radius is that vector's
		// length. Width 4, height 10, depth 2 with a y offset of 5 give 2, 10 and 1, so the radius
		// is sqrt(105), about 10.25, and the box is a cube of that half size around the origin.
		double x = Math.abs(profile.getRuntimeVisibleBoundsOffsetX())
				+ profile.getRuntimeVisibleBoundsWidth() * 0.5D;
		double y = Math.abs(profile.getRuntimeVisibleBoundsOffsetY())
				+ profile.getRuntimeVisibleBoundsHeight() * 0.5D;
		double z = Math.abs(profile.getRuntimeVisibleBoundsOffsetZ())
				+ profile.getRuntimeVisibleBoundsDepth() * 0.5D;
		double radius = Math.sqrt(x * x + y * y + z * z);
		if (!Double.isFinite(radius) || radius <= 0.0D) {
			throw new IllegalArgumentException("Perfect Susanoo flight render radius must be finite/positive.");
		}
		return new AxisAlignedBB(origin.field_72450_a - radius, origin.field_72448_b - radius,
				origin.field_72449_c - radius, origin.field_72450_a + radius,
				origin.field_72448_b + radius, origin.field_72449_c + radius);
	}

	/** Rotates the profile's visible bounds by the body yaw around the origin. */
	static AxisAlignedBB calculateRenderBoundingBox(Vector3d origin, float bodyYaw,
			SusanooPilotedRigProfile profile) {
		if (origin == null || !Float.isFinite(bodyYaw) || profile == null) {
			throw new IllegalArgumentException("Susanoo render bounds require a finite profile pose.");
		}
		// Subtracting 180 aligns the profile's local axes with the body yaw before the rotation.
		double yaw = Math.toRadians(bodyYaw - 180.0F);
		double absoluteCos = Math.abs(Math.cos(yaw));
		double absoluteSin = Math.abs(Math.sin(yaw));
		double localHalfWidth = profile.getRuntimeVisibleBoundsWidth() * 0.5D;
		double localHalfDepth = profile.getRuntimeVisibleBoundsDepth() * 0.5D;
		// Standard extent of a rotated rectangle. At bodyYaw 180 the yaw is 0, so the halves stay
		// width/2 and depth/2. At bodyYaw 270 the yaw is 90 degrees, so width and depth swap.
		double halfWidth = absoluteCos * localHalfWidth + absoluteSin * localHalfDepth;
		double halfDepth = absoluteSin * localHalfWidth + absoluteCos * localHalfDepth;
		double halfHeight = profile.getRuntimeVisibleBoundsHeight() * 0.5D;
		double localOffsetX = profile.getRuntimeVisibleBoundsOffsetX();
		double localOffsetZ = profile.getRuntimeVisibleBoundsOffsetZ();
		// Rotates the local x/z offset. At a yaw of 90 degrees the centre moves to x = origin -
		// offsetZ and z = origin + offsetX, while y only adds the offset.
		double centerX = origin.field_72450_a + localOffsetX * Math.cos(yaw) - localOffsetZ * Math.sin(yaw);
		double centerY = origin.field_72448_b + profile.getRuntimeVisibleBoundsOffsetY();
		double centerZ = origin.field_72449_c + localOffsetX * Math.sin(yaw) + localOffsetZ * Math.cos(yaw);
		return new AxisAlignedBB(centerX - halfWidth, centerY - halfHeight, centerZ - halfDepth,
				centerX + halfWidth, centerY + halfHeight, centerZ + halfDepth);
	}

	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		// A type or stage change on either side resizes the entity and moves the zones at once.
		if (SUSANOO_TYPE.equals(key) || LOGICAL_STAGE.equals(key)) {
			// Type or stage changed: resize and move the zones.
			refreshProfileSizeAndQueryRadius();
			updateBodyHitboxes();
		}
		// When the fade starts, the client stops predicting movement.
		if (DISMISSAL_FADE_STATE.equals(key) && isDismissalFading()) {
			resetOwnerMovement();
		}
		// Any change of the flight flag ends local flight predictions. On the client, flight
		// turning off also cancels a pending start request.
		if (PERFECT_FLIGHT_ACTIVE.equals(key)) {
			this.localPerfectFlightEndPredicted = false;
			this.hasLocalFlightThrottle = false;
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K
					&& !isPerfectFlightSynchronizedActive()) {
				this.localPerfectFlightStartPending = false;
				this.localPerfectFlightStartRequestDeadline = Long.MIN_VALUE;
			}
		}
		// A new teleport revision arms a one-shot hard snap for the next position update in
		// func_180426_a.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& CONTROLLED_TELEPORT_REVISION.equals(key)) {
			int revision = this.field_70180_af.func_187225_a(CONTROLLED_TELEPORT_REVISION);
			if (revision != this.lastControlledTeleportRevision) {
				this.pendingControlledTeleportSnap = true;
				this.lastControlledTeleportRevision = revision;
			}
		}
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& PERFECT_FLIGHT_ORIENTATION.equals(key)) {
			PerfectSusanooFlightOrientation.Snapshot snapshot =
					PerfectSusanooFlightOrientation.readNetworkSnapshot(this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ORIENTATION));
			// Ignore invalid, repeated or out-of-order snapshots.
			if (!snapshot.isValid()
					|| (this.lastSynchronizedFlightOrientationRevision >= 0L
							&& snapshot.getRevision() <= this.lastSynchronizedFlightOrientationRevision)
					|| (this.lastSynchronizedFlightOrientationServerTick >= 0L
							&& snapshot.getServerGameTick() < this.lastSynchronizedFlightOrientationServerTick)) {
				return;
			}
			PerfectSusanooFlightOrientation synchronizedOrientation = snapshot.getOrientation();
			// While predicting active flight, the prediction is kept, and interpolation starts
			// from it.
			if (isPerfectFlightSynchronizedActive() && this.hasPredictedPerfectFlightOrientation) {
				// Keep the locally predicted orientation; interpolate from it.
				this.previousPerfectFlightOrientation = this.predictedPerfectFlightOrientation;
			} else {
				// No local prediction: adopt the server orientation.
				this.previousPerfectFlightOrientation = this.lastSynchronizedFlightOrientation;
				this.predictedPerfectFlightOrientation = synchronizedOrientation;
				this.hasPredictedPerfectFlightOrientation = false;
			}
			this.lastSynchronizedFlightOrientation = synchronizedOrientation;
			this.lastSynchronizedFlightOrientationRevision = snapshot.getRevision();
			this.lastSynchronizedFlightOrientationServerTick = snapshot.getServerGameTick();
			// Marks the interpolation tick, so getPreviousPerfectFlightOrientation returns the
			// stored start only during this tick.
			this.perfectFlightOrientationInterpolationGameTick = this.field_70170_p.func_82737_E();
			// A newer snapshot showing active flight overrides a predicted end.
			if (isPerfectFlightSynchronizedActive()) {
				this.localPerfectFlightEndPredicted = false;
			}
		}
	}

	@Override
	public void func_70071_h_() {
		// During the fade, motion is zeroed both before and after the superclass tick, so nothing
		// moves the proxy.
		if (isDismissalFading()) {
			// Hold still while fading; the server removes the proxy once the fade ends.
			func_213317_d(Vector3d.field_186680_a);
			this.func_189654_d(true);
			super.func_70071_h_();
			func_213317_d(Vector3d.field_186680_a);
			this.func_94061_f(true);
			// Removal happens only on the server, using whole ticks since the fade began.
			if (!this.field_70170_p.field_72995_K && getDismissalFadeElapsedTicks(0.0F) >= DISMISSAL_FADE_TICKS) {
				this.func_70106_y();
			}
			return;
		}
		SusanooPilotPerformantCompatibility.verifyProxy(this);
		// The predicting owner clears both interpolation counters each tick, so vanilla smoothing
		// does not fight the local prediction.
		if (isLocalOwnerAuthority()) {
			// The local owner predicts movement; drop vanilla position and head interpolation.
			this.field_70716_bi = 0;
			this.field_208002_br = 0;
		}
		// Runs before the flight upkeep step, so a confirmed ground launch is applied in the same
		// tick it arrives.
		applyPendingLocalPerfectFlightStart();
		// When upkeep is unpaid or the link breaks on the server, the rest of this tick is
		// skipped, including the superclass tick.
		if (!preparePerfectFlightServerTick()) {
			return;
		}
		super.func_70071_h_();
		this.func_94061_f(true);
		// Keep health full.
		this.func_70606_j(this.func_110138_aP());
		ChakraWaterWalkSystem.tickEntity(this);

		PlayerEntity owner = this.getOwnerPlayer();
		// Without a resolvable owner, all input and flight end and the pose returns to standing.
		if (owner == null) {
			clearPilotInput();
			if (!this.field_70170_p.field_72995_K) {
				stopPerfectFlight(null, false);
			}
			this.func_189654_d(false);
			this.func_226284_e_(false);
			this.func_213301_b(Pose.STANDING);
		}
		// Clients only keep the zones aligned. Owner checks and anchoring stay on the server.
		if (this.field_70170_p.field_72995_K) {
			updateBodyHitboxes();
			return;
		}
		if (!(owner instanceof ServerPlayerEntity)) {
			if (this.field_70173_aa > OWNER_RESOLUTION_GRACE_TICKS) {
				SusanooPilotLifecycle.removeOrphan(this);
			}
			return;
		}
		ServerPlayerEntity serverOwner = (ServerPlayerEntity) owner;
		// A resolved owner whose lifecycle link does not match this proxy removes it at once,
		// without the grace period.
		if (!SusanooPilotLifecycle.isValidLink(serverOwner, this)) {
			SusanooPilotLifecycle.removeOrphan(this);
			return;
		}

		// Mirror the pilot's sprint, then record the safe position and anchor the owner.
		func_70031_b(this.pilotSprinting);
		SusanooPilotLifecycle.updateLastSafePosition(serverOwner, this);
		SusanooPilotLifecycle.anchorPilot(serverOwner, this);
		updateBodyHitboxes();
	}

	public boolean isLocalOwnerAuthority() {
		// True only on a client that has accepted an authority snapshot while no fade runs.
		return this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& this.ownerMovementReady && !isDismissalFading();
	}

	private boolean isOwnerDrivenOnServer() {
		// True only on the server when the owner resolves as a ServerPlayerEntity with a valid
		// link. Movement then comes from owner reports instead of server physics.
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
			return false;
		}
		PlayerEntity owner = getOwnerPlayer();
		return owner instanceof ServerPlayerEntity && SusanooPilotLifecycle.isValidLink((ServerPlayerEntity) owner, this);
	}

	/**
	 * Drops client authority until the next snapshot, together with the frame, the last local
	 * position and the predicted throttle.
	 */
	private void resetOwnerMovement() {
		this.ownerMovementReady = false;
		this.movementFrame = null;
		this.lastLocalMovementPosition = null;
		this.hasLocalFlightThrottle = false;
	}

	public boolean canPredictLocalActionMovement() {
		return isLocalOwnerAuthority();
	}

	public boolean shouldSuppressLocalTrackerVelocity() {
		return isLocalOwnerAuthority();
	}

	private void applyPendingLocalPerfectFlightStart() {
		// Client-only. It waits for the server to report active flight with a start tick, and
		// gives up once the request deadline has passed.
		if (this.field_70170_p == null || !this.field_70170_p.field_72995_K || !this.localPerfectFlightStartPending) {
			return;
		}
		long now = this.field_70170_p.func_82737_E();
		if (now > this.localPerfectFlightStartRequestDeadline) {
			this.localPerfectFlightStartPending = false;
			this.localPerfectFlightStartRequestDeadline = Long.MIN_VALUE;
			return;
		}
		if (!isPerfectFlightSynchronizedActive() || getPerfectFlightStartGameTick() < 0L) {
			return;
		}
		// A confirmed ground launch gets the same launch motion the server applied. The local
		// prediction therefore takes off together with the server.
		if (isPerfectFlightGroundLaunch()) {
			PlayerEntity owner = getOwnerPlayer();
			if (owner != null) {
				func_213317_d(groundLaunchMotion(owner, getPerfectFlightMultiplier()));
				func_230245_c_(false);
				this.field_70160_al = true;
			}
		}
		this.localPerfectFlightStartPending = false;
		this.localPerfectFlightStartRequestDeadline = Long.MIN_VALUE;
	}

	/**
	 * Handles server position and rotation updates. A local authority only drops the interpolation
	 * steps, and a pending teleport snap places the proxy exactly with no interpolation.
	 */
	@Override
	public void func_180426_a(double x, double y, double z, float yaw, float pitch,
			int increments, boolean teleport) {
		// The predicting local owner ignores server position updates; only a
		// controlled teleport revision snaps other clients hard.
		if (isLocalOwnerAuthority()) {
			this.field_70716_bi = 0;
			return;
		}
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K && consumeControlledTeleportSnap()) {
			hardSnapToAuthoritativePosition(x, y, z);
			this.field_70177_z = yaw;
			this.field_70125_A = pitch;
			return;
		}
		super.func_180426_a(x, y, z, yaw, pitch, increments, teleport);
	}

	private boolean consumeControlledTeleportSnap() {
		// Reads and clears the flag, so one revision bump produces one hard snap.
		boolean pending = this.pendingControlledTeleportSnap;
		this.pendingControlledTeleportSnap = false;
		return pending;
	}

	/**
	 * Clears motion, fall distance and collision flags after a teleport.
	 */
	private void resetMovementForAuthoritativeTeleport() {
		// Zero motion plus cleared fall distance and collision flags.
		func_213293_j(0.0D, 0.0D, 0.0D);
		this.field_70143_R = 0.0F;
		this.field_70123_F = false;
		this.field_70124_G = false;
	}

	/**
	 * Sets the position, then writes the same x, y and z into all six previous-position fields, so
	 * nothing carries the old position into the next frame.
	 */
	private void hardSnapToAuthoritativePosition(double x, double y, double z) {
		this.field_70716_bi = 0;
		func_70107_b(x, y, z);
		this.field_70169_q = x;
		this.field_70167_r = y;
		this.field_70166_s = z;
		this.field_70142_S = x;
		this.field_70137_T = y;
		this.field_70136_U = z;
	}

	@Override
	public float func_70678_g(float partialTick) {
		// Mirror the owner's arm swing progress.
		PlayerEntity owner = this.getOwnerPlayer();
		LivingEntity source = owner == null ? this : owner;
		// Handles a swing wrapping from 1 back to 0. A previous value of 0.9 and a current value
		// of 0.1 give delta 0.2, so a partial tick of 0.5 yields 1.0.
		float delta = source.field_70733_aJ - source.field_70732_aI;
		if (delta < 0.0F) {
			delta += 1.0F;
		}
		return source.field_70732_aI + delta * partialTick;
	}

	@Override
	public void func_213352_e(Vector3d travelVector) {
		// Skipping here avoids moving the proxy twice in a tick on the predicting client.
		if (isLocalOwnerAuthority()) {
			// The local owner moves the proxy in completeLocalMovementTick.
			return;
		}
		// The simulation may write the movement frame's look onto the owner;
		// restore the owner's look afterwards.
		PlayerEntity pilot = getOwnerPlayer();
		float savedBodyYaw = pilot == null ? 0.0F : pilot.field_70177_z;
		float savedHeadYaw = pilot == null ? 0.0F : pilot.field_70759_as;
		float savedPitch = pilot == null ? 0.0F : pilot.field_70125_A;
		try {
			simulatePilotTravel(travelVector);
		} finally {
			if (pilot != null) {
				pilot.field_70177_z = savedBodyYaw;
				pilot.field_70759_as = savedHeadYaw;
				pilot.field_70125_A = savedPitch;
			}
		}
		// A server-simulated proxy is pushed out of tailed-beast anatomy after travel.
		// Owner-driven proxies are positioned by owner reports instead.
		if (!this.field_70170_p.field_72995_K && !isOwnerDrivenOnServer()) {
			separateFromTailedBeastAnatomy();
		}
	}

	private void separateFromTailedBeastAnatomy() {
		if (!hasActiveBodyHitboxes()) {
			return;
		}
		// Refresh the zones at the current position before computing the push.
		updateBodyHitboxes();
		Vector3d push = TailedBeastRaidSusanooSeparation.push(this, getLogicalStage());
		if (push == null) {
			return;
		}
		func_213315_a(MoverType.SHULKER, push);
		updateBodyHitboxes();
	}

	public void completeLocalMovementTick() {
		// Runs only for the local authority and only once a frame has arrived.
		if (!isLocalOwnerAuthority() || this.movementFrame == null) {
			return;
		}
		Vector3d start = this.lastLocalMovementPosition == null
				? func_213303_ch() : this.lastLocalMovementPosition;
		PlayerEntity owner = getOwnerPlayer();
		float savedBodyYaw = owner == null ? 0.0F : owner.field_70177_z;
		float savedHeadYaw = owner == null ? 0.0F : owner.field_70759_as;
		float savedPitch = owner == null ? 0.0F : owner.field_70125_A;
		try {
			// A zero travel vector is used because the movement comes from the stored pilot input,
			// not from vanilla travel input.
			simulatePilotTravel(Vector3d.field_186680_a);
		} finally {
			if (owner != null) {
				owner.field_70177_z = savedBodyYaw;
				owner.field_70759_as = savedHeadYaw;
				owner.field_70125_A = savedPitch;
			}
		}
		separateFromTailedBeastAnatomy();
		// Setting both previous-position sets to the start of this step makes rendering
		// interpolate from the last predicted position to the new one.
		this.field_70169_q = this.field_70142_S = start.field_72450_a;
		this.field_70167_r = this.field_70137_T = start.field_72448_b;
		this.field_70166_s = this.field_70136_U = start.field_72449_c;
		this.lastLocalMovementPosition = func_213303_ch();
		refreshLocalPredictedLook();
		updateBodyHitboxes();
	}

	private void simulatePilotTravel(Vector3d travelVector) {
		// Apply the movement frame's look to the owner before simulating.
		if (this.movementFrame != null) {
			PlayerEntity pilot = getOwnerPlayer();
			if (pilot != null) {
				pilot.field_70177_z = this.movementFrame.yaw;
				pilot.field_70759_as = this.movementFrame.yaw;
				pilot.field_70125_A = this.movementFrame.pitch;
			}
		}
		if (isDismissalFading()) {
			func_213317_d(Vector3d.field_186680_a);
			return;
		}
		PlayerEntity owner = getOwnerPlayer();
		boolean freshInput = hasFreshPilotInput(movementSimulationTime());

		// Movement is driven by the pilot only while the proxy is alive and an owner resolves;
		// otherwise plain travel with gravity runs.
		if (func_70089_S() && owner != null) {
			boolean perfectFlightMovement = isPerfectFlightActive();
			if (perfectFlightMovement) {
				PerfectSusanooFlightOrientation orientation = getPerfectFlightOrientation();
				// An owner-driven server uses the owner's look and the bank from the last report,
				// and publishes them without changing the bank.
				if (isOwnerDrivenOnServer()) {
					orientation = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
							owner.field_70177_z, owner.field_70125_A, this.perfectFlightBankDegrees);
					setSynchronizedPerfectFlightOrientation(orientation);
				} else if (!this.field_70170_p.field_72995_K || this.hasPredictedPerfectFlightOrientation
						|| freshInput) {
					// Strafe input banks the flight frame; the rest follows the owner's look.
					this.perfectFlightBankDegrees = PerfectSusanooFlightMath.nextBankDegrees(
							this.perfectFlightBankDegrees, freshInput ? this.pilotStrafe : 0.0F);
					orientation = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
							owner.field_70177_z, owner.field_70125_A, this.perfectFlightBankDegrees);
					if (this.field_70170_p.field_72995_K) {
						// Predict the orientation and throttle the server will compute.
						setPerfectFlightOrientationForPrediction(orientation);
						// Predicts the same throttle step and multiplier that
						// preparePerfectFlightServerTick computes. A start tick of -1 only makes
						// the elapsed count larger, and it is never negative.
						long elapsedTicks = Math.max(0L, movementSimulationTime()
								- getPerfectFlightStartGameTick());
						double predictedThrottle = PerfectSusanooFlightMath.adjustBaseThrottleForFlightTick(
								getPerfectFlightBaseThrottle(), freshInput ? this.pilotForward : 0.0F, elapsedTicks);
						this.localFlightThrottle = (float) predictedThrottle;
						this.localFlightMultiplier = (float) PerfectSusanooFlightMath.effectiveSpeedMultiplier(
								predictedThrottle, isPerfectFlightGroundLaunch(), elapsedTicks);
						this.hasLocalFlightThrottle = true;
					} else {
						setSynchronizedPerfectFlightOrientation(orientation);
					}
				}
				// While flying the proxy takes the owner's full look.
				applyPerfectFlightLook(owner);
			} else {
				// On the ground the bank is reset, the body follows the owner's body yaw, and the
				// pitch stays level.
				this.perfectFlightBankDegrees = 0.0D;
				this.field_70177_z = owner.field_70177_z;
				this.field_70761_aq = owner.field_70761_aq;
				this.field_70759_as = this.field_70761_aq;
				this.field_70125_A = 0.0F;
			}

			// Without fresh input the client does not guess movement.
			if (this.field_70170_p.field_72995_K && !freshInput) {
				if (!perfectFlightMovement) {
					func_233629_a_(this, false);
				}
				return;
			}

			// An owner-driven server has already been positioned by acceptOwnerMovement, so
			// running physics here would move it twice.
			if (isOwnerDrivenOnServer()) {
				// The owner's movement reports already position the proxy.
				return;
			}

			boolean crouching = !perfectFlightMovement && freshInput && this.pilotCrouching;
			// Crouching is kept while the standing box would not fit at the current position, even
			// if the pilot has released crouch.
			if (!crouching && this.func_213283_Z() == Pose.CROUCHING && !this.canUseStandingCollision()) {
				crouching = true;
			}
			this.func_226284_e_(crouching);
			this.func_213301_b(perfectFlightMovement ? Pose.FALL_FLYING
					: crouching ? Pose.CROUCHING : Pose.STANDING);

			// Creative-style flight applies only outside Perfect flight and only when both owner
			// ability flags are set.
			boolean pilotFlying = !perfectFlightMovement && owner.field_71075_bZ.field_75101_c
					&& owner.field_71075_bZ.field_75100_b;
			double movementControlScale = MovementSlowCoordinator.getAppliedMovementScale(owner);
			boolean jumping = freshInput && this.pilotJump;
			// The probe's ground contact also marks the proxy as on the ground, so vanilla travel
			// applies ground friction.
			boolean playerStyleGrounded = hasPlayerStyleGroundContact();
			if (!perfectFlightMovement && playerStyleGrounded && !this.func_233570_aj_()) {
				this.func_230245_c_(true);
			}

			// Jumping needs a rising edge, ground contact and no creative flight. A Jump Boost
			// amplifier of 1 gives 0.47 + 0.2 = 0.67 upward velocity.
			if (!perfectFlightMovement && !pilotFlying && jumping && !this.previousPilotJump && playerStyleGrounded) {
				double jumpVelocity = 0.47D;
				EffectInstance jumpBoost = owner.func_70660_b(Effects.field_76430_j);
				if (jumpBoost != null) {
					jumpVelocity += 0.1D * (jumpBoost.func_76458_c() + 1);
				}
				Vector3d motion = this.func_213322_ci();
				double motionX = motion.field_72450_a;
				double motionZ = motion.field_72449_c;
				// A sprint jump adds 0.2 times the movement scale along the facing, as a player's
				// sprint jump does.
				if (this.pilotSprinting) {
					float yawRadians = this.field_70177_z * 0.017453292F;
					motionX -= Math.sin(yawRadians) * 0.2D * movementControlScale;
					motionZ += Math.cos(yawRadians) * 0.2D * movementControlScale;
				}
				this.func_213293_j(motionX, jumpVelocity, motionZ);
				this.field_70160_al = true;
				ForgeHooks.onLivingJump(this);
			}

			// Stage 5 moves a little faster than the other stages.
			double movementMultiplier = getLogicalStage() == 5 ? 1.21D : MOVEMENT_MULTIPLIER;
			// Example: an owner speed of 0.1 at stage 5 gives 0.121 before the sprint adjustment.
			float movementSpeed = (float) (owner.func_233637_b_(Attributes.field_233821_d_) * movementMultiplier);
			AttributeModifier sprintModifier = owner.func_110148_a(Attributes.field_233821_d_)
					.func_111127_a(OWNER_SPRINT_MODIFIER);
			movementSpeed = (float) SusanooPilotMovementParameters.sprintSpeed(movementSpeed,
					sprintModifier == null ? 0.0D : sprintModifier.func_111164_d(),
					freshInput && this.pilotSprinting);
			this.func_70659_e(movementSpeed);
			this.func_70031_b(freshInput && this.pilotSprinting);
			this.func_189654_d(pilotFlying);

			float strafe = freshInput ? this.pilotStrafe : 0.0F;
			float forward = freshInput ? this.pilotForward : 0.0F;
			if (perfectFlightMovement) {
				// Flight turns off gravity, crouching and creative flight. The elytra pose then
				// drives vanilla travel.
				this.func_189654_d(false);
				this.func_226284_e_(false);
				this.func_213301_b(Pose.FALL_FLYING);
				travelEnhancedElytraFlight();
				this.previousPilotJump = false;
				// Touching ground, or any of func_70090_H, func_180799_ab and func_70617_f_, ends
				// flight. The client only predicts the end and stands, while the server stops
				// flight and syncs the HUD.
				if (this.func_233570_aj_() || this.func_70090_H() || this.func_180799_ab()
						|| this.func_70617_f_()) {
					if (this.field_70170_p.field_72995_K) {
						this.localPerfectFlightEndPredicted = true;
						this.func_213301_b(Pose.STANDING);
					} else {
						stopPerfectFlight(owner, true);
					}
				}
			} else if (pilotFlying) {
				// The air control value is replaced only for this travel call and restored
				// afterwards.
				float restoredAirControl = this.field_70747_aH;
				float flySpeed = owner.field_71075_bZ.func_75093_a();
				this.field_70747_aH = (float) (flySpeed * (pilotSprinting ? 2.0F : 1.0F)
						* movementMultiplier * movementControlScale);
				// Jump gives +1 and crouch gives -1. With fly speed 0.05, multiplier 1.15, scale 1
				// and jump held, 0.1725 is added, and after travel the vertical motion is set to
				// 0.6 of that, 0.1035.
				int verticalIntent = (jumping ? 1 : 0) - (crouching ? 1 : 0);
				// Cap carried momentum before adding this tick's flight input.
				Vector3d beforeFlight = PerfectSusanooFlightMath.capCreativeFlightMomentum(this.func_213322_ci(),
						flySpeed, movementMultiplier, pilotSprinting, movementControlScale);
				// Jump rises and crouch descends, like creative flight.
				double controlledY = beforeFlight.field_72448_b
						+ verticalIntent * flySpeed * 3.0D * movementMultiplier * movementControlScale;
				func_213293_j(beforeFlight.field_72450_a, controlledY, beforeFlight.field_72449_c);
				super.func_213352_e(new Vector3d(strafe, 0.0D, forward));
				// Damp vertical motion like vanilla creative flight.
				Vector3d afterFlight = this.func_213322_ci();
				func_213293_j(afterFlight.field_72450_a, controlledY * 0.6D,
						afterFlight.field_72449_c);
				this.field_70747_aH = restoredAirControl;
				this.previousPilotJump = false;
				this.field_70143_R = 0.0F;
			} else {
				// Player-like air control; horizontal momentum is capped only while airborne.
				double airControl = (pilotSprinting ? 0.026D : 0.02D) * movementMultiplier;
				this.field_70747_aH = (float) (airControl * movementControlScale);
				if (!playerStyleGrounded) {
					this.func_213317_d(PerfectSusanooFlightMath.capHorizontalAirMomentum(
							this.func_213322_ci(), airControl, movementControlScale));
				}
				super.func_213352_e(new Vector3d(strafe, travelVector.field_72448_b, forward));
				// Grip is applied only on solid ground, not in water, lava or while func_70617_f_
				// holds.
				if (this.func_233570_aj_() && !this.func_70090_H() && !this.func_180799_ab()
						&& !this.func_70617_f_()) {
					this.func_213317_d(SusanooPilotGroundControl.applyGrip(
							this.func_213322_ci(), strafe, forward, this.field_70177_z));
				}
				// The flag stays true only if the proxy is still grounded after travel. Holding
				// jump under a ceiling does not jump again, while holding it through a landing
				// starts a new jump.
				this.previousPilotJump = jumping && this.func_233570_aj_();
			}
		} else {
			// Without a live proxy and owner, gravity is restored and vanilla travel runs
			// unchanged.
			this.func_189654_d(false);
			super.func_213352_e(travelVector);
		}
	}

	/** Exposes the server-controlled revision for authoritative coordinate snaps. */
	public int getControlledTeleportRevision() {
		return this.field_70180_af.func_187225_a(CONTROLLED_TELEPORT_REVISION);
	}

	private long movementSimulationTime() {
		// All freshness and flight timing uses the world's game time on the side running the code.
		return this.field_70170_p.func_82737_E();
	}

	/** Applies a pilot movement frame; on the server its look is also copied onto the owner. */
	public void acceptMovementFrame(SusanooMovementFrame frame) {
		this.movementFrame = frame;
		// On the server the frame's look is copied onto the owner too, so server code that reads
		// the owner's look sees the pilot's view.
		if (!this.field_70170_p.field_72995_K) {
			PlayerEntity owner = getOwnerPlayer();
			if (owner != null) {
				owner.field_70177_z = frame.yaw;
				owner.field_70759_as = frame.yaw;
				owner.field_70125_A = frame.pitch;
			}
		}
		// The input is stamped with the local game time, not a sent tick, so freshness is measured
		// on the receiving side.
		acceptPilotInput(frame.strafe, frame.forward, frame.jump, frame.crouch, frame.sprint,
				frame.toggle, movementSimulationTime(), frame.sequence);
	}

	/** Moves the proxy by a locally predicted action displacement. */
	public void applyPredictedActionDisplacement(MoverType type, Vector3d value) {
		// Only the predicting client applies action displacements here. Elsewhere the call does
		// nothing.
		if (!isLocalOwnerAuthority()) {
			return;
		}
		func_213315_a(type, value);
		updateBodyHitboxes();
	}

	public SusanooMovementState captureMovementAuthority() {
		// Builds a state from the current synced stage and teleport revision. Simulation tick -1
		// marks it as not tied to a simulation step.
		return captureMovementState(getLogicalStage(), getControlledTeleportRevision(), -1L);
	}

	/** Captures the current owner-driven movement state. */
	public SusanooMovementState captureOwnerMovementReport() {
		// Uses the stage and revision of the last accepted snapshot, so the server can match the
		// report against its own revision.
		return captureMovementState(this.ownerMovementStage, this.ownerMovementRevision, -1L);
	}

	private SusanooMovementState captureMovementState(int stage, int revision, long simulationTick) {
		PlayerEntity owner = getOwnerPlayer();
		Vector3d motion = func_213322_ci();
		Vector3d velocity = new Vector3d(
				MathHelper.func_151237_a(motion.field_72450_a, -OWNER_MOVE_MAX_VELOCITY, OWNER_MOVE_MAX_VELOCITY),
				MathHelper.func_151237_a(motion.field_72448_b, -OWNER_MOVE_MAX_VELOCITY, OWNER_MOVE_MAX_VELOCITY),
				MathHelper.func_151237_a(motion.field_72449_c, -OWNER_MOVE_MAX_VELOCITY, OWNER_MOVE_MAX_VELOCITY));
		// The flight flag is reported only for stage 5. The look comes from the frame if there is
		// one, else from the owner, else from the proxy's own yaw with pitch 0.
		boolean flight = isPerfectFlightActive() && stage == 5;
		int sequence = this.movementFrame == null
				? 0 : this.movementFrame.sequence;
		return new SusanooMovementState(func_145782_y(), func_110124_au(), stage,
				Math.max(0, revision), sequence, Math.max(0L, this.field_70170_p.func_82737_E()), simulationTick,
				func_213303_ch(), velocity, this.movementFrame != null ? this.movementFrame.yaw
						: owner == null ? this.field_70177_z : owner.field_70177_z,
				this.movementFrame != null ? this.movementFrame.pitch
						: owner == null ? 0.0F : owner.field_70125_A,
				this.field_70761_aq, func_233570_aj_(), this.field_70123_F, this.field_70124_G,
				func_213283_Z() == Pose.CROUCHING, this.previousPilotJump, func_189652_ae(),
				flight, flight && isPerfectFlightGroundLaunch(), Math.max(0L, getPerfectFlightStartGameTick()),
				(float) getPerfectFlightBaseThrottle(), (float) getPerfectFlightMultiplier(),
				MathHelper.func_151237_a(this.perfectFlightBankDegrees, -30.0D, 30.0D));
	}

	public boolean applyOwnerAuthoritySnapshot(SusanooMovementState state) {
		// Client-only, and never during a fade.
		if (this.field_70170_p == null || !this.field_70170_p.field_72995_K || isDismissalFading()) {
			return false;
		}
		// Same revision while already ready: only the stage is updated and no snap happens, so
		// normal server echoes never overwrite the prediction.
		if (this.ownerMovementReady && state.teleportRevision == this.ownerMovementRevision) {
			this.ownerMovementStage = state.stage;
			return false;
		}
		// A new revision, for example 4 after 3, or the first snapshot, restores the full state
		// and starts local authority.
		restoreMovementAuthority(state);
		this.ownerMovementStage = state.stage;
		this.ownerMovementRevision = state.teleportRevision;
		this.ownerMovementReady = true;
		this.lastLocalMovementPosition = func_213303_ch();
		refreshLocalPredictedLook();
		updateBodyHitboxes();
		return true;
	}

	private void restoreMovementAuthority(SusanooMovementState state) {
		// Every restored field comes from the snapshot. All local flight predictions are cleared,
		// and the throttle, multiplier and bank taken from it become the new prediction base.
		hardSnapToAuthoritativePosition(state.position.field_72450_a, state.position.field_72448_b,
				state.position.field_72449_c);
		this.field_208002_br = 0;
		func_213317_d(state.velocity);
		func_230245_c_(state.onGround);
		this.field_70123_F = state.horizontalCollision;
		this.field_70124_G = state.verticalCollision;
		this.field_70143_R = 0.0F;
		this.previousPilotJump = state.previousJump;
		func_226284_e_(state.crouching);
		func_189654_d(state.noGravity);
		// Take the authoritative body yaw before the next prediction reads it.
		this.field_70761_aq = state.bodyYaw;
		func_213301_b(state.flight ? Pose.FALL_FLYING : state.crouching ? Pose.CROUCHING : Pose.STANDING);
		this.localPerfectFlightEndPredicted = false;
		this.localPerfectFlightStartPending = false;
		this.localPerfectFlightStartRequestDeadline = Long.MIN_VALUE;
		this.localFlightThrottle = state.throttle;
		this.localFlightMultiplier = state.multiplier;
		this.hasLocalFlightThrottle = state.flight;
		this.perfectFlightBankDegrees = state.bank;
		this.hasPredictedPerfectFlightOrientation = false;
		this.pendingControlledTeleportSnap = false;
	}

	public boolean acceptOwnerMovement(SusanooMovementFrame frame,
			SusanooMovementState report) {
		// Reports that do not apply (client, removed, fading, not owner-driven) are reported as
		// handled. Only an actual rejection returns false.
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K
				|| this.field_70128_L || isDismissalFading() || !isOwnerDrivenOnServer()) {
			return true;
		}
		acceptMovementFrame(frame);
		// Reject reports that move farther than the elapsed ticks allow.
		long now = this.field_70170_p.func_82737_E();
		// The first report gets one tick of allowance. Later ones get now - last + 1, clamped to 1
		// through 5, so a gap from tick 100 to tick 102 allows 3 ticks, 30 blocks.
		long elapsed = this.lastOwnerMoveTick == Long.MIN_VALUE
				? 1L : Math.max(1L, Math.min(OWNER_MOVE_MAX_ELAPSED_TICKS, now - this.lastOwnerMoveTick + 1L));
		// A rejected report leaves lastOwnerMoveTick unchanged, so the next report's allowance
		// grows with the elapsed ticks, up to five.
		if (!isPlausibleOwnerDisplacement(func_213303_ch(), report.position, elapsed)) {
			return false;
		}
		// A report flying while the server's flight is off is handled as ground movement.
		boolean flight = report.flight && isPerfectFlightActive();
		Pose pose = flight ? Pose.FALL_FLYING
				: report.crouching ? Pose.CROUCHING : Pose.STANDING;
		AxisAlignedBB destination = SusanooNavigationBounds.at(report.position, pose)
				.func_186664_h(GROUND_CONTACT_HORIZONTAL_INSET);
		// Refuse moving into blocks unless the current position is already blocked.
		if (!this.field_70170_p.func_226665_a__(this, destination)
				&& this.field_70170_p.func_226665_a__(this, func_174813_aQ()
						.func_186664_h(GROUND_CONTACT_HORIZONTAL_INSET))) {
			return false;
		}
		this.lastOwnerMoveTick = now;
		func_213301_b(pose);
		func_226284_e_(pose == Pose.CROUCHING);
		func_70107_b(report.position.field_72450_a, report.position.field_72448_b,
				report.position.field_72449_c);
		func_213317_d(report.velocity);
		func_230245_c_(report.onGround);
		this.field_70123_F = report.horizontalCollision;
		this.field_70124_G = report.verticalCollision;
		this.previousPilotJump = report.previousJump;
		// Flight keeps gravity enabled, so a reported no-gravity flag applies only outside flight.
		func_189654_d(report.noGravity && !flight);
		this.field_70143_R = 0.0F;
		if (flight) {
			this.perfectFlightBankDegrees = MathHelper.func_151237_a(report.bank, -30.0D, 30.0D);
		}
		PlayerEntity owner = getOwnerPlayer();
		if (owner instanceof ServerPlayerEntity) {
			// The owner is re-anchored to the proxy's new position right after the report is
			// applied.
			SusanooPilotLifecycle.anchorPilot((ServerPlayerEntity) owner, this);
		}
		updateBodyHitboxes();
		return true;
	}

	static boolean isPlausibleOwnerDisplacement(Vector3d current, Vector3d reported, long elapsedTicks) {
		if (current == null || reported == null || !Double.isFinite(reported.field_72450_a)
				|| !Double.isFinite(reported.field_72448_b) || !Double.isFinite(reported.field_72449_c)) {
			return false;
		}
		// Example: elapsed 0 counts as 1, allowing 10 blocks. Elapsed 9 is capped at 5, allowing
		// 50 blocks. A 12-block step in one tick gives 144, which exceeds 100 and is rejected.
		double limit = OWNER_MOVE_MAX_BLOCKS_PER_TICK * Math.max(1L, Math.min(OWNER_MOVE_MAX_ELAPSED_TICKS, elapsedTicks));
		return current.func_72436_e(reported) <= limit * limit;
	}

	/**
	 * Server-only: clears motion and bumps the controlled teleport revision so
	 * the predicting owner adopts the server's state.
	 */
	public void forceOwnerResync() {
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
			return;
		}
		resetMovementForAuthoritativeTeleport();
		// Without a last move tick, the first report after the resync gets only a one-tick
		// allowance.
		this.lastOwnerMoveTick = Long.MIN_VALUE;
		int revision = this.field_70180_af.func_187225_a(CONTROLLED_TELEPORT_REVISION);
		this.field_70180_af.func_187227_b(CONTROLLED_TELEPORT_REVISION,
				revision == Integer.MAX_VALUE ? 1 : revision + 1);
	}

	private void refreshLocalPredictedLook() {
		if (!isLocalOwnerAuthority()) {
			return;
		}
		PlayerEntity owner = getOwnerPlayer();
		if (owner == null) {
			return;
		}
		// In flight the proxy takes the owner's full look, and a fresh predicted orientation is
		// built from it with the current bank.
		if (isPerfectFlightActive()) {
			applyPerfectFlightLook(owner);
			this.predictedPerfectFlightOrientation = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
					owner.field_70177_z, owner.field_70125_A, this.perfectFlightBankDegrees);
			this.hasPredictedPerfectFlightOrientation = true;
		} else {
			this.field_70177_z = owner.field_70177_z;
			this.field_70761_aq = owner.field_70761_aq;
			this.field_70759_as = this.field_70761_aq;
			this.field_70125_A = 0.0F;
		}
	}

	/**
	 * Re-anchors the owner on the server and refreshes the body zones.
	 */
	public void refreshAuthoritativePose() {
		PlayerEntity owner = getOwnerPlayer();
		if (owner instanceof ServerPlayerEntity) {
			SusanooPilotLifecycle.anchorPilot((ServerPlayerEntity) owner, this);
		}
		updateBodyHitboxes();
	}

	@Override
	public void func_213315_a(MoverType type, Vector3d movement) {
		// Only self-driven flight moves are capped; pushes such as the shulker-type separation
		// pass through unchanged.
		if (type == MoverType.SELF && isPerfectFlightActive()) {
			// Cap flight movement to the flight multiplier and the owner's movement scale.
			double movementControlScale = MovementSlowCoordinator.getAppliedMovementScale(getOwnerPlayer());
			Vector3d controlled = PerfectSusanooFlightMath.capVelocityForMovementScale(
					movement, getPerfectFlightMultiplier(), movementControlScale);
			// The cap returns a different object only when it changes the move. The motion is then
			// replaced as well, so the velocity matches the capped step.
			if (controlled != movement) {
				func_213317_d(controlled);
			}
			super.func_213315_a(type, controlled);
			return;
		}
		super.func_213315_a(type, movement);
	}

	private void travelEnhancedElytraFlight() {
		double movementControlScale = MovementSlowCoordinator.getAppliedMovementScale(getOwnerPlayer());
		// Thrust follows the current orientation's forward vector, scaled by the flight multiplier
		// and the owner's movement scale.
		func_213317_d(PerfectSusanooFlightMath.applyElytraThrust(func_213322_ci(),
				getPerfectFlightOrientation().forward(), getPerfectFlightMultiplier(), movementControlScale));
		// Vanilla travel with a zero input vector, after applying this thrust.
		super.func_213352_e(Vector3d.field_186680_a);
		// Fall distance is cleared every flight tick, so landing after flight does not count the
		// descent.
		this.field_70143_R = 0.0F;
	}

	@Override
	public boolean func_184613_cA() {
		// Reports true whenever flight is active, in addition to the superclass result.
		return isPerfectFlightActive() || super.func_184613_cA();
	}

	/**
	 * Whether flight is active. On the client a locally predicted end hides
	 * flight before the server confirms it.
	 */
	public boolean isPerfectFlightActive() {
		return isPerfectFlightSynchronizedActive()
				&& (this.field_70170_p == null || !this.field_70170_p.field_72995_K
						|| !this.localPerfectFlightEndPredicted);
	}

	private boolean isPerfectFlightSynchronizedActive() {
		return this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ACTIVE);
	}

	public PerfectSusanooFlightOrientation getPerfectFlightOrientation() {
		// Client order: an active prediction first, then the last accepted snapshot, then the raw
		// synced parameter. The server always decodes the parameter.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& this.hasPredictedPerfectFlightOrientation && isPerfectFlightActive()) {
			return this.predictedPerfectFlightOrientation;
		}
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& this.lastSynchronizedFlightOrientationRevision >= 0L) {
			return this.lastSynchronizedFlightOrientation;
		}
		return PerfectSusanooFlightOrientation.readNetworkSnapshot(this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ORIENTATION))
				.getOrientation();
	}

	public PerfectSusanooFlightOrientation getPreviousPerfectFlightOrientation() {
		// Outside the tick in which it was set, the previous orientation equals the current one,
		// so the slerp holds still instead of replaying an old turn.
		return this.field_70170_p == null
				|| this.field_70170_p.func_82737_E() != this.perfectFlightOrientationInterpolationGameTick
				? getPerfectFlightOrientation() : this.previousPerfectFlightOrientation;
	}

	/** Interpolates the flight orientation for rendering. */
	public PerfectSusanooFlightOrientation getInterpolatedPerfectFlightOrientation(float partialTicks) {
		if (!Float.isFinite(partialTicks)) {
			throw new IllegalArgumentException("Perfect Susanoo orientation partial ticks must be finite.");
		}
		// The predicting owner renders its prediction directly with no blend, which keeps
		// input-to-view delay at zero.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& this.hasPredictedPerfectFlightOrientation && isPerfectFlightActive()) {
			return this.predictedPerfectFlightOrientation;
		}
		// partialTicks is clamped to 0 through 1 before the slerp.
		return getPreviousPerfectFlightOrientation().slerp(getPerfectFlightOrientation(),
				MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F));
	}

	public long getPerfectFlightOrientationRevision() {
		// Clients return the last accepted values, -1 before any snapshot; the server decodes the
		// synced parameter.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			return this.lastSynchronizedFlightOrientationRevision;
		}
		return PerfectSusanooFlightOrientation.readNetworkSnapshot(this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ORIENTATION)).getRevision();
	}

	public long getPerfectFlightOrientationServerTick() {
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			return this.lastSynchronizedFlightOrientationServerTick;
		}
		return PerfectSusanooFlightOrientation.readNetworkSnapshot(this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ORIENTATION)).getServerGameTick();
	}

	/** Client-only: sets the locally predicted flight orientation. */
	public void setPerfectFlightOrientationForPrediction(PerfectSusanooFlightOrientation orientation) {
		if (orientation == null || this.field_70170_p == null || !this.field_70170_p.field_72995_K) {
			throw new IllegalStateException("Perfect Susanoo prediction orientation is client-only.");
		}
		// The current orientation becomes the interpolation start, and the bank is derived from
		// the new orientation so later strafe steps continue from it.
		this.previousPerfectFlightOrientation = getPerfectFlightOrientation();
		this.predictedPerfectFlightOrientation = orientation;
		PlayerEntity owner = getOwnerPlayer();
		float fallbackYaw = owner == null ? this.field_70177_z : owner.field_70177_z;
		this.perfectFlightBankDegrees = orientation.minecraftBankDegrees(fallbackYaw);
		this.hasPredictedPerfectFlightOrientation = true;
		this.perfectFlightOrientationInterpolationGameTick = this.field_70170_p.func_82737_E();
	}

	/**
	 * Publishes a new orientation revision only when the orientation actually
	 * changed during active flight.
	 */
	private void setSynchronizedPerfectFlightOrientation(PerfectSusanooFlightOrientation orientation) {
		if (orientation == null) {
			throw new IllegalArgumentException("Perfect Susanoo flight orientation is required.");
		}
		PerfectSusanooFlightOrientation.Snapshot synchronizedSnapshot =
				PerfectSusanooFlightOrientation.readNetworkSnapshot(
						this.field_70180_af.func_187225_a(PERFECT_FLIGHT_ORIENTATION));
		// Skipped only when flight is synced active, the stored snapshot is valid with a server
		// tick, and the angle differs by at most the epsilon. While flight is off every call
		// publishes, which lets stopPerfectFlight reset to identity.
		if (isPerfectFlightSynchronizedActive() && synchronizedSnapshot.isValid()
				&& synchronizedSnapshot.getServerGameTick() >= 0L
				&& synchronizedSnapshot.getOrientation().angularDistanceDegrees(
						orientation) <= PERFECT_FLIGHT_ORIENTATION_SYNC_EPSILON_DEGREES) {
			return;
		}
		this.previousPerfectFlightOrientation = getPerfectFlightOrientation();
		this.lastSynchronizedFlightOrientation = orientation;
		// The revision saturates at Long.MAX_VALUE instead of overflowing into negative values
		// that clients would reject.
		if (this.perfectFlightOrientationRevision < Long.MAX_VALUE) {
			this.perfectFlightOrientationRevision += 1L;
		}
		long serverTick = this.field_70170_p == null ? -1L : this.field_70170_p.func_82737_E();
		this.lastSynchronizedFlightOrientationRevision = this.perfectFlightOrientationRevision;
		this.lastSynchronizedFlightOrientationServerTick = serverTick;
		this.perfectFlightOrientationInterpolationGameTick = serverTick;
		this.field_70180_af.func_187227_b(PERFECT_FLIGHT_ORIENTATION,
				orientation.toNetworkSnapshot(this.perfectFlightOrientationRevision, serverTick));
	}

	private void setTrackedFlightFloatIfChanged(DataParameter<Float> key, float value) {
		// Compares bit patterns so only real changes are written. Two NaNs count as equal, while
		// 0.0 and -0.0 count as different.
		if (Float.floatToIntBits(this.field_70180_af.func_187225_a(key)) != Float.floatToIntBits(value)) {
			this.field_70180_af.func_187227_b(key, value);
		}
	}

	private void applyPerfectFlightLook(PlayerEntity owner) {
		this.field_70177_z = owner.field_70177_z;
		// The body yaw takes the owner's look yaw rather than its body yaw, so the flying body
		// faces where the owner looks.
		this.field_70761_aq = owner.field_70177_z;
		this.field_70759_as = owner.field_70759_as;
		this.field_70125_A = owner.field_70125_A;
	}

	public double getPerfectFlightMultiplier() {
		// A non-finite value reads as 1. Others are clamped to 1 through 3, so 3.7 reads as 3 and
		// 0.5 as 1.
		float value = isLocalOwnerAuthority() && this.hasLocalFlightThrottle
				? this.localFlightMultiplier : this.field_70180_af.func_187225_a(PERFECT_FLIGHT_MULTIPLIER);
		if (!Float.isFinite(value)) {
			return 1.0D;
		}
		return Math.max(1.0D, Math.min(3.0D, value));
	}

	public double getPerfectFlightBaseThrottle() {
		// Same source choice and clamping as getPerfectFlightMultiplier.
		float value = isLocalOwnerAuthority() && this.hasLocalFlightThrottle
				? this.localFlightThrottle : this.field_70180_af.func_187225_a(PERFECT_FLIGHT_BASE_THROTTLE);
		if (!Float.isFinite(value)) {
			return 1.0D;
		}
		return Math.max(1.0D, Math.min(3.0D, value));
	}

	public double getPerfectFlightBankDegrees() {
		// A client without its own prediction derives the bank from the synced orientation, using
		// a fallback yaw from the owner or from the proxy.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K && isPerfectFlightActive()) {
			if (this.hasPredictedPerfectFlightOrientation) {
				return this.perfectFlightBankDegrees;
			}
			PlayerEntity owner = getOwnerPlayer();
			float fallbackYaw = owner == null ? this.field_70177_z : owner.field_70177_z;
			return getPerfectFlightOrientation().minecraftBankDegrees(fallbackYaw);
		}
		return this.perfectFlightBankDegrees;
	}

	public long getPerfectFlightStartGameTick() {
		CompoundNBT timing = this.field_70180_af.func_187225_a(PERFECT_FLIGHT_TIMING);
		// Returns -1 whenever no start tick is stored, including outside flight.
		return timing.func_150297_b(PERFECT_FLIGHT_START_TICK_KEY, TAG_ANY_NUMERIC)
				? timing.func_74763_f(PERFECT_FLIGHT_START_TICK_KEY) : -1L;
	}

	public boolean isPerfectFlightGroundLaunch() {
		// The ground-launch flag counts only while flight is active.
		return isPerfectFlightActive()
				&& this.field_70180_af.func_187225_a(PERFECT_FLIGHT_TIMING)
						.func_74767_n(PERFECT_FLIGHT_GROUND_LAUNCH_KEY);
	}

	private boolean preparePerfectFlightServerTick() {
		// Clients always continue the tick; flight state and upkeep are decided only here on the
		// server.
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
			return true;
		}
		PlayerEntity ownerEntity = getOwnerPlayer();
		ServerPlayerEntity owner = ownerEntity instanceof ServerPlayerEntity
				? (ServerPlayerEntity) ownerEntity : null;
		long now = this.field_70170_p.func_82737_E();
		boolean freshInput = hasFreshPilotInput(now);
		boolean togglePressed = freshInput && this.pilotPerfectFlightTogglePressed;
		// The toggle is consumed every tick, whether or not it was used.
		this.pilotPerfectFlightTogglePressed = false;

		if (isPerfectFlightActive()) {
			// A toggle or a lost condition ends flight and returns true without charging upkeep
			// for this tick.
			if (togglePressed || !canContinuePerfectFlight(owner)) {
				stopPerfectFlight(owner, true);
				return true;
			}
		} else if (togglePressed && canStartPerfectFlight(owner)) {
			startPerfectFlight(owner, now);
		}

		if (!isPerfectFlightActive()) {
			return true;
		}
		// A start tick of -1 cannot make the elapsed count negative, because it is clamped at 0.
		long elapsedTicks = Math.max(0L, now - getPerfectFlightStartGameTick());
		// Forward input adjusts the base throttle.
		double baseThrottle = getPerfectFlightBaseThrottle();
		// Only fresh input changes the base throttle; without it the stored throttle stays as it
		// is.
		if (freshInput) {
			baseThrottle = PerfectSusanooFlightMath.adjustBaseThrottleForFlightTick(
					baseThrottle, this.pilotForward, elapsedTicks);
			setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_BASE_THROTTLE, (float) baseThrottle);
		}
		double multiplier = PerfectSusanooFlightMath.effectiveSpeedMultiplier(
				baseThrottle, isPerfectFlightGroundLaunch(), elapsedTicks);
		setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_MULTIPLIER, (float) multiplier);
		// Upkeep follows the effective multiplier. The tick continues only if it was paid, the
		// proxy is still present and the link still holds.
		boolean paid = JutsuCombatService.spendModeUpkeepThrottled(owner,
				PerfectSusanooFlightMath.chakraPerTick(multiplier), "Perfect Susanoo flight upkeep");
		return paid && !this.field_70128_L && SusanooPilotLifecycle.isValidLink(owner, this);
	}

	private boolean canStartPerfectFlight(@Nullable ServerPlayerEntity owner) {
		// Flight cannot start from water, lava, the func_70617_f_ state or chakra climbing.
		if (!hasPerfectFlightAuthority(owner) || func_70090_H() || func_180799_ab()
				|| func_70617_f_() || ChakraClimbSystem.isChakraClimbingActive(this)) {
			return false;
		}
		// From the ground, start only if the launch path is clear.
		return !hasPlayerStyleGroundContact() || hasGroundLaunchClearance(owner);
	}

	private boolean canContinuePerfectFlight(@Nullable ServerPlayerEntity owner) {
		// Continuing additionally requires leaving the ground. A landing therefore ends flight on
		// the next server tick.
		return hasPerfectFlightAuthority(owner) && !func_233570_aj_() && !func_70090_H()
				&& !func_180799_ab() && !func_70617_f_()
				&& !ChakraClimbSystem.isChakraClimbingActive(this);
	}

	private boolean hasPerfectFlightAuthority(@Nullable ServerPlayerEntity owner) {
		// Requires a live owner that is not a spectator and not riding, a proxy that is not
		// riding, stage 5 on both the proxy and the owner's mode, a valid link, and an owner
		// neither rooted nor silenced.
		return owner != null && owner.func_70089_S() && !owner.field_70128_L
				&& !owner.func_175149_v() && !owner.func_184218_aH()
				&& !this.func_184218_aH() && getLogicalStage() == 5
				&& SusanooModeSystem.isActiveStage(owner, 5)
				&& SusanooPilotLifecycle.isValidLink(owner, this)
				&& !CombatControlStatusSystem.isMovementRooted(owner)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner);
	}

	private void startPerfectFlight(ServerPlayerEntity owner, long now) {
		// Ground contact at the moment of the toggle decides whether this is a ground launch, for
		// both the motion and the stored flag.
		boolean groundLaunch = hasPlayerStyleGroundContact();
		// Start from the owner's current look with no bank.
		PerfectSusanooFlightOrientation initialOrientation =
				PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(owner.field_70177_z, owner.field_70125_A, 0.0D);
		// Published while the synced flag is still false, so the epsilon skip cannot apply and the
		// start orientation always gets a new revision.
		setSynchronizedPerfectFlightOrientation(initialOrientation);
		this.previousPerfectFlightOrientation = initialOrientation;
		this.predictedPerfectFlightOrientation = initialOrientation;
		this.lastSynchronizedFlightOrientation = initialOrientation;
		this.hasPredictedPerfectFlightOrientation = false;
		this.perfectFlightOrientationInterpolationGameTick = now;
		this.perfectFlightBankDegrees = 0.0D;
		// Every flight starts at base throttle 1, and the initial multiplier uses zero elapsed
		// ticks.
		double baseThrottle = 1.0D;
		double initialMultiplier = PerfectSusanooFlightMath.effectiveSpeedMultiplier(baseThrottle, groundLaunch, 0L);
		if (groundLaunch) {
			Vector3d launch = groundLaunchMotion(owner, initialMultiplier);
			func_213317_d(launch);
			func_230245_c_(false);
			this.field_70160_al = true;
		}
		// Timing is written before the flag is raised. A client seeing active flight therefore
		// already finds the start tick that applyPendingLocalPerfectFlightStart waits for.
		CompoundNBT timing = new CompoundNBT();
		timing.func_74772_a(PERFECT_FLIGHT_START_TICK_KEY, now);
		timing.func_74757_a(PERFECT_FLIGHT_GROUND_LAUNCH_KEY, groundLaunch);
		this.field_70180_af.func_187227_b(PERFECT_FLIGHT_TIMING, timing);
		setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_MULTIPLIER, (float) initialMultiplier);
		setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_BASE_THROTTLE, (float) baseThrottle);
		this.field_70180_af.func_187227_b(PERFECT_FLIGHT_ACTIVE, true);
		this.func_189654_d(false);
		this.func_226284_e_(false);
		this.func_213301_b(Pose.FALL_FLYING);
		this.field_70143_R = 0.0F;
		// The owner's HUD summary is refreshed so it reflects the new flight modifiers.
		StatusController.syncCombatModifierSummary(owner);
	}

	private void stopPerfectFlight(@Nullable PlayerEntity owner, boolean syncHud) {
		// Read before the flag is cleared; it decides both the orientation reset and the HUD sync.
		boolean wasActive = isPerfectFlightActive();
		this.field_70180_af.func_187227_b(PERFECT_FLIGHT_ACTIVE, false);
		setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_MULTIPLIER, 1.0F);
		setTrackedFlightFloatIfChanged(PERFECT_FLIGHT_BASE_THROTTLE, 1.0F);
		this.field_70180_af.func_187227_b(PERFECT_FLIGHT_TIMING, new CompoundNBT());
		// On the server the orientation is reset to identity if flight was active or a leftover
		// orientation remains, so clients receive a fresh revision.
		if ((this.field_70170_p == null || !this.field_70170_p.field_72995_K)
				&& (wasActive || getPerfectFlightOrientation().angularDistanceDegrees(
						PerfectSusanooFlightOrientation.IDENTITY) > 1.0E-6D)) {
			setSynchronizedPerfectFlightOrientation(PerfectSusanooFlightOrientation.IDENTITY);
		}
		this.previousPerfectFlightOrientation = PerfectSusanooFlightOrientation.IDENTITY;
		this.predictedPerfectFlightOrientation = PerfectSusanooFlightOrientation.IDENTITY;
		this.lastSynchronizedFlightOrientation = PerfectSusanooFlightOrientation.IDENTITY;
		this.hasPredictedPerfectFlightOrientation = false;
		this.perfectFlightOrientationInterpolationGameTick = Long.MIN_VALUE;
		this.perfectFlightBankDegrees = 0.0D;
		this.pilotPerfectFlightTogglePressed = false;
		this.func_189654_d(false);
		// Only a flight pose is reset; a crouching or standing pose is left alone.
		if (this.func_213283_Z() == Pose.FALL_FLYING) {
			this.func_213301_b(Pose.STANDING);
		}
		// The HUD is synced only on the server, when flight really ended and the caller asked for
		// it.
		if (wasActive && syncHud && owner instanceof ServerPlayerEntity
				&& owner.field_70170_p != null && !owner.field_70170_p.field_72995_K) {
			StatusController.syncCombatModifierSummary(owner);
		}
	}

	/**
	 * Whether the box swept by the first launch tick is free of collisions.
	 */
	private boolean hasGroundLaunchClearance(ServerPlayerEntity owner) {
		// Uses the ground-launch speed at tick 0 to size the launch vector for the check.
		double multiplier = PerfectSusanooFlightMath.speedMultiplier(true, 0L);
		Vector3d launch = groundLaunchMotion(owner, multiplier);
		// Extends the current box along the first tick's launch vector. func_226665_a__ decides
		// whether that path is free.
		AxisAlignedBB swept = this.func_174813_aQ()
				.func_72321_a(launch.field_72450_a, launch.field_72448_b, launch.field_72449_c);
		return this.field_70170_p.func_226665_a__(this, swept);
	}

	private Vector3d groundLaunchMotion(PlayerEntity owner, double speedMultiplier) {
		// Only the horizontal part of the current motion along the owner's yaw counts as existing
		// forward speed.
		Vector3d forward = Vector3d.func_189986_a(0.0F, owner.field_70177_z).func_72432_b();
		Vector3d current = func_213322_ci();
		double existingForward = current.field_72450_a * forward.field_72450_a
				+ current.field_72449_c * forward.field_72449_c;
		// Top forward speed up to the launch speed without reducing existing motion.
		double forwardAddition = Math.max(0.0D, 0.8D * speedMultiplier - existingForward);
		return new Vector3d(current.field_72450_a + forward.field_72450_a * forwardAddition,
				Math.max(current.field_72448_b, 0.9D),
				current.field_72449_c + forward.field_72449_c * forwardAddition);
	}

	/**
	 * Counts a thin collision just below the feet as ground contact when not
	 * moving upwards.
	 */
	private boolean hasPlayerStyleGroundContact() {
		if (this.func_233570_aj_()) {
			return true;
		}
		// Rising motion never counts as ground contact, which keeps a fresh jump from being read
		// as grounded.
		if (this.field_70170_p == null || this.func_213322_ci().field_72448_b > 0.0D) {
			return false;
		}
		AxisAlignedBB bounds = this.func_174813_aQ();
		// The inset is at most a quarter of the box width, so a very thin box keeps a non-empty
		// probe.
		double inset = Math.min(GROUND_CONTACT_HORIZONTAL_INSET, Math.max(0.0D,
				(bounds.field_72336_d - bounds.field_72340_a) * 0.25D));
		AxisAlignedBB feetProbe = new AxisAlignedBB(
				bounds.field_72340_a + inset,
				bounds.field_72338_b - GROUND_CONTACT_PROBE_DEPTH,
				bounds.field_72339_c + inset,
				bounds.field_72336_d - inset,
				bounds.field_72338_b + GROUND_CONTACT_TOP_EPSILON,
				bounds.field_72334_f - inset);
		// Contact means the thin slab from 0.08 below to 0.001 above the box bottom is not
		// collision-free.
		return !this.field_70170_p.func_226665_a__(this, feetProbe);
	}

	public boolean func_70613_aW() {
		// The server and the predicting local owner run the movement logic.
		return !this.field_70170_p.field_72995_K || isLocalOwnerAuthority();
	}

	/**
	 * Ends everything the pilot controls: zone hits, client authority, report timing, input and
	 * flight (with a HUD sync), then returns to standing with gravity.
	 */
	public void releasePilotControl() {
		this.resolvedBodyHits.clear();
		resetOwnerMovement();
		this.lastOwnerMoveTick = Long.MIN_VALUE;
		clearPilotInput();
		stopPerfectFlight(getOwnerPlayer(), true);
		this.func_189654_d(false);
		this.func_226284_e_(false);
		this.func_213301_b(Pose.STANDING);
	}

	public void resetMovementAfterControlledTeleport() {
		// Both sides clear motion and ground state. Only the server also drops input and the
		// frame, resets report timing and bumps the revision.
		this.resolvedBodyHits.clear();
		resetMovementForAuthoritativeTeleport();
		this.func_230245_c_(false);
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
			return;
		}
		clearPilotInput();
		this.movementFrame = null;
		this.lastOwnerMoveTick = Long.MIN_VALUE;
		int revision = this.field_70180_af.func_187225_a(CONTROLLED_TELEPORT_REVISION);
		// Bump the revision so clients snap to the new position.
		this.field_70180_af.func_187227_b(CONTROLLED_TELEPORT_REVISION,
				revision == Integer.MAX_VALUE ? 1 : revision + 1);
	}

	/** Starts the synchronized dismissal fade and freezes the proxy. */
	public void beginDismissalFade() {
		if (this.field_70170_p == null || this.field_70170_p.field_72995_K
				|| this.field_70128_L || isDismissalFading()) {
			return;
		}
		// Control is released first, so flight stops and prediction ends before the fade freezes
		// the proxy.
		releasePilotControl();
		CompoundNBT state = new CompoundNBT();
		// Clamped at 0; the key's presence alone marks the fade.
		state.func_74772_a(DISMISSAL_START_TICK_KEY, Math.max(0L, this.field_70170_p.func_82737_E()));
		this.field_70180_af.func_187227_b(DISMISSAL_FADE_STATE, state);
		func_213317_d(Vector3d.field_186680_a);
		this.func_189654_d(true);
		this.func_213301_b(Pose.STANDING);
	}

	public boolean isDismissalFading() {
		return this.field_70180_af.func_187225_a(DISMISSAL_FADE_STATE)
				.func_150297_b(DISMISSAL_START_TICK_KEY, TAG_ANY_NUMERIC);
	}

	public double getDismissalFadeElapsedTicks(float partialTicks) {
		if (!isDismissalFading() || this.field_70170_p == null) {
			return 0.0D;
		}
		long start = this.field_70180_af.func_187225_a(DISMISSAL_FADE_STATE)
				.func_74763_f(DISMISSAL_START_TICK_KEY);
		// Example: a start at 200, now 203 and a partial tick of 0.5 give 3.5. The server tick
		// passes 0, so removal happens at a whole 5.
		return Math.max(0.0D, this.field_70170_p.func_82737_E()
				+ Math.max(0.0D, Math.min(1.0D, partialTicks)) - start);
	}

	public void stopPerfectFlightForTeleport() {
		// Drop any pending toggle so flight does not restart right after the teleport.
		this.pilotPerfectFlightTogglePressed = false;
		stopPerfectFlight(getOwnerPlayer(), true);
	}

	/** Whether the standing bounds fit at the current position. */
	private boolean canUseStandingCollision() {
		AxisAlignedBB standing = SusanooNavigationBounds.at(func_213303_ch(), Pose.STANDING);
		return this.field_70170_p.func_226665_a__(this, standing);
	}

	/**
	 * The proxy never takes damage itself; valid damage is forwarded to the
	 * owner.
	 */
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Rejects damage during a fade, null or non-positive damage, client calls, a proxy that is
		// already removed, and field_76368_d, which func_180431_b also treats as invulnerable.
		if (isDismissalFading() || source == null || source == DamageSource.field_76368_d
				|| amount <= 0.0F || this.field_70170_p.field_72995_K || this.field_70128_L) {
			return false;
		}
		// The pilot's own jutsu never damages its Susanoo.
		if (ElementalJutsuDamage.isJutsuDamage(source)
				&& SusanooPilotCombatOwnership.isOwnedPilotDamage(source, this)) {
			return false;
		}
		// The zone is chosen first and then set as the incoming part, so the claim is keyed to the
		// zone route rather than to the root.
		SusanooBodyPartEntity part = damageBodyPart(source);
		SusanooBodyPartEntity previous = incomingBodyPart;
		incomingBodyPart = part;
		boolean claimed;
		try {
			// Only the first route of a damage cause this tick is forwarded.
			claimed = claimBodyDamage(source);
		} finally {
			incomingBodyPart = previous;
		}
		if (!claimed) {
			return false;
		}
		// If the Forge attack hook returns false, nothing is forwarded.
		if (!ForgeHooks.onLivingAttack(this, source, amount)) {
			return false;
		}
		PlayerEntity owner = getOwnerPlayer();
		// Only a server-side owner can receive forwarded damage, and the shell's hurt-resistance
		// timer applies to the hit.
		return owner instanceof ServerPlayerEntity && underShellResistance(owner, this,
				() -> SusanooPilotLifecycle.forwardProxyDamage((ServerPlayerEntity) owner, source, amount));
	}

	/**
	 * Runs the hit with the owner using the shell's hurt-resistance timer. On a
	 * hit the shell takes the owner's new timer; otherwise the owner's own
	 * timer is restored.
	 */
	static boolean underShellResistance(Entity owner, Entity shell, BooleanSupplier hit) {
		// Example: owner timer 0, shell timer 15. During the hit the owner sees 15. If the
		// forwarded hit lands and leaves the owner at 20, the shell stores 20; if it misses or
		// throws, the owner returns to 0.
		int ownerResistance = owner.field_70172_ad;
		owner.field_70172_ad = shell.field_70172_ad;
		boolean hurt = false;
		try {
			hurt = hit.getAsBoolean();
		} finally {
			if (hurt) {
				shell.field_70172_ad = owner.field_70172_ad;
			} else {
				owner.field_70172_ad = ownerResistance;
			}
		}
		return hurt;
	}

	@Override
	public boolean func_180431_b(DamageSource source) {
		// Adds field_76368_d to the superclass invulnerabilities.
		return source == DamageSource.field_76368_d || super.func_180431_b(source);
	}

	@Override
	public boolean func_70067_L() {
		// The root counts as collidable only while zones are active.
		return hasActiveBodyHitboxes();
	}

	// Never pushed by other entities.
	@Override
	public boolean func_70104_M() {
		return false;
	}

	// No collision with the owner.
	@Override
	public void func_70108_f(Entity entity) {
		PlayerEntity owner = this.getOwnerPlayer();
		if (entity == owner) {
			return;
		}
		super.func_70108_f(entity);
	}

	@Override
	protected void func_82167_n(Entity entity) {
		// The second collision hook likewise skips the owner.
		if (entity == this.getOwnerPlayer()) {
			return;
		}
		super.func_82167_n(entity);
	}

	@Override
	public ItemStack func_184614_ca() {
		// All held-item and hand queries below mirror the owner. Without an owner they return an
		// empty stack, the right hand, the main hand or zero.
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? ItemStack.field_190927_a : owner.func_184614_ca();
	}

	@Override
	public ItemStack func_184592_cb() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? ItemStack.field_190927_a : owner.func_184592_cb();
	}

	@Override
	public ItemStack func_184586_b(Hand hand) {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? ItemStack.field_190927_a : owner.func_184586_b(hand);
	}

	@Override
	public boolean func_184587_cr() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner != null && owner.func_184587_cr();
	}

	@Override
	public ItemStack func_184607_cu() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? ItemStack.field_190927_a : owner.func_184607_cu();
	}

	@Override
	public HandSide func_184591_cq() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? HandSide.RIGHT : owner.func_184591_cq();
	}

	@Override
	public Hand func_184600_cs() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? Hand.MAIN_HAND : owner.func_184600_cs();
	}

	@Override
	public int func_184605_cv() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? 0 : owner.func_184605_cv();
	}

	@Override
	public int func_184612_cw() {
		PlayerEntity owner = this.getOwnerPlayer();
		return owner == null ? 0 : owner.func_184612_cw();
	}

	public Iterable<ItemStack> func_184193_aE() {
		// The proxy wears no armor of its own.
		return Collections.emptyList();
	}

	protected void func_213354_a(DamageSource source, boolean recentlyHitIn) {
		// Drops nothing.
	}

	protected void func_213333_a(DamageSource source, int looting, boolean recentlyHitIn) {
		// Drops nothing.
	}

	@Override
	public void remove(boolean keepData) {
		// Control is released on every call, but the owner notification is sent only once and only
		// on the server.
		releasePilotControl();
		if (!this.removalNotified && !this.field_70170_p.field_72995_K) {
			this.removalNotified = true;
			PlayerEntity owner = this.getOwnerPlayer();
			SusanooPilotCombatBridge.onProxyRemoved(this,
					owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null);
		}
		super.remove(keepData);
	}

	@Override
	public void func_213281_b(CompoundNBT compound) {
		super.func_213281_b(compound);
		// The owner is saved only when known, and the safe position only when one has been
		// recorded.
		UUID owner = getOwnerUuid();
		if (owner != null) {
			compound.func_186854_a("Owner", owner);
		}
		compound.func_74768_a("SusanooType", getSusanooType().ordinal());
		compound.func_74768_a("LogicalStage", getLogicalStage());
		compound.func_74768_a("ColorRgb", getColorRgb());
		compound.func_74772_a("ActivationTick", getActivationGameTick());
		compound.func_74772_a("VisualSeed", getVisualSeed());
		if (this.hasLastSafePosition) {
			compound.func_74780_a("LastSafeX", this.lastSafeX);
			compound.func_74780_a("LastSafeY", this.lastSafeY);
			compound.func_74780_a("LastSafeZ", this.lastSafeZ);
		}
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Without an owner UUID the loaded proxy removes itself.
		if (!compound.func_186855_b("Owner")) {
			this.func_70106_y();
			return;
		}
		this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(compound.func_186857_a("Owner")));
		int ordinal = compound.func_74762_e("SusanooType");
		SusanooType[] types = SusanooType.values();
		// A missing stage loads as 4. An out-of-range type, or a stage with no ready rig, removes
		// the proxy instead of loading it.
		int logicalStage = compound.func_150297_b("LogicalStage", TAG_ANY_NUMERIC)
				? compound.func_74762_e("LogicalStage") : 4;
		if (ordinal < 0 || ordinal >= types.length
				|| !SusanooPilotedRigReadiness.isProxyReady(types[ordinal], logicalStage)) {
			this.func_70106_y();
			return;
		}
		this.field_70180_af.func_187227_b(SUSANOO_TYPE, ordinal);
		this.field_70180_af.func_187227_b(LOGICAL_STAGE, logicalStage);
		this.field_70180_af.func_187227_b(COLOR_RGB, compound.func_74762_e("ColorRgb"));
		CompoundNBT visual = new CompoundNBT();
		visual.func_74772_a("ActivationTick", compound.func_74763_f("ActivationTick"));
		visual.func_74772_a("VisualSeed", compound.func_74763_f("VisualSeed"));
		// OWNER_ID is not restored and stays -1. getOwnerPlayer then finds the owner by UUID on
		// the server and syncs the id.
		this.field_70180_af.func_187227_b(VISUAL_STATE, visual);
		if (compound.func_150297_b("LastSafeX", TAG_ANY_NUMERIC)
				&& compound.func_150297_b("LastSafeY", TAG_ANY_NUMERIC)
				&& compound.func_150297_b("LastSafeZ", TAG_ANY_NUMERIC)) {
			rememberSafePilotPosition(new Vector3d(compound.func_74769_h("LastSafeX"),
					compound.func_74769_h("LastSafeY"), compound.func_74769_h("LastSafeZ")));
		}
		this.configured = true;
		// The proxy counts as configured, and its size and query radius are refreshed for the
		// loaded stage.
		refreshProfileSizeAndQueryRadius();
	}

	public IPacket<?> func_213297_N() {
		// Uses Forge's entity spawning packet, which carries this modded entity to clients.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

}

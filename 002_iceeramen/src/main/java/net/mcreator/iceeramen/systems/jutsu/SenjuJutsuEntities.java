/*
 * Registers one entity type and runs its server-side state machine: a start-up delay, a travel
 * phase in which six curved branches sweep toward an end point looking for a living target or a
 * block, then pull, hold and fade phases that drag a hit target toward an anchor while a full stun
 * holds it. Owner and target identity live in UUID fields, and the rest is kept in synchronized
 * data parameters that the client reads for rendering and interpolates between sequence bumps.
 * configure or configureRetaliation must seed the entity through applySnapshot before it is
 * spawned or saved. Saving, loading and the spawn packet all pass through the same require and
 * validate helpers at the bottom, so an inconsistent state throws rather than being written or
 * read.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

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
 * Module element that adds WOOD_ARM_EXTENSION to the element entity list and, on construction,
 * runs the named client renderer's register method through ClientOnlyExecutor.
 */
@IceeramenModElements.ModElement.Tag
public final class SenjuJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Saved-data schemas that the loader accepts. Version 1 lacks TrackingTarget, ActiveBranchMask
	 * and HitBranch. Versions 1 and 2 both lack ImpactProgress, WrapProgress and WrapCenter, and
	 * those values are rebuilt in func_70037_a.
	 */
	private static final int LEGACY_SAVED_DATA_SCHEMA_VERSION = 1;
	private static final int PRE_WRAP_SAVED_DATA_SCHEMA_VERSION = 2;
	private static final int SAVED_DATA_SCHEMA_VERSION = 3;
	/**
	 * First byte of the spawn payload. readSpawnData rejects any other value, so a change to the
	 * field layout in writeSpawnData has to move this number and readSpawnData together.
	 */
	private static final int SPAWN_DATA_VERSION = 6;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Bound on each absolute coordinate checked by requirePacketVector. Any synchronized, saved or
	 * packet vector beyond it throws.
	 */
	private static final double MAX_PACKET_COORDINATE = 30_000_000.0;
	/**
	 * The renderer is named by a string, not a class reference, and ClientOnlyExecutor is given
	 * that name and the method name "register".
	 */
	private static final String CLIENT_RENDERER =
			"net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer";

	/**
	 * Ticks spent in STATE_STARTUP. Phase ticks 1 to 3 are stored, and the fourth tick switches to
	 * travel with phase 0.
	 */
	public static final int STARTUP_TICKS = 4;
	/**
	 * Travel length in ticks. Reveal progress for a tick is phaseTicks / 20, so phase 5 covers
	 * progress 0.25 to 0.30.
	 */
	public static final int TRAVEL_TICKS = 20;
	/**
	 * Wrap progress grows by 1/8 on each advanceWrapPresentation call, so it reaches 1.0 after
	 * eight calls.
	 */
	public static final int WRAP_TICKS = 8;
	public static final int MAX_PULL_TICKS = 20;
	public static final double PULL_ANCHOR_DISTANCE = 1.75D;
	public static final double PULL_RANGE_TOLERANCE = 1.0D;
	/**
	 * Pull is dropped once the squared owner-to-target distance, or the distance from the
	 * retaliation origin, exceeds 25 × 25 = 625.
	 */
	private static final double MAX_PULL_RANGE = 25.0D;
	public static final int PULL_SETTLE_GRACE_TICKS = 20;
	/**
	 * Upper bound on phaseTicks in both pull and hold, and the hold length passed to
	 * beginFullStunHoldFrom.
	 */
	public static final int MAX_PULL_RUNTIME_TICKS = 40;
	/**
	 * The stun reserved at impact lasts one tick longer than the longest pull, which is 41 ticks.
	 */
	public static final int PULL_CONTROL_RESERVATION_TICKS = MAX_PULL_RUNTIME_TICKS + 1;
	/**
	 * Fade length. getFade falls linearly from 1 to 0 across these ticks, and the entity is
	 * removed when phase reaches 16.
	 */
	public static final int FADE_TICKS = 16;
	/**
	 * Cap for VISUAL_AGE. The tick counter stops increasing here, and requireVisualAge rejects
	 * larger saved or received values.
	 */
	public static final int MAX_VISUAL_AGE_TICKS = 124;
	/**
	 * Distances from the pull origin along the horizontal facing that selectPullAnchor passes to
	 * WoodArmPullGeometry.selectNearestSafeAnchor as anchor candidates.
	 */
	private static final double[] PULL_ANCHOR_CANDIDATE_DISTANCES =
			{PULL_ANCHOR_DISTANCE, 2.0D, 1.5D};
	/**
	 * Sweep radius of a branch segment, used both in the broadphase box and in nearestCurveHit.
	 */
	public static final double HIT_SWEEP_RADIUS = 0.45D;
	public static final double TARGET_MOTION_BROADPHASE = 3.0D;
	/**
	 * Each travel tick is split into this many sub-slices. Each slice moves the path end by half
	 * of this tick's end motion and checks hits separately.
	 */
	public static final int CURVE_SWEEP_SUBSTEPS = 2;
	/**
	 * Number of stations used to build a branch's revealed curve segments. It also caps the rays
	 * in isCurveContactBlockClear.
	 */
	public static final int CURVE_SWEEP_STATIONS = 48;
	/**
	 * Number of rays per branch that sweepBranchBlocks casts from each already-revealed curve
	 * point to its new position after the end moves.
	 */
	public static final int CURVE_DEFORMATION_BLOCK_STATIONS = 8;
	public static final int MAX_CURVE_BLOCK_RAYS_PER_BRANCH = 67;
	public static final int MAX_EMPTY_CURVE_BLOCK_RAYS_PER_TICK = 108;
	public static final int MAX_CURVE_BLOCK_RAYS_PER_TICK = 402;

	/**
	 * The entity type does not receive velocity updates, uses tracking range 96 and update
	 * interval 2, and builds client instances through the FMLPlayMessages constructor, whose state
	 * then comes from readSpawnData.
	 */
	public static final EntityType<WoodArmExtensionEntity> WOOD_ARM_EXTENSION =
			(EntityType<WoodArmExtensionEntity>) EntityType.Builder
					.<WoodArmExtensionEntity>func_220322_a(WoodArmExtensionEntity::new,
							EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96).setUpdateInterval(2)
					.setCustomClientFactory(WoodArmExtensionEntity::new)
					.func_220321_a(0.4F, 0.4F).func_206830_a("wood_arm_extension")
					.setRegistryName("wood_arm_extension");

	/**
	 * Passes 2011 to the element base and triggers client renderer registration once per element
	 * construction.
	 */
	public SenjuJutsuEntities(IceeramenModElements instance) {
		super(instance, 2011);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> WOOD_ARM_EXTENSION);
	}

	/**
	 * The arm entity itself. Server ticks drive the state machine. Clients only read synchronized
	 * parameters and blend end and wrap centre positions over two ticks.
	 */
	public static final class WoodArmExtensionEntity extends Entity
			implements IEntityAdditionalSpawnData {
		/**
		 * State codes kept in the STATE parameter. STATE_HOLD has the highest number even though
		 * it comes before STATE_FADE in play, and requireState accepts only 0 to 4.
		 */
		public static final int STATE_STARTUP = 0;
		public static final int STATE_TRAVEL = 1;
		public static final int STATE_PULL = 2;
		public static final int STATE_FADE = 3;
		public static final int STATE_HOLD = 4;

		/**
		 * Entity ids for owner and target, cached for fast lookup on both sides. The UUID fields
		 * stay the server's source of identity, and getOwnerLiving and getTargetLiving rewrite
		 * these ids when a UUID lookup succeeds.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_AGE =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		/**
		 * Bit mask of branches still advancing, one bit per branch 0 to 5. A value of 63 means all
		 * six are active.
		 */
		private static final DataParameter<Integer> ACTIVE_BRANCH_MASK =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		/**
		 * Index of the branch that landed the hit, or -1 before an accepted impact.
		 */
		private static final DataParameter<Integer> HIT_BRANCH =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		/**
		 * Reveal fraction at the moment of impact. getReveal blends from this value up to 1 while
		 * wrapping.
		 */
		private static final DataParameter<Float> IMPACT_PROGRESS =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> WRAP_PROGRESS =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		/**
		 * START, END and WRAP_CENTER are synchronized as compounds with X, Y and Z doubles made by
		 * encodeSynchronizedVector, and every read goes back through decodeSynchronizedVector's
		 * bounds checks.
		 */
		private static final DataParameter<CompoundNBT> START =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_192734_n);
		private static final DataParameter<CompoundNBT> END =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_192734_n);
		private static final DataParameter<CompoundNBT> WRAP_CENTER =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_192734_n);
		/**
		 * Counter raised on every change to END, WRAP_CENTER or WRAP_PROGRESS. On the client,
		 * func_184206_a watches this key alone to restart render interpolation.
		 */
		private static final DataParameter<Integer> VISUAL_ANCHOR_SEQUENCE =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		/**
		 * Client-visible copy of whether both retaliation fields are set. readSpawnData also sets
		 * it directly from the packet.
		 */
		private static final DataParameter<Boolean> WOOD_CLONE_RETALIATION =
				EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187198_h);

		/**
		 * Owner identity. writeSpawnData and func_213281_b throw while it is null, so an entity
		 * has to be configured before it is spawned or saved.
		 */
		private UUID ownerUuid;
		@Nullable private UUID targetUuid;
		/**
		 * Non-null only while the end point steers toward a moving target during startup and
		 * travel. It is cleared on a hit, on a fade and on removal.
		 */
		@Nullable private UUID trackingTargetUuid;
		/**
		 * Set only by configureRetaliation. It limits travel candidates to this single UUID, and
		 * each later phase rechecks it through isExclusiveTargetStillLegal.
		 */
		@Nullable private UUID exclusiveTargetUuid;
		/**
		 * When non-null, pull anchors and pull range are measured from this point instead of from
		 * the owner.
		 */
		@Nullable private Vector3d retaliationPullOrigin;
		/**
		 * One-shot guard so the stun is released at most once across cancelImmediately,
		 * func_70106_y and onRemovedFromWorld. applySnapshot resets it.
		 */
		private boolean controlCleanupComplete;
		/**
		 * Steering velocity carried from one nextTrackingEnd call to the next, so that method has
		 * to be called at most once per tick.
		 */
		private Vector3d trackingAimVelocity =
				net.minecraft.util.math.vector.Vector3d.field_186680_a;
		/**
		 * Client-only interpolation endpoints and the tick they were captured on. func_184206_a
		 * and applySnapshot rewrite them.
		 */
		private Vector3d clientRenderEndFrom =
				net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private Vector3d clientRenderEndTo =
				net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private Vector3d clientRenderWrapFrom =
				net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private Vector3d clientRenderWrapTo =
				net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private float clientRenderWrapProgressFrom;
		private float clientRenderWrapProgressTo;
		private int clientAnchorBasisTick;

		/**
		 * The packet is not read here. Owner, state and geometry arrive afterwards through
		 * readSpawnData.
		 */
		public WoodArmExtensionEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SenjuJutsuEntities.WOOD_ARM_EXTENSION, world);
		}

		/**
		 * The flags set here are set again at the start of every func_70071_h_ call.
		 */
		public WoodArmExtensionEntity(EntityType<? extends WoodArmExtensionEntity> type,
				World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Server-side set-up for an ordinary cast. It throws if called on a client world, if a
		 * vector is not finite, if start and end are more than 24.5 apart, or if a tracking target
		 * is invalid, in another world, or more than 24 blocks (576 squared) from start to its
		 * centre. The entity starts in STARTUP with all six branches, no hit branch, zero progress
		 * and the wrap centre at end, and the retaliation fields are cleared so the synchronized
		 * flag reads false.
		 */
		public void configure(LivingEntity owner, Vector3d start, Vector3d end,
				@Nullable LivingEntity trackingTarget, int seed) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
					|| start == null || end == null || !ChidoriTechniqueSupport.isFinite(start)
					|| !ChidoriTechniqueSupport.isFinite(end)
					|| start.func_72438_d(end) > 24.5D
					|| (trackingTarget != null
							&& (!SenjuJutsuCastHelper.isValidTarget(owner, trackingTarget)
									|| trackingTarget.field_70170_p != owner.field_70170_p
									|| start.func_72436_e(SenjuJutsuCastHelper.targetCenter(
											trackingTarget)) > 576.0D))) {
				throw new IllegalArgumentException(
						"Wood Arm Extension received invalid cast geometry.");
			}
			this.applySnapshot(owner.func_110124_au(), owner.func_145782_y(), null, -1,
					trackingTarget == null ? null : trackingTarget.func_110124_au(),
					STATE_STARTUP, 0, 0, seed,
					63, -1, 0.0F, 0.0F,
					requirePacketVector(start, "Wood Arm cast start"),
					requirePacketVector(end, "Wood Arm cast end"),
					requirePacketVector(end, "Wood Arm initial wrap center"));
			this.exclusiveTargetUuid = null;
			this.retaliationPullOrigin = null;
			this.synchronizeRetaliationPresentationFlag();
		}

		/**
		 * Set-up for a retaliation strike from a fixed origin. The killer's centre becomes both
		 * the end and the tracking target, and its UUID becomes the exclusive target, so no other
		 * entity can be hit. The origin is kept as a new vector for the pull phase.
		 */
		public void configureRetaliation(LivingEntity owner, Vector3d origin,
				LivingEntity target, int seed) {
			if (owner == null || target == null || origin == null || owner.field_70170_p == null
					|| owner.field_70170_p.field_72995_K
					|| owner.field_70170_p != target.field_70170_p
					|| !ChidoriTechniqueSupport.isFinite(origin)
					|| !SenjuJutsuCastHelper.isValidTarget(owner, target)) {
				throw new IllegalArgumentException(
						"Wood Clone retaliation requires a valid owner, origin, and killer.");
			}
			Vector3d end = SenjuJutsuCastHelper.targetCenter(target);
			// 576 is 24 squared, the same reach limit that configure applies to tracking targets.
			if (origin.func_72436_e(end) > 576.0D) {
				throw new IllegalArgumentException(
						"Wood Clone retaliation target exceeds Wood Arm range.");
			}
			this.applySnapshot(owner.func_110124_au(), owner.func_145782_y(), null, -1,
					target.func_110124_au(), STATE_STARTUP, 0, 0, seed,
					63, -1, 0.0F, 0.0F,
					requirePacketVector(origin, "Wood Clone retaliation origin"),
					requirePacketVector(end, "Wood Clone retaliation target"),
					requirePacketVector(end, "Wood Clone retaliation initial wrap center"));
			this.exclusiveTargetUuid = target.func_110124_au();
			this.retaliationPullOrigin = new Vector3d(origin.field_72450_a, origin.field_72448_b,
					origin.field_72449_c);
			this.synchronizeRetaliationPresentationFlag();
		}

		public boolean isWoodCloneRetaliation() {
			return this.field_70180_af.func_187225_a(WOOD_CLONE_RETALIATION).booleanValue();
		}

		/**
		 * The flag is true only when both the exclusive target and the pull origin are set, which
		 * only configureRetaliation does in this file.
		 */
		private void synchronizeRetaliationPresentationFlag() {
			this.field_70180_af.func_187227_b(WOOD_CLONE_RETALIATION,
					Boolean.valueOf(this.exclusiveTargetUuid != null
							&& this.retaliationPullOrigin != null));
		}

		/**
		 * Server-side removal that releases the stun first. Setting controlCleanupComplete before
		 * func_70106_y makes the clearBoundControl call inside it return early, so the stun is
		 * cleared only once. Calls on a client world, or when field_70128_L is already set, do
		 * nothing.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K
					|| this.field_70128_L) {
				return;
			}
			LivingEntity target = this.getTargetLiving();
			if (target != null && this.ownerUuid != null) {
				CombatControlStatusSystem.clearFullStunFrom(this.ownerUuid, target,
						"wood_arm_extension");
			}
			this.controlCleanupComplete = true;
			this.func_70106_y();
		}

		@Override
		public void func_70106_y() {
			// Every removal through func_70106_y releases the stun before the base class runs,
			// including removals from inside func_70071_h_.
			this.clearBoundControl();
			super.func_70106_y();
		}

		@Override
		public void onRemovedFromWorld() {
			this.clearBoundControl();
			if (this.field_70170_p != null && !this.field_70170_p.field_72995_K) {
				this.trackingTargetUuid = null;
				this.exclusiveTargetUuid = null;
				this.retaliationPullOrigin = null;
				this.trackingAimVelocity =
						net.minecraft.util.math.vector.Vector3d.field_186680_a;
				this.targetUuid = null;
				this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(-1));
				this.field_70180_af.func_187227_b(ACTIVE_BRANCH_MASK, Integer.valueOf(0));
				this.field_70180_af.func_187227_b(HIT_BRANCH, Integer.valueOf(-1));
				this.field_70180_af.func_187227_b(IMPACT_PROGRESS, Float.valueOf(0.0F));
				this.field_70180_af.func_187227_b(WRAP_PROGRESS, Float.valueOf(0.0F));
				this.field_70180_af.func_187227_b(WOOD_CLONE_RETALIATION, Boolean.FALSE);
			}
			super.onRemovedFromWorld();
		}

		@Override
		public boolean func_184198_c(CompoundNBT nbt) {
			return false;
		}

		/**
		 * Marks cleanup done before looking up the target. If the target can no longer be
		 * resolved, no clear is sent and none is tried later. Client worlds are skipped and the
		 * flag stays false there.
		 */
		private void clearBoundControl() {
			if (this.controlCleanupComplete || this.field_70170_p == null
					|| this.field_70170_p.field_72995_K) {
				return;
			}
			this.controlCleanupComplete = true;
			LivingEntity target = this.getTargetLiving();
			if (target != null && this.ownerUuid != null) {
				CombatControlStatusSystem.clearFullStunFrom(this.ownerUuid, target,
						"wood_arm_extension");
			}
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
			this.field_70180_af.func_187214_a(TARGET_ID, Integer.valueOf(-1));
			this.field_70180_af.func_187214_a(STATE, Integer.valueOf(STATE_STARTUP));
			this.field_70180_af.func_187214_a(PHASE_TICKS, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(VISUAL_AGE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(ACTIVE_BRANCH_MASK, Integer.valueOf(63));
			this.field_70180_af.func_187214_a(HIT_BRANCH, Integer.valueOf(-1));
			this.field_70180_af.func_187214_a(IMPACT_PROGRESS, Float.valueOf(0.0F));
			this.field_70180_af.func_187214_a(WRAP_PROGRESS, Float.valueOf(0.0F));
			this.field_70180_af.func_187214_a(START,
					encodeSynchronizedVector(net.minecraft.util.math.vector.Vector3d.field_186680_a));
			this.field_70180_af.func_187214_a(END,
					encodeSynchronizedVector(net.minecraft.util.math.vector.Vector3d.field_186680_a));
			this.field_70180_af.func_187214_a(WRAP_CENTER, encodeSynchronizedVector(
					net.minecraft.util.math.vector.Vector3d.field_186680_a));
			this.field_70180_af.func_187214_a(VISUAL_ANCHOR_SEQUENCE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(WOOD_CLONE_RETALIATION, Boolean.FALSE);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.field_70170_p != this.field_70170_p) {
				this.func_70106_y();
				return;
			}
			// Visual age counts server ticks across all states and stops at MAX_VISUAL_AGE_TICKS.
			this.field_70180_af.func_187227_b(VISUAL_AGE, Integer.valueOf(Math.min(
					MAX_VISUAL_AGE_TICKS, this.getVisualAgeTicks() + 1)));

			int state = this.getState();
			int phaseTicks = this.getPhaseTicks();
			// During startup a tracked end keeps steering toward the target. Losing the target
			// fades at once without travelling.
			if (state == STATE_STARTUP) {
				if (this.trackingTargetUuid != null) {
					Vector3d desiredEnd = this.resolveTrackingEnd(owner);
					if (desiredEnd == null) {
						this.trackingTargetUuid = null;
						this.setState(STATE_FADE, 0);
						return;
					}
					this.advanceTrackingEnd(desiredEnd);
				}
				++phaseTicks;
				// Trace: phases 0, 1 and 2 store 1, 2 and 3. On the call that starts at phase 3,
				// the count reaches 4 and travel begins at phase 0.
				if (phaseTicks >= STARTUP_TICKS) {
					this.setState(STATE_TRAVEL, 0);
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(phaseTicks));
				}
			} else if (state == STATE_TRAVEL) {
				// A fixed cast keeps its stored end. A tracked cast re-reads the target's centre
				// each tick and moves toward it through nextTrackingEnd, which limits how far the
				// end jumps in one tick.
				Vector3d desiredEnd = this.trackingTargetUuid == null ? this.getEnd()
						: this.resolveTrackingEnd(owner);
				if (desiredEnd == null) {
					this.trackingTargetUuid = null;
					this.setState(STATE_FADE, 0);
					return;
				}
				Vector3d nextPathEnd = this.trackingTargetUuid == null ? desiredEnd
						: this.nextTrackingEnd(desiredEnd);
				this.advanceTravel(owner, phaseTicks, nextPathEnd);
			} else if (state == STATE_PULL) {
				// Pull continues only while the target is still pullable, still the exclusive
				// target if there is one, and within MAX_PULL_RANGE of the pull origin. Otherwise
				// the target is stopped, the stun is released and the arm fades.
				LivingEntity target = this.getTargetLiving();
				if (target == null
						|| !SenjuJutsuCastHelper.canMaintainPullTarget(owner, target)
						|| !this.isExclusiveTargetStillLegal(owner, target)
						|| this.pullRangeSquared(owner, target) > MAX_PULL_RANGE
								* MAX_PULL_RANGE) {
					this.releaseControlAndFade(target);
					return;
				}
				Vector3d plannedCurrent = target.func_213303_ch();
				// A null anchor means none of the candidate distances passed the line-of-effect
				// and position checks, so the target is held where it stands.
				Vector3d anchor = this.computePullAnchor(owner, target);
				if (anchor == null) {
					this.holdAtCurrentPosition(owner, target);
					return;
				}
				// Pull geometry decides the step from the target's position, the anchor, whether
				// the stun from this arm is still in force, and the phase count against
				// MAX_PULL_RUNTIME_TICKS.
				WoodArmPullGeometry.PullStep pullStep = WoodArmPullGeometry.advanceUnderFullStun(
						plannedCurrent, anchor, CombatControlStatusSystem.isFullyStunnedFrom(owner,
								target, "wood_arm_extension"), phaseTicks, MAX_PULL_RUNTIME_TICKS);
				if (pullStep.getResult() == WoodArmPullGeometry.PullStep.Result.ABORT) {
					this.releaseControlAndFade(target);
					return;
				}
				// A HOLD result switches straight to holding at the anchor the geometry returned,
				// as long as RinneganJutsuEntities.isSafePosition accepts that position for the
				// target.
				if (pullStep.getResult() == WoodArmPullGeometry.PullStep.Result.HOLD) {
					Vector3d holdAnchor = pullStep.getNextPosition();
					if (!RinneganJutsuEntities.isSafePosition(target, holdAnchor)) {
						this.releaseControlAndFade(target);
						return;
					}
					this.advanceWrapPresentation(target);
					this.beginHold(owner, target, holdAnchor);
					return;
				}
				Vector3d current = target.func_213303_ch();
				// Centres are raised by min(0.8, 0.45 × height). A 1.8-tall target gives 0.81,
				// capped to 0.8, and the same offset is used for the target and the anchor so the
				// line test compares matching heights.
				Vector3d targetCenter = current.func_72441_c(0.0D,
						Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
				Vector3d anchorCenter = anchor.func_72441_c(0.0D,
						Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
				if (!SenjuJutsuCastHelper.hasLineOfEffect(this.field_70170_p, owner,
						targetCenter, anchorCenter)
						|| !RinneganJutsuEntities.isSafePosition(target, anchor)) {
					this.holdAtCurrentPosition(owner, target);
					return;
				}
				// The geometry proposes staged steps toward the anchor. A step is only taken if
				// every sample along the straight move from the current position passes
				// isPullPathSafe.
				Vector3d staged = WoodArmPullGeometry.selectSafeStagedStep(current,
						pullStep.getNextPosition(), anchor,
						position -> isPullPathSafe(target, current, position));
				if (staged == null) {
					this.holdAtCurrentPosition(owner, target);
					return;
				}
				// The actual move is done by the stun system, which returns where it placed the
				// anchor. An empty result means the stun from this arm is gone.
				Optional<Vector3d> moved = CombatControlStatusSystem.moveFullStunAnchorTowardFrom(
						owner, target, staged, "wood_arm_extension");
				if (!moved.isPresent()) {
					this.releaseControlAndFade(target);
					return;
				}
				// Squared distances are compared. If the move did not bring the target closer to
				// the anchor by more than 1e-12, the pull has stalled and turns into a hold.
				if (moved.get().func_72436_e(anchor) >= current.func_72436_e(anchor) - 1.0E-12D) {
					this.holdAtCurrentPosition(owner, target);
					return;
				}
				this.advanceWrapPresentation(target);
				// Keep pulling until the target settles within 0.035 blocks of the anchor.
				if (moved.get().func_72436_e(anchor) > 0.0012250000000000002D
						&& phaseTicks < MAX_PULL_RUNTIME_TICKS) {
					this.field_70180_af.func_187227_b(PHASE_TICKS,
							Integer.valueOf(phaseTicks + 1));
					return;
				}
				// Reached either when close enough or when phaseTicks has hit
				// MAX_PULL_RUNTIME_TICKS. The hold starts at the position the stun system
				// reported, not at the anchor.
				this.beginHold(owner, target, moved.get());
			} else if (state == STATE_HOLD) {
				// Hold ends early if the target is invalid, has changed world, is no longer the
				// exclusive target, or the stun from this arm has lapsed. Each of these releases
				// control and fades.
				LivingEntity target = this.getTargetLiving();
				if (target == null
						|| !SenjuJutsuCastHelper.isValidTarget(owner, target)
						|| !this.isExclusiveTargetStillLegal(owner, target)
						|| target.field_70170_p != this.field_70170_p
						|| !CombatControlStatusSystem.isFullyStunnedFrom(owner, target,
								"wood_arm_extension")) {
					this.clearBoundControl();
					this.setState(STATE_FADE, 0);
					return;
				}
				this.advanceWrapPresentation(target);
				// Hold starts at phase 0 from beginHold and fades on the call that reaches 40, so
				// it lasts 40 ticks while the wrap keeps growing.
				++phaseTicks;
				if (phaseTicks >= MAX_PULL_RUNTIME_TICKS) {
					this.clearBoundControl();
					this.setState(STATE_FADE, 0);
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(phaseTicks));
				}
			} else if (state == STATE_FADE) {
				// Fade stores phases 1 to 15, then removes the entity on the sixteenth tick.
				++phaseTicks;
				if (phaseTicks >= FADE_TICKS) {
					this.func_70106_y();
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(phaseTicks));
				}
			} else {
				// Any state number outside the five known ones removes the entity.
				this.func_70106_y();
			}
		}

		/**
		 * Advances one travel tick. Reveal moves from phaseTicks/20 to (phaseTicks+1)/20 while the
		 * path end moves from the stored end to desiredPathEnd. Both are split into
		 * CURVE_SWEEP_SUBSTEPS slices. Each slice sweeps every active branch for blocks and
		 * targets, and the earliest hit across branches binds the target. Blocked branches drop
		 * out of the mask, and once none remain the arm fades.
		 */
		private void advanceTravel(LivingEntity owner, int phaseTicks,
				Vector3d desiredPathEnd) {
			Vector3d start = this.getStart();
			Vector3d previousPathEnd = this.getEnd();
			double previousLength = previousPathEnd.func_72438_d(start);
			double desiredLength = desiredPathEnd.func_72438_d(start);
			// Paths shorter than 0.01 or longer than 24.5, measured from start to either end,
			// cannot be swept, so the arm fades instead.
			if (previousLength < 0.01D || desiredLength < 0.01D
					|| previousLength > 24.5D
					|| desiredLength > 24.5D) {
				this.trackingTargetUuid = null;
				this.setState(STATE_FADE, 0);
				return;
			}
			int nextPhaseTick = Math.min(TRAVEL_TICKS, phaseTicks + 1);
			double previousProgress =
					MathHelper.func_151237_a((double) phaseTicks / TRAVEL_TICKS, 0.0D, 1.0D);
			double nextProgress =
					MathHelper.func_151237_a((double) nextPhaseTick / TRAVEL_TICKS, 0.0D, 1.0D);
			int activeMask = this.getActiveBranchMask();
			if (activeMask == 0) {
				this.trackingTargetUuid = null;
				this.setState(STATE_FADE, 0);
				return;
			}
			Vector3d endMotion = desiredPathEnd.func_178788_d(previousPathEnd);
			for (int substep = 1; substep <= CURVE_SWEEP_SUBSTEPS; ++substep) {
				double fromBlend = (substep - 1D) / CURVE_SWEEP_SUBSTEPS;
				double toBlend = (double) substep / CURVE_SWEEP_SUBSTEPS;
				// Example with phaseTicks 5: progress runs 0.25 to 0.30, so slice 1 covers 0.25 to
				// 0.275 and the end moves over the first half of endMotion, and slice 2 covers
				// 0.275 to 0.30 and the second half.
				double fromProgress =
						MathHelper.func_219803_d(fromBlend, previousProgress, nextProgress);
				double toProgress = MathHelper.func_219803_d(toBlend, previousProgress,
						nextProgress);
				Vector3d fromPathEnd =
						previousPathEnd.func_178787_e(endMotion.func_186678_a(fromBlend));
				Vector3d toPathEnd =
						previousPathEnd.func_178787_e(endMotion.func_186678_a(toBlend));
				// Candidates are found once per slice and shared by all six branch sweeps.
				List<LivingEntity> candidates =
						this.findTravelCandidates(owner, start, fromPathEnd, toPathEnd);
				BranchSweepResult earliestHit = null;
				int earliestBranch = -1;
				for (int branch = 0; branch < 6; ++branch) {
					int branchBit = WoodArmBranchGeometry.branchBit(branch);
					if ((activeMask & branchBit) == 0) {
						continue;
					}
					BranchSweepResult branchHit =
							this.sweepRevealedBranch(candidates, start, fromPathEnd, toPathEnd,
									branch, fromProgress, toProgress, fromBlend, toBlend);
					// Branch sweeping can reach other systems, so the loop stops at once if
					// field_70128_L has been set meanwhile.
					if (this.field_70128_L) {
						return;
					}
					// A blocked branch is removed from the mask even when it also reports a
					// target. sweepRevealedBranch returns such a target only if it was reached
					// before the block.
					if (branchHit.blocked) {
						activeMask &= ~branchBit;
					}
					if (branchHit.target == null) {
						continue;
					}
					// Earliest sweep progress wins. Ties within 1e-9 go to the earlier contact
					// along the curve, and then to the lower branch index, so the result does not
					// depend on which branch reported first.
					if (earliestHit == null
							|| branchHit.sweepProgress < earliestHit.sweepProgress - 1.0E-9D
							|| Math.abs(branchHit.sweepProgress - earliestHit.sweepProgress)
									<= 1.0E-9D && (branchHit.contactProgress
											< earliestHit.contactProgress - 1.0E-9D
											|| Math.abs(branchHit.contactProgress
													- earliestHit.contactProgress) <= 1.0E-9D
													&& branch < earliestBranch)) {
						earliestHit = branchHit;
						earliestBranch = branch;
					}
				}
				if (earliestHit != null) {
					this.trackingTargetUuid = null;
					this.trackingAimVelocity =
							net.minecraft.util.math.vector.Vector3d.field_186680_a;
					// The hit's sweep progress maps back into this slice. For example, sweep 0.5
					// in slice 1 (blend 0 to 0.5) puts the end at blend 0.25 and the impact reveal
					// halfway between fromProgress and toProgress.
					double pathEndBlend = MathHelper.func_219803_d(earliestHit.sweepProgress,
							fromBlend, toBlend);
					double impactProgress = MathHelper.func_219803_d(earliestHit.sweepProgress,
							fromProgress, toProgress);
					this.setActiveBranchMask(activeMask);
					this.setEndSynchronized(
							previousPathEnd.func_178787_e(endMotion.func_186678_a(pathEndBlend)));
					this.bindTarget(owner, earliestHit.target, earliestBranch,
							(float) impactProgress);
					return;
				}
				// Every branch is blocked and nothing was hit, so the end moves to its full target
				// for this tick and the arm fades.
				if (activeMask == 0) {
					this.trackingTargetUuid = null;
					this.trackingAimVelocity =
							net.minecraft.util.math.vector.Vector3d.field_186680_a;
					this.setActiveBranchMask(0);
					this.setEndSynchronized(desiredPathEnd);
					this.setState(STATE_FADE, 0);
					return;
				}
			}
			this.setActiveBranchMask(activeMask);
			this.setEndSynchronized(desiredPathEnd);
			// Phase 19 produces nextPhaseTick 20, which ends travel without a hit and starts the
			// fade.
			if (nextPhaseTick >= TRAVEL_TICKS) {
				this.trackingTargetUuid = null;
				this.setState(STATE_FADE, 0);
			} else {
				this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(nextPhaseTick));
			}
		}

		/**
		 * Used only during startup, where the end steers but no sweep runs.
		 */
		private void advanceTrackingEnd(Vector3d desiredEnd) {
			this.setEndSynchronized(this.nextTrackingEnd(desiredEnd));
		}

		/**
		 * Keeps the wrap centred on the target and adds 1/8 of the wrap per call. Both setters
		 * skip writes when nothing changes, so a fully wrapped, still target bumps no sequence.
		 */
		private void advanceWrapPresentation(LivingEntity target) {
			this.setWrapCenterSynchronized(SenjuJutsuCastHelper.targetCenter(target));
			this.setWrapProgressSynchronized(Math.min(1.0F,
					this.getSynchronizedWrapProgress() + 1.0F / WRAP_TICKS));
		}

		/**
		 * Steers the end toward desiredEnd from the current end using the carried aim velocity,
		 * with 24.0 passed as the reach limit. It updates trackingAimVelocity as a side effect, so
		 * calling it twice in a tick moves the end twice.
		 */
		private Vector3d nextTrackingEnd(Vector3d desiredEnd) {
			WoodArmBranchGeometry.TrackingStep step = WoodArmBranchGeometry.steerTrackingPoint(
					this.getStart(), this.getEnd(), desiredEnd, this.trackingAimVelocity,
					24.0D);
			this.trackingAimVelocity = step.getVelocity();
			return step.getPoint();
		}

		/**
		 * Returns null when there is no tracked UUID, when the world is not a ServerWorld, when
		 * the entity is missing, not living or no longer a valid or exclusive target, or when its
		 * centre is more than 24 blocks (576 squared) from start. Callers treat null as losing the
		 * target.
		 */
		@Nullable private Vector3d resolveTrackingEnd(LivingEntity owner) {
			if (this.trackingTargetUuid == null
					|| !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity =
					((ServerWorld) this.field_70170_p).func_217461_a(this.trackingTargetUuid);
			if (!(entity instanceof LivingEntity)
					|| !SenjuJutsuCastHelper.isValidTarget(owner, (LivingEntity) entity)
					|| !this.isExclusiveTargetStillLegal(owner, (LivingEntity) entity)) {
				return null;
			}
			Vector3d center =
					SenjuJutsuCastHelper.targetCenter((LivingEntity) entity);
			return this.getStart().func_72436_e(center) <= 576.0D ? center : null;
		}

		private List<LivingEntity> findTravelCandidates(LivingEntity owner, Vector3d start,
				Vector3d previousEnd, Vector3d nextEnd) {
			// The search box covers the curve between both path ends with a 3.5 margin, plus the
			// hit radius and an allowance for target motion.
			AxisAlignedBB search = WoodArmSweepGeometry.curveBroadphase(start, previousEnd,
					nextEnd, 3.5D, HIT_SWEEP_RADIUS, TARGET_MOTION_BROADPHASE);
			List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(
					this.field_70170_p, search,
					target -> SenjuJutsuCastHelper.isValidTarget(owner, target)
							&& SenjuJutsuCastHelper.canAcquireWoodArmImpact(owner, target)
							&& (this.exclusiveTargetUuid == null
									|| this.exclusiveTargetUuid.equals(target.func_110124_au()))
							&& this.isExclusiveTargetStillLegal(owner, target));
			// Sorting by UUID gives candidates a fixed order regardless of the order the world
			// returns them in.
			candidates.sort((left, right) -> left.func_110124_au()
					.compareTo(right.func_110124_au()));
			return candidates;
		}

		/**
		 * Tests one branch over one slice. Block contacts are gathered first so a blocked branch
		 * is reported even when nothing can be hit. When there are no candidates and no active
		 * deep forest in the world, the function returns early. Otherwise each revealed segment is
		 * checked against forest blocking, and then the nearest target surface is found along the
		 * segments. A hit counts only if it comes before the earliest block and exact rays to the
		 * contact are clear.
		 */
		private BranchSweepResult sweepRevealedBranch(List<LivingEntity> candidates,
				Vector3d start, Vector3d previousEnd, Vector3d nextEnd, int branch,
				double previousReveal, double nextReveal, double tickSliceStart,
				double tickSliceEnd) {
			BranchBlockContact block = this.sweepBranchBlocks(start, previousEnd, nextEnd, branch,
					previousReveal, nextReveal);
			if (candidates.isEmpty() && !DeepForestAreaControlSystem
					.hasActiveForest((ServerWorld) this.field_70170_p)) {
				return BranchSweepResult.blockedOnly(block.blocked);
			}
			List<WoodArmSweepGeometry.CurveSegment> authoredSegments =
					WoodArmSweepGeometry.revealedCurveSweep(start, previousEnd, nextEnd,
							this.getVisualSeed(), branch, previousReveal, nextReveal,
							CURVE_SWEEP_STATIONS);
			for (WoodArmSweepGeometry.CurveSegment segment : authoredSegments) {
				// A forest that stops any segment blocks the whole branch for this slice, whether
				// or not targets are present.
				if (DeepForestAreaControlSystem.blockHostileProjectileSweep(
						(ServerWorld) this.field_70170_p, this, segment.getStart(),
						segment.getEnd())) {
					return BranchSweepResult.blockedOnly(true);
				}
			}
			if (candidates.isEmpty()) {
				return BranchSweepResult.blockedOnly(block.blocked);
			}
			List<WoodArmSweepGeometry.CurveSegment> targetSegments =
					new ArrayList<WoodArmSweepGeometry.CurveSegment>(authoredSegments);
			// The first revealed segment is treated as the advancing tip. It is dropped when its
			// path crosses unloaded blocks, and cut at the block fraction when a block ray hit it.
			WoodArmSweepGeometry.CurveSegment advancingTip = authoredSegments.get(0);
			if (block.tipUnavailable) {
				targetSegments.remove(0);
			} else if (block.tipCappedEnd != null) {
				targetSegments.set(0,
						advancingTip.cappedAt(block.tipBlockFraction, block.tipCappedEnd));
			}

			// Pairs each body box of a multipart target with the entity that owns it, so a hit on
			// any part resolves to that entity.
			final class SurfaceBounds {
				final LivingEntity target;

				final AxisAlignedBB bounds;

				SurfaceBounds(LivingEntity target, AxisAlignedBB bounds) {
					this.target = target;
					this.bounds = bounds;
				}
			}

			List<SurfaceBounds> surfaces = new ArrayList<SurfaceBounds>();
			for (LivingEntity candidate : candidates) {
				for (AxisAlignedBB body : MultipartCombatTargets.bounds(candidate)) {
					surfaces.add(new SurfaceBounds(candidate, body));
				}
			}
			WoodArmSweepGeometry.CurveHit<SurfaceBounds> hit = WoodArmSweepGeometry
					.nearestCurveHit(surfaces, surface -> surface.bounds,
							surface -> targetTickDisplacement(surface.target), targetSegments,
							HIT_SWEEP_RADIUS, tickSliceStart, tickSliceEnd);
			// When the branch is blocked, the hit must be strictly earlier than the block by
			// isEarlierSweepContact's ordering, or it is discarded and only the block is reported.
			if (hit == null || block.blocked
					&& !isEarlierSweepContact(hit.getSweepProgress(), hit.getPathProgress(),
							block.earliestSweep, block.earliestPath)) {
				return BranchSweepResult.blockedOnly(block.blocked);
			}
			WoodArmSweepGeometry.CurveSegment winningSegment =
					targetSegments.get(hit.getSegmentIndex());
			// Two final checks: a direct ray from the winning segment's start to the contact
			// point, and a chain of rays along the curve up to the contact. Either one failing
			// turns the hit into a block.
			if (!this.isExactSweepSegmentBlockClear(winningSegment.getStart(),
					hit.getPosition())
					|| !this.isCurveContactBlockClear(start, previousEnd, nextEnd, branch,
							hit.getPathProgress(), hit.getSweepProgress())) {
				return BranchSweepResult.blockedOnly(true);
			}
			return BranchSweepResult.hit(hit.getTarget().target, hit.getPosition(),
					hit.getPathProgress(), hit.getSweepProgress(), block.blocked);
		}

		/**
		 * Collects where this branch meets blocks during the slice. The tip ray joins the branch
		 * point at the previous reveal on the old curve to the point at the next reveal on the new
		 * curve. Then up to eight rays join old and new curve points at the same progress along
		 * the part that was already revealed. Each contact is recorded as sweep fraction plus path
		 * progress, and the earliest is kept.
		 */
		private BranchBlockContact sweepBranchBlocks(Vector3d start, Vector3d previousEnd,
				Vector3d nextEnd, int branch, double previousReveal, double nextReveal) {
			BranchBlockContact result = new BranchBlockContact();
			Vector3d tipStart = WoodArmBranchGeometry.point(start, previousEnd,
					this.getVisualSeed(), branch, previousReveal);
			Vector3d tipEnd = WoodArmBranchGeometry.point(start, nextEnd,
					this.getVisualSeed(), branch, nextReveal);
			// Unloaded tip blocks count as an immediate block at sweep 0 and hide the tip from
			// target sweeps. The deformation rays are skipped.
			if (!this.isLoadedTravelSegment(tipStart, tipEnd)) {
				result.tipUnavailable = true;
				result.record(0.0D, previousReveal);
				return result;
			}
			BlockRayTraceResult tipBlock =
					this.field_70170_p.func_217299_a(new RayTraceContext(tipStart, tipEnd,
							RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
							this));
			if (tipBlock != null && tipBlock.func_216346_c() == RayTraceResult.Type.BLOCK) {
				result.tipCappedEnd = tipBlock.func_216347_e();
				double tipLengthSquared = tipStart.func_72436_e(tipEnd);
				// The fraction is the distance to the hit divided by the tip length. A 2-block tip
				// hit at 0.5 gives 0.25, and with reveals 0.2 to 0.3 the recorded path progress is
				// 0.225.
				result.tipBlockFraction = tipLengthSquared < 1.0E-12D ? 0.0D : MathHelper
						.func_151237_a(Math.sqrt(tipStart.func_72436_e(result.tipCappedEnd)
								/ tipLengthSquared), 0.0D, 1.0D);
				result.record(result.tipBlockFraction,
						MathHelper.func_219803_d(result.tipBlockFraction, previousReveal,
								nextReveal));
			}
			// With nothing revealed yet, or an end that did not move (squared change at most
			// 1e-12), the revealed curve cannot sweep into blocks.
			if (previousReveal <= 0.0D || previousEnd.func_72436_e(nextEnd) <= 1.0E-12D) {
				return result;
			}
			for (int station = 1; station <= CURVE_DEFORMATION_BLOCK_STATIONS; ++station) {
				// Stations are spread evenly over the already-revealed part. With previousReveal
				// 0.5 they fall at 0.0625, 0.125 and so on up to 0.5.
				double progress = previousReveal * station / CURVE_DEFORMATION_BLOCK_STATIONS;
				Vector3d oldPoint = WoodArmBranchGeometry.point(start, previousEnd,
						this.getVisualSeed(), branch, progress);
				Vector3d newPoint = WoodArmBranchGeometry.point(start, nextEnd,
						this.getVisualSeed(), branch, progress);
				// An unloaded deformation path records a block at sweep 0 for that station's
				// progress and stops the remaining stations.
				if (!this.isLoadedTravelSegment(oldPoint, newPoint)) {
					result.record(0.0D, progress);
					return result;
				}
				BlockRayTraceResult deformationBlock =
						this.field_70170_p.func_217299_a(new RayTraceContext(oldPoint, newPoint,
								RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
								this));
				if (deformationBlock != null
						&& deformationBlock.func_216346_c() == RayTraceResult.Type.BLOCK) {
					Vector3d blockPosition = deformationBlock.func_216347_e();
					double spokeLengthSquared = oldPoint.func_72436_e(newPoint);
					double fraction = spokeLengthSquared < 1.0E-12D ? 0.0D : MathHelper
							.func_151237_a(Math.sqrt(oldPoint.func_72436_e(blockPosition)
									/ spokeLengthSquared), 0.0D, 1.0D);
					result.record(fraction, progress);
				}
			}
			return result;
		}

		/**
		 * Clear only if every sampled block from segment start to contact passes
		 * isLoadedTravelSegment and a collider ray between them hits no block.
		 */
		private boolean isExactSweepSegmentBlockClear(Vector3d segmentStart, Vector3d contact) {
			if (!this.isLoadedTravelSegment(segmentStart, contact)) {
				return false;
			}
			BlockRayTraceResult blockRay = this.field_70170_p.func_217299_a(
					new RayTraceContext(segmentStart, contact, RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE, this));
			return blockRay == null || blockRay.func_216346_c() != RayTraceResult.Type.BLOCK;
		}

		/**
		 * Walks the branch curve from start up to the contact progress, using the path end
		 * interpolated at the hit's sweep progress. It casts one ray per step, roughly contact ×
		 * 48 steps, with at least 1 and at most 48, and any unloaded step or block collision makes
		 * the contact invalid.
		 */
		private boolean isCurveContactBlockClear(Vector3d start, Vector3d previousEnd,
				Vector3d nextEnd, int branch, double contactProgress, double sweepProgress) {
			Vector3d contactEnd = previousEnd.func_178787_e(nextEnd.func_178788_d(previousEnd)
					.func_186678_a(MathHelper.func_151237_a(sweepProgress, 0.0D, 1.0D)));
			double boundedContact = MathHelper.func_151237_a(contactProgress, 0.0D, 1.0D);
			int rays = Math.max(1, Math.min(CURVE_SWEEP_STATIONS, MathHelper
					.func_76143_f(boundedContact * CURVE_SWEEP_STATIONS)));
			Vector3d segmentStart = start;
			for (int station = 1; station <= rays; ++station) {
				double progress = boundedContact * station / rays;
				Vector3d segmentEnd =
						WoodArmBranchGeometry.point(start, contactEnd, this.getVisualSeed(), branch,
								progress);
				if (!this.isLoadedTravelSegment(segmentStart, segmentEnd)) {
					return false;
				}
				BlockRayTraceResult blockRay =
						this.field_70170_p.func_217299_a(new RayTraceContext(segmentStart,
								segmentEnd, RayTraceContext.BlockMode.COLLIDER,
								RayTraceContext.FluidMode.NONE, this));
				if (blockRay != null
						&& blockRay.func_216346_c() == RayTraceResult.Type.BLOCK) {
					return false;
				}
				segmentStart = segmentEnd;
			}
			return true;
		}

		/**
		 * Orders contacts by sweep progress, then by path progress, treating differences within
		 * 1e-9 as ties. An exact tie on both counts as not earlier.
		 */
		private static boolean isEarlierSweepContact(double sweepProgress,
				double pathProgress, double otherSweepProgress, double otherPathProgress) {
			return sweepProgress < otherSweepProgress - 1.0E-9D
					|| Math.abs(sweepProgress - otherSweepProgress) <= 1.0E-9D
							&& pathProgress < otherPathProgress - 1.0E-9D;
		}

		/**
		 * Turns a sweep hit into control. The target is revalidated, the wood-clone interception
		 * is given a chance to consume the attempt, 35 damage is dealt, and the hit only proceeds
		 * if the damage was accepted, the target can be pulled and a full stun of 41 ticks is
		 * reserved at its current position. Any failure fades with no hit branch recorded, so
		 * validatePresentationState still sees a miss.
		 */
		private boolean bindTarget(LivingEntity owner, LivingEntity target, int hitBranch,
				float impactProgress) {
			if (target == null
					|| !SenjuJutsuCastHelper.isValidTarget(owner, target)
					|| !this.isExclusiveTargetStillLegal(owner, target)
					|| !SenjuJutsuCastHelper.canAcquireWoodArmImpact(owner, target)) {
				this.setState(STATE_FADE, 0);
				return false;
			}
			YamatoWoodClonePassiveSystem.HardControlInterception interception =
					YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner,
							target, "wood_arm_extension");
			if (interception.consumesControlAttempt()) {
				this.setState(STATE_FADE, 0);
				return false;
			}
			DamageSource woodArmDamage =
					ElementalJutsuDamage.forRequirement("wood_arm_extension", owner);
			float healthBefore = target.func_110143_aJ();
			float absorptionBefore = target.func_110139_bj();
			boolean attackReported =
					ShinobiDamageFeedbackAttribution.attack(owner,
							target, woodArmDamage, 35.0F);
			boolean damageAccepted = WoodArmPullGeometry.wasDamageAccepted(attackReported,
					YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore,
							absorptionBefore, target));
			Vector3d initialControlAnchor = target.func_213303_ch();
			if (!damageAccepted || !SenjuJutsuCastHelper.canPullTarget(owner, target)
					|| !CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
							owner, target, PULL_CONTROL_RESERVATION_TICKS, initialControlAnchor,
							"wood_arm_extension", woodArmDamage)) {
				this.setState(STATE_FADE, 0);
				return false;
			}
			// Hit branch, impact progress and target identity are written before the state changes
			// to PULL, and the mask goes back to 63, matching what validateBranchState and
			// validatePresentationState demand for pull, hold and fade with a hit.
			this.setHitBranch(hitBranch);
			this.setImpactProgress(impactProgress);
			this.setWrapProgressSynchronized(0.0F);
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(target.func_145782_y()));
			this.setActiveBranchMask(63);
			this.setWrapCenterSynchronized(SenjuJutsuCastHelper.targetCenter(target));
			this.setState(STATE_PULL, 0);
			return true;
		}

		/**
		 * Always true for ordinary casts. For retaliation, the target must be the stored UUID and
		 * YamatoWoodClonePassiveSystem.isLegalHostileImpact must still accept it.
		 */
		private boolean isExclusiveTargetStillLegal(LivingEntity owner,
				@Nullable LivingEntity target) {
			return this.exclusiveTargetUuid == null
					|| target != null
							&& this.exclusiveTargetUuid.equals(target.func_110124_au())
							&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
		}

		/**
		 * Converts the stun into a hold of MAX_PULL_RUNTIME_TICKS at the given anchor. Refusal by
		 * any check releases control instead, and success restarts the phase count at 0 in
		 * STATE_HOLD.
		 */
		private void beginHold(LivingEntity owner, LivingEntity target, Vector3d anchor) {
			if (!this.isExclusiveTargetStillLegal(owner, target)
					|| !RinneganJutsuEntities.isSafePosition(target, anchor)
					|| !CombatControlStatusSystem.beginFullStunHoldFrom(owner, target,
							MAX_PULL_RUNTIME_TICKS, anchor, "wood_arm_extension")) {
				this.releaseControlAndFade(target);
				return;
			}
			this.setWrapCenterSynchronized(SenjuJutsuCastHelper.targetCenter(target));
			this.setState(STATE_HOLD, 0);
		}

		/**
		 * Stops pulling and holds the target where it stands, provided isSafePosition accepts that
		 * position. Otherwise the target is released.
		 */
		private void holdAtCurrentPosition(LivingEntity owner, @Nullable LivingEntity target) {
			if (target == null
					|| !RinneganJutsuEntities.isSafePosition(target, target.func_213303_ch())) {
				this.releaseControlAndFade(target);
				return;
			}
			this.advanceWrapPresentation(target);
			this.beginHold(owner, target, target.func_213303_ch());
		}

		@Nullable private Vector3d computePullAnchor(LivingEntity owner, LivingEntity target) {
			return this.retaliationPullOrigin == null ? computeAnchor(owner, target)
					: computeRetaliationAnchor(this.retaliationPullOrigin, target);
		}

		/**
		 * Squared distance, compared against 625 by the pull check.
		 */
		private double pullRangeSquared(LivingEntity owner, LivingEntity target) {
			return this.retaliationPullOrigin == null ? owner.func_70068_e(target)
					: this.retaliationPullOrigin
							.func_72436_e(target.func_213303_ch());
		}

		@Nullable Vector3d getRetaliationPullOrigin() {
			return this.retaliationPullOrigin;
		}

		/**
		 * The pull direction is the horizontal line from the origin toward the target, falling
		 * back to +Z when the two are stacked vertically, and the target itself is used as the ray
		 * source for line of effect.
		 */
		@Nullable private static Vector3d computeRetaliationAnchor(Vector3d origin,
				LivingEntity target) {
			Vector3d horizontal = target.func_213303_ch().func_178788_d(origin);
			horizontal = new Vector3d(horizontal.field_72450_a, 0.0D, horizontal.field_72449_c);
			horizontal = ChidoriTechniqueSupport.safeNormalize(horizontal,
					new Vector3d(0.0D, 0.0D, 1.0D));
			return selectPullAnchor(origin, horizontal, target, target);
		}

		/**
		 * Samples the straight move at about one point per 0.18 blocks, with at least one. The
		 * start point is not sampled, and the end point always is.
		 */
		private boolean isPullPathSafe(LivingEntity target, Vector3d start, Vector3d end) {
			Vector3d delta = end.func_178788_d(start);
			int samples = Math.max(1,
					MathHelper.func_76143_f(Math.sqrt(delta.func_189985_c()) / 0.18D));
			for (int sample = 1; sample <= samples; ++sample) {
				Vector3d position = start
						.func_178787_e(delta.func_186678_a((double) sample / samples));
				if (!RinneganJutsuEntities.isSafePosition(target, position)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Displacement over the last tick, from the current coordinates minus field_70142_S,
		 * field_70137_T and field_70136_U. If that is not finite, func_213322_ci is returned
		 * instead.
		 */
		private static Vector3d targetTickDisplacement(LivingEntity target) {
			Vector3d actual = new net.minecraft.util.math.vector.Vector3d(
					target.func_226277_ct_() - target.field_70142_S,
					target.func_226278_cu_() - target.field_70137_T,
					target.func_226281_cx_() - target.field_70136_U);
			if (ChidoriTechniqueSupport.isFinite(actual)) {
				return actual;
			}
			return target.func_213322_ci();
		}

		private static void stopTarget(@Nullable LivingEntity target) {
			if (target == null) {
				return;
			}
			target.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
		}

		/**
		 * Order: the target is stopped first, then the stun is released, then the fade starts at
		 * phase 0.
		 */
		private void releaseControlAndFade(@Nullable LivingEntity target) {
			stopTarget(target);
			this.clearBoundControl();
			this.setState(STATE_FADE, 0);
		}

		/**
		 * Samples about every half block from start to end, including both endpoints. Every
		 * sampled block must pass both world checks, otherwise the segment cannot be swept.
		 */
		private boolean isLoadedTravelSegment(Vector3d start, Vector3d end) {
			Vector3d delta = end.func_178788_d(start);
			int steps = Math.max(1, MathHelper.func_76143_f(delta.func_72433_c() / 0.5D));
			for (int step = 0; step <= steps; ++step) {
				Vector3d point =
						start.func_178787_e(delta.func_186678_a((double) step / steps));
				BlockPos block = new BlockPos(point);
				if (!this.field_70170_p.func_175667_e(block)
						|| !this.field_70170_p.func_175723_af().func_177746_a(block)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Anchors in front of the owner. The owner's look vector is flattened, and when it is
		 * nearly vertical (squared horizontal length below 1e-6) a direction derived from
		 * field_70177_z converted to radians is used instead. The result is normalized, with +Z as
		 * the last fallback.
		 */
		@Nullable private static Vector3d computeAnchor(LivingEntity owner,
				LivingEntity target) {
			Vector3d look = owner.func_70040_Z();
			Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
			if (!ChidoriTechniqueSupport.isFinite(horizontal)
					|| horizontal.func_189985_c() < 1.0E-6D) {
				float yaw = owner.field_70177_z * ((float) Math.PI / 180.0F);
				horizontal = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D,
						MathHelper.func_76134_b(yaw));
			}
			horizontal = ChidoriTechniqueSupport.safeNormalize(horizontal,
					new Vector3d(0.0D, 0.0D, 1.0D));
			return selectPullAnchor(owner.func_213303_ch(), horizontal, target, owner);
		}

		/**
		 * A candidate is accepted only if there is line of effect from the target's raised centre
		 * to the candidate's raised centre, traced with raySource, and isSafePosition accepts the
		 * candidate for this target.
		 */
		@Nullable private static Vector3d selectPullAnchor(Vector3d origin, Vector3d horizontal,
				LivingEntity target, Entity raySource) {
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D,
					Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
			double centerOffset = Math.min(0.8D, target.func_213302_cg() * 0.45D);
			return WoodArmPullGeometry.selectNearestSafeAnchor(origin, horizontal,
					PULL_ANCHOR_CANDIDATE_DISTANCES, candidate -> {
						Vector3d candidateCenter =
								candidate.func_72441_c(0.0D, centerOffset, 0.0D);
						return SenjuJutsuCastHelper.hasLineOfEffect(target.field_70170_p,
								raySource, targetCenter, candidateCenter)
								&& RinneganJutsuEntities.isSafePosition(target, candidate);
					});
		}

		/**
		 * Every state change restarts the phase count, so each phase measures its own duration
		 * from 0.
		 */
		private void setState(int state, int phaseTicks) {
			this.field_70180_af.func_187227_b(STATE, Integer.valueOf(state));
			this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(phaseTicks));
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

		public int getActiveBranchMask() {
			return this.field_70180_af.func_187225_a(ACTIVE_BRANCH_MASK);
		}

		public int getHitBranch() {
			return this.field_70180_af.func_187225_a(HIT_BRANCH);
		}

		public float getImpactProgress() {
			return this.field_70180_af.func_187225_a(IMPACT_PROGRESS);
		}

		private void setImpactProgress(float progress) {
			this.field_70180_af.func_187227_b(IMPACT_PROGRESS,
					Float.valueOf(requireUnitProgress(progress, "Wood Arm impact progress")));
		}

		private float getSynchronizedWrapProgress() {
			return this.field_70180_af.func_187225_a(WRAP_PROGRESS);
		}

		/**
		 * Changes of 1e-6 or less are ignored, so repeated equal values do not bump
		 * VISUAL_ANCHOR_SEQUENCE. Values outside 0 to 1 throw.
		 */
		private void setWrapProgressSynchronized(float progress) {
			progress = requireUnitProgress(progress, "Wood Arm synchronized wrap progress");
			if (Math.abs(progress - this.getSynchronizedWrapProgress()) <= 1.0E-6F) {
				return;
			}
			this.field_70180_af.func_187227_b(WRAP_PROGRESS, Float.valueOf(progress));
			this.bumpVisualAnchorSequence();
		}

		private void setActiveBranchMask(int mask) {
			this.field_70180_af.func_187227_b(ACTIVE_BRANCH_MASK,
					Integer.valueOf(requireActiveBranchMask(mask)));
		}

		private void setHitBranch(int branch) {
			this.field_70180_af.func_187227_b(HIT_BRANCH,
					Integer.valueOf(requireHitBranch(branch)));
		}

		public int getVisualAgeTicks() {
			return this.field_70180_af.func_187225_a(VISUAL_AGE);
		}

		/**
		 * Adds the clamped partial tick to the whole-tick age, so the result lies between age and
		 * age + 1.
		 */
		public float getVisualAge(float partialTicks) {
			return this.getVisualAgeTicks()
					+ MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
		}

		/**
		 * While wrapping, reveal runs from the impact point to full length as the wrap completes.
		 * For example, impact 0.6 with wrap 0.5 gives 0.8. Otherwise WoodArmVisualTimeline decides
		 * the reveal from state and phase.
		 */
		public float getReveal(float partialTicks) {
			float ordinaryReveal = WoodArmVisualTimeline.reveal(this.getState(),
					this.getPhaseTicks(), partialTicks);
			return this.isWrappingTarget()
					? MathHelper.func_219799_g(this.getWrapProgress(partialTicks),
							this.getImpactProgress(), 1.0F) : ordinaryReveal;
		}

		/**
		 * The client blends wrap progress between the values captured at the last sequence bump,
		 * while the server returns the synchronized value.
		 */
		public float getWrapProgress(float partialTicks) {
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
				return MathHelper.func_219799_g(this.clientAnchorBlend(partialTicks),
						this.clientRenderWrapProgressFrom, this.clientRenderWrapProgressTo);
			}
			return this.getSynchronizedWrapProgress();
		}

		/**
		 * True only after an accepted hit, which is the only time hit branch becomes non-negative,
		 * and only in pull, hold or fade.
		 */
		public boolean isWrappingTarget() {
			int state = this.getState();
			return this.getHitBranch() >= 0
					&& (state == STATE_PULL || state == STATE_HOLD || state == STATE_FADE);
		}

		/**
		 * Example: phase 8 with partial 0 gives 1 − 8/16 = 0.5. Every state other than fade gives
		 * 1.
		 */
		public float getFade(float partialTicks) {
			if (this.getState() != STATE_FADE) {
				return 1.0F;
			}
			return 1.0F - MathHelper.func_76131_a(
					(this.getPhaseTicks() + partialTicks) / FADE_TICKS, 0.0F, 1.0F);
		}

		public Vector3d getStart() {
			return decodeSynchronizedVector(this.field_70180_af.func_187225_a(START));
		}

		public Vector3d getEnd() {
			return decodeSynchronizedVector(this.field_70180_af.func_187225_a(END));
		}

		public Vector3d getWrapCenter() {
			return decodeSynchronizedVector(this.field_70180_af.func_187225_a(WRAP_CENTER));
		}

		public Vector3d getRenderEnd(float partialTicks) {
			return this.interpolateClientAnchor(this.clientRenderEndFrom,
					this.clientRenderEndTo, partialTicks, this.getEnd());
		}

		public Vector3d getRenderWrapCenter(float partialTicks) {
			return this.interpolateClientAnchor(this.clientRenderWrapFrom,
					this.clientRenderWrapTo, partialTicks, this.getWrapCenter());
		}

		public Vector3d getVisibleEnd(float partialTicks) {
			return WoodArmVisualTimeline.visibleEnd(this.getStart(), this.getEnd(),
					this.getState(), this.getPhaseTicks(), partialTicks);
		}

		private void setStart(Vector3d start) {
			this.field_70180_af.func_187227_b(START, encodeSynchronizedVector(start));
		}

		private void setEnd(Vector3d end) {
			this.field_70180_af.func_187227_b(END, encodeSynchronizedVector(end));
		}

		/**
		 * The end is validated before the comparison. Moves of 1e-10 or less in squared distance
		 * (about 1e-5 blocks) are dropped so that the sequence counter bumps only on a real
		 * change.
		 */
		private void setEndSynchronized(Vector3d end) {
			end = requirePacketVector(end, "Wood Arm synchronized end");
			if (end.func_72436_e(this.getEnd()) <= 1.0E-10D) {
				return;
			}
			this.setEnd(end);
			this.bumpVisualAnchorSequence();
		}

		private void setWrapCenter(Vector3d center) {
			this.field_70180_af.func_187227_b(WRAP_CENTER, encodeSynchronizedVector(center));
		}

		private void setWrapCenterSynchronized(Vector3d center) {
			center = requirePacketVector(center, "Wood Arm synchronized wrap center");
			if (center.func_72436_e(this.getWrapCenter()) <= 1.0E-10D) {
				return;
			}
			this.setWrapCenter(center);
			this.bumpVisualAnchorSequence();
		}

		private void bumpVisualAnchorSequence() {
			this.field_70180_af.func_187227_b(VISUAL_ANCHOR_SEQUENCE,
					Integer.valueOf(this.field_70180_af.func_187225_a(VISUAL_ANCHOR_SEQUENCE)
							.intValue() + 1));
		}

		/**
		 * On the client, the position is interpolated from "from" to "to" by the two-tick blend.
		 * On the server, the synchronized value is returned unchanged.
		 */
		private Vector3d interpolateClientAnchor(Vector3d from, Vector3d to,
				float partialTicks, Vector3d serverValue) {
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
				return from.func_178787_e(to.func_178788_d(from)
						.func_186678_a(this.clientAnchorBlend(partialTicks)));
			}
			return serverValue;
		}

		/**
		 * The blend runs over two ticks from clientAnchorBasisTick. For example, 1 tick plus
		 * partial 0.5 gives 1.5 / 2 = 0.75, and anything past two ticks stays at 1.
		 */
		private float clientAnchorBlend(float partialTicks) {
			float elapsed =
					this.field_70173_aa - this.clientAnchorBasisTick
							+ MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
			return MathHelper.func_76131_a(elapsed / 2.0F, 0.0F, 1.0F);
		}

		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			// Only the client reacts, and only to the sequence key. Current rendered values are
			// read at partial 0 before any field is overwritten, so a new target starts from where
			// the arm was drawn and not from the old "to", which avoids a visible jump.
			if (this.field_70170_p == null || !this.field_70170_p.field_72995_K
					|| key != VISUAL_ANCHOR_SEQUENCE) {
				return;
			}
			Vector3d renderedEnd = this.getRenderEnd(0.0F);
			Vector3d renderedWrap = this.getRenderWrapCenter(0.0F);
			float renderedWrapProgress = this.getWrapProgress(0.0F);
			this.clientRenderEndFrom = renderedEnd;
			this.clientRenderEndTo = this.getEnd();
			this.clientRenderWrapFrom = renderedWrap;
			this.clientRenderWrapTo = this.getWrapCenter();
			this.clientRenderWrapProgressFrom = renderedWrapProgress;
			this.clientRenderWrapProgressTo = this.getSynchronizedWrapProgress();
			this.clientAnchorBasisTick = this.field_70173_aa;
		}

		/**
		 * Shared entry for configuration, loading and spawn data. Identity and synchronized
		 * parameters are written, branch and presentation rules are checked before mask, branch
		 * and progress are stored, the sequence is reset to 0, client interpolation is collapsed
		 * onto the snapshot so no blend is running, and the entity is placed at the midpoint of
		 * start and end. controlCleanupComplete goes back to false.
		 */
		private void applySnapshot(UUID ownerUuid, int ownerId, @Nullable UUID targetUuid,
				int targetId, @Nullable UUID trackingTargetUuid, int state, int phaseTicks,
				int visualAge, int seed, int activeBranchMask, int hitBranch,
				float impactProgress, float wrapProgress, Vector3d start, Vector3d end,
				Vector3d wrapCenter) {
			this.ownerUuid = ownerUuid;
			this.targetUuid = targetUuid;
			this.trackingTargetUuid = trackingTargetUuid;
			this.controlCleanupComplete = false;
			this.trackingAimVelocity =
					net.minecraft.util.math.vector.Vector3d.field_186680_a;
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(targetId));
			this.field_70180_af.func_187227_b(STATE, Integer.valueOf(state));
			this.field_70180_af.func_187227_b(PHASE_TICKS, Integer.valueOf(phaseTicks));
			this.field_70180_af.func_187227_b(VISUAL_AGE,
					Integer.valueOf(requireVisualAge(visualAge)));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(seed));
			validateBranchState(activeBranchMask, hitBranch, state,
					"Wood Arm snapshot branches");
			validatePresentationState(targetUuid, state, activeBranchMask, hitBranch,
					impactProgress, wrapProgress, "Wood Arm snapshot presentation");
			this.field_70180_af.func_187227_b(ACTIVE_BRANCH_MASK,
					Integer.valueOf(activeBranchMask));
			this.field_70180_af.func_187227_b(HIT_BRANCH, Integer.valueOf(hitBranch));
			this.field_70180_af.func_187227_b(IMPACT_PROGRESS,
					Float.valueOf(requireUnitProgress(impactProgress,
							"Wood Arm snapshot impact progress")));
			this.field_70180_af.func_187227_b(WRAP_PROGRESS,
					Float.valueOf(requireUnitProgress(wrapProgress,
							"Wood Arm snapshot wrap progress")));
			this.setStart(start);
			this.setEnd(end);
			this.setWrapCenter(wrapCenter);
			this.field_70180_af.func_187227_b(VISUAL_ANCHOR_SEQUENCE, Integer.valueOf(0));
			this.clientRenderEndFrom = end;
			this.clientRenderEndTo = end;
			this.clientRenderWrapFrom = wrapCenter;
			this.clientRenderWrapTo = wrapCenter;
			this.clientRenderWrapProgressFrom = wrapProgress;
			this.clientRenderWrapProgressTo = wrapProgress;
			this.clientAnchorBasisTick = this.field_70173_aa;
			Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
			this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b,
					midpoint.field_72449_c);
		}

		/**
		 * The cached entity id is accepted only if that entity's UUID matches. On the server, a
		 * UUID lookup is used as a fallback and refreshes the cached id. Clients have only the id
		 * path and return null if it does not match.
		 */
		@Nullable public LivingEntity getOwnerLiving() {
			Entity entity =
					this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			if (entity instanceof LivingEntity && this.ownerUuid != null
					&& this.ownerUuid.equals(entity.func_110124_au())) {
				return (LivingEntity) entity;
			}
			if (!this.field_70170_p.field_72995_K && this.ownerUuid != null
					&& this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
				if (entity instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(entity.func_145782_y()));
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		@Nullable public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		@Nullable public LivingEntity getTargetLiving() {
			Entity entity =
					this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
			if (entity instanceof LivingEntity && this.targetUuid != null
					&& this.targetUuid.equals(entity.func_110124_au())) {
				return (LivingEntity) entity;
			}
			if (!this.field_70170_p.field_72995_K && this.targetUuid != null
					&& this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (entity instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(entity.func_145782_y()));
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			int schemaVersion = requireSavedDataSchema(nbt);
			UUID owner = requireUuid(nbt, "Owner", "Wood Arm owner");
			UUID target = nbt.func_186855_b("Target") ? nbt.func_186857_a("Target") : null;
			UUID trackingTarget = schemaVersion >= PRE_WRAP_SAVED_DATA_SCHEMA_VERSION
					&& nbt.func_186855_b("TrackingTarget")
							? nbt.func_186857_a("TrackingTarget") : null;
			int ownerId = requireOwnerId(requireSavedInt(nbt, "OwnerId", "Wood Arm owner id"));
			int targetId = requireTargetId(requireSavedInt(nbt, "TargetId", "Wood Arm target id"));
			int state = requireState(requireSavedInt(nbt, "State", "Wood Arm state"));
			int phaseTicks = requirePhaseTicks(state,
					requireSavedInt(nbt, "PhaseTicks", "Wood Arm phase tick"));
			// Saves without VisualAge get an age rebuilt from state and phase by
			// WoodArmVisualTimeline.legacyVisualAge.
			int visualAge = nbt.func_150297_b("VisualAge", TAG_ANY_NUMERIC)
					? requireVisualAge(nbt.func_74762_e("VisualAge"))
					: WoodArmVisualTimeline.legacyVisualAge(state, phaseTicks);
			validateTargetIdentity(target, targetId, state, "Wood Arm saved target");
			int seed = requireSavedInt(nbt, "VisualSeed", "Wood Arm visual seed");
			int activeBranchMask = schemaVersion >= PRE_WRAP_SAVED_DATA_SCHEMA_VERSION
					? requireActiveBranchMask(requireSavedInt(nbt, "ActiveBranchMask",
							"Wood Arm active branch mask")) : legacyActiveBranchMask(state, target,
									seed);
			int hitBranch = schemaVersion >= PRE_WRAP_SAVED_DATA_SCHEMA_VERSION
					? requireHitBranch(requireSavedInt(nbt, "HitBranch", "Wood Arm hit branch"))
					: legacyHitBranch(state, target, seed);
			// Example: a version-1 save in STATE_FADE with no target gets hit branch -1 from
			// legacyHitBranch. A version-2 save in FADE with hit branch 3 and no target is reset
			// to -1 here, so validatePresentationState accepts it.
			if (schemaVersion < SAVED_DATA_SCHEMA_VERSION && hitBranch >= 0) {
				if (target == null) {
					hitBranch = -1;
				} else {
					activeBranchMask = 63;
				}
			}
			validateBranchState(activeBranchMask, hitBranch, state, "Wood Arm saved branches");
			Vector3d start = readVector(nbt, "Start");
			Vector3d end = readVector(nbt, "End");
			float impactProgress = schemaVersion >= SAVED_DATA_SCHEMA_VERSION
					? requireUnitProgress(requireSavedFloat(nbt, "ImpactProgress",
							"Wood Arm impact progress"), "Wood Arm impact progress")
					: hitBranch >= 0 ? 1.0F : 0.0F;
			float wrapProgress = schemaVersion >= SAVED_DATA_SCHEMA_VERSION
					? requireUnitProgress(requireSavedFloat(nbt, "WrapProgress",
							"Wood Arm wrap progress"), "Wood Arm wrap progress")
					: hitBranch >= 0 ? 1.0F : 0.0F;
			Vector3d wrapCenter = schemaVersion >= SAVED_DATA_SCHEMA_VERSION
					? readVector(nbt, "WrapCenter") : end;
			requireReach(start, end, "Wood Arm saved reach");
			this.applySnapshot(owner, ownerId, target, targetId, trackingTarget, state,
					phaseTicks, visualAge, seed, activeBranchMask, hitBranch, impactProgress,
					wrapProgress, start, end, wrapCenter);
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			UUID owner = requireUuid(this.ownerUuid, "Wood Arm owner");
			int ownerId = requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID));
			int targetId = requireTargetId(this.field_70180_af.func_187225_a(TARGET_ID));
			int state = requireState(this.getState());
			int phaseTicks = requirePhaseTicks(state, this.getPhaseTicks());
			validateTargetIdentity(this.targetUuid, targetId, state, "Wood Arm target");
			int activeBranchMask = requireActiveBranchMask(this.getActiveBranchMask());
			int hitBranch = requireHitBranch(this.getHitBranch());
			validateBranchState(activeBranchMask, hitBranch, state, "Wood Arm branches");
			validatePresentationState(this.targetUuid, state, activeBranchMask, hitBranch,
					this.getImpactProgress(), this.getSynchronizedWrapProgress(),
					"Wood Arm presentation");
			Vector3d start = requirePacketVector(this.getStart(), "Wood Arm start");
			Vector3d end = requirePacketVector(this.getEnd(), "Wood Arm end");
			Vector3d wrapCenter = requirePacketVector(this.getWrapCenter(), "Wood Arm wrap center");
			requireReach(start, end, "Wood Arm reach");
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_186854_a("Owner", owner);
			if (this.targetUuid != null) {
				nbt.func_186854_a("Target", this.targetUuid);
			}
			if (this.trackingTargetUuid != null) {
				nbt.func_186854_a("TrackingTarget", this.trackingTargetUuid);
			}
			nbt.func_74768_a("OwnerId", ownerId);
			nbt.func_74768_a("TargetId", targetId);
			nbt.func_74768_a("State", state);
			nbt.func_74768_a("PhaseTicks", phaseTicks);
			nbt.func_74768_a("VisualAge", requireVisualAge(this.getVisualAgeTicks()));
			nbt.func_74768_a("VisualSeed", this.getVisualSeed());
			nbt.func_74768_a("ActiveBranchMask", activeBranchMask);
			nbt.func_74768_a("HitBranch", hitBranch);
			nbt.func_74776_a("ImpactProgress", requireUnitProgress(this.getImpactProgress(),
					"Wood Arm impact progress"));
			nbt.func_74776_a("WrapProgress", requireUnitProgress(
					this.getSynchronizedWrapProgress(), "Wood Arm wrap progress"));
			writeVector(nbt, "Start", start);
			writeVector(nbt, "End", end);
			writeVector(nbt, "WrapCenter", wrapCenter);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Wood Arm spawn data");
			UUID owner = requireUuid(this.ownerUuid, "Wood Arm spawn owner");
			int ownerId = requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID));
			int targetId = requireTargetId(this.field_70180_af.func_187225_a(TARGET_ID));
			int state = requireState(this.getState());
			int phaseTicks = requirePhaseTicks(state, this.getPhaseTicks());
			validateTargetIdentity(this.targetUuid, targetId, state, "Wood Arm spawn target");
			int activeBranchMask = requireActiveBranchMask(this.getActiveBranchMask());
			int hitBranch = requireHitBranch(this.getHitBranch());
			validateBranchState(activeBranchMask, hitBranch, state,
					"Wood Arm spawn branches");
			validatePresentationState(this.targetUuid, state, activeBranchMask, hitBranch,
					this.getImpactProgress(), this.getSynchronizedWrapProgress(),
					"Wood Arm spawn presentation");
			Vector3d start = requirePacketVector(this.getStart(), "Wood Arm spawn start");
			Vector3d end = requirePacketVector(this.getEnd(), "Wood Arm spawn end");
			Vector3d wrapCenter =
					requirePacketVector(this.getWrapCenter(), "Wood Arm spawn wrap center");
			requireReach(start, end, "Wood Arm spawn reach");
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.writeBoolean(this.isWoodCloneRetaliation());
			buffer.func_150787_b(ownerId);
			buffer.func_179252_a(owner);
			buffer.writeBoolean(this.targetUuid != null);
			if (this.targetUuid != null) {
				buffer.func_150787_b(targetId);
				buffer.func_179252_a(this.targetUuid);
			}
			buffer.func_150787_b(state);
			buffer.func_150787_b(phaseTicks);
			buffer.func_150787_b(requireVisualAge(this.getVisualAgeTicks()));
			buffer.func_150787_b(activeBranchMask);
			buffer.func_150787_b(hitBranch);
			buffer.writeFloat(requireUnitProgress(this.getImpactProgress(),
					"Wood Arm spawn impact progress"));
			buffer.writeFloat(requireUnitProgress(this.getSynchronizedWrapProgress(),
					"Wood Arm spawn wrap progress"));
			buffer.writeInt(this.getVisualSeed());
			writePacketVector(buffer, start);
			writePacketVector(buffer, end);
			writePacketVector(buffer, wrapCenter);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Wood Arm spawn data");
			requireSpawnDataVersion(buffer.readUnsignedByte());
			boolean woodCloneRetaliation = buffer.readBoolean();
			int ownerId = requireOwnerId(buffer.func_150792_a());
			UUID owner = requireUuid(buffer.func_179253_g(), "Wood Arm spawn owner");
			boolean hasTarget = buffer.readBoolean();
			int targetId = hasTarget ? requireTargetId(buffer.func_150792_a()) : -1;
			UUID target = hasTarget
					? requireUuid(buffer.func_179253_g(), "Wood Arm spawn target") : null;
			int state = requireState(buffer.func_150792_a());
			int phaseTicks = requirePhaseTicks(state, buffer.func_150792_a());
			int visualAge = requireVisualAge(buffer.func_150792_a());
			validateTargetIdentity(target, targetId, state, "Wood Arm spawn target");
			int activeBranchMask = requireActiveBranchMask(buffer.func_150792_a());
			int hitBranch = requireHitBranch(buffer.func_150792_a());
			float impactProgress = requireUnitProgress(buffer.readFloat(),
					"Wood Arm spawn impact progress");
			float wrapProgress = requireUnitProgress(buffer.readFloat(),
					"Wood Arm spawn wrap progress");
			validateBranchState(activeBranchMask, hitBranch, state,
					"Wood Arm spawn branches");
			int seed = buffer.readInt();
			Vector3d start = readPacketVector(buffer, "Wood Arm spawn start");
			Vector3d end = readPacketVector(buffer, "Wood Arm spawn end");
			Vector3d wrapCenter = readPacketVector(buffer, "Wood Arm spawn wrap center");
			requireReach(start, end, "Wood Arm spawn reach");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Wood Arm spawn data");
			this.applySnapshot(owner, ownerId, target, targetId, null, state, phaseTicks,
					visualAge, seed, activeBranchMask, hitBranch, impactProgress, wrapProgress,
					start, end, wrapCenter);
			this.field_70180_af.func_187227_b(WOOD_CLONE_RETALIATION,
					woodCloneRetaliation);
		}
	}

	/**
	 * Running record of one branch's block contacts in a slice. blocked turns true on any record,
	 * while earliestSweep and earliestPath keep only the earliest contact, ordered like
	 * isEarlierSweepContact.
	 */
	private static final class BranchBlockContact {
		private boolean blocked;
		private boolean tipUnavailable;
		@Nullable private Vector3d tipCappedEnd;
		private double tipBlockFraction;
		private double earliestSweep = Double.POSITIVE_INFINITY;
		private double earliestPath = Double.POSITIVE_INFINITY;

		private void record(double sweepProgress, double pathProgress) {
			this.blocked = true;
			if (sweepProgress < this.earliestSweep - 1.0E-9D
					|| Math.abs(sweepProgress - this.earliestSweep) <= 1.0E-9D
							&& pathProgress < this.earliestPath - 1.0E-9D) {
				this.earliestSweep = sweepProgress;
				this.earliestPath = pathProgress;
			}
		}
	}

	/**
	 * Result of one branch sweep. A null target means no hit, and blockedOnly results carry
	 * infinite progress values.
	 */
	private static final class BranchSweepResult {
		private final LivingEntity target;
		private final Vector3d hitPosition;
		private final double contactProgress;
		private final double sweepProgress;
		private final boolean blocked;

		private BranchSweepResult(@Nullable LivingEntity target,
				@Nullable Vector3d hitPosition, double contactProgress,
				double sweepProgress, boolean blocked) {
			this.target = target;
			this.hitPosition = hitPosition;
			this.contactProgress = contactProgress;
			this.sweepProgress = sweepProgress;
			this.blocked = blocked;
		}

		private static BranchSweepResult blockedOnly(boolean blocked) {
			return new BranchSweepResult(null, null, Double.POSITIVE_INFINITY,
					Double.POSITIVE_INFINITY, blocked);
		}

		private static BranchSweepResult hit(LivingEntity target, Vector3d hitPosition,
				double contactProgress, double sweepProgress, boolean blocked) {
			return new BranchSweepResult(target, hitPosition, contactProgress, sweepProgress,
					blocked);
		}
	}

	/**
	 * Key 10 is the tag type required for the vector compound. Components must be numeric, and the
	 * result must pass requirePacketVector, so a missing or out-of-range vector throws
	 * IllegalStateException.
	 */
	private static Vector3d readVector(CompoundNBT nbt, String key) {
		if (nbt == null || !nbt.func_150297_b(key, 10)) {
			throw new IllegalStateException("Wood Arm " + key + " is missing.");
		}
		CompoundNBT value = nbt.func_74775_l(key);
		requireVectorComponents(value, "Wood Arm " + key);
		Vector3d vector = new Vector3d(value.func_74769_h("X"),
				value.func_74769_h("Y"), value.func_74769_h("Z"));
		return requirePacketVector(vector, "Wood Arm " + key);
	}

	private static void requireVectorComponents(CompoundNBT vector, String source) {
		if (vector == null || !vector.func_150297_b("X", TAG_ANY_NUMERIC)
				|| !vector.func_150297_b("Y", TAG_ANY_NUMERIC)
				|| !vector.func_150297_b("Z", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source
					+ " must contain numeric X, Y, and Z components.");
		}
	}

	private static void writeVector(CompoundNBT nbt, String key, Vector3d vector) {
		vector = requirePacketVector(vector, "Wood Arm " + key);
		CompoundNBT value = new CompoundNBT();
		value.func_74780_a("X", vector.field_72450_a);
		value.func_74780_a("Y", vector.field_72448_b);
		value.func_74780_a("Z", vector.field_72449_c);
		nbt.func_218657_a(key, value);
	}

	/**
	 * Accepts only versions 1, 2 and 3 and throws for a missing version, so unknown data is
	 * rejected rather than partly loaded.
	 */
	private static int requireSavedDataSchema(CompoundNBT nbt) {
		if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(
					"Wood Arm saved data has no numeric schema version.");
		}
		int version = nbt.func_74762_e("SchemaVersion");
		if (version != LEGACY_SAVED_DATA_SCHEMA_VERSION
				&& version != PRE_WRAP_SAVED_DATA_SCHEMA_VERSION
				&& version != SAVED_DATA_SCHEMA_VERSION) {
			throw new IllegalStateException("Wood Arm saved data has unsupported schema version "
					+ version + ".");
		}
		return version;
	}

	private static int requireSavedInt(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing or invalid.");
		}
		return nbt.func_74762_e(key);
	}

	private static float requireSavedFloat(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing or invalid.");
		}
		return nbt.func_74760_g(key);
	}

	private static void requireSpawnDataVersion(int version) {
		if (version != SPAWN_DATA_VERSION) {
			throw new IllegalStateException("Wood Arm spawn data has unsupported version "
					+ version + ".");
		}
	}

	private static UUID requireUuid(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_186855_b(key)) {
			throw new IllegalStateException(source + " is missing.");
		}
		return nbt.func_186857_a(key);
	}

	private static UUID requireUuid(UUID uuid, String source) {
		if (uuid == null) {
			throw new IllegalStateException(source + " is missing.");
		}
		return uuid;
	}

	private static int requireOwnerId(int ownerId) {
		if (ownerId < 0) {
			throw new IllegalStateException("Wood Arm owner id is invalid: " + ownerId);
		}
		return ownerId;
	}

	private static int requireTargetId(int targetId) {
		if (targetId < -1) {
			throw new IllegalStateException("Wood Arm target id is invalid: " + targetId);
		}
		return targetId;
	}

	/**
	 * Only bits 0 to 5 may be set, so 0 to 63 pass and 64 or any negative value throws.
	 */
	private static int requireActiveBranchMask(int mask) {
		if (mask < 0 || (mask & ~0x3f) != 0) {
			throw new IllegalStateException(
					"Wood Arm active branch mask is invalid: " + mask);
		}
		return mask;
	}

	/**
	 * Valid values are -1 for no hit and branch indexes 0 to 5.
	 */
	private static int requireHitBranch(int branch) {
		if (branch < -1 || branch >= 6) {
			throw new IllegalStateException("Wood Arm hit branch is invalid: " + branch);
		}
		return branch;
	}

	/**
	 * Returns 63 whatever the arguments are.
	 */
	private static int legacyActiveBranchMask(int state, @Nullable UUID target, int seed) {
		return 63;
	}

	/**
	 * Because && binds tighter than ||, this reads as PULL, or HOLD, or FADE with a target. Those
	 * states get branch floorMod(seed, 6), for example seed -7 gives 5. All other cases get -1.
	 */
	private static int legacyHitBranch(int state, @Nullable UUID target, int seed) {
		return state == WoodArmExtensionEntity.STATE_PULL
				|| state == WoodArmExtensionEntity.STATE_HOLD
				|| state == WoodArmExtensionEntity.STATE_FADE && target != null
				? Math.floorMod(seed, 6) : -1;
	}

	/**
	 * Rules: STARTUP needs all six branches. STARTUP and TRAVEL cannot carry a hit branch and need
	 * at least one active branch. PULL and HOLD need a hit branch and all six branches. FADE
	 * accepts any combination.
	 */
	private static void validateBranchState(int activeBranchMask, int hitBranch, int state,
			String source) {
		activeBranchMask = requireActiveBranchMask(activeBranchMask);
		hitBranch = requireHitBranch(hitBranch);
		state = requireState(state);
		if (state == WoodArmExtensionEntity.STATE_STARTUP && activeBranchMask != 63) {
			throw new IllegalStateException(source
					+ " must begin with all six branches active.");
		}
		if ((state == WoodArmExtensionEntity.STATE_STARTUP
				|| state == WoodArmExtensionEntity.STATE_TRAVEL) && hitBranch >= 0) {
			throw new IllegalStateException(source
					+ " cannot have a successful branch before impact.");
		}
		if ((state == WoodArmExtensionEntity.STATE_STARTUP
				|| state == WoodArmExtensionEntity.STATE_TRAVEL) && activeBranchMask == 0) {
			throw new IllegalStateException(source
					+ " must retain an active branch before fading.");
		}
		if ((state == WoodArmExtensionEntity.STATE_PULL
				|| state == WoodArmExtensionEntity.STATE_HOLD)
				&& (hitBranch < 0 || activeBranchMask != 63)) {
			throw new IllegalStateException(source
					+ " must retain all six branches while wrapping.");
		}
	}

	/**
	 * Without a hit, target, impact and wrap must all be empty and zero. With a hit, a target
	 * UUID, all six branches and a pull, hold or fade state are required. Both progresses must lie
	 * between 0 and 1 in either case.
	 */
	private static void validatePresentationState(@Nullable UUID targetUuid, int state,
			int activeBranchMask, int hitBranch, float impactProgress, float wrapProgress,
			String source) {
		impactProgress = requireUnitProgress(impactProgress, source + " impact progress");
		wrapProgress = requireUnitProgress(wrapProgress, source + " wrap progress");
		boolean successfulImpact = hitBranch >= 0;
		if (!successfulImpact) {
			if (targetUuid == null && impactProgress == 0.0F && wrapProgress == 0.0F) {
				return;
			}
			throw new IllegalStateException(
					source + " cannot retain target-wrap data before an accepted hit.");
		}
		if (targetUuid == null
				|| activeBranchMask != 63
				|| state != WoodArmExtensionEntity.STATE_PULL
						&& state != WoodArmExtensionEntity.STATE_HOLD
						&& state != WoodArmExtensionEntity.STATE_FADE) {
			throw new IllegalStateException(
					source + " must retain its target and all six accepted-hit branches.");
		}
	}

	private static int requireState(int state) {
		if (state < WoodArmExtensionEntity.STATE_STARTUP
				|| state > WoodArmExtensionEntity.STATE_HOLD) {
			throw new IllegalStateException("Wood Arm state is invalid: " + state);
		}
		return state;
	}

	/**
	 * Maximum phase per state: startup 4, travel 20, pull and hold 40, fade 16, with both ends
	 * inclusive. Any unknown state throws, because its maximum becomes -1.
	 */
	private static int requirePhaseTicks(int state, int phaseTicks) {
		int maximum = state == WoodArmExtensionEntity.STATE_STARTUP ? STARTUP_TICKS
				: state == WoodArmExtensionEntity.STATE_TRAVEL ? TRAVEL_TICKS
						: state == WoodArmExtensionEntity.STATE_PULL ? MAX_PULL_RUNTIME_TICKS
								: state == WoodArmExtensionEntity.STATE_HOLD ? MAX_PULL_RUNTIME_TICKS
										: state == WoodArmExtensionEntity.STATE_FADE ? FADE_TICKS : -1;
		if (maximum < 0 || phaseTicks < 0 || phaseTicks > maximum) {
			throw new IllegalStateException("Wood Arm phase tick is invalid: " + phaseTicks);
		}
		return phaseTicks;
	}

	private static int requireVisualAge(int visualAge) {
		if (visualAge < 0 || visualAge > MAX_VISUAL_AGE_TICKS) {
			throw new IllegalStateException("Wood Arm visual age is invalid: " + visualAge);
		}
		return visualAge;
	}

	/**
	 * A target UUID must come with an id of 0 or more, and no UUID must come with an id below 0.
	 * PULL and HOLD need a target, STARTUP and TRAVEL forbid one, and FADE allows either.
	 */
	private static void validateTargetIdentity(@Nullable UUID targetUuid, int targetId,
			int state, String source) {
		boolean hasTarget = targetUuid != null;
		if (hasTarget != targetId >= 0) {
			throw new IllegalStateException(
					source + " must provide both a target id and UUID.");
		}
		if (!hasTarget && (state == WoodArmExtensionEntity.STATE_PULL
				|| state == WoodArmExtensionEntity.STATE_HOLD)) {
			throw new IllegalStateException(source + " is required during wrap, pull, and hold phases.");
		}
		if (hasTarget && (state == WoodArmExtensionEntity.STATE_STARTUP
				|| state == WoodArmExtensionEntity.STATE_TRAVEL)) {
			throw new IllegalStateException(source + " is not allowed before the pull phase.");
		}
	}

	private static float requireUnitProgress(float progress, String source) {
		if (!Float.isFinite(progress) || progress < 0.0F || progress > 1.0F) {
			throw new IllegalStateException(source + " must be finite and between zero and one.");
		}
		return progress;
	}

	/**
	 * Rejects NaN, infinite values and any coordinate whose absolute value exceeds 30,000,000. It
	 * returns the same vector so calls can be chained.
	 */
	private static Vector3d requirePacketVector(Vector3d vector, String source) {
		if (!ChidoriTechniqueSupport.isFinite(vector)
				|| Math.abs(vector.field_72450_a) > MAX_PACKET_COORDINATE
				|| Math.abs(vector.field_72448_b) > MAX_PACKET_COORDINATE
				|| Math.abs(vector.field_72449_c) > MAX_PACKET_COORDINATE) {
			throw new IllegalStateException(
					source + " must be finite and inside serialized coordinate bounds.");
		}
		return vector;
	}

	/**
	 * The stored start-to-end distance may be up to 26, which is looser than the 24.5 limit
	 * applied by configure and advanceTravel.
	 */
	private static void requireReach(Vector3d start, Vector3d end, String source) {
		if (start.func_72438_d(end) > 26.0D) {
			throw new IllegalStateException(source + " is invalid.");
		}
	}

	/**
	 * Writes x, y and z as raw doubles without checks. Callers validate first, and
	 * readPacketVector reads them back in the same order.
	 */
	private static void writePacketVector(PacketBuffer buffer, Vector3d vector) {
		buffer.writeDouble(vector.field_72450_a);
		buffer.writeDouble(vector.field_72448_b);
		buffer.writeDouble(vector.field_72449_c);
	}

	/**
	 * Package-visible encoder for the START, END and WRAP_CENTER parameters. Vectors are
	 * bounds-checked before encoding.
	 */
	static CompoundNBT encodeSynchronizedVector(Vector3d vector) {
		vector = requirePacketVector(vector, "Wood Arm synchronized vector");
		CompoundNBT encoded = new CompoundNBT();
		encoded.func_74780_a("X", vector.field_72450_a);
		encoded.func_74780_a("Y", vector.field_72448_b);
		encoded.func_74780_a("Z", vector.field_72449_c);
		return encoded;
	}

	/**
	 * Validates both the component tags and the decoded coordinates, so a malformed synchronized
	 * compound throws on read instead of producing a bad vector.
	 */
	static Vector3d decodeSynchronizedVector(CompoundNBT encoded) {
		requireVectorComponents(encoded, "Wood Arm synchronized vector");
		return requirePacketVector(new Vector3d(encoded.func_74769_h("X"),
				encoded.func_74769_h("Y"), encoded.func_74769_h("Z")),
				"Wood Arm synchronized vector");
	}

	/**
	 * Java evaluates the three reads left to right, so they come back as x, y and z in the order
	 * writePacketVector used.
	 */
	private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
		return requirePacketVector(
				new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				source);
	}
}

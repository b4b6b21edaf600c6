/*
 * Runs a server-driven wooden-arm technique as a synced entity that passes through startup,
 * travel, pull, hold and fade states, and removes itself at the end. A caller calls configure with
 * an owner and a cast segment. Each server update then advances the state from the synced data
 * values: it sweeps the arm along its path, binds the first valid target it meets, drags that
 * target toward an anchor in front of the owner, and then holds it under a stun. Clients only read
 * the synced values. Saved NBT and spawn packets carry the same snapshot, and both paths validate
 * it the same way before applySnapshot restores it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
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
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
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
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public final class SenjuJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Saved NBT must carry exactly this SchemaVersion, or requireSavedDataSchema rejects the load.
	 */
	private static final int SAVED_DATA_SCHEMA_VERSION = 1;
	/**
	 * The first byte of spawn data, checked by requireSpawnDataVersion before any other field is
	 * read.
	 */
	private static final int SPAWN_DATA_VERSION = 2;
	/**
	 * Passed as the tag type to every numeric-presence check on saved keys and vector components.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * The absolute bound for each coordinate of a start or end vector that is saved or sent,
	 * enforced by requirePacketVector.
	 */
	private static final double MAX_PACKET_COORDINATE = 3.0e7D;
	/**
	 * A class name handed to ClientOnlyExecutor together with the method name "register"; this
	 * class never references the renderer directly.
	 */
	private static final String CLIENT_RENDERER = "net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer";
	/**
	 * Phase limits for each state. Besides driving the update loop, requirePhaseTicks uses them as
	 * the highest phase a saved or spawned snapshot may hold.
	 */
	public static final int STARTUP_TICKS = 4;
	public static final int TRAVEL_TICKS = 20;
	public static final int MAX_PULL_TICKS = 20;
	public static final int FADE_TICKS = 16;
	/**
	 * The cap on VISUAL_AGE. The update loop clamps to it, and requireVisualAge rejects larger
	 * values on save, load and spawn.
	 */
	public static final int MAX_VISUAL_AGE_TICKS = 104;
	public static final double PULL_ANCHOR_DISTANCE = 1.75D;
	/**
	 * Tried in this order by computeAnchor, and the first one with clear line of effect and a safe
	 * position wins: 1.75 blocks, then 2.0, then 1.5.
	 */
	private static final double[] PULL_ANCHOR_CANDIDATE_DISTANCES = { 1.75D, 2.0D, 1.5D };
	/**
	 * The sweep radius around the travel segment used both to build the broadphase box and to test
	 * each candidate hit.
	 */
	public static final double HIT_SWEEP_RADIUS = 0.45D;
	public static final double TARGET_MOTION_BROADPHASE = 3.0D;

	/**
	 * Tracking range 96 and update interval 3, with velocity updates off. The custom client
	 * factory routes spawn messages to the packet constructor.
	 */
	public static final EntityType<WoodArmExtensionEntity> WOOD_ARM_EXTENSION = (EntityType<WoodArmExtensionEntity>) (Object) EntityType.Builder
			.<WoodArmExtensionEntity>func_220322_a(WoodArmExtensionEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(WoodArmExtensionEntity::new).func_220321_a(0.4F, 0.4F)
			.func_206830_a("wood_arm_extension").setRegistryName("wood_arm_extension");

	/**
	 * Passes the element's fixed number to the base class and asks ClientOnlyExecutor to run the
	 * renderer's register method.
	 */
	public SenjuJutsuEntities(IceeramenModElements instance) {
		super(instance, 2011);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		// Supplies the shared entity type to the element's entity list.
		this.elements.entities.add(() -> WOOD_ARM_EXTENSION);
	}

	/**
	 * Keeps all live state in the entity data manager so it syncs to clients. The owner and target
	 * UUID fields are the only server-side copies, and the id lookups check them. A target UUID
	 * and a non-negative TARGET_ID must exist together, and only in the pull and hold states.
	 */
	public static final class WoodArmExtensionEntity extends Entity implements IEntityAdditionalSpawnData {
		public static final int STATE_STARTUP = 0;
		public static final int STATE_TRAVEL = 1;
		public static final int STATE_PULL = 2;
		public static final int STATE_FADE = 3;
		public static final int STATE_HOLD = 4;

		/**
		 * OWNER_ID and TARGET_ID hold network entity ids. A value of -1 means none, and
		 * getOwnerLiving and getTargetLiving refresh them from the UUIDs.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_AGE = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187192_b);
		/**
		 * The start and end are synced as floats, so a vector passed through setStart or setEnd
		 * comes back from getStart or getEnd rounded to float precision.
		 */
		private static final DataParameter<Float> START_X = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Y = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Z = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(WoodArmExtensionEntity.class, DataSerializers.field_187193_c);

		/**
		 * Never null after configure, a load or a spawn read, because each path goes through
		 * requireUuid first.
		 */
		private UUID ownerUuid;
		@Nullable
		private UUID targetUuid;

		/**
		 * The packet is not read here; the owner, target, state and geometry arrive afterwards
		 * through readSpawnData.
		 */
		public WoodArmExtensionEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SenjuJutsuEntities.WOOD_ARM_EXTENSION, world);
		}

		public WoodArmExtensionEntity(EntityType<? extends WoodArmExtensionEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Only valid on the server side and only for finite endpoints at most 12.5 apart, which is
		 * the same limit advanceTravel enforces. Anything else throws, so a caller must not add
		 * the entity after a failed configure. The new snapshot has no target, target id -1,
		 * STARTUP state, phase 0 and visual age 0.
		 */
		public void configure(LivingEntity owner, Vector3d start, Vector3d end, int seed) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || start == null || end == null
					|| !ChidoriTechniqueSupport.isFinite(start) || !ChidoriTechniqueSupport.isFinite(end) || start.func_72438_d(end) > 12.5D) {
				throw new IllegalArgumentException("Wood Arm Extension received invalid cast geometry.");
			}
			this.applySnapshot(owner.func_110124_au(), owner.func_145782_y(), null, -1, STATE_STARTUP, 0, 0, seed,
					requirePacketVector(start, "Wood Arm cast start"), requirePacketVector(end, "Wood Arm cast end"));
		}

		@Override
		protected void func_70088_a() {
			// Defaults match an unconfigured arm: no owner or target id, STARTUP at phase 0, and
			// both endpoints at the origin.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_STARTUP);
			this.field_70180_af.func_187214_a(PHASE_TICKS, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(VISUAL_AGE, 0);
			this.field_70180_af.func_187214_a(START_X, 0.0F);
			this.field_70180_af.func_187214_a(START_Y, 0.0F);
			this.field_70180_af.func_187214_a(START_Z, 0.0F);
			this.field_70180_af.func_187214_a(END_X, 0.0F);
			this.field_70180_af.func_187214_a(END_Y, 0.0F);
			this.field_70180_af.func_187214_a(END_Z, 0.0F);
		}

		@Override
		public void func_70071_h_() {
			// Sets the same flags the constructor set on every call, and then returns early on the
			// client. The whole state machine below runs only on the server, and clients just read
			// the synced values.
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			// If the owner is missing, dead, flagged removed, or in a different world, the arm is
			// removed at once with no fade.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
				this.func_70106_y();
				return;
			}
			// Grows by one per call and stops at 104, independent of state and phase.
			this.field_70180_af.func_187227_b(VISUAL_AGE, Math.min(MAX_VISUAL_AGE_TICKS, this.getVisualAgeTicks() + 1));

			int state = this.getState();
			int phaseTicks = this.getPhaseTicks();
			// The stored phase reaches 1, 2 and then 3. On the fourth call, phaseTicks becomes 4,
			// and setState switches to TRAVEL at phase 0 instead of storing 4.
			if (state == STATE_STARTUP) {
				phaseTicks++;
				if (phaseTicks >= STARTUP_TICKS) {
					this.setState(STATE_TRAVEL, 0);
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
				}
				return;
			}
			if (state == STATE_TRAVEL) {
				this.advanceTravel(owner, phaseTicks);
				return;
			}
			if (state == STATE_PULL) {
				LivingEntity target = this.getTargetLiving();
				// Pulling stops, through a fade, once the target is gone, can no longer be pulled,
				// or its distance measure from the owner exceeds 256.
				if (target == null || !SenjuJutsuCastHelper.canPullTarget(owner, target) || owner.func_70068_e(target) > 256.0D) {
					this.setState(STATE_FADE, 0);
					return;
				}
				// The anchor is recomputed on every call from the owner's current facing, so
				// turning while pulling moves the destination.
				Vector3d desiredPosition = computeAnchor(owner, target);
				if (desiredPosition == null) {
					stopTarget(target);
					this.setState(STATE_FADE, 0);
					return;
				}
				Vector3d delta = desiredPosition.func_178788_d(target.func_213303_ch());
				double distance = delta.func_72433_c();
				// The pull hands over to the hold either on arrival within 0.5 blocks or after 20
				// pull steps, whichever comes first.
				if (distance <= 0.5D || phaseTicks >= MAX_PULL_TICKS) {
					beginHold(owner, target, desiredPosition);
					return;
				}
				// Tests line of effect at a raised point on the target, capped at 0.8 blocks or
				// 45% of its height, between its current and desired positions.
				double lineHeight = Math.min(0.8D, target.func_213302_cg() * 0.45D);
				Vector3d targetLineStart = target.func_213303_ch().func_72441_c(0.0D, lineHeight, 0.0D);
				Vector3d targetLineEnd = desiredPosition.func_72441_c(0.0D, lineHeight, 0.0D);
				if (!SenjuJutsuCastHelper.hasLineOfEffect(this.field_70170_p, owner, targetLineStart, targetLineEnd)
						|| !RinneganJutsuEntities.isSafePosition(target, desiredPosition)) {
					// Blocked line or unsafe destination: the target's motion is zeroed before
					// fading, so it doesn't keep sliding.
					target.func_213317_d(Vector3d.field_186680_a);
					target.field_70133_I = true;
					this.setState(STATE_FADE, 0);
					return;
				}
				Vector3d direction = delta.func_72432_b();
				// Speed grows with the remaining distance. For example, 2 blocks gives 0.22 + 0.66
				// = 0.88, while 3 blocks gives 1.21, which is capped at 1.05. The vertical part is
				// then clamped to ±0.62.
				double chasingStrength = Math.min(1.05D, 0.22D + distance * 0.33D);
				Vector3d motion = direction.func_186678_a(chasingStrength);
				target.func_213293_j(motion.field_72450_a, MathHelper.func_151237_a(motion.field_72448_b, -0.62D, 0.62D), motion.field_72449_c);
				target.field_70133_I = true;
				target.field_70143_R = 0.0F;

				phaseTicks++;
				this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
				// A false return means the target's midpoint is beyond 14 blocks from the start.
				// The end then stays where it was, and the arm releases the target.
				if (!this.followTarget(target)) {
					stopTarget(target);
					this.setState(STATE_FADE, 0);
				}
				return;
			}
			if (state == STATE_HOLD) {
				LivingEntity target = this.getTargetLiving();
				// The hold lasts only while CombatControlStatusSystem still reports this owner's
				// stun on the target under the same key used in beginHold.
				if (target == null || !CombatControlStatusSystem.isFullyStunnedFrom(owner, target, "wood_arm_extension")) {
					this.setState(STATE_FADE, 0);
					return;
				}
				if (!this.followTarget(target)) {
					this.setState(STATE_FADE, 0);
					return;
				}
				phaseTicks++;
				// 40 here matches the stun length passed in beginHold and the hold limit in
				// requirePhaseTicks.
				if (phaseTicks >= 40) {
					this.setState(STATE_FADE, 0);
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
				}
				return;
			}
			if (state == STATE_FADE) {
				phaseTicks++;
				if (phaseTicks >= FADE_TICKS) {
					this.func_70106_y();
				} else {
					this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
				}
				return;
			}
			// Any state value outside the five known ones removes the entity.
			this.func_70106_y();
		}

		/**
		 * END keeps the full cast end during travel. Each call sweeps only the slice of the path
		 * for this phase: for example, a 10-block path at phase 5 covers 2.5 to 3.0 blocks. The
		 * visible tip is derived elsewhere from state and phase.
		 */
		private void advanceTravel(LivingEntity owner, int phaseTicks) {
			Vector3d start = this.getStart();
			Vector3d fullPath = this.getEnd().func_178788_d(start);
			double totalLength = fullPath.func_72433_c();
			// The same upper bound as configure, and the lower bound avoids dividing by a
			// near-zero length on the next line.
			if (totalLength < 0.01D || totalLength > 12.5D) {
				this.setState(STATE_FADE, 0);
				return;
			}
			Vector3d direction = fullPath.func_186678_a(1.0D / totalLength);
			int nextPhaseTick = Math.min(TRAVEL_TICKS, phaseTicks + 1);
			double previousDistance = totalLength * MathHelper.func_151237_a(phaseTicks / (double) TRAVEL_TICKS, 0.0D, 1.0D);
			double nextDistance = totalLength * MathHelper.func_151237_a(nextPhaseTick / (double) TRAVEL_TICKS, 0.0D, 1.0D);
			Vector3d segmentStart = start.func_178787_e(direction.func_186678_a(previousDistance));
			Vector3d desiredEnd = start.func_178787_e(direction.func_186678_a(nextDistance));
			// A slice that touches an unloaded block or leaves the world border ends travel, with
			// END pulled back to where the slice began.
			if (!this.isLoadedTravelSegment(segmentStart, desiredEnd)) {
				this.setEnd(segmentStart);
				this.setState(STATE_FADE, 0);
				return;
			}
			RayTraceContext blockContext = new RayTraceContext(segmentStart, desiredEnd, RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.NONE, this);
			BlockRayTraceResult blockRay = this.field_70170_p.func_217299_a(blockContext);
			// The block trace runs first so the entity sweep below stops at the hit point, and
			// targets behind a wall are never found.
			boolean blockHit = blockRay != null && blockRay.func_216346_c() == RayTraceResult.Type.BLOCK;
			Vector3d cappedEnd = blockHit ? blockRay.func_216347_e() : desiredEnd;
			TargetHit targetHit = this.findFirstTargetHit(owner, segmentStart, cappedEnd);
			// A target hit wins over a block hit in the same slice.
			if (targetHit != null) {
				this.bindTarget(owner, targetHit.target, targetHit.hitPosition);
				return;
			}
			if (blockHit) {
				// Backs the end 0.04 blocks off the block face along the travel direction.
				this.setEnd(cappedEnd.func_178788_d(direction.func_186678_a(0.04D)));
				this.setState(STATE_FADE, 0);
				return;
			}
			// Reaching phase 20 without a hit means the arm extended fully and missed, so it fades
			// with END left at the cast end.
			if (nextPhaseTick >= TRAVEL_TICKS) {
				this.setState(STATE_FADE, 0);
			} else {
				this.field_70180_af.func_187227_b(PHASE_TICKS, nextPhaseTick);
			}
		}

		@Nullable
		private TargetHit findFirstTargetHit(LivingEntity owner, Vector3d segmentStart, Vector3d segmentEnd) {
			// Builds a coarse search box around the slice, widened by the sweep radius and the
			// motion allowance. Only entities that pass isValidTarget become candidates.
			AxisAlignedBB search = WoodArmSweepGeometry.broadphase(segmentStart, segmentEnd, HIT_SWEEP_RADIUS, TARGET_MOTION_BROADPHASE);
			List<LivingEntity> candidates = this.field_70170_p.func_175647_a(LivingEntity.class, search,
					target -> SenjuJutsuCastHelper.isValidTarget(owner, target));
			// Each candidate is tested by its bounding box and its current motion against the
			// slice at radius 0.45. The nearest hit along the slice is returned, or null when
			// nothing is hit.
			WoodArmSweepGeometry.Hit<LivingEntity> hit = WoodArmSweepGeometry.nearestHit(candidates, Entity::func_174813_aQ, Entity::func_213322_ci,
					segmentStart, segmentEnd, HIT_SWEEP_RADIUS);
			return hit == null ? null : new TargetHit(hit.getTarget(), hit.getPosition());
		}

		/**
		 * The target is struck through ShinobiDamageFeedbackAttribution.attack with 35.0F before
		 * the pull check. So a valid but unpullable target still takes the hit, and the arm then
		 * fades at the contact point.
		 */
		private void bindTarget(LivingEntity owner, LivingEntity target, Vector3d hitPosition) {
			if (target == null || !SenjuJutsuCastHelper.isValidTarget(owner, target)) {
				this.setEnd(hitPosition == null ? this.getVisibleEnd(0.0F) : hitPosition);
				this.setState(STATE_FADE, 0);
				return;
			}
			// Without a recorded hit position, contact falls back to the target's vertical
			// midpoint.
			Vector3d contact = hitPosition == null ? target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D) : hitPosition;
			this.setEnd(contact);
			ShinobiDamageFeedbackAttribution.attack(owner, target, ElementalJutsuDamage.forRequirement("wood_arm_extension", owner),
					35.0F);
			if (!SenjuJutsuCastHelper.canPullTarget(owner, target)) {
				this.setState(STATE_FADE, 0);
				return;
			}
			// The UUID and TARGET_ID must both be set before setState(STATE_PULL). Otherwise a
			// save in that state would fail validateTargetIdentity.
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.followTarget(target);
			this.setState(STATE_PULL, 0);
		}

		private void beginHold(LivingEntity owner, LivingEntity target, Vector3d anchor) {
			// The anchor is checked for safety again before the stun is applied. If either step
			// fails, the target is stopped and the arm fades instead of holding.
			if (!RinneganJutsuEntities.isSafePosition(target, anchor)
					|| !CombatControlStatusSystem.tryFullStunFrom(owner, target, 40, anchor,
							"wood_arm_extension")) {
				stopTarget(target);
				this.setState(STATE_FADE, 0);
				return;
			}
			this.followTarget(target);
			this.setState(STATE_HOLD, 0);
		}

		/**
		 * Moves END to the target's midpoint only while that stays within 14 blocks of START, the
		 * same reach requireReach enforces on save and spawn. Otherwise it restores the old end
		 * and returns false.
		 */
		private boolean followTarget(LivingEntity target) {
			Vector3d previous = this.getEnd();
			this.setEnd(target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D));
			if (this.getStart().func_72438_d(this.getEnd()) <= 14.0D) {
				return true;
			}
			this.setEnd(previous);
			return false;
		}

		/**
		 * Zeroes motion, sets the same flag the pull sets after changing motion, and clears the
		 * fall value. A null target is ignored.
		 */
		private static void stopTarget(LivingEntity target) {
			if (target == null) {
				return;
			}
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
		}

		/**
		 * Samples every half block along the segment, including both ends. For example, a
		 * 0.625-block slice gives 2 steps and 3 points. Every point must be loaded and inside the
		 * world border.
		 */
		private boolean isLoadedTravelSegment(Vector3d start, Vector3d end) {
			Vector3d delta = end.func_178788_d(start);
			int steps = Math.max(1, MathHelper.func_76143_f(delta.func_72433_c() / 0.5D));
			for (int step = 0; step <= steps; step++) {
				Vector3d point = start.func_178787_e(delta.func_186678_a(step / (double) steps));
				BlockPos block = new BlockPos(point);
				if (!this.field_70170_p.func_175667_e(block) || !this.field_70170_p.func_175723_af().func_177746_a(block)) {
					return false;
				}
			}
			return true;
		}

		@Nullable
		private static Vector3d computeAnchor(LivingEntity owner, LivingEntity target) {
			Vector3d look = owner.func_70040_Z();
			Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
			// Looking straight up or down leaves almost no horizontal look component, so the
			// direction is rebuilt from the owner's yaw, converted to radians. safeNormalize then
			// falls back to +Z if even that fails.
			if (!ChidoriTechniqueSupport.isFinite(horizontal) || horizontal.func_189985_c() < 1.0e-6D) {
				float yaw = owner.field_70177_z * ((float) Math.PI / 180.0F);
				horizontal = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
			}
			horizontal = ChidoriTechniqueSupport.safeNormalize(horizontal, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d ownerFeet = owner.func_213303_ch();
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
			double centerOffset = Math.min(0.8D, target.func_213302_cg() * 0.45D);
			// Candidates lie on the ground plane in front of the owner's feet. Each one needs line
			// of effect from the target's raised center, plus a safe position for the target. null
			// means none of the three distances fits.
			for (double distance : PULL_ANCHOR_CANDIDATE_DISTANCES) {
				Vector3d candidate = ownerFeet.func_178787_e(horizontal.func_186678_a(distance));
				Vector3d candidateCenter = candidate.func_72441_c(0.0D, centerOffset, 0.0D);
				if (SenjuJutsuCastHelper.hasLineOfEffect(owner.field_70170_p, owner, targetCenter, candidateCenter)
						&& RinneganJutsuEntities.isSafePosition(target, candidate)) {
					return candidate;
				}
			}
			return null;
		}

		/**
		 * Every state change resets the phase, and all callers here pass 0.
		 */
		private void setState(int state, int phaseTicks) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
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

		public int getVisualAgeTicks() {
			return this.field_70180_af.func_187225_a(VISUAL_AGE);
		}

		public float getVisualAge(float partialTicks) {
			// Adds the frame fraction, clamped to 0..1, to the whole-tick age.
			return this.getVisualAgeTicks() + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
		}

		public float getReveal(float partialTicks) {
			return WoodArmVisualTimeline.reveal(this.getState(), this.getPhaseTicks(), partialTicks);
		}

		public float getFade(float partialTicks) {
			// Only FADE dims the arm. For example, phase 8 with partial 0 gives 1 - 8/16 = 0.5,
			// and every other state returns 1.
			return this.getState() == STATE_FADE ? 1.0F - MathHelper.func_76131_a((this.getPhaseTicks() + partialTicks) / (float) FADE_TICKS, 0.0F, 1.0F)
					: 1.0F;
		}

		public Vector3d getStart() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y),
					this.field_70180_af.func_187225_a(START_Z));
		}

		public Vector3d getEnd() {
			return new Vector3d(this.field_70180_af.func_187225_a(END_X), this.field_70180_af.func_187225_a(END_Y),
					this.field_70180_af.func_187225_a(END_Z));
		}

		public Vector3d getVisibleEnd(float partialTicks) {
			return WoodArmVisualTimeline.visibleEnd(this.getStart(), this.getEnd(), this.getState(), this.getPhaseTicks(), partialTicks);
		}

		private void setStart(Vector3d start) {
			this.field_70180_af.func_187227_b(START_X, (float) start.field_72450_a);
			this.field_70180_af.func_187227_b(START_Y, (float) start.field_72448_b);
			this.field_70180_af.func_187227_b(START_Z, (float) start.field_72449_c);
		}

		private void setEnd(Vector3d end) {
			this.field_70180_af.func_187227_b(END_X, (float) end.field_72450_a);
			this.field_70180_af.func_187227_b(END_Y, (float) end.field_72448_b);
			this.field_70180_af.func_187227_b(END_Z, (float) end.field_72449_c);
		}

		/**
		 * The single write path shared by configure, NBT loading and spawn reading. It positions
		 * the entity at the midpoint of start and end: for example, (0,64,0) to (10,64,0) places
		 * it at (5,64,0).
		 */
		private void applySnapshot(UUID ownerUuid, int ownerId, @Nullable UUID targetUuid, int targetId, int state, int phaseTicks, int visualAge,
				int seed, Vector3d start, Vector3d end) {
			this.ownerUuid = ownerUuid;
			this.targetUuid = targetUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
			this.field_70180_af.func_187227_b(VISUAL_AGE, requireVisualAge(visualAge));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.setStart(start);
			this.setEnd(end);
			Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
			this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);
		}

		@Nullable
		public LivingEntity getOwnerLiving() {
			// Fast path: resolve the network id, but accept the entity only if its UUID matches
			// the stored owner UUID.
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			if (entity instanceof LivingEntity && this.ownerUuid != null && this.ownerUuid.equals(entity.func_110124_au())) {
				return (LivingEntity) entity;
			}
			// On the server, a stale id falls back to a UUID lookup and rewrites OWNER_ID, so the
			// next call takes the fast path. A client only has the id path.
			if (!this.field_70170_p.field_72995_K && this.ownerUuid != null && this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
				if (entity instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(OWNER_ID, entity.func_145782_y());
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		@Nullable
		public LivingEntity getTargetLiving() {
			// Same resolution scheme as getOwnerLiving, keyed on the target UUID and TARGET_ID.
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
			if (entity instanceof LivingEntity && this.targetUuid != null && this.targetUuid.equals(entity.func_110124_au())) {
				return (LivingEntity) entity;
			}
			if (!this.field_70170_p.field_72995_K && this.targetUuid != null && this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (entity instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(TARGET_ID, entity.func_145782_y());
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			// Every required key is validated before applySnapshot runs, so a bad compound throws
			// and leaves the entity's current state untouched.
			requireSavedDataSchema(nbt);
			UUID owner = requireUuid(nbt, "Owner", "Wood Arm owner");
			UUID target = nbt.func_186855_b("Target") ? nbt.func_186857_a("Target") : null;
			int ownerId = requireOwnerId(requireSavedInt(nbt, "OwnerId", "Wood Arm owner id"));
			int targetId = requireTargetId(requireSavedInt(nbt, "TargetId", "Wood Arm target id"));
			int state = requireState(requireSavedInt(nbt, "State", "Wood Arm state"));
			int phaseTicks = requirePhaseTicks(state, requireSavedInt(nbt, "PhaseTicks", "Wood Arm phase tick"));
			// VisualAge may be absent; in that case WoodArmVisualTimeline derives it from the
			// saved state and phase.
			int visualAge = nbt.func_150297_b("VisualAge", TAG_ANY_NUMERIC) ? requireVisualAge(nbt.func_74762_e("VisualAge"))
					: WoodArmVisualTimeline.legacyVisualAge(state, phaseTicks);
			validateTargetIdentity(target, targetId, state, "Wood Arm saved target");
			int seed = requireSavedInt(nbt, "VisualSeed", "Wood Arm visual seed");
			Vector3d start = readVector(nbt, "Start");
			Vector3d end = readVector(nbt, "End");
			requireReach(start, end, "Wood Arm saved reach");
			this.applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, visualAge, seed, start, end);
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			// All checks run before the first key is written, so a failed check throws with the
			// compound still unchanged.
			UUID owner = requireUuid(this.ownerUuid, "Wood Arm owner");
			int ownerId = requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID));
			int targetId = requireTargetId(this.field_70180_af.func_187225_a(TARGET_ID));
			int state = requireState(this.getState());
			int phaseTicks = requirePhaseTicks(state, this.getPhaseTicks());
			validateTargetIdentity(this.targetUuid, targetId, state, "Wood Arm target");
			Vector3d start = requirePacketVector(this.getStart(), "Wood Arm start");
			Vector3d end = requirePacketVector(this.getEnd(), "Wood Arm end");
			requireReach(start, end, "Wood Arm reach");
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_186854_a("Owner", owner);
			if (this.targetUuid != null) {
				nbt.func_186854_a("Target", this.targetUuid);
			}
			nbt.func_74768_a("OwnerId", ownerId);
			nbt.func_74768_a("TargetId", targetId);
			nbt.func_74768_a("State", state);
			nbt.func_74768_a("PhaseTicks", phaseTicks);
			nbt.func_74768_a("VisualAge", requireVisualAge(this.getVisualAgeTicks()));
			nbt.func_74768_a("VisualSeed", this.getVisualSeed());
			writeVector(nbt, "Start", start);
			writeVector(nbt, "End", end);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The byte order written here must match readSpawnData exactly: version, owner id,
			// owner UUID, a target flag with an optional id and UUID, state, phase, visual age,
			// seed, then start and end as three doubles each.
			StrictPacketValidator.requirePayload(buffer, "Wood Arm spawn data");
			UUID owner = requireUuid(this.ownerUuid, "Wood Arm spawn owner");
			int ownerId = requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID));
			int targetId = requireTargetId(this.field_70180_af.func_187225_a(TARGET_ID));
			int state = requireState(this.getState());
			int phaseTicks = requirePhaseTicks(state, this.getPhaseTicks());
			validateTargetIdentity(this.targetUuid, targetId, state, "Wood Arm spawn target");
			Vector3d start = requirePacketVector(this.getStart(), "Wood Arm spawn start");
			Vector3d end = requirePacketVector(this.getEnd(), "Wood Arm spawn end");
			requireReach(start, end, "Wood Arm spawn reach");
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.func_150787_b(ownerId);
			buffer.func_179252_a(owner);
			// TARGET_ID is written only when a UUID exists. validateTargetIdentity above
			// guarantees the id is non-negative in that case.
			buffer.writeBoolean(this.targetUuid != null);
			if (this.targetUuid != null) {
				buffer.func_150787_b(targetId);
				buffer.func_179252_a(this.targetUuid);
			}
			buffer.func_150787_b(state);
			buffer.func_150787_b(phaseTicks);
			buffer.func_150787_b(requireVisualAge(this.getVisualAgeTicks()));
			buffer.writeInt(this.getVisualSeed());
			writePacketVector(buffer, start);
			writePacketVector(buffer, end);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Wood Arm spawn data");
			requireSpawnDataVersion(buffer.readUnsignedByte());
			int ownerId = requireOwnerId(buffer.func_150792_a());
			UUID owner = requireUuid(buffer.func_179253_g(), "Wood Arm spawn owner");
			boolean hasTarget = buffer.readBoolean();
			// Without the target flag, the id becomes -1 and the UUID null, matching the no-target
			// form the checks expect.
			int targetId = hasTarget ? requireTargetId(buffer.func_150792_a()) : -1;
			UUID target = hasTarget ? requireUuid(buffer.func_179253_g(), "Wood Arm spawn target") : null;
			int state = requireState(buffer.func_150792_a());
			int phaseTicks = requirePhaseTicks(state, buffer.func_150792_a());
			int visualAge = requireVisualAge(buffer.func_150792_a());
			validateTargetIdentity(target, targetId, state, "Wood Arm spawn target");
			int seed = buffer.readInt();
			Vector3d start = readPacketVector(buffer, "Wood Arm spawn start");
			Vector3d end = readPacketVector(buffer, "Wood Arm spawn end");
			requireReach(start, end, "Wood Arm spawn reach");
			// Extra bytes after the end vector reject the whole message before any state is
			// applied.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Wood Arm spawn data");
			this.applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, visualAge, seed, start, end);
		}
	}

	/**
	 * Pairs a target with the point where the sweep met it, and goes from findFirstTargetHit to
	 * bindTarget.
	 */
	private static final class TargetHit {
		private final LivingEntity target;
		private final Vector3d hitPosition;

		private TargetHit(LivingEntity target, Vector3d hitPosition) {
			this.target = target;
			this.hitPosition = hitPosition;
		}
	}

	/**
	 * The key must hold a nested compound with numeric X, Y and Z. The result then passes the same
	 * finiteness and bound checks as packet vectors.
	 */
	private static Vector3d readVector(CompoundNBT nbt, String key) {
		if (nbt == null || !nbt.func_150297_b(key, 10)) {
			throw new IllegalStateException("Wood Arm " + key + " is missing.");
		}
		CompoundNBT value = nbt.func_74775_l(key);
		requireVectorComponents(value, "Wood Arm " + key);
		Vector3d vector = new Vector3d(value.func_74769_h("X"), value.func_74769_h("Y"), value.func_74769_h("Z"));
		return requirePacketVector(vector, "Wood Arm " + key);
	}

	private static void requireVectorComponents(CompoundNBT vector, String source) {
		if (vector == null || !vector.func_150297_b("X", TAG_ANY_NUMERIC) || !vector.func_150297_b("Y", TAG_ANY_NUMERIC)
				|| !vector.func_150297_b("Z", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must contain numeric X, Y, and Z components.");
		}
	}

	/**
	 * Validates before building the nested compound, so an invalid vector throws without touching
	 * the parent compound.
	 */
	private static void writeVector(CompoundNBT nbt, String key, Vector3d vector) {
		vector = requirePacketVector(vector, "Wood Arm " + key);
		CompoundNBT value = new CompoundNBT();
		value.func_74780_a("X", vector.field_72450_a);
		value.func_74780_a("Y", vector.field_72448_b);
		value.func_74780_a("Z", vector.field_72449_c);
		nbt.func_218657_a(key, value);
	}

	private static void requireSavedDataSchema(CompoundNBT nbt) {
		if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Wood Arm saved data has no numeric schema version.");
		}
		int version = nbt.func_74762_e("SchemaVersion");
		if (version != SAVED_DATA_SCHEMA_VERSION) {
			throw new IllegalStateException("Wood Arm saved data has unsupported schema version " + version + ".");
		}
	}

	/**
	 * Any numeric tag type is accepted and then read as an int.
	 */
	private static int requireSavedInt(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing or invalid.");
		}
		return nbt.func_74762_e(key);
	}

	private static void requireSpawnDataVersion(int version) {
		if (version != SPAWN_DATA_VERSION) {
			throw new IllegalStateException("Wood Arm spawn data has unsupported version " + version + ".");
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

	/**
	 * Owner ids must be non-negative, since an owner is always required.
	 */
	private static int requireOwnerId(int ownerId) {
		if (ownerId < 0) {
			throw new IllegalStateException("Wood Arm owner id is invalid: " + ownerId);
		}
		return ownerId;
	}

	/**
	 * -1 is the no-target value; smaller values are rejected, and the pairing with a UUID is
	 * checked separately.
	 */
	private static int requireTargetId(int targetId) {
		if (targetId < -1) {
			throw new IllegalStateException("Wood Arm target id is invalid: " + targetId);
		}
		return targetId;
	}

	private static int requireState(int state) {
		if (state < WoodArmExtensionEntity.STATE_STARTUP || state > WoodArmExtensionEntity.STATE_HOLD) {
			throw new IllegalStateException("Wood Arm state is invalid: " + state);
		}
		return state;
	}

	/**
	 * Inclusive upper limits per state: STARTUP 4, TRAVEL 20, PULL 20, HOLD 40, FADE 16. An
	 * unknown state gets -1 and always fails.
	 */
	private static int requirePhaseTicks(int state, int phaseTicks) {
		int maximum = state == WoodArmExtensionEntity.STATE_STARTUP ? STARTUP_TICKS
				: state == WoodArmExtensionEntity.STATE_TRAVEL ? TRAVEL_TICKS
						: state == WoodArmExtensionEntity.STATE_PULL ? MAX_PULL_TICKS
								: state == WoodArmExtensionEntity.STATE_HOLD ? 40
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
	 * Three rules apply. The id and UUID must both exist or both be absent. PULL and HOLD require
	 * a target. STARTUP and TRAVEL forbid one. FADE accepts either form.
	 */
	private static void validateTargetIdentity(@Nullable UUID targetUuid, int targetId, int state, String source) {
		boolean hasTarget = targetUuid != null;
		if (hasTarget != targetId >= 0) {
			throw new IllegalStateException(source + " must provide both a target id and UUID.");
		}
		if ((state == WoodArmExtensionEntity.STATE_PULL || state == WoodArmExtensionEntity.STATE_HOLD) && !hasTarget) {
			throw new IllegalStateException(source + " is required during the pull and hold phases.");
		}
		if ((state == WoodArmExtensionEntity.STATE_STARTUP || state == WoodArmExtensionEntity.STATE_TRAVEL) && hasTarget) {
			throw new IllegalStateException(source + " is not allowed before the pull phase.");
		}
	}

	/**
	 * Rejects non-finite components and any coordinate beyond ±3.0e7, and returns the vector
	 * unchanged otherwise.
	 */
	private static Vector3d requirePacketVector(Vector3d vector, String source) {
		if (!ChidoriTechniqueSupport.isFinite(vector) || Math.abs(vector.field_72450_a) > MAX_PACKET_COORDINATE
				|| Math.abs(vector.field_72448_b) > MAX_PACKET_COORDINATE || Math.abs(vector.field_72449_c) > MAX_PACKET_COORDINATE) {
			throw new IllegalStateException(source + " must be finite and inside serialized coordinate bounds.");
		}
		return vector;
	}

	/**
	 * 14 blocks, the same limit followTarget keeps, so any state the update loop produces passes
	 * on save and spawn.
	 */
	private static void requireReach(Vector3d start, Vector3d end, String source) {
		if (start.func_72438_d(end) > 14.0D) {
			throw new IllegalStateException(source + " is invalid.");
		}
	}

	private static void writePacketVector(PacketBuffer buffer, Vector3d vector) {
		buffer.writeDouble(vector.field_72450_a);
		buffer.writeDouble(vector.field_72448_b);
		buffer.writeDouble(vector.field_72449_c);
	}

	/**
	 * The three reads happen in X, Y, Z order, matching writePacketVector.
	 */
	private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
		return requirePacketVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
	}
}

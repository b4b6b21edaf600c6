/*
 * Implements a thrown rod entity that flies under drag and gravity, then either lodges in a living
 * target or sticks in a block. throwFrom spawns it from a server player, and each tick picks one
 * of four paths from the synced flags: attached to a target, stuck in terrain, flight predicted on
 * the client, or flight on the server. A rod lodged in a target follows it and refreshes the
 * target's chakra color and level in synced data. If it is the target's receiver carrier, it also
 * drains a player's raw chakra every 20 ticks; the carrier is tracked through a UUID in the
 * target's persistent data, which remove clears. Owner and target are kept as UUIDs plus synced
 * entity ids, and state is mirrored through NBT and through spawn data written and read in
 * matching order.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class ChakraRodProjectileEntity extends Entity implements IEntityAdditionalSpawnData {
	/**
	 * Durations are counted in game ticks, so at 20 ticks per second a rod lodged in a target
	 * lasts 15 seconds and one stuck in terrain lasts 10 seconds.
	 */
	public static final int ATTACHED_DURATION_TICKS = 300;
	public static final int TERRAIN_ATTACHED_DURATION_TICKS = 200;
	/**
	 * A drain pulse fires on every 20th attached tick up to and including tick 300, which gives 15
	 * pulses of 5.0, or 75 raw chakra in all, for a carrier that stays on a player the full
	 * duration.
	 */
	public static final int DRAIN_INTERVAL_TICKS = 20;
	public static final double CHAKRA_DRAIN_PER_PULSE = 5.0D;
	public static final int SLOWNESS_DURATION_TICKS = 40;
	public static final int SLOWNESS_AMPLIFIER = 0;
	public static final float THROWN_DAMAGE = 5.0F;
	public static final int FLIGHT_LIFETIME_TICKS = 80;
	public static final float THROW_SPEED = 1.8F;

	/**
	 * Used only by getItem to look up the item stack for this rod in the item registry.
	 */
	private static final ResourceLocation CHAKRA_ROD_ITEM_ID = new ResourceLocation("iceeramen", "chakra_rod");
	/**
	 * Key in the target's persistent data that holds the UUID of the one rod acting as that
	 * target's receiver carrier.
	 */
	private static final String RECEIVER_ROD_KEY = "iceeramen_chakra_rod_receiver";
	/**
	 * Key in the target's persistent data that holds the game time until which a new impact will
	 * not reapply slowness.
	 */
	private static final String SLOWNESS_EXPIRES_KEY = "iceeramen_chakra_rod_slowness_expires";
	private static final String SLOWNESS_SOURCE_ID = "chakra_rod";

	/**
	 * Synced data parameters carry everything the client needs to place and draw the rod; an id of
	 * -1 means no entity, and resolveLiving skips the id lookup for negative ids.
	 */
	private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Boolean> ATTACHED = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187198_h);
	private static final DataParameter<Boolean> TERRAIN_ATTACHED = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187198_h);
	private static final DataParameter<Boolean> RECEIVER_CARRIER = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187198_h);
	private static final DataParameter<String> TARGET_CHAKRA_COLOR = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187194_d);
	private static final DataParameter<Integer> TARGET_VISION_LEVEL = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187192_b);
	/**
	 * The five attachment values are rolled once by cacheAttachmentTransform, and then both sides
	 * use them to rebuild the rod's offset and rotation around the target.
	 */
	private static final DataParameter<Float> ATTACH_ANGLE_DEGREES = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187193_c);
	private static final DataParameter<Float> ATTACH_HEIGHT_FRACTION = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187193_c);
	private static final DataParameter<Float> ATTACH_RADIUS_FACTOR = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187193_c);
	private static final DataParameter<Float> ATTACH_YAW = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187193_c);
	private static final DataParameter<Float> ATTACH_PITCH = EntityDataManager.func_187226_a(
			ChakraRodProjectileEntity.class,
			DataSerializers.field_187193_c);

	/**
	 * Registered with a tracking range of 96 blocks and an update interval of 1, so clients get
	 * position updates every tick; the 0.25 by 0.25 box is the rod's own hitbox used for the
	 * entity sweep.
	 */
	public static final EntityType<ChakraRodProjectileEntity> TYPE = (EntityType<ChakraRodProjectileEntity>) (Object) EntityType.Builder
			.func_220322_a(ChakraRodProjectileEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(96)
			.setUpdateInterval(1)
			.setCustomClientFactory(ChakraRodProjectileEntity::new)
			.func_220321_a(0.25F, 0.25F)
			.func_206830_a("chakra_rod_projectile")
			.setRegistryName("chakra_rod_projectile");

	/**
	 * The UUIDs are not synced through the data manager; they are kept in NBT and spawn data so
	 * that owner and target can be found again after entity ids change.
	 */
	private UUID ownerUuid;
	private UUID targetUuid;
	/**
	 * Server-side tick counters for the two stuck states; on read they are clamped to their
	 * duration constants.
	 */
	private int attachedTicks;
	private int terrainAttachedTicks;

	public ChakraRodProjectileEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(TYPE, world);
	}

	public ChakraRodProjectileEntity(EntityType<? extends ChakraRodProjectileEntity> type, World world) {
		super(type, world);
		// Turns off frustum culling for the rod, so it still renders when its own small box is off
		// screen while it rides on a target.
		this.field_70158_ak = true;
	}

	/**
	 * Server-only factory. It throws for a missing, client-side, dead or spectating player, and it
	 * returns null if the world refuses to add the entity.
	 */
	public static ChakraRodProjectileEntity throwFrom(ServerPlayerEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
				|| !owner.func_70089_S() || owner.func_175149_v()) {
			throw new IllegalArgumentException("Chakra Rod throw requires a live server player.");
		}

		ChakraRodProjectileEntity rod = new ChakraRodProjectileEntity(TYPE, owner.field_70170_p);
		rod.ownerUuid = owner.func_110124_au();
		// The numeric id is synced for fast lookups on both sides, while the UUID above lets the
		// server find the owner again if that id goes stale.
		rod.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(owner.func_145782_y()));

		// A zero-length look vector falls back to +Z, so the speed scaling below never works on a
		// zero direction.
		Vector3d direction = safeNormalize(owner.func_70040_Z());
		// The rod starts 0.12 below eye height, and its initial speed is 1.8 blocks per tick along
		// the look direction.
		rod.func_70107_b(owner.func_226277_ct_(), owner.func_226280_cw_() - 0.12D, owner.func_226281_cx_());
		rod.func_213317_d(direction.func_186678_a(THROW_SPEED));
		rod.updateRotationFromMotion(direction);

		// If the add fails, the rod is removed at once so no half-initialised entity is left
		// behind.
		if (!owner.field_70170_p.func_217376_c(rod)) {
			rod.func_70106_y();
			return null;
		}

		owner.field_70170_p.func_184148_a(
				null,
				owner.func_226277_ct_(),
				owner.func_226280_cw_(),
				owner.func_226281_cx_(),
				SoundEvents.field_187737_v,
				SoundCategory.PLAYERS,
				0.9F,
				0.92F + owner.func_70681_au().nextFloat() * 0.16F);
		return rod;
	}

	@Override
	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
		this.field_70180_af.func_187214_a(TARGET_ID, Integer.valueOf(-1));
		this.field_70180_af.func_187214_a(ATTACHED, Boolean.valueOf(false));
		this.field_70180_af.func_187214_a(TERRAIN_ATTACHED, Boolean.valueOf(false));
		this.field_70180_af.func_187214_a(RECEIVER_CARRIER, Boolean.valueOf(false));
		this.field_70180_af.func_187214_a(TARGET_CHAKRA_COLOR, ChakraColor.WHITE.getId());
		this.field_70180_af.func_187214_a(TARGET_VISION_LEVEL, Integer.valueOf(0));
		this.field_70180_af.func_187214_a(ATTACH_ANGLE_DEGREES, Float.valueOf(0.0F));
		this.field_70180_af.func_187214_a(ATTACH_HEIGHT_FRACTION, Float.valueOf(0.50F));
		this.field_70180_af.func_187214_a(ATTACH_RADIUS_FACTOR, Float.valueOf(0.46F));
		this.field_70180_af.func_187214_a(ATTACH_YAW, Float.valueOf(0.0F));
		this.field_70180_af.func_187214_a(ATTACH_PITCH, Float.valueOf(0.0F));
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		if (this.isAttached()) {
			this.tickAttached();
		} else if (this.isTerrainAttached()) {
			this.tickTerrainAttached();
		} else if (this.field_70170_p.field_72995_K) {
			this.moveFlight(false);
		} else {
			this.tickServerFlight();
		}
	}

	/**
	 * Each server flight tick sweeps from the current position to position plus motion. A block
	 * hit clips the sweep, so an entity is only struck if it lies before the block, and an entity
	 * hit takes priority over lodging in the block.
	 */
	private void tickServerFlight() {
		LivingEntity owner = this.getOwner();
		// The rod is discarded if its owner is gone, dead or in another world, or once it has
		// flown more than 80 ticks.
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p
				|| this.field_70173_aa > FLIGHT_LIFETIME_TICKS) {
			this.func_70106_y();
			return;
		}

		Vector3d start = this.func_213303_ch();
		Vector3d motion = this.func_213322_ci();
		Vector3d next = start.func_178787_e(motion);
		BlockRayTraceResult blockResult = this.field_70170_p.func_217299_a(new RayTraceContext(start, next,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
		Vector3d sweepEnd = blockResult != null && blockResult.func_216346_c() != RayTraceResult.Type.MISS
				? blockResult.func_216347_e()
				: next;
		// If the deep forest system blocks this sweep, this tick ends here with no hit and no
		// movement; what happens to the rod then is left to that call.
		if (DeepForestAreaControlSystem.blockHostileProjectileSweep((ServerWorld) this.field_70170_p, this, start, sweepEnd)) {
			return;
		}
		// The search box is the rod's box stretched along the motion and grown by 0.45 on every
		// side, which widens the chance of catching an entity near the flight line.
		AxisAlignedBB searchBox = this.func_174813_aQ().func_216361_a(motion).func_186662_g(0.45D);
		EntityRayTraceResult entityResult = ProjectileHelper.func_221269_a(this.field_70170_p, this, start, sweepEnd,
				searchBox, this::canHitEntity);
		if (entityResult != null && entityResult.func_216348_a() instanceof LivingEntity) {
			this.hitLiving((LivingEntity) entityResult.func_216348_a(), owner);
			return;
		}

		if (blockResult != null && blockResult.func_216346_c() != RayTraceResult.Type.MISS) {
			this.attachToTerrain(blockResult);
			return;
		}

		this.moveFlight(true);
	}

	/**
	 * Moves by the current motion, then scales motion by 0.99 and lowers its y part by 0.035 per
	 * tick. For example, a throw of 1.8 straight ahead becomes 1.782 forward and -0.035 down after
	 * one tick. On the server the velocity-changed flag is raised so clients are resynced with
	 * this position.
	 */
	private void moveFlight(boolean server) {
		Vector3d motion = this.func_213322_ci();
		this.func_70107_b(this.func_226277_ct_() + motion.field_72450_a,
				this.func_226278_cu_() + motion.field_72448_b,
				this.func_226281_cx_() + motion.field_72449_c);
		Vector3d nextMotion = motion.func_186678_a(0.99D).func_72441_c(0.0D, -0.035D, 0.0D);
		this.func_213317_d(nextMotion);
		this.updateRotationFromMotion(nextMotion);
		if (server) {
			this.field_70133_I = true;
		}
	}

	/**
	 * Only living, alive, non-spectator entities other than the rod can be hit, and the owner is
	 * excluded; if no owner can be found, any such entity qualifies.
	 */
	private boolean canHitEntity(Entity candidate) {
		if (!(candidate instanceof LivingEntity) || candidate == this || !candidate.func_70089_S()
				|| candidate.func_175149_v()) {
			return false;
		}
		LivingEntity owner = this.getOwner();
		return owner == null || candidate != owner;
	}

	/**
	 * Turns a struck living entity into the rod's target. Party protection or the wood-wall check
	 * can cancel the hit, and so can damage that is refused or that kills the target; in each of
	 * those cases the rod is simply removed.
	 */
	private void hitLiving(LivingEntity target, LivingEntity owner) {
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)
				|| YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
			this.func_70106_y();
			return;
		}
		// Thrown damage from the rod with the owner as the source, for a flat 5.0.
		boolean damaged = target.func_70097_a(DamageSource.func_76356_a(this, owner), THROWN_DAMAGE);
		if (!damaged) {
			this.func_70106_y();
			return;
		}

		this.spawnTargetImpact(target);
		if (!target.func_70089_S()) {
			this.func_70106_y();
			return;
		}

		this.targetUuid = target.func_110124_au();
		this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(target.func_145782_y()));
		this.field_70180_af.func_187227_b(ATTACHED, Boolean.valueOf(true));
		// Only players get their real chakra color recorded; every other target is shown as white.
		this.field_70180_af.func_187227_b(TARGET_CHAKRA_COLOR,
				target instanceof PlayerEntity
						? ChakraColorService.getEffectiveColor(target).getId()
						: ChakraColor.WHITE.getId());
		this.field_70180_af.func_187227_b(TARGET_VISION_LEVEL, Integer.valueOf(getVisionLevel(target)));
		this.cacheAttachmentTransform();
		this.attachedTicks = 0;

		// Only the first live rod on a target becomes its receiver carrier and does the draining;
		// later rods still attach, slow and follow, but they never drain while that carrier lives.
		ChakraRodProjectileEntity existingReceiver = this.findActiveReceiver(target);
		if (existingReceiver == null) {
			this.field_70180_af.func_187227_b(RECEIVER_CARRIER, Boolean.valueOf(true));
			target.getPersistentData().func_186854_a(RECEIVER_ROD_KEY, this.func_110124_au());
		} else {
			this.field_70180_af.func_187227_b(RECEIVER_CARRIER, Boolean.valueOf(false));
		}

		// Slowness is rate-limited per target inside applyImpactSlowness, so several rods landing
		// together give a single 40-tick slow.
		applyImpactSlowness(target);
		// Motion is zeroed and gravity turned off so the rod only moves through
		// setAttachedPosition from now on.
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_189654_d(true);
		this.setAttachedPosition(target);
	}

	/**
	 * Runs on both sides, so the client keeps the rod on the target each tick. Only the server
	 * removes the rod, checks owner and protection again every tick, and counts toward the drain
	 * and the timeout.
	 */
	private void tickAttached() {
		LivingEntity target = this.getTarget();
		if (target == null || !target.func_70089_S() || target.field_70128_L
				|| target.field_70170_p != this.field_70170_p) {
			if (!this.field_70170_p.field_72995_K) {
				this.func_70106_y();
			}
			return;
		}

		this.func_189654_d(true);
		this.func_213317_d(Vector3d.field_186680_a);
		this.setAttachedPosition(target);
		if (this.field_70170_p.field_72995_K) {
			return;
		}

		LivingEntity owner = this.getOwner();
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
			this.func_70106_y();
			return;
		}
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			this.func_70106_y();
			return;
		}
		if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
			this.func_70106_y();
			return;
		}

		// Color and level are written only when they change, so the synced parameters are not
		// marked dirty and resent every tick.
		if (target instanceof PlayerEntity) {
			ChakraColor currentColor = ChakraColorService.getEffectiveColor(target);
			if (!currentColor.getId().equals(this.getTargetChakraColorId())) {
				this.field_70180_af.func_187227_b(TARGET_CHAKRA_COLOR, currentColor.getId());
			}
		}
		int currentVisionLevel = getVisionLevel(target);
		if (currentVisionLevel != this.getTargetVisionLevel()) {
			this.field_70180_af.func_187227_b(TARGET_VISION_LEVEL, Integer.valueOf(currentVisionLevel));
		}

		this.attachedTicks++;
		if (this.isReceiverCarrier() && this.attachedTicks <= ATTACHED_DURATION_TICKS
				&& this.attachedTicks % DRAIN_INTERVAL_TICKS == 0
				&& target instanceof PlayerEntity) {
			JutsuCombatService.drainPlayerRawChakra((PlayerEntity) target, CHAKRA_DRAIN_PER_PULSE,
					"chakra_rod_receiver");
		}
		// At tick 300 the last drain pulse above has already fired before the rod is removed here.
		if (this.attachedTicks >= ATTACHED_DURATION_TICKS) {
			this.func_70106_y();
		}
	}

	/**
	 * Pulls the rod 0.22 back along its flight direction from the hit point, so it sits just
	 * outside the struck face. The yaw and pitch at impact are stored in synced data so the client
	 * holds the same orientation while the rod is stuck.
	 */
	private void attachToTerrain(BlockRayTraceResult hit) {
		Vector3d direction = safeNormalize(this.func_213322_ci());
		Vector3d hitPosition = hit.func_216347_e();
		Vector3d stuckPosition = hitPosition.func_178788_d(direction.func_186678_a(0.22D));
		this.updateRotationFromMotion(direction);

		this.field_70180_af.func_187227_b(ATTACH_YAW, Float.valueOf(this.field_70177_z));
		this.field_70180_af.func_187227_b(ATTACH_PITCH, Float.valueOf(this.field_70125_A));
		this.field_70180_af.func_187227_b(TERRAIN_ATTACHED, Boolean.valueOf(true));
		this.terrainAttachedTicks = 0;

		this.func_70107_b(stuckPosition.field_72450_a, stuckPosition.field_72448_b, stuckPosition.field_72449_c);
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_189654_d(true);
		this.spawnTerrainImpact(hitPosition);
		this.field_70133_I = true;
	}

	/**
	 * Gravity, motion and rotation are set again every tick. Copying the rotation into the
	 * previous values stops render interpolation from swinging the rod between two angles.
	 */
	private void tickTerrainAttached() {
		this.func_189654_d(true);
		this.func_213317_d(Vector3d.field_186680_a);
		this.field_70177_z = this.field_70180_af.func_187225_a(ATTACH_YAW);
		this.field_70125_A = this.field_70180_af.func_187225_a(ATTACH_PITCH);
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;

		if (this.field_70170_p.field_72995_K) {
			return;
		}

		this.terrainAttachedTicks++;
		if (this.terrainAttachedTicks >= TERRAIN_ATTACHED_DURATION_TICKS) {
			this.func_70106_y();
		}
	}

	/**
	 * Returns the rod that the target's persistent data names as its carrier, but only if that rod
	 * still exists, is not this rod, is attached, is a carrier and points back at the same target.
	 * Any other stored value is stale and is removed, so the caller can claim the carrier role.
	 */
	@Nullable
	private ChakraRodProjectileEntity findActiveReceiver(LivingEntity target) {
		if (!(this.field_70170_p instanceof ServerWorld)
				|| !target.getPersistentData().func_186855_b(RECEIVER_ROD_KEY)) {
			return null;
		}
		UUID receiverUuid = target.getPersistentData().func_186857_a(RECEIVER_ROD_KEY);
		Entity receiverEntity = ((ServerWorld) this.field_70170_p).func_217461_a(receiverUuid);
		if (receiverEntity instanceof ChakraRodProjectileEntity) {
			ChakraRodProjectileEntity receiver = (ChakraRodProjectileEntity) receiverEntity;
			if (receiver != this && receiver.isAttached() && receiver.isReceiverCarrier()
					&& target.func_110124_au().equals(receiver.targetUuid)) {
				return receiver;
			}
		}
		target.getPersistentData().func_82580_o(RECEIVER_ROD_KEY);
		return null;
	}

	/**
	 * Uses world game time as a cooldown. A hit at time 1000 sets the expiry to 1040, a second hit
	 * at 1020 is skipped, and a hit at 1040 applies slowness again. It does nothing on the client.
	 */
	static void applyImpactSlowness(LivingEntity target) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return;
		}
		long now = target.field_70170_p.func_82737_E();
		CompoundNBT data = target.getPersistentData();
		if (data.func_74764_b(SLOWNESS_EXPIRES_KEY) && now < data.func_74763_f(SLOWNESS_EXPIRES_KEY)) {
			return;
		}
		data.func_74772_a(SLOWNESS_EXPIRES_KEY, now + SLOWNESS_DURATION_TICKS);
		StatusController.applyMovementSlow(target, SLOWNESS_DURATION_TICKS, SLOWNESS_AMPLIFIER, SLOWNESS_SOURCE_ID);
	}

	/**
	 * Places the rod on a circle around the target's feet position, using the synced angle, a
	 * radius of width times factor (at least 0.12) and a height of height times fraction. A target
	 * 0.6 wide and 1.8 tall with factor 0.46 and fraction 0.5 puts the rod 0.276 out and 0.9 up.
	 */
	private void setAttachedPosition(LivingEntity target) {
		double angle = Math.toRadians(this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES).floatValue());
		double radius = Math.max(0.12D,
				target.func_213311_cf() * this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR).floatValue());
		double yOffset = this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION).floatValue();
		this.func_70107_b(
				target.func_226277_ct_() + Math.cos(angle) * radius,
				target.func_226278_cu_() + target.func_213302_cg() * yOffset,
				target.func_226281_cx_() + Math.sin(angle) * radius);
		this.field_70177_z = this.field_70180_af.func_187225_a(ATTACH_YAW).floatValue();
		this.field_70125_A = this.field_70180_af.func_187225_a(ATTACH_PITCH).floatValue();
		// Previous rotation equals current rotation, so the rendered rod does not turn between
		// ticks while attached.
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;
	}

	/**
	 * The random ranges, angle 0 to 360, height 0.28 to 0.72 and radius 0.42 to 0.50, match the
	 * clamp ranges used when the values are read back from NBT or the spawn packet.
	 */
	private void cacheAttachmentTransform() {
		float angle = this.field_70146_Z.nextFloat() * 360.0F;
		float height = 0.28F + this.field_70146_Z.nextFloat() * 0.44F;
		float radius = 0.42F + this.field_70146_Z.nextFloat() * 0.08F;
		double radians = Math.toRadians(angle);
		// The inward vector points from the rod's spot on the circle back toward the target's
		// axis, with a small vertical tilt of up to plus or minus 0.17 before normalising. It is
		// turned into yaw and pitch with the same atan2 rule as updateRotationFromMotion, so the
		// rod appears to point into the target.
		Vector3d inward = new Vector3d(-Math.cos(radians), (this.field_70146_Z.nextFloat() - 0.5F) * 0.34D,
				-Math.sin(radians))
						.func_72432_b();
		double flatLength = Math.sqrt(inward.field_72450_a * inward.field_72450_a
				+ inward.field_72449_c * inward.field_72449_c);
		this.field_70180_af.func_187227_b(ATTACH_ANGLE_DEGREES, Float.valueOf(angle));
		this.field_70180_af.func_187227_b(ATTACH_HEIGHT_FRACTION, Float.valueOf(height));
		this.field_70180_af.func_187227_b(ATTACH_RADIUS_FACTOR, Float.valueOf(radius));
		this.field_70180_af.func_187227_b(ATTACH_YAW,
				Float.valueOf((float) (MathHelper.func_181159_b(inward.field_72450_a, inward.field_72449_c) * 180.0D
						/ Math.PI)));
		this.field_70180_af.func_187227_b(ATTACH_PITCH,
				Float.valueOf((float) (MathHelper.func_181159_b(inward.field_72448_b, flatLength) * 180.0D / Math.PI)));
	}

	/**
	 * Near-zero vectors are ignored so a stopped rod keeps its last facing. Yaw is atan2 of x over
	 * z in degrees and pitch is atan2 of y over horizontal length: motion (0, 0, 1) gives yaw 0
	 * and pitch 0, while (1, 0, 0) gives yaw 90.
	 */
	private void updateRotationFromMotion(Vector3d motion) {
		if (motion == null || motion.func_189985_c() < 1.0E-6D) {
			return;
		}
		double horizontal = Math.sqrt(motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c);
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;
		this.field_70177_z = (float) (MathHelper.func_181159_b(motion.field_72450_a, motion.field_72449_c) * 180.0D
				/ Math.PI);
		this.field_70125_A = (float) (MathHelper.func_181159_b(motion.field_72448_b, horizontal) * 180.0D / Math.PI);
	}

	public boolean isAttached() {
		return this.field_70180_af.func_187225_a(ATTACHED).booleanValue();
	}

	public boolean isTerrainAttached() {
		return this.field_70180_af.func_187225_a(TERRAIN_ATTACHED).booleanValue();
	}

	public boolean isReceiverCarrier() {
		return this.field_70180_af.func_187225_a(RECEIVER_CARRIER).booleanValue();
	}

	public int getOwnerEntityId() {
		return this.field_70180_af.func_187225_a(OWNER_ID).intValue();
	}

	public int getTargetEntityId() {
		return this.field_70180_af.func_187225_a(TARGET_ID).intValue();
	}

	public String getTargetChakraColorId() {
		return this.field_70180_af.func_187225_a(TARGET_CHAKRA_COLOR);
	}

	public int getTargetVisionLevel() {
		return this.field_70180_af.func_187225_a(TARGET_VISION_LEVEL).intValue();
	}

	public float getAttachmentYaw() {
		return this.field_70180_af.func_187225_a(ATTACH_YAW).floatValue();
	}

	public float getAttachmentPitch() {
		return this.field_70180_af.func_187225_a(ATTACH_PITCH).floatValue();
	}

	/**
	 * Gives the vector from the rod's interpolated position to where its anchor on the target lies
	 * at this partial tick. The anchor is computed the same way as in setAttachedPosition, so
	 * drawing with this offset keeps the rod on a moving target between ticks. It returns zero
	 * when the rod is not attached or the target is missing.
	 */
	public Vector3d getAttachmentRenderOffset(float partialTicks) {
		LivingEntity target = this.getTarget();
		if (!this.isAttached() || target == null || !target.func_70089_S()) {
			return Vector3d.field_186680_a;
		}

		double targetX = MathHelper.func_219803_d(partialTicks, target.field_70142_S,
				target.func_226277_ct_());
		double targetY = MathHelper.func_219803_d(partialTicks, target.field_70137_T,
				target.func_226278_cu_());
		double targetZ = MathHelper.func_219803_d(partialTicks, target.field_70136_U,
				target.func_226281_cx_());
		double rodX = MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_());
		double rodY = MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_());
		double rodZ = MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_());

		double angle = Math.toRadians(this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES).floatValue());
		double radius = Math.max(0.12D,
				target.func_213311_cf() * this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR).floatValue());
		double anchoredX = targetX + Math.cos(angle) * radius;
		double anchoredY = targetY + target.func_213302_cg() * this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION).floatValue();
		double anchoredZ = targetZ + Math.sin(angle) * radius;
		return new Vector3d(anchoredX - rodX, anchoredY - rodY, anchoredZ - rodZ);
	}

	@Nullable
	public LivingEntity getTarget() {
		return this.resolveLiving(this.getTargetEntityId(), this.targetUuid);
	}

	@Nullable
	public LivingEntity getOwner() {
		return this.resolveLiving(this.getOwnerEntityId(), this.ownerUuid);
	}

	/**
	 * First tries the synced numeric id, and accepts the entity only if its UUID matches; a
	 * missing UUID, as on a client that never received one, skips that check. On the server it
	 * then falls back to a UUID lookup and writes the new id back into the matching parameter, so
	 * later lookups hit the fast path again, for example after ids change on reload.
	 */
	private LivingEntity resolveLiving(int entityId, @Nullable UUID uuid) {
		if (this.field_70170_p == null) {
			return null;
		}
		Entity existing = entityId < 0 ? null : this.field_70170_p.func_73045_a(entityId);
		if (existing instanceof LivingEntity && (uuid == null || uuid.equals(existing.func_110124_au()))) {
			return (LivingEntity) existing;
		}
		if (this.field_70170_p.field_72995_K || uuid == null || !(this.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Entity resolved = ((ServerWorld) this.field_70170_p).func_217461_a(uuid);
		if (resolved instanceof LivingEntity) {
			if (uuid.equals(this.ownerUuid)) {
				this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(resolved.func_145782_y()));
			} else if (uuid.equals(this.targetUuid)) {
				this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(resolved.func_145782_y()));
			}
			return (LivingEntity) resolved;
		}
		return null;
	}

	/**
	 * Returns an empty stack when the rod item is not in the registry.
	 */
	public ItemStack getItem() {
		Item item = ForgeRegistries.ITEMS.getValue(CHAKRA_ROD_ITEM_ID);
		return item == null ? ItemStack.field_190927_a : new ItemStack(item);
	}

	@Override
	protected void func_70037_a(CompoundNBT compound) {
		this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
		this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
		this.attachedTicks = MathHelper.func_76125_a(compound.func_74762_e("AttachedTicks"), 0, ATTACHED_DURATION_TICKS);
		this.terrainAttachedTicks = MathHelper.func_76125_a(compound.func_74762_e("TerrainAttachedTicks"), 0,
				TERRAIN_ATTACHED_DURATION_TICKS);
		this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(compound.func_74762_e("OwnerId")));
		this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(compound.func_74762_e("TargetId")));
		this.field_70180_af.func_187227_b(ATTACHED, Boolean.valueOf(compound.func_74767_n("Attached")));
		this.field_70180_af.func_187227_b(TERRAIN_ATTACHED, Boolean.valueOf(compound.func_74767_n("TerrainAttached")));
		this.field_70180_af.func_187227_b(RECEIVER_CARRIER, Boolean.valueOf(compound.func_74767_n("ReceiverCarrier")));
		this.field_70180_af.func_187227_b(TARGET_CHAKRA_COLOR,
				requireColorId(compound.func_74779_i("TargetChakraColor")));
		this.field_70180_af.func_187227_b(TARGET_VISION_LEVEL,
				Integer.valueOf(Math.max(0, compound.func_74762_e("TargetVisionLevel"))));
		this.field_70180_af.func_187227_b(ATTACH_ANGLE_DEGREES, Float.valueOf(compound.func_74760_g("AttachAngleDegrees")));
		this.field_70180_af.func_187227_b(ATTACH_HEIGHT_FRACTION, Float.valueOf(
				clampAttachmentValue(compound.func_74760_g("AttachHeightFraction"), 0.28F, 0.72F, 0.50F)));
		this.field_70180_af.func_187227_b(ATTACH_RADIUS_FACTOR, Float.valueOf(
				clampAttachmentValue(compound.func_74760_g("AttachRadiusFactor"), 0.42F, 0.50F, 0.46F)));
		this.field_70180_af.func_187227_b(ATTACH_YAW, Float.valueOf(compound.func_74760_g("AttachYaw")));
		this.field_70180_af.func_187227_b(ATTACH_PITCH, Float.valueOf(compound.func_74760_g("AttachPitch")));
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
		if (this.ownerUuid != null) {
			compound.func_186854_a("Owner", this.ownerUuid);
		}
		if (this.targetUuid != null) {
			compound.func_186854_a("Target", this.targetUuid);
		}
		compound.func_74768_a("OwnerId", this.getOwnerEntityId());
		compound.func_74768_a("TargetId", this.getTargetEntityId());
		compound.func_74757_a("Attached", this.isAttached());
		compound.func_74757_a("TerrainAttached", this.isTerrainAttached());
		compound.func_74757_a("ReceiverCarrier", this.isReceiverCarrier());
		compound.func_74768_a("AttachedTicks", this.attachedTicks);
		compound.func_74768_a("TerrainAttachedTicks", this.terrainAttachedTicks);
		compound.func_74778_a("TargetChakraColor", this.getTargetChakraColorId());
		compound.func_74768_a("TargetVisionLevel", this.getTargetVisionLevel());
		compound.func_74776_a("AttachAngleDegrees", this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES).floatValue());
		compound.func_74776_a("AttachHeightFraction", this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION).floatValue());
		compound.func_74776_a("AttachRadiusFactor", this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR).floatValue());
		compound.func_74776_a("AttachYaw", this.field_70180_af.func_187225_a(ATTACH_YAW).floatValue());
		compound.func_74776_a("AttachPitch", this.field_70180_af.func_187225_a(ATTACH_PITCH).floatValue());
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		buffer.func_150787_b(Math.max(0, this.getOwnerEntityId()));
		buffer.writeBoolean(this.ownerUuid != null);
		if (this.ownerUuid != null) {
			buffer.func_179252_a(this.ownerUuid);
		}
		buffer.writeBoolean(this.isAttached());
		buffer.writeBoolean(this.isTerrainAttached());
		buffer.writeBoolean(this.isReceiverCarrier());
		buffer.func_150787_b(Math.max(0, this.getTargetEntityId()));
		buffer.writeBoolean(this.targetUuid != null);
		if (this.targetUuid != null) {
			buffer.func_179252_a(this.targetUuid);
		}
		buffer.func_150787_b(this.attachedTicks);
		buffer.func_150787_b(this.terrainAttachedTicks);
		buffer.func_211400_a(this.getTargetChakraColorId(), 32);
		buffer.func_150787_b(Math.max(0, this.getTargetVisionLevel()));
		buffer.writeFloat(this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES).floatValue());
		buffer.writeFloat(this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION).floatValue());
		buffer.writeFloat(this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR).floatValue());
		buffer.writeFloat(this.field_70180_af.func_187225_a(ATTACH_YAW).floatValue());
		buffer.writeFloat(this.field_70180_af.func_187225_a(ATTACH_PITCH).floatValue());
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(buffer.func_150792_a()));
		this.ownerUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
		this.field_70180_af.func_187227_b(ATTACHED, Boolean.valueOf(buffer.readBoolean()));
		this.field_70180_af.func_187227_b(TERRAIN_ATTACHED, Boolean.valueOf(buffer.readBoolean()));
		this.field_70180_af.func_187227_b(RECEIVER_CARRIER, Boolean.valueOf(buffer.readBoolean()));
		this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(buffer.func_150792_a()));
		this.targetUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
		this.attachedTicks = MathHelper.func_76125_a(buffer.func_150792_a(), 0, ATTACHED_DURATION_TICKS);
		this.terrainAttachedTicks = MathHelper.func_76125_a(buffer.func_150792_a(), 0, TERRAIN_ATTACHED_DURATION_TICKS);
		this.field_70180_af.func_187227_b(TARGET_CHAKRA_COLOR, requireColorId(buffer.func_150789_c(32)));
		this.field_70180_af.func_187227_b(TARGET_VISION_LEVEL, Integer.valueOf(buffer.func_150792_a()));
		this.field_70180_af.func_187227_b(ATTACH_ANGLE_DEGREES, Float.valueOf(buffer.readFloat()));
		this.field_70180_af.func_187227_b(ATTACH_HEIGHT_FRACTION,
				Float.valueOf(clampAttachmentValue(buffer.readFloat(), 0.28F, 0.72F, 0.50F)));
		this.field_70180_af.func_187227_b(ATTACH_RADIUS_FACTOR,
				Float.valueOf(clampAttachmentValue(buffer.readFloat(), 0.42F, 0.50F, 0.46F)));
		this.field_70180_af.func_187227_b(ATTACH_YAW, Float.valueOf(buffer.readFloat()));
		this.field_70180_af.func_187227_b(ATTACH_PITCH, Float.valueOf(buffer.readFloat()));
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Chakra Rod projectile spawn data");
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
	public void func_70106_y() {
		if (!this.field_70170_p.field_72995_K && this.isReceiverCarrier()) {
			LivingEntity target = this.getTarget();
			if (target != null && target.getPersistentData().func_186855_b(RECEIVER_ROD_KEY)
					&& this.func_110124_au().equals(target.getPersistentData().func_186857_a(RECEIVER_ROD_KEY))) {
				target.getPersistentData().func_82580_o(RECEIVER_ROD_KEY);
			}
		}
		super.func_70106_y();
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		LivingEntity target = this.getTarget();
		return target == null ? this.func_174813_aQ().func_186662_g(1.0D) : target.func_174813_aQ().func_186662_g(1.0D);
	}

	@Override
	public boolean func_70112_a(double distance) {
		return distance < 96.0D * 96.0D;
	}

	/**
	 * Vectors shorter than 0.001 in length (squared length under 1.0E-6) become the unit +Z vector
	 * instead of being normalised.
	 */
	private static Vector3d safeNormalize(Vector3d direction) {
		if (direction == null || direction.func_189985_c() < 1.0E-6D) {
			return new Vector3d(0.0D, 0.0D, 1.0D);
		}
		return direction.func_72432_b();
	}

	/**
	 * Unknown or empty color ids fall back to white, so the synced color is always one the enum
	 * recognises.
	 */
	private static String requireColorId(String colorId) {
		ChakraColor color = ChakraColor.findById(colorId);
		return color == null ? ChakraColor.WHITE.getId() : color.getId();
	}

	/**
	 * NaN and infinite values take the fallback, and other values are clamped to the given range.
	 */
	private static float clampAttachmentValue(float value, float minimum, float maximum, float fallback) {
		return Float.isNaN(value) || Float.isInfinite(value)
				? fallback
				: MathHelper.func_76131_a(value, minimum, maximum);
	}

	/**
	 * Both particle bursts are centred at 55% of the target's height, and their spread grows with
	 * the target's size down to a minimum of 0.15 horizontally and 0.18 vertically.
	 */
	private void spawnTargetImpact(LivingEntity target) {
		if (!(this.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		double x = target.func_226277_ct_();
		double y = target.func_226278_cu_() + target.func_213302_cg() * 0.55D;
		double z = target.func_226281_cx_();
		double horizontalSpread = Math.max(0.15D, target.func_213311_cf() * 0.32D);
		double verticalSpread = Math.max(0.18D, target.func_213302_cg() * 0.18D);
		serverWorld.func_195598_a(ParticleTypes.field_197614_g, x, y, z, 12,
				horizontalSpread, verticalSpread, horizontalSpread, 0.12D);
		serverWorld.func_195598_a(ParticleTypes.field_197599_J, x, y, z, 8,
				horizontalSpread * 0.80D, verticalSpread * 0.70D, horizontalSpread * 0.80D, 0.06D);
	}

	/**
	 * A small five-particle burst at the exact hit point, before the rod is pulled back from the
	 * surface.
	 */
	private void spawnTerrainImpact(Vector3d hitPosition) {
		if (!(this.field_70170_p instanceof ServerWorld) || hitPosition == null) {
			return;
		}
		((ServerWorld) this.field_70170_p).func_195598_a(ParticleTypes.field_197614_g,
				hitPosition.field_72450_a, hitPosition.field_72448_b, hitPosition.field_72449_c, 5, 0.10D, 0.10D,
				0.10D, 0.04D);
	}

	/**
	 * The level comes from the NPC's own level or the player's progression level; every other
	 * target, and any negative value, counts as 0.
	 */
	private static int getVisionLevel(LivingEntity target) {
		if (target instanceof ShinobiNpcEntity.CustomEntity) {
			return Math.max(0, ((ShinobiNpcEntity.CustomEntity) target).getNpcLevel());
		}
		if (target instanceof PlayerEntity) {
			return Math.max(0, ProgressionSystem.getLevel(target));
		}
		return 0;
	}
}
